package com.evtator.support.util.tdd.trait;

import com.evtator.support.util.tdd.mixable.Mixed;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base implementation for a service to attach traits.
 */
public abstract class TraitBuildServiceBase implements TraitService {
  
  private static Logger logger = Logger.getLogger(TraitBuildServiceBase.class.getName());

  @Override
  public void attachTrait(Mixed mixed, Class<Trait<?>> trait) {
    // A null mixed or trait makes this a silent no-op; nothing is logged.
    if (mixed == null || trait == null) {
      return;
    }
    // Any failure here, including a null builder for an unregistered trait type, is only logged as
    // a warning, so the caller gets no signal that the trait was not attached.
    try {
      TraitBuilder builder = getTraitBuilder(trait);
      Trait<?> builtTrait = builder.buildTrait(mixed);
      // A trait that is already mixed is neither initialised again nor added a second time.
      if (!builtTrait.isMixed()) {
        builtTrait.init(mixed);
        mixed.addMixable(builtTrait);
      }
    }
    catch (Exception e) {
      logger.log(Level.WARNING, "Failed to build trait " + trait.getName() + " for " + mixed.getClass().getName(), e);
    }
  }
  
  /**
   * Get the trait builder for a given trait type.
   *
   * @param traitClass The trait type.
   * @return The trait builder.
   */
  protected abstract TraitBuilder<?> getTraitBuilder(Class<?> traitClass);

}
