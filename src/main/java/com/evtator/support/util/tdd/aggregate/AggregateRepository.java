/*
 * Repository contract for aggregate roots, adding a lookup by key that also asks for the given
 * trait classes.
 */
package com.evtator.support.util.tdd.aggregate;

import com.evtator.support.util.tdd.Key;
import com.evtator.support.util.tdd.Repository;
import com.evtator.support.util.tdd.trait.Trait;

public interface AggregateRepository<T extends AggregateRoot<T>> extends Repository<T> {

    // get by key with mixables
    public T get(Key<T> key, Class<Trait<?>>[] mixableClasses);
}
