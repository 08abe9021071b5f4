package com.evtator.support.transaction;

/**
 * Class A TransactionResource is an object whose outcome depends on
 * whether or not a transaction commits or aborts. In other words,
 * transaction resources can be "enlisted" in a given transaction, and
 * the outcomes of multiple TransactionResources participating in the
 * same transaction is coordinated through a common TransactionManager.
 *
 */
public
interface TransactionResource {

	 // general stuff

	/**
	 * Get the name of the resource.
	 *
	 * @return name
	 */
    public String getName();

    /**
     * Called in enlistment order when the transaction begins. In TransactionManagerImpl an
     * exception here stops begin for the remaining resources, leaves the status at BEGINNING and
     * triggers no rollback.
     */
    public void begin() throws Exception;

	/**
	 * is called during the transaction, before rollback or commit will be called
	 * @throws Exception
	 */
    public void end() throws Exception;

	/**
     * is called during the transaction, before commit.
	 * @throws Exception
	 */
    public void prepare() throws Exception;

	/**
	 * Transaction resources will be notified about final commit
	 * @throws Exception
	 */
    public void commit() throws Exception;

    /**
     * Notification after commit, which will be called after commit() was called on all resources in that tm.
     */
    public void afterCommit(int state);

	/**
     * rollback might be called twice when tm => end => rollback(cause) and then rollback() are executed
     * @throws Exception
     */
    public void rollback() throws Exception;

    /**
     * After a cancel, a TransactionResource might no longer work properly.
     * Cancel might be called after the transaction was rolled back already.
     * @throws Exception
     */
    public void cancel() throws Exception;

	/**
	 * Called once per resource at the start of the prepare phase, before any resource's prepare.
	 * TransactionManagerImpl logs and ignores any exception thrown here, so it cannot stop the
	 * commit.
	 */
	public void beforeCompletion();

    /**
     * Called by TransactionManager after transaction was cleaned up
     * (beforeCompletion was called).
     * @param state Transaction status, one of the STATE_ constants defined in {@link TransactionManager}.
     * @param cause The cause for a rollback if available, null for commit
     */
	public void afterCompletion(int state, Throwable cause);

    /**
     * Called by TransactionManager after every transaction was cleaned up
     * (all other resources were called firstly).
     *
     * @param state Transaction status, one of the STATE_ constants defined in {@link TransactionManager}.
     * @param cause The cause for a rollback if available, null for commit
     */
	public void afterCompletion2(int state, Throwable cause);

    /**
     * Marker for resources that are kept by the TransactionManager after the transaction has ended.
     */
    public interface PersistentTransactionResource {
	}
	
}
