/*
 * Routes every result, failure, progress and update of the inherited promise through a
 * PromiseDataDispatcher instead of invoking callbacks on the calling thread. The protected trigger
 * and send hooks that DefaultPromise and DefaultPromiseUpdate call are overridden to hand this
 * promise, the callback where there is one, and the data to the dispatcher. The syncTrigger
 * methods expose the inherited synchronous behaviour, so code holding the promise can run the
 * actual state change and callback loop. userCancel applies the inherited cancellation first and
 * then informs the dispatcher.
 */
package com.evtator.support.promise.impl;

import com.evtator.support.promise.DoneCallback;
import com.evtator.support.promise.FailCallback;
import com.evtator.support.promise.UpdateCallback;

import java.util.List;

/**
 * This is the async version of DefaultPromiseUpdate: holds cached results, but handles callback dispatch asynchronously.
 * The callbacks are all executed by the provided PromiseDataDispatcher.
 *
 * Each single cached result and every triggered event will be registered in the dispatcher with its callbacks.
 */
public class AsyncPromiseUpdate<D, U, P, N> extends DefaultPromiseUpdate<D, U, P, N> {
    /**
     * Used by every hook below and by toString; the constructor stores it without a null check.
     */
    PromiseDataDispatcher promiseDataDispatcher;
    public String id;

    @Override
    public String toString() {
        // Prints the id when set, otherwise this object's identity hash, followed by the
        // dispatcher's hash in brackets, so promises on one dispatcher share the bracketed part.
        return (id == null ? Integer.toHexString(hashCode()) : id) + "[" + Integer.toHexString(promiseDataDispatcher.hashCode()) + "]";
    }

    public AsyncPromiseUpdate(PromiseDataDispatcher promiseDataDispatcher) {
        this.promiseDataDispatcher = promiseDataDispatcher;
    }

    @Override
    protected void sendDoneToCallback(DoneCallback<D> doneCallback, D receivedResult) {
        promiseDataDispatcher.dispatchDone(this, doneCallback, receivedResult);
    }

    @Override
    protected void sendFailToCallback(FailCallback failCallback, Throwable receivedException) {
        promiseDataDispatcher.dispatchFail(this, failCallback, receivedException);
    }

    @Override
    protected void sendUpdatesToCallback(UpdateCallback<U> updateCallback, List<U> cachedUpdates) {
        promiseDataDispatcher.dispatchUpdate(this, updateCallback, cachedUpdates);
    }

    @Override
    protected void triggerUpdate(U updateData) {
        promiseDataDispatcher.dispatchUpdate(this, updateData);
    }

    @Override
    protected void triggerDone(D result) {
        promiseDataDispatcher.dispatchDone(this, result);
    }

    @Override
    protected void triggerFail(Throwable exception) {
        promiseDataDispatcher.dispatchFail(this, exception);
    }

    @Override
    protected void triggerProgress(P progress) {
        promiseDataDispatcher.dispatchProgress(this, progress);
    }

    /**
     * Calls the inherited trigger directly, which records state, caches updates and runs the
     * registered callbacks on the current thread, bypassing the dispatcher.
     */
    protected void syncTriggerUpdate(U updateData) {
        super.triggerUpdate(updateData);
    }

    protected void syncTriggerDone(D result) {
        super.triggerDone(result);
    }

    protected void syncTriggerFail(Throwable exception) {
        super.triggerFail(exception);
    }

    protected void syncTriggerProgress(P progress) {
        super.triggerProgress(progress);
    }

    @Override
    public void userCancel() {
        super.userCancel();
        // Runs after super.userCancel, which returns early when the promise is no longer pending,
        // so the dispatcher is told about the cancel in either case.
        promiseDataDispatcher.cancelPromise(this);
    }
}
