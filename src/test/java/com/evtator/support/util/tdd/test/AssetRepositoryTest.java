package com.evtator.support.util.tdd.test;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.QBuilder;
import com.evtator.support.service.LocalServiceLocator;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.util.tdd.Repository;
import com.evtator.support.util.tdd.aggregate.asset.AggregateAsset;
import com.evtator.support.util.tdd.aggregate.asset.AggregateAssetKey;
import com.evtator.support.util.tdd.aggregate.asset.AssetRepository;
import com.evtator.support.util.tdd.container.ServerEventService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class AssetRepositoryTest extends TDDTestBase {

	@Test
	public void continuousQueryReportsChangedAndDeletedAssets() {
		AssetRepository repository = container.getInstance(AssetRepository.class);
		AssetRepository.AssetQueryResult result = repository.query(new QBuilder().select(QSchemaDef.getQTable("asset")),
				new Repository.QueryParameters(true, null));
		final List<String> events = new ArrayList<String>();
		result.addResultListener(delta -> {
			for (AssetRepository.AssetQueryResultEvent event : delta) {
				events.add(event.getType() + ":" + event.getAssetId());
			}
		});
		List<String> names = new ArrayList<String>();
		for (AggregateAsset asset : result.getResult()) {
			names.add(asset.getData().getAsset().getName());
		}
		Assert.assertEquals("[Layout1, Article1]", names.toString());

		LocalServiceLocator.install();
		ServerEvent change = new ServerEvent("AssetEvent", "change-asset", 11630L, 11);
		change.setCCN(4);
		ServerEvent otherAsset = new ServerEvent("AssetEvent", "change-asset", 99L, 1);
		otherAsset.setCCN(2);
		ServerEvent delete = new ServerEvent("AssetEvent", "delete", 11631L, 1);
		((MockupContainer.ServerEventServiceImpl) container.getInstance(ServerEventService.class)).notifyListener(change, otherAsset, delete);

		Assert.assertEquals("[ASSET_CHANGED:11630, ASSET_DELETED:11631]", events.toString());
	}

	@Test
	public void getUnknownAssetGivesNull() {
		Assert.assertNull(container.getInstance(AssetRepository.class).get(new AggregateAssetKey(99, 1, -1, -1)));
	}
}
