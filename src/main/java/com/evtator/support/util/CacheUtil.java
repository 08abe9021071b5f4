package com.evtator.support.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small caches.
 */
public final class CacheUtil {

    private CacheUtil() {
    }

    /** A cache that drops its least recently used entries. */
    public interface LRUCache<K, V> {
        void add(K key, V value);
        V get(K key);
        V remove(K key);
        int size();
    }

    /**
     * An LRU cache of at most limit entries on an access-ordered LinkedHashMap: get refreshes an
     * entry, and adding beyond the limit drops the entry used longest ago. Synchronized.
     */
    public static class SimpleLRUCache<K, V> implements LRUCache<K, V> {
        private final int limit;
        private final LinkedHashMap<K, V> map;

        public SimpleLRUCache(int limit) {
            this.limit = limit;
            this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                    return size() > SimpleLRUCache.this.limit;
                }
            };
        }

        @Override
        public synchronized void add(K key, V value) {
            map.put(key, value);
        }

        @Override
        public synchronized V get(K key) {
            return map.get(key);
        }

        @Override
        public synchronized V remove(K key) {
            return map.remove(key);
        }

        @Override
        public synchronized int size() {
            return map.size();
        }

        public int getLimit() {
            return limit;
        }

        /** Returns a copy with another limit, keeping the most recently used entries. */
        public synchronized SimpleLRUCache<K, V> clone(int newLimit) {
            SimpleLRUCache<K, V> copy = new SimpleLRUCache<K, V>(newLimit);
            copy.map.putAll(map);
            return copy;
        }
    }
}
