/*
 * Collects timing values per instance and per key into power-of-two histograms, and periodically
 * turns them into data points for a subclass to flush. start() initializes a Timing subclass and
 * publishes it as the static instance that the log() methods feed; those methods do nothing before
 * start() or after stop(). Each instance name maps to a LocalTimingCollector that holds one
 * TimingAggregator per key, with a "default" aggregator created up front. collectAll() drains
 * every aggregator into one buffer and hands it to flush().
 */
package com.evtator.support.statistics.timing;

import com.evtator.support.statistics.Collector;
import com.evtator.support.statistics.DataBuffer;
import com.evtator.support.statistics.DataConfig;
import com.evtator.support.statistics.MemoryDataBuffer;
import com.evtator.support.xml.AXml;

import java.util.HashMap;
import java.util.Map;

public abstract class Timing extends Collector implements TimingCollector
{
    public enum TimingSlot
    {
        /**
         * The enum value's description is used as the aggregator key when logged through
         * log(TimingSlot, long).
         */
        CDB_QUERY_TOTAL("cdbquery.total");

        private String description;

        TimingSlot(String description)
        {
            this.description = description;
        }

        public String getDBValue()
        {
            return description;
        }

    }

    public DataConfig dc;
    protected String serverName;
    protected LocalTimingCollector localCollector;

    /**
     * Maps instance names to their collectors; init(String) replaces any existing collector under
     * the same name.
     */
    protected Map<String, LocalTimingCollector> instances = new HashMap<String, LocalTimingCollector>();

    public void init(String serverName, String defaultInstance, String group)
    {
        this.serverName = serverName;
        this.dc = new DataConfig();
        dc.group = group;
        // Columns are ordered msecs, slot, server, instance, the same order in which
        // TimingAggregator fills DataPoint.data.
        dc.columns = new DataConfig.ColumnConfig[4];
        dc.columns[0] = new DataConfig.ColumnConfig(DataConfig.ColumnType.LONG, 0, 0, "msecs");
        dc.columns[1] = new DataConfig.ColumnConfig(DataConfig.ColumnType.STRING, 0, 1, "slot");
        dc.columns[2] = new DataConfig.ColumnConfig(DataConfig.ColumnType.STRING, 1, 2, "server");
        dc.columns[3] = new DataConfig.ColumnConfig(DataConfig.ColumnType.STRING, 2, 3, "instance");
        // The default instance also becomes localCollector, the target of this object's own add()
        // methods.
        localCollector = new LocalTimingCollector(defaultInstance);
        instances.put(defaultInstance, localCollector);
    }

    public TimingCollector init(String instanceName)
    {
        LocalTimingCollector tc = new LocalTimingCollector(instanceName);
        instances.put(instanceName, tc);
        return tc;
    }

    protected static Timing instance;

    /**
     * init runs before the instance is published, so log calls never see a half-initialized
     * object.
     */
    public static void start(String serverName, String defaultInstance, Timing newInstance, String group)
    {
        newInstance.init(serverName, defaultInstance, group);
        instance = newInstance;
    }

    public static void stop()
    {
        Timing t = getInstance();
        if (t != null)
        {
            // The static reference is cleared before the final collection, so log calls made
            // during flush are dropped instead of counted into drained aggregators.
            instance = null;
            t.collectAll();
        }
        instance = null;
    }

    public static void collect()
    {
        Timing t = getInstance();
        if (t != null)
        {
            t.collectAll();
        }
    }

    protected void collectAll()
    {
        // All instances write into one shared buffer, so a single flush call covers them all.
        DataBuffer buf = new MemoryDataBuffer();
        for (LocalTimingCollector tc : instances.values())
            tc.collect(buf);
        flush(buf);
    }

    public abstract void flush(DataBuffer buf);

    public static Timing getInstance()
    {
        return instance;
    }

    public void add(String instanceName, String key, long value)
    {
        // Values for an instance name never passed to init are silently discarded.
        TimingCollector collector = instances.get(instanceName);
        if (collector != null)
        {
            collector.add(key, value);
        }
    }

