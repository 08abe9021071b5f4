/*
 * Builds the display name for a reference reached through an array slot, as the name of the
 * outermost non-array link followed by one bracketed index per nesting level.
 */
package com.evtator.support.profiler;

final class ArrayIndexLink implements Link {

    private final Link m_container;
    private final int m_index;

    /**
     * {@inheritDoc}
     */
    @Override
    public String name() {
        final StringBuffer s = new StringBuffer();
        Link l;
        // Walks outward through nested array-index links and prepends "[i]" for each. For index 0
        // inside index 2 inside field "data", the result grows as "[0]", then "[2][0]", then
        // "data[2][0]".
        for (l = this; l instanceof ArrayIndexLink asl; l = asl.m_container) {
            s.insert(0, ']');
            s.insert(0, asl.m_index);
            s.insert(0, '[');
        }
        // A chain that ends in null, not in a named link, is a top-level input value.
        s.insert(0, l != null ? l.name() : "<INPUT>");
        return s.toString();
    }

    ArrayIndexLink(Link container, int index) {
        super();

        m_container = container;
        m_index = index;
    }

}
