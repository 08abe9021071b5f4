package com.evtator.support.util.diff;

/**
 * Node when traversing the edit graph
 *
 */
public class DiffNode {
    /** Position in S. */
    int x;
    /** Position in T. */
    int y;
    /** Previous node on the path. */
    DiffNode prev;

    /**
     * True for a node reached by a run of equal elements. buildEditScript skips these, and the
     * sentinel at (0, -1) carries the flag too.
     */
    boolean isSnake;

    /**
     * Initialisation.
     *
     * @param x
     *            position in S (element type)
     * @param y
     *            position in T (element type)
     * @param prev
     *            previous node on the path
     */
    public DiffNode(int x, int y, DiffNode prev) {
        this.x = x;
        this.y = y;
        this.prev = prev;
        this.isSnake = false;
    }
}
