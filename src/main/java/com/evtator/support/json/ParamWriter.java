/*
 * Flattens top-level properties into name/value string pairs. Level counts open objects and arrays
 * together; properties are accepted at levels 0 and 1 and throw deeper, e.g. the root start gives
 * level 1 and a nested start gives level 2. Null values are dropped and others are stored by
 * toString.
 */
package com.evtator.support.json;

import com.evtator.support.fj.Tuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects top-level properties as name/value string pairs; nested properties are rejected.
 */
public class ParamWriter implements ObjectEventReader<List<Tuple.P2<String,String>>> {
    private int level;
    private List<Tuple.P2<String,String>> params;

    public ParamWriter() {
        this.params = new ArrayList<Tuple.P2<String,String>>();
    }

    /**
     * Pairs are appended to the given list, which get then returns.
     */
    public ParamWriter(List<Tuple.P2<String,String>> params) {
        this.params = params;
    }

    @Override
    public List<Tuple.P2<String,String>> get() {
        return this.params;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public void startObject(String name) throws IOException {
        level ++;
    }

    @Override
    public void endObject(String name) throws IOException {
        level --;
    }

    @Override
    public void startArray(String name) throws IOException {
        level ++;
    }

    @Override
    public void endArray(String name) throws IOException {
        level --;
    }

    @Override
    public void property(String name, Object value) throws IOException {
        if (level > 1) {
            throw new IllegalArgumentException("nested properties not allowed");
        }
        if (value != null) {
            params.add(new Tuple.P2<String, String>(name, value.toString()));
        }
    }
}
