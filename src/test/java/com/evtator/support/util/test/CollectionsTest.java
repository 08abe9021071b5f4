package com.evtator.support.util.test;

import com.evtator.support.util.ArrayAwareHashMap;
import com.evtator.support.util.IntMap;
import com.evtator.support.util.RangeHelper;
import com.evtator.support.util.Store;
import com.evtator.support.util.WeakValueHashtable;
import com.evtator.support.util.WeakValueList;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map.Entry;

import org.junit.Assert;
import org.junit.Test;

public class CollectionsTest {

    /** A store of strings keyed by their first letter. */
    private static class LetterStore extends Store<Character, String> {
        @Override
        protected Character getKey(String value) {
            return value.charAt(0);
        }
    }

    private static List<String> list(Iterable<?> it) {
        List<String> result = new ArrayList<String>();
        for (Object o : it) {
            result.add(String.valueOf(o));
        }
        return result;
    }

    @Test
    public void testStoreOrderAndKeys() {
        LetterStore store = new LetterStore();
        store.set("apple", "banana");
        store.add("avocado");
        store.before("banana", "cherry");
        store.after("apple", "blueberry");
        Assert.assertEquals(Arrays.asList("apple", "blueberry", "cherry", "banana", "avocado"), list(store));
        Assert.assertEquals("avocado", store.value('a'));
        Assert.assertEquals(Arrays.asList("avocado", "apple"), list(store.values('a')));
        Assert.assertEquals("blueberry", store.remove("blueberry"));
        Assert.assertNull(store.remove("kiwi"));
        Assert.assertEquals(4, store.size());
        Assert.assertEquals("banana", store.value('b'));
    }

    @Test
    public void testRangesMergeAndInvert() {
        RangeHelper<RangeHelper.Range> helper = new RangeHelper<RangeHelper.Range>(new RangeHelper.Range());
        List<Object> values = new ArrayList<Object>();
        values.add(new Integer[] { 9, 7 });
        values.add(new Integer[] { 1, 2 });
        values.add(new Integer[] { 4, 5 });
        values.add(new Integer[] { 5, 7 });
        values.add(new Integer[] { 20, null });
        List<RangeHelper.Range> ranges = helper.buildRangeList(values);
        Assert.assertEquals("[ ( 1 - 2 ) ,  ( 4 - 9 ) ,  ( 20 - null ) ]", ranges.toString());
        Assert.assertEquals("[ ( null - 1 ) ,  ( 2 - 4 ) ,  ( 9 - 20 ) ]", helper.invertRangeList(ranges).toString());
    }

    @Test
    public void testArrayKeyEntrySet() {
        ArrayAwareHashMap<Object, String> map = new ArrayAwareHashMap<Object, String>();
        map.put(new Object[] { "a", 1 }, "x");
        Entry<Object, String> entry = new AbstractMap.SimpleEntry<Object, String>(new Object[] { "a", 1 }, "x");
        Assert.assertTrue(map.entrySet().contains(entry));
        Assert.assertEquals(map.hashCode(), map.hashCode());
        Assert.assertTrue(map.entrySet().remove(entry));
        Assert.assertTrue(map.isEmpty());
    }

    @Test
    public void testMapsAndLists() {
        ArrayAwareHashMap<Object, String> map = new ArrayAwareHashMap<Object, String>();
        map.put(new Object[] { "a", 1 }, "x");
        Assert.assertEquals("x", map.get(new Object[] { "a", 1 }));
        Assert.assertTrue(map.containsKey(new Object[] { "a", 1 }));
        Assert.assertNull(map.get(new Object[] { "a", 2 }));
        Assert.assertEquals("x", map.remove(new Object[] { "a", 1 }));
        Assert.assertTrue(map.isEmpty());

        IntMap intMap = new IntMap(new int[] { 1, 2 }, new String[] { "one", "two" }, -1, "none");
        Assert.assertEquals(2, intMap.getInt("two"));
        Assert.assertEquals(-1, intMap.getInt("three"));
        Assert.assertEquals("none", intMap.getString(3));
        try {
            intMap.getIntEx("three");
            Assert.fail();
        } catch (IllegalArgumentException e) {
            // expected
        }

        String value = new String("kept");
        WeakValueHashtable<String, String> weakMap = new WeakValueHashtable<String, String>();
        weakMap.put("k", value);
        Assert.assertEquals("kept", weakMap.get("k"));
        Assert.assertEquals(1, weakMap.size());
        WeakValueList<String> weakList = new WeakValueList<String>();
        weakList.add(value);
        weakList.add(0, "first");
        Assert.assertEquals(Arrays.asList("first", "kept"), list(weakList));
        Assert.assertFalse(weakList.remove(new String("kept")));
        Assert.assertTrue(weakList.remove(value));
        Assert.assertEquals(1, weakList.size());
    }
}
