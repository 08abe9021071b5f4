package com.evtator.support.transaction.impl;

import com.evtator.support.transaction.RetryPolicy;

/**
 * A slow retry policy, to retry even under rather unfriendly conditions.
 *
 */
public class SlowRetry implements RetryPolicy
{
	/**
	 * The delay grows by 1000 per try plus up to 10000 at random, so try 1 waits 1000 to 11000.
	 */
	@Override
	public int delay(int tryNumber)
	{
		long result = 1000 * tryNumber + Math.round(Math.random() * 10000.0);
		return (int) result;
	}

	/**
	 * Five tries allow retries to span longer disturbances.
	 */
	@Override
	public int maxTries()
	{
		return 5;
	}

	@Override
	public boolean retryOnlyOnPersistenceLayerErrors()
	{
		return false;
	}
}
