/*
 * Retry policy: three tries for any error kind, with a delay that grows with the try number.
 */
package com.evtator.support.transaction.impl;

import com.evtator.support.transaction.RetryPolicy;

/**
 * The default retry policy.
 *
 */
public class DefaultRetry implements RetryPolicy
{
	@Override
	public int delay(int tryNumber)
	{
		// Try 2 gives 20 plus a rounded random 0 to 10, so 20 to 30.
		long result = 10 * tryNumber + Math.round(Math.random() * 10.0);
		return (int) result;
	}

	@Override
	public int maxTries()
	{
		return 3;
	}

	@Override
	public boolean retryOnlyOnPersistenceLayerErrors()
	{
		return false;
	}
}
