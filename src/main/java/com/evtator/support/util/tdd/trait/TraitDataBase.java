package com.evtator.support.util.tdd.trait;

import com.evtator.support.util.tdd.mixable.MixableBase;

/**
 * Base implementation of a trait data.
 */
public abstract class TraitDataBase<T extends TraitDataBase> extends MixableBase<T> {
  
}
