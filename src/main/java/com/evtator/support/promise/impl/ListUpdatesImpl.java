/*
 * Records a sequence of list edits, namely additions, deletions, in-place updates and moves, as a
 * singly linked chain of nodes and exposes them through a cursor. Producers call the append
 * methods to extend the tail; consumers call next() until it returns false, reading the current
 * edit with the getters, and reset() to start over. Copies share the node chain and keep their own
 * cursor, which toString uses to walk the edits without disturbing this list's position.
 */
package com.evtator.support.promise.impl;

import com.evtator.support.promise.ListUpdates;

import java.util.List;

public class ListUpdatesImpl<D> implements ListUpdates<D> {
    /**
     * One edit plus the link to the next; only nextUpdate changes after creation, when another
     * edit is appended.
     */
    private class ResultUpdateLinkedList {
        final UpdateKind kind;
        final List<D> resultItems;
        /**
         * By kind: an addition stores its insert index in both from and to; a deletion or move
         * stores the removed or moved range; an update stores start and start plus item count
         * minus one; newIdx is -1 for deletions.
         */
        final int fromOldIdx;
        final int toOldIdx;
        final int newIdx;
        private ResultUpdateLinkedList nextUpdate = null;

        protected ResultUpdateLinkedList(UpdateKind kind, List<D> resultItems, int fromOldIdx, int toOldIdx, int newIdx) {
            super();
            this.kind = kind;
            this.resultItems = resultItems;
            this.fromOldIdx = fromOldIdx;
            this.toOldIdx = toOldIdx;
            this.newIdx = newIdx;
        }
    }

    /**
     * A null cursor means iteration has not started; the next call to next() moves it to the head.
     */
    private ResultUpdateLinkedList headElement = null, tailElement = null, cursor = null;

    public ListUpdatesImpl() {
        super();
    }

    /**
     * Shares the source's nodes rather than copying them; only the cursor is independent, starting
     * before the first edit.
     */
    public ListUpdatesImpl(ListUpdates<D> listUpdates) {
        if (!(listUpdates instanceof ListUpdatesImpl)) {
            throw new IllegalArgumentException("wrong ListUpdates implementation for copy!");
        }
        headElement = ((ListUpdatesImpl<D>) listUpdates).headElement;
        tailElement = ((ListUpdatesImpl<D>) listUpdates).tailElement;
        cursor = null;
    }

    protected void appendUpdate(ResultUpdateLinkedList update) {
        if (headElement == null) {
            headElement = update;
            // Resetting on the first append puts the cursor before the new head, ready for next().
            reset();
        } else {
            tailElement.nextUpdate = update;
        }
        tailElement = update;
    }

    public void appendAdditionUpdate(List<D> results, int insertAtIndex, int newIndex) {
        ResultUpdateLinkedList update = new ResultUpdateLinkedList(UpdateKind.ADDITION, results, insertAtIndex, insertAtIndex, newIndex);
        appendUpdate(update);
    }

    public void appendDeletionUpdate(int fromIndex, int toIndex) {
        ResultUpdateLinkedList update = new ResultUpdateLinkedList(UpdateKind.DELETION, null, fromIndex, toIndex, -1);
        appendUpdate(update);
    }

    public void appendUpdateUpdate(List<D> updatedResults, int startIndex, int newIndex) {
        // to is inclusive: startIndex 3 with two items gives to 4; an empty list gives 2, one
        // before the start.
        ResultUpdateLinkedList update = new ResultUpdateLinkedList(UpdateKind.UPDATE, updatedResults, startIndex, startIndex + updatedResults.size() - 1, newIndex);
        appendUpdate(update);
    }

    public void appendMoveUpdate(int fromIndex, int toIndex, int moveToIndex) {
        ResultUpdateLinkedList update = new ResultUpdateLinkedList(UpdateKind.MOVE, null, fromIndex, toIndex, moveToIndex);
        appendUpdate(update);
    }

        /**
         * This and the other getters are valid only after next() has returned true; before that
         * the cursor is null.
         */
        @Override
        public UpdateKind getKind() {
            return cursor.kind;
    }

    /**
     * At the last edit it returns false and leaves the cursor there, so the getters keep reporting
     * that edit until reset().
     */
    @Override
    public boolean next() {
        if (headElement == null) {
            return false;
        }
        if (cursor == null) {
            cursor = headElement;
            return true;
        }

        if (cursor.nextUpdate != null) {
            cursor = cursor.nextUpdate;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void reset() {
        cursor = null;
    }

    @Override
    public int nbUpdates() {
        // Counts by walking the chain, so each call costs time proportional to the number of
        // edits.
        int n = 0;
        ResultUpdateLinkedList c = headElement;
        while (c != null) {
            n++;
            c = c.nextUpdate;
        }
        return n;
    }

    @Override
    public int nbTotalItems() {
        int n = 0;
        ResultUpdateLinkedList c = headElement;
        while (c != null) {
            // Deletions and moves carry no items and add zero; additions and updates add the size
            // of their item list.
            n += c.resultItems == null ? 0 : c.resultItems.size();
            c = c.nextUpdate;
        }
        return n;
    }

        @Override
        public int getFromOldIndex() {
            return cursor.fromOldIdx;
        }

    @Override
    public int getToOldIndex() {
        return cursor.toOldIdx;
    }

    /**
     * Same value as newIndex: the move target for a move, or the new index passed for an addition
     * or update.
     */
    @Override
    public int movedAtIndex() {
        return cursor.newIdx;
    }

    @Override
    public int newIndex() {
        return cursor.newIdx;
    }

    @Override
    public List<D> getItems() {
        return cursor.resultItems;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("[");
        // Iterating a copy leaves this list's cursor untouched.
        ListUpdatesImpl<D> myCopy = new ListUpdatesImpl<D>(this);
        int i = 0;
        while (myCopy.next()) {
            if (i > 0)
                buf.append(", ");
            buf.append(myCopy.getKind().toString());
            buf.append("(");
            List<D> items = myCopy.getItems();
            int from = myCopy.getFromOldIndex();
            int to = myCopy.getToOldIndex();
            buf.append("from=").append(from);
            buf.append(", to=").append(to);
            buf.append(", newIdx=").append(myCopy.newIndex());
            if (items != null && !items.isEmpty()) {
                buf.append(", ").append(items.toString());
            }
            buf.append(")");
            i++;
        }
        buf.append("]");
        return buf.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when both share the same head node, as a list and its copies do; two lists
        // with no edits compare equal, while separately built lists with identical edits do not.
        if (!(obj instanceof ListUpdatesImpl)) {
            return false;
        }
        ListUpdatesImpl<?> l = (ListUpdatesImpl<?>) obj;
        return l.headElement == headElement;
    }
}
