package com.evtator.support.util.dialogdef;

/**
 * Receives non-fatal parse problems. Parsing continues with defaults after each call.
 */
public interface ErrorHandler
{
    /**
     * Called when an error has occurred.
     *
     *     @param descr Description of the error.
     *     @param info Additional information about the error. May be null.
     */
    void error(String descr, Object info);
}
