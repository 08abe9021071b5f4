/*
 * Declares a chainable query over the data objects below a parent: the configuring methods return
 * the iterable itself, so deletion filtering, recursion and predicates are set first, then the
 * matches are iterated, counted, listed or deleted.
 */
package com.evtator.support.model;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * DataObjectIterable, base interface for all dataObject iterations
 * 
 */
public interface DataObjectIterable<T extends DataObject<T>> extends Iterable<T> {

    public DataObjectIterable<T> setFilterDeleted(boolean filterDeleted);

    public DataObjectIterable<T> recursive();

    public DataObjectIterable<T> addFilter(Filter<T> filter);

    public boolean exists();

    public T first();

    public void removeAll();

    public int count();

    @Override
    public Iterator<T> iterator();

    public List<T> toList();

    public List<T> toListOrderBy(Comparator<? super T> comparator);

    public interface Filter<T extends DataObject<T>> {
        public boolean filter(T o);
    }
}
