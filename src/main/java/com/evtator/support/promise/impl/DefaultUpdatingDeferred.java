/*
 * Producer side for a DefaultPromiseUpdate: pushes intermediate updates to the promise's
 * triggerUpdate after a state check, and holds one notification callback through which the promise
 * side sends values back to the producer.
 */
package com.evtator.support.promise.impl;

import com.evtator.support.promise.NotificationCallback;
import com.evtator.support.promise.PromiseUpdate;
import com.evtator.support.promise.UpdatingDeferred;

/**
 * generic implementation of UpdatingDeferred
 *
 */

public class DefaultUpdatingDeferred<D, U, P, N> extends DefaultDeferred<D, P> implements UpdatingDeferred<D, U, P, N> {

    /**
     * Volatile so triggerNotification can read it without the lock that notification() takes to
     * write it.
     */
    private volatile NotificationCallback<N> notificationCallback;

    public DefaultUpdatingDeferred() {
        this(new DefaultPromiseUpdate<D, U, P, N>());
    }

    public DefaultUpdatingDeferred(DefaultPromiseUpdate<D, U, P, N> promise) {
        super(promise);
    }

    @Override
    public PromiseUpdate<D, U, P, N> promise() {
        return (PromiseUpdate<D, U, P, N>) promise;
    }


    @Override
    public void update(U update) throws IllegalStateException {
        // Updates after a user cancel are dropped silently; after done or failure
        // checkStateOKForUpdates throws.
        if (checkStateOKForUpdates()) {
            defaultPromiseUpdate().triggerUpdate(update);
        }
    }

    protected DefaultPromiseUpdate<D, U, P, N> defaultPromiseUpdate() {
        return (DefaultPromiseUpdate<D, U, P, N>) promise;
    }

    @Override
    public void notification(NotificationCallback<N> notificationCallback) {
        synchronized (this) {
            this.notificationCallback = notificationCallback;
        }
    }

    public void triggerNotification(N notification) {
        // Read once into a local so the null check and the call use the same callback even if it
        // is replaced concurrently; with none set the notification is discarded.
        NotificationCallback<N> callback = notificationCallback;
        if (callback != null) {
            callback.onNotification(notification);
        }
    }

    protected synchronized boolean checkStateOKForUpdates() throws IllegalStateException {
        if (isCancelled()) {
            return false;
        }
        if (!isPending()) {
            throw new IllegalStateException("The Deferred is  "+state.name()+" cannot trigger updates");
        }
        return true;
    }
}
