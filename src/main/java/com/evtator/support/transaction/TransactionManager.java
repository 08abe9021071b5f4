package com.evtator.support.transaction;

import java.util.List;

/**
 * Top level transaction management.
 */
public
interface TransactionManager {
	/**
     * Class to supply a optionally expensive operation as lazy init object supplier.
     */
    public interface ResourceSupplier<T> {
    	/**
    	 * @return returns the expensive object (typically not null)
    	 */
    	T createResource();
    }

     /*
    CONFIGURATION
    */
	/**
	 * 
	 * @return auto close is flag to indicate if close() must be called explicitly or if close() is called with commit / rollback.
	 */
	public boolean getAutoClose();
	/**
	 * see getAutoClose()
	 * @param autoClose
	 */
	public void setAutoClose(boolean autoClose);

	 /*
	STATUS
	*/

	
	static final int STATE_INACTIVE    = 0;
	/**
	 * Status values index stateName, so the numbering must stay contiguous from 0 and match the
	 * order of that array.
	 */
	static final int STATE_ACTIVE      = 1;
	static final int STATE_BEGINNING   = 2;
	static final int STATE_BEGUN       = 3;
	static final int STATE_ENDING      = 4;
	static final int STATE_ENDED       = 5;
	static final int STATE_PREPARING   = 6;
	static final int STATE_PREPARED    = 7;
	static final int STATE_COMMITTING  = 8;
	static final int STATE_COMMITTED   = 9;
	static final int STATE_ROLLING_BACK = 10;
	static final int STATE_ROLLED_BACK = 11;
	static final int STATE_CANCELING   = 12;
	static final int STATE_CANCELED    = 13;
	static final int STATE_UNKNOWN     = 14;

	/**
	 * Indexed by status. STATE_UNKNOWN (14) is the last entry, so any new state needs its name
	 * appended here.
	 */
	static String[] stateName = {
		"inactive",
		"active",
		"beginning",
		"begun",
		"ending",
		"ended",
		"preparing",
		"prepared",
		"committing",
		"committed",
		"rolling back",
		"rolled back",
		"canceling",
		"canceled",
		"unknown"
	};
    
	/**
	 * @return unique id of this transaction
	 */
	public String getID();

	/**
	 * Enlist a resource in the transaction.
	 *
	 * @param resource The resource to register.
	 */
	void enlistResource(TransactionResource resource);

	/**
	 * Delist a resource in the transaction.
	 *
	 * @param resource The resource to remove from the transaction.
	 */
	public void delistResource(TransactionResource resource);

	/**
	 * Get the first resource with the given name enlisted in the transaction.
	 *
	 * @param type name to match to resources
	 * @return Matching resource or null if none found.
	 */
	public TransactionResource getResource(String type);

	default public <T extends TransactionResource> T getResourceOrCreate(String type, ResourceSupplier<T> supplier) {
		throw new IllegalStateException("getResourceOrCreate() is not implemented yet.");
	}

	/**
	 * Get the resources of given type enlisted in the transaction.
	 * @param type Class/type to match to resources
	 * @return List with resources that matching the class/type. May be empty, never null.
	 */
	public <T> List<T> getResources(Class<T> type);
	/**
	 * @return the context of this transaction
	 */
	public TransactionContext getTransactionContext();

	/**
	 * Set the context of this transaction.
	 */
	public void setTransactionContext(TransactionContext transactionContext);

	/*
    PHASE CONTROL
	*/
	/**
	 * Reset the transaction and make the transaction manager
	 * ready to manage another transaction.
	 */
	public void reset();

	/**
	 * @return result = status of the transaction described by the constants
	 * defined in this interface.
	 */
	public int getStatus();

	/**
	 * Set the state of the transaction to active.
	 */
	public void setActive();

	/**
	 * Set the state of the transaction to inactive.
	 */
	public void setInactive();

	/**
	 * @return result = true if the transaction manager has not been started
	 * or the transaction it manages has been committed.
	 */
	public boolean isDone();

    /**
     * Phase order is begin, end, prepareStep, commitStep. TransactionManagerImpl runs a skipped
     * end or prepareStep itself before moving to the next phase.
     */
    public void begin()
	throws Exception;
    
	/**
	 * In TransactionManagerImpl, a failure in any resource's end triggers a rollback and is
	 * rethrown as RollbackException.
	 */
	public void end()
	throws RollbackException, TransactionException;

	public void prepareStep()
	throws RollbackException, TransactionException;

	public void commitStep()
	throws RollbackException, TransactionException;
	/*
	* after commit will be called!
	*/
	public void commit()
	throws RollbackException, TransactionException;

	/**
	 * Rollback the transaction, i.e. ensure that the state of
	 * the enlisted resources is unchanged.
	 *
	 * @param cause Exception that caused this rollback.
	 */
	public void rollback(Throwable cause)
	throws TransactionException;

	/**
	 * Unlike after rollback, a cancelled transaction keeps STATE_CANCELED afterwards, and
	 * TransactionManagerImpl then refuses newly enlisted resources.
	 */
	public void cancel()
	throws TransactionException;
	/**
	 * total cleanup after transaction has finished
	 */
	public void close();
    }
