package com.evtator.support.promise.test;

import com.evtator.support.promise.Deferred.State;
import com.evtator.support.promise.impl.DefaultDeferred;
import com.evtator.support.promise.impl.DefaultPromise;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

/**
 * Unittests for DefaultDeferred
 */
public class DefaultDeferredTest {
    
    DefaultDeferred<Object, Object> deferred;
    MockPromiseObject mockPromise;

    /**
     * Creates a new DefaultDeferred using a MockPromise.
     */
    @Before
    public void setUp() {
        // A new mock and a new deferred are built before every test, so recorded trigger calls and
        // states never leak between tests.
        mockPromise = new MockPromiseObject();
        // This constructor must register the deferred with the given promise.
        // testConstructorWithPromise checks that link in both directions.
        deferred = new DefaultDeferred<Object, Object>(mockPromise);
    }
    
    /**
     * Tests that the default constructor works.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void testDefaultConstructor() {
        // This replaces the deferred built in setUp with one that creates its own DefaultPromise.
        // mockPromise plays no part in this test.
        deferred = new DefaultDeferred<Object, Object>();
        assertNotNull("DefaultDeferred should create a DefaultPromise", deferred.promise());
        
        // force DefaultPromise to allow fetching field value even if its not accessible. 
        //   This allows to assert that the promise is linked to the correct instance of Deferred.
        try {
            // This looks the field up by its declared name in DefaultPromise, so renaming that
            // field breaks this test at runtime, not at compile time. The field is not accessible
            // from here, which is why setAccessible is needed before reading it.
            Field f = DefaultPromise.class.getDeclaredField("deferred");
            boolean wasAccessible = f.isAccessible();
            f.setAccessible(true);
            assertSame("DefaultDeferred did not link the DefaultPromise properly: Promise.Deferred is not correct.",
                       f.get(deferred.promise()), deferred);
            // This puts the accessibility flag back as it was. It is skipped if assertSame throws,
            // but the Field object comes from a fresh lookup and is not shared.
            f.setAccessible(wasAccessible);
        }
        catch (Exception e) {
            // Only reflection problems end up here. The AssertionError from assertSame is an
            // Error, not an Exception, so a wrong link still fails the test with its own message
            // rather than this one.
            fail("MockPromiseObject.getDeferred: could not fetch protected field 'deferred'. Further tests might fail. Raised " + e);
        }
    }

    /**
     * Tests that the constructor taking a promise works.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void testConstructorWithPromise() {
        // The deferred must hand back the promise it was given, not a wrapper or a new instance.
        assertSame("DefaultDeferred did not link the DefaultPromise properly: Deferred.Promise is not correct.", 
                mockPromise, deferred.promise());
        // This checks the reverse link: the mock must have been told which deferred owns it.
        assertSame("DefaultDeferred did not link the DefaultPromise properly: Promise.Deferred is not correct.",
                deferred, mockPromise.getDeferred());
    }
    
    /**
     * Tests the state transition from creation to done.
     */
    @Test
    public void testGetStateCreationThenDone() {
        assertEquals("promise.getState returned wrong value on creation of a Deferred", State.PENDING, deferred.getState());
        assertTrue("isPending should return true on creation of a Deferred", deferred.isPending());
        assertFalse("isCancelled should return false on creation of a Deferred", deferred.isCancelled());
        assertFalse("isDone should return false on creation of a Deferred", deferred.isDone());
        assertFalse("isFailed should return false on creation of a Deferred", deferred.isFailed());
        
        // After finished, exactly one of the four state predicates is true, and it is isDone.
        deferred.finished(new Object());
        assertEquals("deferred.getState returned wrong value after a finished", State.DONE, deferred.getState());
        assertFalse("isPending should return false after a finished", deferred.isPending());
        assertFalse("isCancelled should return false after a finished", deferred.isCancelled());
        assertTrue("isDone should return true after a finished", deferred.isDone());
        assertFalse("isFailed should return false after a finished", deferred.isFailed());
    }
    
