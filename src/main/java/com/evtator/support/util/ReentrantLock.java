/*
 * Re-entrant mutual exclusion built on this object's monitor. The owner thread and its hold count
 * are changed only inside synchronized methods, and blocked threads wait on the same monitor. Each
 * successful lock or tryLock needs one matching release by the owner.
 */
package com.evtator.support.util;

public class ReentrantLock
{
    private Thread owner = null;
    private int lockCount = 0;

    public synchronized void lock()
    {
         // wait releases the monitor while sleeping; the one-second timeout makes the thread retry
         // even when no notify reaches it.
         while (!tryLock())
         {
              try
              {
                  wait(1000);
              }
              catch (InterruptedException e)
              {
              }
         }
    }

    public synchronized boolean tryLock(long maxWaitTime)
    {
        if (tryLock())
        {
            return true;
        }
        try
        {
            wait(maxWaitTime);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag, then makes one last attempt.
            Thread.currentThread().interrupt();
        }
        return tryLock();
    }

    public synchronized boolean tryLock()
    {
        if (owner == null)
        {
            owner = Thread.currentThread();
            lockCount = 1;
            return true;
        }
        if (owner == Thread.currentThread())
        {
            ++lockCount;
            return true;
        }
        return false;
    }

    public synchronized void release()
    {
        if (owner != Thread.currentThread())
        {
            throw new IllegalArgumentException("current thread not owner of lock");
        }
        // Only the release that brings the count to zero frees the lock and wakes one waiter.
        if (--lockCount <= 0)
        {
            owner = null;
            notify();
        }
    }

    public Thread getOwner()
    {
        return owner;
    }
}
