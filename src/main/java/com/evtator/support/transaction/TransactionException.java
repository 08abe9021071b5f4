package com.evtator.support.transaction;

/**
 * Thrown when a transaction or one of its steps fails.
 */
public class TransactionException extends Exception {

    /**
     * Constructor.
     *
     * @param msg Message to associate with this exception.
     */
    public TransactionException(String msg) {
        super(msg);
    }

}
