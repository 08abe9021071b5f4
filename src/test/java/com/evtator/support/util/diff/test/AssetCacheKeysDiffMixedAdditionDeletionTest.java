package com.evtator.support.util.diff.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.promise.ListUpdates;
import com.evtator.support.promise.ListUpdates.UpdateKind;
import com.evtator.support.util.diff.AssetCacheKeysDiff;

import org.junit.Test;

public class AssetCacheKeysDiffMixedAdditionDeletionTest extends AbstractAssetCacheKeysDiffTest {
  /** Add 2 assets in three separate ranges at index 2, 6 and 11 */
  @Test
  public void testADDITIONMultipleRangeAddition() {
    // The second and third ranges start at 6 and 11 rather than at old positions 4 and 7. Each
    // range is placed after the earlier additions have shifted the list.
    ExpectedResultUpdate[] expectedUpdate = {
      new ExpectedResultUpdate(UpdateKind.ADDITION, new AssetCacheKey[] {new AssetCacheKey(100L), new AssetCacheKey(101L)}, 2, 2, 2),
      new ExpectedResultUpdate(UpdateKind.ADDITION, new AssetCacheKey[] {new AssetCacheKey(200L), new AssetCacheKey(201L)}, 6, 6, 6),
      new ExpectedResultUpdate(UpdateKind.ADDITION, new AssetCacheKey[] {new AssetCacheKey(300L), new AssetCacheKey(301L)}, 11, 11, 11)
    };

    // Each insert index is a position in newList after the preceding inserts. The six calls
    // therefore produce three separate pairs with untouched keys between them.
    newList.add(2, new AssetCacheKey(100L));
    newList.add(3, new AssetCacheKey(101L));
    newList.add(6, new AssetCacheKey(200L));
    newList.add(7, new AssetCacheKey(201L));
    newList.add(11, new AssetCacheKey(300L));
    newList.add(12, new AssetCacheKey(301L));

    // Each side is passed to the diff as parallel sequences of IDs and CCNs.
    ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));

    int nbUpdates = 0;
    // The count guard stops the loop if the diff reports more updates than expected, and the
    // nbUpdates() assertion below then catches the surplus. next() is evaluated before the guard,
    // so the cursor may have advanced once more by then.
    while (updates.next() && nbUpdates < expectedUpdate.length) {
      assertEquals("Kind for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
      assertEquals("formOldIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
      assertEquals("toOldIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
      assertEquals("moveAtIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
      assertEquals("newIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

      if (expectedUpdate[nbUpdates].items == null) {
        assertNull("items should be null for update "+nbUpdates, updates.getItems());
      } else {
        assertEquals("items is of wrong size for update "+nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
        for (int i=0;i<updates.getItems().size();i++) {
          assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
          assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
        }
      }
      nbUpdates++;
    }
    // Six is the number of added keys, because the total counts only the items carried by updates.
    assertEquals("received the wrong number of total items (from accessor)", 6, updates.nbTotalItems());
    assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
    assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
    // The loop above has consumed the cursor, so it must be rewound before the updates can be
    // replayed onto oldList.
    updates.reset();
    applyUpdates(updates);
    // Elements are compared through their id and ccn fields rather than as whole keys.
    assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
    for (int i=0;i<newList.size();i++) {
      assertEquals("asset ID mismatch for element at index "+i, newList.get(i).id, oldList.get(i).id);
      assertEquals("ccn mismatch for element at index "+i, newList.get(i).ccn, oldList.get(i).ccn);
    }
  }

  /** Add 2 assets at index 2, a single one at index 6 and 2 more at index 10 */
  @Test
  public void testADDITIONMultipleRangeAndSingleAddition() {
    // The third pair is expected at 10 because the pair at 2 and the single key at 6 have shifted
    // old position 7 by three.
    ExpectedResultUpdate[] expectedUpdate = {
      new ExpectedResultUpdate(UpdateKind.ADDITION, new AssetCacheKey[] {new AssetCacheKey(100L), new AssetCacheKey(101L)}, 2, 2, 2),
      new ExpectedResultUpdate(UpdateKind.ADDITION, new AssetCacheKey[] {new AssetCacheKey(200L)}, 6, 6, 6),
      new ExpectedResultUpdate(UpdateKind.ADDITION, new AssetCacheKey[] {new AssetCacheKey(300L), new AssetCacheKey(301L)}, 10, 10, 10)
    };

    newList.add(2, new AssetCacheKey(100L));
    newList.add(3, new AssetCacheKey(101L));
    newList.add(6, new AssetCacheKey(200L));
    newList.add(10, new AssetCacheKey(300L));
    newList.add(11, new AssetCacheKey(301L));

    ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));

    int nbUpdates = 0;
    while (updates.next() && nbUpdates < expectedUpdate.length) {
      assertEquals("Kind for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
      assertEquals("formOldIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
      assertEquals("toOldIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
      assertEquals("moveAtIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
      assertEquals("newIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

      if (expectedUpdate[nbUpdates].items == null) {
        assertNull("items should be null for update "+nbUpdates, updates.getItems());
      } else {
        assertEquals("items is of wrong size for update "+nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
        for (int i=0;i<updates.getItems().size();i++) {
          assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
          assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
        }
      }
      nbUpdates++;
    }
    // Five is the number of added keys across the three updates.
    assertEquals("received the wrong number of total items (from accessor)", 5, updates.nbTotalItems());
    assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
    assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
    updates.reset();
    applyUpdates(updates);
    assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
    for (int i=0;i<newList.size();i++) {
      assertEquals("asset ID mismatch for element at index "+i, newList.get(i).id, oldList.get(i).id);
      assertEquals("ccn mismatch for element at index "+i, newList.get(i).ccn, oldList.get(i).ccn);
    }
  }

  /** add an asset at index 2 and remove a single one later in the list */
  @Test
  public void testMixedSingleAdditionBeforeSingleDeletion() {
    // The deletion is expected at 5 even though the removed key sat at old index 4. The addition
    // at 2 has already shifted that key by one.
    ExpectedResultUpdate[] expectedUpdate = {
      new ExpectedResultUpdate(UpdateKind.ADDITION, new AssetCacheKey[]{new AssetCacheKey(100L)}, 2, 2, 2),
      new ExpectedResultUpdate(UpdateKind.DELETION, null, 5, 5, -1)
    };

    // Removing before inserting keeps index 4 pointing at the original old-list position. Swapping
    // the two calls would remove a different key.
    newList.remove(4);
    newList.add(2, new AssetCacheKey(100L));

    ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));

    int nbUpdates = 0;
    while (updates.next() && nbUpdates < expectedUpdate.length) {
      assertEquals("Kind for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
      assertEquals("formOldIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
      assertEquals("toOldIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
      assertEquals("moveAtIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
      assertEquals("newIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

      if (expectedUpdate[nbUpdates].items == null) {
        assertNull("items should be null for update "+nbUpdates, updates.getItems());
      } else {
        assertEquals("items is of wrong size for update "+nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
        for (int i=0;i<updates.getItems().size();i++) {
          assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
          assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
        }
      }
      nbUpdates++;
    }
    // Only the one added key counts, because the deletion contributes nothing to the total.
    assertEquals("received the wrong number of total items (from accessor)", 1, updates.nbTotalItems());
    assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
    assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
    updates.reset();
    applyUpdates(updates);
    assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
    for (int i=0;i<newList.size();i++) {
      assertEquals("asset ID mismatch for element at index "+i, newList.get(i).id, oldList.get(i).id);
      assertEquals("ccn mismatch for element at index "+i, newList.get(i).ccn, oldList.get(i).ccn);
    }
  }

  /** remove the asset at index 2 and add a single one later in the list */
  @Test
  public void testMixedSingleAdditionAfterSingleDeletion() {
    // The deletion comes first, so the addition's index 4 is measured in a list that is already
    // one element shorter. It lands before old index 5.
    ExpectedResultUpdate[] expectedUpdate = {
      new ExpectedResultUpdate(UpdateKind.DELETION, null, 2, 2, -1),
      new ExpectedResultUpdate(UpdateKind.ADDITION, new AssetCacheKey[]{new AssetCacheKey(100L)}, 4, 4, 4)
    };

    newList.remove(2);
    newList.add(4, new AssetCacheKey(100L));

    ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));

    int nbUpdates = 0;
    while (updates.next() && nbUpdates < expectedUpdate.length) {
      assertEquals("Kind for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
      assertEquals("formOldIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
      assertEquals("toOldIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
      assertEquals("moveAtIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
      assertEquals("newIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

      if (expectedUpdate[nbUpdates].items == null) {
        assertNull("items should be null for update "+nbUpdates, updates.getItems());
      } else {
        assertEquals("items is of wrong size for update "+nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
        for (int i=0;i<updates.getItems().size();i++) {
          assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
          assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
        }
      }
      nbUpdates++;
    }
    assertEquals("received the wrong number of total items (from accessor)", 1, updates.nbTotalItems());
    assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
    assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
    updates.reset();
    applyUpdates(updates);
    assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
    for (int i=0;i<newList.size();i++) {
      assertEquals("asset ID mismatch for element at index "+i, newList.get(i).id, oldList.get(i).id);
      assertEquals("ccn mismatch for element at index "+i, newList.get(i).ccn, oldList.get(i).ccn);
    }
  }

  /** add 2 assets at index 2 and remove a range of 2 later in the list */
  @Test
  public void testMixedRangeAdditionBeforeRangeDeletion() {
    // toOldIdx is inclusive, so 6..7 covers two keys. Those keys sat at old indices 4 and 5 before
    // the two additions shifted them.
    ExpectedResultUpdate[] expectedUpdate = {
      new ExpectedResultUpdate(UpdateKind.ADDITION, new AssetCacheKey[]{new AssetCacheKey(100L), new AssetCacheKey(101L)}, 2, 2, 2),
      new ExpectedResultUpdate(UpdateKind.DELETION, null, 6, 7, -1)
    };

    newList.add(2, new AssetCacheKey(100L));
    newList.add(3, new AssetCacheKey(101L));
    // Both calls use index 6 because the first removal moves the next key into that slot.
    newList.remove(6);
    newList.remove(6);

    ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));

    int nbUpdates = 0;
    while (updates.next() && nbUpdates < expectedUpdate.length) {
      assertEquals("Kind for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
      assertEquals("formOldIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
      assertEquals("toOldIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
      assertEquals("moveAtIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
      assertEquals("newIndex for update "+(nbUpdates+1)+" is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

      if (expectedUpdate[nbUpdates].items == null) {
        assertNull("items should be null for update "+nbUpdates, updates.getItems());
      } else {
        assertEquals("items is of wrong size for update "+nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
        for (int i=0;i<updates.getItems().size();i++) {
          assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
          assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
        }
      }
      nbUpdates++;
    }
    // Two counts only the added keys and not the two deleted ones.
    assertEquals("received the wrong number of total items (from accessor)", 2, updates.nbTotalItems());
    assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
    assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
    updates.reset();
    applyUpdates(updates);
    assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
    for (int i=0;i<newList.size();i++) {
      assertEquals("asset ID mismatch for element at index "+i, newList.get(i).id, oldList.get(i).id);
      assertEquals("ccn mismatch for element at index "+i, newList.get(i).ccn, oldList.get(i).ccn);
    }
  }
}
