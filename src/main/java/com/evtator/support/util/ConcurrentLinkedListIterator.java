package com.evtator.support.util;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Position is held as a node, not an index. If the caret node is removed, next() and previous()
 * continue from its nearest live predecessor.
 */
public class ConcurrentLinkedListIterator<E> implements ListIterator<E>, Cloneable
{

    /**
     * The current position; {@link #next()} returns the node after it.
     */
    private ConcurrentLinkedListNode<E> caret;
    /**
     * The node returned last by {@link #next()} or {@link #previous()}.
     */
    private ConcurrentLinkedListNode<E> lastReturned;
    /**
     * The node to be returned by next call to {@link #next()} (lookahead).
     */
    private ConcurrentLinkedListNode<E> nextNode;
    /**
     * The node to be returned by next call to {@link #previous()} (lookbehind).
     */
    private ConcurrentLinkedListNode<E> prevNode;

    ConcurrentLinkedListIterator(ConcurrentLinkedListNode<E> startNode)
    {
        // Starting on the root means the first next() returns the first element.
        caret = startNode;
        lastReturned = null;
        nextNode = null;
        prevNode = null;
    }

    public ConcurrentLinkedListIterator(ConcurrentLinkedListIterator<E> other)
    {
        shiftTo(other);
    }

    /**
     * @return <code>true</code> if another call to {@link #next()} returns new value.
     */
    @Override
    public boolean hasNext()
    {
        // The lookahead is cached, so the following next() returns this node even if it was
        // removed in between.
        nextNode = caret.next();
        return nextNode != null;
    }

    /**
     * @return return value of next node (which might not exist directly after calling
     *         this method and point to the element after the call)
     */
    @Override
    public E next()
    {
        nextNode = nextNode == null ? caret.next() : nextNode;
        if (nextNode == null) {
            throw new NoSuchElementException();
        }
        final E value = nextNode.value();
        lastReturned = nextNode;
        caret = nextNode;
        nextNode = null;
        prevNode = null;
        return value;
    }

    @Override
    public boolean hasPrevious()
    {
        // The cached lookbehind is used by the following previous().
        prevNode = caret.prev();
        return prevNode != null;
    }

    @Override
    public E previous()
    {
        // The caret is moved onto a live node first, so the value returned belongs to an element
        // still in the list.
        caret = caret.getFirstNotDeletedNode();

        prevNode = prevNode == null ? caret.prev() : prevNode;
        // A null here means the caret is the root and there is no element before the cursor.
        if (prevNode == null) {
            throw new NoSuchElementException();
        }
        // previous() returns the caret's own value, then moves the caret one node back.
        final E value = caret.value();
        lastReturned = caret;
        caret = prevNode;
        prevNode = null;
        nextNode = null;
        return value;
    }

    @Override
    public int nextIndex()
    {
        // The root's index is -1, so a fresh iterator reports 0. A removed node also reports -1.
        return caret.index() + 1;
    }

    @Override
    public int previousIndex()
    {
        return caret.index();
    }

    @Override
    public void remove()
    {
        if (lastReturned == null) {
            throw new IllegalStateException("Neither next nor previous have been called"
                    + ", or remove or add have been called "
                    + "after the last call to next or previous");
        }
        // After next() the caret is the returned node. Stepping back first keeps the cursor on a
        // live node, so the following next() still continues after it.
        if (lastReturned == caret) {
            caret = lastReturned.prev();
            prevNode = null;
        }
        lastReturned.remove();
        lastReturned = null;
    }

    /**
     * Peeks without moving. Null means the end of the list, but a stored null value looks the
     * same.
     */
    public E getNext()
    {
        final ConcurrentLinkedListNode<E> next = caret.next();
        return next != null ? next.value() : null;
    }

    public E getPrevious()
    {
        // Unlike getNext(), this moves the caret onto a live node. The value is null only at the
        // root.
        caret = caret.getFirstNotDeletedNode();
        final ConcurrentLinkedListNode<E> prev = caret.prev();
        return (prev != null) ? caret.value() : null;
    }

    @Override
    public void set(E e)
    {
        if (lastReturned == null) {
            throw new IllegalStateException("Neither next nor previous have been called "
                    + "or remove or add have been called after the last "
                    + "call to next or previous");
        }
        lastReturned.set(e);
    }

    @Override
    public void add(E e)
    {
        // Elements can only be appended through the list itself.
        throw new UnsupportedOperationException();
    }

    public void shiftTo(ConcurrentLinkedListIterator<E> other)
    {
        // Copies all cursor state. Both iterators then move independently from the same node.
        this.caret = other.caret;
        this.lastReturned = other.lastReturned;
        this.nextNode = other.nextNode;
        this.prevNode = other.prevNode;
    }

    @Override
    public ConcurrentLinkedListIterator<E> clone()
    {
        return new ConcurrentLinkedListIterator<E>(this);
    }
}
