package com.evtator.support.transaction.impl;

/**
 * Does retrying based on {@link DefaultRetry}, but only on persistence layer errors.
 *
 */
public class RetryOnPersistenceLayerErrors extends DefaultRetry
{
	/**
	 * Keeps the delays and three tries of DefaultRetry but narrows when a retry happens.
	 */
	@Override
	public boolean retryOnlyOnPersistenceLayerErrors()
	{
		return true;
	}
}
