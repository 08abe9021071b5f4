package com.evtator.support.util;

import com.evtator.support.fj.Tuple;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides a store of objects. A Store contains objects. Each could have a key
 * by which it could be found. The store can be changed with the
 * methods {@link #remove(Object)} and {@link #add(Object)}. Methods like
 * {@link #set(Object[])} replace all objects in the store. Further, objects could be inserted
 * relative to a given object. The store could be iterated with {@link #iterator()}.
 */
public abstract class Store<K, V> implements Iterable<V> {

	/**
	 * Internally stored items.
	 */
	private Map<K, StoreItem> store = new HashMap<K, StoreItem>();
	/**
	 * First object
	 */
	private StoreItem first;
	/**
	 * Last object
	 */
	private StoreItem last;

	/**
	 * The modification counter used for synchronization of Collection views
     */
	private long modiCounter;
	
	/**
	 * Returns an iterator of the cache in insertion order.
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
    public Iterator<V> iterator() {
		// The iterator fails fast: any add, insert, remove or set after it is created makes
		// hasNext and next throw ConcurrentModificationException.
		return new StoreIterator();
	}
	
	/**
	 * Returns the number of elements in the store.
	 */
	public int size() {
		// Walks the insertion list, so this costs one step per element. The map holds only one
		// head per key, so its own size would miss items that share a key.
		int count = 0;
		for (StoreItem e = first; e != null; e = e.next) {
			count++;
		}
		return count;
	}
	
	/**
	 * Removes all current content and sets the given elements into the cache.
	 * @param values
	 */
	public void set(V ... values) {
		// Both list ends are reset so that add starts a new list. Each add already bumps the
		// counter, and this extra increment also covers an empty argument list, so open iterators
		// fail even then.
		store.clear();
		first = null;
		last = null;
		for (V value : values) {
			add(value);
		}
		
		modiCounter++;
	}
	
	/**
	 * Returns the value of the first item with the given key.
	 */
	public V value(K key) {
		// The map head is the item added last for this key, because addToMap pushes new items in
		// front of older ones with the same key.
		StoreItem item = store.get(key);
		return item != null ? item.value : null;
	}
	
	/**
	 * Returns an iterable for all objects with the given key.
	 */
	public Iterable<V> values(K key) {
		StoreItem item = store.get(key);
		// A key that is not present gives a null head, which iterates as empty. Values come newest
		// first.
		return new SameKeyIterable(item);
	}
	
	/**
	 * Removes the given object from the cache.
	 * @param value
	 * @return The removed item or null if item was not in the cache.
	 */
	public V remove(V value) {
		// The pair is (predecessor in the same-key chain, matching item). The predecessor is null
		// when the match is the chain head.
		Tuple.P2<StoreItem, StoreItem> itemPair = find(value);
		if (itemPair._2() != null) {
			// remove first 
			StoreItem item = itemPair._2();
			// Unlink from the same-key chain. A head is replaced in the map by the next item with
			// that key, or the key is dropped when none is left.
			if (itemPair._1() != null) {
				itemPair._1().nextKey = item.nextKey;
			} else if (item.nextKey != null) {
				store.put(item.getKey(), item.nextKey);
			} else {
				store.remove(item.getKey());
			}
			// remove from stored items
			if (item.previous != null) {
				item.previous.next = item.next;
			}
			if (item.next != null) {
				item.next.previous = item.previous;
			}
			if (item == last) {
				last = item.previous;
			}
			if (item == first) {
				first = item.next;
			}
			modiCounter++;
			return itemPair._2().value;
		}
		return null;
	}

	/**
	 * Appends the given new object to the end of the store.
	 * @see #after(Object, Object)
	 * @param newValue The new object to insert.
	 * @return The given new object.
	 */
	public V add(V newValue) {
		// A null position makes after fall back to the current last item, which appends.
		after(null, newValue);
		return newValue;
	}
	
	/**
	 * Inserts a new element before the first available object with the same key as the given value.
	 * If not given an item with the key is not found or the value is {@code null}, 
	 * the new object is appended to the store by {@link #after(Object, Object)}.
	 * @param value The object to search for the insertion position.
	 * @param newValue The new object to insert.
	 * @return The given new object.
	 */
	public V before(V value, V newValue) {
		StoreItem nextItem = null;
		if (value != null) {
			// find matches by identity first, then by equals.
			nextItem = find(value)._2();
		}
		
		if (nextItem == null) {
			add(newValue);
		} else {
			// addToMap has already bumped the modification counter, so open iterators fail after
			// this insert.
			StoreItem item = addToMap(newValue);
			
			item.previous = nextItem.previous;
			item.next = nextItem;
			
			nextItem.previous = item;
			if (item.previous != null) {
				item.previous.next = item;
			}
			
			if (item.next == null) {
				last = item;
			}
			if (item.previous == null) {
				first = item;
			}
		}
		return newValue;
	}

	/**
	 * Inserts a new element after the first available object with the same key as the given value.
	 * If not given an item with the key is not found or the value is {@code null}, 
	 * the new object is appended to the store.
	 * @param value The object to search for the insertion position.
	 * @param newValue The new object to insert.
	 * @return The given new object.
	 */
	public V after(V value, V newValue) {
		StoreItem previousItem = null;
		if (value != null) {
			previousItem = find(value)._2();
		}
		
		// A value that is null or not found falls back to last. On an empty store last is null,
		// and the new item becomes both first and last below.
		if (previousItem == null) {
			previousItem = last;
		}
		
		StoreItem item = addToMap(newValue);
		
		if (previousItem != null) {
			item.next = previousItem.next;
			item.previous = previousItem;
			
			previousItem.next = item;
			if (item.next != null) {
				item.next.previous = item;
			}
		}
		
		if (item.next == null) {
			last = item;
		}
		if (item.previous == null) {
			first = item;
		}
		return newValue;
	}

	/**
	 * Creates a new store item for the given object, add it to the map an return it.
	 * @param newValue The new object to insert.
	 */
	private StoreItem addToMap(V newValue) {
		StoreItem item = new StoreItem(newValue);
		K key = item.getKey();
		StoreItem currItem = store.get(key);
		if (currItem != null) {
			// The new item becomes the chain head, and the older items with this key stay
			// reachable through nextKey.
			item.nextKey = currItem;
		}
		store.put(key, item);
		
		modiCounter++;
		return item;
	}
	
	/**
	 * Find the pair of items in the internal store.
	 * The first one is the item before an item which holds the value and the second one is this item.
	 * If the value was not found both items are {@code null}.
	 */
	private Tuple.P2<StoreItem, StoreItem> find(V value) {
		// getKey must give the same key for a value while it is stored. Otherwise lookup here and
		// the map update in remove use a different key than the one it was stored under.
		StoreItem head = store.get(getKey(value));
		if (head == null) {
			// no object with this key
			return Tuple.p2(null, null);
		}
		StoreItem item = head;
		// The identity pass runs before the equals pass so that, among equal values, the exact
		// instance passed in is the one found.
		if (item.value == value) {
			// given object found as item without previous
			return Tuple.p2(null, item);
		}
		StoreItem nextKey = item.nextKey;
		while (nextKey != null) {
			if (value == nextKey.value) {
				// given object found as next item
				return Tuple.p2(item, nextKey);
			}
			item = nextKey;
			nextKey = nextKey.nextKey;
		}
		
		// Second pass over the same chain, matching by equals when no identical instance exists.
		item = head;
		if (item.value.equals(value)) {
			// equal object found as item without previous
			return Tuple.p2(null, item);
		}
		nextKey = item.nextKey;
		while (nextKey != null) {
			if (nextKey.value.equals(value)) {
				// equal object found as next item
				return Tuple.p2(item, nextKey);
			}
			item = nextKey;
			nextKey = nextKey.nextKey;
		}
		// not found
		return Tuple.p2(null, null);
	}

	/**
	 * The key under which a value is indexed. Several values may share one key.
	 */
	protected abstract K getKey(V value);

	/**
	 * Internal extended store wrapper to keep the links in the queue.
	 */
	protected class StoreItem {
		/**
		 * The next older item with the same key. This chain is separate from the next/previous
		 * insertion order.
		 */
		StoreItem nextKey;
		/**
		 * The next element in the linked hash map
		 */
		StoreItem next;
		/**
		 * The previous element in the linked hash map
		 */
		StoreItem previous;
		/**
		 * The stored value.
		 */
		V value;
		public StoreItem(V value)
		{
			this.value = value;
		}
		public K getKey() {
			return Store.this.getKey(this.value);
		}
	}
	
	/**
	 * Walks the nextKey chain from the given head. It does not check the modification counter, so
	 * it does not fail fast.
	 */
	protected class SameKeyIterable implements Iterable<V> {
		private final StoreItem storeItem;

		public SameKeyIterable(StoreItem storeItem) {
			this.storeItem = storeItem;
		}

		@Override
		public Iterator<V> iterator() {
			return new SameKeyIterator(storeItem);
		}
		
		protected class SameKeyIterator implements Iterator<V> {

			/**
		     * The next item to be returned. Only items with the same key as the first returned
		     * object.
			 */
			private StoreItem next;
			
			public SameKeyIterator(StoreItem store) {
				this.next = store;
			}

			@Override
            public boolean hasNext() {
				return next != null;
			}

			@Override
            public V next() {
				V value = next.value;
				next = next.nextKey;
				return value;
			}

			@Override
            public void remove() {
				throw new UnsupportedOperationException();
			}
			
		}
	}
	
	/**
     * Simple implementation using Store links to hold order.
	 */
	protected class StoreIterator implements Iterator<V> {
		/**
		 * Counter snapshot taken at creation and compared on every call.
		 */
		private final long modiCounter;

		/**
		 * The next item to be returned
		 */
		private StoreItem item;

		public StoreIterator() {
			this.modiCounter = Store.this.modiCounter;
			this.item = Store.this.first;
		}

		@Override
		public boolean hasNext() {
			if (modiCounter != Store.this.modiCounter) {
				throw new ConcurrentModificationException();
			}
			
			return item != null;
		}

		@Override
		public V next() {
			if (modiCounter != Store.this.modiCounter) {
				throw new ConcurrentModificationException();
			}
			V value = item.value;
			this.item = item.next;
			return value;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
