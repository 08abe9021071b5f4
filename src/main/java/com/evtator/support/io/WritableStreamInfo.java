package com.evtator.support.io;

/**
 * Stream info with a settable header field; its only setter is deprecated.
 */
public interface WritableStreamInfo extends StreamInfo2
{
    
    /**
     * Add a header field
     * @param key header field name
     * @param value header field value 
     */
    @Deprecated
    public void setHeaderField(String key, Object value);
    
}
