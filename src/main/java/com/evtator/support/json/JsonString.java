package com.evtator.support.json;

/**
 * A value whose string form is JSON.
 */
public interface JsonString {
    /**
     * Implementations return their JSON text from toString.
     */
    @Override
    String toString();
}
