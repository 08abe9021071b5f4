package com.evtator.support.util;

/**
 * Base interface to implement the wrapper pattern for objects of type {@link DataWrapper}.
 */
public interface BaseWrapper extends DataWrapper
{
    /**
     * Header names. Values are set one at a time through setHeaderField.
     */
    public Iterable< String > getHeaderFields();

    public void setHeaderField(String headerField, Object headerValue);

    /**
     * Creates a shallow copy of the wrapper but with a new content object, i.e. the metadata
     * of the wrapper object will be the same, but the inner wrapped const object will be
     * different.
     *
     * @param content The new const object to wrap.
     * @return A shallow copy of the wrapper to support the prototype pattern.
     */
    @Deprecated
    BaseWrapper changeContent(Object content);
}
