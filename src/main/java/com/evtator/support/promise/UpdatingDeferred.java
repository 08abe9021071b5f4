package com.evtator.support.promise;

/**
 * Adds updates and notifications to a Deferred. promise() narrows to PromiseUpdate so update
 * callbacks can be attached.
 */
public interface UpdatingDeferred<D, U, P, N> extends Deferred<D, P> {
    /**
     * Returns an Updating Promise object associated with this Updating Deferred.
     *
     * @return The Updating Promise object associated with this Updating Deferred.
     */
    @Override
    PromiseUpdate<D, U, P, N> promise();

    /**
     * Passes an update to the <code>UpdateCallback</code>s.
     *
     * @param update update to pass to <code>UpdateCallback</code>s.
     * @throws IllegalStateException if Deferred was already finished/failed/cancelled before.
     */
    void update(U update) throws IllegalStateException;

    void notification(NotificationCallback<N> notificationCallback);
}
