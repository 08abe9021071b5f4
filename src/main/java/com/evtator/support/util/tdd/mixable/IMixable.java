package com.evtator.support.util.tdd.mixable;

/**
 * Base interface for all Mixables.
 */
public interface IMixable<T extends IMixable> {
    /**
     * Initialise the mixable with it's 'mixed' instance.
     * @param mixed the mixed object to call back into.
     * @throws IllegalArgumentException when this instance is already attached to a 'mixed'.
     */
    public void init(IMixed mixed);

    /**
     * Determine if the instance is attached to a 'mixed'
     * @return true only if init() has been successfully called. See: init().
     */
    public boolean isMixed();

    /**
     * Get the instance of Mixable in this Mixed. Aids in avoiding use of getClass() and instanceof temptations
     * by placing that logic in the implementing classes.
     *
     * @param mixableClass the wanted class.
     */
    public <U extends IMixable> U getMixable(Class<U> mixableClass);
}
