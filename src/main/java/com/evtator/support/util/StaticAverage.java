/*
 * Tracks a running average and maximum of float measurements without storing them, updating both
 * under the object's lock. get and getAndReset return snapshot copies, and merge folds in another
 * instance weighted by its count.
 */
package com.evtator.support.util;

import java.io.Serializable;

public final class StaticAverage implements Serializable
{
    private volatile float average;
    private volatile float max;
    private long n;

    public static class AverageValue
    {
        public float max;
        public float average;

        public AverageValue(float max, float average)
        {
            this.max = max;
            this.average = average;
        }

        @Override
        public String toString()
        {
            return "AverageValue[max=" + max + ", average=" + average + "]";
        }
    }

    public StaticAverage()
    {
        reset();
    }

    public synchronized void reset()
    {
        average = 0;
        max = 0;
        n = 0;
    }

    public synchronized AverageValue get()
    {
        return new AverageValue(max, average);
    }

    public synchronized AverageValue getAndReset()
    {
        AverageValue result = new AverageValue(max, average);
        reset();
        return result;
    }

    public synchronized void addMeasurementPoint(float value)
    {
        // max starts at 0, so it stays 0 when only negative values are added.
        max = Math.max(max, value);
        // Incremental mean: an average of 4 after one point, plus the value 6, gives 4 + (6 - 4) /
        // 2 = 5. n is raised only after the update.
        average = average + (value - average) / (n + 1);
        ++n;
    }

    public void merge(StaticAverage other)
    {
        float otherMax;
        float otherAverage;
        long otherN;
        // The two locks are taken one after the other and are never held at the same time.
        synchronized (other)
        {
            otherMax = other.max;
            otherAverage = other.average;
            otherN = other.n;
        }
        synchronized (this)
        {
            max = Math.max(max, otherMax);
            // Weighted by count: averages 2 (n=2) and 5 (n=1) give 9 / 3 = 3. When both counts are
            // 0 the average becomes 0.
            float total = average * n + otherAverage * otherN;
            n += otherN;
            average = n == 0 ? 0 : total / n;
        }
    }

    @Override
    public String toString()
    {
        return get().toString();
    }
}
