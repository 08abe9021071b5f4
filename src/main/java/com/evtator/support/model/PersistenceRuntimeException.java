/*
 * Unchecked exception for persistence failures; constructors that take a DataObject append ": "
 * and the object's string form to the message, so the failing object appears in the text.
 */
package com.evtator.support.model;

/**
 * The <code>PersistenceRuntimeException</code> is a RuntimeException
 * and always a severe error - it should be NOT processed.
 */
public class PersistenceRuntimeException extends RuntimeException {
    
    PersistenceRuntimeException(String message) {
        super(message);
    }
    
    PersistenceRuntimeException(String message, Throwable cause) {
    	super(message, cause);
    }
    
    PersistenceRuntimeException(Throwable cause) {
    	super(cause);
    }    

    PersistenceRuntimeException(DataObject object, String message) {
        super(message + ": " + object);
    }
    
    /**
     * The only public constructor, so code outside this package can raise this exception only with
     * an object, message and cause.
     */
    public PersistenceRuntimeException(DataObject object, String message, Throwable cause) {
    	super(message + ": " + object, cause);
    }

    PersistenceRuntimeException(DataObject object, Throwable cause) {
    	super(cause.getMessage() + ": " + object, cause);
    }

}
