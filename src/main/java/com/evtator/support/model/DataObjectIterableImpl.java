/*
 * Finds the data objects under one parent DataObject by walking its backing xml nodes and
 * returning the data object attached to each node that matches. A node matches when its data
 * object has the requested class, its node name equals the optional element name, it is not marked
 * deleted (unless that check is switched off) and it passes every added Filter. iterator() picks,
 * at the moment it is called, between a walk over the parent's direct children and a depth-first
 * walk over all its descendants. The other query methods are built on these iterators.
 */
package com.evtator.support.model;

import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * DataObjectIterableImpl, iterable implementation
 *
 */
public class DataObjectIterableImpl<T extends DataObject<T>> implements
		DataObjectIterable<T> {

	private DataObject<?> parent;
	/**
	 * A node matches when its data object is an instance of this class or a subclass, so
	 * DataObject.class accepts every data object.
	 */
	private Class<?> c;
	/**
	 * Required node name; null accepts any name.
	 */
	private String elementName;
	private boolean filterDeleted;
	private boolean recursive;
	private List<Filter<T>> filters;

	/**
	 * Leaves parent null and filterDeleted false, so the flat iterator yields nothing.
	 */
	public DataObjectIterableImpl() {
	}

	public DataObjectIterableImpl(DataObject<?> parent) {
		this.c = DataObject.class;
		this.parent = parent;
		this.filterDeleted = true;
	}

	public DataObjectIterableImpl(Class<?> c, DataObject<?> parent) {
		this.c = c;
		this.parent = parent;
		this.filterDeleted = true;
	}

	public DataObjectIterableImpl(Class<?> c, String elementName,
			DataObject<?> parent) {
		this.c = c;
		this.elementName = elementName;
		this.parent = parent;
		this.filterDeleted = true;
	}

	/**
	 * Configuring methods change this instance rather than a copy, so they also apply to iterators
	 * created from it later.
	 */
	@Override
	public DataObjectIterable<T> setFilterDeleted(boolean filterDeleted) {
		this.filterDeleted = filterDeleted;
		return this;
	}

	@Override
	public DataObjectIterable<T> recursive() {
		this.recursive = true;
		return this;
	}

	@Override
	public boolean exists() {
		return this.iterator().hasNext();
	}

	/**
	 * Safe during the walk because each iterator finds its successor before handing out the
	 * current element.
	 */
	@Override
	public void removeAll() {
		for (T x : this) {
			x.delete();
		}
	}

	@Override
	public T first() {
		Iterator<T> iterator = this.iterator();
		if (iterator.hasNext()) {
			return iterator.next();
		}
		return null;
	}

	@Override
	public DataObjectIterable<T> addFilter(Filter<T> filter) {
		if (filters == null) {
			filters = new ArrayList<Filter<T>>();
		}
		filters.add(filter);
		return this;
	}

	@Override
	public Iterator<T> iterator() {
		if (recursive) {
			return new DataObjectIteratorRec();
		} else {
			return new DataObjectIterator();
		}
	}

	@Override
	public final List<T> toList() {
		ArrayList<T> resultList = new ArrayList<T>();
		for (T x : this) {
			resultList.add(x);
		}
		return resultList;
	}

	@Override
	public List<T> toListOrderBy(Comparator<? super T> comparator) {
		List<T> resultList = toList();
		Collections.sort(resultList, comparator);
		return resultList;
	}

	/**
	 * Walks the whole result each time; nothing is cached.
	 */
	@Override
	public int count() {
		int count = 0;
		for (T x : this) {
			if (x != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Checks in order: the deleted flag, then every added filter in insertion order, stopping at
	 * the first rejection.
	 */
	private boolean filter(T o) {
		if (filterDeleted && o.isDeleted()) {
			return false;
		}

		if (filters != null) {
			for (Filter<T> filter : filters) {
				if (!filter.filter(o)) {
					return false;
				}
			}
		}

		return true;
	}

    private class DataObjectIterator implements Iterator<T> {

		private boolean initialized;
		private T next;
		private T lastReturned;

		@Override
		public boolean hasNext() {
			if (!initialized) {
				next = firstChild(parent);
			}
			return next != null;
		}

		@Override
		public T next() {
			if (!initialized) {
				next = firstChild(parent);
			}
			// The successor is found before the current element is returned, so deleting that
			// element does not break the walk over sibling links.
			lastReturned = next;
			next = nextSibling(next);
			return lastReturned;
		}

        /**
         * Marks the element deleted through delete() instead of removing it from a collection;
         * fails if next() has not yet been called.
         */
        @Override
        public void remove() {
			if (lastReturned == null) {
				throw new IllegalStateException("no last element");
			} else {
				lastReturned.delete();
			}
		}

		private T firstChild(DataObject<?> o) {
			initialized = true;
			if (o != null) {
				return find(o.xml().getFirstChild());
			}
			return null;
		}

		private T nextSibling(T o) {
			if ( o != null) {
				return find(o.xml().getNextSibling());
			}
			return null;
		}

		/**
		 * Scans forward from node through its siblings and returns the first match, or null once
		 * the siblings run out.
		 */
		private T find(AXml node) {
			while (node != null) {
				if (c.isAssignableFrom(node.getDataInterface().getClass())
						&& (elementName == null || elementName.equals(node
								.getNodeName()))) {
					@SuppressWarnings("unchecked")
                    T o = (T) node.getDataInterface();
					if (filter(o)) {
						return o;
					}
				}
				node = node.getNextSibling();
			}
			return null;
		}
	}

	/**
	 * Visits descendants depth-first, parent excluded; for parent P with children A (child A1) and
	 * B the order is A, A1, B.
	 */
	private class DataObjectIteratorRec implements Iterator<T> {

		private boolean initialized;
		private T next;
		private T lastReturned;

 		@Override
 		public boolean hasNext() {
			if (!initialized) {
				next = findFirst();
			}

			return next != null;
		}

		@Override
		public T next() {
			if (!initialized) {
				next = findFirst();
			}
			lastReturned = next;
			next = findNext(next);
			return lastReturned;
		}

        @Override
        public void remove() {
			if (lastReturned == null) {
				throw new IllegalStateException("no last element");
			} else {
				lastReturned.delete();
			}
		}

        public T findFirst() {
			initialized = true;
			return findNext(parent);

		}

		@SuppressWarnings("unchecked")
		public T findNext(DataObject current) {
			AXml node = current.xml();
			while (true) {
				if (node.getFirstChild() != null) {
					node = node.getFirstChild();
				} else {
					// climb up until a next sibling is found, but never beyond the parent
					while (true) {
						// Checked before any sibling, so the walk never leaves the parent's
						// subtree.
						if (node == parent.xml()) {
							return null;
						} else if (node.getNextSibling() != null) {
							node = node.getNextSibling();
							break;
						} else if (node.getParentNode() != null) {
							node = node.getParentNode();
						} else {
							return null;
						}
					}
				}

				if (c.isAssignableFrom(node.getDataInterface().getClass()) && (elementName == null || elementName.equals(node
								.getNodeName()))) {
					T o = (T) node.getDataInterface();
					if (filter(o)) {
						return o;
					}
				}
			}
		}
	}

}
