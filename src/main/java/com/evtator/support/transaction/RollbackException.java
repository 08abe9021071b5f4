package com.evtator.support.transaction;

/**
 * Thrown by the Transaction Infrastructure when a transaction state change
 * results in a rollback of the transaction.
 */

public
class RollbackException
    extends Exception {

    /**
     * Constructor.
     */
    public RollbackException() {
        super();
    }
    
    /**
     * Constructor.
     *
     * @param msg Message to associate with this exception.
     */
    public RollbackException(String msg) {
        super(msg);
    }
    
    /**
     * Constructor.
     *
     * @param cause the cause
     */
    public RollbackException(Throwable cause)
    {
    	// The cause's message becomes this exception's message. A null cause throws
    	// NullPointerException here, before the superclass constructor runs.
    	super(cause.getMessage(), cause);
    }

}
