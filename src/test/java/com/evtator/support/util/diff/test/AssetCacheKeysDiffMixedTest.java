package com.evtator.support.util.diff.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.evtator.support.promise.ListUpdates.UpdateKind.MOVE;

import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.promise.ListUpdates;
import com.evtator.support.promise.ListUpdates.UpdateKind;
import com.evtator.support.util.diff.AssetCacheKeysDiff;

import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class AssetCacheKeysDiffMixedTest extends AbstractAssetCacheKeysDiffTest {
    @Test
    public void testMixedMoveBackwardWithDeleteInMiddle() {
        // The indices of each update refer to the list after the previous updates have been
        // applied. Moving old 7..8 to 1 leaves e5 at index 7, so the deletion names 7..7 rather
        // than the original 5.
        ExpectedResultUpdate[] expectedUpdate = {
            new ExpectedResultUpdate(ListUpdates.UpdateKind.MOVE, null, 7, 8, 1),
            new ExpectedResultUpdate(ListUpdates.UpdateKind.DELETION, null, 7, 7, -1),
        };

        newList.remove(5);
        // Calling the starting elements e0, e1, ..., these steps give e0 e7 e8 e1 e2 e3 e4 e6 e9.
        // The range e7 e8 moves to index 1 and e5 is dropped. Each remove takes out the duplicate
        // left behind by the add before it.
        newList.add(1, newList.get(6));
        newList.remove(7);
        newList.add(2, newList.get(7));
        newList.remove(8);
        printList("testMixedMoveBackwardWithDeleteInMiddle\nnewList", newList);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);

        int nbUpdates = 0;
        // next() runs before the count check, so a surplus update is consumed without being
        // checked here. It is caught by the nbUpdates() assertion after the loop.
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            Assert.assertEquals("Kind for update " + (nbUpdates + 1)
                + " is not correct", expectedUpdate[nbUpdates].kind,
                updates.getKind());
            Assert.assertEquals("formOldIndex for update "
                + (nbUpdates + 1) + " is not correct",
                expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            Assert.assertEquals("toOldIndex for update "
                + (nbUpdates + 1)
                + " is not correct",
                expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());

            Assert.assertEquals("moveAtIndex for update "
                + (nbUpdates + 1) + " is not correct",
                expectedUpdate[nbUpdates].newIdx,
                updates.movedAtIndex());
            Assert.assertEquals("newIndex for update "
                + (nbUpdates + 1) + " is not correct",
                expectedUpdate[nbUpdates].newIdx, updates.newIndex());
            if (expectedUpdate[nbUpdates].items == null) {
                Assert.assertNull("items should be null for update "
                    + (nbUpdates), updates.getItems());
            } else {
                Assert.assertEquals("items is of wrong size for update "
                    + (nbUpdates), expectedUpdate[nbUpdates].items.size(),
                    updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); i++) {
                    Assert.assertEquals(
                        "update " + (nbUpdates + 1) + ": items[" + i
                        + "] has wrong asset ID",
                        expectedUpdate[nbUpdates].items.get(i).id,
                        updates.getItems().get(i).id);
                    Assert.assertEquals(
                        "update " + (nbUpdates + 1) + ": items[" + i
                        + "] has wrong ccn",
                        expectedUpdate[nbUpdates].items.get(i).ccn,
                        updates.getItems().get(i).ccn);
                }
            }
            nbUpdates++;
        }
        // Every expected update is a move or deletion with null items, so no items are carried in
        // total.
        Assert.assertEquals(
            "received the wrong number of total items (from accessor)", 0L,
            updates.nbTotalItems());
        Assert.assertEquals(
            "received the wrong number of updates (from accessor)",
            expectedUpdate.length, updates.nbUpdates());
        Assert.assertEquals(
            "received the wrong number of updates (calculated)",
            expectedUpdate.length, nbUpdates);
        // The loop above consumed the iterator. applyUpdates must replay from the first update.
        updates.reset();

        applyUpdates(updates);

        printList("list after updates: ", oldList);
        printList("VS:                 ", newList);
        // This end check is the real contract: applying the updates to oldList in order must
        // reproduce newList exactly, in id and ccn.
        Assert.assertEquals("oldList+updates is not the same length as new list",
            newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testMoveOneRangeSplittedWhileMoved() {
        // Both moves start at index 1 because the first move shifts e2 into that slot.
        ExpectedResultUpdate[] expectedUpdate = {
            new ExpectedResultUpdate(ListUpdates.UpdateKind.MOVE, null, 1, 1, 6),
            new ExpectedResultUpdate(ListUpdates.UpdateKind.MOVE, null, 1, 1, 8),
        };

        // With e0, e1, ..., e1 ends at index 5 and e2 at index 7. The expected movedAtIndex values
        // of 6 and 8 therefore count positions with the moved element still in place, as the add
        // calls here do.
        newList.add(6, newList.get(1));
        newList.remove(1);
        newList.add(8, newList.get(1));
        newList.remove(1);
        printList("testMoveOneRangeSplittedWhileMoved\nnewList", newList);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);

        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            Assert.assertEquals("Kind for update " + (nbUpdates + 1)
                + " is not correct", expectedUpdate[nbUpdates].kind,
                updates.getKind());
            Assert.assertEquals("formOldIndex for update "
                + (nbUpdates + 1) + " is not correct",
                expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            Assert.assertEquals("toOldIndex for update "
                + (nbUpdates + 1)
                + " is not correct",
                expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());

            Assert.assertEquals("moveAtIndex for update "
                + (nbUpdates + 1) + " is not correct",
                expectedUpdate[nbUpdates].newIdx,
                updates.movedAtIndex());
            Assert.assertEquals("newIndex for update "
                + (nbUpdates + 1) + " is not correct",
                expectedUpdate[nbUpdates].newIdx, updates.newIndex());
            if (expectedUpdate[nbUpdates].items == null) {
                Assert.assertNull("items should be null for update "
                    + (nbUpdates), updates.getItems());
            } else {
                Assert.assertEquals("items is of wrong size for update "
                    + (nbUpdates), expectedUpdate[nbUpdates].items.size(),
                    updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); i++) {
                    Assert.assertEquals(
                        "update " + (nbUpdates + 1) + ": items[" + i
                        + "] has wrong asset ID",
                        expectedUpdate[nbUpdates].items.get(i).id,
                        updates.getItems().get(i).id);
                    Assert.assertEquals(
                        "update " + (nbUpdates + 1) + ": items[" + i
                        + "] has wrong ccn",
                        expectedUpdate[nbUpdates].items.get(i).ccn,
                        updates.getItems().get(i).ccn);
                }
            }
            nbUpdates++;
        }
        Assert.assertEquals(
            "received the wrong number of total items (from accessor)", 0L,
            updates.nbTotalItems());
        Assert.assertEquals(
            "received the wrong number of updates (from accessor)",
            expectedUpdate.length, updates.nbUpdates());
        Assert.assertEquals(
            "received the wrong number of updates (calculated)",
            expectedUpdate.length, nbUpdates);
        updates.reset();

        applyUpdates(updates);

        printList("list after updates: ", oldList);
        printList("VS:                 ", newList);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testMixedUpdateInsertDelete() {
        // Removals and insertions run in descending index order so that earlier steps do not shift
        // the later indices. The bumped elements at 3 and 5 are never among those removed.
        newList.get(3).ccn++;
        newList.get(5).ccn++;
        newList.remove(6);
        newList.remove(4);
        newList.remove(2);
        newList.add(4, new AssetCacheKey(102L));
        newList.add(3, new AssetCacheKey(101L));
        newList.add(2, new AssetCacheKey(100L));

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        applyUpdates(updates);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }

    }

    @Test
    public void testMoveRangeAndReverseIt() {
        // Gives e0 e3 e4 e5 e6 e7 e8 e2 e1 e9. The range e1 e2 is moved towards the end and its
        // order is reversed.
        newList.add(9, newList.get(1));
        newList.remove(1);
        newList.add(8, newList.get(1));
        newList.remove(1);

        printList("oldList", oldList);
        printList("newList", newList);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        applyUpdates(updates);
        printList("oldnewlist", oldList);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testMoveElementAndUpdateIt() {
        // The same element has its ccn raised and is moved from index 1 to index 5. The diff has
        // to report both the change and the move.
        newList.get(1).ccn++;
        newList.add(6, newList.get(1));
        newList.remove(1);

        printList("oldList", oldList);
        printList("newList", newList);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        applyUpdates(updates);
        printList("oldnewlist", oldList);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    /**
     * Test when the list is in totally reverse order.
     */
    @Test
    public void testReversedList() {
        // Replaces the shared lists, so this test depends only on ids 0..9 against 9..0.
        oldList = new java.util.ArrayList<>();
        newList = new java.util.ArrayList<>();

        int nbAssets = 10;
        for (int i = 0; i < nbAssets; i++) {
            oldList.add(new AssetCacheKey(i));
            newList.add(new AssetCacheKey((nbAssets - 1) - i));
        }

        printList("oldList", oldList);
        printList("newList", newList);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        applyUpdates(updates);
        printList("oldnewlist", oldList);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testUpdateAndInsertionWithDoubleEntry() {
        // The new list holds the same id twice, and the single old entry differs from its new
        // counterpart only in the last constructor argument.
        oldList = new java.util.ArrayList<>();
        newList = new java.util.ArrayList<>();

        oldList.add(new AssetCacheKey(12640l, 0, (short)0, 937));
        newList.add(new AssetCacheKey(12640l, 0, (short)0, 942));
        newList.add(new AssetCacheKey(12540l, 0, (short)0, 565));
        newList.add(new AssetCacheKey(12540l, 0, (short)0, 565));

        printList("oldList", oldList);
        printList("newList", newList);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        applyUpdates(updates);
        printList("oldnewlist", oldList);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }

    }

    @Test
    public void testUseCase1() {
        oldList = new java.util.ArrayList<>();
        newList = new java.util.ArrayList<>();
        
        // The new order is old indices 3, 2, 0, 1, with no content changes.
        oldList.add(new AssetCacheKey(13125l, 0, (short)0, 69));
        oldList.add(new AssetCacheKey(13126l, 0, (short)0, 43));
        oldList.add(new AssetCacheKey(13124l, 0, (short)0, 36));
        oldList.add(new AssetCacheKey(10022l, 0, (short)0, 239));
        
        newList.add(new AssetCacheKey(10022l, 0, (short)0, 239));
        newList.add(new AssetCacheKey(13124l, 0, (short)0, 36));
        newList.add(new AssetCacheKey(13125l, 0, (short)0, 69));
        newList.add(new AssetCacheKey(13126l, 0, (short)0, 43));
        
        printList("oldList", oldList);
        printList("newList", newList);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        applyUpdates(updates);
        printList("oldnewlist", oldList);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testUseCase2() {
        oldList = new java.util.ArrayList<>();
        newList = new java.util.ArrayList<>();
        
        // Mixes several changes. 48480 is new and 42189 disappears. 42193 moves from index 4 to 2.
        // 48479 moves and changes ccn, and 33570 and 42191 change ccn in place.
        oldList.add(new AssetCacheKey(42194l, 0, (short)0, 2));
        oldList.add(new AssetCacheKey(33779l, 0, (short)0, 3));
        oldList.add(new AssetCacheKey(33568l, 0, (short)0, 122));
        oldList.add(new AssetCacheKey(48479l, 0, (short)0, 2));
        oldList.add(new AssetCacheKey(42193l, 0, (short)0, 2));
        oldList.add(new AssetCacheKey(33570l, 0, (short)0, 32));
        oldList.add(new AssetCacheKey(42190l, 0, (short)0, 2));
        oldList.add(new AssetCacheKey(42191l, 0, (short)0, 99));
        oldList.add(new AssetCacheKey(42192l, 0, (short)0, 26));
        oldList.add(new AssetCacheKey(42189l, 0, (short)0, 35));
        
        newList.add(new AssetCacheKey(42194l, 0, (short)0, 2));
        newList.add(new AssetCacheKey(33779l, 0, (short)0, 3));
        newList.add(new AssetCacheKey(42193l, 0, (short)0, 2));
        newList.add(new AssetCacheKey(48480l, 0, (short)0, 2));
        newList.add(new AssetCacheKey(48479l, 0, (short)0, 3));
        newList.add(new AssetCacheKey(33568l, 0, (short)0, 122));
        newList.add(new AssetCacheKey(33570l, 0, (short)0, 33));
        newList.add(new AssetCacheKey(42190l, 0, (short)0, 2));
        newList.add(new AssetCacheKey(42191l, 0, (short)0, 100));
        newList.add(new AssetCacheKey(42192l, 0, (short)0, 26));
        
        printList("oldList", oldList);
        printList("newList", newList);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        applyUpdates(updates);
        printList("oldnewlist", oldList);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    /**
     * Timing only; the printed duration is not asserted. The correctness check still runs if the
     * test is enabled.
     */
    @Ignore
    @Test
    public void testPerformanceWithMovesAndReversedList() {
        oldList = new java.util.ArrayList<>();
        newList = new java.util.ArrayList<>();

        int nbAssets = 1000;
        // The shared leading entry keeps the first position unchanged, while the 1000 entries
        // after it are fully reversed.
        oldList.add(new AssetCacheKey(-1L));
        newList.add(new AssetCacheKey(-1L));
        for (int i = 0; i < nbAssets; i++) {
            oldList.add(new AssetCacheKey(i));
            newList.add(new AssetCacheKey((nbAssets - 1) - i));
        }

        printList("oldList", oldList);
        printList("newList", newList);

        long startTime = System.currentTimeMillis();
        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        long endTime = System.currentTimeMillis();
        System.out.println(
            "testPerformanceWithMovesAndReversedList: updated calculated in (ms): " + (endTime - startTime));
        applyUpdates(updates);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }

    }
}
