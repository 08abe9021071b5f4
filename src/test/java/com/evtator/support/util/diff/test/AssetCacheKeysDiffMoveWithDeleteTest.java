package com.evtator.support.util.diff.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.evtator.support.promise.ListUpdates.UpdateKind.MOVE;

import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.promise.ListUpdates;
import com.evtator.support.promise.ListUpdates.UpdateKind;
import com.evtator.support.util.diff.AssetCacheKeysDiff;

import org.junit.Test;

public class AssetCacheKeysDiffMoveWithDeleteTest extends AbstractAssetCacheKeysDiffTest {
    /*
     * TRY DIRECT MIXED (MOVE after DELETE) UPDATE
     */
    @Test
    public void testMixedMoveForwardAfterDelete() {
        // NB IN FORWARD TESTS (destination after source) WE NEED TO ADD THE MOVES BEFORE THE DELETES
        ExpectedResultUpdate[] expectedUpdate = {
                new ExpectedResultUpdate(UpdateKind.DELETION, null, 2, 2, -1),
                new ExpectedResultUpdate(UpdateKind.MOVE, null, 3, 4, 8),
        };
        //
        // CHANGES
        //
        newList.add(9, newList.get(4));
        newList.add(10, newList.get(5));
        // Both removes use index 4: once the original k4 goes, the original k5 slides into 4.
        newList.remove(4);
        newList.remove(4);
        // The copies were inserted at 9 and 10, so index 2 still holds k2.
        newList.remove(2);
        printList("testMixedMoveForwardAfterDelete\nnewList", newList);
        //
        // CALCULATE DIFF
        //
        ListUpdates<AssetCacheKey> updates;
        // The diff sees only the ID and ccn sequences of each list. Here newList is k0 k1 k3 k6 k7
        // k8 k4 k5 k9 .... Once index 2 (k2) is deleted, k4 k5 sit at 3..4 and k9 at 8. A forward
        // move counts its target before the moved block is taken out, so 8 puts them just before
        // k9.
        updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        //
        // TEST IF SAME AS EXPECTED
        //
        int nbUpdates = 0;
        // next() is evaluated before the bound check, so a surplus update is consumed but never
        // compared. The nbUpdates() assertion below catches surplus updates, and the calculated
        // count catches too few.
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            nbUpdates++;
            //
            // COMMON ITEMS
            //
            assertEquals("Kind for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].kind, updates.getKind());
            assertEquals("formOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].fromOldIdx, updates.getFromOldIndex());
            assertEquals("toOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].toOldIdx, updates.getToOldIndex());
            // For a move, both movedAtIndex and newIndex must equal the destination; for a
            // deletion, both must be -1.
            assertEquals("moveAtIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.movedAtIndex());
            assertEquals("newIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.newIndex());
            //
            // ITEMS
            //
            if (expectedUpdate[nbUpdates - 1].items == null) {
                assertNull("items should be null for update " + (nbUpdates - 1), updates.getItems());
            } else {
                assertEquals("items is of wrong size for update " + (nbUpdates - 1), expectedUpdate[nbUpdates - 1].items.size(), updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); ++i) {
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates - 1].items.get(i).id, updates.getItems().get(i).id);
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates - 1].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
        }
        // None of the expected updates carries items, so the total item count must be zero.
        assertEquals("received the wrong number of total items (from accessor)", 0L, updates.nbTotalItems());
        assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        //
        // APPLY UPDATES AND TEST IF IT WORKS
        //
        updates.reset();
        // applyUpdates must rewrite oldList in place, because oldList is what gets compared with
        // newList below.
        applyUpdates(updates);
        printList("list after updates: ", oldList);
        printList("VS:                 ", newList);
        // Length is checked first so the loop below cannot index past the end of oldList.
        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); ++i) {
            // Keys are compared field by field on id and ccn, not as whole objects.
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testMixedMoveBackwardAfterDelete() {
        // The deletion is listed first, so the move's range counts after k1 is gone: k7 k8 are at
        // 6..7, not 7..8.
        ExpectedResultUpdate[] expectedUpdate = {
                new ExpectedResultUpdate(UpdateKind.DELETION, null, 1, 1, -1),
                new ExpectedResultUpdate(UpdateKind.MOVE, null, 6, 7, 3),
        };
        //
        // CHANGES
        //
        newList.add(4, newList.get(7));
        // The insert at 4 pushed the original k7 from 7 to 8, so this removes the original and
        // keeps the copy.
        newList.remove(8);
        newList.add(5, newList.get(8));
        // The original k8 has likewise been pushed to 9.
        newList.remove(9);
        newList.remove(1);
        // This gives k0 k2 k3 k7 k8 k4 k5 k6 k9 .... Once index 1 (k1) is deleted, k7 k8 sit at
        // 6..7 and go in before k4 at index 3.
        printList("testMixedMoveBackwardAfterDelete\nnewList", newList);
        //
        // CALCULATE DIFF
        //
        ListUpdates<AssetCacheKey> updates;
        updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        //
        // TEST IF SAME AS EXPECTED
        //
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            nbUpdates++;
            //
            // COMMON ITEMS
            //
            assertEquals("Kind for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].kind, updates.getKind());
            assertEquals("formOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].fromOldIdx, updates.getFromOldIndex());
            assertEquals("toOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].toOldIdx, updates.getToOldIndex());
            assertEquals("moveAtIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.movedAtIndex());
            assertEquals("newIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.newIndex());
            //
            // ITEMS
            //
            if (expectedUpdate[nbUpdates - 1].items == null) {
                assertNull("items should be null for update " + (nbUpdates - 1), updates.getItems());
            } else {
                assertEquals("items is of wrong size for update " + (nbUpdates - 1), expectedUpdate[nbUpdates - 1].items.size(), updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); ++i) {
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates - 1].items.get(i).id, updates.getItems().get(i).id);
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates - 1].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
        }
        assertEquals("received the wrong number of total items (from accessor)", 0L, updates.nbTotalItems());
        assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        //
        // APPLY UPDATES AND TEST IF IT WORKS
        //
        updates.reset();
        applyUpdates(updates);
        printList("list after updates: ", oldList);
        printList("VS:                 ", newList);
        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); ++i) {
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testMixedMoveForwardBeforeDelete() {
        // NB IN FORWARD TESTS (destination after source) WE NEED TO ADD THE MOVES BEFORE THE DELETES
        ExpectedResultUpdate[] expectedUpdate = {
                new ExpectedResultUpdate(UpdateKind.MOVE, null, 2, 3, 6),
                new ExpectedResultUpdate(UpdateKind.DELETION, null, 8, 8, -1),
        };
        //
        // CHANGES
        //
        newList.add(6, newList.get(2));
        newList.add(7, newList.get(3));
        // Again index 2 twice: removing k2 slides k3 into its place.
        newList.remove(2);
        newList.remove(2);
        newList.remove(8);
        // This gives k0 k1 k4 k5 k2 k3 k6 k7 k9 .... Moving k2 k3 (2..3) in front of k6 at 6
        // leaves k8 at index 8 for the deletion.
        printList("testMixedMoveForwardBeforeDelete\nnewList", newList);
        //
        // CALCULATE DIFF
        //
        ListUpdates<AssetCacheKey> updates;
        updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        //
        // TEST IF SAME AS EXPECTED
        //
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            nbUpdates++;
            //
            // COMMON ITEMS
            //
            assertEquals("Kind for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].kind, updates.getKind());
            assertEquals("formOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].fromOldIdx, updates.getFromOldIndex());
            assertEquals("toOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].toOldIdx, updates.getToOldIndex());
            assertEquals("moveAtIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.movedAtIndex());
            assertEquals("newIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.newIndex());
            //
            // ITEMS
            //
            if (expectedUpdate[nbUpdates - 1].items == null) {
                assertNull("items should be null for update " + (nbUpdates - 1), updates.getItems());
            } else {
                assertEquals("items is of wrong size for update " + (nbUpdates - 1), expectedUpdate[nbUpdates - 1].items.size(), updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); ++i) {
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates - 1].items.get(i).id, updates.getItems().get(i).id);
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates - 1].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
        }
        assertEquals("received the wrong number of total items (from accessor)", 0L, updates.nbTotalItems());
        assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        //
        // APPLY UPDATES AND TEST IF IT WORKS
        //
        updates.reset();
        applyUpdates(updates);
        printList("list after updates: ", oldList);
        printList("VS:                 ", newList);
        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); ++i) {
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testMixedMoveBackwardBeforeDelete() {
        // The move comes first and ends before index 8, so the deletion still finds k8 at 8.
        ExpectedResultUpdate[] expectedUpdate = {
                new ExpectedResultUpdate(UpdateKind.MOVE, null, 5, 6, 1),
                new ExpectedResultUpdate(UpdateKind.DELETION, null, 8, 8, -1),
        };
        //
        // CHANGES
        //
        newList.add(1, newList.get(5));
        // The insert at 1 pushed the original k5 from 5 to 6.
        newList.remove(6);
        newList.add(2, newList.get(6));
        // The second insert pushed the original k6 to 7.
        newList.remove(7);
        newList.remove(8);
        // This gives k0 k5 k6 k1 k2 k3 k4 k7 k9 .... Moving k5 k6 (5..6) to index 1 leaves k8 at 8
        // for the deletion.
        printList("testMixedMoveBackwardBeforeDelete\nnewList", newList);
        //
        // CALCULATE DIFF
        //
        ListUpdates<AssetCacheKey> updates;
        updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        //
        // TEST IF SAME AS EXPECTED
        //
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            nbUpdates++;
            //
            // COMMON ITEMS
            //
            assertEquals("Kind for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].kind, updates.getKind());
            assertEquals("formOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].fromOldIdx, updates.getFromOldIndex());
            assertEquals("toOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].toOldIdx, updates.getToOldIndex());
            assertEquals("moveAtIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.movedAtIndex());
            assertEquals("newIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.newIndex());
            //
            // ITEMS
            //
            if (expectedUpdate[nbUpdates - 1].items == null) {
                assertNull("items should be null for update " + (nbUpdates - 1), updates.getItems());
            } else {
                assertEquals("items is of wrong size for update " + (nbUpdates - 1), expectedUpdate[nbUpdates - 1].items.size(), updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); ++i) {
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates - 1].items.get(i).id, updates.getItems().get(i).id);
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates - 1].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
        }
        assertEquals("received the wrong number of total items (from accessor)", 0L, updates.nbTotalItems());
        assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        //
        // APPLY UPDATES AND TEST IF IT WORKS
        //
        updates.reset();
        applyUpdates(updates);
        printList("list after updates: ", oldList);
        printList("VS:                 ", newList);
        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); ++i) {
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testMixedMoveForwardWithDeleteInMiddle() {
        // NB IN FORWARD TESTS (destination after source) WE NEED TO ADD THE MOVES BEFORE THE DELETES
        ExpectedResultUpdate[] expectedUpdate = {
            new ExpectedResultUpdate(UpdateKind.MOVE, null, 2, 3, 9),
            new ExpectedResultUpdate(UpdateKind.DELETION, null, 4, 4, -1),
        };
        //
        // CHANGES
        //
        newList.add(9, newList.get(2));
        newList.add(10, newList.get(3));
        // This runs before the removes at 2, so it still hits k6 and not a shifted neighbour.
        newList.remove(6);
        newList.remove(2);
        newList.remove(2);
        // With keys named k0, k1, ... by their starting positions, this leaves k0 k1 k4 k5 k7 k8
        // k2 k3 k9 .... Moving k2 k3 (2..3) in front of k9 at 9 shifts k6 from 6 to 4. So the
        // deletion uses index 4, which shows that later updates count in the updated list.
        printList("testMixedMoveForwardWithDeleteInMiddle\nnewList", newList);
        //
        // CALCULATE DIFF
        //
        ListUpdates<AssetCacheKey> updates;
        updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        //
        // TEST IF SAME AS EXPECTED
        //
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            nbUpdates++;
            //
            // COMMON ITEMS
            //
            assertEquals("Kind for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].kind, updates.getKind());
            assertEquals("formOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].fromOldIdx, updates.getFromOldIndex());
            assertEquals("toOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].toOldIdx, updates.getToOldIndex());
            assertEquals("moveAtIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.movedAtIndex());
            assertEquals("newIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.newIndex());
            //
            // ITEMS
            //
            if (expectedUpdate[nbUpdates - 1].items == null) {
                assertNull("items should be null for update " + (nbUpdates - 1), updates.getItems());
            } else {
                assertEquals("items is of wrong size for update " + (nbUpdates - 1), expectedUpdate[nbUpdates - 1].items.size(), updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); ++i) {
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates - 1].items.get(i).id, updates.getItems().get(i).id);
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates - 1].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
        }
        assertEquals("received the wrong number of total items (from accessor)", 0L, updates.nbTotalItems());
        assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        //
        // APPLY UPDATES AND TEST IF IT WORKS
        //
        updates.reset();
        applyUpdates(updates);
        printList("list after updates: ", oldList);
        printList("VS:                 ", newList);
        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); ++i) {
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }
}
