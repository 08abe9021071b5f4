package com.evtator.support.scenegraph;

/**
 * A scenegraph group node: an invisible container for other nodes without a special behavior.
 */
public class SGGroup extends SGNode {
   
}
