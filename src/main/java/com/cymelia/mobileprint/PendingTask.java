/*
 * Holds a Runnable together with an id and a delay in milliseconds; of the three, only the task
 * has a getter.
 */
package com.cymelia.mobileprint;

public class PendingTask
{
    private String id;
    private Runnable task;
    private int delay;

    public Runnable getTask()
    {
        return task;
    }
    public void setTask(Runnable task)
    {
        this.task = task;
    }
    public void setId(String theId)
    {
        this.id = theId;
    }
    public void setDelay(int millis)
    {
        this.delay = millis;
    }
}
