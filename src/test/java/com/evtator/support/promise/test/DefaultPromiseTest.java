/*
 * Unit tests for DefaultPromise that drive it through a MockDeferredObject playing the producer
 * side, and read the outcome from mock callbacks that record whether they ran and with which
 * argument. setUp builds a fresh promise and mock for each test and writes the mock into the
 * promise's private deferred field, so the tests can trigger the promise through the mock and
 * watch userCancel reach it. The tests cover registration via done, fail, progress and then,
 * triggers that come before or after registration, the rule that a promise already done, failed or
 * cancelled ignores further triggers, forwarding of userCancel, and the blocking waitSafely calls.
 */
package com.evtator.support.promise.test;

import com.evtator.support.promise.Deferred;
import com.evtator.support.promise.Promise;
import com.evtator.support.promise.impl.DefaultPromise;

import java.lang.reflect.Field;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

public class DefaultPromiseTest {

	/**
	 * Both fields are rebuilt by setUp before every test, so callbacks, results and cancel flags
	 * never carry over from one test to the next.
	 */
	DefaultPromise<Object,Object> promise;
	MockDeferredObject mockDeferred;
	
	@Before
	public void setUp() {
		promise = new DefaultPromise<Object,Object>();
		mockDeferred = new MockDeferredObject(promise);
		// Linking has to happen here, before any test body runs, because the cancel tests expect
		// the promise to forward userCancel to this very mock.
		connectPromiseAndDeferred(promise, mockDeferred);
	}
	
