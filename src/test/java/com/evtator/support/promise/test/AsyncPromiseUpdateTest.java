/*
 * Runs the inherited DefaultPromiseUpdate test suite against AsyncPromiseUpdate, whose callbacks
 * are delivered on a PromiseDataDispatcher thread pool. It also adds ordering, cancellation,
 * failure, isolation and stress tests. MockUpdatingDeferredWithWait drives a promise as its
 * deferred and also listens on that same promise, so it knows when the dispatcher has delivered
 * what it triggered. With no latch set, each trigger blocks until that delivery. With a latch set,
 * triggers return at once and waitForData later waits for the expected count. setUp builds a fresh
 * dispatcher and a promise with update registration left open, and tearDown shuts the pool down.
 */
package com.evtator.support.promise.test;

import com.evtator.support.promise.DoneCallback;
import com.evtator.support.promise.FailCallback;
import com.evtator.support.promise.ProgressCallback;
import com.evtator.support.promise.Promise;
import com.evtator.support.promise.PromiseUpdate;
import com.evtator.support.promise.UpdateCallback;
import com.evtator.support.promise.impl.AsyncPromiseUpdate;
import com.evtator.support.promise.impl.DefaultPromiseUpdate;
import com.evtator.support.promise.impl.PromiseDataDispatcher;
import com.evtator.support.util.logging.ContextLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test {@link AsyncPromiseUpdate} asynchronous implementation of {@link PromiseUpdate}
 */
public class AsyncPromiseUpdateTest extends DefaultPromiseUpdateTest
{
	/**
	 * Rebuilt in every setUp and shut down in tearDown. Every promise a test creates, including
	 * the second promises and the stress-test promises, shares this one pool.
	 */
	PromiseDataDispatcher dispatcher;
	/**
	 * Holds the same object as the inherited mockDeferred, typed so tests can reach
	 * setCountDownLatch and waitForData.
	 */
	MockUpdatingDeferredWithWait mockDeferredWW;

