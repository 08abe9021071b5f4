package com.evtator.support.xml;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A special iterator that offers list iterator like navigation between sibling {@link Xml} nodes.
 * Also, it adds the ability to only iterate over elements with a given qname.
 * <p>
 * If you need to implement an iteration of child elements with a certain name, you can do
 * <pre>
 * Xml someXmlNode;
 * XmlIterator iterator = new XmlIterator(someXmlNode.getFirstChildElement(), "childNodeName");
 * while (iterator.hasNext()){
 * 	 ......
 * }
 * </pre>
 * @param <T>
 */

public class XmlIterator<T extends Xml> implements Iterator<T>, Iterable<T> {

	/**
	 * To uniquely identify a position in the document, we have to use nodes instead of indexes.
	 * This is the equivalent to cursor position in resultset.
	 */

	private final T startNode;
	private final boolean assumeFirst;
	private final String qName;
	/**
	 * Both cursors are nodes, not indexes: previous is the node before the cursor and next is the
	 * node after it. lastReturned is the target of remove() and set().
	 */
	private T lastReturned = null;
	private T previous = null;
	private T next = null;
	private boolean wasUsed;
	
	public XmlIterator(T start) {
		qName = null;
		this.startNode = start;
		this.assumeFirst = false;
		reset();
	}
	/**
	 * Create an iterator over start element and its following siblings.
	 * 
	 * @param start first element of the iteration
	 * @param assumeFirst Assume that no previous elements exist
	 */
	public XmlIterator(T start, boolean assumeFirst) {
		qName = null;
		this.startNode = start;
		this.assumeFirst = assumeFirst;
		reset();
	}

	/**
	 * Create an iterator over all siblings of given qName.
	 * 
	 * @param start
	 * @param qName
	 */
	public XmlIterator(T start, String qName) {
		this.qName = qName;
		this.startNode = start;
		this.assumeFirst = false;
		reset();
	}
	/**
	 * Create an iterator over all siblings of given qName.
	 * 
	 * @param start
	 * @param qName
	 * @param assumeFirst Assume that no previous elements exist
	 */
	public XmlIterator(T start, String qName, boolean assumeFirst) {
		this.qName = qName;
		this.startNode = start;
		this.assumeFirst = assumeFirst;
		reset();
	}
	@SuppressWarnings("unchecked")
	private void reset() {
		wasUsed = false;
		next = startNode;
		if (! assumeFirst) {
			previous = (startNode == null) ? null : (T) startNode.getPreviousSiblingElement();
			if (qName != null) {
				findPrevious();
			}
		}
		else {
			previous = null;
		}
		if (qName != null) {
			findNext();
		}
	}
	@SuppressWarnings("unchecked")
	private void findPrevious() {
		while (qName != null && previous != null
				&& ! previous.getNodeName().equals(qName)) {
			previous = (T) previous.getPreviousSiblingElement();
		}
	}
	@SuppressWarnings("unchecked")
	private void findNext() {
		while (qName != null && next != null
				&& ! next.getNodeName().equals(qName)) {
			next = (T) next.getNextSiblingElement();
		}
	}
	/**
	 * Inserts the node at the cursor: before next if there is one, otherwise after previous. The
	 * node is detached first, so it can be moved from elsewhere. Throws if both cursors are null.
	 */
	public void add(T node) {
		wasUsed = true;
		if (next != null) {
			node.remove();
			next.insertBefore(node);
			previous = node;
		}
		else if (previous != null) {
			node.remove();
			previous.insertAfter(node);
			previous = node;
		}
		else {
			throw new IllegalStateException("no current position");
		}
	}
	@Override
    public boolean hasNext() {
		return next != null;
	}
	public boolean hasPrevious() {
		return previous != null;
	}
	@SuppressWarnings("unchecked")
	@Override
    public T next() {
		if (next != null) {
			wasUsed = true;
			lastReturned = next;
			previous = next;
			next = (T) next.getNextSiblingElement();
			findNext();
		}
		else {
			throw new NoSuchElementException();
		}
		return lastReturned;
	}
	public int nextIndex() {
		return 0;
	}
	@SuppressWarnings("unchecked")
	public T previous() {
		if (previous != null) {
			wasUsed = true;
			lastReturned = previous;
			next = previous;
			previous = (T) previous.getPreviousSiblingElement();
			findPrevious();
		}
		else {
			throw new NoSuchElementException();
		}
		return lastReturned;
	}
	public int previousIndex() {
		return 0;
	}
	@SuppressWarnings("unchecked")
	@Override
    public void remove() {
		if (lastReturned != null) {
			wasUsed = true;
			// lastReturned equals next after a previous() call and equals previous after a next()
			// call. The matching cursor is moved past it before it is detached.
			if (lastReturned == next) {
				next = (T) lastReturned.getNextSiblingElement();
				findNext();
			}
			if (lastReturned == previous) {
				previous = (T) lastReturned.getPreviousSiblingElement();
				findPrevious();
			}
			lastReturned.remove();
			lastReturned = null;
		}
		else {
			throw new IllegalStateException("no last element");
		}
	}
	public void set(T node) {
		if (lastReturned != null) {
			wasUsed = true;
			lastReturned.replace(node);
			if (lastReturned == next) next = node;
			if (lastReturned == previous) previous = node;
			lastReturned = node; 
		}
		else {
			throw new IllegalStateException("no last element");
		}
	}
	@Override
    public Iterator<T> iterator() {
		// Returns this single cursor, not a copy. Nested loops over the same object share one
		// position. A used iterator restarts at startNode.
		if (wasUsed) {
			reset();
		}
		return this;
	}

}
