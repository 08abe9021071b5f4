/*
 * A serializable relation of one asset to a list of other assets, with its name, key, direction
 * and description, as drawn by the network view. The scene node that is linked to the relation at
 * render time is transient, so it is not serialized with it.
 */
package com.evtator.support.networkview;

import com.evtator.support.scenegraph.SGNode;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Relationship.
 */
public class RelationItem implements Serializable {
    
  public enum Direction {
    PARENT, CHILD, UNDIRECTED;
  }


  public long parentAssetId;
  public String relationKey;
  public Direction direction;
  public String relationName;
  public AssetItem[] assetItems;
  public String description;
  /**
   * Set when the relation node is built and read back through getSGNode. It is transient, so it is
   * null after deserialization until a node is built again.
   */
  private transient SGNode sgNode;
  
  public RelationItem() {
    super();
  }

  public RelationItem(long parentAssetId, String relationKey, Direction direction, String relationName, List<AssetItem> assetInfos, String description) {
    super();
    this.parentAssetId = parentAssetId;
    this.relationKey = relationKey;
    this.direction = direction;
    this.relationName = relationName;
    // The list is copied into an array. A null list throws a NullPointerException.
    this.assetItems = assetInfos.toArray(new AssetItem[assetInfos.size()]);
    this.description = description;
  }
  
  public SGNode getSGNode() {
    return sgNode;
  }

  public void setSGNode(SGNode sgNode) {
    this.sgNode = sgNode;
  }
  
  @Override
  public String toString() {
    return "RelationInfo(" + relationName + ", " + direction + ", " + Arrays.toString(assetItems) + ")";
  }
}
