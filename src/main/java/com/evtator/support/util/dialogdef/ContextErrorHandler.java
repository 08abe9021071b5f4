/*
 * Wraps an ErrorHandler and puts a fixed context description and ": " in front of each message,
 * then forwards it with its info unchanged.
 */
package com.evtator.support.util.dialogdef;

/**
 * Adds dynamic prefix to error message.
 */
public class ContextErrorHandler
    implements ErrorHandler
{
    private final String        contextDescr;

    private final ErrorHandler  delegate;

    public ContextErrorHandler(String contextDescr, ErrorHandler delegate)
    {
        notNull(contextDescr, "messagePrefix may not be null");
        notNull(delegate, "delegate may not be null");
        
        this.contextDescr = contextDescr;
        this.delegate = delegate;
    }

    @Override
    public void error(String message, Object info)
    {
        delegate.error(contextDescr + ": " + message, info);
    }

    /**
     * Throws a plain RuntimeException carrying message when objectToCheck is null, and otherwise
     * returns.
     */
    public static void notNull(Object objectToCheck, String message, Object... context) 
    {
        if (objectToCheck != null) {
            return;
        }

        throw new RuntimeException(message);
    }
}
