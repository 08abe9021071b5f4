package com.evtator.support.util;

import java.util.AbstractSequentialList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * A linked thread safe concurrent implementation of {@link java.util.List} interface.<br>
 * The implementations of the {@link java.util.List} and {@link Iterator} methods are compliant to
 * the specification.<br>
 */
public class ConcurrentLinkedList<E> extends AbstractSequentialList<E>
{
    /**
     * Root node (which cannot contain a value).
     */
    private final ConcurrentLinkedListNode<E> first;

    /**
     * This field may lag behind the real tail. Node.addAll walks forward to the live tail and back
     * over deleted nodes, so appending from a stale or removed node still lands at the end.
     */
    private volatile ConcurrentLinkedListNode<E> last;

    /**
     * Constructor.
     *
     */
    public ConcurrentLinkedList()
    {
        this.first = new ConcurrentLinkedListNode<E>();
        // An empty list has the root as its tail.
        this.last = first;
    }

    /**
     * Constructor.
     * 
     * @param c another {@link Collection} to be inserted to this list
     */
    public ConcurrentLinkedList(Collection<? extends E> c)
    {
        this();
        addAll(c);
    }

    /**
     * Interface to be implemented by clients calling
     * {@link ConcurrentLinkedList#executeAndAdd(Object, ExecuteBefore)}.
     * 
     */
    public interface ExecuteBefore<E>
    {
        void execute(E value);
    }

    /**
     * Inserts the specified element to the end of the list.<br>
     * <p>
     * This method allows inserting the value to this list as well as executing some code
     * at the same time as one atomic operation. The code can be executed directly before
     * the value gets added to the list and is to be implemented by clients using
     * {@link ExecuteBefore} interface. Thus if the code fails by throwing any exception,
     * value is not added to the list either.
     * 
     * @param value of the inserted node
     * @param exec an instance of {@link ExecuteBefore} which {@link ExecuteBefore#execute(Object)}
     *            gets invoked before entry gets inserted into the list. Can be
     *            <code>null</code>.
     */
    public boolean executeAndAdd(E value, ExecuteBefore<E> exec)
    {
        // The append and the update of last are not one step. Two concurrent adds may leave last
        // on the earlier node, which later appends tolerate because of the forward walk.
        last = last.add(value, exec);
        return true;
    }

    @Override
    public boolean add(E value)
    {
        last = last.add(value, null);
        return true;
    }

    /**
     * This method allows executing some code and inserting the Collection of values
     * at the same time as one atomic operation. Thus if the code fails by throwing any
     * exception, values of the Collection are not added to the list either.<br>
     * 
     * @param c another {@link Collection} to be inserted to this list
     * @param exec an instance of {@link ExecuteBefore} which {@link ExecuteBefore#execute(Object)}
     *            gets invoked before elements get inserted into the list. Can be
     *            <code>null</code>.
     */
    public boolean executeAndAddAll(Collection<? extends E> c, ExecuteBefore<E> exec)
    {
        // A null is returned for a null or empty collection, so last stays unchanged. The method
        // still returns true.
        ConcurrentLinkedListNode<E> node = last.addAll(c, exec);
        if (node != null)
            last = node;
        return true;
    }

    /**
     * Appends all of the elements in the specified collection to the end of this list, in
     * the order that they are returned by the specified collection's {@link #iterator()}
     * .<br>
     * The behavior of this operation is undefined if the specified collection is modified
     * while the operation is in progress.<br>
     * 
     * @param c another {@link Collection} to be inserted to this list
     */
    @Override
    public boolean addAll(Collection<? extends E> c)
    {
        ConcurrentLinkedListNode<E> node = last.addAll(c, null);
        if (node != null)
            last = node;
        return true;
    }

    @Override
    public ListIterator<E> listIterator(int index)
    {
        final ConcurrentLinkedListIterator<E> i = new ConcurrentLinkedListIterator<E>(first);
        // The walk starts before the first element at index 0. An index past the current size
        // throws IndexOutOfBoundsException.
        while (i.nextIndex() < index) {
            if (!i.hasNext()) {
                throw new IndexOutOfBoundsException();
            }
            i.next();
        }
        return i;
    }

    @Override
    public Iterator<E> iterator()
    {
        return concurrentLinkedListIterator();
    }

    public ConcurrentLinkedListIterator<E> concurrentLinkedListIterator()
    {
        return new ConcurrentLinkedListIterator<E>(first);
    }

    /**
     * This walks the whole list, so it costs O(n). The root is not counted. Concurrent changes can
     * make the result match no single moment.
     */
    @Override
    public int size()
    {
        int i = 0;
        ConcurrentLinkedListNode<E> node = first;
        while ((node = node.next()) != null) {
            ++i;
        }
        return i;
    }

}
