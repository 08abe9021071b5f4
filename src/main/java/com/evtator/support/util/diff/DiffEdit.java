package com.evtator.support.util.diff;

/**
 * Coordinate of one point of form.<br>
 * <code>Point = (x, y)</code>
 *
 */
public class DiffEdit {
    /** Position in sequence S. */
    public int x;
    /** Position in sequence T. */
    public int y;

    /**
     * 1 when this step deletes a[x], or inserts b[y] for yDelta; Diff always sets exactly one.
     */
    public int xDelta;
    public int yDelta;

    public DiffEdit(int x, int y, int xDelta, int yDelta) {
        this.x = x;
        this.y = y;
        this.xDelta = xDelta;
        this.yDelta = yDelta;
    }
}
