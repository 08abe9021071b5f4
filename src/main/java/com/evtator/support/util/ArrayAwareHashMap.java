package com.evtator.support.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A HashMap which supports arrays (of Objects) as keys.
 * These keys will be wrapped in an internal wrapper class (using Arrays.equals).
 * This is the only difference to the original HashMap.
 * 
 * The API behavior in this class will attempt to unwrap any returned array instances,
 * however some HashMap views (such as the key set) leak the internal wrappers.
 *
 */
public class ArrayAwareHashMap<K, V> extends HashMap<K, V> {

	/**
	 * Constructs an empty <tt>ArrayAwareHashMap</tt> with the specified initial
	 * capacity and load factor.
	 *
	 * @param  initialCapacity the initial capacity
	 * @param  loadFactor      the load factor
	 * @throws IllegalArgumentException if the initial capacity is negative
	 *         or the load factor is nonpositive
	 */
	public ArrayAwareHashMap(int initialCapacity, float loadFactor) {
	    super(initialCapacity, loadFactor);
	}

	/**
	 * Constructs an empty <tt>ArrayAwareHashMap</tt> with the specified initial
	 * capacity and the default load factor (0.75).
	 *
	 * @param  initialCapacity the initial capacity.
	 * @throws IllegalArgumentException if the initial capacity is negative.
	 */
	public ArrayAwareHashMap(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Constructs an empty <tt>ArrayAwareHashMap</tt> with the default initial capacity
	 * (16) and the default load factor (0.75).
	 */
	public ArrayAwareHashMap() {
		super();
	}

	/**
	 * Constructs a new <tt>ArrayAwareHashMap</tt> with the same mappings as the
	 * specified <tt>Map</tt>.  The <tt>ArrayAwareHashMap</tt> is created with
	 * default initial capacity and load factor.
	 *
	 * @param   m the map whose mappings are to be placed in this map
	 * @throws NullPointerException if the specified map is null
	 */
	public ArrayAwareHashMap(Map<K,V> m) {
		super();
	    // Goes through the overridden putAll, so array keys of m are wrapped.
	    putAll(m);
	}
	
	/**
	 * Gives array keys content-based hash and equality. The wrapper keeps the same array, so an
	 * array must not be modified while it is a key, or its entry can no longer be found.
	 */
	private static class ArrayWrapper {
    	Object[] values;
    	
    	public ArrayWrapper(Object[] values) {
    		this.values = values;
    	}
    	
    	@Override
    	public int hashCode() {
    		return Arrays.hashCode(values);
    	}
    	
    	@Override
        public boolean equals(Object o) {
    		if (o instanceof Object[]) {
    			return Arrays.equals(values, (Object[])o);
    		} else if (o instanceof ArrayWrapper) {
    			return Arrays.equals(values, (((ArrayWrapper)o).values));
    		} else {
    			return false;
    		}
    	}
    	
    	@Override
    	public String toString() {
    		return Arrays.toString(values);
    	}
    }

	@Override
	public V get(Object key) {
		if (key instanceof Object[]) {
			return super.get(new ArrayWrapper((Object[]) key));
		} else {
			return super.get(key);
		}
	}

	@Override
	public boolean containsKey(Object key) {
		if (key instanceof Object[]) {
			return super.containsKey(new ArrayWrapper((Object[]) key));
		} else {
			return super.containsKey(key);
		}
	}

	@Override
	public V put(K key, V value) {
		if (key instanceof Object[]) {
			// Array keys are stored wrapped, while other keys are stored as given.
			return super.put((K)new ArrayWrapper((Object[]) key), value);
		} else {
			return super.put(key, value);
		}
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Entry<? extends K, ? extends V> e : m.entrySet()) {
			Object key = e.getKey() instanceof Object[]
					? new ArrayWrapper((Object[]) e.getKey())
					: e.getKey();
			// An already wrapped key is not an Object[], so put stores it unchanged.
			put((K)key, e.getValue());
		}
	}

	@Override
	public V remove(Object key) {
		if (key instanceof Object[]) {
			return super.remove(new ArrayWrapper((Object[]) key));
		} else {
			return super.remove(key);
		}
	}

	@Override
	public Set<K> keySet() {
		// Array keys appear here as ArrayWrapper instances, not as the original arrays.
		return super.keySet();
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		// The view shares the map's entries. Only keys are unwrapped, on access.
		return new LocalEntrySet(super.entrySet());
	}
	
	private final class LocalEntrySet extends AbstractSet<java.util.Map.Entry<K, V>> {
		private Set<Entry<K, V>> set;
		public LocalEntrySet(Set<Entry<K, V>> input) {
			this.set = input;
		}
		@Override
		public Iterator<java.util.Map.Entry<K, V>> iterator() {
			return (new LocalEntryIterator(this.set.iterator()));
		}
		@Override
		public boolean contains(Object o) {
			if (!(o instanceof Entry<?,?>)) {
				return false;
			}
			Entry<K,V> e = (Entry<K,V>)o;
			if (e.getKey() instanceof Object[]) {
				e = new AbstractMap.SimpleEntry<K, V>((K)new ArrayWrapper((Object[]) e.getKey()), e.getValue());
			}
			return this.set.contains(e);
		}
		@Override
		public boolean remove(Object o) {
			if (o instanceof Entry<?,?>
					&& ((Entry<?,?>)o).getKey() instanceof Object[]) {
				o = new AbstractMap.SimpleEntry<K, V>(
						(K)new ArrayWrapper((Object[]) ((Entry<?,?>)o).getKey()),
						((Entry<K, V>)o).getValue());
			}
			return this.set.remove(o);
		}
		@Override
		public int size() {
			return this.set.size();
		}
		@Override
		public void clear() {
			this.set.clear();
		}
	}
	
	private class LocalEntryIterator implements Iterator<Entry<K, V>> {
		
		Iterator<Map.Entry<K,V>> iterator;
		
		public LocalEntryIterator(Iterator<Map.Entry<K,V>> input) {
			this.iterator = input;
		}

		@Override
		public boolean hasNext() {
			return this.iterator.hasNext();
		}

		@Override
		public Entry<K, V> next() {
			// Each entry is wrapped so getKey returns the original array.
			return new LocalMapEntry(this.iterator.next());
		}

		@Override
		public void remove() {
			this.iterator.remove();
		}
		
	}
	
	private class LocalMapEntry implements Entry<K, V> {
		
		Entry<K, V> entry;
		
		public LocalMapEntry(Entry<K, V> input) {
			this.entry = input;
		}

		@Override
		public K getKey() {
			return this.entry.getKey() instanceof ArrayWrapper
					? (K)((ArrayWrapper)this.entry.getKey()).values
					: this.entry.getKey();
		}

		@Override
		public V getValue() {
			return this.entry.getValue();
		}

		@Override
		public V setValue(V value) {
			// Writes through to the map.
			return this.entry.setValue(value);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Entry<?,?>)) {
				return false;
			}
			Entry<?,?> e = (Entry<?,?>)o;
			// ArrayWrapper compares equal to both wrappers and raw arrays of the same content.
			return Objects.equals(this.entry.getKey(), e.getKey())
					&& Objects.equals(this.entry.getValue(), e.getValue());
		}

		@Override
		public int hashCode() {
			return this.entry.hashCode();
		}

	}

}
