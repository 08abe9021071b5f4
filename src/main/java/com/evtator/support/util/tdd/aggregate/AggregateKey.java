package com.evtator.support.util.tdd.aggregate;

import com.evtator.support.util.tdd.Key;

/**
 * Marker interface for keys
 */
public interface AggregateKey<T extends AggregateRoot<T>> extends Key<T> {}
