package com.evtator.support.util.test;

import com.evtator.support.util.CacheUtil;

import org.junit.Assert;
import org.junit.Test;

public class CacheUtilTest {

    /**
     * Test method for testing correct initialization.
     */
    @Test
    public void testSimpleLRUCacheInit() {
        CacheUtil.LRUCache<Integer, String> cache = new CacheUtil.SimpleLRUCache<Integer, String>(100);
        Assert.assertEquals(0, cache.size());
        for (int i=0; i<100; i++) {
            cache.add(i, "Value of " + i);
        }
        Assert.assertEquals(100, cache.size());    // should be 100
        Assert.assertEquals("Value of 0", cache.get(0));    // should contain 0
        Assert.assertEquals("Value of 99", cache.get(99));  // should contain 99

        // testing LRU feature
        cache.add(100, "Value of 100");
        cache.add(101, "Value of 101");
        // this should change the LRU depending on the cache implementation
        Assert.assertEquals(100, cache.size());
        Assert.assertEquals("Value of 100", cache.get(100));
        Assert.assertEquals("Value of 0", cache.get(0));
        Assert.assertNull(cache.get(1));
        Assert.assertNull(cache.get(2));
        // this should remove 1 element
        cache.remove(10);
        Assert.assertEquals(99, cache.size());
    }

    /**
     * Test method for testing correct cloning.
     */
    @Test
    public void testCloneSimpleLRUCache() {
        CacheUtil.SimpleLRUCache<Integer, String> cache = new CacheUtil.SimpleLRUCache<Integer, String>(10);
        for (int i=0; i < 6; i++) {
            cache.add(i, "Value of " + i);
        }
        Assert.assertEquals(6, cache.size());        // should be 6 in size
        Assert.assertEquals(10, cache.getLimit());   // should have 10 as limit

        // clone(20) keeps the 6 entries under the new limit. Adding 6 to 17 then reaches 18
        // entries, still below 20, so nothing is evicted.
        cache = cache.clone(20);
        Assert.assertEquals(6, cache.size());        // should be 6 in size
        Assert.assertEquals(20, cache.getLimit());   // should have 20 as limit
        Assert.assertEquals("Value of 0", cache.get(0)); // should contain 0
        Assert.assertEquals("Value of 5", cache.get(5)); // should contain 5

        for (int i=6; i < 18; i++) {
            cache.add(i, "Value of " + i);
        }
        Assert.assertEquals(18, cache.size());        // should be 18 in size
    }

}
