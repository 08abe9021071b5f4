package com.evtator.support.statistics;

import java.util.Arrays;

/**
 * Data point. Holds the actual data for a time interval (dt).
 * Can be a single measurement, or an aggregate.  
 */
public class DataPoint {
    /** Column values, one per configured column. */
    public Comparable[] data;

    /** Start interval [ms] of this data point. */
    public long t0;

    /** End interval [ms] of this data point. */
    public long te;

    /** Number of data points aggregated in this point. */
    public int n;

    /**
     * One value slot per configured column. A new point is a single measurement: n = 1 and t0 = te
     * = now.
     */
    public DataPoint(DataConfig conf) {
        this.data = new Comparable[conf.columns.length];
        this.t0 = System.currentTimeMillis();
        this.te = t0;
        this.n = 1;
    }

    /**
     * Copies the array but not its elements, so the Comparable values are shared with old.
     */
    public DataPoint(DataPoint old) {
        this.data = new Comparable[old.data.length];
        System.arraycopy(old.data, 0, this.data, 0, this.data.length);
        this.t0 = old.t0;
        this.te = old.te;
        this.n = old.n;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(t0).append(" - ").append(te).append(", ");
        buf.append(n).append(": ");
        buf.append(Arrays.toString(data));
        buf.append(";");
        return buf.toString();
    }

}
