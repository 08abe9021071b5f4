/*
 * Test UpdatingDeferred whose update pushes a value straight into the promise's protected
 * triggerUpdate by reflection. That method sits in another package and cannot be reached directly.
 * Runtime exceptions from the update propagate unchanged, and any other failure fails the running
 * JUnit test. promise() returns the same promise typed as PromiseUpdate, and notification ignores
 * its callback.
 */
package com.evtator.support.promise.test;

import com.evtator.support.promise.NotificationCallback;
import com.evtator.support.promise.PromiseUpdate;
import com.evtator.support.promise.UpdatingDeferred;
import com.evtator.support.promise.impl.DefaultPromiseUpdate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Assert;

/**
 * Generic class to Mock an UpdatingDeferred.
 * @internal
 */
class MockUpdatingDeferredObject extends MockDeferredObject implements UpdatingDeferred<Object, Object, Object, Object>
{
	public MockUpdatingDeferredObject(DefaultPromiseUpdate<Object, Object, Object, Object> p)
	{
		super(p);
	}

	@Override
	public void update(Object update) throws IllegalStateException 
	{
		try {
			Method m = DefaultPromiseUpdate.class.getDeclaredMethod("triggerUpdate", Object.class);
			boolean wasAccessible = m.isAccessible();
			m.setAccessible(true);
			m.invoke(promise, update);
			// Runs only when invoke returns normally; after an exception the method stays
			// accessible.
			m.setAccessible(wasAccessible);
		}
		catch (InvocationTargetException e)
		{
			// This is OK. InvocationTargetException is triggered when 
			// update throws an exception
			if (e.getCause() instanceof RuntimeException)
			{
				// Unwrapped so the test sees the exception the update itself raised, not the
				// reflection wrapper.
				throw (RuntimeException) e.getCause();
			}
			else
			{
				Assert.fail("MockUpdatingDeferredObject.update: could not call promise.triggerUpdate. Further tests might fail. Raised " + e);
			}
		}
		catch (Exception e) 
		{
			// This is NOT OK! might cause further tests to fail!
			Assert.fail("MockUpdatingDeferredObject.update: could not call promise.triggerUpdate. Further tests might fail. Raised " + e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public PromiseUpdate<Object, Object, Object, Object> promise()
	{
		// The cast holds because the constructor accepts only a DefaultPromiseUpdate.
		return (PromiseUpdate<Object, Object, Object, Object>) this.promise;
	}

	/**
	 * Does nothing, so registered notification callbacks are never stored or called.
	 */
	@Override
	public void notification(NotificationCallback<Object> notificationCallback) {
	}
}
