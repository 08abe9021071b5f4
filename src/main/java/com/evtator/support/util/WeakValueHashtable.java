/*
 * Maps keys to weakly held values, so an entry disappears once its value is no longer strongly
 * reachable elsewhere. Each value is wrapped in a WeakValue that remembers its key and is
 * registered with one ReferenceQueue. The public methods first call cleanup, which drains that
 * queue and deletes the matching entries from the backing Hashtable.
 */
package com.evtator.support.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class WeakValueHashtable<K,V> {
  private class WeakValue extends WeakReference<V> {
    /**
     * Kept so cleanup can still find the entry after the value itself is gone.
     */
    public K key;

    public WeakValue(V value, ReferenceQueue<V> queue, K key) {
      super(value, queue);
      this.key = key;
    }
  }

  private Hashtable<K,WeakValue> h = new Hashtable<K,WeakValue>();

  private ReferenceQueue<V> referenceQueue = new ReferenceQueue<V>();

  public void clear() {
    h.clear();
    cleanup();
  }

  public Collection<V> valuesCopy() {
    cleanup();
    // Hashtable's value view locks on the table itself, so holding h keeps concurrent puts out
    // while the loop runs.
    synchronized(h) {
      ArrayList<V> result = new ArrayList<V>(h.size());
      for (WeakValue weakValue:h.values()) {
        V v = weakValue.get();
        if (v != null) {
          result.add(v);
        }
      }
      return result;
    }
  }

  public V put(K key, V value) {
    cleanup();
    // Returns null both for a new key and for a key whose previous value was already collected.
    WeakValue oldVal = h.put(key, new WeakValue(value, referenceQueue, key));
    if (oldVal == null) {
      return null;
    }
    return oldVal.get();
  }

  public void putAll(Map<? extends K,? extends V> m) {
    cleanup();
    for (Map.Entry<? extends K,? extends V> entry:m.entrySet()) {
      h.put(entry.getKey(), new WeakValue(entry.getValue(), referenceQueue, entry.getKey()));
    }
  }

  public V remove(K key) {
    cleanup();
    WeakValue weakValue = h.remove(key);
    if (weakValue == null) {
      return null;
    }
    V o = weakValue.get();
    weakValue.clear(); // keep it from being enqueued later
    return o;
  }

  public int size() {
    cleanup();
    return h.size();
  }

  public V get(K key) {
    cleanup();
    WeakValue weakValue = h.get(key);
    if (weakValue == null) {
      return null;
    }
    return weakValue.get();
  }

  public Set<K> keySet() {
    cleanup();
    // These are live views of the backing table; a key can still be listed while get returns null,
    // if its value was cleared but not yet queued.
    return h.keySet();
  }
  public Enumeration<K> keys() {
    cleanup();
    return h.keys();
  }

  public Hashtable<K,V> toHashtable() {
    cleanup();
    Hashtable<K,V> h2 = new Hashtable<K,V>();
    Enumeration<WeakValue> e = h.elements();
    while (e.hasMoreElements()) {
      WeakValue weakValue = e.nextElement();
      V object = weakValue.get();
      if (object != null) {
        h2.put(weakValue.key, object);
      }
    }
    return h2;
  }

  public Vector<V> toVector() {
    cleanup();
    Vector<V> v = new Vector<V>();
    Enumeration<WeakValue> e = h.elements();
    while (e.hasMoreElements()) {
      WeakValue weakValue = e.nextElement();
      V object = weakValue.get();
      if (object != null) {
        v.add(object);
      }
    }
    return v;
  }

  public final void cleanup() {
    WeakValue weakValue = null;
    while ((weakValue = (WeakValue)referenceQueue.poll()) != null) {
      // only remove the entry if it still holds this reference, not a newer value for the same key
      h.remove(weakValue.key, weakValue);
    }
  }
}
