/*
 * Exercises DefaultPromiseUpdate, a promise that carries a stream of update values to update
 * callbacks alongside the usual done, fail and progress outcomes. Each test gets a fresh promise
 * from setUp and drives it through a MockUpdatingDeferredObject with update, finished, failed or
 * madeProgress. It then checks by identity (assertSame) which mock callback recorded which value.
 * Together the tests fix the rules: one update callback may be registered directly, but a second
 * needs a window opened by startUpdateRegistration and closed by endUpdateRegistration, and
 * registering after the window closes throws IllegalStateException. Updates fired before a
 * callback registers are replayed to it in firing order, and updates fired after done are dropped.
 */
package com.evtator.support.promise.test;

import com.evtator.support.promise.PromiseUpdate;
import com.evtator.support.promise.impl.DefaultPromiseUpdate;

import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Extends DefaultPromiseTest to reuse its promise and mockDeferred fields and its
 * connectPromiseAndDeferred helper. Under JUnit 4 the inherited test methods also run here,
 * against the DefaultPromiseUpdate built by the overriding setUp below.
 */
public class DefaultPromiseUpdateTest extends DefaultPromiseTest {
    
    /**
     * Casts the shared promise field to its concrete type so that the update-specific calls
     * (update, startUpdateRegistration, endUpdateRegistration and the then overloads taking an
     * update callback) can be reached. The cast cannot fail inside a test, because setUp assigns a
     * DefaultPromiseUpdate before each one.
     */
    DefaultPromiseUpdate<Object, Object, Object, Object> promiseUpdate() {
        return (DefaultPromiseUpdate<Object, Object, Object, Object>) promise;
    }

    /**
     * Replaces the parent's fixture: JUnit runs only this override, so every test in both classes
     * starts from an update-capable promise with no callbacks and no recorded updates.
     */
    @Override
    @Before
    public void setUp() {
        // The promise must exist first because the mock deferred receives it in its constructor.
        promise = new DefaultPromiseUpdate<>();
        // mockDeferred's declared type has finished, failed and madeProgress but not update, which
        // is why tests cast it back to MockUpdatingDeferredObject before firing an update.
        mockDeferred = new MockUpdatingDeferredObject(promiseUpdate());
        // Links the pair so that triggers fired on mockDeferred reach the callbacks registered on
        // promise; every assertion below depends on this link.
        this.connectPromiseAndDeferred(promise, mockDeferred);
    }

