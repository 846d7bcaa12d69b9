/*
 * Runs the actions on a daemon thread, first after an offset and then after each interval, either
 * without limit or for count runs. The thread starts at construction. stop sets a flag that the
 * loop checks before each sleep and before running actions.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class TimerTrigger extends RuntimeTrigger {
    public static final int DEFAULT_OFFSET_TIME = 1;
    public static final String DEFAULT_OFFSET_TIME_UNIT = "m";
    public static final int DEFAULT_INTERVAL_TIME = 1;
    public static final String DEFAULT_INTERVAL_TIME_UNIT = "m";
    public static final String DEFAULT_TYPE = "unlimited";
    public static final int DEFAULT_COUNT = 1;

    private long offsetMillis;
    private long intervalMillis;
    private int totalCount;
    private boolean unlimited;
    
    private final Timer timer = new Timer();

    public TimerTrigger(XMLElement configElement) throws IOException {
        super(configElement);
        offsetMillis = TriggerManager.getTimeMillis(
                configElement.getIntAttribute("offsetTime", DEFAULT_OFFSET_TIME),
                configElement.getStringAttribute("offsetTimeUnit", DEFAULT_OFFSET_TIME_UNIT)
        );
        intervalMillis = TriggerManager.getTimeMillis(
                configElement.getIntAttribute("intervalTime", DEFAULT_INTERVAL_TIME),
                configElement.getStringAttribute("intervalTimeUnit", DEFAULT_INTERVAL_TIME_UNIT)
        );
        // Any type other than "unlimited" uses count; with a count of 0 the thread exits without
        // running anything.
        unlimited = "unlimited".equals(configElement.getStringAttribute("type", DEFAULT_TYPE));
        totalCount = configElement.getIntAttribute("count", DEFAULT_COUNT);

        timer.start();
    }
    

    @Override
    public void stop() {
        // This does not interrupt the sleep, so the thread ends only after its current wait, and
        // it does not run the actions then.
        timer.stopped = true;
    }

    @Override
    protected void changeEnabled(boolean enabled) {
    }



    private class Timer extends Thread {
        private volatile boolean stopped;

        public Timer() {
            super("_zendeno_trigger_timer");
            setDaemon(true);
        }
        
        @Override
        public void run() {
            int count = 0;
            while (!stopped && (unlimited || count < totalCount)) {
                try {
                    // Example: offset 60000, interval 30000 and count 3 give runs roughly 60, 90
                    // and 120 seconds after start, plus the time the actions themselves take.
                    Thread.sleep(count == 0 ? offsetMillis : intervalMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A run skipped while disabled still counts toward totalCount.
                if (!stopped && isEnabled()) {
                    TriggerManager.executeNoMethodActions(getActions());
                }
                count++;
            }
        }
    }
}
