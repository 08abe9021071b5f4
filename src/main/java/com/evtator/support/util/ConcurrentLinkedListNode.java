package com.evtator.support.util;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Each node has its own read/write lock. Removed nodes keep their prev and next links, so a walker
 * standing on one can step back to a live node.
 */
final class ConcurrentLinkedListNode<E>
{
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock read = rwLock.readLock();
    private final Lock write = rwLock.writeLock();

    /**
     * Value of this node.
     */
    private E value;

    /**
     * ConcurrentLinkedListNode with value inserted before this node.
     */
    private ConcurrentLinkedListNode<E> prev;

    /**
     * ConcurrentLinkedListNode with value inserted after this node.
     */
    private ConcurrentLinkedListNode<E> next;

    /**
     * Set only by remove() and never cleared.
     */
    private boolean isDeleted;

    /**
     * Zero-based position. The root and removed nodes hold -1.
     */
    private int index;

    /**
     * Lock shared by all nodes of one list. It serializes calls to {@link #remove()},
     * which takes the {@link #write} locks of a node and its {@link #next} and
     * {@link #prev} nodes.
     */
    private final Lock removeExclusive;

    /**
     * Private constructor for use by addAll().
     */
    private ConcurrentLinkedListNode(E value, ConcurrentLinkedListNode<E> prev,
            Lock removeExclusive)
    {
        this.value = value;
        this.prev = prev;
        this.next = null;
        this.isDeleted = false;
        this.removeExclusive = removeExclusive;
        if (prev != null)
        {
            // A new node's index is one more than its predecessor's. The root's successor gets 0,
            // and appending after index 4 gives 5.
            index = prev.index + 1;
        }
    }

    /**
     * Root node. Index is set to -1.
     */
    ConcurrentLinkedListNode()
    {
        this.value = null;
        this.prev = null;
        this.next = null;
        this.isDeleted = false;
        this.index = -1;
        // Created once per list here and passed to every node that addAll creates.
        this.removeExclusive = new ReentrantLock();
    }

    E value()
    {
        read.lock();
        try {
            return value;
        }
        finally {
            read.unlock();
        }
    }

    int index()
    {
        read.lock();
        try {
            return index;
        }
        finally {
            read.unlock();
        }
    }

    void set(E e)
    {
        write.lock();
        try {
            // Only the root has no predecessor.
            if (prev == null) // root node cannot be set
                throw new IllegalStateException("Can't assign value to root node");
            if (isDeleted)
                throw new IllegalStateException("Can't assign value to a deleted node");
            value = e;
        }
        finally {
            write.unlock();
        }
    }

    void remove()
    {
        boolean releasePrev = false;
        boolean releaseNext = false;
        try {
            // Taken before any node lock, so only one remove at a time holds several node locks.
            // The order is own lock, then prev's, then next's.
            removeExclusive.lock(); // exclusive execution for m:m removes
            write.lock();
            if (prev == null) // root node cannot be deleted
                throw new IllegalStateException("Can't delete root node");
            // Removing the same node twice is a no-op.
            if (isDeleted)
                return; // no error if already deleted
            prev.write.lock();
            releasePrev = true;
            if (next != null)
            {
                next.write.lock();
                releaseNext = true;
            }
            // Only the neighbours are relinked. This node's own links stay so that walkers on it
            // can climb back.
            prev.next = next;
            if (next != null)
            {
                next.prev = prev;
                // Renumbers every following node, starting with the removed index. Removing index
                // 2 from five elements turns 3 and 4 into 2 and 3, so the cost is linear in the
                // tail. next's lock is reentrant, so updateIndex can take it again.
                next.updateIndex(index); // propagate changes
            }
            isDeleted = true;
            index = -1;
        }
        finally {
            // Only locks actually taken are released, in reverse order. This node's next field is
            // unchanged here, so it names the locked node.
            if (releaseNext)
                next.write.unlock();
            if (releasePrev)
                prev.write.unlock();
            write.unlock();
            removeExclusive.unlock();
        }
    }

    private void updateIndex(int idx)
    {
        ConcurrentLinkedListNode<E> cont = null;
        // Only one node's lock is held at a time, and each is released before the next is taken.
        for (ConcurrentLinkedListNode<E> currNode = this; currNode != null; currNode = cont) {
            currNode.write.lock();
            try {
                currNode.index = idx;
                cont = currNode.next;
                ++idx;
            }
            finally {
                currNode.write.unlock();
            }
        }
    }

