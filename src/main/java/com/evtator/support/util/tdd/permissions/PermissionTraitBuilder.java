package com.evtator.support.util.tdd.permissions;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.util.tdd.aggregate.asset.AggregateAsset;
import com.evtator.support.util.tdd.container.Container;
import com.evtator.support.util.tdd.mixable.Mixed;
import com.evtator.support.util.tdd.trait.TraitBuilder;

import java.util.Set;

public class PermissionTraitBuilder implements TraitBuilder<PermissionTrait> {
    private Container container;
    public PermissionTraitBuilder(Container container) {
        this.container = container;
    }

    @Override
    public Class<PermissionTrait> getType() {
        return PermissionTrait.class;
    }

    @Override
    public PermissionTrait buildTrait(Mixed mixed) {
        // Fails with ClassCastException unless mixed is an AggregateAsset, and needs a
        // PermissionService registered in the container.
        AggregateAsset aggregate = (AggregateAsset)mixed;
        //calculate some permissions
        //get the asset
        Asset asset = aggregate.getData().getAsset();
        //get the service
        PermissionService service = container.getInstance(PermissionService.class);
        //get the permissions for this thing...
        Set<String> permissions = service.get(asset.getDomain(), asset.getDomain2(), asset.getWfId(), asset.getWfStep());
        //set the data...
        PermissionTraitData traitData = new PermissionTraitData(permissions);
        // Stored on the aggregate's data, where PermissionTraitImpl reads it back on every query.
        aggregate.getData().addMixable(traitData);

        //if we have a trait builder we should also have the trait...
        PermissionTraitImpl trait = new PermissionTraitImpl();
        // Attached before it is added, so the trait can already reach the aggregate's data.
        trait.init(aggregate);

        aggregate.addMixable(trait);

        return trait;
    }
}
