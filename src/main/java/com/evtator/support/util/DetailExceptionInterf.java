package com.evtator.support.util;

/**
 * Service for detail exceptions. Implementing classes have additional data within the exception.
 */
public interface DetailExceptionInterf
    {
    /** 
     * Returns a key to get the text for the message.
     * @return Key to get message text.
     */
    public String getKey();

    /** 
     * Returns data for debugging purpose.
     * @return Debugging data.
     */
    public String getData();

    /** 
     * Returns a locale independent message.
     * @return Locale independent message.
     */
    public String getMessage();

    /** 
     * Returns a locale dependent message.
     * @return Locale dependent message.
     */
    public String getLocalizedMessage();
    }
