/*
 * Profile node that stands in for an array as a shell: it keeps the array's type and length so it
 * can name itself, and passes its parent to the shared shell base.
 */
package com.evtator.support.profiler;

final class ArrayShellProfileNode extends AbstractShellProfileNode {

    private final Class<?> m_type;
    private final int m_length;

    /**
     * {@inheritDoc}
     */
    @Override
    public String name() {
        // For example, "<shell: " plus the type as ObjectProfiler.typeName formats it, then ",
        // length=3>".
        return "<shell: " + ObjectProfiler.typeName(m_type, false) + ", length=" + m_length + ">";
    }

    ArrayShellProfileNode(ObjectProfileNode parent, Class<?> type, int length) {
        super(parent);

        m_type = type;
        m_length = length;
    }

}