    /**
     * Holds one TimingAggregator per key for one instance; the add and collect methods that touch
     * the map synchronize on this object.
     */
    class LocalTimingCollector implements TimingCollector
    {
        Map<String, TimingAggregator> aggregators = new HashMap<String, TimingAggregator>();
        String instanceName;

        public LocalTimingCollector(String instanceName)
        {
            this.instanceName = instanceName;
            // The "default" aggregator always exists, which is why add(long) and toXml() can look
            // it up without a null check.
            aggregators.put("default", new TimingAggregator(serverName, instanceName, "default", dc));
        }

        @Override
        public synchronized TimingCollector getCollector(String key)
        {
            TimingAggregator aggregator = aggregators.get(key);
            if (aggregator == null)
            {
                aggregator = new TimingAggregator(serverName, instanceName, key, dc);
                aggregators.put(key, aggregator);
            }
            final TimingAggregator found = aggregator;
            // Returns a view bound to a single aggregator: add(long) feeds it, while add(String,
            // long) ignores the key and discards the value.
            return new TimingCollector()
            {
                TimingAggregator agg = found;

                @Override
                public void add(long value)
                {
                    agg.add(value);
                }

                @Override
                public void add(String key, long value)
                {
                }

                @Override
                public TimingCollector getCollector(String key)
                {
                    // Nested lookups stay on the same aggregator whatever key is passed.
                    return this;
                }

                @Override
                public AXml toXml()
                {
                    return agg.toXml();
                }

                @Override
                public String toString()
                {
                    return agg.toString();
                }
            };
        }

        @Override
        public synchronized void add(String key, long value)
        {
            TimingAggregator aggregator = aggregators.get(key);
            if (aggregator == null)
            {
                aggregator = new TimingAggregator(serverName, instanceName, key, dc);
                aggregators.put(key, aggregator);
            }
            aggregator.add(value);
        }

        @Override
        public void add(long value)
        {
            // Not synchronized; it only reads the "default" entry, which is present from the
            // constructor onward.
            aggregators.get("default").add(value);
        }

        /**
         * Draining each aggregator also advances its window start, so the next collection covers
         * only later values.
         */
        public synchronized void collect(DataBuffer buf)
        {
            for (TimingAggregator aggregator : aggregators.values())
                aggregator.collect(buf);
        }

        @Override
        public AXml toXml()
        {
            return aggregators.get("default").toXml();
        }

    }

    @Override
    public void add(String key, long value)
    {
        this.localCollector.add(key, value);
    }

    @Override
    public void add(long value)
    {
        this.localCollector.add(value);
    }

    @Override
    public TimingCollector getCollector(String instanceName)
    {
        // Here the argument is an instance name, and an unknown name yields null.
        return instances.get(instanceName);
    }

    public static void log(TimingSlot type, long value)
    {
        Timing t = getInstance();
        // The value is recorded in the default instance under the slot's description.
        if (t != null)
            t.add(type.getDBValue(), value);
    }

    public static void log(String key, long value)
    {
        Timing t = getInstance();
        if (t != null)
            t.add(key, value);
    }

    public static void log(String instanceName, String key, long value)
    {
        Timing t = getInstance();
        // Routes through add(instanceName, key, value), so an unregistered instance drops the
        // value.
        if (t != null)
            t.add(instanceName, key, value);
    }

    /**
     * A simple implementation collecting all values into a single histogram.
     */
    public static class SimpleTimingCollector implements TimingCollector
    {

        Histogram hist = new Histogram();

        @Override
        public void add(String key, long value)
        {
            // The key is ignored, and every value goes to the one histogram.
            add(value);

        }

        @Override
        public void add(long value)
        {
            hist.add(value);
        }

        @Override
        public TimingCollector getCollector(String key)
        {
            return this;
        }

        @Override
        public AXml toXml()
        {
            return hist.toXml();
        }

        @Override
        public String toString()
        {
            return hist.toString();
        }

    }

    @Override
    public AXml toXml()
    {
        // Reports only the default instance's "default" aggregator, not the other keys or
        // instances.
        return this.localCollector.toXml();
    }

}
