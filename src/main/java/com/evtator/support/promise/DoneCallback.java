package com.evtator.support.promise;

/**
 * Interface for a callback based on the success of an asynchronous process.
 *
 * @param <D> The type of the result or value.
 */
public interface DoneCallback<D> {

    /**
     * Receives the value passed to Deferred.finished.
     */
    void onDone(D result);

}
