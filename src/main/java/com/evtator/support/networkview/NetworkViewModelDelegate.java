/*
 * Supplies the selected asset and the three relation lists in the shape NetworkViewData's list
 * constructor takes.
 */
package com.evtator.support.networkview;

import java.util.List;

public interface NetworkViewModelDelegate {
    AssetItem getSelectedAssetInfo();
    List<RelationItem> getParentRelationInfos();
    List<RelationItem> getChildRelationInfos();
    List<RelationItem> getUndirectedRelationInfos();
}
