package com.evtator.support.promise;

/**
 * Interface for a callback based on any failure of an asynchronous process.
 */
public interface FailCallback {

    /**
     * Receives the Throwable given to Deferred.failed or failedWhenPending.
     */
    void onFail(Throwable throwable);

}
