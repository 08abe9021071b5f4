/*
 * Proxy invocation handler that also reports the service reference it serves.
 */
package com.evtator.support.service;

import java.lang.reflect.InvocationHandler;

public interface ServiceHandler extends InvocationHandler
{
    public ServiceRef getServiceRef();
}
