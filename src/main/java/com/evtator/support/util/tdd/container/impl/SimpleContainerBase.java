package com.evtator.support.util.tdd.container.impl;

import com.evtator.support.util.tdd.container.Container;
import com.evtator.support.util.tdd.container.ContainerException;
import com.evtator.support.util.tdd.container.Context;
import com.evtator.support.util.tdd.trait.TraitService;
import com.evtator.support.util.tdd.trait.impl.SimpleTraitService;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances are keyed by exact class in a concurrent map, one per key, and a later addInstance
 * replaces the earlier one. The context is held per thread.
 */
public class SimpleContainerBase implements Container {
    //thread local for storing the current context (e.g. user Id, locale etc)
    private ThreadLocal<Context> contexts = new ThreadLocal<Context>();
    //map storing all instances in this container
    private Map<Class<?>, Object> instances = new ConcurrentHashMap<Class<?>, Object>();

    public SimpleContainerBase() {
        //ensure we have a trait service instance stored in this container
        SimpleTraitService traitService = new SimpleTraitService();
        // Registered under the TraitService interface, so getInstance(SimpleTraitService.class)
        // returns null.
        addInstance(TraitService.class, traitService);
    }

    /**
     * Set the context for this container
     */
    @Override
    public void setContext(Context context) {
        // A null context clears this thread's entry instead of storing null.
        if(context == null) {
            contexts.remove();
        }
        else {
            contexts.set(context);
        }
    }

    /**
     * Get the current context
     * @return the current context for this container
     */
    @Override
    public Context getContext() {
        // Null on a thread that never set a context or last set null.
        return contexts.get();
    }

    /**
     * Get an instance in this container
     * @param clazz the class of the instance to get
     * @return the instance
     */
    @Override
    public <T> T getInstance(Class<T> clazz) {
        // Unchecked cast; only an exact key matches, so subtypes and supertypes of clazz are not
        // searched and yield null.
        return (T)instances.get(clazz);
    }

    /**
     * Store a new instance in the container.
     * @param clazz the object type
     * @param instance the instance to store
     */
    public <T> void addInstance(Class<T> clazz, T instance) {
        // ConcurrentHashMap rejects null keys and values, so a null clazz or instance throws
        // NullPointerException.
        instances.put(clazz, instance);
    }

    /**
     * Create an instance in this container
     * @param clazz the class of the object to create
     * @param parameters any parameters needed by the constructor. This parameters will be inspected and
     *                   the best match constructor will be chosen for initialise construction.
     * @return a new instance of class clazz with confiration parameters passed to the constructor
     * @throws ContainerException if anything goes wrong
     */
    @Override
    public <T> T newInstance(Class<T> clazz, Object... parameters) throws ContainerException  {
        // With no varargs this is an empty array, so the public no-argument constructor is looked
        // up.
        Class<?>[] paramTypes = new Class<?>[parameters.length];
        for(int i=0; i<paramTypes.length;i++) {
            //null parameters keep a null type, which isAssignable accepts for non-primitive targets
            paramTypes[i] = parameters[i] == null ? null : parameters[i].getClass();
        }
        // Null when nothing matches; the call below then fails inside the try and surfaces as a
        // ContainerException.
        Constructor constructor = findMatchingConstructor(clazz, paramTypes);
        try {
            return (T)constructor.newInstance(parameters);
        }
        catch(Exception e) {
            // Also wraps exceptions thrown by the constructor itself, which arrive as
            // InvocationTargetException.
            throw new ContainerException("Unable to instantiate class: ", e);
        }
    }

    /**
     * Destroy the instance and do not use any further
     */
    @Override
    public void destroy() {
        //TODO implement
    }

