package com.evtator.support.xml.xpath;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.evtator.support.xml.Node;
import com.evtator.support.xml.xpath.XPathException.XPathErrorInfo;

/**
 * Iterates the nodes of an XPath axis, starting at a context node. Forward axes return their
 * nodes in document order, reverse axes (parent, ancestor, preceding...) nearest node first.
 * Namespace declarations (xmlns, xmlns:*) are not returned by the attribute axis. Nodes are
 * compared with equals, as BXml hands out a new cursor object for each navigation.
 */
public class XPathAxis implements Iterable<Node> {

    /**
     * The XPath axes, named as in XPath with '-' replaced by '_'.
     */
    public enum Axis {
        CHILD, DESCENDANT, DESCENDANT_OR_SELF, PARENT, ANCESTOR, ANCESTOR_OR_SELF,
        FOLLOWING_SIBLING, PRECEDING_SIBLING, FOLLOWING, PRECEDING, ATTRIBUTE, SELF;

        /**
         * Returns the axis with the XPath name axisName (e.g. "following-sibling").
         */
        public static Axis get(XPathErrorInfo errorInfo, String axisName) {
            if (axisName != null) {
                for (Axis axis : values()) {
                    if (axis.name().replace('_', '-').equalsIgnoreCase(axisName))
                        return axis;
                }
            }
            throw new XPathException(errorInfo, "unknown axis: " + axisName);
        }

        /**
         * Returns true for the axes that go backwards in document order.
         */
        public boolean isReverseAxis() {
            switch (this) {
            case PARENT: case ANCESTOR: case ANCESTOR_OR_SELF: case PRECEDING_SIBLING: case PRECEDING:
                return true;
            default:
                return false;
            }
        }
    }

    private final Axis axis;
    private final Node node;

    public XPathAxis(Axis axis, Node node) {
        this.axis = axis;
        this.node = node;
    }

    /**
     * Returns the node after n in document order inside the subtree of root (root itself
     * excluded), or null at the end of that subtree. A null root bounds nothing.
     */
    public static Node nextPreOrder(Node root, Node n) {
        Node child = n.getFirstChild();
        if (child != null)
            return child;
        return nextSkipChildren(root, n);
    }

    /**
     * Mirror image of nextPreOrder: the last child first, else the previous sibling of n or of
     * its nearest ancestor below root; null at the end.
     */
    public static Node nextReversePreOrder(Node root, Node n) {
        Node child = n.getLastChild();
        if (child != null)
            return child;
        while (n != null && !n.equals(root)) {
            Node sibling = n.getPreviousSibling();
            if (sibling != null)
                return sibling;
            n = n.getParentNode();
        }
        return null;
    }

    /** next node in document order that is not a descendant of n */
    private static Node nextSkipChildren(Node root, Node n) {
        while (n != null && !n.equals(root)) {
            Node sibling = n.getNextSibling();
            if (sibling != null)
                return sibling;
            n = n.getParentNode();
        }
        return null;
    }

    private static boolean isAttribute(Node n) {
        return n.getNodeType() == Node.ATTRIBUTE_NODE;
    }

    private static boolean isNamespaceDecl(Node n) {
        String name = n.getNodeName();
        return name != null && (name.equals("xmlns") || name.startsWith("xmlns:"));
    }

    private static Node skipNamespaceDecls(Node attr) {
        while (attr != null && isNamespaceDecl(attr))
            attr = attr.getNextSibling();
        return attr;
    }

    @Override
    public Iterator<Node> iterator() {
        if (node == null)
            return new AxisIterator(null);
        switch (axis) {
        case SELF:
            return new AxisIterator(node);
        case PARENT:
            return new AxisIterator(node.getParentNode());
        case CHILD:
            return new AxisIterator(isAttribute(node) ? null : node.getFirstChild()) {
                @Override Node step(Node n) { return n.getNextSibling(); }
            };
        case ATTRIBUTE:
            return new AxisIterator(isAttribute(node) ? null : skipNamespaceDecls(node.getFirstAttrNode())) {
                @Override Node step(Node n) { return skipNamespaceDecls(n.getNextSibling()); }
            };
        case DESCENDANT:
        case DESCENDANT_OR_SELF: {
            Node first = node;
            if (axis == Axis.DESCENDANT)
                first = isAttribute(node) ? null : node.getFirstChild();
            return new AxisIterator(first) {
                @Override Node step(Node n) { return nextPreOrder(node, n); }
            };
        }
        case ANCESTOR:
        case ANCESTOR_OR_SELF:
            return new AxisIterator(axis == Axis.ANCESTOR ? node.getParentNode() : node) {
                @Override Node step(Node n) { return n.getParentNode(); }
            };
        case FOLLOWING_SIBLING:
            return new AxisIterator(isAttribute(node) ? null : node.getNextSibling()) {
                @Override Node step(Node n) { return n.getNextSibling(); }
            };
        case PRECEDING_SIBLING:
            return new AxisIterator(isAttribute(node) ? null : node.getPreviousSibling()) {
                @Override Node step(Node n) { return n.getPreviousSibling(); }
            };
        case FOLLOWING: {
            // the children of an attribute's element follow the attribute
            Node first = isAttribute(node) ? nextPreOrder(null, node.getParentNode()) : nextSkipChildren(null, node);
            return new AxisIterator(first) {
                @Override Node step(Node n) { return nextPreOrder(null, n); }
            };
        }
        case PRECEDING: {
            final Node start = isAttribute(node) ? node.getParentNode() : node;
            return new AxisIterator(null) {
                /** the ancestor of the start node that the walk reaches next: it is skipped */
                Node ancestor = start.getParentNode();
                { next = step(start); }

                @Override
                Node step(Node n) {
                    // reverse document order, ancestors of the start node left out
                    while (true) {
                        Node sibling = n.getPreviousSibling();
                        if (sibling != null) {
                            for (Node last = sibling.getLastChild(); last != null; last = last.getLastChild())
                                sibling = last;
                            return sibling;
                        }
                        n = n.getParentNode();
                        if (n == null)
                            return null;
                        if (!n.equals(ancestor))
                            return n;
                        ancestor = ancestor.getParentNode();
                    }
                }
            };
        }
        default:
            throw new XPathException("axis not supported: " + axis);
        }
    }

    /**
     * Iterator over a chain of nodes: first, step(first), step(step(first))... until null.
     */
    private static class AxisIterator implements Iterator<Node> {
        Node next;

        AxisIterator(Node first) {
            next = first;
        }

        /** returns the node after n, null at the end; by default there is none */
        Node step(Node n) {
            return null;
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public Node next() {
            if (next == null)
                throw new NoSuchElementException();
            Node n = next;
            next = step(n);
            return n;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
