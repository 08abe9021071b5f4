/*
 * Aggregate root for one asset: getData casts its data back to AssetData, and getKey builds a
 * fresh key from the asset's cache key through AssetUtil on every call.
 */
package com.evtator.support.util.tdd.aggregate.asset;

import com.evtator.support.util.tdd.aggregate.AggregateRootBase;
import com.evtator.support.util.tdd.container.Container;

public class AggregateAsset extends AggregateRootBase<AggregateAsset> {
    public AggregateAsset(Container container, AssetData data) {
        super(container, data);
    }

    @Override
    public AssetData getData() {
        return (AssetData) super.getData();
    }

    @Override
    public AggregateAssetKey getKey() {
        return AssetUtil.getAssetKey(getData().getAsset().getCacheKey());
    }
}
