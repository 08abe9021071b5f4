/*
 * Builds AggregateAsset instances through the Container. The asset is wrapped in an AssetData with
 * no mixins, an AggregateAsset is created over that data, and TraitService attaches each trait
 * class in array order. Also converts a cache key into an AggregateAssetKey.
 */
package com.evtator.support.util.tdd.aggregate.asset;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.util.tdd.container.Container;
import com.evtator.support.util.tdd.container.ContainerException;
import com.evtator.support.util.tdd.mixable.IMixable;
import com.evtator.support.util.tdd.permissions.PermissionTrait;
import com.evtator.support.util.tdd.trait.Trait;
import com.evtator.support.util.tdd.trait.TraitService;

@SuppressWarnings("unused")
public class AssetUtil {
	
	/**
	 * Declared as Class<?>[], so callers cast it unchecked to Class<Trait<?>>[].
	 */
	public final static Class<?>[] STANDARD_TRAITS = new Class<?>[]{AssetInfoTrait.class, PermissionTrait.class};

	
	
	public static AggregateAssetKey getAssetKey(AssetCacheKey key) {
		// Copies id, version, currversion and ccn in the same order.
		return new AggregateAssetKey(key.id, key.version, key.currversion, key.ccn);
	}

	@SuppressWarnings("unchecked")
	@Deprecated
	public static AggregateAsset createAggregateAsset(Container container, Asset asset) throws ContainerException {
		
		return createAggregateAsset(container, asset, (Class<Trait<?>>[]) AssetUtil.STANDARD_TRAITS); 
	}
	
	
	
	@Deprecated
	public static AggregateAsset createAggregateAsset(Container container, Asset asset, Class<Trait<?>>[] traitClasses) throws ContainerException {
		
		
		
		AssetData data = container.newInstance(AssetData.class, container, asset, new IMixable[0]);
		
		AggregateAsset aggregate = container.newInstance(AggregateAsset.class, container, data);
		
		TraitService traitService = container.getInstance(TraitService.class);
		
		for (Class<Trait<?>> traitClass : traitClasses) {
			traitService.attachTrait(aggregate,traitClass);
		}
		
		return aggregate;
	}
	
}
