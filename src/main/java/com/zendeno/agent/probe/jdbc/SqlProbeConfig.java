/*
 * Holds four boolean settings for the SQL probe, each with a fixed attribute key and a default.
 * loadFrom reads them from XML after the superclass settings. readFrom and writeTo move them
 * through a context object, and equals and hashCode compare them by value. Every read path uses
 * the current field value as the fallback, so missing attributes leave settings unchanged.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class SqlProbeConfig extends ProbeConfiguration {
    /**
     * These keys are used by loadFrom, readFrom and writeTo alike; changing one means that values
     * stored under the old name are no longer read.
     */
    private static final String preparedParametersKey = "preparedStatementParameters";
    private static final String replaceLiteralsKey = "replaceUnpreparedLiterals";
    private static final String keepLiteralsKey = "keepLiteralsForEvents";
    private static final String removeLeadingCommentKey = "removeLeadingComment";

    /**
     * Two settings are off and two on by default; the field initializers and writeTo both use
     * these constants.
     */
    private static final boolean defaultPreparedParameters = false;
    private static final boolean defaultReplaceLiterals = false;
    private static final boolean defaultKeepLiterals = true;
    private static final boolean defaultRemoveLeadingComment = true;

    private boolean preparedParameters = defaultPreparedParameters;
    private boolean replaceUnpreparedLiterals = defaultReplaceLiterals;
    private boolean keepLiteralsForEvents = defaultKeepLiterals;
    private boolean removeLeadingComment = defaultRemoveLeadingComment;

    public boolean isPreparedParameters() {
        return preparedParameters;
    }

    public void setPreparedParameters(boolean preparedParameters) {
        this.preparedParameters = preparedParameters;
    }

    public boolean isReplaceUnpreparedLiterals() {
        return replaceUnpreparedLiterals;
    }

    public void setReplaceUnpreparedLiterals(boolean replaceUnpreparedLiterals) {
        this.replaceUnpreparedLiterals = replaceUnpreparedLiterals;
    }

    public boolean isKeepLiteralsForEvents() {
        return keepLiteralsForEvents;
    }

    public void setKeepLiteralsForEvents(boolean keepLiteralsForEvents) {
        this.keepLiteralsForEvents = keepLiteralsForEvents;
    }

    public boolean isRemoveLeadingComment() {
        return removeLeadingComment;
    }

    /**
     * The only setter that returns this, so calls can be chained: new
     * SqlProbeConfig().setRemoveLeadingComment(false).
     */
    public SqlProbeConfig setRemoveLeadingComment(boolean removeLeadingComment) {
        this.removeLeadingComment = removeLeadingComment;
        return this;
    }

    @Override
    public void loadFrom(XMLElement xmlElement) throws IOException {
        super.loadFrom(xmlElement);
        // Each current value is the fallback, so an absent attribute keeps it; on a new object
        // that is the default.
        preparedParameters = xmlElement.getBooleanAttribute(preparedParametersKey, preparedParameters);
        replaceUnpreparedLiterals = xmlElement.getBooleanAttribute(replaceLiteralsKey, replaceUnpreparedLiterals);
        keepLiteralsForEvents = xmlElement.getBooleanAttribute(keepLiteralsKey, keepLiteralsForEvents);
        removeLeadingComment = xmlElement.getBooleanAttribute(removeLeadingCommentKey, removeLeadingComment);
    }

    @Override
    public void readFrom(Object context) {
        // Unlike loadFrom, this does not call the superclass.
        preparedParameters = getBooleanAttribute(context, preparedParametersKey, preparedParameters);
        replaceUnpreparedLiterals = getBooleanAttribute(context, replaceLiteralsKey, replaceUnpreparedLiterals);
        keepLiteralsForEvents = getBooleanAttribute(context, keepLiteralsKey, keepLiteralsForEvents);
        removeLeadingComment = getBooleanAttribute(context, removeLeadingCommentKey, removeLeadingComment);
    }

    @Override
    public void writeTo(Object context) {
        // Each value is passed with its default constant, in the same key order as the readers.
        setBooleanAttribute(context, preparedParametersKey, preparedParameters, defaultPreparedParameters);
        setBooleanAttribute(context, replaceLiteralsKey, replaceUnpreparedLiterals, defaultReplaceLiterals);
        setBooleanAttribute(context, keepLiteralsKey, keepLiteralsForEvents, defaultKeepLiterals);
        setBooleanAttribute(context, removeLeadingCommentKey, removeLeadingComment, defaultRemoveLeadingComment);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SqlProbeConfig that = (SqlProbeConfig) o;

        if (preparedParameters != that.preparedParameters) return false;
        if (replaceUnpreparedLiterals != that.replaceUnpreparedLiterals) return false;
        if (keepLiteralsForEvents != that.keepLiteralsForEvents) return false;
        if (removeLeadingComment != that.removeLeadingComment) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each switch adds 0 or 1, folded with 31: the defaults (false, false, true, true) give 0,
        // 0, 1, then 31 * 1 + 1 = 32.
        int result = preparedParameters ? 1 : 0;
        result = 31 * result + (replaceUnpreparedLiterals ? 1 : 0);
        result = 31 * result + (keepLiteralsForEvents ? 1 : 0);
        result = 31 * result + (removeLeadingComment ? 1 : 0);
        return result;
    }
}
