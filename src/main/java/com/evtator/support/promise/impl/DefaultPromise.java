/*
 * Consumer side of a deferred: stores done, fail and progress callbacks and delivers the single
 * outcome to them. The outcome is recorded under this object's lock by triggerDone or triggerFail,
 * called by the owning DefaultDeferred; callbacks then run outside the lock, and a callback
 * registered after completion is invoked immediately instead of stored. Threads block in
 * waitSafely on this object's monitor and are woken by notifyAll on each completion, including
 * userCancel, which stores a CancellationException and tells the deferred. The send and trigger
 * methods are protected hooks subclasses override to change dispatch.
 */
package com.evtator.support.promise.impl;

import com.evtator.support.promise.DoneCallback;
import com.evtator.support.promise.FailCallback;
import com.evtator.support.promise.ProgressCallback;
import com.evtator.support.promise.Promise;
import com.evtator.support.util.logging.ContextLogger;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic DefaultPromise implementation
 *
 */
public class DefaultPromise<D, P> implements Promise<D, P> {

    /**
     * Set by the DefaultDeferred constructor; userCancel dereferences it.
     */
    protected DefaultDeferred<D, P> deferred;

    /**
     * Copy-on-write lists let the trigger loops iterate a snapshot while other threads add
     * callbacks without locking.
     */
    private final List<DoneCallback<D>> doneCallbacks = new CopyOnWriteArrayList<DoneCallback<D>>();
    private final List<FailCallback> failCallbacks = new CopyOnWriteArrayList<FailCallback>();
    private final List<ProgressCallback<P>> progressCallbacks = new CopyOnWriteArrayList<ProgressCallback<P>>();

    private D receivedResult;
    /**
     * Separate flag because a null result is valid, so receivedResult alone cannot mark
     * completion; a non-null receivedException marks failure or cancellation.
     */
    private boolean resolved;
    protected Throwable receivedException;

    protected static Logger logger = ContextLogger.getLogger(DefaultPromise.class);

    /**
     * State is derived from the resolved flag and the exception field, so a null result still
     * counts as done.
     */
    protected boolean isPending() {
        return !resolved && receivedException == null;
    }

    protected boolean isDone() {
        return resolved;
    }

    protected boolean isFailed() {
        return receivedException != null;
    }

    /**
     * Registers in the order done, fail, progress; each registration follows the rules of its own
     * method.
     */
    @Override
    public Promise<D, P> then(DoneCallback<D> doneCallback, FailCallback failCallback, ProgressCallback<P> progressCallback) {
        done(doneCallback);
        fail(failCallback);
        progress(progressCallback);
        return this;
    }

    @Override
    public Promise<D, P> then(DoneCallback<D> doneCallback, FailCallback failCallback) {
        done(doneCallback);
        fail(failCallback);
        return this;
    }

    @Override
    public Promise<D, P> then(DoneCallback<D> doneCallback) {
        done(doneCallback);
        return this;
    }

  /**
   * A pending promise stores the callback, a done one calls it at once outside the lock, and a
   * failed or cancelled one neither stores nor calls it. Reading the state and adding happen in
   * one locked step, so the result is never delivered to this callback twice.
   */
  @Override
  public Promise<D, P> done(DoneCallback<D> callback) {
    boolean wasDone;
    synchronized (this) {
      wasDone = isDone();
      if (isPending()) {
        doneCallbacks.add(callback);
      }
    }
    if (wasDone) {                                   // if the promise is already done, call the callback immediately
      sendDoneToCallback(callback, receivedResult);
    }
    return this;
  }

    protected void sendDoneToCallback(DoneCallback<D> doneCallback, D receivedResult) {
        doneCallback.onDone(receivedResult);
    }

  /**
   * Because userCancel stores a CancellationException, a fail callback registered after
   * cancellation is called immediately with that exception.
   */
  @Override
  public Promise<D, P> fail(FailCallback callback) {
    boolean wasFailed;
    synchronized (this) {
      wasFailed = isFailed();
      if (isPending()) {
        failCallbacks.add(callback);
      }
    }
    if (wasFailed) {
      sendFailToCallback(callback, receivedException);
    }
    return this;
  }