    /**
     * Add given entry.
     * 
     * @param e the value to add
     * @param exec may be null
     * @return the newly inserted node
     */
    ConcurrentLinkedListNode<E> add(E e, ConcurrentLinkedList.ExecuteBefore<E> exec)
    {
        return addAll(Collections.singleton(e), exec);
    }

    /**
     * Add all entries to the end of the list.
     * 
     * @param c the values to add
     * @param exec may be null
     * @return last node of collection (i.e. last added node) or null if c is null or empty
     */
    ConcurrentLinkedListNode<E> addAll(Collection<? extends E> c,
            ConcurrentLinkedList.ExecuteBefore<E> exec)
    {
        // A null or empty collection returns null, so the caller keeps its tail.
        if (c == null || c.isEmpty()) {
            return null;
        }
        ConcurrentLinkedListNode<E> cont = null;
        // A deleted node steps back, and a node with a successor steps forward. The loop stops at
        // the live tail, where only that node's write lock is held during the append.
        for (ConcurrentLinkedListNode<E> currNode = this; currNode != null; currNode = cont) {
            currNode.write.lock();
            try {
                if (currNode.isDeleted)
                {
                    cont = currNode.prev;
                    continue;
                }
                if (currNode.next != null)
                {
                    cont = currNode.next;
                    continue;
                }
                ConcurrentLinkedListNode<E> newNode = null;
                {
                    ConcurrentLinkedListNode<E> prevNode = currNode;
                    for (E e : c) {
                        // exec runs for each element before that element's node is created.
                        if (exec != null)
                        {
                            try {
                                exec.execute(e);
                            }
                            catch (Throwable ex) {
                                // Dropping the tail's next link discards every node of this batch.
                                // Side effects of exec for earlier elements remain.
                                currNode.next = null; // unlink the nodes added so far
                                throw new RuntimeException(
                                        "Adding value(s) to the list failed.",
                                        ex);
                            }
                        }
                        newNode = new ConcurrentLinkedListNode<E>(e, prevNode, removeExclusive);
                        prevNode.next = newNode;
                        prevNode = newNode;
                    }
                }
                // This is the last new node, which becomes the list's tail.
                return newNode;
            }
            finally {
                currNode.write.unlock();
            }
        }
        // Reached only by walking back past the root.
        throw new IllegalStateException("root node is deleted");
    }

    /**
     * @return the node following this node, or following the nearest preceding
     *         not-deleted node if this node is deleted; <code>null</code> at the end
     */
    ConcurrentLinkedListNode<E> next()
    {
        ConcurrentLinkedListNode<E> cont = null;
        for (ConcurrentLinkedListNode<E> currNode = this; currNode != null; currNode = cont) {
            currNode.read.lock();
            try {
                // For a removed node this returns the successor of its nearest live predecessor.
                // An iterator on that node then continues with the element that followed it.
                if (currNode.isDeleted) {
                    cont = currNode.prev;
                    continue;
                }
                return currNode.next;
            }
            finally {
                currNode.read.unlock();
            }
        }
        throw new IllegalStateException("root node is deleted");
    }

    /**
     * @return the node preceding this node, or preceding the nearest preceding
     *         not-deleted node if this node is deleted; <code>null</code> for the root node
     */
    ConcurrentLinkedListNode<E> prev()
    {
        ConcurrentLinkedListNode<E> cont = null;
        for (ConcurrentLinkedListNode<E> currNode = this; currNode != null; currNode = cont) {
            currNode.read.lock();
            try {
                if (currNode.isDeleted) {
                    cont = currNode.prev;
                    continue;
                }
                return currNode.prev;
            }
            finally {
                currNode.read.unlock();
            }
        }
        throw new IllegalStateException("root node is deleted");
    }

    /**
     * @return this node if not deleted, otherwise the nearest preceding not-deleted node
     */
    ConcurrentLinkedListNode<E> getFirstNotDeletedNode()
    {
        // The root can never be deleted, so this walk always finds a node unless the chain is
        // broken.
        ConcurrentLinkedListNode<E> cont = null;
        ConcurrentLinkedListNode<E> currNode = this;
        while (currNode != null) {
            currNode.read.lock();
            try {
                if (!currNode.isDeleted) {
                    return currNode;
                }
                cont = currNode.prev;
            }
            finally {
                currNode.read.unlock();
            }
            currNode = cont;
        }
        throw new IllegalStateException("root node is deleted");
    }
}
