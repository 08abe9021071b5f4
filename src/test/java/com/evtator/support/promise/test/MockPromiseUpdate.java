/*
 * Mock contract adding checks for whether triggerUpdate ran and with what value.
 */
package com.evtator.support.promise.test;

public interface MockPromiseUpdate extends MockPromise 
{
	public boolean triggerUpdateWasCalled();
	public Object triggerUpdateWasCalledWithUpdates();
}
