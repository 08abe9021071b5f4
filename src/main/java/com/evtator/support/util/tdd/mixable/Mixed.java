package com.evtator.support.util.tdd.mixable;

import com.evtator.support.util.tdd.container.Container;
import com.evtator.support.util.tdd.container.ContainerException;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Simple Mixed container... make a stringy thing and mix a bit in- or by composition, to be rather exact.
 */
public class Mixed implements IMixed, Serializable {

    /**
     * Grows by one copied slot per add and never shrinks; getMixable searches in insertion order.
     */
    private IMixable<?>[] mixables;

    /**
     * Container used to instantiate mixables in addMixable(Class).
     */
    @Deprecated
    protected transient Container container;

    /**
     * Construct the 'mixed' instance with some setup for it's first set of 'mixables' (if any).
     *
     * @param container the TDD container.
     * @param mixables the set of 'mixables' to start off with.
     */
    public Mixed(Container container, IMixable<?>... mixables) {
        // The varargs array is kept, not copied, so a caller-passed array is shared until the
        // first add replaces it.
        this.mixables = mixables;
        this.container = container;
    }

    /**
     * Set the container; it is transient and not kept on serialisation.
     */
    @Deprecated
    public void setContainer(Container container) {
        this.container = container;
    }

    /**
     * @see com.evtator.support.util.tdd.mixable.IMixed#addMixable(Class<U>)
     * @param mixableClass The class that may be instantiated as a 'mixable'
     */
    public <U extends IMixable> U addMixable(Class<U> mixableClass) {
        try {
            // container is transient, so after deserialisation it is null until setContainer is
            // called.
            IMixable<U> newMixable = container.newInstance(mixableClass);
            // init runs before the duplicate check, so a rejected mixable is already attached to
            // this mixed.
            newMixable.init(this);

            return addMixable(newMixable);
        }
        catch(ContainerException ignore) {

        }

        // Creation failure yields null rather than an exception.
        return null;
    }

    /**
     * @param newMixable <b>not</b> checked if it's the same instance, just for the same Java class
     */
    public <U extends IMixable> U addMixable(IMixable<U> newMixable) {
        for(IMixable<?> mixable : mixables) {
            // Rejects a class equal to or a subclass of an existing one: with B registered, adding
            // C extends B throws, adding A, B's superclass, is accepted.
            if(mixable.getClass().isAssignableFrom(newMixable.getClass())) {
                throw new IllegalArgumentException("mixin already set: " + mixable.getClass());
            }
        }

        int len = mixables.length;
        // e.g. length 2 becomes 3, with the new mixable at index 2.
        mixables = Arrays.copyOf(mixables, len + 1);
        mixables[len] = newMixable;

        return (U)newMixable;
    }

    /**
     * @see com.evtator.support.util.tdd.mixable.IMixable#getMixable(Class)
     * @param mixableClass the wanted class.
     * @return the 'mixable' if it's implementation of mixableClass is found registered as a 'mixable' in this 'mixed', else null
     */
    public <U extends IMixable> U getMixable(Class<U> mixableClass) {
        // A null class yields null rather than an exception.
        if (mixableClass == null) {
            return null;
        }

        try {
            for (IMixable<?> mixable : mixables) {
                //exact class match first
                if (mixable.getClass().equals(mixableClass)) {
                    return (U)mixable;
                }
            }

            //otherwise the first one that is an instance of the wanted class
            for (IMixable<?> mixable : mixables) {
                if (mixableClass.isAssignableFrom(mixable.getClass())) {
                    return (U)mixable;
                }
            }

            //nothing found... return null
            return null;
        }
        catch(RuntimeException e) {
            throw e;
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
}
