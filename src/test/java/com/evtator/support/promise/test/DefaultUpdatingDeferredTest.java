/*
 * Runs every test inherited from DefaultDeferredTest against DefaultUpdatingDeferred and adds
 * tests for its update call. setUp wraps the MockPromiseObject in a MockPromiseUpdateObject,
 * builds the deferred around that wrapper, then points the inner mock back at the deferred. The
 * wrapper records calls to triggerDone, triggerFail, triggerProgress and triggerUpdate, so each
 * test can check which of them the deferred made after an update or a settling call.
 */
package com.evtator.support.promise.test;

import com.evtator.support.promise.Deferred.State;
import com.evtator.support.promise.impl.DefaultPromise;
import com.evtator.support.promise.impl.DefaultUpdatingDeferred;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

public class DefaultUpdatingDeferredTest extends DefaultDeferredTest {
	MockPromiseUpdateObject mockPromiseUpdate;
	
	/**
	 * The cast is what exposes update on the shared deferred field; it holds because setUp and
	 * testDefaultConstructor only ever store a DefaultUpdatingDeferred there.
	 */
	@SuppressWarnings("unchecked")
	private DefaultUpdatingDeferred<Object,Object,Object,Object> updatingDeferred() {
		return (DefaultUpdatingDeferred<Object,Object,Object,Object>)deferred;
	}
	
	@Override
	@Before
	public void setUp() {
		mockPromise = new MockPromiseObject();
		mockPromiseUpdate = new MockPromiseUpdateObject(mockPromise);
		deferred = new DefaultUpdatingDeferred<Object,Object,Object,Object>(mockPromiseUpdate);
		// This runs after the constructor because the deferred has to exist before the inner mock
		// can point at it.
		mockPromise.setDeferred(deferred);
	}
	
	@Test
	@Override
	public void testConstructorWithPromise() {
		assertSame("DefaultUdatingDeferred did not link the DefaultPromise properly: Deferred.Promise is not correct.", mockPromiseUpdate, deferred.promise());
		assertSame("DefaultUdatingDeferred did not link the DefaultPromise properly: Promise.Deferred is not correct.", deferred, mockPromiseUpdate.getDeferred());
	}
	

	@Override
	@Test
	public void testDefaultConstructor() {
		// The no-argument constructor must create its own DefaultPromise and link it back; the
		// link is read through the same private field that DefaultPromiseTest writes by
		// reflection.
		deferred = new DefaultUpdatingDeferred<Object,Object,Object,Object>();
		assertNotNull("DefaultUpdatingDeferred should create a DefaultPromise", deferred.promise());
		try {
			Field f = DefaultPromise.class.getDeclaredField("deferred");
			boolean wasAccessible = f.isAccessible();
			f.setAccessible(true);
			assertSame("DefaultUdatingDeferred did not link the DefaultPromise properly: Promise.Deferred is not correct.", f.get(deferred.promise()), deferred);
			f.setAccessible(wasAccessible);
		} catch (Exception e) {
			fail("MockPromiseUpdateObject.getDeferred: could not fetch protected field 'deferred'. Further tests might fail. Raised "+e);
		}
	}

	@Test
	public void testUpdate() {
		Object update = new Object();
		updatingDeferred().update(update);
		
		// An update must leave the state PENDING, unlike finished or failed.
		assertEquals("deferred.getState returned wrong value after an update (state was modified)", State.PENDING, deferred.getState());

		assertTrue("triggerUpdate was not called on the promise", mockPromiseUpdate.triggerUpdateWasCalled());
		assertSame("triggerUpdate was called with wrong data", update, mockPromiseUpdate.triggerUpdateWasCalledWithUpdates());
		assertFalse("triggerDone, Fail or Progress were called", 
				mockPromiseUpdate.triggerDoneWasCalled()
				|| mockPromiseUpdate.triggerFailWasCalled()
				|| mockPromiseUpdate.triggerProgressWasCalled()
				);
	}
	
	/**
	 * After finished, update is expected to throw IllegalStateException.
	 */
	@Test(expected=IllegalStateException.class)
	public void testUpdateWhenDeferredIsDone() {
		deferred.finished(null);
		assertEquals("deferred.getState returned wrong value after a finished", State.DONE, deferred.getState());
		// reset clears the trigger calls recorded by finished, so the finally block, which runs
		// even while the exception is propagating, judges only what update did.
		mockPromiseUpdate.reset();
		
		try {
			updatingDeferred().update(new Object());
		} finally {
			assertFalse("one of triggerDone/Fail/Progress/Update was called", 
					mockPromiseUpdate.triggerDoneWasCalled()
					|| mockPromiseUpdate.triggerUpdateWasCalled()
					|| mockPromiseUpdate.triggerProgressWasCalled()
					|| mockPromiseUpdate.triggerFailWasCalled()
					);
		}
	}

	/**
	 * Same check after a failure: update must throw and must not call any trigger.
	 */
	@Test(expected=IllegalStateException.class)
	public void testUpdateWhenDeferredHasFailed() {
		deferred.failed(null);
		assertEquals("deferred.getState returned wrong value after a failed", State.FAILED, deferred.getState());
		mockPromiseUpdate.reset();
		try {
			updatingDeferred().update(new Object());
		} finally {
			assertFalse("one of triggerDone/Fail/Progress/Update was called", 
					mockPromiseUpdate.triggerDoneWasCalled()
					|| mockPromiseUpdate.triggerUpdateWasCalled()
					|| mockPromiseUpdate.triggerProgressWasCalled()
					|| mockPromiseUpdate.triggerFailWasCalled()
					);
		}
	}
	
	/**
	 * Unlike a done or failed deferred, a cancelled one is expected to ignore update quietly,
	 * without throwing.
	 */
	@Test
	public void testUpdateWhenDeferredWasCancelled() {
		// The cancel goes through the promise, as a user's would, and the next assertion expects
		// it to reach the deferred and set its state to CANCELLED.
		mockPromiseUpdate.userCancel();
		assertEquals("deferred.getState returned wrong value after a userCancel", State.CANCELLED, deferred.getState());
		mockPromiseUpdate.reset();
		
		updatingDeferred().update(new Object());
		
		assertFalse("one of triggerDone/Fail/Progress/Update was called", 
				mockPromiseUpdate.triggerDoneWasCalled()
				|| mockPromiseUpdate.triggerUpdateWasCalled()
				|| mockPromiseUpdate.triggerProgressWasCalled()
				|| mockPromiseUpdate.triggerFailWasCalled()
				);
	}

}
