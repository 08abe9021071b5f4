package com.evtator.support.promise;

/**
 * Interface for a callback based on a notification.
 *
 * @param <N> The type of the notification.
 */
public interface NotificationCallback<N> {

    /**
     * Registered through UpdatingDeferred.notification and invoked with each notification.
     */
    void onNotification(N notification);

}
