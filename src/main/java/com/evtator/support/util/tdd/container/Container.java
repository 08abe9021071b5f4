package com.evtator.support.util.tdd.container;

/**
 * Simple container/dependency injection container implementation.
 *
 * NOTE: Lifecycle management is not implemented
 */
public interface Container {
    /**
     * Set the context for this container
     */
    void setContext(Context context);

    /**
     * Get the current context
     * @return the current context for this container
     */
    Context getContext();

    /**
     * Get an instance in this container
     */
    <T> T getInstance(Class<T> clazz);

    /**
     * Create an instance in this container
     */
    <T> T newInstance(Class<T> clazz, Object... parameters) throws ContainerException ;

    /**
     * Destroy the instance and do not use any further
     */
    void destroy();
}
