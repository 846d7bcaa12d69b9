/*
 * Base for all trigger types. It reads the shared enabled, group and action settings from an XML
 * element, builds the top-level action list, and streams that list. Subclasses react to enable
 * changes through changeEnabled. Through isImmediateTrigger they also decide whether sleep actions
 * collect the actions after them. The list is filled from XML and also extended by read, and
 * subclasses may keep views of it.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.config.ConfigKeys;
import com.zendeno.agent.io.ActionInputStream;
import com.zendeno.agent.io.ActionOutputStream;
import com.zendeno.agent.triggers.actions.AddBookmarkAction;
import com.zendeno.agent.triggers.actions.HprofHeapdumpAction;
import com.zendeno.agent.triggers.actions.MarkHeapAction;
import com.zendeno.agent.triggers.actions.MonitorDumpAction;
import com.zendeno.agent.triggers.actions.OverrideThreadStatusAction;
import com.zendeno.agent.triggers.actions.PrintMessageAction;
import com.zendeno.agent.triggers.actions.PrintMethodInvocationAction;
import com.zendeno.agent.triggers.actions.RunGcAction;
import com.zendeno.agent.triggers.actions.RunInterceptorScriptAction;
import com.zendeno.agent.triggers.actions.RunScriptAction;
import com.zendeno.agent.triggers.actions.SaveSnapshotAction;
import com.zendeno.agent.triggers.actions.SleepAction;
import com.zendeno.agent.triggers.actions.StartCallTracerAction;
import com.zendeno.agent.triggers.actions.StartMonitorRecordingAction;
import com.zendeno.agent.triggers.actions.StartProbeRecordingAction;
import com.zendeno.agent.triggers.actions.StartProbeTrackingAction;
import com.zendeno.agent.triggers.actions.StartRecordingAction;
import com.zendeno.agent.triggers.actions.StopCallTracerAction;
import com.zendeno.agent.triggers.actions.StopMonitorRecordingAction;
import com.zendeno.agent.triggers.actions.StopProbeRecordingAction;
import com.zendeno.agent.triggers.actions.StopProbeTrackingAction;
import com.zendeno.agent.triggers.actions.StopRecordingAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.actions.TriggerHeapdumpAction;
import com.zendeno.agent.triggers.actions.TriggerThreadDumpAction;
import com.zendeno.agent.triggers.actions.WaitForFinishAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A runtime trigger, which is fired when some type of event takes place.
 *
 */
public abstract class RuntimeTrigger {
    /**
     * Only the exact string "true" gives true; "True", "TRUE" or "yes" give false, and a missing
     * attribute gives defaultValue. For example, enabled="True" disables the trigger.
     */
    public static boolean readBooleanValue(XMLElement configElement, String keyPrefix, boolean defaultValue) {
        String s = configElement.getStringAttribute(keyPrefix);
        if (s != null) {
            return Boolean.TRUE.toString().equals(s);
        }
        else {
            return defaultValue;
        }
    }

    public static final boolean DEFAULT_ENABLED = true;

    public static final boolean DEFAULT_USE_GROUP_ID = false;
    public static final String DEFAULT_GROUP_ID = "";

    private boolean enabled;
    private boolean useGroupId;
    private String groupId = DEFAULT_GROUP_ID;
    /**
     * Top-level actions in configuration order; actions grouped under a sleep action are held by
     * that action, not here.
     */
    private List<TriggerAction> actions = new ArrayList<TriggerAction>();

    /**
     * This calls isImmediateTrigger before any subclass fields are initialised, so overrides must
     * return a constant and must not read subclass state.
     */
    protected RuntimeTrigger(XMLElement configElement) throws IOException {
        enabled = readBooleanValue(configElement, "enabled", DEFAULT_ENABLED);
        useGroupId = readBooleanValue(configElement, "useGroupId", DEFAULT_USE_GROUP_ID);
        groupId = configElement.getStringAttribute("groupId", DEFAULT_GROUP_ID);

        // Without an actions child element the list stays empty.
        XMLElement actionsElement = ConfigKeys.getChildElement(configElement, "actions");
        if (actionsElement != null) {
            readActions(actionsElement.getChildren(), isImmediateTrigger());
        }
    }

    /**
     * Leaves the action list empty, useGroupId false and groupId at its default.
     */
    protected RuntimeTrigger() {
        enabled = DEFAULT_ENABLED;
    }

    protected abstract void changeEnabled(boolean enabled);

    /**
     * Stores the raw value and passes it to the subclass. isEnabled, however, also folds in
     * TriggerManager.globalEnabled, so a trigger set to true still reports false while triggers
     * are switched off globally.
     */
    public void setEnabled(boolean value) {
        enabled = value;
        changeEnabled(enabled);
    }

    public boolean isEnabled() {
        return enabled && TriggerManager.globalEnabled;
    }

    /**
     * Does nothing by default; triggers that own a thread override this to end it.
     */
    public void stop() {
    }

    /**
     * When true, readActions stops sleep actions from collecting the actions that follow them.
     */
    protected boolean isImmediateTrigger() {
        return false;
    }

