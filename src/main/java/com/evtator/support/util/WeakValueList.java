/*
 * A List whose elements are held through WeakReferences in a LinkedList, so collected elements
 * drop out. Each reference is registered with one queue, and nearly every method first calls
 * cleanup to unlink the references the collector has queued. Mutators, size and get work directly
 * on the reference list under the object lock. Queries, iterators and sublists run on
 * getObjectList, a fresh snapshot of the still-live elements, so changes made through them never
 * reach this list.
 */
package com.evtator.support.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class WeakValueList<T> implements List<T> {

  private List<WeakReference<T>> list = new LinkedList<>();

  private ReferenceQueue<T> queue = new ReferenceQueue<>();

  public WeakValueList() {
  }

  @Override
  public synchronized int size() {
    cleanup();

    return list.size();
  }

  @Override
  public synchronized boolean isEmpty() {
    cleanup();

    return list.isEmpty();
  }

  @Override
  public boolean contains(Object o) {
    cleanup();

    return getObjectList().contains(o);
  }

  @Override
  public Iterator<T> iterator() {
    cleanup();

    return getObjectList().iterator();
  }

  @Override
  public Object[] toArray() {
    cleanup();

    return getObjectList().toArray();
  }

  @Override
  public <S> S[] toArray(S[] a) {
    cleanup();

    return getObjectList().toArray(a);
  }

  @Override
  public synchronized boolean remove(Object o) {
    cleanup();

    ListIterator<WeakReference<T>> it = list.listIterator();
    while (it.hasNext()) {
      WeakReference<T> weakRef = it.next();
      T object = weakRef.get();
      // Matches by identity (==), unlike contains and indexOf, which use equals on the snapshot; a
      // null argument never matches.
      if (object != null && object == o) {
        return list.remove(weakRef);
      }
    }
    return false;
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    cleanup();

    return getObjectList().containsAll(c);
  }

  @Override
  public synchronized boolean add(T o) {
    cleanup();

    addInternal(list.size(), o);
    return true;
  }

  @Override
  public synchronized void add(int index, T element) {
    cleanup();

    addInternal(index, element);
  }

  @Override
  public synchronized boolean addAll(Collection<? extends T> c) {
    cleanup();

    int index = list.size();
    for (T element : c) {
      addInternal(index++, element);
    }
    return true;
  }

  @Override
  public synchronized boolean addAll(int index, Collection<? extends T> c) {
    cleanup();

    for (T element : c) {
      addInternal(index++, element);
    }
    return true;
  }

  private void addInternal(int index, T element) {
    WeakReference<T> weakRef = new WeakReference<T>(element, queue);
    list.add(index, weakRef);
  }

  @Override
  public synchronized boolean removeAll(Collection<?> c) {
    cleanup();

    List<T> objList = getObjectList();
    objList.removeAll(c);

    // Rebuilds the list from the filtered snapshot, which drops dead references too; the result is
    // true even when nothing was removed.
    clear();
    return addAll(objList);
  }

  @Override
  public synchronized boolean retainAll(Collection<?> c) {
    cleanup();

    List<T> objList = getObjectList();
    objList.retainAll(c);

    clear();
    return addAll(objList);
  }

  @Override
  public synchronized void clear() {
    list.clear();
    cleanup();
  }

  @Override
  public synchronized T get(int index) {
    cleanup();

    // May return null if the element was collected but its reference has not reached the queue
    // yet; indices here count such entries, while snapshot indices from indexOf skip them.
    return list.get(index).get();
  }

  @Override
  public synchronized T set(int index, T element) {
    cleanup();

    // The replaced reference is not cleared, so if it is queued later, cleanup's remove finds
    // nothing to unlink.
    WeakReference<T> weakRef = new WeakReference<T>(element, queue);
    return list.set(index, weakRef).get();
  }

  @Override
  public synchronized T remove(int index) {
    cleanup();

    return list.remove(index).get();
  }

  @Override
  public int indexOf(Object o) {
    cleanup();

    return getObjectList().indexOf(o);
  }

  @Override
  public int lastIndexOf(Object o) {
    cleanup();

    return getObjectList().lastIndexOf(o);
  }

  @Override
  public ListIterator<T> listIterator() {
    cleanup();

    return getObjectList().listIterator();
  }

  @Override
  public ListIterator<T> listIterator(int index) {
    cleanup();

    return getObjectList().listIterator(index);
  }

  @Override
  public List<T> subList(int fromIndex, int toIndex) {
    cleanup();

    return getObjectList().subList(fromIndex, toIndex);
  }

  @Override
  public String toString() {
    cleanup();

    return getObjectList().toString();
  }

  public final synchronized void cleanup() {
    Reference<? extends T> weakRef = null;
    while ((weakRef = queue.poll()) != null) {
      // LinkedList.remove uses equals, which for references is identity, so only the exact queued
      // entry is unlinked.
      list.remove(weakRef);
    }
  }

  private synchronized List<T> getObjectList() {
    List<T> objList = new LinkedList<T>();
    ListIterator<WeakReference<T>> it = list.listIterator();
    while (it.hasNext()) {
      WeakReference<T> weakRef = it.next();
      T object = weakRef.get();
      // A null element added to the list is stored but never appears here, though size still
      // counts it.
      if (object != null) {
        objList.add(object);
      }
    }

    return objList;
  }

}
