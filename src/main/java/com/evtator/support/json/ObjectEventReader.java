package com.evtator.support.json;

import java.io.IOException;

/**
 * Receives the items of an object structure, e.g. from a JSON parser, for consumption.
 */
public interface ObjectEventReader<T> {
    /**
     * Call when object starts.
     */
    void startObject(String name) throws IOException;

    /**
     * Call when object ends.
     */
    void endObject(String name) throws IOException;

    /**
     * Call when array starts.
     */
    void startArray(String name) throws IOException;

    /**
     * Call when array ends.
     */
    void endArray(String name) throws IOException;

    /**
     * Call for each property with symbolic name (or "text()" for values
     * which are directly associated with enclosing object) and any prim-
     * itive value.
     */
    void property(String name, Object value) throws IOException;

    /**
     * Returns the result object.
     */
    T get();

    /**
     * Returns the status of completion.
     *
     * @return true when the JSON is completely processed
     */
    boolean isDone();
}
