/*
 * Holds the servlet probe's request-splitting settings and maps the chosen SplitType to the
 * resolver scripts that apply. The settings are whether to split, which SplitType to use, and
 * whether to keep the full query. loadFrom and readFrom fill the three fields from XML or from a
 * generic container, and writeTo stores them back under the current keys. The script methods tell
 * the ProbeConfiguration machinery which script key is active and what arguments its call site
 * receives, and for servlet scripts they also export a Jakarta copy of the compiled class.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.triggers.actions.TriggerUtil;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.HttpRequest;
import com.zendeno.api.agent.ScriptContext;

import java.io.File;
import java.io.IOException;

public class RequestResolverConfig extends ProbeConfiguration {
    private static final String FULL_QUERY_KEY = "fullQuery";
    private static final String SPLIT_KEY = "split";
    private static final String SPLIT_TYPE_KEY = "splitType";
    private static final String REQUEST_RESOLVERS_KEY = "requestResolvers";
    private static final String GENERIC_RESOLVERS_KEY = "genericResolvers";

    private static final SplitType DEFAULT_SPLIT_TYPE = SplitType.PATH;
    private static final boolean SPLIT_DEFAULT = true;
    private static final boolean FULL_QUERY_DEFAULT = false;

    private static final String CLASS_SUFFIX = ".class";

    private boolean fullQuery = FULL_QUERY_DEFAULT;
    private boolean split = SPLIT_DEFAULT;
    private SplitType splitType = DEFAULT_SPLIT_TYPE;


    /**
     * Only SCRIPT_SERVLET selects the servlet-request resolvers; PATH and SCRIPT_GENERIC both map
     * to the generic key, so getResolverNames returns generic script names even when splitting by
     * path.
     */
    public static String getResolverKey(SplitType splitType) {
        if (splitType == SplitType.SCRIPT_SERVLET) {
            return REQUEST_RESOLVERS_KEY;
        } else {
            return GENERIC_RESOLVERS_KEY;
        }
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public SplitType getSplitType() {
        return splitType;
    }

    public void setSplitType(SplitType splitType) {
        this.splitType = splitType;
    }

    public boolean isFullQuery() {
        return fullQuery;
    }

    public void setFullQuery(boolean fullQuery) {
        this.fullQuery = fullQuery;
    }

    public String[] getResolverNames() {
        return getScriptClassNames(getResolverKey(splitType));
    }

    @Override
    public void loadFrom(XMLElement xmlElement) throws IOException {
        super.loadFrom(xmlElement);
        // The older "urlSplitting" attribute is read first and "split" then overrides it, so
        // "split" wins when both are present and the current value stays when neither is.
        this.split = xmlElement.getBooleanAttribute("urlSplitting", split);
        this.split = xmlElement.getBooleanAttribute(SPLIT_KEY, split);
        // "splitType" is preferred, falling back to the older "splittingResolution"; a value
        // matching no label or code keeps the current splitType, e.g. "2" gives SCRIPT_SERVLET
        // while "xyz" leaves PATH.
        this.splitType = SplitType.fromString(xmlElement.getStringAttribute(SPLIT_TYPE_KEY, xmlElement.getStringAttribute("splittingResolution", "")), splitType);
        this.fullQuery = xmlElement.getBooleanAttribute(FULL_QUERY_KEY, fullQuery);
    }

    @Override
    public void readFrom(Object container) {
        // Same precedence as loadFrom, but read from a container, and without a superclass call
        // first.
        this.split = getBooleanAttribute(container, "urlSplitting", split);
        this.split = getBooleanAttribute(container, SPLIT_KEY, split);
        this.splitType = SplitType.fromString(getStringAttribute(container, SPLIT_TYPE_KEY, getStringAttribute(container, "splittingResolution", "")), splitType);
        this.fullQuery = getBooleanAttribute(container, FULL_QUERY_KEY, fullQuery);
    }

    @Override
    public void writeTo(Object container) {
        // Only the current key names are written, never the legacy ones, and each call also
        // receives that field's default.
        setBooleanAttribute(container, SPLIT_KEY, split, true);
        setStringAttribute(container, SPLIT_TYPE_KEY, splitType.getLabel(), DEFAULT_SPLIT_TYPE.getLabel());
        setBooleanAttribute(container, FULL_QUERY_KEY, fullQuery, false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RequestResolverConfig that = (RequestResolverConfig) o;

        if (split != that.split) return false;
        if (splitType != that.splitType) return false;
        if (fullQuery != that.fullQuery) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = splitType.hashCode();
        result = 31 * result + (split ? 1 : 0);
        result = 31 * result + (fullQuery ? 1 : 0);
        return result;
    }

    @Override
    public String[] getScriptProperties() {
        return new String[]{REQUEST_RESOLVERS_KEY, GENERIC_RESOLVERS_KEY};
    }

    @Override
    public String[] getCallSiteNames(String scriptClassName) {
        // Both arrays put the script context at index 0 and the request at index 1; the servlet
        // variant names HttpServletRequest by string, the generic one uses the agent's HttpRequest
        // type.
        if (REQUEST_RESOLVERS_KEY.equals(scriptClassName)) {
            return new String[]{ScriptContext.class.getName(), "javax.servlet.http.HttpServletRequest"};
        } else {
            return new String[]{ScriptContext.class.getName(), HttpRequest.class.getName()};
        }
    }

    @Override
    public String[] getTargetNames(String scriptClassName) {
        // Argument names line up index by index with getCallSiteNames.
        if (REQUEST_RESOLVERS_KEY.equals(scriptClassName)) {
            return new String[]{"scriptContext", "servletRequest"};
        } else {
            return new String[]{"scriptContext", "httpRequest"};
        }
    }

    @Override
    public Class getTargetClass(String scriptClassName) {
        return String.class;
    }

    @Override
    public Class getSourceClass(String scriptClassName) {
        return RequestResolverScript.class;
    }

    @Override
    public boolean isEnabledFor(String scriptClassName) {
        // Each resolver set is enabled only when splitType selects it, so under PATH neither the
        // servlet nor the generic scripts are enabled; any other key defers to the superclass.
        if (REQUEST_RESOLVERS_KEY.equals(scriptClassName)) {
            return splitType == SplitType.SCRIPT_SERVLET;
        } else if (GENERIC_RESOLVERS_KEY.equals(scriptClassName)) {
            return splitType == SplitType.SCRIPT_GENERIC;
        }
        return super.isEnabledFor(scriptClassName);
    }

    @Override
    public void exportScript(String scriptClassName, String scriptFileName, File scriptDirectory) throws IOException {
        // Only for servlet resolvers under SCRIPT_SERVLET: for scriptFileName "Foo" it reads
        // Foo.class from scriptDirectory, passes the bytes through JakartaTransformer and writes
        // Foo_Jakarta.class beside it; a missing Foo.class is skipped without error.
        if (REQUEST_RESOLVERS_KEY.equals(scriptClassName) && splitType == SplitType.SCRIPT_SERVLET) {
            File file = new File(scriptDirectory, scriptFileName + CLASS_SUFFIX);
            if (file.isFile()) {
                byte[] data = TriggerUtil.readFile(file);
                data = JakartaTransformer.transformBytes(data);
                TriggerUtil.writeFile(new File(scriptDirectory, scriptFileName + "_Jakarta" + CLASS_SUFFIX), data);
            }
        }
    }
}