    protected void sendFailToCallback(FailCallback failCallback, Throwable receivedException) {
        failCallback.onFail(receivedException);
    }

  /**
   * Added without a lock or state check; callbacks added after completion are kept but
   * triggerProgress no longer calls them.
   */
  @Override
  public Promise<D, P> progress(ProgressCallback<P> callback) {
    progressCallbacks.add(callback);
    return this;
  }

    /**
     * Only a pending promise can be cancelled. Waiters are woken, but fail callbacks already
     * registered are not called here; the deferred is informed outside the lock so its cancel
     * callback runs unlocked.
     */
    @Override
    public void userCancel() {
        synchronized (this) {
            if (!isPending()) {
                return;
            }
            receivedException = new CancellationException("user cancelled the execution");
            notifyAll();
        }
        deferred.triggerUserCancel();
    }

  @Override
  synchronized public void waitSafely() throws InterruptedException {
    waitSafely(-1);
  }

  @Override
  synchronized public void waitSafely(long timeoutMs) throws InterruptedException {
    long startTimeMillis = System.currentTimeMillis();

    while (isPending()) {
      if (timeoutMs <= 0) {
        wait();
      } else {
        long elapsedTimeMs = System.currentTimeMillis()-startTimeMillis;
        long leftTimeOutMs = timeoutMs-elapsedTimeMs;
        wait(leftTimeOutMs);
      }
      if (timeoutMs > 0 && System.currentTimeMillis()-startTimeMillis >= timeoutMs) {  // timed out: return while still pending
        return;
      }
    }
  }

  @SuppressWarnings("squid:S1181")      // exceptions are logged
  protected void triggerDone(D result) {
    synchronized (this) {
      if (!isPending()) {               // already done, failed or cancelled: skip silently
        return;
      }
      receivedResult = result;          // done before locking the callbacks, because callbacks can register more callbacks
      resolved = true;
      notifyAll();
    }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("triggered Done on " + doneCallbacks.size() + " callback(s), with results " + result);
        }
        for (DoneCallback<D> callback : doneCallbacks) {
            try {
                callback.onDone(result);
            } catch (Exception e) {
                logger.log(Level.WARNING, "exception received while calling done callback " + callback + " with results "
                           + result + ": ", e);
            }
        }
    }

  @SuppressWarnings("squid:S1181")      // exceptions are logged
  protected void triggerFail(Throwable exception) {
    synchronized (this) {
      if (!isPending()) {  // fail could be triggered again by the cancel() in triggerUserCancel, that was previously triggered by the cancellation of this promise
        return;
      }
      receivedException = exception;      // done before locking the callbacks, because callbacks can register more callbacks
      notifyAll();
    }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("triggered Fail on " + failCallbacks.size() + " callback(s), with exception " + exception);
        }
        for (FailCallback callback : failCallbacks) {
            try {
                callback.onFail(exception);
            } catch (Exception e) {
                logger.log(Level.WARNING, "exception received while calling fail callback " + callback + " with exception "
                                          + exception + ". Raised: ", e);
            }
        }
    }

  @SuppressWarnings("squid:S1181")      // exceptions are logged
  protected void triggerProgress(P progress) {
    // Read without the lock, so the state can change between this check and the loop.
    if (!isPending()) {                 // no progress once done, failed or cancelled
      return;
    }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("triggered Progress on " + progressCallbacks.size() + " callback(s), with progress " + progress);
        }
        for (ProgressCallback<P> callback : progressCallbacks) {
            try {
                callback.onProgress(progress);
            } catch (Exception e) {
                logger.log(Level.WARNING, "exception received while calling progress callback " + callback + " with progress "
                                          + progress + ": ", e);
            }
        }
    }

    /**
     * Null both while pending and after completion with a null result; isDone tells them apart.
     */
    protected D getReceivedResult() {
        return receivedResult;
    }

    protected Throwable getReceivedException() {
        return receivedException;
    }
}
