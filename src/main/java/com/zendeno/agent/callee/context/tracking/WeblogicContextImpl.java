/*
 * Carries call-site data across WebLogic RJVM remote calls: it adds an entry to a message's
 * outbound abbreviation list and reads the inbound list back. The static initializer resolves four
 * reflective handles, each in its own try, so a missing class or member disables only its own
 * direction. Failures are swallowed: recordRemoteSite then does nothing and getRemoteArgument
 * returns null.
 */
package com.zendeno.agent.callee.context.tracking;

import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.controller.RemoteProbe;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WeblogicContextImpl implements RemoteProbe.RemoteSink {

    public static final WeblogicContextImpl INSTANCE = new WeblogicContextImpl();
    private static final Method outboundAbbrevsMethod;
    private static final Method addAbbrevMethod;
    private static final Method inboundAbbrevsMethod;
    private static final Field abbrevsField;

    static {
        Method oam = null;
        try {
            Class<?> msgAbbrevClass = Class.forName("weblogic.rjvm.MsgAbbrevOutputStream");
            oam = ReflectionUtil.findDeclaredMethod(msgAbbrevClass, "getAbbrevs", new Class[0]).value;
        }
        catch (Throwable e) {}
        outboundAbbrevsMethod = oam;

        Method aam = null;
        try {
            Class<?> outboundMsgAbbrevClass = Class.forName("weblogic.rjvm.OutboundMsgAbbrev");
            aam = ReflectionUtil.findDeclaredMethod(outboundMsgAbbrevClass, "addAbbrev", Object.class).value;
        }
        catch (Throwable e) {}
        addAbbrevMethod = aam;

        Method iam = null;
        try {
            Class<?> msgAbbrevClass = Class.forName("weblogic.rjvm.MsgAbbrevInputStream");
            iam = ReflectionUtil.findDeclaredMethod(msgAbbrevClass, "getAbbrevs", new Class[0]).value;
        }
        catch (Throwable e) {}
        inboundAbbrevsMethod = iam;

        Field af = null;
        try {
            Class<?> inboundMsgAbbrevClass = Class.forName("weblogic.rjvm.InboundMsgAbbrev");
            af = ReflectionUtil.findDeclaredField(inboundMsgAbbrevClass, "abbrevs").value;
        }
        catch (Throwable e) {}
        abbrevsField = af;
    }

    /**
     * Appends one entry, argumentString followed by CallSite.getRemoteString(probeId, origin), to
     * the outbound stream's abbrevs. A null argumentString is concatenated as the text "null".
     * Nothing is added when the stream has no abbrevs object.
     */
    public void recordRemoteSite(Object remote, int probeId, long origin, String argumentString) {
        try {
            if (outboundAbbrevsMethod != null && addAbbrevMethod != null) {
                Object abbrevs = outboundAbbrevsMethod.invoke(remote, ReflectionUtil.NO_ARGS);
                if (abbrevs != null)
                    addAbbrevMethod.invoke(abbrevs, argumentString + CallSite.getRemoteString(probeId, origin));
            }
        }
        catch (Throwable e) {}
    }

    /**
     * Returns the whole abbrevs field of the inbound stream's abbreviation holder, whatever type
     * it holds, rather than a single entry. It gives null when the stream has no holder.
     */
    public Object getRemoteArgument(Object remote) {
        if (inboundAbbrevsMethod != null && abbrevsField != null) {
            try {
                Object abbrevs = inboundAbbrevsMethod.invoke(remote, ReflectionUtil.NO_ARGS);
                if (abbrevs == null)
                    return null;

                return abbrevsField.get(abbrevs);
            }
            catch (Throwable e) {
                return null;
            }
        }

        return null;
    }
}
