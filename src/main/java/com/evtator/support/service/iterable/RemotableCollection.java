package com.evtator.support.service.iterable;

import java.io.Serializable;
import java.util.Collection;

/** Collection that publishes its data to a remote client in blocks */
public interface RemotableCollection<T> extends Collection<T>, RemoteIterable<T> {

    /**
     * A 60000 ms floor that each implementation adds to its own timeout.
     */
    public static final int MINIMUM_TIMEOUT_MS = 60 * 1000;

    /** Tells whether more elements are available, none are left, or the answer is still pending */
    public enum HasNext {
        /**
         * PENDING means the wait timed out before more data or the end arrived.
         */
        TRUE, FALSE, PENDING;

        public static HasNext fromBoolean(boolean b) {
            return b ? HasNext.TRUE : HasNext.FALSE;
        }
    }
    
    /*
     * used to transmit the end of the data over the server interface because
     * its not possible to transmit null elements.
     */
    public static final class CloseToken implements Serializable {
        private static final long serialVersionUID = -8645595157965234025L;
    }

    /**
     * Closes the RemotableCollection and turn down the next method return to false.
     */
    public void close();

    /**
     * Returns true if the RemotableCollection is closed.
     *
     * @return true if is closed
     */
    public boolean isClosed();

    /**
     * Clear up the RemotableCollection and terminates it by calling close.
     */
    public void destroy();

    /**
     * Puts the given Exception to the underlying collection to re-throw it on the client side during access.
     *
     * @param ex the exception to be thrown
     */
    public void throwException(Exception ex);

    /**
     * The timeout when the {@link RemotableCollection} will be destroyed
     * if there is no more data fetched from the server side.
     */
    public long getTimeout();

    /**
     * NOTE: the method is exposed for system consumers as IteratorService
     * @return the underlying iterator has a next value
     */
    public HasNext hasNext();

    /**
     * @return the next value for the underlying iterator
     */
    public Object next();

    /**
     * @return the maximum block size
     */
    public int getBlockSize();

    /**
     * Returns an array of next collection elements limited in maximum size.
     *
     * @param blockSize the maximum size of the Collection of the elements to return
     * @return an array of at most blockSize elements
     */
    public Object[] nextBlock(int blockSize);
}
