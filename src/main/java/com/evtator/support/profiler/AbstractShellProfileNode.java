package com.evtator.support.profiler;

/**
 * Base of the shell nodes: a node that stands for an object without its contents. A shell has no
 * object, size 0 and no children, and is its own shell; subclasses supply the name.
 */
abstract class AbstractShellProfileNode implements ObjectProfileNode {

    private static final ObjectProfileNode[] EMPTY = new ObjectProfileNode[0];

    private final ObjectProfileNode m_parent;

    AbstractShellProfileNode(ObjectProfileNode parent) {
        m_parent = parent;
    }

    @Override
    public Object object() {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public int refcount() {
        return 0;
    }

    @Override
    public ObjectProfileNode parent() {
        return m_parent;
    }

    @Override
    public ObjectProfileNode[] children() {
        return EMPTY;
    }

    @Override
    public ObjectProfileNode shell() {
        return this;
    }

    @Override
    public ObjectProfileNode[] path() {
        ObjectProfileNode[] path = new ObjectProfileNode[pathlength()];
        ObjectProfileNode node = m_parent;
        for (int i = path.length - 1; i >= 0; i--) {
            path[i] = node;
            node = node.parent();
        }
        return path;
    }

    @Override
    public ObjectProfileNode root() {
        ObjectProfileNode node = this;
        while (node.parent() != null) {
            node = node.parent();
        }
        return node;
    }

    @Override
    public int pathlength() {
        int length = 0;
        for (ObjectProfileNode node = m_parent; node != null; node = node.parent()) {
            length++;
        }
        return length;
    }

    @Override
    public boolean traverse(INodeFilter filter, INodeVisitor visitor) {
        if (filter == null || filter.accept(this)) {
            visitor.previsit(this);
            visitor.postvisit(this);
        }
        return true;
    }

    @Override
    public String dump() {
        return name() + " (size " + size() + ")\n";
    }
}
