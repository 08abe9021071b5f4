/*
 * Holds one snapshot of what the view shows: the centred asset and its parent, child and
 * undirected relations. The list constructor copies each list into an array. Layout reads the
 * length of all three arrays, so none may be null when passed to the view.
 */
package com.evtator.support.networkview;

import java.io.Serializable;
import java.util.List;

public class NetworkViewData implements Serializable {
    public AssetItem selectedAssetItem;
    public RelationItem[] parentRelationItems;
    public RelationItem[] childRelationItems;
    public RelationItem[] undirectedRelationItems;

    public NetworkViewData() {

    }

    public NetworkViewData(AssetItem selectedAssetItem, List<RelationItem> parentRelationItems, List<RelationItem> childRelationItems, List<RelationItem> undirectedRelationItems) {
        this.selectedAssetItem = selectedAssetItem;
        this.parentRelationItems = parentRelationItems.toArray(new RelationItem[parentRelationItems.size()]);
        this.childRelationItems = childRelationItems.toArray(new RelationItem[childRelationItems.size()]);
        this.undirectedRelationItems = undirectedRelationItems.toArray(new RelationItem[undirectedRelationItems.size()]);

    }
}
