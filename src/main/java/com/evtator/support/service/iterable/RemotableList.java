/*
 * Serves an ArrayList's elements to a remote reader through a cursor. hasNext compares the cursor
 * with the list size, next reads at the cursor and advances it, and nextBlock repeats that up to
 * the requested count. close only sets a flag that isClosed reports and that none of these methods
 * reads; destroy empties the list and then sets the flag.
 */
package com.evtator.support.service.iterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Extension of standard {@link ArrayList} to provide a remoted iterator
 * returning objects in blocks
 * 
 */
@SuppressWarnings({ "serial", "unchecked" })
public class RemotableList<T> extends ArrayList<T> implements RemotableCollection<T> {
    
    /**
     * Current position of client list
     */
    private int cursor = 0;
    // Stays 0 with the no-argument constructor; it only feeds getTimeout and getBlockSize.
    private int blockSize;
    private boolean closed; 
    
    public RemotableList() {
        super();
    }
    
    public RemotableList(int blockSize) {
        super();
        this.blockSize = blockSize;
    }

    /**
     * Construct as {@link ArrayList#ArrayList(int)}
     * 
     * @param initSize
     */
    public RemotableList(int initSize, int blockSize) {
        super(initSize);
        this.blockSize = blockSize;
    }

    /**
     * Construct as {@link ArrayList#ArrayList(Collection)}
     * 
     */
    public RemotableList(Collection<T> collection, int blockSize) {
        super(collection);
        this.blockSize = blockSize;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void destroy() {
        clear();
        close();
    }

    @Override
    public void throwException(Exception ex) {
        // ignored by this implementation
    }
    
    @Override
    public long getTimeout() {
        // For example, a blockSize of 100 gives 100 * 20 + 60000 = 62000 ms.
        return blockSize * 20 + MINIMUM_TIMEOUT_MS;
    }
     
    @Override
    public synchronized HasNext hasNext() {
        return HasNext.fromBoolean(cursor != super.size());
    }
    
    @Override
    public Object next() {
        try {
            // An index past the end throws, which becomes NoSuchElementException; the cursor
            // advances only after a successful read.
            Object next = get(cursor);
            cursor++;
            return next;
        } catch (Exception e) {
            throw new NoSuchElementException();
        }
    }

    @Override
    public Object[] nextBlock(int blockSize) {
        List temp = new ArrayList();
        // Loops the full count even after the list is exhausted, so near the end the block is
        // shorter: with 3 elements left and a count of 5, 3 are returned, and an exhausted list
        // gives an empty array.
        for (int i = 0; i < blockSize; i++) {
            if (hasNext().equals(HasNext.TRUE)) {
                temp.add(next());
            }
        }
        return temp.toArray(new Object[temp.size()]);
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }
}
