/*
 * Copies a diff edit's coordinates into a move paired with linkedDiffEdit; each getter reads this
 * edit's own range when its delta is positive, otherwise the linked edit's, which must then be
 * non-null.
 */
package com.evtator.support.util.diff;

public class DiffEditMove extends DiffEdit {
    DiffEditMove linkedDiffEdit;

    public DiffEditMove(DiffEdit originalDiffEdit) {
        super(originalDiffEdit.x, originalDiffEdit.y, originalDiffEdit.xDelta, originalDiffEdit.yDelta);
    }

    public int getFromOldIdx() {
        return xDelta > 0? x : linkedDiffEdit.x;
    }

    /**
     * End indices are inclusive: x=3, xDelta=2 gives old indices 3 to 4.
     */
    public int getToOldIdx() {
        return xDelta > 0? x + xDelta - 1 : linkedDiffEdit.x + linkedDiffEdit.xDelta - 1;
    }

    public int getMovedAtOldIdx() {
        return (yDelta > 0? x : linkedDiffEdit.x) + 1;
    }

    public int getFromNewIdx() {
        return yDelta > 0? y : linkedDiffEdit.y;
    }

    public int getToNewIdx() {
        return yDelta > 0? y + yDelta - 1 : linkedDiffEdit.y + linkedDiffEdit.yDelta - 1;
    }
}
