/*
 * Gives the diff code one way to read a tree: a fixed root plus a children lookup that subclasses
 * supply. NodeModel walks a Node's children lazily through first-child and next-sibling links.
 * Nodes without children get the shared empty iterable and iterator declared at the end.
 */
package com.evtator.support.util.diff;

import com.evtator.support.xml.Node;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Defines access to any model of tree nodes. 
 */
public abstract class TreeModel<T> {
	private T root;

	public TreeModel(T root) {
		this.root = root;
	}

	public T getRoot() {
		return root;
	}

	public abstract Iterable<T> getChildren(T parent);

	public static class NodeModel<T extends Node> extends TreeModel<T> {

		public NodeModel(T root) {
			super(root);
		}

		@Override
		public Iterable<T> getChildren(T parent) {
			// Checking the first child up front lets leaf nodes share EMPTY_ITERABLE instead of
			// creating a new iterable.
			if (parent.getFirstChild() != null) {
				return new NodeIterable<T>(parent);
			} else {
				return EMPTY_ITERABLE;
			}
		}

		protected static class NodeIterable<T extends Node> implements Iterable<T> {
			private T node;

			public NodeIterable(T node) {
				this.node = node;
			}

			@Override
			public Iterator<T> iterator() {
				return new NodeIterator<T>(node);
			}
		}

		protected static class NodeIterator<T extends Node> implements Iterator<T> {
			T root;
			T next;
			int nextAttr;

			public NodeIterator(T node) {
				root = node;
				next = (T) node.getFirstChild();
			}

			@Override
			public boolean hasNext() {
				return next != null;
			}

			@Override
			public T next() {
				if (next == null) {
					throw new NoSuchElementException();
				}

				T result = next;
				// The sibling link is read only when next() is called, so the walk sees the tree
				// as it stands at each step.
				next = (T) next.getNextSibling();

				return result;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		}
	}

	public static <T extends Node> TreeModel<T> createModel(T node) {
		return new NodeModel<T>(node);
	}

	/**
	 * Being raw, this one shared instance can stand in for an Iterable of any element type.
	 */
	protected static Iterable EMPTY_ITERABLE = new Iterable() {

		@Override
		public Iterator iterator() {
			return EMPTY_ITER;
		}
	};

	protected static Iterator EMPTY_ITER = new Iterator() {

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public Object next() {
			return null;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	};
}
