package com.evtator.support.util.tdd.trait;

import com.evtator.support.util.tdd.mixable.IMixable;

import java.io.Serializable;

/**
 * Marker interface of a trait.
 */
public interface Trait<T extends Trait> extends IMixable<T>, Serializable {

}
