/*
 * Base for traits mixed into an aggregate root, narrowing getMixed to AggregateRoot by a cast that
 * fails for other hosts.
 */
package com.evtator.support.util.tdd.aggregate;

import com.evtator.support.util.tdd.mixable.MixableBase;
import com.evtator.support.util.tdd.trait.Trait;

public class AggregateTraitBase<T extends AggregateTraitBase> extends MixableBase<T> implements Trait<T> {
    @Override
    public AggregateRoot getMixed() {
        return (AggregateRoot) super.getMixed();
    }
}