    /**
     * With useGroupId off, the configured groupId is ignored and the default is returned.
     */
    public String getUsedGroupId() {
        return useGroupId ? groupId : DEFAULT_GROUP_ID;
    }

    public List<TriggerAction> getActions() {
        return actions;
    }

    /**
     * Expects the layout that write produces: for each action a true flag, the action's class name
     * and that action's own data, then a closing false. Each class is loaded by name and built
     * with its no-argument constructor. Decoded actions are appended after any actions already
     * present.
     */
    public void read(ActionInputStream downStream) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        boolean hasMore = downStream.readBoolean();
        while (hasMore) {
            String className = downStream.readUTF();
            TriggerAction action = (TriggerAction) Class.forName(className).newInstance();
            action.read(downStream);
            actions.add(action);
            hasMore = downStream.readBoolean();
        }
    }

    /**
     * An empty list writes only the closing false. protocolVersion is handed to every action so
     * each can adapt its own data.
     */
    public void write(ActionOutputStream upStream, int protocolVersion) throws IOException {
        for (TriggerAction action : actions) {
            upStream.writeBoolean(true);
            upStream.writeUTF(action.getClass().getName());
            action.write(upStream, protocolVersion);
        }
        upStream.writeBoolean(false);
    }

    /**
     * Creates the actions from the given child elements. Unless sleep actions are
     * ignored, actions following a sleep action are attached to it, except for
     * top-level-only actions; a wait-for-finish action ends such a group.
     */
    private void readActions(Vector children, boolean ignoreSleep) {
        // Example: sleep, printMessage, waitForFinish, runGc yields top-level sleep, waitForFinish
        // and runGc, with printMessage attached to the sleep. A second sleep that is not
        // top-level-only is attached to the first one and then collects what follows it.
        SleepAction currentSleepAction = null;
        for (int i = 0; i < children.size(); i++) {
            XMLElement actionElement = (XMLElement) children.get(i);
            TriggerAction action = readAction(actionElement);
            // Unknown element names produce null and are skipped silently.
            if (action != null) {
                if (action instanceof WaitForFinishAction) {
                    // The group is cleared before placement, so the wait-for-finish action itself
                    // lands on the top level.
                    currentSleepAction = null;
                }
                if (currentSleepAction != null && !action.isTopLevelOnly()) {
                    currentSleepAction.addSubsequentAction(action);
                }
                else {
                    actions.add(action);
                }
                // The group is set after placement, so a sleep action never collects itself.
                if (!ignoreSleep && action instanceof SleepAction) {
                    currentSleepAction = (SleepAction) action;
                }
            }
        }
    }

    /**
     * Maps the element name, case-sensitively, to a new action built from the element;
     * unrecognised names return null.
     */
    private static TriggerAction readAction(XMLElement actionElement) {
        String name = actionElement.getName();
        if (name.equals("printMessage"))
            return new PrintMessageAction(actionElement);
        if (name.equals("printMethodInvocation"))
            return new PrintMethodInvocationAction(actionElement);
        if (name.equals("runScript"))
            return new RunScriptAction(actionElement);
        if (name.equals("runInterceptorScript"))
            return new RunInterceptorScriptAction(actionElement);
        if (name.equals("sleep"))
            return new SleepAction(actionElement);
        if (name.equals("waitForFinish"))
            return new WaitForFinishAction();
        if (name.equals("overrideThreadStatus"))
            return new OverrideThreadStatusAction(actionElement);
        if (name.equals("addBookmark"))
            return new AddBookmarkAction(actionElement);
        if (name.equals("hprofHeapdump"))
            return new HprofHeapdumpAction(actionElement);
        if (name.equals("saveSnapshot"))
            return new SaveSnapshotAction(actionElement);
        if (name.equals("runGc"))
            return new RunGcAction();
        if (name.equals("monitorDump"))
            return new MonitorDumpAction();
        if (name.equals("triggerHeapdump"))
            return new TriggerHeapdumpAction(actionElement);
        if (name.equals("triggerThreadDump"))
            return new TriggerThreadDumpAction();
        if (name.equals("markHeap"))
            return new MarkHeapAction();
        if (name.equals("startRecording"))
            return new StartRecordingAction(actionElement);
        if (name.equals("stopRecording"))
            return new StopRecordingAction(actionElement);
        if (name.equals("startCallTracer"))
            return new StartCallTracerAction(actionElement);
        if (name.equals("stopCallTracer"))
            return new StopCallTracerAction();
        if (name.equals("startMonitorRecording"))
            return new StartMonitorRecordingAction(actionElement);
        if (name.equals("stopMonitorRecording"))
            return new StopMonitorRecordingAction();
        if (name.equals("startProbeRecording"))
            return new StartProbeRecordingAction(actionElement);
        if (name.equals("stopProbeRecording"))
            return new StopProbeRecordingAction(actionElement);
        if (name.equals("startProbeTracking"))
            return new StartProbeTrackingAction(actionElement);
        if (name.equals("stopProbeTracking"))
            return new StopProbeTrackingAction(actionElement);
        return null;
    }
}
