package com.evtator.support.promise;

/**
 * Result of an asynchronous process, to which callbacks can be attached.
 *
 * @param <D> The type of the done callback.
 * @param <P> The type of the progress callback.
 */
public interface Promise<D, P> {

    /**
     * Registers all three callbacks at once. Like the other registration methods it returns a
     * Promise, so calls can be chained.
     */
    Promise<D, P> then(DoneCallback<D> doneCallback, FailCallback failCallback, ProgressCallback<P> progressCallback);

    Promise<D, P> then(DoneCallback<D> doneCallback, FailCallback failCallback);

    Promise<D, P> then(DoneCallback<D> doneCallback);

    Promise<D, P> done(DoneCallback<D> callback);

    Promise<D, P> fail(FailCallback callback);

    Promise<D, P> progress(ProgressCallback<P> callback);

    void userCancel();

    void waitSafely() throws InterruptedException;

    void waitSafely(long timeout) throws InterruptedException;

}
