/*
 * Runs start actions once usage has stayed at or above a threshold for minimumTime. It runs end
 * actions once usage has then stayed below it for belowTime. The configured actions are split at
 * the first waitForFinish into these two groups. ThresholdManager calls check with each sample,
 * which updates the timing fields, and actions run on new daemon threads.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.io.ActionInputStream;
import com.zendeno.agent.io.ActionOutputStream;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.actions.WaitForFinishAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.List;

/**
 * A CPU or Heap threshold trigger.
 *
 */
public class ThresholdTrigger extends RuntimeTrigger {
    public static final int DEFAULT_THRESHOLD = 80;
    public static final int DEFAULT_MINIMUM_TIME = 10;
    public static final String DEFAULT_MINIMUM_TIME_UNIT = "s";

    public static final boolean DEFAULT_USE_BELOW_TIME = false;
    public static final int DEFAULT_MINIMUM_BELOW_TIME = 10;
    public static final String DEFAULT_MINIMUM_BELOW_TIME_UNIT = "s";

    public static final int DEFAULT_INHIBIT_DUPLICATE_TIME = 1;
    public static final String DEFAULT_INHIBIT_DUPLICATE_TIME_UNIT = "m";

    private int threshold;
    private long minimumTime;
    private long belowTime;
    private long inhibitDuplicateTime;
    private List<TriggerAction> startActions;
    private List<TriggerAction> endActions;

    /**
     * A value of -1 means not set; lastTimeTriggered is stamped when an event ends, not when it
     * starts.
     */
    private long lastTimeTriggered = -1;
    private long firstTimeReached = -1;
    private long firstTimeBelow = -1;
    private boolean inEvent = false;

    public ThresholdTrigger(XMLElement configElement) throws IOException {
        super(configElement);
        threshold = configElement.getIntAttribute("threshold", DEFAULT_THRESHOLD);

        minimumTime = TriggerManager.getTimeMillis(
                configElement.getIntAttribute("minimumTime", DEFAULT_MINIMUM_TIME),
                configElement.getStringAttribute("minimumTimeUnit", DEFAULT_MINIMUM_TIME_UNIT)
        );

        inhibitDuplicateTime = TriggerManager.getTimeMillis(
                configElement.getIntAttribute("inhibitDuplicateTime", DEFAULT_INHIBIT_DUPLICATE_TIME),
                configElement.getStringAttribute("inhibitDuplicateTimeUnit", DEFAULT_INHIBIT_DUPLICATE_TIME_UNIT)
        );

        if (readBooleanValue(configElement, "useBelowTime", DEFAULT_USE_BELOW_TIME)) {
            belowTime = TriggerManager.getTimeMillis(
                    configElement.getIntAttribute("minimumBelowTime", DEFAULT_MINIMUM_BELOW_TIME),
                    configElement.getStringAttribute("minimumBelowTimeUnit", DEFAULT_MINIMUM_BELOW_TIME_UNIT)
            );
        } else {
            // Without useBelowTime, leaving an event needs as long below the threshold as entering
            // it needed above.
            belowTime = minimumTime;
        }

        splitActions();
    }

    private void splitActions() {
        int waitForFinishIndex = getWaitForFinishIndex();
        if (waitForFinishIndex > -1) {
            // Both groups are views of the action list and exclude the waitForFinish action. When
            // there is none, endActions stays null and ending an event runs nothing.
            startActions = getActions().subList(0, waitForFinishIndex);
            endActions = getActions().subList(waitForFinishIndex + 1, getActions().size());
        } else {
            startActions = getActions();
        }
    }

    @Override
    protected void changeEnabled(boolean enabled) {
    }

    public void check(int usage, long now) {
        // Example with threshold 80 and minimumTime and belowTime both 10000: 85 at t=0 starts the
        // clock, and 90 at t=10000 fires the start actions. Then 50 at t=12000 starts the below
        // clock. At t=22000 the end actions run and lastTimeTriggered becomes 22000.
        if (usage >= threshold) {
            firstTimeBelow = -1;
            if (firstTimeReached == -1) {
                firstTimeReached = now;
            }
            if (!inEvent && now - firstTimeReached >= minimumTime) {
                // A new event needs inhibitDuplicateTime to pass since the last end. While it is
                // inhibited, firstTimeReached is kept, so the event fires on the first high sample
                // after the window passes.
                if (lastTimeTriggered == -1 || now - lastTimeTriggered >= inhibitDuplicateTime) {
                    inEvent = true;
                    executeActions(startActions);
                }
            }
        } else {
            // A dip during an event keeps firstTimeReached; rising again clears firstTimeBelow, so
            // the below period must start over.
            if (inEvent) {
                if (firstTimeBelow == -1) {
                    firstTimeBelow = now;
                }
                if (now - firstTimeBelow >= belowTime) {
                    executeActions(endActions);
                    firstTimeReached = -1;
                    inEvent = false;
                    lastTimeTriggered = now;
                }
            } else {
                // Outside an event, any dip discards the time already spent above, so short spikes
                // never add up.
                firstTimeReached = -1;
            }
        }
    }

    private void executeActions(final List<TriggerAction> actions) {
        // The state changes in check happen even when the trigger is disabled; only the actions
        // are suppressed, judged at the moment they would start.
        if (isEnabled()) {
            if (actions != null && actions.size() > 0) {
                new Thread("_zendeno_threshold_executor") {
                    {
                        setDaemon(true);
                    }

                    @Override
                    public void run() {
                        TriggerManager.executeNoMethodActions(actions);
                    }
                }.start();
            }
        }
    }

    private int getWaitForFinishIndex() {
        for (int i = 0; i < getActions().size(); i++) {
            TriggerAction triggerAction = getActions().get(i);
            if (triggerAction instanceof WaitForFinishAction) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void read(ActionInputStream downStream) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        super.read(downStream);
        threshold = downStream.readInt();
        minimumTime = downStream.readLong();
        belowTime = downStream.readLong();
        inhibitDuplicateTime = downStream.readLong();

        // super.read appends to the action list, so the views must be rebuilt afterwards; views
        // made before that change cannot be used.
        splitActions();
    }

    @Override
    public void write(ActionOutputStream upStream, int protocolVersion) throws IOException {
        // Field order must match read: the actions, then threshold and the three durations.
        super.write(upStream, protocolVersion);
        upStream.writeInt(threshold);
        upStream.writeLong(minimumTime);
        upStream.writeLong(belowTime);
        upStream.writeLong(inhibitDuplicateTime);
    }
}
