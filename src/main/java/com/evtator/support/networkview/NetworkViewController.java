/*
 * Passes model changes to the view and turns mouse presses into selection. A press is hit-tested,
 * and the nearest node tagged with an asset or a relation is found by walking up the parents. A
 * relation hit is forwarded to the delegate. The item's node then gets a short pulse that scales
 * it up by a tenth and back again in two steps of 100.
 */
package com.evtator.support.networkview;

import com.evtator.support.scenegraph.SGNode;
import com.evtator.support.scenegraph.animation.SGAnimations;
import com.evtator.support.scenegraph.animation.SGEasing;

public class NetworkViewController {
    private final NetworkView view;
    private final NetworkViewControllerDelegate delegate;

    public NetworkViewController(NetworkView view, NetworkViewControllerDelegate delegate) {
        this.view = view;
        this.delegate = delegate;
    }

    public void modelChanged(NetworkViewData data) {
        view.show(data);
    }

    public void handleRelationsSelected(RelationItem r) {
        delegate.handleRelationsSelected(r);
    }

    public void handleMousePressed(int x, int y) {

        // A miss returns null, and then both lookups below return null and nothing happens.
        SGNode n = view.getScene().hit(x, y);

        SGNode itemNode = null;

        // The asset and the relation are looked up independently. When both are found, the
        // relation's node replaces the asset's because it is assigned later.
        AssetItem a = assetItem(n);
        if (a != null) {
            if (a.getSGNode() != null) {
                itemNode = a.getSGNode();
            }
        }

        RelationItem r = relationItem(n);
        if (r != null) {
            if (r.getSGNode() != null) {
                itemNode = r.getSGNode();
            }
            // The delegate is notified even when the relation has no node to animate.
            handleRelationsSelected(r);
        }
        if (itemNode != null) {
            SGAnimations.run(
                    SGAnimations.sequence(
                            SGAnimations.scale(itemNode, 1.0, 1.1, SGEasing.CUBIC, 100),
                            SGAnimations.scale(itemNode, 1.1, 1.0, SGEasing.CUBIC_OUT, 100)
                    ));
        }
    }

    /**
     * Recursion depth equals the node's depth in the scene tree, and the search ends at the root's
     * null parent.
     */
    private AssetItem assetItem(SGNode n) {
        if (n == null) return null;
        if (n.getTag() instanceof AssetItem) {
            return (AssetItem) n.getTag();
        }

        return assetItem(n.getParent());
    }

    private RelationItem relationItem(SGNode n) {
        if (n == null) return null;
        if (n.getTag() instanceof RelationItem) {
            return (RelationItem) n.getTag();
        }

        return relationItem(n.getParent());
    }

}
