/*
 * Reports its trait class through getType and builds that trait per Mixed.
 */
package com.evtator.support.util.tdd.trait;

import com.evtator.support.util.tdd.mixable.Mixed;

/**
 * Builder of a trait.
 */
public interface TraitBuilder<T extends Trait> {
  
  Class<T> getType();
  
  T buildTrait(Mixed forMixed);

}
