/*
 * Holds the display data for one asset: its id, caption, image paths and shadow flag. It also
 * keeps two transient links that are not serialized: an arbitrary reference, and the scene node
 * drawn for the asset.
 */
package com.evtator.support.networkview;

import com.evtator.support.scenegraph.SGNode;

import java.io.Serializable;
import java.util.List;

public class AssetItem implements Serializable {
    /**
     * The network view's peer matching compares only this id, so two items with equal ids count as
     * the same asset.
     */
    public long assetId;
    public String description;
    public String thumbNailOrIconURLPath;
    public List<String> overlayIconURLPaths;
    public boolean drawShadow;
    public transient Object assetRef;
    private transient SGNode sgNode;

    public AssetItem() {}
    public AssetItem(long assetId, String description, String thumbNailOrIconURLPath, List<String> overlayIconURLPaths, boolean drawShadow, Object assetRef) {
        this.assetId = assetId;
        this.description = description;
        this.thumbNailOrIconURLPath = thumbNailOrIconURLPath;
        this.overlayIconURLPaths = overlayIconURLPaths;
        this.drawShadow = drawShadow;
        this.assetRef = assetRef;
    }

    public SGNode getSGNode() {
        return sgNode;
    }

    public void setSGNode(SGNode sgNode) {
        this.sgNode = sgNode;
    }

    @Override
    public String toString() {
        // Returns the caption as is, which is null when the no-argument constructor was used.
        return description;
    }
}
