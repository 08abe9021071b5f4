package com.evtator.support.util.diff.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.promise.ListUpdates;
import com.evtator.support.promise.ListUpdates.UpdateKind;
import com.evtator.support.util.diff.AssetCacheKeysDiff;

import org.junit.Test;

public class AssetCacheKeysDiffUpdateWithInsertionDeletionTest extends AbstractAssetCacheKeysDiffTest {
        /**
         * Tests that the diff algorithm produces correct updates when we have an existing range in the region 
         * and one row after that is deleted.
         */
        @Test
        public void testMixedUpdateRangeObjectWithDeletionAfter() {
                // Only id and ccn of the expected keys are compared, because the diff is given
                // nothing but doc IDs and CCNs.
                ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {
                                new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] {
                                                new AssetCacheKey(2, 0, 0, 1),
                                                new AssetCacheKey(3, 0, 0, 1)
                                }, 2, 3, 2),
                                new ExpectedResultUpdate(UpdateKind.DELETION, null, 4, 4, -1),
                };

                // The id stays the same and only the ccn changes, so these rows should come back
                // as an UPDATE rather than as a deletion plus an addition.
                newList.get(2).ccn++;
                newList.get(3).ccn++;

                // Index 4 is the row right after the two changed rows, so the update range and the
                // deletion are adjacent but stay separate steps.
                newList.remove(4);

                // The diff receives parallel id and ccn sequences for each side, never the
                // AssetCacheKey objects themselves.
                ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));

                int nbUpdates = 0;
                // next() is called before the bound check, so an extra update would be consumed
                // without being checked. The nbUpdates() assertion below is what catches a
                // surplus.
                while (updates.next() && nbUpdates < expectedUpdate.length) {
                        assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
                        assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
                        assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
                        assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
                        assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

                        if (expectedUpdate[nbUpdates].items == null) {
                                assertNull("items should be null for update " + nbUpdates, updates.getItems());
                        } else {
                                assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
                                for (int i = 0; i < updates.getItems().size(); i++) {
                                        assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                                        assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                                }
                        }

                        nbUpdates++;
                }

                // nbTotalItems counts the items carried by all updates. Here that is the 2 rows of
                // the UPDATE; the deletion carries none.
                assertEquals("received the wrong number of total items (from accessor)", 2, updates.nbTotalItems());
                assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
                // Catches a cursor that stops early. The accessor check above catches one that
                // reports more updates than expected.
                assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

                // The assertion loop has already consumed the cursor, so it must be rewound before
                // the same updates can be replayed.
                updates.reset();
                applyUpdates(updates);

                // A round-trip check: old list plus the updates must reproduce the new list
                // exactly, by id and by ccn.
                assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
                for (int i = 0; i < newList.size(); i++) {
                        assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
                        assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
                }
        }

        /**
         * Tests that the diff algorithm produces correct updates when we a deletion both before and after some modified rows.
         */
        @Test
        public void testMixedUpdateRangeObjectWithDeletionBeforeAndAfter() {
                // Each index is relative to the list after the earlier steps have been applied.
                // After the deletion at 3, the original rows 4 and 5 sit at 3..4, and the original
                // row 6 sits at 5.
                ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {
                                new ExpectedResultUpdate(UpdateKind.DELETION, null, 3, 3, -1),
                                new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] {
                                                new AssetCacheKey(4, 0, 0, 1),
                                                new AssetCacheKey(5, 0, 0, 1)
                                }, 3, 4, 3),
                                new ExpectedResultUpdate(UpdateKind.DELETION, null, 5, 5, -1),
                };

                newList.get(4).ccn++;
                newList.get(5).ccn++;
                // Removed from the higher index first so that index 3 still points at the original
                // row. Removing 3 first would shift the row meant to be removed to index 5.
                newList.remove(6);
                newList.remove(3);

                ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));

                int nbUpdates = 0;
                while (updates.next() && nbUpdates < expectedUpdate.length) {
                        assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
                        assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
                        assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
                        assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
                        assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

                        if (expectedUpdate[nbUpdates].items == null) {
                                assertNull("items should be null for update " + nbUpdates, updates.getItems());
                        } else {
                                assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
                                for (int i = 0; i < updates.getItems().size(); i++) {
                                        assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                                        assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                                }
                        }

                        nbUpdates++;
                }

                // Still 2, because neither deletion contributes items to the total.
                assertEquals("received the wrong number of total items (from accessor)", 2, updates.nbTotalItems());
                assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
                assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

                updates.reset();
                applyUpdates(updates);

                assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
                for (int i = 0; i < newList.size(); i++) {
                        assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
                        assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
                }
        }

        /**
         * Tests that the diff algorithm produces correct updates when we have an existing range in the region 
         * and one row before that is added.
         */
        @Test
        public void testMixedUpdateRangeObjectWithInsertionBefore() {
                // The addition shifts everything after it by one, so the original rows 3 and 4 are
                // reported at 4..5 for the UPDATE.
                ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {
                                new ExpectedResultUpdate(UpdateKind.ADDITION, new AssetCacheKey[] {
                                                new AssetCacheKey(100)
                                }, 3, 3, 3),
                                new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] {
                                                new AssetCacheKey(3, 0, 0, 1),
                                                new AssetCacheKey(4, 0, 0, 1)
                                }, 4, 5, 4),
                };

                newList.get(3).ccn++;
                newList.get(4).ccn++;
                // The insertion happens after the ccn bumps, so the bumps still hit the original
                // rows 3 and 4.
                newList.add(3, new AssetCacheKey(100));

                ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));

                int nbUpdates = 0;
                while (updates.next() && nbUpdates < expectedUpdate.length) {
                        assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
                        assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
                        assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
                        assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
                        assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

                        if (expectedUpdate[nbUpdates].items == null) {
                                assertNull("items should be null for update " + nbUpdates, updates.getItems());
                        } else {
                                assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
                                for (int i = 0; i < updates.getItems().size(); i++) {
                                        assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                                        assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                                }
                        }

                        nbUpdates++;
                }

                // 1 added item plus 2 updated items gives 3.
                assertEquals("received the wrong number of total items (from accessor)", 3, updates.nbTotalItems());
                assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
                assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

                updates.reset();
                applyUpdates(updates);

                assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
                for (int i = 0; i < newList.size(); i++) {
                        assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
                        assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
                }

        }

        /**
         * Tests that the diff algorithm produces correct updates when we have an existing range in the region 
         * and one row after that is added.
         */
        @Test
        public void testMixedUpdateRangeObjectWithInsertionAfter() {
                // With nothing inserted before them, the updated rows keep their original indices
                // 3..4, and the addition follows at 5.
                ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {
                                new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] {
                                                new AssetCacheKey(3, 0, 0, 1),
                                                new AssetCacheKey(4, 0, 0, 1)
                                }, 3, 4, 3),
                                new ExpectedResultUpdate(UpdateKind.ADDITION, new AssetCacheKey[] {
                                                new AssetCacheKey(100)
                                }, 5, 5, 5)
                };

                newList.get(3).ccn++;
                newList.get(4).ccn++;
                // Index 5 is directly behind the two updated rows at 3 and 4.
                newList.add(5, new AssetCacheKey(100));

                ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));

                int nbUpdates = 0;
                while (updates.next() && nbUpdates < expectedUpdate.length) {
                        assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
                        assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
                        assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
                        assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
                        assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

                        if (expectedUpdate[nbUpdates].items == null) {
                                assertNull("items should be null for update " + nbUpdates, updates.getItems());
                        } else {
                                assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
                                for (int i = 0; i < updates.getItems().size(); i++) {
                                        assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                                        assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                                }
                        }

                        nbUpdates++;
                }

                assertEquals("received the wrong number of total items (from accessor)", 3, updates.nbTotalItems());
                assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
                assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

                updates.reset();
                applyUpdates(updates);

                assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
                for (int i = 0; i < newList.size(); i++) {
                        assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
                        assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
                }
        }

        /**
         * Tests that the diff algorithm produces correct updates when we have an insertion both before and after some modified rows.
         */
        @Test
        public void testMixedUpdateRangeObjectWithInsertionBeforeAndAfter() {
                // Expected indices account for the earlier addition: the UPDATE moves to 4..5, and
                // the second addition lands at 6 rather than 5.
                ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {
                                new ExpectedResultUpdate(UpdateKind.ADDITION, new AssetCacheKey[] {
                                                new AssetCacheKey(100)
                                }, 3, 3, 3),
                                new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] {
                                                new AssetCacheKey(3, 0, 0, 1),
                                                new AssetCacheKey(4, 0, 0, 1)
                                }, 4, 5, 4),
                                new ExpectedResultUpdate(UpdateKind.ADDITION, new AssetCacheKey[] {
                                                new AssetCacheKey(200)
                                }, 6, 6, 6)
                };

                newList.get(3).ccn++;
                newList.get(4).ccn++;
                // Inserted at the higher index first so that position 5 still means "right after
                // the original rows 3 and 4". Doing the insertion at 3 first would shift that
                // position to 6.
                newList.add(5, new AssetCacheKey(200));
                newList.add(3, new AssetCacheKey(100));

                ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));

                int nbUpdates = 0;
                while (updates.next() && nbUpdates < expectedUpdate.length) {
                        assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
                        assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
                        assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
                        assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
                        assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

                        if (expectedUpdate[nbUpdates].items == null) {
                                assertNull("items should be null for update " + nbUpdates, updates.getItems());
                        } else {
                                assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
                                for (int i = 0; i < updates.getItems().size(); i++) {
                                        assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                                        assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                                }
                        }

                        nbUpdates++;
                }

                // 1 + 2 + 1 items across the two additions and the update gives 4.
                assertEquals("received the wrong number of total items (from accessor)", 4, updates.nbTotalItems());
                assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
                assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

                updates.reset();
                applyUpdates(updates);

                assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
                for (int i = 0; i < newList.size(); i++) {
                        assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
                        assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
                }
        }
}
