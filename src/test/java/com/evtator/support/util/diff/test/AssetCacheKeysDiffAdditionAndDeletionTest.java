package com.evtator.support.util.diff.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.promise.ListUpdates;
import com.evtator.support.promise.ListUpdates.UpdateKind;
import com.evtator.support.util.diff.AssetCacheKeysDiff;

import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Test;

public class AssetCacheKeysDiffAdditionAndDeletionTest extends AbstractAssetCacheKeysDiffTest {
    @Test
    public void testADDITIONSingleAdditionOnEmptyList() {
        // With an empty old list the only possible insertion point is 0, so from, to and new index
        // are all 0.
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {
            new ExpectedResultUpdate(ListUpdates.UpdateKind.ADDITION, new AssetCacheKey[] {
                new AssetCacheKey(1L)
            }, 0, 0, 0)
        };
        oldList = new ArrayList<>();
        newList = new ArrayList<>();
        newList.add(new AssetCacheKey(1L));
        // The diff takes doc IDs and CCNs as separate parallel sequences for each list rather than
        // the key objects themselves.
        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        int nbUpdates = 0;
        // The index guard stops the loop before expectedUpdate runs out, so a surplus update
        // cannot throw ArrayIndexOutOfBoundsException. Surplus updates are still caught by the
        // nbUpdates() assertion after the loop.
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            Assert.assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
            Assert.assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            Assert.assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
            // movedAtIndex() and newIndex() are both checked against the same expected newIdx, so
            // each record holds a single new index for both.
            Assert.assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
            Assert.assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
            // A null items array in the expectation means the update must carry no items at all,
            // as with deletions. An empty list would not pass this check.
            if (expectedUpdate[nbUpdates].items == null) {
                Assert.assertNull("items should be null for update " + nbUpdates, updates.getItems());
            } else {
                Assert.assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems()
                    .size());
                for (int i = 0; i < updates.getItems().size(); i++) {
                    // id and ccn are compared one at a time rather than as whole keys, so a
                    // failure names the field that differs.
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
            nbUpdates++;
        }
        // nbTotalItems() counts the items carried across all updates, not the number of updates.
        // Here that is one added key.
        Assert.assertEquals("received the wrong number of total items (from accessor)", 1, updates.nbTotalItems());
        Assert.assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        Assert.assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        // The loop above has already consumed the updates. reset() rewinds them so applyUpdates
        // sees them from the first one.
        updates.reset();
        applyUpdates(updates);
        // This round trip shows the updates are complete and in a usable order. Replaying them
        // onto the old list must reproduce the new list exactly.
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testADDITIONSingleAddition() {
        // For an addition, fromOldIdx, toOldIdx and newIdx all equal the position where the key is
        // inserted.
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {
            new ExpectedResultUpdate(ListUpdates.UpdateKind.ADDITION, new AssetCacheKey[] {
                new AssetCacheKey(100L)
            }, 2, 2, 2)
        };
        newList.add(2, new AssetCacheKey(100L));
        printList("", newList);
        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            Assert.assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
            Assert.assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            Assert.assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
            Assert.assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
            Assert.assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
            if (expectedUpdate[nbUpdates].items == null) {
                Assert.assertNull("items should be null for update " + nbUpdates, updates.getItems());
            } else {
                Assert.assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems()
                    .size());
                for (int i = 0; i < updates.getItems().size(); i++) {
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
            nbUpdates++;
        }
        Assert.assertEquals("received the wrong number of total items (from accessor)", 1, updates.nbTotalItems());
        Assert.assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        Assert.assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        updates.reset();
        applyUpdates(updates);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testADDITIONRangeAddition() {
        // Two adjacent insertions are expected to merge into one ADDITION with both keys in
        // insertion order, not two separate updates.
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {
            new ExpectedResultUpdate(ListUpdates.UpdateKind.ADDITION, new AssetCacheKey[] {
                new AssetCacheKey(100L), new AssetCacheKey(101L)
            }, 2, 2, 2)
        };
        newList.add(2, new AssetCacheKey(100L));
        newList.add(3, new AssetCacheKey(101L));
        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            Assert.assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
            Assert.assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            Assert.assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
            Assert.assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
            Assert.assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
            if (expectedUpdate[nbUpdates].items == null) {
                Assert.assertNull("items should be null for update " + nbUpdates, updates.getItems());
            } else {
                Assert.assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems()
                    .size());
                for (int i = 0; i < updates.getItems().size(); i++) {
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
            nbUpdates++;
        }
        // One update carrying two items gives nbTotalItems() of 2 while nbUpdates() stays 1.
        Assert.assertEquals("received the wrong number of total items (from accessor)", 2, updates.nbTotalItems());
        Assert.assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        Assert.assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        updates.reset();
        applyUpdates(updates);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testADDITIONMultipleSingleAddition() {
        // Indices are positions in the list with earlier updates already applied. Each later
        // insertion lies above the earlier ones, so 2, 5 and 9 are also the final positions in
        // newList.
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {
            new ExpectedResultUpdate(ListUpdates.UpdateKind.ADDITION, new AssetCacheKey[] {
                new AssetCacheKey(100L)
            }, 2, 2, 2), new ExpectedResultUpdate(ListUpdates.UpdateKind.ADDITION, new AssetCacheKey[] {
            new AssetCacheKey(200L)
        }, 5, 5, 5), new ExpectedResultUpdate(ListUpdates.UpdateKind.ADDITION, new AssetCacheKey[] {
            new AssetCacheKey(300L)
        }, 9, 9, 9)
        };
        // Inserting in ascending index order keeps earlier inserted keys at the positions given in
        // the expectations.
        newList.add(2, new AssetCacheKey(100L));
        newList.add(5, new AssetCacheKey(200L));
        newList.add(9, new AssetCacheKey(300L));
        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            Assert.assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
            Assert.assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            Assert.assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
            Assert.assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
            Assert.assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
            if (expectedUpdate[nbUpdates].items == null) {
                Assert.assertNull("items should be null for update " + nbUpdates, updates.getItems());
            } else {
                Assert.assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems()
                    .size());
                for (int i = 0; i < updates.getItems().size(); i++) {
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
            nbUpdates++;
        }
        // Three single-key additions give three items in total.
        Assert.assertEquals("received the wrong number of total items (from accessor)", 3, updates.nbTotalItems());
        Assert.assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        Assert.assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        updates.reset();
        applyUpdates(updates);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testDELETIONMultipleRangeDeletion() {
        // For deletions, from and to are an inclusive range in the list after the earlier
        // deletions have been applied. newIdx is -1 and no items are carried.
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {
            new ExpectedResultUpdate(ListUpdates.UpdateKind.DELETION, null, 1, 2, -1),
            new ExpectedResultUpdate(ListUpdates.UpdateKind.DELETION, null, 3, 4, -1),
            new ExpectedResultUpdate(ListUpdates.UpdateKind.DELETION, null, 4, 5, -1) };
        // Repeated remove at the same index deletes neighbours. These six calls remove original
        // positions 1-2, 5-6 and 8-9. After 1-2 are gone, original 5 sits at 3, giving 3..4. After
        // 5-6 are gone too, original 8 sits at 4, giving 4..5.
        newList.remove(1);
        newList.remove(1);
        newList.remove(3);
        newList.remove(3);
        newList.remove(4);
        newList.remove(4);
        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            Assert.assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
            Assert.assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            Assert.assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
            Assert.assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
            Assert.assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
            if (expectedUpdate[nbUpdates].items == null) {
                Assert.assertNull("items should be null for update " + nbUpdates, updates.getItems());
            } else {
                Assert.assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems()
                    .size());
                for (int i = 0; i < updates.getItems().size(); i++) {
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
            nbUpdates++;
        }
        // Deletions carry no items, so the total item count is 0.
        Assert.assertEquals("received the wrong number of total items (from accessor)", 0, updates.nbTotalItems());
        Assert.assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        Assert.assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        updates.reset();
        applyUpdates(updates);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testDELETIONMultipleRangeAndSingleDeletion() {
        // A single-element deletion is expressed as a range with equal from and to, here 3..3.
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {
            new ExpectedResultUpdate(ListUpdates.UpdateKind.DELETION, null, 1, 2, -1),
            new ExpectedResultUpdate(ListUpdates.UpdateKind.DELETION, null, 3, 3, -1),
            new ExpectedResultUpdate(ListUpdates.UpdateKind.DELETION, null, 4, 5, -1) };
        // These calls remove original positions 1-2, 5 and 7-8. Shifted by the earlier removals,
        // these become 1..2, 3..3 and 4..5 (7 - 3 = 4).
        newList.remove(1);
        newList.remove(1);
        newList.remove(3);
        newList.remove(4);
        newList.remove(4);
        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            Assert.assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
            Assert.assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            Assert.assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
            Assert.assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
            Assert.assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
            if (expectedUpdate[nbUpdates].items == null) {
                Assert.assertNull("items should be null for update " + nbUpdates, updates.getItems());
            } else {
                Assert.assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems()
                    .size());
                for (int i = 0; i < updates.getItems().size(); i++) {
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
            nbUpdates++;
        }
        Assert.assertEquals("received the wrong number of total items (from accessor)", 0, updates.nbTotalItems());
        Assert.assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        Assert.assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        updates.reset();
        applyUpdates(updates);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }
}
