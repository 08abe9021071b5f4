/*
 * Describes a batch of list edits read through a cursor: reset, then call next() until it returns
 * false, reading the kind, old index range, target index and items of each current edit.
 * Updater.applyUpdates replays the edits in order onto a list and resets the cursor afterward.
 */
package com.evtator.support.promise;

import java.util.Collections;
import java.util.List;

public interface ListUpdates<E> {

    UpdateKind getKind();

    boolean next();

    void reset();

    int nbUpdates();

    int nbTotalItems();

    int getFromOldIndex();

    int getToOldIndex();

    int movedAtIndex();

    int newIndex();

    List<E> getItems();

    enum UpdateKind {
        ADDITION,
        DELETION,
        UPDATE,
        MOVE
    }

    final class Updater {
        private Updater() {
            super();
        }

        public static <E> void applyUpdates(List<E> list, ListUpdates<E> updates) {
            // Starts from the first edit whatever position an earlier reader left the cursor at.
            updates.reset();
            for (; updates.next(); ) {
                switch (updates.getKind()) {
                    case ADDITION:
                        int idxInsert = updates.getFromOldIndex();
                        // A negative start index means append at the end.
                        if (idxInsert < 0) {
                            idxInsert = list.size();
                        }
                        list.addAll(idxInsert, updates.getItems());
                        break;
                    case DELETION:
                        // A negative start clears the whole list; otherwise the old range is
                        // inclusive, so the sublist end adds one.
                        if (updates.getFromOldIndex() < 0)
                            list.clear();
                        else
                            list.subList(updates.getFromOldIndex(), updates.getToOldIndex() + 1).clear();
                        break;
                    case UPDATE:
                        for (int i = updates.getFromOldIndex(); i <= updates.getToOldIndex(); i++)
                            list.set(i, updates.getItems().get(i - updates.getFromOldIndex()));
                        break;
                    case MOVE:
                        // Rotate the affected range so the moved block lands at its target index
                        List<E> subList = list.subList(Math.min(updates.movedAtIndex(), updates.getFromOldIndex()), Math.max(updates.getToOldIndex() + 1, updates.movedAtIndex()));
                        int rotateDistance;
                        // The target index is an old-list position. For [a,b,c,d,e] with b..c
                        // (1..2) moved to 4, the sublist is b,c,d and the distance is 1, giving
                        // a,d,b,c,e. With d (3..3) moved to 1, the distance is -2, giving the same
                        // result.
                        if (updates.movedAtIndex() > updates.getFromOldIndex())
                            rotateDistance = (updates.movedAtIndex() - 1) - updates.getToOldIndex();
                        else
                            rotateDistance = updates.movedAtIndex() - updates.getFromOldIndex();
                        Collections.rotate(subList, rotateDistance);
                        break;
                }
            }
            updates.reset();
        }
    }
}
