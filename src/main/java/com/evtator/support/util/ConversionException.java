package com.evtator.support.util;

/**
 * Thrown when a value cannot be converted to the requested type. Unchecked, so conversions can be
 * used in expressions.
 */
public class ConversionException
    extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ConversionException(String message)
    {
        super(message);
    }

    public ConversionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
