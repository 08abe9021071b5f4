package com.evtator.support.service.iterable;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Custom bounded blocking Queue that hands its elements to a remote client in blocks.
 * poll, peek and iterator are not supported.
 * It will throw an exception if you try to insert a null value or try to insert in a closed queue.
 *
 */
public class RemotableQueue<T> extends AbstractQueue<T> implements RemotableCollection<T> {
    
    private static final Logger logger = Logger.getLogger(RemotableQueue.class.getName());
    /**
     * With the default capacity, blockSize is 150, which is 75 percent of 200.
     */
    private static final int DEFAULT_CAPACITY = 200;
    private static final long POLL_TIMEOUT_NS = TimeUnit.MILLISECONDS.toNanos(200); // 200 ms
    /**
     * A single shared instance, because poll and nextBlock compare the token by identity.
     */
    private static final CloseToken CLOSE_TOKEN = new CloseToken();
    
    /** The queued items */
    private final Object[] items;
    /** items index for next take, poll, peek or remove */
    private int takeIndex;
    /** items index for next put, offer, or add */
    private int putIndex;
    /** Number of items in the queue */
    private int count;
    /** Main lock guarding all access */
    private final ReentrantLock lock;
    /** Condition for waiting takes */
    private final Condition notEmpty;
    /** Condition for waiting puts */
    private final Condition notFull;
    private final int blockSize;
    private final List blockBuffer;
    /**
     * Set when the CloseToken is inserted, not when it is consumed.
     */
    private boolean close;

    public RemotableQueue() {
        this(DEFAULT_CAPACITY);
    }
    
    public RemotableQueue(int capacity) {
        items = new Object[capacity];
        blockSize = (int)(capacity * 0.75);
        blockBuffer = new ArrayList(blockSize);
        logger.finer("creating new queue with capacity " + capacity);
        lock = new ReentrantLock();
        notEmpty = lock.newCondition();
        notFull = lock.newCondition();
    }

    @Override
    public void close() {
        // Blocks while the queue is full. If the queue is already closed, put throws and the
        // failure is only logged.
        try {
            put(CLOSE_TOKEN);
        } catch (InterruptedException e) {
            logger.log(Level.WARNING, "calling close failed: " + e.getMessage());
        }
    }
    
    @Override
    public boolean isClosed() {
        return close;
    }

