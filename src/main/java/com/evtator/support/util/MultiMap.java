package com.evtator.support.util;

import java.util.Map;

/**
 * A classic map <K,V>, but allows multiple values for a specific key, without building map collections.
 */
public interface MultiMap<K, V> {

    /**
     * Removes the pairing of key and value.
     */
    boolean remove(Object key, Object value);

    /**
     * Adds value under key without replacing values already stored for it.
     */
    boolean put(K key, V value);

    /**
     * Retrieves the first found entry for {@code key}.
     * @return    just any first value added for this key; or {@code null}, when the map has no such key
     */
    V getFirst(K key);

    /**
     * Retrieves all entries for key
     * @return    empty {@link Iterable}, when the map has no such key.
     */
    Iterable<V> get(K key);

    Iterable<? extends Map.Entry<K, V>> entries();

    Iterable<K> keys();

    Iterable<V> values();

    boolean containsKey(Object key);

    int size();

    void clear();

}
