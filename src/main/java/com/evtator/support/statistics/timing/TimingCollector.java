package com.evtator.support.statistics.timing;

import com.evtator.support.xml.AXml;

public interface TimingCollector
{

    public void add(String key, long value);

    public void add(long value);

    /**
     * Implementations return either themselves or a collector bound to one key.
     */
    public TimingCollector getCollector(String key);

    /**
     * Creates an XML representation of the timings.
     * 
     * @return Representation within an XML tree
     */
    AXml toXml();
}
