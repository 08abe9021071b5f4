package com.evtator.support.promise.test;

import com.evtator.support.promise.impl.DefaultDeferred;
import com.evtator.support.promise.impl.DefaultPromise;

/**
 * Generic class to mock a DefaultPromise.
 * This overrides all the trigger methods so we can trigger callbacks
 * and use the result for our tests.
 * @internal
 */
class MockPromiseObject extends DefaultPromise<Object, Object> implements MockPromise 
{
	private boolean triggerDoneWasCalled;
	
	// This stores the values passed to the trigger done
	// Note we use Object to avoid having to deal with generics
	private Object triggerDoneWasCalledWithResults;
	private boolean triggerFailWasCalled;
	private Throwable triggerFailWasCalledWithException;
	private boolean triggerProgressWasCalled;
	private Object triggerProgressWasCalledWithProgress;
	
	/**
	 * Starts from the cleared state, so the getters report false and null before any trigger
	 * fires.
	 */
	public MockPromiseObject()
	{
		reset();
	}
	
	/**
	 * Exposes the inherited deferred so tests can inspect or replace the deferred this promise is
	 * tied to.
	 */
	public DefaultDeferred<Object, Object> getDeferred()
	{
		return deferred;
	}
	
	public void setDeferred(DefaultDeferred<Object, Object> deferred)
	{
		this.deferred = deferred;
	}
	
	/**
	 * Records the result instead of notifying callbacks, so tests can check which trigger the
	 * deferred invoked.
	 */
	@Override
	protected void triggerDone(Object result) 
	{
		this.triggerDoneWasCalled = true;
		this.triggerDoneWasCalledWithResults = result;
	}

	@Override
	protected void triggerFail(Throwable exception) 
	{
		this.triggerFailWasCalled = true;
		this.triggerFailWasCalledWithException = exception;
	}

	@Override
	protected void triggerProgress(Object progress) 
	{
		this.triggerProgressWasCalled = true;
		this.triggerProgressWasCalledWithProgress = progress; 
	}

	
	public boolean triggerDoneWasCalled()
	{
		return triggerDoneWasCalled;
	}
	
	public Object triggerDoneWasCalledWithResults()
	{
		return triggerDoneWasCalledWithResults;
	}
	
	public boolean triggerFailWasCalled()
	{
		return triggerFailWasCalled;
	}
	
	public Throwable triggerFailWasCalledWithException()
	{
		return triggerFailWasCalledWithException;
	}
	
	public boolean triggerProgressWasCalled()
	{
		return triggerProgressWasCalled;
	}
	
	public Object triggerProgressWasCalledWithProgress()
	{
		return triggerProgressWasCalledWithProgress;
	}
	
	/**
	 * Only the last call of each trigger is remembered; earlier values are overwritten.
	 */
	public void reset()
	{
		triggerDoneWasCalled = false;
		triggerDoneWasCalledWithResults = null;
		triggerFailWasCalled = false;
		triggerFailWasCalledWithException = null;
		triggerProgressWasCalled = false;
		triggerProgressWasCalledWithProgress = null;
	}
}