	protected void connectPromiseAndDeferred(Promise prom, Deferred deferred) {
		// the Promise has no public way to be linked to a Deferred, so the field is set by reflection
		try {
			Field f = DefaultPromise.class.getDeclaredField("deferred");
			// The old accessible flag is kept so it can be put back afterwards, leaving the Field
			// object as it was found.
			boolean wasAccessible = f.isAccessible();
			// Without this, set on a non-public field from another package throws
			// IllegalAccessException.
			f.setAccessible(true);
			f.set(prom, deferred);
			f.setAccessible(wasAccessible);
		} catch (Exception e) {
			// Any reflection failure, for example NoSuchFieldException after a rename, fails the
			// test at once instead of leaving a promise with no deferred behind it.
			fail("could not link the Promise under test with a Deferred (change of protected field name?). Raised " + e);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Test
	public void testDoneCallbackRegistrationAndDoneTrigger() {
		MockDoneCallback doneCallback = new MockDoneCallback();
		
		Object data = new Object();
		// done is expected to return the same promise so calls can be chained, and only to queue
		// the callback, not run it.
		Promise doneResult = promise.done(doneCallback);
		assertSame("promise.done should return 'this'", doneResult, promise);
		assertFalse("callback was called during registration.", doneCallback.onDoneWasCalled);
		// the callback is added to the queue. Deferred must call the method below to trigger the callback.
		mockDeferred.finished(data);
		assertTrue("callback was not called. Either the registration or the trigerring of 'done' went wrong.", doneCallback.onDoneWasCalled);
		// assertSame checks identity, so the callback must receive the exact object passed to
		// finished, not merely an equal one.
		assertSame("callback called with wrong data. Trigerring of 'done' went wrong.", data, doneCallback.onDoneCalledWithResult);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void testFailCallbackRegistrationAndFailTrigger() {
		MockFailCallback failCallback = new MockFailCallback();
		
		Throwable exception = new Exception();
		// Same pattern as the done test: fail returns the promise itself and the callback waits in
		// the queue until failed is called.
		Promise failResult = promise.fail(failCallback);
		assertSame("promise.fail should return 'this'", failResult, promise);
		assertFalse("callback was called during registration.", failCallback.onFailWasCalled);
		// the callback is added to the queue. Deferred must call the method below to trigger it.
		mockDeferred.failed(exception);
		assertTrue("callback was not called. Either the registration or the trigerring of 'fail' went wrong.", failCallback.onFailWasCalled);
		assertSame("callback called with wrong data. Trigerring of 'fail' went wrong.", exception, failCallback.onFailCalledWithException);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void testProgressCallbackRegistrationAndProgressTrigger() {
		MockProgressCallback progressCallback = new MockProgressCallback();
		
		Object progress = new Object();
		// Same pattern again for progress, with madeProgress as the trigger.
		Promise progressResult = promise.progress(progressCallback);
		assertSame("promise.progress should return 'this'", progressResult, promise);
		assertFalse("callback was called during registration.", progressCallback.onProgressWasCalled);
		// the callback is added to the queue. Deferred must call the method below to trigger it.
		mockDeferred.madeProgress(progress);
		assertTrue("callback was not called. Either the registration or the trigerring of 'progress' went wrong.", progressCallback.onProgressWasCalled);
		assertSame("callback called with wrong data. Trigerring of 'progress' went wrong.", progress, progressCallback.onProgressCalledWithProgress);
	}
	
	/**
	 * The next three tests have no assertions: each passes as long as a trigger with an empty
	 * callback list throws nothing.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testDoneTriggerWithNoCallbacks() {
		Object data = new Object();
		mockDeferred.finished(data);
	}
	
	@SuppressWarnings("unchecked")
	@Test
	public void testFailTriggerWithNoCallbacks() {
		Throwable exception = new Exception();
		mockDeferred.failed(exception);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void testProgressTriggerWithNoCallbacks() {
		Object progress = new Object();
		mockDeferred.madeProgress(progress);
	}

	/**
	 * The order is reversed here: finished comes first, so the promise must keep the result and
	 * call a callback registered later at once, inside done, with that stored data.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testDoneTriggerFasterThanCallbackRegistration() {
		Object data = new Object();
		mockDeferred.finished(data);
		
		MockDoneCallback doneCallback = new MockDoneCallback();
		Promise doneResult = promise.done(doneCallback);
		assertSame("promise.done should return 'this'", doneResult, promise);
		assertTrue("callback was not called. Either the registration or the trigerring of 'done' went wrong.", doneCallback.onDoneWasCalled);
		assertSame("callback called with wrong data. Trigerring of 'done' went wrong.", data, doneCallback.onDoneCalledWithResult);
	}

	/**
	 * Same reversed order for failure: the stored exception must be handed to a fail callback
	 * registered after the trigger.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testFailTriggerFasterThanCallbackRegistration() {
		Throwable exception = new Exception();
		mockDeferred.failed(exception);
		
		MockFailCallback failCallback = new MockFailCallback();
		Promise failResult = promise.fail(failCallback);
		assertSame("promise.fail should return 'this'", failResult, promise);
		assertTrue("callback was not called. Either the registration or the trigerring of 'fail' went wrong.", failCallback.onFailWasCalled);
		assertSame("callback called with wrong data. Trigerring of 'fail' went wrong.", exception, failCallback.onFailCalledWithException);
	}

	@Test
	public void testDoneTriggerWhenDoneAlreadyTriggered() {
		MockDoneCallback doneCallback = new MockDoneCallback();
		promise.done(doneCallback);
		mockDeferred.finished(new Object());
		// The flag is cleared after the first finished so the assertion below sees only the effect
		// of the second call, which must be ignored because the promise is already done.
		doneCallback.onDoneWasCalled = false;
		
		mockDeferred.finished(null);
		assertFalse("callback was called. triggering Done when some results were already received should do nothing.", doneCallback.onDoneWasCalled);
	}
	
	/**
	 * A failure settles the promise, so a later finished must not reach done callbacks; no reset
	 * is needed because failed never calls them.
	 */
	@Test
	public void testDoneTriggerWhenFailAlreadyTriggered() {
		MockDoneCallback doneCallback = new MockDoneCallback();
		promise.done(doneCallback);
		mockDeferred.failed(new Throwable());
		
		mockDeferred.finished(null);
		assertFalse("callback was called. triggering Done when some failuer was already received should do nothing.", doneCallback.onDoneWasCalled);
	}
	
	/**
	 * A user cancel settles the promise the same way, so a later finished must be dropped.
	 */
	@Test
	public void testDoneTriggerWhenUserCancelled() {
		MockDoneCallback doneCallback = new MockDoneCallback();
		promise.done(doneCallback);
		promise.userCancel();
		
		mockDeferred.finished(null);
		assertFalse("callback was called. triggering Done when the user cancelled should do nothing.", doneCallback.onDoneWasCalled);
	}
	
	/**
	 * Once done, the promise must ignore a failure; failed(null) is used because the value never
	 * matters when the trigger is dropped.
	 */
	@Test
	public void testFailTriggerWhenDoneAlreadyTriggered() {
		MockFailCallback failCallback = new MockFailCallback();
		promise.fail(failCallback);
		mockDeferred.finished(new Object());
		
		mockDeferred.failed(null);
		assertFalse("callback was called. triggering Fail when some results was already received should do nothing.", failCallback.onFailWasCalled);
	}
	
	@Test
	public void testFailTriggerWhenFailAlreadyTriggered() {
		MockFailCallback failCallback = new MockFailCallback();
		promise.fail(failCallback);
		mockDeferred.failed(new Throwable());
		// Cleared for the same reason as in the done case: only the second failed call is under
		// test.
		failCallback.onFailWasCalled = false;
		
		mockDeferred.failed(null);
		assertFalse("callback was called. triggering Fail when some failure was already received should do nothing.", failCallback.onFailWasCalled);
	}
	
	@Test
	public void testFailTriggerWhenCancelAlreadyTriggered() {
		MockFailCallback failCallback = new MockFailCallback();
		promise.fail(failCallback);
		promise.userCancel();
		
		mockDeferred.failed(null);
		assertFalse("callback was called. triggering Fail when the user cancelled should do nothing.", failCallback.onFailWasCalled);
	}
	
	/**
	 * Progress reports are also dropped once the promise is settled, whether by a result, a
	 * failure or a cancel.
	 */
	@Test
	public void testProgressTriggerWhenDoneAlreadyTriggered() {
		MockProgressCallback progressCallback = new MockProgressCallback();
		promise.progress(progressCallback);
		mockDeferred.finished(new Object());
		
		mockDeferred.madeProgress(null);
		assertFalse("callback was called. triggering progress when some results were received should do nothing.", progressCallback.onProgressWasCalled);
	}
	
	@Test
	public void testProgressTriggerWhenFailAlreadyTriggered() {
		MockProgressCallback progressCallback = new MockProgressCallback();
		promise.progress(progressCallback);
		mockDeferred.failed(new Throwable());
		
		mockDeferred.madeProgress(null);
		assertFalse("callback was called. triggering progress when some failure was received should do nothing.", progressCallback.onProgressWasCalled);
	}
	
	@Test
	public void testProgressTriggerWhenUserCancelled() {
		MockProgressCallback progressCallback = new MockProgressCallback();
		promise.progress(progressCallback);
		promise.userCancel();
		
		mockDeferred.madeProgress(null);
		assertFalse("callback was called. triggering progress when the user cancelled should do nothing.", progressCallback.onProgressWasCalled);
	}
	
	/**
	 * then with one argument is expected to act exactly like done.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testThenWithDoneCallbackAndDoneTrigger() {
		MockDoneCallback doneCallback = new MockDoneCallback();
		
		Object data = new Object();
		Promise thenResult = promise.then(doneCallback);
		assertSame("promise.then should return 'this'", thenResult, promise);
		assertFalse("callback was called during registration.", doneCallback.onDoneWasCalled);
		// the callback is added to the queue. Deferred must call the method below to trigger the callback.
		mockDeferred.finished(data);
		assertTrue("callback was not called. Either the registration or the trigerring of 'done' went wrong.", doneCallback.onDoneWasCalled);
		assertSame("callback called with wrong data. Trigerring of 'done' went wrong.", data, doneCallback.onDoneCalledWithResult);
	}

	/**
	 * With both callbacks registered through then, only the one matching the trigger may run; here
	 * finished must leave the fail callback untouched.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testThenWithDoneAndFailCallbackAndDoneTrigger() {
		MockDoneCallback doneCallback = new MockDoneCallback();
		MockFailCallback failCallback = new MockFailCallback();
		
		Object data = new Object();
		Promise thenResult = promise.then(doneCallback, failCallback);
		assertSame("promise.then should return 'this'", thenResult, promise);
		assertFalse("done callback was called during registration.", doneCallback.onDoneWasCalled);
		assertFalse("fail callback was called during registration.", failCallback.onFailWasCalled);
		// the callback is added to the queue. Deferred must call the method below to trigger the callback.
		mockDeferred.finished(data);
		assertTrue("callback was not called. Either the registration or the trigerring of 'done' went wrong.", doneCallback.onDoneWasCalled);
		assertSame("callback called with wrong data. Trigerring of 'done' went wrong.", data, doneCallback.onDoneCalledWithResult);
		assertFalse("fail callback was called during trigger done.", failCallback.onFailWasCalled);
	}

	/**
	 * The mirror case: failed runs only the fail callback.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testThenWithDoneAndFailCallbackAndFailTrigger() {
		MockDoneCallback doneCallback = new MockDoneCallback();
		MockFailCallback failCallback = new MockFailCallback();
		
		Throwable exception = new Exception();
		Promise thenResult = promise.then(doneCallback, failCallback);
		assertSame("promise.then should return 'this'", thenResult, promise);
		assertFalse("done callback was called during registration.", doneCallback.onDoneWasCalled);
		assertFalse("fail callback was called during registration.", failCallback.onFailWasCalled);
		// the callback is added to the queue. Deferred must call the method below to trigger it.
		mockDeferred.failed(exception);
		assertTrue("callback was not called. Either the registration or the trigerring of 'fail' went wrong.", failCallback.onFailWasCalled);
		assertSame("callback called with wrong data. Trigerring of 'fail' went wrong.", exception, failCallback.onFailCalledWithException);
		assertFalse("done callback was called during trigger fail.", doneCallback.onDoneWasCalled);
	}

	/**
	 * The three-argument then registers all three kinds; each of the next three tests fires one
	 * trigger and checks that the other two callbacks stay silent.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testThenWithDoneFailAndProgressCallbackAndDoneTrigger() {
		MockDoneCallback doneCallback = new MockDoneCallback();
		MockFailCallback failCallback = new MockFailCallback();
		MockProgressCallback progressCallback = new MockProgressCallback();
		
		Object data = new Object();
		Promise thenResult = promise.then(doneCallback, failCallback, progressCallback);
		assertSame("promise.then should return 'this'", thenResult, promise);
		assertFalse("done callback was called during registration.", doneCallback.onDoneWasCalled);
		assertFalse("fail callback was called during registration.", failCallback.onFailWasCalled);
		assertFalse("progress callback was called during registration.", progressCallback.onProgressWasCalled);
		
		// the callback is added to the queue. Deferred must call the method below to trigger the callback.
		mockDeferred.finished(data);
		
		assertTrue("callback was not called. Either the registration or the trigerring of 'done' went wrong.", doneCallback.onDoneWasCalled);
		assertSame("callback called with wrong data. Trigerring of 'done' went wrong.", data, doneCallback.onDoneCalledWithResult);
		assertFalse("fail callback was called during triggerDone.", failCallback.onFailWasCalled);
		assertFalse("progress callback was called during triggerDone.", progressCallback.onProgressWasCalled);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void testThenWithDoneFailAndProgressCallbackAndFailTrigger() {
		MockDoneCallback doneCallback = new MockDoneCallback();
		MockFailCallback failCallback = new MockFailCallback();
		MockProgressCallback progressCallback = new MockProgressCallback();
		
		Throwable exception = new Exception();
		Promise thenResult = promise.then(doneCallback, failCallback, progressCallback);
		assertSame("promise.then should return 'this'", thenResult, promise);
		assertFalse("done callback was called during registration.", doneCallback.onDoneWasCalled);
		assertFalse("fail callback was called during registration.", failCallback.onFailWasCalled);
		assertFalse("progress callback was called during registration.", progressCallback.onProgressWasCalled);
		// the callback is added to the queue. Deferred must call the method below to trigger it.
		mockDeferred.failed(exception);
		assertTrue("callback was not called. Either the registration or the trigerring of 'fail' went wrong.", failCallback.onFailWasCalled);
		assertSame("callback called with wrong data. Trigerring of 'fail' went wrong.", exception, failCallback.onFailCalledWithException);
		assertFalse("done callback was called during triggerFail.", doneCallback.onDoneWasCalled);
		assertFalse("progress callback was called during triggerFail.", progressCallback.onProgressWasCalled);
	}

	/**
	 * Progress is the one trigger that does not settle the promise, yet it must still not run the
	 * done or fail callbacks.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testThenWithDoneFailAndProgressCallbackAndProgressTrigger() {
		MockDoneCallback doneCallback = new MockDoneCallback();
		MockFailCallback failCallback = new MockFailCallback();
		MockProgressCallback progressCallback = new MockProgressCallback();
		
		Object progress = new Object();
		Promise thenResult = promise.then(doneCallback, failCallback, progressCallback);
		assertSame("promise.then should return 'this'", thenResult, promise);
		assertFalse("done callback was called during registration.", doneCallback.onDoneWasCalled);
		assertFalse("fail callback was called during registration.", failCallback.onFailWasCalled);
		assertFalse("progress callback was called during registration.", progressCallback.onProgressWasCalled);
		// the callback is added to the queue. Deferred must call the method below to trigger the callback.
		mockDeferred.madeProgress(progress);
		assertTrue("callback was not called. Either the registration or the trigerring of 'progress' went wrong.", progressCallback.onProgressWasCalled);
		assertSame("callback called with wrong data. Trigerring of 'progress' went wrong.", progress, progressCallback.onProgressCalledWithProgress);
		assertFalse("done callback was called during triggerProgress.", doneCallback.onDoneWasCalled);
		assertFalse("fail callback was called during triggerProgress.", failCallback.onFailWasCalled);
	}

	/**
	 * On a pending promise userCancel is expected to be passed on to the deferred.
	 */
	@Test
	public void testUserCancel() {
		promise.userCancel();
		assertTrue("userCancel should forward the cancellation to the Deferred object", mockDeferred.userCancelWasCalled);
	}

	/**
	 * Once a result has arrived there is nothing to cancel, so the call must not reach the
	 * deferred.
	 */
	@Test
	public void testUserCancelWhenDoneAlreadyTriggered() {
		mockDeferred.finished(new Object());
		promise.userCancel();
		assertFalse("userCancel should not forward the cancellation to the Deferred object when some results were already received", mockDeferred.userCancelWasCalled);
	}

	@Test
	public void testUserCancelWhenFailAlreadyTriggered() {
		mockDeferred.failed(new Throwable());
		promise.userCancel();
		assertFalse("userCancel should not forward the cancellation to the Deferred object when some failure was already received", mockDeferred.userCancelWasCalled);
	}

	/**
	 * The flag is cleared after the first cancel so the assertion sees only the second one, which
	 * must not be forwarded again.
	 */
	@Test
	public void testUserCancelWhenUserCancelled() {
		promise.userCancel();
		mockDeferred.userCancelWasCalled = false;
		promise.userCancel();
		assertFalse("userCancel should not forward the cancellation to the Deferred object the user already cancelled", mockDeferred.userCancelWasCalled);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void testWaitSafelyNoTimeoutReceivedResults() {
		// The producer runs on its own thread so the main thread can block in waitSafely while the
		// result is still pending.
		Thread deferredThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// wait on the anonymous Runnable's own monitor, which nothing notifies, works
					// as a pause of about one second; the InterruptedException is swallowed so
					// finished is still called.
					synchronized(this) {
						this.wait(1000);
					}
				} catch (InterruptedException e) { }
				mockDeferred.finished(new Object());
			}
		});
		
		MockDoneCallback doneCallback = new MockDoneCallback();
		promise.done(doneCallback);
		deferredThread.start();
		try {
			// waitSafely is expected to block until the other thread calls finished; join then
			// makes sure that thread has ended before the callback flag is read.
			promise.waitSafely();
			deferredThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		assertTrue("callback was not called: waitSafely returned too early.", doneCallback.onDoneWasCalled);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void testWaitSafelyNoTimeoutReceivedFailure() {
		// Same two-thread setup as the test above, but the producer thread ends with failed, which
		// must also release waitSafely.
		Thread deferredThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized(this) {
						this.wait(1000);
					}
				} catch (InterruptedException e) { }
				mockDeferred.failed(new Throwable());
			}
		});
		
