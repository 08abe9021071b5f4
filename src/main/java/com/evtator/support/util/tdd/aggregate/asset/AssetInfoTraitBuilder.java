/*
 * Builds the asset info trait for an aggregate asset. It looks up both domain records in the
 * cached tables, stores their names as trait data on the aggregate's data, then creates the trait,
 * binds it to the aggregate and attaches it there.
 */
package com.evtator.support.util.tdd.aggregate.asset;

import com.evtator.model.corpus.impl.Domain1;
import com.evtator.model.corpus.impl.Domain2;
import com.evtator.support.cache.CachedTablesInterface;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.util.tdd.container.Container;
import com.evtator.support.util.tdd.mixable.Mixed;
import com.evtator.support.util.tdd.trait.TraitBuilder;

public class AssetInfoTraitBuilder implements TraitBuilder<AssetInfoTrait> {
    private Container container;

    public AssetInfoTraitBuilder(Container container) {
        this.container = container;
    }

    @Override
    public Class<AssetInfoTrait> getType() {
        return AssetInfoTrait.class;
    }

    @Override
    public AssetInfoTrait buildTrait(Mixed mixed) {
        // Only AggregateAsset hosts work; any other Mixed fails this cast.
        AggregateAsset aggregate = (AggregateAsset) mixed;
        CachedTablesInterface cachedTables = container.getInstance(CachedTablesInterface.class);
        DataObjectKey<Domain1> domain1Key = Domain1.newPk(aggregate.getData().getAsset().getDomain());
        Domain1 domain1 = cachedTables.getRecord(domain1Key);
        DataObjectKey<Domain2> domain2Key = Domain2.newPk(aggregate.getData().getAsset().getDomain2());
        Domain2 domain2 = cachedTables.getRecord(domain2Key);
        // The data must be on the aggregate's data before the trait is used, since the trait reads
        // its domain names from there.
        AssetInfoTraitData traitData = new AssetInfoTraitData(domain1.getName(), domain2.getName());
        aggregate.getData().addMixable(traitData);
        AssetInfoTrait<?> infoTrait = new AssetInfoTraitImpl();
        infoTrait.init(aggregate);
        aggregate.addMixable(infoTrait);
        return infoTrait;
    }
}
