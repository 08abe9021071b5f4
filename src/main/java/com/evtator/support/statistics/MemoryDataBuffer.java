/*
 * Keeps data points in an ArrayList in insertion order; iteration and size go straight to that
 * list.
 */
package com.evtator.support.statistics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Memory DataBuffer, collecting data points in memory.
 */
public class MemoryDataBuffer extends DataBuffer {

    protected List<DataPoint> buffer;

    public MemoryDataBuffer() {
        buffer = new ArrayList<DataPoint>();
    }

    public MemoryDataBuffer(List<DataPoint> list) {
        // The given list is copied, so later changes to it do not reach this buffer.
        buffer = new ArrayList<DataPoint>(list);
    }

    public void add(DataPoint dp) {
        buffer.add(dp);
    }

    public void add(DataBuffer buffer) {
        for (DataPoint dp : buffer) {
            add(dp);
        }
    }

    public Iterator<DataPoint> iterator() {
        return buffer.iterator();
    }

    public int size() {
        return buffer.size();
    }

    public List<DataPoint> getList() {
        // This is the live internal list, so changes made through it change the buffer.
        return buffer;
    }

}
