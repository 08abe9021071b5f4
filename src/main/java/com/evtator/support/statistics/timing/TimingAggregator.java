/*
 * Accumulates timing values for one server, instance and key in a Histogram, and turns the counts
 * into data points on collect. Each collect emits one DataPoint per non-empty bucket for the
 * window since the previous collect, then starts a new window.
 */
package com.evtator.support.statistics.timing;

import com.evtator.support.statistics.Aggregator;
import com.evtator.support.statistics.DataBuffer;
import com.evtator.support.statistics.DataConfig;
import com.evtator.support.statistics.DataPoint;
import com.evtator.support.statistics.MemoryDataBuffer;
import com.evtator.support.xml.AXml;

public class TimingAggregator extends Aggregator
{

    protected String srcID;
    protected String instance;
    protected String key;
    Histogram hist;
    protected DataConfig conf;

    /**
     * Start of the current collection window, in epoch milliseconds.
     */
    protected long t0 = System.currentTimeMillis();

    public TimingAggregator(String serverName, String instanceName, String key, DataConfig conf)
    {
        this.srcID = serverName;
        this.instance = instanceName;
        this.key = key;
        this.conf = conf;
        this.hist = new Histogram();
    }

    @Override
    public DataBuffer collect()
    {
        DataBuffer buf = new MemoryDataBuffer();
        return collect(buf);
    }

    @Override
    public DataBuffer collect(DataBuffer buf)
    {
        long now = System.currentTimeMillis();
        // Null means no values arrived in this window, so no points are emitted.
        int[] values = hist.collect();
        if (values != null)
        {
            for (int j = 0; j < values.length; ++j)
            {
                int v = values[j];
                if (v > 0)
                {
                    DataPoint dp = new DataPoint(conf);
                    // The bucket's exclusive upper bound becomes the msecs column. For example,
                    // five values between 4 and 7 give one point with msecs 8 and n 5.
                    dp.data[0] = (long) (1 << j);
                    dp.data[1] = key;
                    dp.data[2] = srcID;
                    dp.data[3] = instance;
                    dp.t0 = t0;
                    dp.te = now;
                    dp.n = v;
                    buf.add(dp);
                }
            }
        }
        // The window advances even when nothing was emitted, so consecutive windows adjoin without
        // overlap.
        t0 = now;
        return buf;
    }

    @Override
    public void add(DataPoint data)
    {
        // Data points cannot be added here; values arrive only through add(long).
        throw new UnsupportedOperationException();
    }

    public void add(long t)
    {
        hist.add(t);
    }

    public AXml toXml()
    {
        AXml xml = hist.toXml();
        xml.setAttr("src", srcID);
        xml.setAttr("instance", instance);
        xml.setAttr("key", key);
        return xml;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(srcID).append(".").append(instance).append(".").append(key).append(":").append(hist);
        return sb.toString();
    }
}