	/**
	 * Acts as the deferred through its superclass, and registers its own done, update, fail and
	 * progress callbacks on the promise it drives. Each event it triggers therefore comes back to
	 * its own on* methods on a dispatcher thread, and those methods wake whoever is waiting.
	 */
	public class MockUpdatingDeferredWithWait extends MockUpdatingDeferredObject
		  implements UpdateCallback<Object>, DoneCallback<Object>, FailCallback, ProgressCallback<Object>
	{
		/**
		 * Monitor used only while latch is null: triggers wait on it and the on* callbacks notify
		 * it.
		 */
		final Object waitObject = new Object();

		/**
		 * While null, each trigger blocks until delivery. Once setCountDownLatch runs the field is
		 * never set back to null, so the object stays in latch mode for the rest of its life.
		 */
		private CountDownLatch latch = null;
		/**
		 * Extra sleep in milliseconds that waitForData adds after the latch wait, so late or
		 * unexpected deliveries still land before assertions run.
		 */
		private int waitAfterLatch;

		/**
		 * Requires the promise's update registration to be open, because then() adds an update
		 * callback. Every use here calls startUpdateRegistration before constructing this object.
		 */
		public MockUpdatingDeferredWithWait(DefaultPromiseUpdate<Object, Object, Object, Object> promiseUpdate)
		{
			super(promiseUpdate);
			promiseUpdate.then(this, this, this, this);
		}

		/**
		 * Set countdown latch for reception of updates from promise
		 * @param count  number of updates until reception of latch
		 */
		public void setCountDownLatch(int count)
		{
			// Defaults the post-latch sleep to 1000 ms, so waitForData can take up to 2000 + 1000
			// ms.
			setCountDownLatch(count, 1000);
		}

		/**
		 * Set countdown latch for reception of updates from promise
		 * @param count  number of updates until reception of latch
		 * @param waitAfterLatch  number of milliseconds to wait after having received latch (to detect unexpected calls)
		 */
		public void setCountDownLatch(int count, int waitAfterLatch)
		{
			// Replaces any earlier latch and switches this object to non-blocking triggers. It
			// must be called before the triggers it is meant to count, or deliveries that arrive
			// earlier are missed.
			latch = new CountDownLatch(count);
			this.waitAfterLatch = waitAfterLatch;
		}

		/**
		 * Passes the result to the promise through the superclass, then waits for the dispatcher
		 * to hand it back through onDone, or returns at once in latch mode.
		 */
		@Override
		public void finished(Object result)
		{
			super.finished(result);
			waitReception();
		}

		/**
		 * Same trigger-then-wait pattern as finished; the wake-up comes from onFail.
		 */
		@Override
		public void failed(Throwable exception)
		{
			super.failed(exception);
			waitReception();
		}

		/**
		 * Same trigger-then-wait pattern; the wake-up is expected through the fail callback
		 * registered in the constructor.
		 */
		@Override
		public void failedWhenPending(Throwable exception)
		{
			super.failedWhenPending(exception);
			waitReception();
		}

		/**
		 * Triggers one update and, in blocking mode, returns only after onUpdate has run here or
		 * 3000 ms have passed, plus 400 ms.
		 */
		@Override
		public void update(Object update) throws IllegalStateException
		{
			super.update(update);
			waitReception();
		}

		/**
		 * Triggers progress; the wake-up comes from onProgress.
		 */
		@Override
		public void madeProgress(Object progress)
		{
			super.madeProgress(progress);
			waitReception();
		}

		/**
		 * Wait 3000 ms or a received notify
		 */
		private void waitReception()
		{
			// In latch mode the caller must not block, so a loop can queue a burst of triggers.
			// The latch counts deliveries instead, and waitForData waits for them later.
			if (latch != null) {
				return;
			}
			// Waits up to 3000 ms for notifyAll from an on* callback, then sleeps 400 ms more so
			// other callbacks dispatched for the same event can finish before the caller asserts.
			// Interruption ends the wait early and is swallowed.
			try
			{
				synchronized(waitObject) {
					waitObject.wait(3000);
					Thread.sleep(400);
				}
			} catch (InterruptedException e) {
			}
		}

		/** notify if nobody waits does not block*/
		private void wakeUpForReception()
		{
			// In latch mode each delivered event counts down once, whatever its kind. For example,
			// 10 updates plus one done take a latch of 11 to zero.
			if (latch != null) {
				latch.countDown();
			} else {
				// Wakes a trigger thread blocked in waitReception. If no thread is waiting, the
				// notification has no effect and does not block the dispatcher thread.
				synchronized(waitObject) {
					waitObject.notifyAll();
				}
			}
		}

		/**
		 * Requires setCountDownLatch to have been called first, since latch starts null. The await
		 * ends at zero or after 2 s, whichever comes first, and the waitAfterLatch sleep follows
		 * in both cases. A test whose deliveries are cut short by a cancel or fail still returns,
		 * after about 2000 + waitAfterLatch ms.
		 */
		public void waitForData()
		{
			try {
				latch.await(2, TimeUnit.SECONDS);
				Thread.sleep(waitAfterLatch);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Called on a dispatcher thread when the promise delivers an update that this object
		 * triggered. Every on* method does the same: it records the arrival by waking the waiter.
		 */
		@Override
		public void onUpdate(Object updates)
		{
			wakeUpForReception();
		}

		@Override
		public void onDone(Object result)
		{
			wakeUpForReception();
		}

		@Override
		public void onFail(Throwable exception)
		{
			wakeUpForReception();
		}

		@Override
		public void onProgress(Object progress)
		{
			wakeUpForReception();
		}
	}

	/**
	 * The cast holds because setUp always assigns an AsyncPromiseUpdate to the inherited promise
	 * field. The inherited tests call this to reach update-registration methods.
	 */
	@Override
	AsyncPromiseUpdate<Object, Object, Object, Object> promiseUpdate()
	{
		return (AsyncPromiseUpdate<Object, Object, Object, Object>) promise;
	}

	@Rule
	public TestName name = new TestName();

	/**
	 * Overrides the parent's setUp so every inherited test runs against the asynchronous promise.
	 */
	@Override
	@Before
	public void setUp()
	{
		// Pool with 10 core threads, at most 50 threads, a 30000 ms keep-alive and a queue of 2000
		// tasks. ThreadPoolExecutor adds threads beyond the 10 core threads only once the queue is
		// full, and rejects tasks when 50 threads are busy and the queue is full.
		dispatcher = new PromiseDataDispatcher(
				new ThreadPoolExecutor(10, 50, 30000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(2000),
									   new ThreadFactory() {
										   @Override
										   public Thread newThread(Runnable r) {
											   // The name is built when a thread is created, so it
											   // reads whatever the dispatcher field holds at that
											   // moment.
											   Thread t = new Thread(r,
																	 "PromiseDataDispatcher:" + Integer
																			 .toHexString(dispatcher.hashCode()));
											   return t;
										   }
									   }
				),
				ContextLogger.getLogger(AsyncPromiseUpdateTest.class)
		);
		// The id is set right after construction, before any registration or triggering.
		promise = new AsyncPromiseUpdate<Object, Object, Object, Object>(dispatcher);
		((AsyncPromiseUpdate) promise).id = "1";
		// Registration must be opened before the mock deferred is built, because its constructor
		// registers callbacks. It is left open so tests can add late callbacks and check replay.
		promiseUpdate().startUpdateRegistration();
		mockDeferred = new MockUpdatingDeferredWithWait(promiseUpdate());
		mockDeferredWW = (MockUpdatingDeferredWithWait) mockDeferred;
		// Inherited wiring step that links the promise with the deferred that drives it. It must
		// run before any test triggers events.
		connectPromiseAndDeferred(promise, mockDeferred);
	}

	@After
	public void tearDown()
	{
		// Stops this test's pool threads, since the next setUp creates a new dispatcher.
		dispatcher.shutdown();
	}

	/**
	 * A second update-callback registration on a promise that never had startUpdateRegistration
	 * called must throw IllegalStateException, while the first registration is accepted.
	 */
	@Override
	@Test (expected = IllegalStateException.class)
	public void testTwoUpdateCallbackRegistrationWithNoStartRegistration()
	{
		MockUpdateCallback updateCallback = new MockUpdateCallback();

		// Built directly on the shared dispatcher rather than through setUp, so its registration
		// window was never opened.
		AsyncPromiseUpdate<Object, Object, Object, Object> promiseNoReg = new AsyncPromiseUpdate<Object, Object, Object, Object>(
			  dispatcher
		);

		promiseNoReg.id = "1";

		/* 1st update callback registration */
		PromiseUpdate updateResult = null;
		// The try/fail turns an exception from the first call into a test failure. Without it, an
		// IllegalStateException thrown here would wrongly satisfy the expected exception.
		try
		{
			updateResult = promiseNoReg.update(updateCallback);
		} catch (Exception e) {
			fail("Exception raised during registration of first callback: " + e.getMessage());
		}
		assertSame("promise.update should return 'this' (registration of callback1)", updateResult, promiseNoReg);
		// The first callback must not be called merely because it was registered.
		assertEquals("callback1 was called during registration.", 0, updateCallback.onUpdateCalledWithUpdate.size());

		/* 2nd update callback registration without startUpdateRegistration (at fault) */
		promiseNoReg.update(new MockUpdateCallback());
	}

	/**
	 * An update triggered before any external callback exists must be replayed to a callback
	 * registered afterwards.
	 */
	@Override
	@Test
	public void testUpdateCallbackRegistrationSlowerThanUpdateTrigger()
	{
		Object updates = new Object();
		// With no latch set, this blocks until the dispatcher delivers the update back to the
		// mock's own onUpdate. The update is therefore fully processed before the late
		// registration.
		mockDeferredWW.update(updates);
		MockUpdateCallback updateCallback = new MockUpdateCallback();
		updateCallback.setCountDownLatch(1);
		// Registration is still open from setUp, so the late callback is accepted and receives the
		// earlier update on a dispatcher thread.
		PromiseUpdate updateResult = promiseUpdate().update(updateCallback);
		// Waits before asserting because the replay happens on another thread.
		updateCallback.waitForReception();
		assertSame("promise.update should return 'this'", updateResult, promise);
		assertEquals(
			  "callback was not called. Either the registration or the trigerring of 'update' went wrong.",
			  1,
			  updateCallback.onUpdateCalledWithUpdate.size()
		);
		assertSame("callback called with wrong data. Trigerring of 'update' went wrong.",
				   updates,
				   updateCallback.onUpdateCalledWithUpdate.get(0)
		);
	}

	/**
	 * Update, then done, then a late update callback: the update is still expected to be replayed
	 * exactly once.
	 */
	@Override
	@Test
	public void testUpdateCallbackRegistrationSlowerThanUpdateTriggerAndDoneTrigger() {
		Object updates = new Object();
		((MockUpdatingDeferredObject) mockDeferred).update(updates);
		// Also blocks until delivery, so the promise is done before the late callback is
		// registered.
		mockDeferred.finished(new Object());
		MockUpdateCallback updateCallback = new MockUpdateCallback();
		updateCallback.setCountDownLatch(1);
		PromiseUpdate updateResult = promiseUpdate().update(updateCallback);
		// Closing registration after the late callback must not prevent or duplicate its replay.
		promiseUpdate().endUpdateRegistration();
		updateCallback.waitForReception();
		assertSame("promise.update should return 'this'", updateResult, promise);
		assertEquals(
				"callback was not called. Either the registration or the trigerring of 'update' went wrong. Promise:" + promise,
				1,
				updateCallback.onUpdateCalledWithUpdate.size()
		);
		assertSame("callback called with wrong data. Trigerring of 'update' went wrong.",
				updates,
				updateCallback.onUpdateCalledWithUpdate.get(0)
		);
	}

	/**
	 * Same as the done variant, but the promise fails after the update, and registration stays
	 * open.
	 */
	@Override
	@Test
	public void testUpdateCallbackRegistrationSlowerThanUpdateTriggerAndFailTrigger() {
		Object updates = new Object();
		((MockUpdatingDeferredObject) mockDeferred).update(updates);
		// Blocks until the failure is delivered to the mock's fail callback.
		mockDeferred.failed(new Throwable());
		MockUpdateCallback updateCallback = new MockUpdateCallback();
		updateCallback.setCountDownLatch(1);
		PromiseUpdate updateResult = promiseUpdate().update(updateCallback);
		updateCallback.waitForReception();
		assertSame("promise.update should return 'this'", updateResult, promise);
		assertEquals(
				"callback was not called. Either the registration or the trigerring of 'update' went wrong.",
				1,
				updateCallback.onUpdateCalledWithUpdate.size()
		);
		assertSame("callback called with wrong data. Trigerring of 'update' went wrong.",
				updates,
				updateCallback.onUpdateCalledWithUpdate.get(0)
		);
	}

	/**
	 * An on-time callback gets live updates, a late one gets the past update replayed once, and
	 * both then receive the next update.
	 */
	@Override
	@Test
	public void testFirstUpdateCallbackRegistrationOnTimeSecondSlowerThanUpdateTrigger() {
		MockUpdateCallback updateCallbackOnTime = new MockUpdateCallback();
		MockUpdateCallback updateCallbackLate = new MockUpdateCallback();
		updateCallbackLate.setCountDownLatch(1);

		Object updates1 = new Object();
		Object updates2 = new Object();

		// Registration is already open from setUp; opening it again is expected to be accepted.
		promiseUpdate().startUpdateRegistration();
		PromiseUpdate updateResult = promiseUpdate().update(updateCallbackOnTime);
		assertSame("promise.update should return 'this'", updateResult, promise);
		assertEquals("1st callback was called during registration.", 0, updateCallbackOnTime.onUpdateCalledWithUpdate.size());
		((MockUpdatingDeferredObject) mockDeferred).update(updates1);
		// No explicit wait is needed here, because the mock's blocking update returned only after
		// its own onUpdate ran plus 400 ms, which leaves the on-time callback time to be called.
		assertEquals(
				"1st callback was not called. Either the registration or the trigerring of 'update' went wrong.",
				1,
				updateCallbackOnTime.onUpdateCalledWithUpdate.size()
		);
		assertSame("1st callback called with wrong data. Trigerring of 'update' went wrong.",
				updates1,
				updateCallbackOnTime.onUpdateCalledWithUpdate.get(0)
		);
		// A fresh list so the checks below count only calls made after this point.
		updateCallbackOnTime.onUpdateCalledWithUpdate = new ArrayList<Object>();

		// Registered after updates1 was delivered, so exactly one replay of updates1 is expected.
		updateResult = promiseUpdate().update(updateCallbackLate);
		promiseUpdate().endUpdateRegistration();
		updateCallbackLate.waitForReception();
		assertSame("promise.update should return 'this'", updateResult, promise);
		// Replay must go only to the newly registered callback, not to callbacks that already saw
		// the update.
		assertEquals("1st  callback called when 2nd registered.", 0, updateCallbackOnTime.onUpdateCalledWithUpdate.size());
		assertEquals(
				"2nd callback was not called. Either the registration or the trigerring of 'update' went wrong.",
				1,
				updateCallbackLate.onUpdateCalledWithUpdate.size()
		);
		assertSame("1nd callback called with wrong data. Trigerring of 'update' went wrong.",
				updates1,
				updateCallbackLate.onUpdateCalledWithUpdate.get(0)
		);
		// Reset so the next checks see only the delivery of updates2.
		updateCallbackLate.onUpdateCalledWithUpdate = new ArrayList<Object>();

		((MockUpdatingDeferredObject) mockDeferred).update(updates2);
		// The blocking trigger of updates2 returned after delivery, so both callbacks should
		// already hold exactly that one update.
		assertEquals(
				"1st callback was not called on 2nd update: trigerring of 'update' went wrong.",
				1,
				updateCallbackOnTime.onUpdateCalledWithUpdate.size()
		);
		assertSame("1nd callback called with wrong data on 2nd update. Trigerring of 'update' went wrong.",
				updates2,
				updateCallbackOnTime.onUpdateCalledWithUpdate.get(0)
		);
		assertEquals(
				"2nd callback was not called on 2nd update: trigerring of 'update' went wrong.",
				1,
				updateCallbackLate.onUpdateCalledWithUpdate.size()
		);
		assertSame("2nd callback called with wrong data on 2nd update. Trigerring of 'update' went wrong.",
				updates2,
				updateCallbackLate.onUpdateCalledWithUpdate.get(0)
		);
	}

	/**
	 * Both callbacks register late: the first after one update, the second after two. Each must
	 * get its missed updates replayed in order.
	 */
	@Override
	@Test
	public void testTwoUpdateCallbackRegistrationsBothSlowWithUpdateTriggersInBetween() {
		MockUpdateCallback updateCallbackOnTime = new MockUpdateCallback();
		MockUpdateCallback updateCallbackLate = new MockUpdateCallback();
		// The latch counts are the replays each callback is expected to receive: 1 for the on-time
		// callback and 2 for the late one.
		updateCallbackOnTime.setCountDownLatch(1);
		updateCallbackLate.setCountDownLatch(2);
		Object updates1 = new Object();
		Object updates2 = new Object();

		/* 1st update */
		((MockUpdatingDeferredObject) mockDeferred).update(updates1);

		promiseUpdate().startUpdateRegistration();
		// Registered after updates1, so it receives updates1 by replay.
		PromiseUpdate updateResult = promiseUpdate().update(updateCallbackOnTime);
		updateCallbackOnTime.waitForReception();
		assertSame("promise.update should return 'this'", updateResult, promise);
		assertEquals(
				"1st callback was not called. Either the registration or the trigerring of 'update' went wrong.",
				1,
				updateCallbackOnTime.onUpdateCalledWithUpdate.size()
		);
		assertSame("1st callback called with wrong data. Trigerring of 'update' went wrong.",
				updates1,
				updateCallbackOnTime.onUpdateCalledWithUpdate.get(0)
				);
		
		updateCallbackOnTime.onUpdateCalledWithUpdate = new ArrayList<Object>();

		/* 2nd update */
		((MockUpdatingDeferredObject) mockDeferred).update(updates2);
		// updates2 arrives after registration, so it is delivered live and not replayed.
		assertEquals(
				"1st callback was not called on 2nd update: trigerring of 'update' went wrong.",
				1,
				updateCallbackOnTime.onUpdateCalledWithUpdate.size()
		);
		assertSame("1st callback called with wrong data on 2nd update. Trigerring of 'update' went wrong.",
				updates2,
				updateCallbackOnTime.onUpdateCalledWithUpdate.get(0)
		);
		updateCallbackOnTime.onUpdateCalledWithUpdate = new ArrayList<Object>();

		// Registered after both updates, so it must receive updates1 then updates2, in that order.
		updateResult = promiseUpdate().update(updateCallbackLate);
		promiseUpdate().endUpdateRegistration();
		updateCallbackLate.waitForReception();
		assertSame("promise.update should return 'this'", updateResult, promise);
		// Registering a new callback must not resend history to callbacks that already had it.
		assertEquals("1st  callback called when 2nd registered.", 0, updateCallbackOnTime.onUpdateCalledWithUpdate.size());
		assertEquals(
				"2nd callback was not called the correct number of times. Either the registration"
						+ " or the trigerring of 'update' went wrong.",
				2,
				updateCallbackLate.onUpdateCalledWithUpdate.size()
		);
		assertSame("2nd callback called with wrong data for 1st update. Trigerring of 'update' went wrong.",
				updates1,
				updateCallbackLate.onUpdateCalledWithUpdate.get(0)
		);
		assertSame("2nd callback called with wrong data for 2nd update. Trigerring of 'update' went wrong.",
				updates2,
				updateCallbackLate.onUpdateCalledWithUpdate.get(1)
		);
	}

	/**
	 * A failure triggered before the fail callback exists must still reach that callback, with the
	 * same exception.
	 */
	@Override
	@Test
	public void testFailTriggerFasterThanCallbackRegistration()
	{
		Throwable exception = new Exception();
		// Blocks until the failure has been delivered to the mock's own fail callback.
		mockDeferred.failed(exception);
		MockFailCallback failCallback = new MockFailCallback();
		failCallback.setCountDownLatch(1);
		// Registration after the failure; the stored exception is expected to be delivered
		// asynchronously.
		Promise failResult = promise.fail(failCallback);
		failCallback.waitForReception();
		assertSame("promise.fail should return 'this'", failResult, promise);
		assertTrue(
			  "callback was not called. Either the registration or the trigerring of 'fail' went wrong.",
			  failCallback.onFailWasCalled
		);
		assertSame("callback called with wrong data. Trigerring of 'fail' went wrong.",
				   exception,
				   failCallback.onFailCalledWithException
		);
	}

	/**
	 * A done triggered before registration must still reach a done callback registered later, with
	 * the same result.
	 */
	@Override
	@Test
	public void testDoneTriggerFasterThanCallbackRegistration()
	{
		Object data = new Object();
		mockDeferred.finished(data);
		MockDoneCallback doneCallback = new MockDoneCallback();
		doneCallback.setCountDownLatch(1);
		Promise doneResult = promise.done(doneCallback);
		doneCallback.waitForReception();
		assertSame("promise.done should return 'this'", doneResult, promise);
		assertTrue(
			  "callback was not called. Either the registration or the trigerring of 'done' went wrong.",
			  doneCallback.onDoneWasCalled
		);
		assertSame("callback called with wrong data. Trigerring of 'done' went wrong.",
				   data,
				   doneCallback.onDoneCalledWithResult
		);
	}

	/**
	 * Ten updates followed by done must reach the update callback in order, then done, with no
	 * fail or progress.
	 */
	@Test
	public void testSendMultipleUpdatesThenDone()
	{
		MockUpdateCallback updateCallback = new MockUpdateCallback();
		MockDoneCallback doneCallback = new MockDoneCallback();
		MockFailCallback failCallback = new MockFailCallback();
		MockProgressCallback progressCallback = new MockProgressCallback();

		// Arguments are in done, update, fail, progress order, the same order the mock deferred's
		// constructor uses.
		PromiseUpdate updateResult = promiseUpdate().then(
			  doneCallback, updateCallback, failCallback, progressCallback
		);
		// Registration is closed before triggering, so these triggers test live delivery only, not
		// replay.
		promiseUpdate().endUpdateRegistration();
		assertSame("promise.update should return 'this'", updateResult, promise);
		assertEquals(
			  "update callback was called during registration.",
			  0,
			  updateCallback.onUpdateCalledWithUpdate.size()
		);
		assertFalse(
			  "done callback was called during registration.", doneCallback.onDoneWasCalled
		);
		assertFalse(
			  "fail callback was called during registration.", failCallback.onFailWasCalled
		);
		assertFalse(
			  "progress callback was called during registration.", progressCallback.onProgressWasCalled
		);

		int nbUpdates = 10;
		// 10 updates plus 1 done means 11 deliveries to the mock's callbacks. Setting the latch
		// also makes the triggers below non-blocking.
		mockDeferredWW.setCountDownLatch(nbUpdates + 1);

		/* send updates */
		for (long l = 1; l <= nbUpdates; l++)
		{
			// Returns at once in latch mode, so the ten updates are queued back to back on the
			// dispatcher.
			mockDeferredWW.update(l);
		}
		Object done = new Object();
		mockDeferredWW.finished(done);

		// Waits for the 11 deliveries (or 2 s), then 1000 ms more.
		mockDeferredWW.waitForData();

		assertEquals(
			  "update callback was not called the right nb of times. "
			  + "Either the registration or the trigerring of 'update' went wrong.",
			  nbUpdates,
			  updateCallback.onUpdateCalledWithUpdate.size()
		);
		// Builds both sequences as text so one assertion checks count and order together. For
		// example, three calls give expected "1 2 3 ", and a swapped order such as "2 1 3 " fails.
		String expected = "";
		String actual = "";
		for (int i = 0; i < updateCallback.onUpdateCalledWithUpdate.size(); i++) {
			expected += Long.toString(i + 1) + " ";
			actual += updateCallback.onUpdateCalledWithUpdate.get(i) + " ";
		}
		assertEquals("update callback called with wrong updates . Trigerring of 'update' went wrong.",
					 expected,
					 actual
		);
		assertTrue("done callback was not called", doneCallback.onDoneWasCalled);
		assertSame(
			  "done received a wrong data", done, doneCallback.onDoneCalledWithResult
		);
		assertFalse(
			  "fail callback was called during triggerUpdate.", failCallback.onFailWasCalled
		);
		assertFalse(
			  "progress callback was called during triggerDone.", progressCallback.onProgressWasCalled
		);
	}

	/**
	 * A fail triggered after a burst of updates must stop the remaining updates: some arrive, in
	 * order, and then the fail callback runs instead of done.
	 */
	@Test
	public void testSendMultipleUpdatesThenFail() throws InterruptedException
	{
		MockUpdateCallback updateCallback = new MockUpdateCallback();
		MockDoneCallback doneCallback = new MockDoneCallback();
		MockFailCallback failCallback = new MockFailCallback();
		MockProgressCallback progressCallback = new MockProgressCallback();

		PromiseUpdate updateResult = promiseUpdate().then(
			  doneCallback, updateCallback, failCallback, progressCallback
		);
		promiseUpdate().endUpdateRegistration();
		assertSame("promise.update should return 'this'", updateResult, promise);
		assertEquals(
			  "update callback was called during registration.",
			  0,
			  updateCallback.onUpdateCalledWithUpdate.size()
		);
		assertFalse(
			  "done callback was called during registration.", doneCallback.onDoneWasCalled
		);
		assertFalse(
			  "fail callback was called during registration.", failCallback.onFailWasCalled
		);
		assertFalse(
			  "progress callback was called during registration.", progressCallback.onProgressWasCalled
		);

		int nbUpdates = 10;
		// Latched at 11 although fewer updates are expected to get through. waitForData then ends
		// on its 2 s timeout instead of at zero.
		mockDeferredWW.setCountDownLatch(nbUpdates + 1);

		/* send updates */
		updateCallback.delayms = 10;
		// Sent right after updateCallback.delayms is set to 10, so the ten updates are still being
		// processed when the fail arrives.
		for (long l = 1; l <= nbUpdates; l++)
		{
			mockDeferredWW.update(l);
		}

		// we delay the fail, after allowing for updateCallbacks to finish
		Thread.sleep(50);

		Throwable exception = new Throwable();
		// Sent after the 50 ms sleep; any update not yet delivered is expected to be dropped.
		mockDeferredWW.failed(exception);

		mockDeferredWW.waitForData();

		// Strictly between 0 and 10: at least one update got through before the fail, and the fail
		// cut off the rest.
		assertTrue(
			  "update callback was not called the right nb of times (called "
					  + updateCallback.onUpdateCalledWithUpdate.size()
					  + ", expected > 0 and < nbUpdates(" + nbUpdates +
					  " as a fail cancels the updates)."
					  + " Either the registration or the trigerring of 'update' went wrong.",
			  updateCallback.onUpdateCalledWithUpdate.size() > 0
			  && updateCallback.onUpdateCalledWithUpdate.size() < nbUpdates
		);
		// Whatever got through must be the prefix 1..n in send order; for example, 4 deliveries
		// must read "1 2 3 4 ".
		String expected = "";
		String actual = "";
		for (int i = 0; i < updateCallback.onUpdateCalledWithUpdate.size(); i++) {
			expected += Long.toString(i + 1) + " ";
			actual += updateCallback.onUpdateCalledWithUpdate.get(i) + " ";
		}
		assertEquals("update callback called with wrong updates . Trigerring of 'update' went wrong.",
					 expected,
					 actual
		);
		assertTrue("fail callback was not called.", failCallback.onFailWasCalled);
		assertSame(
			  "fail received a wrong exception", exception, failCallback.onFailCalledWithException
		);
		assertFalse("done callback was called", doneCallback.onDoneWasCalled);
		assertFalse(
			  "progress callback was called during triggerDone.", progressCallback.onProgressWasCalled
		);
	}

	/**
	 * Progress sent in the middle of an update burst must reach the progress callback without
	 * disturbing update order, and then done must follow.
	 */
	@Test
	public void testSendMultipleUpdatesAndProgressThenDone()
	{
		MockUpdateCallback updateCallback = new MockUpdateCallback();
		MockDoneCallback doneCallback = new MockDoneCallback();
		MockFailCallback failCallback = new MockFailCallback();
		MockProgressCallback progressCallback = new MockProgressCallback();

		PromiseUpdate updateResult = promiseUpdate().then(
			  doneCallback, updateCallback, failCallback, progressCallback
		);
		promiseUpdate().endUpdateRegistration();
		assertSame("promise.update should return 'this'", updateResult, promise);
		assertEquals(
			  "update callback was called during registration.",
			  0,
			  updateCallback.onUpdateCalledWithUpdate.size()
		);
		assertFalse(
			  "done callback was called during registration.", doneCallback.onDoneWasCalled
		);
		assertFalse(
			  "fail callback was called during registration.", failCallback.onFailWasCalled
		);
		assertFalse(
			  "progress callback was called during registration.", progressCallback.onProgressWasCalled
		);

		int nbUpdates = 10;
		// 10 updates, 1 progress and 1 done give 12 deliveries to count.
		mockDeferredWW.setCountDownLatch(nbUpdates + 2);

		/* send updates and progress */
		for (long l = 1; l <= nbUpdates; l++)
		{
			mockDeferredWW.update(l);

			// Progress is sent after the fifth update, since nbUpdates / 2 is 5.
			if (l == (nbUpdates / 2))
			{
				mockDeferredWW.madeProgress(50L);
			}
		}
		Object done = new Object();
		mockDeferredWW.finished(done);

		mockDeferredWW.waitForData();

		assertEquals(
			  "update callback was not called the right nb of times. "
			  + "Either the registration or the trigerring of 'update' went wrong.",
			  nbUpdates,
			  updateCallback.onUpdateCalledWithUpdate.size()
		);
		String expected = "";
		String actual = "";
		for (int i = 0; i < updateCallback.onUpdateCalledWithUpdate.size(); i++) {
			expected += Long.toString(i + 1) + " ";
			actual += updateCallback.onUpdateCalledWithUpdate.get(i) + " ";
		}
		assertEquals("update callback called with wrong updates . Trigerring of 'update' went wrong.",
					 expected,
					 actual
		);
		assertTrue("progress callback was not called.", progressCallback.onProgressWasCalled);
		// The (Long) cast makes both arguments objects, so the boxed value 50 is compared with
		// equals.
		assertEquals(
			  "progress received wrong data",
			  (Long) 50L,
			  progressCallback.onProgressCalledWithProgress
		);
		assertTrue("done callback was not called", doneCallback.onDoneWasCalled);
		assertSame(
			  "done received wrong data", done, doneCallback.onDoneCalledWithResult
		);
		assertFalse(
			  "fail callback was called.", failCallback.onFailWasCalled
		);
	}

	/**
	 * A user cancel on the promise must stop the remaining updates, reach the deferred, and call
	 * none of the done, fail or progress callbacks.
	 */
	@Test
	public void testSendMultipleUpdatesAndUserCancel() throws InterruptedException
	{
		MockUpdateCallback updateCallback = new MockUpdateCallback();
		MockDoneCallback doneCallback = new MockDoneCallback();
		MockFailCallback failCallback = new MockFailCallback();
		MockProgressCallback progressCallback = new MockProgressCallback();


		PromiseUpdate updateResult = promiseUpdate().then(
			  doneCallback, updateCallback, failCallback, progressCallback
		);
		promiseUpdate().endUpdateRegistration();
		assertSame("promise.update should return 'this'", updateResult, promise);
		assertEquals(
			  "update callback was called during registration.",
			  0,
			  updateCallback.onUpdateCalledWithUpdate.size()
		);
		assertFalse(
			  "done callback was called during registration.", doneCallback.onDoneWasCalled
		);
		assertFalse(
			  "fail callback was called during registration.", failCallback.onFailWasCalled
		);
		assertFalse(
			  "progress callback was called during registration.", progressCallback.onProgressWasCalled
		);

		int nbUpdates = 10;
		// Latched at 10 updates. Since cancel cuts them short, waitForData is expected to end on
		// its timeout.
		mockDeferredWW.setCountDownLatch(nbUpdates);

		/* send updates */
		updateCallback.delayms = 10;
		for (long l = 1; l <= nbUpdates; l++)
		{
			mockDeferredWW.update(l);
		}

		// we delay the user cancel, after allowing for updateCallback to finish
		Thread.sleep(50);

		// Cancel is issued from the promise side, unlike fail and done, which come from the
		// deferred.
		promise.userCancel();

		mockDeferredWW.waitForData();

		assertTrue(
			  "update callback was not called the right nb of times (called "
					  + updateCallback.onUpdateCalledWithUpdate.size()
					  + " times, expected > 0 and < nbUpdates(" + nbUpdates +
					  ") as a fail cancels the updates)."
					  + " Either the registration or the trigerring of 'update' went wrong.",
			  updateCallback.onUpdateCalledWithUpdate.size() > 0
			  && updateCallback.onUpdateCalledWithUpdate.size() < nbUpdates
		);
		String expected = "";
		String actual = "";
		for (int i = 0; i < updateCallback.onUpdateCalledWithUpdate.size(); i++) {
			expected = expected + Long.toString(i + 1) + " ";
			actual = actual + updateCallback.onUpdateCalledWithUpdate.get(i) + " ";
		}
		assertEquals("update callback called with wrong updates . Trigerring of 'update' went wrong.",
					 expected,
					 actual
		);
		assertFalse("progress callback was called.", progressCallback.onProgressWasCalled);
		assertFalse("done callback was called", doneCallback.onDoneWasCalled);
		assertFalse("fail callback was called.", failCallback.onFailWasCalled);
		// The cancel has to travel from the promise back to the deferred, which the mock records.
		assertTrue("userCancel didn't reach the deferred", mockDeferredWW.userCancelWasCalled);
	}

	/**
	 * Two promises share one dispatcher; cancelling the second must cut only its updates, while
	 * the first still receives all ten.
	 */
	@Test
	public void testSendMultipleUpdatesOnSeveralPromisesOneUserCancels() throws InterruptedException
	{
		MockUpdateCallback updateCallback1 = new MockUpdateCallback();
		MockUpdateCallback updateCallback2 = new MockUpdateCallback();
		MockDoneCallback doneCallback = new MockDoneCallback();
		MockFailCallback failCallback = new MockFailCallback();
		MockProgressCallback progressCallback = new MockProgressCallback();

		PromiseUpdate updateResult = promiseUpdate().then(
			  doneCallback, updateCallback1, failCallback, progressCallback
		);
		promiseUpdate().endUpdateRegistration();
		assertSame("promise.update should return 'this'", updateResult, promise);
		assertEquals(
			  "update callback was called during registration.",
			  0,
			  updateCallback1.onUpdateCalledWithUpdate.size()
		);
		assertFalse(
			  "done callback was called during registration.", doneCallback.onDoneWasCalled
		);
		assertFalse(
			  "fail callback was called during registration.", failCallback.onFailWasCalled
		);
		assertFalse(
			  "progress callback was called during registration.", progressCallback.onProgressWasCalled
		);

		// Built on the same dispatcher as the first promise, so both compete for the same pool
		// threads.
		AsyncPromiseUpdate<Object, Object, Object, Object> promise2 = new AsyncPromiseUpdate<Object, Object, Object, Object>(
			  dispatcher
		);
		// Same setup order as setUp: open registration, build the mock, connect, then register and
		// close.
		promise2.startUpdateRegistration();
		MockUpdatingDeferredWithWait mockDeferred2 = new MockUpdatingDeferredWithWait(promise2);
		connectPromiseAndDeferred(promise2, mockDeferred2);
		promise2.update(updateCallback2);
		promise2.endUpdateRegistration();

		int nbUpdates = 10;
		mockDeferredWW.setCountDownLatch(nbUpdates);
		mockDeferred2.setCountDownLatch(nbUpdates);

		/* send updates */
		updateCallback2.delayms = 10;
		for (long l = 1; l <= nbUpdates; l++)
		{
			mockDeferredWW.update(l);
			// Updates are interleaved, and the second promise gets l * 100 so the two streams can
			// be told apart (100, 200, ...).
			mockDeferred2.update(l * 100L);
		}
		// we delay the user cancel, after allowing for some commands (but not all) from updateCallback2 to finish
		Thread.sleep(50);

		// Only the second promise is cancelled; the first must carry on unaffected.
		promise2.userCancel();

		mockDeferredWW.waitForData();
		mockDeferred2.waitForData();

		assertEquals(
			  "update callback was not called the right nb of times (promise1). "
			  + "Either the registration or the trigerring of 'update' went wrong.",
			  nbUpdates,
			  updateCallback1.onUpdateCalledWithUpdate.size()
		);
		assertTrue(
			  "update callback was not called the right nb of times (promise2) (called "
					  + updateCallback2.onUpdateCalledWithUpdate.size()
					  + " times, expected > 0 and < nbUpdates(=" + nbUpdates +
					  ") as a fail cancels the updates)."
					  + " Either the registration or the trigerring of 'update' went wrong.",
			  updateCallback2.onUpdateCalledWithUpdate.size() > 0
			  && updateCallback2.onUpdateCalledWithUpdate.size() < nbUpdates
		);
		String expected = "";
		String actual = "";
		for (int i = 0; i < updateCallback1.onUpdateCalledWithUpdate.size(); i++) {
			expected = expected + Long.toString(i + 1) + " ";
			actual = actual + updateCallback1.onUpdateCalledWithUpdate.get(i) + " ";
		}
		assertEquals(
			  "update callback called with wrong updates . Trigerring of 'update' went wrong (promise1).",
			  expected, actual);
		expected = "";
		actual = "";
		for (int i = 0; i < updateCallback2.onUpdateCalledWithUpdate.size(); i++) {
			// Expected values for the second promise are multiples of 100; for example, index 2
			// expects "300 ".
			expected = expected + Long.toString((i + 1) * 100) + " ";
			actual = actual + updateCallback2.onUpdateCalledWithUpdate.get(i) + " ";
		}
		assertEquals(
			  "update callback called with wrong updates . Trigerring of 'update' went wrong (promise2).",
			  expected, actual
		);
		assertTrue("userCancel not forwarded to deferred", mockDeferred2.userCancelWasCalled);
		assertFalse("done callback was not called", doneCallback.onDoneWasCalled);
		assertFalse(
			  "fail callback was called during triggerUpdate.", failCallback.onFailWasCalled
		);
		assertFalse(
			  "progress callback was called during triggerDone.", progressCallback.onProgressWasCalled
		);
	}

	/**
	 * Two threads feed two promises at once, one ending with done and the other with no terminal
	 * event. Every update must arrive in order on both.
	 */
	@Test
	public void testSendMultipleUpdatesOnTwoPromisesOneFinishes() throws InterruptedException
	{
		MockUpdateCallback updateCallback1 = new MockUpdateCallback();
		MockUpdateCallback updateCallback2 = new MockUpdateCallback();
		MockDoneCallback doneCallback = new MockDoneCallback();
		MockFailCallback failCallback = new MockFailCallback();
		MockProgressCallback progressCallback = new MockProgressCallback();


		PromiseUpdate updateResult = promiseUpdate().then(
			  doneCallback, updateCallback1, failCallback, progressCallback
		);
		promiseUpdate().endUpdateRegistration();
		assertSame("promise.update should return 'this'", updateResult, promise);
		assertEquals(
			  "update callback was called during registration.",
			  0,
			  updateCallback1.onUpdateCalledWithUpdate.size()
		);
		assertFalse(
			  "done callback was called during registration.", doneCallback.onDoneWasCalled
		);
		assertFalse(
			  "fail callback was called during registration.", failCallback.onFailWasCalled
		);
		assertFalse(
			  "progress callback was called during registration.", progressCallback.onProgressWasCalled
		);

		AsyncPromiseUpdate<Object, Object, Object, Object> promise2 = new AsyncPromiseUpdate<Object, Object, Object, Object>(
			  dispatcher
		);
		promise2.startUpdateRegistration();
		MockUpdatingDeferredWithWait mockDeferred2 = new MockUpdatingDeferredWithWait(promise2);
		connectPromiseAndDeferred(promise2, mockDeferred2);
		promise2.update(updateCallback2);
		promise2.endUpdateRegistration();

		int nbUpdates1 = 10;
		// Different counts (10 and 15) let a mix-up between the two promises show up as a count
		// mismatch.
		int nbUpdates2 = 15;
		// Counts only the 10 updates; the done that follows is given the 1000 ms post-latch sleep
		// to arrive.
		mockDeferredWW.setCountDownLatch(nbUpdates1);
		mockDeferred2.setCountDownLatch(nbUpdates2);
		final Object done = new Object();

		// In latch mode the triggers do not block, so this thread queues all its updates and then
		// done without pausing.
		Thread task1 = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				for (long l = 1; l <= nbUpdates1; l++)
				{
					mockDeferredWW.update(l);
				}
				mockDeferredWW.finished(done);
			}
		});

