/*
 * Keeps a lazily created map from class to resource object for one ServiceContext.
 * getForServiceContext stores the instance as a client property under this class's name, so
 * repeated lookups on the same ServiceContext share it.
 */
package com.evtator.support.jaxrs;

import com.evtator.support.service.ServiceContext;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class RestContext {
    /**
     * Null until the first addResource; getResource then returns null for every class.
     */
    private Map<Class<?>, Object> resources;

    public RestContext() {
    }

    public RestContext(RestContext context) {
        if (context.resources != null) {
            // Copies the map itself, so later additions to either context stay separate while the
            // resource objects are shared.
            this.resources = new HashMap<>(context.resources);
        }
    }

    public void addResource(Class<?> c, Object o) {
        if (this.resources == null) {
            this.resources = new HashMap<>();
        }
        this.resources.put(c, o);
    }

    public <T> T getResource(Class<T> c) {
        if (this.resources != null) {
            return (T) this.resources.get(c);
        }
        return null;
    }

    public static RestContext getForServiceContext() {
        return getForServiceContext(ServiceContext.getServiceContext());
    }

    public static RestContext getForServiceContext(ServiceContext serviceContext) {
        // Creates and registers a new context only when none is stored yet.
        RestContext restContext = serviceContext.getClientProperty(RestContext.class, RestContext.class.getName());
        if (restContext == null) {
            restContext = new RestContext();
            serviceContext.setClientProperty(RestContext.class, RestContext.class.getName(), restContext);
        }
        return restContext;
    }

    @Override
    public String toString() {
        return "RestContext#" +
                System.identityHashCode(this) +
                (this.resources != null ? this.resources.toString() : "[]");
    }
}
