package com.evtator.support.util.diff.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.promise.ListUpdates;
import com.evtator.support.promise.ListUpdates.UpdateKind;
import com.evtator.support.util.diff.AssetCacheKeysDiff;

import org.junit.Assert;
import org.junit.Test;

public class AssetCacheKeysDiffUpdateTest extends AbstractAssetCacheKeysDiffTest {
    /**
     * Two adjacent changed elements form the simplest range case.
     */
    @Test
    public void testUPDATERangeUpdate() {
        // -- create list with updated items
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {
            // from oldIdx 2 to 3 (start to end index of range)
            new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] {new AssetCacheKey(2, 0, 0, 1), new AssetCacheKey(3, 0, 0, 1)}, 2, 3, 2)
        };
        // change ccns to simulate UPDATE at oldIdx 2 to 3
        newList.get(2).ccn++;
        // Adjacent changed elements are expected to merge into a single UPDATE covering 2..3 with
        // two items, not two separate updates.
        newList.get(3).ccn++;
        
        // The diff is fed IDs and ccns of each list separately. The same ID with a different ccn
        // is what the expectations treat as an UPDATE.
        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        int nbUpdates = 0;
        // next() is evaluated before the bound check, so after the last expected update the
        // iterator has already advanced once more. Updates beyond the expected ones are not
        // inspected here; the nbUpdates() assertion below catches them.
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            // -- test kind
            Assert.assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
            
            // -- test table of values from diff calculation
            Assert.assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            Assert.assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
            // For the UPDATE rows in these tests, movedAtIndex() and newIndex() are both expected
            // to equal the start of the range.
            Assert.assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
            Assert.assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
            
            // -- test list of new items
            if (expectedUpdate[nbUpdates].items == null) {
                // Deletions must report no item list at all, not an empty one.
                Assert.assertNull("items should be null for update " + nbUpdates, updates.getItems());
            }
            else {
                Assert.assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); i++) {
                    // Keys are compared only on id and ccn; any other fields of AssetCacheKey are
                    // not checked.
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
            nbUpdates++;
        }
        
        // -- test nb updates
        Assert.assertEquals("received the wrong number of total items (from accessor)", 2, updates.nbTotalItems());
        // This compares the count reported by the updates object. The line below compares the
        // count seen while iterating, which can only come out short because the loop stops at the
        // expected length.
        Assert.assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        Assert.assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
           
        // -- apply updates on old list and test against new list
        updates.reset();
        applyUpdates(updates);
        
        // -- test resulting list
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            // Both asset ID and ccn must match, so a replay that ignored ccns would fail here even
            // with the right order.
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

      
    
    /**
     * Non-adjacent single changes must not be merged.
     */
    @Test
    public void testUPDATEMultipleSingleUpdate() {
        // -- create list with updated items
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {
            new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] {new AssetCacheKey(2, 0, 0, 1)}, 2, 2, 2),
            new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] {new AssetCacheKey(4, 0, 0, 1)}, 4, 4, 4),
            new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] {new AssetCacheKey(6, 0, 0, 1)}, 6, 6, 6)
        };
        // change ccns to simulate UPDATE at oldIdx 2, 4 and 6
        newList.get(2).ccn++;
        // Unchanged elements at 3 and 5 keep these changes apart, so three single-item updates are
        // expected instead of one range.
        newList.get(4).ccn++;
        newList.get(6).ccn++;
        
        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            // -- test kind
            Assert.assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
            
            // -- test table of values from diff calculation
            Assert.assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            Assert.assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
            Assert.assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
            Assert.assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
            
            // -- test list of new items
            if (expectedUpdate[nbUpdates].items == null) {
                Assert.assertNull("items should be null for update " + nbUpdates, updates.getItems());
            }
            else {
                Assert.assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); i++) {
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
            nbUpdates++;
        }
        
        // -- test nb updates
        Assert.assertEquals("received the wrong number of total items (from accessor)", 3, updates.nbTotalItems());       
        Assert.assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        Assert.assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        
        // -- apply updates on old list and test against new list
        updates.reset();
        applyUpdates(updates);
        
        // -- test resulting list
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

      
    
    /**
     * Several separate ranges in one list.
     */
    @Test
    public void testUPDATEMultipleRangeUpdate() {
        // -- create list with updated items
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {
            // from oldIdx 2 to 3 (start to end index of range)
            new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] {new AssetCacheKey(2, 0, 0, 1), new AssetCacheKey(3, 0, 0, 1)}, 2, 3, 2),
            // from oldIdx 5 to 6 (start to end index of range)
            new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] {new AssetCacheKey(5, 0, 0, 1), new AssetCacheKey(6, 0, 0, 1)}, 5, 6, 5),
            // from oldIdx 8 to 9 (start to end index of range)
            new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] {new AssetCacheKey(8, 0, 0, 1), new AssetCacheKey(9, 0, 0, 1)}, 8, 9, 8)
        };
        // change ccns to simulate UPDATE at oldIdx 2 to 3, 5 to 6, 8 to 9
        newList.get(2).ccn++;
        newList.get(3).ccn++;
        // One unchanged element (4 and 7) between the pairs is enough to keep the three ranges
        // separate.
        newList.get(5).ccn++;
        newList.get(6).ccn++;
        newList.get(8).ccn++;
        newList.get(9).ccn++;

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            // -- test kind
            Assert.assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
            
            // -- test table of values from diff calculation
            Assert.assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            Assert.assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
            Assert.assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
            Assert.assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
            
            // -- test list of new items
            if (expectedUpdate[nbUpdates].items == null) {
                Assert.assertNull("items should be null for update " + nbUpdates, updates.getItems());
            }
            else {
                Assert.assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); i++) {
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
            nbUpdates++;
        }
        
        // -- test nb updates
        Assert.assertEquals("received the wrong number of total items (from accessor)", 6, updates.nbTotalItems());
        Assert.assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        Assert.assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        
        // -- apply updates on old list and test against new list
        updates.reset();
        applyUpdates(updates);
        
        // -- test resulting list
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    
    /**
     * Ranges and a single change mixed in one list.
     */
    @Test
    public void testUPDATEMultipleRangeAndSingleUpdate() {
        // -- create list with updated items
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {
            // from oldIdx 2 to 3 (start to end index of range)
            new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] {new AssetCacheKey(2, 0, 0, 1), new AssetCacheKey(3, 0, 0, 1)}, 2, 3, 2),
            // at oldIdx 5
            new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] {new AssetCacheKey(5, 0, 0, 1)}, 5, 5, 5),
            // from oldIdx 8 to 9 (start to end index of range)
            new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] {new AssetCacheKey(8, 0, 0, 1), new AssetCacheKey(9, 0, 0, 1)}, 8, 9, 8)
        };
        // change ccns to simulate UPDATE at oldIdx 2 to 3, 5, 8 to 9
        newList.get(2).ccn++;
        newList.get(3).ccn++;
        // The single change at 5 sits between two ranges with an unchanged neighbour on each side,
        // so it stays its own one-item update.
        newList.get(5).ccn++;
        newList.get(8).ccn++;
        newList.get(9).ccn++;

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            // -- test kind
            Assert.assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
            
            // -- test table of values from diff calculation
            Assert.assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            Assert.assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
            Assert.assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
            Assert.assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
            
            // -- test list of new items
            if (expectedUpdate[nbUpdates].items == null) {
                Assert.assertNull("items should be null for update " + nbUpdates, updates.getItems());
            }
            else {
                Assert.assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); i++) {
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
            nbUpdates++;
        }
        
        // -- test nb updates
        Assert.assertEquals("received the wrong number of total items (from accessor)", 5, updates.nbTotalItems());
        Assert.assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        Assert.assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        
        // -- apply updates on old list and test against new list
        updates.reset();
        applyUpdates(updates);
        
        // -- test resulting list
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    
    /**
     * A deletion followed by an updated range, checking that later indices account for the earlier
     * deletion.
     */
    @Test
    public void testMixedUpdateRangeObjectWithDeletionBefore() {
        // -- create list with updated items
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {
            // DELETION at oldIdx 3
            new ExpectedResultUpdate(UpdateKind.DELETION, null, 3, 3, -1),
            // update of the range originally at oldIdx 4 to 5, shifted to 3 to 4 by the deletion
            new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] {new AssetCacheKey(4, 0, 0, 1), new AssetCacheKey(5, 0, 0, 1)}, 3, 4, 3)
        };
        // change ccns to simulate UPDATE at oldIdx 4 to 5
        newList.get(4).ccn++;
        newList.get(5).ccn++;
        // delete oldIdx 3
        newList.remove(3);
       
        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            // -- test kind
            Assert.assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
            
            // -- test table of values from diff calculation
            Assert.assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            Assert.assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
            Assert.assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
            Assert.assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
            
            // -- test list of new items
            if (expectedUpdate[nbUpdates].items == null) {
                Assert.assertNull("items should be null for update " + nbUpdates, updates.getItems());
            }
            else {
                Assert.assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); i++) {
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                    Assert.assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
            nbUpdates++;
        }
        
        // -- test nb updates
        Assert.assertEquals("received the wrong number of total items (from accessor)", 2, updates.nbTotalItems());
        Assert.assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        Assert.assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        
        // -- apply updates on old list and test against new list
        updates.reset();
        applyUpdates(updates);
        
        // -- test resulting list
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }
}
