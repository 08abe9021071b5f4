/*
 * Aggregate root contract: a mixed, serializable object exposing its typed key and its data
 * holder.
 */
package com.evtator.support.util.tdd.aggregate;

import com.evtator.support.util.tdd.mixable.IMixed;

import java.io.Serializable;

public interface AggregateRoot<T extends AggregateRoot<T>> extends IMixed, Serializable {
    AggregateKey<T> getKey();

    AggregateData getData();
}
