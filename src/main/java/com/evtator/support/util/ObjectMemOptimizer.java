package com.evtator.support.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache for optimizing memory usage by collapsing duplicate values to a single
 * instance. This works like String.intern(), but for every type of object.
 * This makes particular sense when associated hashCode/equals implementations
 * are very fast anyway.
 *
 * single thread / not thread-safe
 */
public class ObjectMemOptimizer {

    public int cacheSize;

    public LinkedHashMap<Object,Object> cache;

    int hits;

    public ObjectMemOptimizer() {
        this(200);
    }

    public ObjectMemOptimizer(int size) {
        this.cacheSize = size;
        // Access order makes eviction least-recently-used. A capacity of 1.5 times the size with
        // load 0.75 holds size entries without rehashing, e.g. 300 gives room for 225.
        this.cache = new LinkedHashMap<Object,Object>(this.cacheSize+this.cacheSize/2, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object,Object> entry) {
                // cacheSize is read on every insert, so changes to the public field take effect on
                // the next put.
                if (this.size() > cacheSize) {
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    /**
     *
     * @category operation
     *
     * First resolve object. If already in cache, return reference to singleton. Otherwise add to cache.
     *
     * @param object
     *
     * @return shared reference
     */
    public Object resolve(Object object) {
        if (object == null) {
            return null;
        }
        Object cached = this.cache.get(object);
        // Stored values are never null, because null objects are returned before any lookup.
        if (cached!=null) {
            this.hits++;
            return cached;
        }
        // The first equal object seen becomes the shared instance.
        this.cache.put(object, object);
        return object;
    }

    /**
     * @return number of hits
     */
    public int getHits() {
        return this.hits;
    }

    /**
     * @category operation
     *
     * Pack all strings in a common character array
     *
     * @param objects
     */
    public static void packStrings(Object[] objects) {
        // 1. compute length
        int len = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof String) {
                String s = (String)(objects[i]);
                if (s != null) {
                    len += s.length();
                }
            }
        }
        // 2. setup char array and copy string chars
        int idx = 0;
        char[] sharedChars = new char[len];
        for (int i = 0; i < objects.length; i++) {
            if(objects[i] instanceof String) {
                String s = (String)(objects[i]);
                if (s != null) {
                    int sLen = s.length();
                    s.getChars(0, sLen, sharedChars, idx);
                    idx += sLen;
                }
            }
        }
        // 3. create uber string
        String sharedString = new String(sharedChars);
        // 4. setup substrings
        idx = 0;
        for (int i = 0; i < objects.length; i++) {
            if(objects[i] instanceof String) {
                String s = (String)(objects[i]);
                if (s != null) {
                    int sLen = s.length();
                    objects[i] = sharedString.substring(idx, idx + sLen);
                    idx += sLen;
                }
            }
        }
    }
}
