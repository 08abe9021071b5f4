/*
 * A deferred for tests that pushes done, fail and progress events straight into its
 * DefaultPromise. It does so by invoking the promise's triggerDone, triggerFail and
 * triggerProgress through reflection, with access checks lifted for the duration of the call. A
 * RuntimeException thrown by the invoked method reaches the test unchanged. Any other failure to
 * look up or invoke the method fails the test through JUnit. User cancellation is only recorded in
 * a flag, replacing the inherited triggerUserCancel.
 */
package com.evtator.support.promise.test;

import com.evtator.support.promise.impl.DefaultDeferred;
import com.evtator.support.promise.impl.DefaultPromise;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import static org.junit.Assert.fail;

class MockDeferredObject extends DefaultDeferred<Object, Object> {
	
	/**
	 * Set by triggerUserCancel so a test can check that a cancel request reached this deferred.
	 */
	public boolean userCancelWasCalled = false;
	
	public MockDeferredObject(DefaultPromise<Object, Object> p) {
		// The superclass keeps this promise; the reflective calls below target it through the
		// inherited promise field.
		super(p);
	}
	
	@Override
	public void finished(Object result) {
		try {
			// getDeclaredMethod searches only methods declared on DefaultPromise itself and needs
			// an exact parameter type. A lookup failure lands in the generic catch below.
			Method m = DefaultPromise.class.getDeclaredMethod("triggerDone", Object.class);
			// The previous accessibility is saved so it can be put back after a successful call.
			boolean wasAccessible = m.isAccessible();
			m.setAccessible(true);
			m.invoke(promise, result);
			m.setAccessible(wasAccessible);
		} catch(InvocationTargetException e) {
			// The invoked method's own RuntimeException is unwrapped and rethrown, so tests that
			// expect that exception still see it.
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException)e.getCause();
			// A checked exception thrown by the invoked method fails the test instead of being
			// rethrown.
			fail("MockDeferredObject.finished: could not call promise.triggerDone. Further tests might fail. Raised " + e);
		} catch (Exception e) {
			fail("MockDeferredObject.finished: could not call promise.triggerDone. Further tests might fail. Raised " + e);
		}
	}
	
	@Override
	public void failed(Throwable exception) {
		try {
			// The lookup needs Throwable.class as the parameter type to match triggerFail's
			// declared signature.
			Method m = DefaultPromise.class.getDeclaredMethod("triggerFail", Throwable.class);
			boolean wasAccessible = m.isAccessible();
			m.setAccessible(true);
			m.invoke(promise, exception);
			m.setAccessible(wasAccessible);
		} catch(InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException)e.getCause();
			fail("MockDeferredObject.finished: could not call promise.triggerDone. Further tests might fail. Raised " + e);
		} catch (Exception e) {
			fail("MockDeferredObject.finished: could not call promise.triggerDone. Further tests might fail. Raised " + e);
		}
	}
	
	@Override
	public void madeProgress(Object progress) {
		try {
			// Progress is passed as Object, which matches the Object parameter type used for this
			// lookup.
			Method m = DefaultPromise.class.getDeclaredMethod("triggerProgress", Object.class);
			boolean wasAccessible = m.isAccessible();
			m.setAccessible(true);
			m.invoke(promise, progress);
			m.setAccessible(wasAccessible);
		} catch(InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException)e.getCause();
			fail("MockDeferredObject.finished: could not call promise.triggerDone. Further tests might fail. Raised " + e);
		} catch (Exception e) {
			fail("MockDeferredObject.finished: could not call promise.triggerDone. Further tests might fail. Raised " + e);
		}
	}

	@Override
	protected void triggerUserCancel() {
		// Only records the call; nothing is forwarded to the promise.
		userCancelWasCalled = true;
	}
}
