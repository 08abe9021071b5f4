package com.evtator.support.util.tdd.mixable;

import com.evtator.support.util.tdd.container.Container;
import com.evtator.support.util.tdd.container.ContainerException;

import java.io.Serializable;

/**
 * Base class for Mixables
 */
public abstract class MixableBase <T extends MixableBase> implements IMixed, IMixable<T>, Serializable {
    /**
     * Package-private; set once by init() or lazily in getMixed().
     */
    IMixed mixed;

    /**
     * Container used to lazily create the 'mixed' instance in getMixed().
     */
    @Deprecated
    private transient Container container;

    /**
     * Set the container; it is transient and not kept on serialisation.
     */
    @Deprecated
    public void setContainer(Container container) {
        this.container = container;
    }

    /** @see com.evtator.support.util.tdd.mixable.IMixable#init */
    public void init(IMixed mixed) {
        // Attaching again throws, even to the same mixed instance.
        if(this.mixed != null) {
            throw new IllegalArgumentException("Mixable instance already attached to mixed object");
        }
        this.mixed = mixed;
    }

    /** @see com.evtator.support.util.tdd.mixable.IMixable#isMixed */
    public boolean isMixed() {
        return mixed != null;
    }

    /**
     * @see com.evtator.support.util.tdd.mixable.IMixed#addMixable(Class<U>)
     * @param mixableClass to add as a mixable.
     */
    public <U extends IMixable> U addMixable(Class<U> mixableClass) {
        return getMixed().addMixable(mixableClass);
    }

    /**
     * @see com.evtator.support.util.tdd.mixable.IMixable#getMixable(Class<U>)
     * @param mixableClass the wanted class.
     */
    public <U extends IMixable> U getMixable(Class<U> mixableClass) {
        return getMixed().getMixable(mixableClass);
    }

    protected IMixed getMixed() {
        if (mixed == null) {
            try {
                mixed = container.newInstance(Mixed.class, container, new IMixable[]{this});
            } catch (ContainerException e) {
                throw new IllegalStateException("Could not create mixed instance", e);
            }
        }

        // A failed creation throws IllegalStateException with the cause attached.
        return mixed;
    }
}