    /**
     * Covers the plain order: register first, then fire. It checks that nothing fires at
     * registration and that a single update arrives exactly once.
     */
    @Test
    public void testUpdateCallbackRegistrationAndUpdateTrigger() {
        MockUpdateCallback updateCallback = new MockUpdateCallback();
        Object updates = new Object();
        
        // A lone update callback needs no startUpdateRegistration; only a second registration
        // outside a window is rejected, as
        // testTwoUpdateCallbackRegistrationWithNoStartRegistration shows.
        PromiseUpdate result = promiseUpdate().update(updateCallback);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        Assert.assertEquals("callback was called during registration.", 0, updateCallback.onUpdateCalledWithUpdate.size());   
        
        ((MockUpdatingDeferredObject)mockDeferred).update(updates);
        // A count of exactly 1 shows one delivery per update, and the assertSame below shows the
        // very object passed to update reaches the callback, not a copy or wrapper.
        Assert.assertEquals("callback was not called. Either the registration or the trigerring of 'update' went wrong.", 1, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertSame("callback called with wrong data. Trigerring of 'update' went wrong.", updates, updateCallback.onUpdateCalledWithUpdate.get(0));
    }
    
    /**
     * Covers the reverse order: the update fires while no callback exists, so the promise must
     * keep it. The callback receives it during the update(...) call, because the assertions run
     * right after registration with no further trigger.
     */
    @Test
    public void testUpdateCallbackRegistrationSlowerThanUpdateTrigger() {
        Object updates = new Object();
        ((MockUpdatingDeferredObject)mockDeferred).update(updates);
        
        MockUpdateCallback updateCallback = new MockUpdateCallback();
        
        PromiseUpdate result = promiseUpdate().update(updateCallback);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        Assert.assertEquals("callback was not called. Either the registration or the trigerring of 'update' went wrong.", 1, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertSame("callback called with wrong data. Trigerring of 'update' went wrong.", updates, updateCallback.onUpdateCalledWithUpdate.get(0));
    }
    
    /**
     * Even after the deferred has finished, a late update callback still receives the update fired
     * before done, so finishing does not clear the update history. The size of 1 also shows that
     * the done value is not replayed as an update.
     */
    @Test
    public void testUpdateCallbackRegistrationSlowerThanUpdateTriggerAndDoneTrigger() {
        Object updates = new Object();
        ((MockUpdatingDeferredObject)mockDeferred).update(updates);
        mockDeferred.finished(new Object());

        MockUpdateCallback updateCallback = new MockUpdateCallback();
        
        PromiseUpdate result = promiseUpdate().update(updateCallback);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        Assert.assertEquals("callback was not called. Either the registration or the trigerring of 'update' went wrong.", 1, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertSame("callback called with wrong data. Trigerring of 'update' went wrong.", updates, updateCallback.onUpdateCalledWithUpdate.get(0));
    }
    
    /**
     * Same as the done case but with failure: failing the deferred keeps earlier updates available
     * for replay to a callback registered afterwards.
     */
    @Test
    public void testUpdateCallbackRegistrationSlowerThanUpdateTriggerAndFailTrigger() {
        Object updates = new Object();
        ((MockUpdatingDeferredObject)mockDeferred).update(updates);
        mockDeferred.failed(new Throwable());

        MockUpdateCallback updateCallback = new MockUpdateCallback();
        
        PromiseUpdate result = promiseUpdate().update(updateCallback);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        Assert.assertEquals("callback was not called. Either the registration or the trigerring of 'update' went wrong.", 1, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertSame("callback called with wrong data. Trigerring of 'update' went wrong.", updates, updateCallback.onUpdateCalledWithUpdate.get(0));
    }
    
    /**
     * Two callbacks registered inside a window both stay silent until an update fires, then each
     * receives the same object exactly once.
     */
    @Test
    public void testTwoUpdateCallbackRegistrationAndUpdateTrigger() {
        MockUpdateCallback updateCallback1 = new MockUpdateCallback();
        MockUpdateCallback updateCallback2 = new MockUpdateCallback();
        Object updates = new Object();
        
        // Opening the window is what allows more than one update callback; without it the second
        // update(...) would throw IllegalStateException.
        promiseUpdate().startUpdateRegistration();
        PromiseUpdate result  = promiseUpdate().update(updateCallback1);
        
        Assert.assertSame("promise.update should return 'this' (registration of callback1)", result, promise);
        Assert.assertEquals("callback1 was called during registration.", 0, updateCallback1.onUpdateCalledWithUpdate.size());   
        
        result  = promiseUpdate().update(updateCallback2);
        
        Assert.assertSame("promise.update should return 'this' (registration of callback2)", result, promise);
        Assert.assertEquals("callback2 was called during registration.", 0, updateCallback2.onUpdateCalledWithUpdate.size());   
        
        // Closing the window ends registration; the update fired next must still reach both
        // callbacks registered inside it.
        promiseUpdate().endUpdateRegistration();
        
        ((MockUpdatingDeferredObject)mockDeferred).update(updates);
        Assert.assertEquals("callback1 was not called. Either the registration or the trigerring of 'update' went wrong.", 1, updateCallback1.onUpdateCalledWithUpdate.size());
        Assert.assertSame("callback1 called with wrong data. Trigerring of 'update' went wrong.", updates, updateCallback1.onUpdateCalledWithUpdate.get(0));
        Assert.assertEquals("callback2 was not called. Either the registration or the trigerring of 'update' went wrong.", 1, updateCallback2.onUpdateCalledWithUpdate.size());
        Assert.assertSame("callback2 called with wrong data. Trigerring of 'update' went wrong.", updates, updateCallback2.onUpdateCalledWithUpdate.get(0));
    }
    
    /**
     * Mixes live delivery and replay within one window. The first callback sees updates1 live, the
     * second joins after updates1 and gets it replayed, and then both see updates2 live.
     */
    @Test
    public void testFirstUpdateCallbackRegistrationOnTimeSecondSlowerThanUpdateTrigger() {
        MockUpdateCallback updateCallbackOnTime = new MockUpdateCallback();
        MockUpdateCallback updateCallbackLate = new MockUpdateCallback();
        Object updates1 = new Object();
        Object updates2 = new Object();
        
        promiseUpdate().startUpdateRegistration();
        PromiseUpdate result  = promiseUpdate().update(updateCallbackOnTime);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        Assert.assertEquals("1st callback was called during registration.", 0, updateCallbackOnTime.onUpdateCalledWithUpdate.size());   
    
        ((MockUpdatingDeferredObject)mockDeferred).update(updates1);
        Assert.assertEquals("1st callback was not called. Either the registration or the trigerring of 'update' went wrong.", 1, updateCallbackOnTime.onUpdateCalledWithUpdate.size());
        Assert.assertSame("1st callback called with wrong data. Trigerring of 'update' went wrong.", updates1, updateCallbackOnTime.onUpdateCalledWithUpdate.get(0));
        // The recorded list is replaced so that later size checks count only calls made after this
        // point; the same reset is done for each callback before every new phase.
        updateCallbackOnTime.onUpdateCalledWithUpdate = new ArrayList<Object>();
        
        // This callback joins after updates1 has already fired, so it can only learn of it through
        // replay.
        result  = promiseUpdate().update(updateCallbackLate);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        
        promiseUpdate().endUpdateRegistration();
        
        // Adding a new callback must not notify existing ones again: replay goes only to the
        // newcomer, so the on-time callback's fresh list stays empty.
        Assert.assertEquals("1st  callback called when 2nd registered.", 0, updateCallbackOnTime.onUpdateCalledWithUpdate.size());
        // By the time the window is closed, the late callback has received exactly updates1 from
        // the history.
        Assert.assertEquals("2nd callback was not called. Either the registration or the trigerring of 'update' went wrong.", 1, updateCallbackLate.onUpdateCalledWithUpdate.size());
        Assert.assertSame("1nd callback called with wrong data. Trigerring of 'update' went wrong.", updates1, updateCallbackLate.onUpdateCalledWithUpdate.get(0));
        updateCallbackLate.onUpdateCalledWithUpdate = new ArrayList<Object>();
        
        ((MockUpdatingDeferredObject)mockDeferred).update(updates2);
        
        // After the window closes, updates2 reaches both callbacks live, one call each, showing
        // that the replayed callback is fully subscribed afterwards.
        Assert.assertEquals("1st callback was not called on 2nd update: trigerring of 'update' went wrong.", 1, updateCallbackOnTime.onUpdateCalledWithUpdate.size());
        Assert.assertSame("1nd callback called with wrong data on 2nd update. Trigerring of 'update' went wrong.", updates2, updateCallbackOnTime.onUpdateCalledWithUpdate.get(0));
        Assert.assertEquals("2nd callback was not called on 2nd update: trigerring of 'update' went wrong.", 1, updateCallbackLate.onUpdateCalledWithUpdate.size());
        Assert.assertSame("2nd callback called with wrong data on 2nd update. Trigerring of 'update' went wrong.", updates2, updateCallbackLate.onUpdateCalledWithUpdate.get(0));
    }
    
    /**
     * Checks that replay covers the whole history in order. updates1 fires before any
     * registration, updates2 fires after the first callback joins, and the second callback,
     * joining last, must receive both.
     */
    @Test
    public void testTwoUpdateCallbackRegistrationsBothSlowWithUpdateTriggersInBetween() {
        MockUpdateCallback updateCallbackOnTime = new MockUpdateCallback();
        MockUpdateCallback updateCallbackLate = new MockUpdateCallback();
        Object updates1 = new Object();
        Object updates2 = new Object();
        
        ((MockUpdatingDeferredObject)mockDeferred).update(updates1);
        
        // The window is opened only after updates1 has fired, so the history already holds one
        // value when registration begins.
        promiseUpdate().startUpdateRegistration();
        PromiseUpdate result  = promiseUpdate().update(updateCallbackOnTime);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        // The first callback gets updates1 by replay during its own update(...) call, since no
        // trigger happens between registering and this check.
        Assert.assertEquals("1st callback was not called. Either the registration or the trigerring of 'update' went wrong.", 1, updateCallbackOnTime.onUpdateCalledWithUpdate.size());
        Assert.assertSame("1st callback called with wrong data. Trigerring of 'update' went wrong.", updates1, updateCallbackOnTime.onUpdateCalledWithUpdate.get(0));
        updateCallbackOnTime.onUpdateCalledWithUpdate = new ArrayList<Object>();
        
        ((MockUpdatingDeferredObject)mockDeferred).update(updates2);
        // updates2 is delivered live to the registered callback and is also added to the history
        // that later registrants will see.
        Assert.assertEquals("1st callback was not called on 2nd update: trigerring of 'update' went wrong.", 1, updateCallbackOnTime.onUpdateCalledWithUpdate.size());
        Assert.assertSame("1st callback called with wrong data on 2nd update. Trigerring of 'update' went wrong.", updates2, updateCallbackOnTime.onUpdateCalledWithUpdate.get(0));
        updateCallbackOnTime.onUpdateCalledWithUpdate = new ArrayList<Object>();
        
        result = promiseUpdate().update(updateCallbackLate);
        Assert.assertSame("promise.update should return 'this'", result, promise);
        promiseUpdate().endUpdateRegistration();
        
        Assert.assertEquals("1st  callback called when 2nd registered.", 0, updateCallbackOnTime.onUpdateCalledWithUpdate.size());
        // Worked case: the history holds [updates1, updates2], so the late callback records 2
        // calls, with get(0) == updates1 and get(1) == updates2, in firing order.
        Assert.assertEquals("2nd callback was not called the correct number of times. Either the registration or the trigerring of 'update' went wrong.", 2, updateCallbackLate.onUpdateCalledWithUpdate.size());
        Assert.assertSame("2nd callback called with wrong data for 1st update. Trigerring of 'update' went wrong.", updates1, updateCallbackLate.onUpdateCalledWithUpdate.get(0));
        Assert.assertSame("2nd callback called with wrong data for 2nd update. Trigerring of 'update' went wrong.", updates2, updateCallbackLate.onUpdateCalledWithUpdate.get(1));
    }

    /**
     * After a window has been opened and closed, even the first update callback ever registered is
     * rejected with IllegalStateException.
     */
    @Test(expected = IllegalStateException.class)
    public void testStartRegistrationThenRegistrationDoneThenUpdateCallbackRegistration() {
        promiseUpdate().startUpdateRegistration();
        promiseUpdate().endUpdateRegistration();
        MockUpdateCallback updateCallback = new MockUpdateCallback();
        promiseUpdate().update(updateCallback);
    }

    /**
     * Without a window, the first registration succeeds and the second must throw
     * IllegalStateException.
     */
    @Test(expected = IllegalStateException.class)
    public void testTwoUpdateCallbackRegistrationWithNoStartRegistration() {
        MockUpdateCallback updateCallback = new MockUpdateCallback();
        
        PromiseUpdate result = null;
        // The try/catch turns any exception from the first registration into a test failure, so
        // the expected IllegalStateException can only come from the second update(...) call at the
        // end.
        try {
            result = promiseUpdate().update(updateCallback);
        } catch (Exception e) {
            Assert.fail("Exception raised during registration of first callback: " + e.getMessage());
        }
        Assert.assertSame("promise.update should return 'this' (registration of callback1)", result, promise);
        Assert.assertEquals("callback1 was called during registration.", 0, updateCallback.onUpdateCalledWithUpdate.size());   

        // Second registration with no window open: this is the call expected to throw.
        promiseUpdate().update(new MockUpdateCallback());
    }

    /**
     * Once the deferred has finished, update callbacks are neither triggered by done itself nor by
     * any later update.
     */
    @Test
    public void testTriggerUpdateAfterTriggerDone() {
        MockUpdateCallback updateCallback = new MockUpdateCallback();
        
        PromiseUpdate result  = promiseUpdate().update(updateCallback);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        Assert.assertEquals("callback was called during registration.", 0, updateCallback.onUpdateCalledWithUpdate.size());   
        
        // Finishing the deferred must not invoke update callbacks, which only receive update
        // values.
        mockDeferred.finished(new Object());
        Assert.assertEquals("callback was called during triggerDone.", 0, updateCallback.onUpdateCalledWithUpdate.size());

        ((MockUpdatingDeferredObject)mockDeferred).update(new Object());
        Assert.assertEquals("callback was called during triggerUpdate while triggerDone had been fired.", 0, updateCallback.onUpdateCalledWithUpdate.size());
    }
    
    /**
     * The two-argument then registers a done callback and an update callback in one call and
     * returns the same promise. A done trigger then reaches only the done callback, carrying the
     * identical data object.
     */
    @Test
    public void testThenWithDoneCallbackAndUpdateCallbackAndDoneTrigger() {
        MockUpdateCallback updateCallback = new MockUpdateCallback();
        MockDoneCallback doneCallback = new MockDoneCallback();
        Object data = new Object();
        
        // The result is held as a raw PromiseUpdate and only compared by identity, which is why
        // the raw-type warning is suppressed on this declaration.
        @SuppressWarnings("rawtypes")
        PromiseUpdate result = promiseUpdate().then(doneCallback, updateCallback);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        Assert.assertEquals("update callback was called during registration.", 0, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertFalse("done callback was called during registration.", doneCallback.onDoneWasCalled);
        
        mockDeferred.finished(data);
        Assert.assertEquals("update callback was called during triggerDone.", 0, updateCallback.onUpdateCalledWithUpdate.size());

        Assert.assertTrue("done callback was not called. Either the registration or the trigerring of 'done' went wrong.", doneCallback.onDoneWasCalled);
        Assert.assertSame("done callback called with wrong data. Trigerring of 'done' went wrong.", data, doneCallback.onDoneCalledWithResult);
    }
    
    /**
     * With the same two-argument then, an update trigger reaches only the update callback, once
     * and with the identical object, and leaves the done callback untouched.
     */
    @Test
    public void testThenWithDoneCallbackAndUpdateCallbackAndUpdateTrigger() {
        MockUpdateCallback updateCallback = new MockUpdateCallback();
        MockDoneCallback doneCallback = new MockDoneCallback();
        Object updates = new Object();
        
        @SuppressWarnings("rawtypes")
        PromiseUpdate result = promiseUpdate().then(doneCallback, updateCallback);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        Assert.assertEquals("update callback was called during registration.", 0, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertFalse("done callback was called during registration.", doneCallback.onDoneWasCalled);
        
        ((MockUpdatingDeferredObject)mockDeferred).update(updates);
        Assert.assertEquals("update callback was not called. Either the registration or the trigerring of 'update' went wrong.", 1, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertSame("update callback called with wrong data. Trigerring of 'update' went wrong.", updates, updateCallback.onUpdateCalledWithUpdate.get(0));
        Assert.assertFalse("done callback was called during triggerUpdate", doneCallback.onDoneWasCalled);
    }
    
    /**
     * The three-argument then adds a fail callback. A done trigger still goes only to the done
     * callback, and neither the fail nor the update callback is called.
     */
    @Test
    public void testThenWithDoneCallbackAndUpdateCallbackAndFailCallbackAndDoneTrigger() {
        MockUpdateCallback updateCallback = new MockUpdateCallback();
        MockDoneCallback doneCallback = new MockDoneCallback();
        MockFailCallback failCallback = new MockFailCallback();
        Object data = new Object();
        
        @SuppressWarnings("rawtypes")
        PromiseUpdate result = promiseUpdate().then(doneCallback, updateCallback, failCallback);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        Assert.assertEquals("update callback was called during registration.", 0, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertFalse("done callback was called during registration.", doneCallback.onDoneWasCalled);
        Assert.assertFalse("fail callback was called during registration.", failCallback.onFailWasCalled);
        
        mockDeferred.finished(data);
        Assert.assertEquals("update callback was called during triggerDone.", 0, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertFalse("fail callback was called during triggerUpdate.", failCallback.onFailWasCalled);
        Assert.assertTrue("done callback was not called. Either the registration or the trigerring of 'done' went wrong.", doneCallback.onDoneWasCalled);
        Assert.assertSame("done callback called with wrong data. Trigerring of 'done' went wrong.", data, doneCallback.onDoneCalledWithResult);
    }
    
    /**
     * Three-argument form with an update trigger: only the update callback records a call; done
     * and fail stay false.
     */
    @Test
    public void testThenWithDoneCallbackAndUpdateCallbackAndFailCallbackAndUpdateTrigger() {
        MockUpdateCallback updateCallback = new MockUpdateCallback();
        MockDoneCallback doneCallback = new MockDoneCallback();
        MockFailCallback failCallback = new MockFailCallback();
        Object updates = new Object();
        
        @SuppressWarnings("rawtypes")
        PromiseUpdate result = promiseUpdate().then(doneCallback, updateCallback, failCallback);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        Assert.assertEquals("update callback was called during registration.", 0, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertFalse("done callback was called during registration.", doneCallback.onDoneWasCalled);
        Assert.assertFalse("fail callback was called during registration.", failCallback.onFailWasCalled);
        
        ((MockUpdatingDeferredObject)mockDeferred).update(updates);
        Assert.assertEquals("update callback was not called. Either the registration or the trigerring of 'update' went wrong.", 1, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertSame("update callback called with wrong data. Trigerring of 'update' went wrong.", updates, updateCallback.onUpdateCalledWithUpdate.get(0));
        
        Assert.assertFalse("done callback was called during triggerUpdate", doneCallback.onDoneWasCalled);
        Assert.assertFalse("fail callback was called during triggerUpdate.", failCallback.onFailWasCalled);
    }
    
    /**
     * Three-argument form with a fail trigger: the fail callback receives the identical Throwable,
     * while the done and update callbacks stay silent.
     */
    @Test
    public void testThenWithDoneCallbackAndUpdateCallbackAndFailCallbackAndFailTrigger() {
        MockUpdateCallback updateCallback = new MockUpdateCallback();
        MockDoneCallback doneCallback = new MockDoneCallback();
        MockFailCallback failCallback = new MockFailCallback();
        Throwable exception = new Throwable();
        
        @SuppressWarnings("rawtypes")
        PromiseUpdate result = promiseUpdate().then(doneCallback, updateCallback, failCallback);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        Assert.assertEquals("update callback was called during registration.", 0, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertFalse("done callback was called during registration.", doneCallback.onDoneWasCalled);
        Assert.assertFalse("fail callback was called during registration.", failCallback.onFailWasCalled);
        
        mockDeferred.failed(exception);
        Assert.assertTrue("callback was not called. Either the registration or the trigerring of 'fail' went wrong.", failCallback.onFailWasCalled);
        Assert.assertSame("callback called with wrong data. Trigerring of 'fail' went wrong.", exception, failCallback.onFailCalledWithException);
        Assert.assertFalse("done callback was called during trigger fail.", doneCallback.onDoneWasCalled);
        Assert.assertEquals("update callback was called during triggerDone.", 0, updateCallback.onUpdateCalledWithUpdate.size());
    }
    
    /**
     * The four-argument then adds a progress callback. A done trigger reaches only the done
     * callback; update, fail and progress stay silent.
     */
    @Test
    public void testThenWithDoneCallbackAndUpdateCallbackAndFailCallbackAndProgressCallbackAndDoneTrigger() {
        MockUpdateCallback updateCallback = new MockUpdateCallback();
        MockDoneCallback doneCallback = new MockDoneCallback();
        MockFailCallback failCallback = new MockFailCallback();
        MockProgressCallback progressCallback = new MockProgressCallback();
        Object data = new Object();
        
        @SuppressWarnings("rawtypes")
        PromiseUpdate result = promiseUpdate().then(doneCallback, updateCallback, failCallback, progressCallback);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        Assert.assertEquals("update callback was called during registration.", 0, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertFalse("done callback was called during registration.", doneCallback.onDoneWasCalled);
        Assert.assertFalse("fail callback was called during registration.", failCallback.onFailWasCalled);
        Assert.assertFalse("progress callback was called during registration.", progressCallback.onProgressWasCalled);

        mockDeferred.finished(data);
        Assert.assertEquals("update callback was called during triggerDone.", 0, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertFalse("fail callback was called during triggerUpdate.", failCallback.onFailWasCalled);
        Assert.assertTrue("done callback was not called. Either the registration or the trigerring of 'done' went wrong.", doneCallback.onDoneWasCalled);
        Assert.assertSame("done callback called with wrong data. Trigerring of 'done' went wrong.", data, doneCallback.onDoneCalledWithResult);
        Assert.assertFalse("progress callback was called during triggerDone.", progressCallback.onProgressWasCalled);
    }
    
    /**
     * Four-argument form with an update trigger: only the update callback fires, so update values
     * never leak into the progress channel.
     */
    @Test
    public void testThenWithDoneCallbackAndUpdateCallbackAndFailCallbackAndProgressCallbackAndUpdateTrigger() {
        MockUpdateCallback updateCallback = new MockUpdateCallback();
        MockDoneCallback doneCallback = new MockDoneCallback();
        MockFailCallback failCallback = new MockFailCallback();
        MockProgressCallback progressCallback = new MockProgressCallback();
        Object updates = new Object();
        
        @SuppressWarnings("rawtypes")
        PromiseUpdate result = promiseUpdate().then(doneCallback, updateCallback, failCallback, progressCallback);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        Assert.assertEquals("update callback was called during registration.", 0, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertFalse("done callback was called during registration.", doneCallback.onDoneWasCalled);
        Assert.assertFalse("fail callback was called during registration.", failCallback.onFailWasCalled);
        Assert.assertFalse("progress callback was called during registration.", progressCallback.onProgressWasCalled);

        ((MockUpdatingDeferredObject)mockDeferred).update(updates);
        Assert.assertEquals("update callback was not called. Either the registration or the trigerring of 'update' went wrong.", 1, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertSame("update callback called with wrong data. Trigerring of 'update' went wrong.", updates, updateCallback.onUpdateCalledWithUpdate.get(0));
        
        Assert.assertFalse("done callback was called during triggerUpdate", doneCallback.onDoneWasCalled);
        Assert.assertFalse("fail callback was called during triggerUpdate.", failCallback.onFailWasCalled);
        Assert.assertFalse("progress callback was called during triggerDone.", progressCallback.onProgressWasCalled);
    }
    
    /**
     * Four-argument form with a fail trigger: only the fail callback fires, with the same
     * Throwable that was passed to failed.
     */
    @Test
    public void testThenWithDoneCallbackAndUpdateCallbackAndFailCallbackAndProgressCallbackAndFailTrigger() {
        MockUpdateCallback updateCallback = new MockUpdateCallback();
        MockDoneCallback doneCallback = new MockDoneCallback();
        MockFailCallback failCallback = new MockFailCallback();
        MockProgressCallback progressCallback = new MockProgressCallback();
        Throwable exception = new Throwable();
        
        @SuppressWarnings("rawtypes")
        PromiseUpdate result = promiseUpdate().then(doneCallback, updateCallback, failCallback, progressCallback);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        Assert.assertEquals("update callback was called during registration.", 0, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertFalse("done callback was called during registration.", doneCallback.onDoneWasCalled);
        Assert.assertFalse("fail callback was called during registration.", failCallback.onFailWasCalled);
        Assert.assertFalse("progress callback was called during registration.", progressCallback.onProgressWasCalled);
        
        mockDeferred.failed(exception);
        Assert.assertTrue("callback was not called. Either the registration or the trigerring of 'fail' went wrong.", failCallback.onFailWasCalled);
        Assert.assertSame("callback called with wrong data. Trigerring of 'fail' went wrong.", exception, failCallback.onFailCalledWithException);
        Assert.assertFalse("done callback was called during trigger fail.", doneCallback.onDoneWasCalled);
        Assert.assertEquals("update callback was called during triggerDone.", 0, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertFalse("progress callback was called during triggerDone.", progressCallback.onProgressWasCalled);
    }
    
    /**
     * Four-argument form with a progress trigger: madeProgress reaches only the progress callback,
     * with the identical object. This shows progress and update are separate channels, even though
     * both can fire before the promise settles.
     */
    @Test
    public void testThenWithDoneCallbackAndUpdateCallbackAndFailCallbackAndProgressCallbackAndProgressTrigger() {
        MockUpdateCallback updateCallback = new MockUpdateCallback();
        MockDoneCallback doneCallback = new MockDoneCallback();
        MockFailCallback failCallback = new MockFailCallback();
        MockProgressCallback progressCallback = new MockProgressCallback();
        Object progress = new Object();
        
        @SuppressWarnings("rawtypes")
        PromiseUpdate result = promiseUpdate().then(doneCallback, updateCallback, failCallback, progressCallback);
        
        Assert.assertSame("promise.update should return 'this'", result, promise);
        Assert.assertEquals("update callback was called during registration.", 0, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertFalse("done callback was called during registration.", doneCallback.onDoneWasCalled);
        Assert.assertFalse("fail callback was called during registration.", failCallback.onFailWasCalled);
        Assert.assertFalse("progress callback was called during registration.", progressCallback.onProgressWasCalled);
        
        mockDeferred.madeProgress(progress);
        Assert.assertTrue("callback was not called. Either the registration or the trigerring of 'progress' went wrong.", progressCallback.onProgressWasCalled);
        Assert.assertSame("callback called with wrong data. Trigerring of 'progress' went wrong.", progress, progressCallback.onProgressCalledWithProgress);
        Assert.assertFalse("done callback was called during trigger fail.", doneCallback.onDoneWasCalled);
        Assert.assertEquals("update callback was called during triggerDone.", 0, updateCallback.onUpdateCalledWithUpdate.size());
        Assert.assertFalse("fail callback was called during triggerProgress.", failCallback.onFailWasCalled);
    }

}
