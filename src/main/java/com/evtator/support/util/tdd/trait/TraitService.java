package com.evtator.support.util.tdd.trait;

import com.evtator.support.service.Service;
import com.evtator.support.util.tdd.mixable.Mixed;

/**
 * Service that attach a trait to a given mixed implementation.
 */
public interface TraitService extends Service {

  /**
   * Attaches a trait with type to a given mixed implementation.
   * 
   * <p>If the trait is already attached, no new trait will be added.</p>
   *
   * @param mixed The mixed implementation.
   * @param trait The trait which should be mixed in.
   */
  void attachTrait(Mixed mixed, Class<Trait<?>> trait);

}