    /**
     * Find a constructor in a class to accept the passed in parameters
     * @param clazz the class to generate a _new instance from.
     * @param paramTypes subset of parameters array, set to the size of the constructor
     * @return a constructor capable of assigning parameters to constructor parameters
     */
    public Constructor findMatchingConstructor(Class<?> clazz, Class<?>[] paramTypes) {
        Constructor result = null;
        //attempt to find the exact match first
        try {
            // Exact lookup sees only public constructors whose parameters equal the argument
            // runtime classes.
            result = clazz.getConstructor(paramTypes);
        }
        catch(NoSuchMethodException ignore) {
            //in the rare case of not found do nothing, we're not an exception
        }

        //otherwise try and find a match using assignability and return the first matching constructor
        if(result == null) {
            // getConstructors() returns public constructors in no particular order, so with
            // several compatible ones the chosen one is not fixed.
            for(Constructor c : clazz.getConstructors()) {
                if(isAssignable(paramTypes, c.getParameterTypes())) {
                    result = c;
                    break;
                }
            }
        }

        // Null when neither lookup finds a public constructor.
        return result;
    }

    /**
     * Determine assignability of the classes in the
     * @param fromTypes from types to be assigned to: fromTypes[i] =/=> toTypes[i]
     * @param toTypes types to be assigned from
     * @return true only if all fromTypes can be assigned to toTypes
     */
    public boolean isAssignable(Class[] fromTypes, Class[] toTypes) {
        // A null array counts as empty, so null matches null or a zero-length array.
        if (fromTypes == null) {
            return (toTypes == null || toTypes.length == 0);
        }
        if (toTypes == null) {
            return (fromTypes.length == 0);
        }
        // Lengths must agree; varargs constructors get no special handling.
        if (fromTypes.length != toTypes.length) {
            return false;
        }

        for (int i = 0; i < fromTypes.length; i++) {
            if (!isAssignable(fromTypes[i], toTypes[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determine assignability of from classes hierarchy into types hierarchy. A null from type stands for
     * a null value and is assignable to any non-primitive type; a null to type is never assignable.
     * @param from from class type using assignment into to
     * @param to to class types using assignment from from
     * @return true when from is assignable to to, else false
     */
    public boolean isAssignable(Class from, Class to) {
        //nothing can be assigned to a null type
        if (to == null) {
            return false;
        }

        //a null value can be assigned to any non-primitive type
        if (from == null) {
            return !to.isPrimitive();
        }

        //shortcuts/optimisations
        if (from == to || from.equals(to)) {
            return true;
        }

        //a primitive from can only be widened into another primitive
        if (from.isPrimitive()) {
            // they are not equal so from should not be assignable into other primitive types
            if (!to.isPrimitive()) {
                return false;
            }

            //take from primitive and if it can be widened to be a to primitive return true
            //except for primitive from and listed below as not widened
            if (int.class.equals(from)) {
                // Java widening: int goes to long, float or double, so int to short or byte is
                // false.
                return (long.class.equals(to) || float.class.equals(to) || double.class.equals(to));
            }
            else if (long.class.equals(from)) {
                return float.class.equals(to) || double.class.equals(to);
            }
            else if (boolean.class.equals(from)) {
                //no boolean assignments
                return false;
            }
            else if (double.class.equals(from)) {
                //no double assignments
                return false;
            }
            else if (float.class.equals(from)) {
                return double.class.equals(to);
            }
            else if (char.class.equals(from)) {
                // char widens to int and wider but never to short or byte.
                return (int.class.equals(to) || long.class.equals(to) || float.class.equals(to) || double.class.equals(to));
            }
            else if (short.class.equals(from)) {
                return (int.class.equals(to) || long.class.equals(to) || float.class.equals(to) || double.class.equals(to));
            }
            else if (byte.class.equals(from)) {
                // byte is the only primitive here that widens to short.
                return (short.class.equals(to) || int.class.equals(to) || long.class.equals(to) || float.class.equals(to) || double.class.equals(to));
            }
        }

        //take the type from and see if it can be assigned to to checking up the class hierarchy;
        //argument types come from getClass(), so a primitive to also takes its own wrapper
        return to.isAssignableFrom(from) || (to.isPrimitive() && from == MethodType.methodType(to).wrap().returnType());
    }
}
