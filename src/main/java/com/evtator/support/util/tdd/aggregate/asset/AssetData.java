/*
 * Aggregate data for an asset: holds the asset record next to any mixables, such as trait data,
 * which are passed on to the parent.
 */
package com.evtator.support.util.tdd.aggregate.asset;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.util.tdd.aggregate.AggregateData;
import com.evtator.support.util.tdd.container.Container;
import com.evtator.support.util.tdd.mixable.IMixable;

public class AssetData  extends AggregateData {
    private Asset asset;

    public AssetData(Container container, Asset asset, IMixable<?> ... mixins) {
        super(container, mixins);
        this.asset = asset;
    }

    public Asset getAsset() {
        return asset;
    }
}
