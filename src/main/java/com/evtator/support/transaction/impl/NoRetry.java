/*
 * Retry policy that allows a single try with zero delay and no restriction to persistence layer
 * errors.
 */
package com.evtator.support.transaction.impl;

import com.evtator.support.transaction.RetryPolicy;

/**
 * The No retry policy.
 *
 */
public class NoRetry implements RetryPolicy
{
	@Override
	public int delay(int tryNumber)
	{
		return 0;
	}

	@Override
	public int maxTries()
	{
		return 1;
	}

	@Override
	public boolean retryOnlyOnPersistenceLayerErrors()
	{
		return false;
	}
}
