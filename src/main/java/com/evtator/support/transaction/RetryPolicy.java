package com.evtator.support.transaction;

/**
 * Implemented by Atomic for providing a retry policy.
 */
public interface RetryPolicy {
	/**
	 * @return nuber of retry attempts, should be larger than 1 to actually retry.
	 */
	public int maxTries();

	/**
	 * @return delay for this attemp, maybe 0
	 */
	public int delay(int attempt);

	/**
	 * Tells the caller whether retries are limited to persistence layer errors.
	 */
	public boolean retryOnlyOnPersistenceLayerErrors();
}
