package com.evtator.support.promise;

/**
 * Interface for objects which create promises. The state of the deferred is also controlled here.
 *
 * @param <D> The type of the done callback.
 * @param <P> The type of the progress callback.
 */
public interface Deferred<D, P> {

    /**
     * Returns the current state of the deferred
     *
     * @return The current state of the deferred.
     */
    State getState();

    /**
     * Returns true if the deferred has not yet been resolved to done/failed.
     *
     * @return true if the deferred has not yet been resolved.
     */
    boolean isPending();

    /**
     * Returns true if the deferred has been rejected.
     *
     * @return true if the deferred has been rejected.
     */
    boolean isFailed();

    /**
     * Returns true if the deferred has been cancelled.
     *
     * @return true if the deferred has been cancelled.
     */
    boolean isCancelled();

    /**
     * Returns true if the deferred is done.
     *
     * @return true if the deferred is done.
     */
    boolean isDone();

    /**
     * Returns a Promise object associated with this Deferred.
     *
     * @return The Promise object associated with this Deferred.
     */
    Promise<D, P> promise();

    /**
     * Resolves a Deferred, which also changes its state to <code>State.DONE</code>.<br>
     * Triggers all <code>DoneCallback</code>s.
     *
     * @param result result to pass to <code>DoneCallback</code>s.
     * @throws IllegalStateException if Deferred was already finished/failed/cancelled before.
     */
    void finished(D result) throws IllegalStateException;

    /**
     * Rejects a Deferred, which also changes its state to <code>State.FAILED</code>.<br>
     * Triggers all <code>FailCallback</code>s or sets the overall result of the Promise to the given <code>Throwable</code> if there are no <code>FailCallback</code>s yet.<br>
     * Note that a subsequent installation of a failure callback via {@link Promise#fail(FailCallback)} or {@link Promise#then(DoneCallback, FailCallback)} or {@link Promise#then(DoneCallback, FailCallback, ProgressCallback)} will immediately trigger the {@link FailCallback#onFail(Throwable)}.
     *
     * @param throwable result to pass to <code>FailCallback</code>s.
     * @throws IllegalStateException if Deferred was already finished/failed/cancelled before.
     */
    void failed(Throwable throwable) throws IllegalStateException;

    /**
     * Rejects a pending Deferred, which also changes its state to <code>State.FAILED</code>.<br>
     * Triggers all <code>FailCallback</code>s or sets the overall result of the Promise to the given <code>Throwable</code> if there are no <code>FailCallback</code>s yet.<br>
     * Note that a subsequent installation of a failure callback via {@link Promise#fail(FailCallback)} or {@link Promise#then(DoneCallback, FailCallback)} or {@link Promise#then(DoneCallback, FailCallback, ProgressCallback)} will immediately trigger the {@link FailCallback#onFail(Throwable)}.
     *
     * @param throwable result to pass to <code>FailCallback</code>s.
     */
    void failedWhenPending(Throwable throwable);

    /**
     * Reports progress of the Deferred.
     *
     * @param progress progress to report.
     * @throws IllegalStateException if the progress cannot be reported in the current state.
     */
    void madeProgress(P progress) throws IllegalStateException;

    /**
     * Allows the [[Deferred]] object to cancel processing of the computation.<br>
     * When this method has been called, {@link #isCancelled()} will be true.
     *
     * @param cancellationCallback the callback that takes care of canceling the operation
     */
    void cancel(UserCancelCallback cancellationCallback);

    /**
     * Possible states of a [[Deferred]] Object.
     */
    enum State {
        /**
         * Initial state. finished and failed may only be called from here; in any other state they
         * throw IllegalStateException, while failedWhenPending declares no such exception.
         */
        PENDING,
        /**
         * Reached through failed or failedWhenPending. With no FailCallback registered yet the
         * Throwable is kept, and a later fail or then carrying a FailCallback fires at once.
         */
        FAILED,
        /**
         * Set by cancel; isCancelled() then reports true, and a later finished or failed throws
         * IllegalStateException.
         */
        CANCELLED,
        /**
         * Reached through finished, which triggers every DoneCallback with the result; a second
         * finished throws IllegalStateException.
         */
        DONE
    }
}