    /**
     * Tests the state transition from creation to failed.
     */
    @Test
    public void testGetStateCreationThenFail() {
        assertEquals("promise.getState returned wrong value on creation of a Deferred", State.PENDING, deferred.getState());
        assertTrue("isPending should return true on creation of a Deferred", deferred.isPending());
        assertFalse("isCancelled should return false on creation of a Deferred", deferred.isCancelled());
        assertFalse("isDone should return false on creation of a Deferred", deferred.isDone());
        assertFalse("isFailed should return false on creation of a Deferred", deferred.isFailed());
        
        // After failed, only isFailed is true. DONE and FAILED are distinct end states.
        deferred.failed(new Exception());
        assertEquals("deferred.getState returned wrong value after a failed", State.FAILED, deferred.getState());
        assertFalse("isPending should return false after a failed", deferred.isPending());
        assertFalse("isCancelled should return false after a failed", deferred.isCancelled());
        assertFalse("isDone should return false after a failed", deferred.isDone());
        assertTrue("isFailed should return true after a failed", deferred.isFailed());
    }
    
    /**
     * Tests the state transition from creation to cancelled.
     */
    @Test
    public void testGetStateCreationThenUserCancel() {
        assertEquals("promise.getState returned wrong value on creation of a Deferred", State.PENDING, deferred.getState());
        assertTrue("isPending should return true on creation of a Deferred", deferred.isPending());
        assertFalse("isCancelled should return false on creation of a Deferred", deferred.isCancelled());
        assertFalse("isDone should return false on creation of a Deferred", deferred.isDone());
        assertFalse("isFailed should return false on creation of a Deferred", deferred.isFailed());
        
        // Cancellation is started from the promise side, through the mock, and never through the
        // deferred itself. The deferred only learns of it via its link to the promise.
        mockPromise.userCancel();
        assertEquals("deferred.getState returned wrong value after a userCancel", State.CANCELLED, deferred.getState());
        assertFalse("isPending should return false after a userCancel", deferred.isPending());
        assertTrue("isCancelled should return true after a userCancel", deferred.isCancelled());
        assertFalse("isDone should return false after a userCancel", deferred.isDone());
        assertFalse("isFailed should return false after a userCancel", deferred.isFailed());
    }

    /**
     * Tests if finishing a deferred works.
     */
    @Test
    public void testFinished() {
        Object data = new Object();
        deferred.finished(data);
        
        assertEquals("deferred.getState returned wrong value after a finished", State.DONE, deferred.getState());
        assertTrue("triggerDone was not called on the promise", mockPromise.triggerDoneWasCalled());
        // assertSame requires the very instance passed to finished to reach triggerDone. An equal
        // but different object would fail this check.
        assertSame("triggerDone was called with wrong data", data, mockPromise.triggerDoneWasCalledWithResults());
        
        // A successful finish must notify only through triggerDone.
        assertFalse("triggerFail and triggerProgress were called",
                mockPromise.triggerFailWasCalled() || mockPromise.triggerProgressWasCalled());
    }
    
    /**
     * Tests if finished throws IllegalStateException 
     * in case the deferred has already been finished.
     */
    @Test(expected = IllegalStateException.class)
    public void testFinishedWhenDeferredIsDone() {
        // A null result is accepted by finished and still moves the state to DONE. Only the second
        // call below is expected to throw.
        Object data = null;
        deferred.finished(data);
        assertEquals("deferred.getState returned wrong value after a finished", State.DONE, deferred.getState());

        // call finished with new data
        mockPromise.reset();
        
        // The finally block runs while the expected IllegalStateException is still propagating. If
        // any trigger was recorded, its AssertionError replaces that exception and the test fails.
        // This works only because reset cleared the calls recorded by the first finished.
        try {
            data = new Object();
            deferred.finished(data);
        }
        finally {
            // triggerDone must not be called again
            assertFalse("one of triggerDone/Fail/Progress was called",
                    mockPromise.triggerDoneWasCalled() || mockPromise.triggerProgressWasCalled() || mockPromise.triggerFailWasCalled());
        }
    }

    /**
     * Tests if finished throws IllegalStateException 
     * in case the deferred has already been failed.
     */
    @Test(expected = IllegalStateException.class)
    public void testFinishedWhenDeferredHasFailed() {
        // failed accepts a null Throwable and still moves to FAILED. The null never reaches an
        // assertion here.
        deferred.failed(null);
        assertEquals("deferred.getState returned wrong value after a failed", State.FAILED, deferred.getState());

        // call finished
        mockPromise.reset();
        
        // Same pattern as the repeated finished call: the second call must throw, and the promise
        // must record no trigger from it.
        try {
            Object data = new Object();
            deferred.finished(data);
        }
        finally {
            // no more callbacks must be called anymore.
            assertFalse("one of triggerDone/Fail/Progress was called",
                    mockPromise.triggerDoneWasCalled() || mockPromise.triggerProgressWasCalled() || mockPromise.triggerFailWasCalled());
        }
    }
    
