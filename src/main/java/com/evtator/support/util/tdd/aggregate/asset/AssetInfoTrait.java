/*
 * Trait exposing an asset's name and the names of its two domains.
 */
package com.evtator.support.util.tdd.aggregate.asset;

import com.evtator.support.util.tdd.trait.Trait;

public interface AssetInfoTrait<T extends AssetInfoTrait> extends Trait<T> {
    String getName();

    String getDomain1();

    String getDomain2();
}
