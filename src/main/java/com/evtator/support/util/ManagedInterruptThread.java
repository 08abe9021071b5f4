package com.evtator.support.util;

import com.evtator.support.util.logging.ContextLogger;

/**
 * Replacement for Thread class to permit interrupt operations to be safely
 * managed.
 */
public class ManagedInterruptThread extends Thread {

    /**
     * constructor
     */
    public ManagedInterruptThread() {
        super();
    }

    /**
     * constructor
     * @param name thread name
     */
    public ManagedInterruptThread(String name) {
        super(name);
    }

    /**
     * constructor
     * @param group
     * @param target
     * @param name
     * @param stackSize
     */
    public ManagedInterruptThread(ThreadGroup group, Runnable target, String name, long stackSize) {
        super(group, target, name, stackSize);
    }

    /**
     * 0 means interruptible and 1 means inside a non-interruptible section. There is no nesting
     * count.
     */
    private volatile int interruptibleMonitor = 0;
    private volatile boolean canceled = false;

    private synchronized boolean isInterruptible() {
        return interruptibleMonitor == 0;
    }

    private synchronized void setNotInterruptible() {
        // Thread.interrupted() checks and clears the current thread's flag. A pending interrupt is
        // therefore moved into canceled, to be raised again on clear.
        if(this.interrupted() && !canceled) {
            canceled = true;
            ContextLogger.getLogger(ManagedInterruptThread.class).finest("ManagedInterruptThread deferring interrupt in setNotInterruptible!!!");
        }
        interruptibleMonitor = 1;
    }
    
    private synchronized void clearNotInterruptible() {
        // Every clear must follow a set. Clearing twice, or without a set, throws.
        if (interruptibleMonitor != 1) {
            throw new IllegalStateException("interruptible found unexpected monitor value " + interruptibleMonitor);
        }
        interruptibleMonitor = 0;
        if(canceled) {
            canceled = false;
            // The deferred interrupt is delivered only after the monitor is back at 0.
            super.interrupt();
            ContextLogger.getLogger(ManagedInterruptThread.class).finest("ManagedInterruptThread flagging deferred interrupt!!!");
        }
    }

    public synchronized void resetInterruptible() {
        interruptibleMonitor = 0;
        canceled = false;
    }

    /**
     * While the thread is not interruptible, interrupts are only recorded, and several of them
     * collapse into one.
     */
    @Override
    public synchronized void interrupt() {
        if(isInterruptible()) {
            super.interrupt();
        }
        else {
            if(!canceled) {
                canceled = true;
                ContextLogger.getLogger(ManagedInterruptThread.class).finest("ManagedInterruptThread deferring interrupt!!!");
            }
        }
    }

    @Override
    public void run() {
        try {
            super.run();
        }
        finally {
            // A deferred interrupt still pending when run ends is dropped.
            resetInterruptible();
        }
    }

    /**
     * @category operation
     *
     * marks the current thread as not interruptible; interrupts are deferred
     * until {@link #clearThreadNotInterruptible()} is called
     */
    public static void setThreadNotInterruptible() {
        // The call does nothing on threads that are not ManagedInterruptThread.
        if(Thread.currentThread() instanceof ManagedInterruptThread) {
            ((ManagedInterruptThread)Thread.currentThread()).setNotInterruptible();
        }
    }

    /**
     * @category operation
     *
     * makes the current thread interruptible again and delivers a deferred interrupt
     */
    public static void clearThreadNotInterruptible() {
        if(Thread.currentThread() instanceof ManagedInterruptThread) {
            ((ManagedInterruptThread)Thread.currentThread()).clearNotInterruptible();
        }
    }

    /**
     * @category operation
     *
     * resets the interrupt state of the current thread, dropping a deferred interrupt
     */
    public static void resetThreadNotInterruptible() {
        if(Thread.currentThread() instanceof ManagedInterruptThread) {
            ((ManagedInterruptThread)Thread.currentThread()).resetInterruptible();
        }
    }

}