    /**
     * Tests if finished is ignored when the deferred had previously been cancelled.
     */
    @Test
    public void testFinishedWhenDeferredWasCancelled() {
        mockPromise.userCancel();
        assertEquals("deferred.getState returned wrong value after a userCancel", State.CANCELLED, deferred.getState());
        
        Object data = new Object();
        // Once cancelled, finished is silently ignored: it throws nothing and the state stays
        // CANCELLED. Compare DONE and FAILED, where the same call throws IllegalStateException.
        deferred.finished(data);
        assertEquals("deferred.getState returned wrong value after a progress (state was modified)",
                     State.CANCELLED, deferred.getState());
        
        // no more callbacks must be called anymore. triggerDone must not be called
        assertFalse("one of triggerDone/Fail/Progress was called",
                mockPromise.triggerDoneWasCalled() || mockPromise.triggerProgressWasCalled() || mockPromise.triggerFailWasCalled());
    }

    /**
     * Tests failed.
     */
    @Test
    public void testFailed() {
        Throwable exception = new Exception();
        deferred.failed(exception);
        
        assertEquals("deferred.getState returned wrong value after a failed", State.FAILED, deferred.getState());
        assertTrue("triggerFail was not called on the promise", mockPromise.triggerFailWasCalled());
        // The Throwable handed to failed must reach triggerFail as the same instance.
        assertSame("triggerFail was called with wrong data", exception, mockPromise.triggerFailWasCalledWithException());
        
        assertFalse("triggerDone and triggerProgress were called",
                mockPromise.triggerDoneWasCalled() || mockPromise.triggerProgressWasCalled());
    }
    
    /**
     * Tests if IllegalStateException is throw when calling failed when the deferred is already done.
     */
    @Test(expected = IllegalStateException.class)
    public void testFailedWhenDeferredIsDone() {
        // The first finished must succeed. Only the failed call inside the try may produce the
        // expected IllegalStateException.
        deferred.finished(null);
        assertEquals("deferred.getState returned wrong value after a finished", State.DONE, deferred.getState());

        // call failed
        mockPromise.reset();
        
        try {
            deferred.failed(new Throwable());
        }
        finally {
            // no more callbacks must be called anymore.
            assertFalse("one of triggerDone/Fail/Progress was called",
                    mockPromise.triggerDoneWasCalled() || mockPromise.triggerProgressWasCalled() || mockPromise.triggerFailWasCalled());
        }
    }

    /**
     * Tests if IllegalStateException is throw when calling failed again after a failed.
     */
    @Test(expected = IllegalStateException.class)
    public void testFailedWhenDeferredHasFailed() {
        deferred.failed(null);
        assertEquals("deferred.getState returned wrong value after a failed", State.FAILED, deferred.getState());

        // call failed again
        mockPromise.reset();
        
        try {
            deferred.failed(new Throwable());
        }
        finally {
            // no more callbacks must be called anymore.
            assertFalse("one of triggerDone/Fail/Progress was called",
                    mockPromise.triggerDoneWasCalled() || mockPromise.triggerProgressWasCalled() || mockPromise.triggerFailWasCalled());
        }
    }
    
    /**
     * Tests if failed is ignored when the deferred has been cancelled.
     */
    @Test
    public void testFailedWhenDeferredWasCancelled() {
        mockPromise.userCancel();
        assertEquals("deferred.getState returned wrong value after a userCancel", State.CANCELLED, deferred.getState());
        
        // As with finished, failed after a cancel is a no-op rather than an IllegalStateException.
        deferred.failed(new Throwable());
        assertEquals("deferred.getState returned wrong value after a progress (state was modified)",
                     State.CANCELLED, deferred.getState());
        
        // no more callbacks must be called anymore. triggerFail must not be called
        assertFalse("one of triggerDone/Fail/Progress was called",
                mockPromise.triggerDoneWasCalled() || mockPromise.triggerProgressWasCalled() || mockPromise.triggerFailWasCalled());
    }

