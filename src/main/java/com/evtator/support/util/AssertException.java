package com.evtator.support.util;

/**
 * An exception that is thrown when an assertion fails at runtime.
 */
public class AssertException
    extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare it.
     */
    public AssertException(String message)
    {
        super(message);
    }
}
