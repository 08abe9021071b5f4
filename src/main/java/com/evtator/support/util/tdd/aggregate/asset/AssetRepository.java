/*
 * Repository for asset aggregates whose queries return AssetQueryResult, a result typed to deliver
 * AssetQueryResultEvent. Two deprecated getAssets methods run XML-based queries; the event reports
 * which query, asset and version changed and how.
 */
package com.evtator.support.util.tdd.aggregate.asset;

import com.evtator.support.model.QSelect;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.util.tdd.Repository;
import com.evtator.support.util.tdd.aggregate.AggregateRepository;

public interface AssetRepository extends AggregateRepository<AggregateAsset> {
    @Deprecated
    AssetQueryResult getAssets(XMLAssetQueryBase query);

    @Deprecated
    AssetQueryResult getAssets(XMLAssetQueryBase query, QueryParameters queryParameters);

    /**
     * Narrows the inherited query result to the asset-specific type, so callers get asset events
     * without casting.
     */
    @Override
    AssetQueryResult query(QSelect select);

    @Override
    AssetQueryResult query(QSelect select, QueryParameters queryParameters);

    public interface AssetQueryResult extends QueryResult<AggregateAsset, AssetQueryResultEvent> {
    }

    public class AssetQueryResultEvent implements QueryResultEvent {
        public enum ASSET_EVENT_TYPE {ASSET_NEW, ASSET_CHANGED, ASSET_DELETED};

        private long queryId;
        private long assetId;
        private int version;
        private ASSET_EVENT_TYPE type;

        /**
         * Arguments come as query id, type, asset id, version, not in field order; swapping the
         * two longs compiles silently.
         */
        public AssetQueryResultEvent(long queryId, ASSET_EVENT_TYPE type, long assetId, int version) {
            this.queryId = queryId;
            this.type = type;
            this.assetId = assetId;
            this.version = version;
        }

        @Override
        public long getQueryId() {
            return queryId;
        }

        public ASSET_EVENT_TYPE getType() {
            return type;
        }

        public long getAssetId() {
            return assetId;
        }

        public int getVersion() {
            return version;
        }
    }
}
