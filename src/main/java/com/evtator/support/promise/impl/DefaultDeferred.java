/*
 * Holds the producer side of a promise: a state machine moving from PENDING to one of DONE, FAILED
 * or CANCELLED, and the paired DefaultPromise that carries data to consumers. Each transition
 * checks and changes state under this object's lock, then calls the promise's trigger method
 * outside the lock, so callbacks never run while the deferred is locked. Cancellation flows the
 * other way: DefaultPromise.userCancel calls triggerUserCancel, which marks this deferred
 * CANCELLED so later results, failures and progress are dropped silently.
 */
package com.evtator.support.promise.impl;

import com.evtator.support.promise.Deferred;
import com.evtator.support.promise.Promise;
import com.evtator.support.promise.UserCancelCallback;

import java.util.concurrent.CancellationException;

/**
 * generic Deferred implementation
 *
 */
public class DefaultDeferred<D, P> implements Deferred<D, P> {

    /**
     * Written under this object's lock by every transition.
     */
    protected State state = State.PENDING;
    protected final DefaultPromise<D, P> promise;
    private UserCancelCallback cancelCallback;

    public DefaultDeferred() {
        this(new DefaultPromise<D, P>());
    }

    public DefaultDeferred(DefaultPromise<D, P> promise) {
        this.promise = promise;
        // Back-link that lets the promise reach triggerUserCancel and, in subclasses, the
        // notification methods.
        promise.deferred = this;
    }

    @Override
    public Promise<D, P> promise() {
        return promise;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public boolean isPending() {
        return state == State.PENDING;
    }

    @Override
    public boolean isFailed() {
        return state == State.FAILED;
    }

    @Override
    public boolean isCancelled() {
        return state == State.CANCELLED;
    }

    @Override
    public boolean isDone() {
        return state == State.DONE;
    }

  @Override
  public void finished(D result) throws IllegalStateException {
    synchronized (this) {
        // A result arriving after a user cancel is dropped without error; any other non-pending
        // state means a second completion and is rejected.
        if (isCancelled()) {
            return;
        }
        if (!isPending()) {
            throw new IllegalStateException("The Deferred is " + state.name() + ": cannot trigger results");
        }
        finishedSub(result);
        // Set after finishedSub, so the hook still sees PENDING and can register more callbacks.
        state = State.DONE;
    }
        promise.triggerDone(result);
    }

    protected void finishedSub(D result) throws IllegalStateException {
    }

  @Override
  public void failed(Throwable exception) throws IllegalStateException {
   synchronized (this) {
    if (isCancelled()) {
      return;
    }
    if (!isPending()) {
      if (state == State.FAILED &&
          (exception instanceof CancellationException ||
              exception instanceof InterruptedException ||
              Thread.currentThread().isInterrupted()))
        // a repeated failure caused by cancellation or interruption is silently ignored
        // instead of throwing an IllegalStateException
        return;

      throw new IllegalStateException("The Deferred is " + state.name() + ": cannot trigger failure");
    }
    failedSub(exception); // called before changing the pending state, so that it should be still possible to register new dones or fails in this method
    state = State.FAILED;
   }
    promise.triggerFail(exception);
  }

  /**
   * Lenient variant of failed: a deferred that is already done, failed or cancelled is left as it
   * is, with no exception.
   */
  @Override
  public void failedWhenPending(Throwable exception) {
    boolean pending;
    synchronized (this) {
      pending = isPending();
      if (pending) {
        failedSub(exception);
        state = State.FAILED;
      }
    }
    if (pending) {
      promise.triggerFail(exception);
    }
  }

  protected void failedSub(Throwable exception) throws IllegalStateException{
    }

    @Override
    public void madeProgress(P progress) throws IllegalStateException{
        // Progress never changes state; the check only rejects progress after completion and drops
        // it after a cancel.
        synchronized (this) {
            if (isCancelled()) {
                return;
            }
            if (!isPending()) {
                throw new IllegalStateException("The Deferred is " + state.name() + ": cannot trigger progress");
            }
        }
        promise.triggerProgress(progress);
    }

    /**
     * If the deferred is already cancelled the callback runs at once; otherwise it replaces any
     * earlier callback and runs later from triggerUserCancel.
     */
    @Override
    public void cancel(UserCancelCallback cancelCallback) {
        boolean wasCancelled;
        synchronized (this) {
            wasCancelled = isCancelled();
            if (!wasCancelled) {
                this.cancelCallback = cancelCallback;
            }
        }
        if (wasCancelled) {
            cancelCallback.onUserCancel();          // outside the synchronized block to avoid deadlocks
        }
    }

    /**
     * Sets CANCELLED whatever the current state; DefaultPromise.userCancel calls this only while
     * the promise is pending.
     */
    protected void triggerUserCancel() {
        synchronized (this) {
            state = State.CANCELLED;
        }
        if (cancelCallback != null) {
            cancelCallback.onUserCancel();          // outside the synchronized block to avoid deadlocks
        }
    }
}
