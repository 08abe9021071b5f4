package com.evtator.support.transaction;

import com.evtator.support.transaction.impl.DefaultRetry;
import com.evtator.support.transaction.impl.NoRetry;
import com.evtator.support.transaction.impl.RetryOnPersistenceLayerErrors;
import com.evtator.support.transaction.impl.SlowRetry;

import java.util.concurrent.CancellationException;

/**
 * Code block to be executed in an atomic (database) transaction.
 *
 * @param <T> result class of the code block
 */
public interface Atomic<T> {
	/**
	 * Interface fields are implicitly static and final, so each policy is a single shared instance
	 * that every Atomic implementation sees. It is built once, when the interface is initialized.
	 */
	public RetryPolicy DEFAULT_RETRY_POLICY = new DefaultRetry();
    public RetryPolicy SLOW_RETRY_POLICY    = new SlowRetry();
    public RetryPolicy NO_RETRY_POLICY      = new NoRetry();
    public RetryPolicy RETRY_ON_PERSISTENCE_LAYER_ERRORS = new RetryOnPersistenceLayerErrors();

	/**
	 * put your atomic code into overridden code of this method. Don't forget to return a result :)
	 * @return result or null
	 * @throws java.util.concurrent.CancellationException when operation has been cancelled
	 * @throws Exception on any other errors
	 */
	T atomically() throws CancellationException, Exception;

}