    /**
     * Tests failedWhenPending()
     */
    @Test
    public void testFailedWhenPending() {
        Throwable exception = new Exception();
        // From PENDING, failedWhenPending behaves exactly like failed. It moves to FAILED and
        // forwards the same Throwable instance to triggerFail.
        deferred.failedWhenPending(exception);
        
        assertEquals("deferred.getState returned wrong value after a failed", State.FAILED, deferred.getState());
        assertTrue("triggerFail was not called on the promise", mockPromise.triggerFailWasCalled());
        assertSame("triggerFail was called with wrong data", exception, mockPromise.triggerFailWasCalledWithException());
        
        assertFalse("triggerDone and triggerProgress were called",
                mockPromise.triggerDoneWasCalled() || mockPromise.triggerProgressWasCalled());
    }
    
    /**
     * Tests if failedWhenPending is ignored when the deferred is already done.
     */
    @Test
    public void testFailedWhenPendingWhenDeferredIsDone() {
        deferred.finished(null);
        assertEquals("deferred.getState returned wrong value after a finished", State.DONE, deferred.getState());

        // call failedWhenPending
        mockPromise.reset();
        
        // failedWhenPending never throws. In any state other than PENDING it does nothing, so this
        // test declares no expected exception.
        deferred.failedWhenPending(new Throwable());
        assertFalse("one of triggerDone/Fail/Progress was called",
                mockPromise.triggerDoneWasCalled() || mockPromise.triggerProgressWasCalled() || mockPromise.triggerFailWasCalled());
    }

    /**
     * Tests if failedWhenPending is ignored after a failed.
     */
    @Test
    public void testFailedWhenPendingWhenDeferredHasFailed() {
        deferred.failed(null);
        assertEquals("deferred.getState returned wrong value after a failed", State.FAILED, deferred.getState());

        // call failedWhenPending
        mockPromise.reset();
        
        // Even after an earlier failed, a second failure through failedWhenPending neither throws
        // nor reaches the promise.
        deferred.failedWhenPending(new Throwable());
        // no more callbacks must be called anymore.
        assertFalse("one of triggerDone/Fail/Progress was called",
                mockPromise.triggerDoneWasCalled() || mockPromise.triggerProgressWasCalled() || mockPromise.triggerFailWasCalled());
    }
    
    /**
     * Tests if failedWhenPending is ignored when the deferred has been cancelled.
     */
    @Test
    public void testFailedWhenPendingWhenDeferredWasCancelled() {
        mockPromise.userCancel();
        assertEquals("deferred.getState returned wrong value after a userCancel", State.CANCELLED, deferred.getState());
        
        // Cancellation wins over a later failedWhenPending as well: the state stays CANCELLED and
        // triggerFail is not called.
        deferred.failedWhenPending(new Throwable());
        assertEquals("deferred.getState returned wrong value after a progress (state was modified)",
                     State.CANCELLED, deferred.getState());
        
        // no more callbacks must be called anymore. triggerFail must not be called
        assertFalse("one of triggerDone/Fail/Progress was called",
                mockPromise.triggerDoneWasCalled() || mockPromise.triggerProgressWasCalled() || mockPromise.triggerFailWasCalled());
    }
    
    /**
     * Tests madeProgress.
     */
    @Test
    public void testProgress() {
        Object progress = new Object();
        // Progress is the only notification that leaves the state at PENDING. It forwards the
        // given object to triggerProgress without a state change.
        deferred.madeProgress(progress);
        
        assertEquals("deferred.getState returned wrong value after a progress (state was modified)",
                     State.PENDING, deferred.getState());
        assertTrue("triggerProgress was not called on the promise", mockPromise.triggerProgressWasCalled());
        assertSame("triggerProgress was called with wrong data", progress, mockPromise.triggerProgressWasCalledWithProgress());
        
        // Progress must not end the deferred, so neither the done nor the fail trigger may fire.
        assertFalse("triggerDone and triggerFail were called",
                mockPromise.triggerDoneWasCalled() || mockPromise.triggerFailWasCalled());
    }
    
    /**
     * Test if calling progress after a finished throws IllegalStateException
     */
    @Test(expected = IllegalStateException.class)
    public void testProgressWhenDeferredIsDone() {
        deferred.finished(null);
        assertEquals("deferred.getState returned wrong value after a finished", State.DONE, deferred.getState());

        // call madeProgress
        mockPromise.reset();
        
        try {
            deferred.madeProgress(new Object());
        }
        finally {
            // no more callbacks must be called anymore.
            assertFalse("one of triggerDone/Fail/Progress was called",
                    mockPromise.triggerDoneWasCalled() || mockPromise.triggerProgressWasCalled() || mockPromise.triggerFailWasCalled());
        }
    }
    