		// Sends 15 updates and no done or fail, so this promise stays pending.
		Thread task2 = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				for (long l = 1; l <= nbUpdates2; l++)
				{
					mockDeferred2.update(l * 100L);
				}
			}
		});

		// Both threads trigger concurrently on separate promises that share the dispatcher.
		task1.start();
		task2.start();

		mockDeferredWW.waitForData();
		mockDeferred2.waitForData();

		assertEquals(
			  "update callback was not called the right nb of times (promise1). "
			  + "Either the registration or the trigerring of 'update' went wrong.",
			  nbUpdates1,
			  updateCallback1.onUpdateCalledWithUpdate.size()
		);
		assertEquals(
			  "update callback was not called the right nb of times (promise2). "
			  + "Either the registration or the trigerring of 'update' went wrong.",
			  nbUpdates2, updateCallback2.onUpdateCalledWithUpdate.size()
		);

		String expected = "";
		String actual = "";
		for (int i = 0; i < updateCallback1.onUpdateCalledWithUpdate.size(); i++) {
			expected = expected + Long.toString(i + 1) + " ";
			actual = actual + updateCallback1.onUpdateCalledWithUpdate.get(i) + " ";
		}
		assertEquals(
			  "update callback called with wrong updates . Trigerring of 'update' went wrong (promise1).",
			  expected, actual
		);
		expected = "";
		actual = "";
		for (int i = 0; i < updateCallback2.onUpdateCalledWithUpdate.size(); i++) {
			expected = expected + Long.toString((i + 1) * 100) + " ";
			actual = actual + updateCallback2.onUpdateCalledWithUpdate.get(i) + " ";
		}
		assertEquals(
			  "update callback called with wrong updates . Trigerring of 'update' went wrong (promise2).",
			  expected, actual
		);
		assertTrue("done callback was not called", doneCallback.onDoneWasCalled);
		assertSame(
			  "done received wrong data", done, doneCallback.onDoneCalledWithResult
		);
		assertFalse(
			  "fail callback was called during triggerUpdate.", failCallback.onFailWasCalled
		);
		assertFalse(
			  "progress callback was called during triggerDone.", progressCallback.onProgressWasCalled
		);
	}

	/**
	 * Two promises share the dispatcher; a fail on the first must cut only its own updates, while
	 * the second receives all ten.
	 */
	@Test
	public void testSendMultipleUpdatesNotSharedOnTwoPromisesOneFails() throws InterruptedException
	{
		MockUpdateCallback updateCallback1 = new MockUpdateCallback();
		MockUpdateCallback updateCallback2 = new MockUpdateCallback();
		MockDoneCallback doneCallback = new MockDoneCallback();
		MockFailCallback failCallback = new MockFailCallback();
		MockProgressCallback progressCallback = new MockProgressCallback();


		PromiseUpdate updateResult = promiseUpdate().then(
			  doneCallback, updateCallback1, failCallback, progressCallback
		);
		promiseUpdate().endUpdateRegistration();
		assertSame("promise.update should return 'this'", updateResult, promise);
		assertEquals(
			  "update callback was called during registration.",
			  0,
			  updateCallback1.onUpdateCalledWithUpdate.size()
		);
		assertFalse(
			  "done callback was called during registration.", doneCallback.onDoneWasCalled
		);
		assertFalse(
			  "fail callback was called during registration.", failCallback.onFailWasCalled
		);
		assertFalse(
			  "progress callback was called during registration.", progressCallback.onProgressWasCalled
		);

		AsyncPromiseUpdate<Object, Object, Object, Object> promise2 = new AsyncPromiseUpdate<Object, Object, Object, Object>(
			  dispatcher
		);
		promise2.startUpdateRegistration();
		MockUpdatingDeferredWithWait mockDeferred2 = new MockUpdatingDeferredWithWait(promise2);
		connectPromiseAndDeferred(promise2, mockDeferred2);
		promise2.update(updateCallback2);
		promise2.endUpdateRegistration();

		int nbUpdates = 10;
		mockDeferredWW.setCountDownLatch(nbUpdates);
		mockDeferred2.setCountDownLatch(nbUpdates);

		/* send updates */
		updateCallback1.delayms = 10;
		// The first promise's updates are sent after updateCallback1.delayms is set to 10, so they
		// are still in progress when the fail arrives 50 ms later.
		for (long l = 1; l <= nbUpdates; l++)
		{
			mockDeferredWW.update(l);
			mockDeferred2.update(l * 100L);
		}

		// we delay the fail, after allowing for some commands from updateCallback to finish
		Thread.sleep(50);

		Throwable exception = new Throwable();
		// Fails only the first promise.
		mockDeferredWW.failed(exception);

		mockDeferredWW.waitForData();
		mockDeferred2.waitForData();

		assertTrue(
			  "update callback was not called the right nb of times (promise1) (called "
					  + updateCallback1.onUpdateCalledWithUpdate.size()
					  + " times, expected > 0 and < nbUpdates(=" + nbUpdates +
					  ") as a fail cancels the updates)."
					  + " Either the registration or the trigerring of 'update' went wrong.",
			  updateCallback1.onUpdateCalledWithUpdate.size() > 0
			  && updateCallback1.onUpdateCalledWithUpdate.size() < nbUpdates
		);
		// The second promise must receive every one of its 10 updates despite the fail on the
		// first.
		assertEquals(
			  "update callback was not called the right nb of times (promise2). "
			  + "Either the registration or the trigerring of 'update' went wrong.",
			  nbUpdates, updateCallback2.onUpdateCalledWithUpdate.size()
		);

		String expected = "";
		String actual = "";
		for (int i = 0; i < updateCallback1.onUpdateCalledWithUpdate.size(); i++) {
			expected = expected + Long.toString(i + 1) + " ";
			actual = actual + updateCallback1.onUpdateCalledWithUpdate.get(i) + " ";
		}
		assertEquals(
			  "update callback called with wrong updates . Trigerring of 'update' went wrong (promise1).",
			  expected, actual
		);
		expected = "";
		actual = "";
		for (int i = 0; i < updateCallback2.onUpdateCalledWithUpdate.size(); i++) {
			expected = expected + Long.toString((i + 1) * 100) + " ";
			actual = actual + updateCallback2.onUpdateCalledWithUpdate.get(i) + " ";
		}
		assertEquals(
			  "update callback called with wrong updates . Trigerring of 'update' went wrong (promise2).",
			  expected, actual
		);
		assertTrue("fail callback was not called.", failCallback.onFailWasCalled);
		assertSame(
			  "fail received wrong exception", exception, failCallback.onFailCalledWithException
		);
		assertFalse("done callback was not called", doneCallback.onDoneWasCalled);
		assertFalse(
			  "progress callback was called during triggerDone.", progressCallback.onProgressWasCalled
		);
	}

	/**
	 * A slow update callback on one promise must not hold back another promise on the same
	 * dispatcher. The slow one must still get every update in order once it catches up.
	 */
	@Test
	public void testSendMultipleUpdatesSharedOnSeveralPromisesOneUpdateProcessingIsSlow()
	{
		MockUpdateCallback updateCallback1 = new MockUpdateCallback();
		MockUpdateCallback updateCallback2 = new MockUpdateCallback();
		MockDoneCallback doneCallback = new MockDoneCallback();
		MockFailCallback failCallback = new MockFailCallback();
		MockProgressCallback progressCallback = new MockProgressCallback();

		PromiseUpdate updateResult = promiseUpdate().then(
			  doneCallback, updateCallback1, failCallback, progressCallback
		);
		promiseUpdate().endUpdateRegistration();
		assertSame("promise.update should return 'this'", updateResult, promise);
		assertEquals(
			  "update callback was called during registration.",
			  0,
			  updateCallback1.onUpdateCalledWithUpdate.size()
		);
		assertFalse(
			  "done callback was called during registration.", doneCallback.onDoneWasCalled
		);
		assertFalse(
			  "fail callback was called during registration.", failCallback.onFailWasCalled
		);
		assertFalse(
			  "progress callback was called during registration.", progressCallback.onProgressWasCalled
		);

		AsyncPromiseUpdate<Object, Object, Object, Object> promise2 = new AsyncPromiseUpdate<Object, Object, Object, Object>(
			  dispatcher
		);
		// A distinct id for the second promise; the first promise has id "1" from setUp.
		promise2.id = "2";
		promise2.startUpdateRegistration();
		MockUpdatingDeferredWithWait mockDeferred2 = new MockUpdatingDeferredWithWait(promise2);
		connectPromiseAndDeferred(promise2, mockDeferred2);
		promise2.update(updateCallback2);
		promise2.endUpdateRegistration();

		int nbUpdates = 10;
		mockDeferredWW.setCountDownLatch(nbUpdates);
		mockDeferred2.setCountDownLatch(nbUpdates);

		/* send updates */
		updateCallback2.delayms = 500;
		// Sent after updateCallback2.delayms is set to 500, so the second promise's ten updates
		// need about 10 × 500 = 5000 ms in all.
		for (long l = 1; l <= nbUpdates; l++)
		{
			mockDeferredWW.update(l);
			mockDeferred2.update(l * 100L);
		}
		// Waits only for the fast promise: at most 2000 ms of latch wait plus 1000 ms of sleep.
		mockDeferredWW.waitForData();

		assertEquals(
			  "update callback was not called the right nb of times (promise1). "
			  + "Either the registration or the trigerring of 'update' went wrong.",
			  nbUpdates,
			  updateCallback1.onUpdateCalledWithUpdate.size()
		);
		// Within those roughly 3 s the slow callback is expected to have received some, but not
		// all 10, of its updates.
		assertTrue(
			  "slow update callback "
			  + " finished too early (promise2) (called "
					  + updateCallback2.onUpdateCalledWithUpdate.size()
					  + " times, expected > 0 and < nbUpdates(=" + nbUpdates +
					  ") as a fail cancels the updates). "
			  ,
			  updateCallback2.onUpdateCalledWithUpdate.size() > 0
			  && updateCallback2.onUpdateCalledWithUpdate.size() < nbUpdates
		);
		// delayms is set back to 0 before waiting for the second deferred.
		updateCallback2.delayms = 0;
		mockDeferred2.waitForData();
		// After waiting on the second deferred, all ten of its updates must have arrived.
		assertEquals(
			  "update callback was not called the right nb of times (promise2, waited the end). "
			  + "Either the registration or the trigerring of 'update' went wrong.",
			  nbUpdates, updateCallback2.onUpdateCalledWithUpdate.size()
		);

		String expected = "";
		String actual = "";
		for (int i = 0; i < updateCallback1.onUpdateCalledWithUpdate.size(); i++) {
			expected = expected + Long.toString(i + 1) + " ";
			actual = actual + updateCallback1.onUpdateCalledWithUpdate.get(i) + " ";
		}
		assertEquals(
			  "update callback called with wrong updates . Trigerring of 'update' went wrong (promise1).",
			  expected, actual
		);
		expected = "";
		actual = "";
		for (int i = 0; i < updateCallback2.onUpdateCalledWithUpdate.size(); i++) {
			expected = expected + Long.toString((i + 1) * 100) + " ";
			actual = actual + updateCallback2.onUpdateCalledWithUpdate.get(i) + " ";
		}
		assertEquals(
			  "update callback called with wrong updates . Trigerring of 'update' went wrong (promise2).",
			  expected, actual
		);
		assertFalse("done callback was not called", doneCallback.onDoneWasCalled);
		assertFalse(
			  "fail callback was called.", failCallback.onFailWasCalled
		);
		assertFalse(
			  "progress callback was called during triggerDone.", progressCallback.onProgressWasCalled
		);
	}

	/**
	 * 100 promises, each fed 100 updates by its own thread at the same time through one
	 * dispatcher. Every callback must receive exactly 1..100 in order.
	 */
	@Test
	public void testAsynUpdatesShortStressTest() throws InterruptedException
	{
		int nbPromises = 100;
		int nbUpdates = 100;
		List<AsyncPromiseUpdate<Object, Object, Object, Object>> promises = new ArrayList<>();
		MockUpdatingDeferredWithWait[] mockDeferreds = new MockUpdatingDeferredWithWait[nbPromises];
		MockUpdateCallback[] updateCallbacks = new MockUpdateCallback[nbPromises];
		Thread[] tasks = new Thread[nbPromises];

		for (int i = 0; i < nbPromises; i++)
		{
			AsyncPromiseUpdate<Object, Object, Object, Object> promise = new AsyncPromiseUpdate<Object, Object, Object, Object>(
				  dispatcher
			);
			promises.add(promise);
			// Ids run from "1" to "100".
			promise.id = "" + (i + 1);
			promise.startUpdateRegistration();
			mockDeferreds[i] = new MockUpdatingDeferredWithWait(promise);
			// Latch of 100 with no post-latch sleep, so waitForData returns as soon as the mock
			// has seen all 100 updates.
			mockDeferreds[i].setCountDownLatch(nbUpdates, 0);
			connectPromiseAndDeferred(promise, mockDeferreds[i]);
			updateCallbacks[i] = new MockUpdateCallback();

			promise.update(updateCallbacks[i]);
			promise.endUpdateRegistration();

			// Receives its mock through the constructor, so each thread drives only its own
			// deferred.
			class UpdateTask implements Runnable {
				MockUpdatingDeferredWithWait mockDeferred;

				public UpdateTask(MockUpdatingDeferredWithWait mockDeferred) {
					this.mockDeferred = mockDeferred;
				}

				@Override
				public void run()
				{
					// Sends 1 to 100, matching nbUpdates.
					for (long l = 1; l <= 100; l++)
					{
						mockDeferred.update(l);
					}
				}
			};

			tasks[i] = new Thread(new UpdateTask(mockDeferreds[i]));
		}

		// All threads are started before any join, so the promises are fed concurrently.
		for (int i = 0; i < nbPromises; i++)
		{
			tasks[i].start();
		}
		// Joining means every trigger has been issued; since triggers do not block in latch mode,
		// deliveries may still be pending.
		for (int i = 0; i < nbPromises; i++)
		{
			tasks[i].join();
		}

		// Each wait ends as soon as that mock's latch reaches zero, or after 2 s.
		for (int i = 0; i < nbPromises; i++)
		{
			mockDeferreds[i].waitForData();
		}
		// With waitAfterLatch at 0, the latch reaching zero only shows the mock's own callback saw
		// every update. The 200 ms sleep gives updateCallbacks time to finish.
		Thread.sleep(200);

		for (int i = 0; i < nbPromises; i++)
		{
			// The int size widens to long, so this compares as assertEquals(long, long) against
			// 100.
			assertEquals(
				  "Promise " + (i + 1)
				  + ": update callback was not called the right nb of times. ",
				  100L,
				  updateCallbacks[i].onUpdateCalledWithUpdate.size()
			);
			// Same prefix check as the other tests: exactly "1 2 ... 100 " in send order for each
			// promise.
			String expected = "";
			String actual = "";
			for (int j = 0; j < updateCallbacks[i].onUpdateCalledWithUpdate.size(); j++) {
				expected = expected + Long.toString(j + 1) + " ";
				actual = actual + updateCallbacks[i].onUpdateCalledWithUpdate.get(j) + " ";
			}
			assertEquals(
				  "update callback called with wrong updates . "
				  + "Trigerring of 'update' went wrong (promise "
				  + i + ").",
				  expected, actual);
		}

	}
}
