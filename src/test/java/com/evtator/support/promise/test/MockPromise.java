package com.evtator.support.promise.test;

/**
 * To be implemented by mock Promise objects. These are used to test the Callbacks added.
 * @internal
 */
public interface MockPromise 
{
	public boolean triggerDoneWasCalled();
	public Object triggerDoneWasCalledWithResults();
	public boolean triggerFailWasCalled();
	public Throwable triggerFailWasCalledWithException();
	public boolean triggerProgressWasCalled();
	public Object triggerProgressWasCalledWithProgress();
	/**
	 * Clears every recorded flag and value so one mock can be reused across test steps.
	 */
	public void reset();
}
