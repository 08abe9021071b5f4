/*
 * Counts long measurements and keeps the latest 500 in a ring buffer, all under the object's lock.
 * get and getAndReset turn the buffer and the total count into a CounterValue snapshot holding the
 * average, the maximum and the retained values. merge replays another counter's retained slots
 * into this one.
 */
package com.evtator.support.util;

import com.evtator.support.statistics.timing.Timing;

import java.io.Serializable;

public final class StatisticCounter implements Serializable
{
    final static long serialVersionUID = -7215168938188140094L;

    public static class CounterValue
    {
        public final long totalCount;
        public final Timing.SimpleTimingCollector avgValues;
        public final long maxValue;
        public final float avgValue;

        /**
         * Uses only the first min(numTotal, 500) slots, so after 600 points it averages the 500
         * values still held while totalCount reports 600. With no points, avgValues is null and
         * both results are 0.
         */
        public CounterValue(final Long[] avgValueList, final int numTotal)
        {
            this.totalCount = numTotal;
            float calcAvg = 0;
            long calcMax = 0;
            if (this.totalCount > 0)
            {
                int currSize = Math.min(numTotal, avgValueList.length);
                this.avgValues = new Timing.SimpleTimingCollector();
                for (int i = 0; i < currSize; i++)
                {
                    Long avg = avgValueList[i];
                    this.avgValues.add(avg);
                    calcMax = Math.max(calcMax, avg);
                    calcAvg += avg;
                }
                calcAvg /= currSize;
            }
            else
            {
                this.avgValues = null;
            }
            this.maxValue = calcMax;
            this.avgValue = calcAvg;
        }

        @Override
        public String toString()
        {
            return "[totalCount=" + totalCount + ", avg=" + avgValue + ", max=" + maxValue + ", avgValues=" + avgValues + "]";
        }
    }

    // define how many measurements are kept in 'avgValueList' (slots of array)
    private final int maxListSize = 500;
    /**
     * nextIdx is the slot the next point overwrites; numTotal counts every point added, including
     * those already overwritten.
     */
    private volatile int nextIdx = 0;
    private volatile int numTotal = 0;
    private Long[] avgValueList;

    public StatisticCounter()
    {
        reset();
    }

    public synchronized void reset()
    {
        // Allocates a fresh array, so slots filled before the reset are dropped.
        avgValueList = new Long[maxListSize];
        nextIdx = 0;
        numTotal = 0;
    }

    public synchronized CounterValue get()
    {
        return new CounterValue(avgValueList, numTotal);
    }

    public synchronized CounterValue getAndReset()
    {
        CounterValue result = new CounterValue(avgValueList, numTotal);
        reset();
        return result;
    }

    public synchronized void addMeasurementPoint(long avgValue)
    {
        // keep measurement list in a ring buffer
        avgValueList[nextIdx] = avgValue;
        // Wraps at maxListSize: after slot 499 the next point overwrites slot 0, which holds the
        // oldest value.
        nextIdx = (nextIdx + 1) % maxListSize;
        numTotal++;
    }

    public void merge(StatisticCounter other)
    {
        final Long[] otherValues;
        final int maxIdx;
        synchronized (other)
        {
            maxIdx = Math.min(other.numTotal, other.avgValueList.length);
            // Clones under other's lock, so the replay below reads a stable copy without holding
            // both locks at once.
            otherValues = other.avgValueList.clone();
        }
        synchronized (this)
        {
            // Re-adds each retained value in slot order. addMeasurementPoint re-enters this
            // object's lock, which Java monitors allow.
            for (int i = 0; i < maxIdx; ++i)
            {
                addMeasurementPoint(otherValues[i]);
            }
        }
    }

    @Override
    public String toString()
    {
        return get().toString();
    }
}
