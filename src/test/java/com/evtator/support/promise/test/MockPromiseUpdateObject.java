package com.evtator.support.promise.test;

import com.evtator.support.promise.impl.DefaultPromiseUpdate;
import com.evtator.support.promise.impl.DefaultUpdatingDeferred;

/**
 * Generic class to mock a DefaultPromiseUpdate.
 * This overrides all the trigger methods so we can trigger callbacks
 * and use the result for our tests.
 * The MockPromiseObject used to keep the trigger values can be set in order to 
 * share values with other objects.
 * @internal
 */
class MockPromiseUpdateObject extends DefaultPromiseUpdate<Object, Object, Object, Object> implements MockPromiseUpdate, MockPromise
{

	private boolean triggerUpdateWasCalled;	
	private Object triggerUpdateWasCalledWithUpdates;
	
	private MockPromiseObject mockPromiseObject;
	
	/**
	 * Done, fail and progress records live in the given MockPromiseObject, so mocks sharing it see
	 * the same values. It must not be null, since reset dereferences it at once.
	 */
	public MockPromiseUpdateObject(MockPromiseObject mockPromiseObject) 
	{
		this.mockPromiseObject = mockPromiseObject;
		reset();
	}

	@Override
	protected void triggerUpdate(Object updateData) 
	{
		this.triggerUpdateWasCalled = true;
		this.triggerUpdateWasCalledWithUpdates = updateData;
	}

	/**
	 * The cast holds only when the inherited deferred is an updating deferred; otherwise a
	 * ClassCastException is thrown.
	 */
	protected DefaultUpdatingDeferred<Object, Object, Object, Object> getDeferred()
	{
		return (DefaultUpdatingDeferred<Object, Object, Object, Object>) deferred;
	}
	
	public boolean triggerUpdateWasCalled()
	{
		return triggerUpdateWasCalled;
	}
	
	public Object triggerUpdateWasCalledWithUpdates()
	{
		return triggerUpdateWasCalledWithUpdates;
	}
	
	/**
	 * Also clears the shared object's records, which affects every other mock sharing it.
	 */
	public void reset()
	{
		mockPromiseObject.reset();
		triggerUpdateWasCalled = false;
		triggerUpdateWasCalledWithUpdates = null;
	}
	
	
	/*
	 * Methods delegated to the shared MockPromiseObject
	 */
	
	public boolean triggerDoneWasCalled()
	{
		return mockPromiseObject.triggerDoneWasCalled();
	}
	
	
	public Object triggerDoneWasCalledWithResults()
	{
		return mockPromiseObject.triggerDoneWasCalledWithResults();
	}
	
	
	public boolean triggerFailWasCalled()
	{
		return mockPromiseObject.triggerFailWasCalled();
	}
	
	
	public Throwable triggerFailWasCalledWithException()
	{
		return mockPromiseObject.triggerFailWasCalledWithException();
	}
	
	
	public boolean triggerProgressWasCalled()
	{
		return mockPromiseObject.triggerProgressWasCalled();
	}
	
	
	public Object triggerProgressWasCalledWithProgress()
	{
		return mockPromiseObject.triggerProgressWasCalledWithProgress();
	}
	
	/**
	 * Forwarded so the record lands in the shared object rather than in this class.
	 */
	@Override
	protected void triggerDone(Object result) 
	{
		mockPromiseObject.triggerDone(result);
	}

	@Override
	protected void triggerFail(Throwable exception) 
	{
		mockPromiseObject.triggerFail(exception);
	}

	@Override
	protected void triggerProgress(Object progress) 
	{
		mockPromiseObject.triggerProgress(progress); 
	}
}
