/*
 * A scheduled thread pool that remembers each task by a string id, so a task can be run again
 * later with a new delay in seconds. Rejected runnables go to RetryRejectionHandler, which drops
 * them once the pool is shut down and otherwise submits them again.
 */
package com.cymelia.mobileprint;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScheduledTaskExecutor extends ScheduledThreadPoolExecutor
{
    private static final String logTag = FPReflect.getSimpleName(ScheduledTaskExecutor.class);
    private Map<String, Runnable> tasks = new HashMap<String, Runnable>();

    public ScheduledTaskExecutor(int corePoolSize)
    {
        super(corePoolSize, new RetryRejectionHandler());
    }

    public void scheduleTask(Runnable r, String id, long delaySeconds)
    {
        // The map keeps every id scheduled so far, and reusing an id replaces the earlier
        // runnable; nothing here removes entries.
        tasks.put(id, r);
        super.schedule(r, delaySeconds, TimeUnit.SECONDS);
    }

    public void rescheduleTask(String id, long delaySeconds)
    {
        Runnable r = tasks.get(id);
        // An unknown id is only logged, and nothing is scheduled.
        if(r!=null)
            scheduleTask(r, id, delaySeconds);
        else
            Logger.i(logTag, "no task for id="+ id);
    }

    /**
     * Resubmits a rejected runnable to the executor that rejected it, unless that executor has been shut down.
     */
    public static class RetryRejectionHandler implements RejectedExecutionHandler
    {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
        {
            if(executor.isShutdown())
            {
                Logger.i(logTag, "rejected r="+ r +" executor is shut down, dropping");
                return;
            }
            Logger.i(logTag, "rejected r="+ r +" rescheduling..");
            executor.execute(r);
        }
    }
}