    /**
     * Test if calling progress after a failed throws IllegalStateException
     */
    @Test(expected = IllegalStateException.class)
    public void testProgressWhenDeferredHasFailed() {
        deferred.failed(null);
        assertEquals("deferred.getState returned wrong value after a failed", State.FAILED, deferred.getState());

        // call madeProgress
        mockPromise.reset();
        
        try {
            deferred.madeProgress(new Object());
        }
        finally {
            assertFalse("one of triggerDone/Fail/Progress was called",
                    mockPromise.triggerDoneWasCalled() || mockPromise.triggerProgressWasCalled() || mockPromise.triggerFailWasCalled());
        }
    }
    
    /**
     * Tests if madeProgress doesn't throw an exception when the deferred has been cancelled. 
     * It should simply do nothing.
     */
    @Test
    public void testProgressWhenDeferredWasCancelled() {
        mockPromise.userCancel();
        assertEquals("deferred.getState returned wrong value after a userCancel", State.CANCELLED, deferred.getState());
        
        // Progress after a cancel is dropped without an exception. After DONE or FAILED, the same
        // call throws.
        deferred.madeProgress(new Object());
        
        // no more callbacks must be called after a userCancel.
        assertFalse("one of triggerDone/Fail/Progress was called",
                mockPromise.triggerDoneWasCalled() || mockPromise.triggerProgressWasCalled() || mockPromise.triggerFailWasCalled());
    }
    
    /**
     * Tests if registering the onUserCancel callback and then triggering onUserCancel works. Deferred must call the callback.
     */
    @Test
    public void testCancelRegisterCallbackAndUserCancel() {
        MockCancelCallback cancelCallback = new MockCancelCallback();
        deferred.cancel(cancelCallback);
        // Registering a callback while still PENDING must not invoke it.
        assertFalse("callback was called during registration", cancelCallback.onUserCancelWasCalled);
        
        mockPromise.userCancel();
        assertEquals("deferred.getState returned wrong value after a userCancel", State.CANCELLED, deferred.getState());
        assertTrue("callback was not called. Either the registration or the trigerring of 'userCancel' went wrong.",
                   cancelCallback.onUserCancelWasCalled);
    }

    /**
     * Tests if registering several cancel callbacks works.
     * <list type="bullet">
     *   <item>Only the cancel callback registered last before 'onUserCancel' must be called</item>
     *   <item>The UserCancelCallback that has been replaced by a later invocation to 'cancel' callback must not be called</item>
     * </list>
     */
    @Test
    public void testCancelRegisterSeveralCallbacksAndUserCancel() {
        MockCancelCallback cancelCallbackIgnored = new MockCancelCallback();
        MockCancelCallback cancelCallbackCalled = new MockCancelCallback();
        
        deferred.cancel(cancelCallbackIgnored);
        // A second registration replaces the first, so at most one cancel callback is held at a
        // time. Swapping these two lines would flip which mock is expected to fire.
        deferred.cancel(cancelCallbackCalled);
        assertFalse("callbackIgnored was called during registration", cancelCallbackIgnored.onUserCancelWasCalled);
        assertFalse("callbackCalled was called during registration", cancelCallbackCalled.onUserCancelWasCalled);
        // Both callbacks must still be uncalled at this point, so any call recorded afterwards
        // comes from userCancel alone.
        mockPromise.userCancel();
        
        assertEquals("deferred.getState returned wrong value after a userCancel", State.CANCELLED, deferred.getState());
        assertFalse("callbackIgnored was called. It should have been discared during registration of 2nd callback.",
                    cancelCallbackIgnored.onUserCancelWasCalled);
        assertTrue("callbackCalled was not called. Either the registration or the trigerring of 'userCancel' went wrong.",
                   cancelCallbackCalled.onUserCancelWasCalled);
    }

    /**
     * Tests registration of callback after onUserCancel. 
     * Deferred must call a callback registered after onUserCancel.
     */
    @Test
    public void testCancelRegisterCallbackAfterUserCancel() {
        mockPromise.userCancel();
        
        MockCancelCallback cancelCallback = new MockCancelCallback();
        // The deferred is already cancelled at registration, so the callback must run during this
        // cancel call. Nothing triggers userCancel again afterwards.
        deferred.cancel(cancelCallback);
        assertEquals("deferred.getState returned wrong value after a userCancel", State.CANCELLED, deferred.getState());
        assertTrue("callback was not called. Either the registration or the trigerring of 'userCancel' went wrong.",
                     cancelCallback.onUserCancelWasCalled);
    }
}
