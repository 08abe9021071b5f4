package com.evtator.support.util;

/**
 * Contains the instance to provide support on specific platform.
 */
public class PlatformSupportInstance
{
    /**
     * Static field, so it holds null until some code assigns it an implementation.
     */
    public static PlatformSupport instance;
}
