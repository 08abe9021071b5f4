/*
 * Counts durations in 20 power-of-two buckets held in an AtomicIntegerArray, so add() needs no
 * lock. add() picks a bucket from the bit length of the value. collect() drains the counts and
 * reset() zeroes them, while toXml() and toString() read the live counts without clearing them.
 */
package com.evtator.support.statistics.timing;

import com.evtator.support.xml.AXml;

import java.util.concurrent.atomic.AtomicIntegerArray;

public class Histogram
{
    static final int SIZE = 20;
    private AtomicIntegerArray hist = new AtomicIntegerArray(SIZE);

    public void add(long t)
    {
        // The bucket is the value's bit length. For example, 0 goes to bucket 0, 1 to bucket 1, 5
        // (binary 101) to bucket 3, and bucket h holds values from 2^(h-1) up to below 2^h.
        int h = 64 - Long.numberOfLeadingZeros(t);
        // Values of 2^19 and above, and negative values (bit length 64), all fall into the last
        // bucket.
        if (h >= SIZE)
        {
            h = SIZE - 1;
        }
        hist.incrementAndGet(h);
    }

    public int[] collect()
    {
        int[] result = new int[SIZE];
        boolean found = false;
        for (int i = 0; i < SIZE; ++i)
        {
            // Each bucket is read and cleared in one atomic step, so no increment is lost. An add
            // that races with the loop lands in either this snapshot or the next.
            int v = hist.getAndSet(i, 0);
            result[i] = v;
            if (v > 0)
            {
                found = true;
            }
        }
        // Returns null rather than an all-zero array when nothing was counted since the last
        // drain.
        return found ? result : null;
    }

    public void reset()
    {
        // Unlike collect(), this discards the counts without returning them.
        for (int i = 0; i < SIZE; ++i)
        {
            hist.set(i, 0);
        }
    }

    public AXml toXml()
    {
        AXml root = AXml.createElement("histogram");
        for (int i = 0; i < SIZE; ++i)
        {
            AXml slot = AXml.createElement("slot");
            // The "time" label 1<<i is the exclusive upper bound of bucket i.
            slot.setAttr("time", 1 << i);
            slot.setAttr("count", hist.get(i));
            root.appendChild(slot);
        }
        return root;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        // The first row prints the bucket bounds and the second row prints the counts, each padded
        // to share a column width.
        for (int i = 0; i < SIZE - 1; ++i)
        {
            String s = String.valueOf(1 << i);
            String v = String.valueOf(hist.get(i));
            int pad = Math.max(s.length(), v.length() - 1) - s.length();
            for (int j = 0; j < pad; ++j)
                sb.append(' ');
            sb.append("<");
            sb.append(s);
            sb.append(", ");
        }
        String s = String.valueOf(1 << SIZE);
        String v = String.valueOf(hist.get(SIZE - 1));
        int pad = Math.max(s.length(), v.length() - 1) - s.length();
        for (int j = 0; j < pad; ++j)
            sb.append(' ');
        sb.append(">=");
        sb.append(1 << (SIZE - 2));
        sb.append("\n");
        for (int i = 0; i < SIZE - 1; ++i)
        {
            s = String.valueOf(1 << i);
            v = String.valueOf(hist.get(i));
            pad = Math.max(s.length(), v.length() - 1) - v.length() + 1;
            for (int j = 0; j < pad; ++j)
                sb.append(' ');
            sb.append(v);
            sb.append(", ");
        }
        s = String.valueOf(1 << SIZE);
        v = String.valueOf(hist.get(SIZE - 1));
        pad = Math.max(s.length(), v.length() - 1) - v.length() + 1;
        for (int j = 0; j < pad; ++j)
            sb.append(' ');
        sb.append(hist.get(SIZE - 1));
        return sb.toString();
    }
}
