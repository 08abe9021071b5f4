/*
 * Receives the relation the user clicked in the network view.
 */
package com.evtator.support.networkview;

public interface NetworkViewControllerDelegate {
    void handleRelationsSelected(RelationItem relationItem);
}
