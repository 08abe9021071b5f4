package com.evtator.support.promise;

/**
 * Interface for a callback based on an update to something.
 *
 * @param <U> The type of the update.
 */
public interface UpdateCallback<U> {

    /**
     * Receives each value passed to UpdatingDeferred.update.
     */
    void onUpdate(U update);

}
