package com.evtator.support.util.tdd.mixable;

/**
 * Classes implementing IMixed handle mixed Mixables.. unsurprisingly. For a very simple implementation see Mixed,
 * which will use the container for instantiating the class only if addMixable(Class) is passing.
 */
public interface IMixed {
    /**
     * @param mixableClass to add as a mixable.
     * @return the new mixable; null if it could not be instantiated.
     */
    public <U extends IMixable> U addMixable(Class<U> mixableClass);

   /**
     * @param mixableClass the wanted class.
     * @return the instance of Mixable in this Mixed. null if not found.
     */
    public <U extends IMixable> U getMixable(Class<U> mixableClass);
}