    /**
     * clear the collection fast and sets count, takeIndex and putIndex to 0.
     * Also closes the queue and unblocks all waiting threads.
     */
    @Override
    public void destroy() {
        // Holds the lock while close() calls put. ReentrantLock lets put lock again, and after
        // clearing, the token becomes the only item.
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            for (int i = 0; i < items.length; i++) {
                items[i] = null;
            }
            count = 0;
            putIndex = 0;
            takeIndex = 0;
            close();
            notFull.signalAll();
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    public void throwException(Exception ex) {
        try {
            put(ex);
        } catch (InterruptedException e) {
            logger.log(Level.WARNING, "putting an exception to queue failed", e);
        }
    }

    @Override
    public long getTimeout() {
        // For example, capacity 200 gives blockSize 150, so 150 * 200 ms = 30000 ms, plus 60000
        // gives 90000 ms.
        long nanos = POLL_TIMEOUT_NS * blockSize;
        return TimeUnit.NANOSECONDS.toMillis(nanos) + MINIMUM_TIMEOUT_MS;
    }
    
    @Override
    public HasNext hasNext() {
        final ReentrantLock lock = this.lock;
        try {
            lock.lockInterruptibly();
            // Closed with at most one item left means only the token, or nothing, remains.
            if (close && count <= 1) {
                return HasNext.FALSE;
            } else if (!close && count == 0) {
                // Waits up to MINIMUM_TIMEOUT_MS. After a wake-up the answer is FALSE if only the
                // close token is left.
                boolean wake = notEmpty.await(MINIMUM_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                if (!wake) {   // if the signal returns false the await has waited in vain.
                    return HasNext.PENDING;
                }
                return HasNext.fromBoolean(!close || count > 1);
            }
        } catch (InterruptedException e) {
            // Passes the signal on so another waiting thread doesn't lose it.
            if (lock.isHeldByCurrentThread()) {
                notEmpty.signal();
            }
            return HasNext.FALSE; // interrupted: report no more elements
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        return HasNext.TRUE;
    }

    /**
     * Returns false instead of throwing when the queue is closed or put is interrupted.
     */
    @Override
    public boolean add(T e) {
        try {
            put(e);
            return true;
        } catch (InterruptedException e1) {
            return false;
        }
    }
    
    /**
     * Closed state is checked both before and after waiting for space, because the queue may close
     * while put is blocked. Null is rejected because poll uses null to mean a timeout.
     */
    public void put(Object e) throws InterruptedException {
        if (close) {
            throw new InterruptedException("The queue has been closed");
        }
        if (e == null) {
            throw new NullPointerException("given element is Null");
        }
        final Object[] items = this.items;
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            try {
                while (count == items.length)
                    notFull.await();
            } catch (InterruptedException ie) {
                notFull.signal(); // propagate to non-interrupted thread
                throw ie;
            }
            if (close) {
                throw new InterruptedException("The queue has been closed");
            }
            insert(e);
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Blocks until an item arrives and returns null on interrupt. It can return the close token or
     * an exception put by throwException. The token taken here is not put back.
     */
    @Override
    public Object next() {
        final ReentrantLock lock = this.lock;
        try {
            lock.lockInterruptibly();
            try {
                while (count == 0) {
                    notEmpty.await();
                }
            } catch (InterruptedException ie) {
                notEmpty.signal(); // propagate to non-interrupted thread
                throw ie;
            }
            return extract();
        } catch (InterruptedException ex) {
            return null;
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }
    
    /**
     * Synchronized on this rather than lock, because calls share blockBuffer. Each poll waits up
     * to 200 ms. Before the first element arrives, empty polls keep going for all blockSize
     * rounds; after that, the first empty poll ends the block. The close token ends the block
     * without being returned.
     */
    @Override
    public synchronized Object[] nextBlock(int blockSize) {
        blockBuffer.clear();
        for (int i = 0; i < blockSize; i++) {
            try {
                Object o = poll(POLL_TIMEOUT_NS);
                if (o == null) {
                    if (!blockBuffer.isEmpty()) {
                        break;
                    }
                } else if (o == CLOSE_TOKEN) {
                    break;
                } else {
                    blockBuffer.add(o);
                }
            } catch (InterruptedException e) {
                logger.warning("Queue was interrupted while poll waited: " + e.getMessage());
                break;
            }
        }
        return blockBuffer.toArray(new Object[blockBuffer.size()]);
    }
    
    @Override
    public int getBlockSize() {
        return blockSize;
    }
    
    @Override
    public T poll() {
        throw new UnsupportedOperationException();
    }

    @Override
    public T peek() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<T> iterator() {
        // this RemotableQueue is used just for 1:1 connection between service client and server fetch data without iterating.
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        final Object[] items = this.items;
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Nulls only the occupied slots, starting at takeIndex and wrapping around.
            int i = takeIndex;
            int k = count;
            while (k-- > 0) {
                items[i] = null;
                i = inc(i);
            }
            count = 0;
            putIndex = 0;
            takeIndex = 0;
            notFull.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private Object poll(long timeout) throws InterruptedException {
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            for (;;) {
                if (count != 0) {
                    Object o = extract();
                    // The token goes back in at putIndex. With count 1, hasNext then reports
                    // FALSE.
                    if (o == CLOSE_TOKEN) {
                        // keep the token so later polls see the end too
                        insert(o);
                    }
                    return o;
                }
                // awaitNanos returns the time left, so the total wait never exceeds the given
                // timeout.
                if (timeout <= 0)
                    return null;
                try {
                    timeout = notEmpty.awaitNanos(timeout);
                } catch (InterruptedException ie) {
                    notEmpty.signal(); // propagate to non-interrupted thread
                    throw ie;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int size() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return count;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Does not block. On a closed queue it throws IllegalArgumentException, unlike put, which
     * throws InterruptedException.
     */
    @Override
    public boolean offer(T e) {
        if (close) {
            throw new IllegalArgumentException("queue has been closed");
        }
        if (e == null) {
            throw new NullPointerException("given element is Null");
        }
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            if (count == items.length) {
                return false;
            } else {
                insert(e);
                return true;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Circular wrap. With capacity 200, index 199 advances to 0.
     */
    private final int inc(int i) {
        return (++i == items.length)? 0 : i;
    }

    /**
     * Callers must hold lock. Inserting a CloseToken marks the queue closed.
     */
    private void insert(Object x) {
        if (x instanceof CloseToken) {
            close = true;
        }
        items[putIndex] = x;
        putIndex = inc(putIndex);
        ++count;
        notEmpty.signal();
    }

    private Object extract() {
        final Object[] items = this.items;
        Object x = items[takeIndex];
        items[takeIndex] = null;
        takeIndex = inc(takeIndex);
        --count;
        notFull.signal();
        return x;
    }

}