		MockFailCallback failCallback = new MockFailCallback();
		promise.fail(failCallback);
		deferredThread.start();
		try {
			promise.waitSafely();
			deferredThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		assertTrue("callback was not called: waitSafely returned too early.", failCallback.onFailWasCalled);
	}
	
	/**
	 * The timeout makes JUnit fail this test after 10 seconds instead of hanging forever if
	 * waitSafely does not return.
	 */
	@Test(timeout = 10000)
	public void testWaitSafelyNoTimeoutReceivedNullResult() throws InterruptedException {
		// A null result completes the promise, so waitSafely returns at once.
		mockDeferred.finished(null);
		promise.waitSafely();
	}

	/**
	 * The 10 second timeout guards against a hang: a cancel from another thread must release
	 * waitSafely just as a result or a failure does.
	 */
	@Test(timeout = 10000)
	public void testWaitSafelyNoTimeoutUserCancelled() throws InterruptedException {
		// Same setup as testWaitSafelyNoTimeoutReceivedResults, but another thread cancels.
		Thread cancelThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized(this) {
						this.wait(1000);
					}
				} catch (InterruptedException e) { }
				promise.userCancel();
			}
		});
		cancelThread.start();
		// No callback is registered here, so returning from waitSafely is the only thing this test
		// checks.
		promise.waitSafely();
		cancelThread.join();
	}

	/**
	 * Nothing ever triggers this promise, so waitSafely(100) can only return through its timeout,
	 * and neither callback may have run.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testWaitSafelyTimeoutWakeUpWithTimeout() {
		long timeout = 100;
		// The start time is taken before the callbacks are registered, so the measured time
		// includes that brief setup; the check only needs it to reach at least 100 ms.
		long startTime = System.currentTimeMillis();
		MockFailCallback failCallback = new MockFailCallback();
		promise.fail(failCallback);
		MockDoneCallback doneCallback = new MockDoneCallback();
		promise.done(doneCallback);
		
		try {
			promise.waitSafely(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		long endTime = System.currentTimeMillis();
		assertFalse("done callback was called: waitSafely returned for the wrong reason.", doneCallback.onDoneWasCalled);
		assertFalse("fail callback was called: waitSafely returned for the wrong reason.", failCallback.onFailWasCalled);
		// For example, with startTime 5000 and endTime 5103 the check is 5103 >= 5100 and passes;
		// a return after 60 ms would fail.
		assertTrue("waitSafely waited "+(endTime-startTime)+" instead of "+timeout, (endTime >= startTime+timeout));
	}
	
}
