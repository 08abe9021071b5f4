/*
 * Keeps trait builders in a ConcurrentHashMap keyed by each builder's getType() class and hands
 * them to the lookup used by the base class's attachTrait.
 */
package com.evtator.support.util.tdd.trait.impl;

import com.evtator.support.util.tdd.trait.Trait;
import com.evtator.support.util.tdd.trait.TraitBuildServiceBase;
import com.evtator.support.util.tdd.trait.TraitBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple implementation of the {@link com.evtator.support.util.tdd.trait.TraitService}.
 */
public class SimpleTraitService extends TraitBuildServiceBase {
  
  /**
   * A second builder with the same type replaces the first; lookup matches the exact class only
   * and returns null when none is registered.
   */
  private Map<Class<? extends Trait>, TraitBuilder<? extends Trait>> traitBuilder = new ConcurrentHashMap<>();

  @Override
  protected TraitBuilder<?> getTraitBuilder(Class<?> traitClass) {
    return traitBuilder.get(traitClass);
  }
  
  public void addTratiBuild(TraitBuilder<? extends Trait> traitBuilder) {
    this.traitBuilder.put(traitBuilder.getType(), traitBuilder);
  }

}
