/*
 * Base class for point buffers; the start time defaults to the construction time in milliseconds
 * and can be replaced through setStartTime.
 */
package com.evtator.support.statistics;

public abstract class DataBuffer implements Iterable<DataPoint> {

    public long t0 = System.currentTimeMillis();

    public void setStartTime(long t) {
        t0 = t;
    }

    /** Get the first time-stamp [ms] of this buffer */
    public long getStartTime() {
        return t0;
    }

    public abstract void add(DataBuffer buffer);

    public abstract void add(DataPoint dp);

    public abstract int size();

}
