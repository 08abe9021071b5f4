package com.evtator.support.promise;

/**
 * Interface for a callback based on any progress of an asynchronous process.
 *
 * @param <P> The type of the progress notification value.
 */
public interface ProgressCallback<P> {

    /**
     * Receives each value reported through Deferred.madeProgress.
     */
    void onProgress(P progress);

}
