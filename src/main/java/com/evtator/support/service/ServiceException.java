package com.evtator.support.service;

import com.evtator.support.util.DetailException;

/**
 * Exception for service related errors.
 * @see ServiceRegistry
 */
public class ServiceException extends DetailException
{
    private static final long serialVersionUID = -2253811093917705420L;

    // message keys
    public static final String KEY_EXECUTION_RANGE = "srv-ex-execution-range";

    public static final String KEY_EXECUTION_ACCESS = "srv-ex-execution-access";

    public static final String KEY_MAX_HOPS = "srv-ex-max-hops";

    public static final String KEY_NO_REMOTESERVICE = "srv-ex-no-remoteservice";

    public static final String KEY_NOT_MANAGER = "srv-ex-not-manager";

    public static final String KEY_NOT_STATIC = "srv-ex-not-static";

    public static final String KEY_UNAVAILABLE = "srv-ex-unavailable";

    public static final String KEY_UNKNOWN_METHOD = "srv-ex-unknown-method";

    public static final String KEY_UNKNOWN_TO_MAIN_CLASSLOADER = "srv-ex-unknown-to-main-classloader";

    public static final String KEY_UNSUITABLE_INTERFACE = "srv-ex-unsuitable-interface";

    public static final String KEY_LAYOUT_UNAVAILABLE = "srv-ex-layout-unavailable";

    public static final String KEY_LAYOUT_UNAVAILABLE_FOR_ASSET = "srv-ex-layout-unavailable-for-asset";

    /**
     * @param key english message translation key
     */
    public ServiceException(String key)
    {
        super(ServiceException.class, key);
    }

    /**
     * @param key english message translation key
     * @param args format arguments of message
     */
    public ServiceException(String key, Object... args)
    {
        // A call with only a key resolves to the single-argument constructor rather than this one
        // with an empty array.
        super(ServiceException.class, key, args);
    }

    /**
     * @param key english message translation key
     * @param cause inner exception
     * @param args format arguments of message
     */
    public ServiceException(String key, Throwable cause, Object... args)
    {
        // When the second argument is a Throwable, Java overload resolution picks this constructor
        // over the plain varargs one, so it becomes the cause rather than a format argument.
        super(ServiceException.class, key, cause, args);
    }
}
