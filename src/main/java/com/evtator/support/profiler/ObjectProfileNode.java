package com.evtator.support.profiler;

/**
 * A node in the profiler's object tree. Entry points differ in most results: no object and no
 * parent, size, refcount and pathlength of -1, an empty path, and themselves as root. Shell nodes
 * report size 0.
 */
public interface ObjectProfileNode {

    /**
     * Returns the object this node refers to.
     *
     * @return the object this node refers to, or <code>null</code> for an entry point (or if no object is available)
     */
    Object object();

    /**
     * Returns the name of the object this node refers to.
     *
     * @return the name of the object this node refers to
     */
    String name();

    /**
     * Returns the number of bytes occupied by the object this node refers to.
     *
     * @return the number of bytes occupied by the object this node refers to, or <code>0</code> for a shell node, or <code>-1</code> for an entry point
     */
    int size();

    /**
     * Returns the reference count of the object this node refers to.
     *
     * @return the reference count of the object this node refers to, or <code>-1</code> for an entry point
     */
    int refcount();

    /**
     * Returns the parent node of this node.
     *
     * @return the parent node of this node, or <code>null</code> for an entry point
     */
    ObjectProfileNode parent();

    /**
     * Returns the child nodes of this node.
     *
     * @return the child nodes of this node
     */
    ObjectProfileNode[] children();

    /**
     * Returs the shell node which contains the object this node refers to, visible as the parent node of this object.<br>
     *
     * @return this node itself for shell nodes, or the parent shell node for object nodes, or <code>null</code> if no shell node can be provided
     */
    ObjectProfileNode shell();

    /**
     * Returns the array of all ancestor nodes, starting with the root and ending with this node's parent.
     *
     * @return an array of all ancestor nodes, or an empty array for an entry point
     */
    ObjectProfileNode[] path();

    /**
     * Returns the topmost ancestor node of this node.
     *
     * @return the topmost ancestor node, or this node itself for an entry point
     */
    ObjectProfileNode root();

    /**
     * Returns the number of ancestor nodes of this node.
     *
     * @return the number of ancestor nodes, or <code>-1</code> for an entry point
     */
    int pathlength();

    /**
     * Traverses the tree starting with this node and applies the given visitor to all nodes accepted by the given filter.
     *
     * @param filter the filter to validate the nodes
     * @param visitor the visitor to be applied to the nodes to be accepted
     * @return whether the traversal has run to completion
     */
    boolean traverse(INodeFilter filter, INodeVisitor visitor);

    /**
     * Dumps this node and its subtree as a string.
     *
     * @return a string representation of this node and its subtree
     */
    String dump();

    /**
     * Decides which nodes traverse passes to the visitor; a filter accepting everything makes
     * traverse visit the whole subtree.
     */
    public static interface INodeFilter {

        /**
         * Validates the given node.
         *
         * @param node the node
         * @return whether the filter accepts the given node
         */
        boolean accept(ObjectProfileNode node);

    }

    /**
     * For each accepted node previsit runs before its subtree and postvisit after it, so the calls
     * nest like brackets, which suits indentation or depth counting.
     */
    public static interface INodeVisitor {

        /**
         * Visitor actions executed before entering the subtree of the given node.
         *
         * @param node the node
         */
        void previsit(ObjectProfileNode node);

        /**
         * Visitor actions executed after leaving the subtree of the given node.
         *
         * @param node the node
         */
        void postvisit(ObjectProfileNode node);

    }

}
