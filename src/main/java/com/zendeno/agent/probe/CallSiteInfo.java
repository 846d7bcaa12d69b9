/*
 * Describes a call site with access flags (passed to CallSite), an index, and start and end times,
 * all fixed at construction. FirstHitCallSite adds one-shot enter and exit flags.
 */
package com.zendeno.agent.probe;

public class CallSiteInfo extends CallSite
{
    private final int index;

    private final long startTime;

    private final long endTime;

    public CallSiteInfo(int accessFlags, int index, long startTime, long endTime)
    {
        super(accessFlags);
        this.index = index; 
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getIndex()
    {
        return index;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public static class FirstHitCallSite extends CallSiteInfo
    {
        public boolean entered;

        public boolean exited;

        public FirstHitCallSite(int accessFlags, int index, long startTime, long endTime) {
            super(accessFlags, index, startTime, endTime);
        }

        /**
         * Returns true only on the first call and false afterwards, unless the public entered
         * field is reset. exitOnce works the same way on its own flag.
         */
        public boolean enterOnce()
        {
            if(!entered)
            {
                entered = true;
                return true;
            }

            return false;
        }

        public boolean exitOnce()
        {
            if(!exited)
            {
                exited = true;
                return true;
            }

            return false;
        }
    }
}
