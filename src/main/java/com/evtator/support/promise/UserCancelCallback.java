package com.evtator.support.promise;

/**
 * Interface for user callbacks that can be executed if a user cancels a command.
 */
public interface UserCancelCallback {

    /**
     * Passed to Deferred.cancel; it carries out the actual cancelling of the operation.
     */
    void onUserCancel();

}
