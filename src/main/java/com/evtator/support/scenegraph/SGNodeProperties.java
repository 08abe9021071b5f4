package com.evtator.support.scenegraph;

/**
 * Keys of the user properties a node can carry (see {@link SGNode#setUserProperty}).
 */
public class SGNodeProperties {
    /** Text shown as the node's tooltip, e.g. the full text of a clipped text node. */
    public static final Key<String> NODE_PROPERTY_TOOL_TIP = new Key<>("toolTip");

    /**
     * Typed key; keys compare by identity, so each constant is its own property.
     */
    public static final class Key<T> {
        private final String name;

        public Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
