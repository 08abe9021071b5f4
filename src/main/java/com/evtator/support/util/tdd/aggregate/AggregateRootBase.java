/*
 * Base class for aggregate roots that keeps the data holder apart from the root's own mixables and
 * attaches traits on first request. A lookup that misses for a Trait type asks the container's
 * TraitService to attach it, then looks again; subclasses supply the key.
 */
package com.evtator.support.util.tdd.aggregate;

import com.evtator.support.util.tdd.container.Container;
import com.evtator.support.util.tdd.mixable.IMixable;
import com.evtator.support.util.tdd.mixable.Mixed;
import com.evtator.support.util.tdd.trait.Trait;
import com.evtator.support.util.tdd.trait.TraitService;

public abstract class AggregateRootBase<T extends AggregateRoot<T>> extends Mixed implements AggregateRoot<T> {
    private AggregateData data;

    public AggregateRootBase(Container container, AggregateData data) {
        super(container);
        this.data = data;
    }

    @Override
    public AggregateData getData() {
        return data;
    }

    public void setData(AggregateData data) {
        this.data = data;
    }

    @Override
    public <U extends IMixable> U getMixable(Class<U> iClass) {
        U result = super.getMixable(iClass);
        // Only Trait types trigger lazy attachment; any other missing mixable comes back as null,
        // and a trait still absent after attachment also yields null.
        if (result == null && Trait.class.isAssignableFrom(iClass)) {
            TraitService traitService = container.getInstance(TraitService.class);
            Class<Trait<?>> traitClass = (Class<Trait<?>>) (Class<?>) iClass;
            traitService.attachTrait(this, traitClass);
            result = super.getMixable(iClass);
        }
        return result;
    }

    @Override
    public abstract AggregateKey<T> getKey();
}
