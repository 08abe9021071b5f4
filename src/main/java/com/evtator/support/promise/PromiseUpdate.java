/*
 * Extends a promise with update callbacks, registered with then() next to the done, fail and
 * progress callbacks. The chaining methods return PromiseUpdate, so chained calls keep the
 * update-aware methods.
 */
package com.evtator.support.promise;

public interface PromiseUpdate<D, U, P, N> extends Promise<D, P> {
    /**
     * Same order as Promise.then, with the update callback placed right after the done callback.
     */
    PromiseUpdate<D, U, P, N> then(DoneCallback<D> doneCallback, UpdateCallback<U> updateCallback, FailCallback failCallback, ProgressCallback<P> progressCallback);

    PromiseUpdate<D, U, P, N> then(DoneCallback<D> doneCallback, UpdateCallback<U> updateCallback, FailCallback failCallback);

    PromiseUpdate<D, U, P, N> then(DoneCallback<D> doneCallback, UpdateCallback<U> updateCallback);

    PromiseUpdate<D, U, P, N> update(UpdateCallback<U> callback);

    PromiseUpdate<D, U, P, N> notification(N notification);

    void startUpdateRegistration();

    void endUpdateRegistration();
}
