/*
 * Asset info trait: the name is read live from the asset, while the domain names come from the
 * AssetInfoTraitData stored on the aggregate's data.
 */
package com.evtator.support.util.tdd.aggregate.asset;

import com.evtator.support.util.tdd.aggregate.AggregateTraitBase;

public class AssetInfoTraitImpl extends AggregateTraitBase<AssetInfoTraitImpl> implements AssetInfoTrait<AssetInfoTraitImpl> {
    @Override
    public String getName() {
        return ((AssetData) getMixed().getData()).getAsset().getName();
    }

    @Override
    public String getDomain1() {
        return getMixed().getData().getMixable(AssetInfoTraitData.class).getDomain1();
    }

    @Override
    public String getDomain2() {
         return getMixed().getData().getMixable(AssetInfoTraitData.class).getDomain2();
    }
}
