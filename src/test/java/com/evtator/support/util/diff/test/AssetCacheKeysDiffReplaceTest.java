package com.evtator.support.util.diff.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.promise.ListUpdates;
import com.evtator.support.promise.ListUpdates.UpdateKind;
import com.evtator.support.util.diff.AssetCacheKeysDiff;

import org.junit.Test;

public class AssetCacheKeysDiffReplaceTest extends AbstractAssetCacheKeysDiffTest {
	@Test
	public void testMixedRangeAdditionAfterRangeDeletion() {
		// Each update's indices count positions in oldList as left by the updates before it. After
		// the deletion, old keys 0, 1, 4 and 5 remain, so the addition lands at index 4 and not at
		// 6, where old key 5 ends.
		ExpectedResultUpdate[] expectedUpdate = {
			new ExpectedResultUpdate(
				UpdateKind.DELETION,
				null, // no items for deletion
				2, 3, -1), // 2 objects deleted starting at element index 2 in oldList
			new ExpectedResultUpdate(
				UpdateKind.ADDITION,
				new AssetCacheKey[] { new AssetCacheKey(100L), new AssetCacheKey(101L) },
				4, 4, 4) // 2 objects added starting at element index 4 in newList
		};

		// The second remove(2) takes what was old key 3. The adds then place two keys after old
		// keys 4 and 5, which now sit at indices 2 and 3.
		newList.remove(2);
		newList.remove(2);
		newList.add(4, new AssetCacheKey(100L));
		newList.add(5, new AssetCacheKey(101L));
		ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
		int nbUpdates = 0;
		// next() runs before the bound check, so a surplus update ends the loop silently. The
		// count assertions after the loop catch it.
		while (updates.next() && (nbUpdates < expectedUpdate.length)) {
			assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
			assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
			assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
			// Both movedAtIndex and newIndex are held to newIdx, so a deletion must report -1 for
			// each.
			assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
			assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
			// A null expectation requires getItems() to be null, not an empty list.
			if (expectedUpdate[nbUpdates].items == null) {
				assertNull("items should be null for update " + nbUpdates, updates.getItems());
			} else {
				assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(),
						updates.getItems().size());
				for (int i = 0; i < updates.getItems().size(); i++) {
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID",
							expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn",
							expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
				}
			}
			nbUpdates++;
		}
		// The total counts items over all updates. The deletion carries none, so only the two
		// added keys count.
		assertEquals("received the wrong number of total items (from accessor)", 2, updates.nbTotalItems());
		assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
		assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
		// The loop used up the cursor. reset rewinds it so applyUpdates sees every update from the
		// first. applyUpdates changes oldList in place, so the checks below compare the patched
		// oldList with newList.
		updates.reset();
		applyUpdates(updates);
		assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
		for (int i = 0; i < newList.size(); i++) {
			assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
			assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
		}
	}

	@Test
	public void testReplaceSingleObject() {
		ExpectedResultUpdate[] expectedUpdate = { 
			new ExpectedResultUpdate(
				UpdateKind.DELETION,
				null, // no items for deletion
				2, 2, -1), // 1 object deleted at element index 2 in oldList
			new ExpectedResultUpdate(
				UpdateKind.ADDITION, 
				new AssetCacheKey[] { new AssetCacheKey(100L) },
				2, 2, 2) // 1 object added at element index 2 in newList
		};

		// The new key has a different id, so the diff must report a deletion plus an addition
		// rather than an UPDATE.
		newList.set(2, new AssetCacheKey(100L));
		ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
		int nbUpdates = 0;
		while (updates.next() && (nbUpdates < expectedUpdate.length)) {
			assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
			assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
			assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
			assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
			assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
			if (expectedUpdate[nbUpdates].items == null) {
				assertNull("items should be null for update " + nbUpdates, updates.getItems());
			} else {
				assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(),
						updates.getItems().size());
				for (int i = 0; i < updates.getItems().size(); i++) {
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID",
							expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn",
							expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
				}
			}
			nbUpdates++;
		}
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

	@Test
	public void testReplaceRangeObjectWithRangeSameSize() {
		ExpectedResultUpdate[] expectedUpdate = { 
			new ExpectedResultUpdate(
				UpdateKind.DELETION,
				null, // no items for deletion
				2, 3, -1), // 2 objects deleted starting at element index 2 in oldList
			new ExpectedResultUpdate(
				UpdateKind.ADDITION, 
				new AssetCacheKey[] { new AssetCacheKey(100L), new AssetCacheKey(101L) },
				2, 2, 2) // 2 objects added beginning at element index 2 in newList
			};

		// Both replaced keys sit next to each other, so they must come out as one two-key deletion
		// and one two-key addition, not two pairs.
		newList.set(2, new AssetCacheKey(100L));
		newList.set(3, new AssetCacheKey(101L));
		ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
		int nbUpdates = 0;
		while (updates.next() && (nbUpdates < expectedUpdate.length)) {
			assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
			assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
			assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
			assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
			assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
			if (expectedUpdate[nbUpdates].items == null) {
				assertNull("items should be null for update " + nbUpdates, updates.getItems());
			} else {
				assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(),
						updates.getItems().size());
				for (int i = 0; i < updates.getItems().size(); i++) {
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID",
							expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn",
							expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
				}
			}
			nbUpdates++;
		}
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

	@Test
	public void testReplaceRangeObjectWithSingleObject() {
		ExpectedResultUpdate[] expectedUpdate = { 
			new ExpectedResultUpdate(
				UpdateKind.DELETION,
				null, // no items for deletion
				2, 3, -1), // 2 objects deleted starting at element index 2 in oldList
			new ExpectedResultUpdate(
					UpdateKind.ADDITION, 
					new AssetCacheKey[] { new AssetCacheKey(100L) },
					2, 2, 2) // 1 object added at element index 2 in newList
		};

		// remove(2) drops old key 2 and shifts old key 3 to index 2, which set then replaces. Old
		// keys 2 to 3 become one key.
		newList.remove(2);
		newList.set(2, new AssetCacheKey(100L));
		ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
		int nbUpdates = 0;
		while (updates.next() && (nbUpdates < expectedUpdate.length)) {
			assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
			assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
			assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
			assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
			assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
			if (expectedUpdate[nbUpdates].items == null) {
				assertNull("items should be null for update " + nbUpdates, updates.getItems());
			} else {
				assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(),
						updates.getItems().size());
				for (int i = 0; i < updates.getItems().size(); i++) {
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID",
							expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn",
							expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
				}
			}
			nbUpdates++;
		}
		// One key replaces two, so the total is 1 even though the deletion spans two positions.
		assertEquals("received the wrong number of total items (from accessor)", 1, updates.nbTotalItems());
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

	@Test
	public void testReplaceSingleObjectWithRangeObject() {
		ExpectedResultUpdate[] expectedUpdate = { 
			new ExpectedResultUpdate(
				UpdateKind.DELETION,
				null, // no items for deletion
				2, 2, -1), // 1 object deleted at element index 2 in oldList
			new ExpectedResultUpdate(
				UpdateKind.ADDITION, 
				new AssetCacheKey[] { new AssetCacheKey(100L), new AssetCacheKey(101L) },
				2, 2, 2) // 2 objects added starting at element index 2 in newList
		};

		// add(3) inserts right after the replaced key, so old key 2 becomes two keys.
		newList.set(2, new AssetCacheKey(100L));
		newList.add(3, new AssetCacheKey(101L));
		ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
		int nbUpdates = 0;
		while (updates.next() && (nbUpdates < expectedUpdate.length)) {
			assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
			assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
			assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
			assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
			assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
			if (expectedUpdate[nbUpdates].items == null) {
				assertNull("items should be null for update " + nbUpdates, updates.getItems());
			} else {
				assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(),
						updates.getItems().size());
				for (int i = 0; i < updates.getItems().size(); i++) {
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID",
							expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn",
							expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
				}
			}
			nbUpdates++;
		}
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

	@Test
	public void testUPDATESingleUpdate() {
		// The expected key must carry the same id and ccn as element 2 after the increment, since
		// only those two fields are compared.
		ExpectedResultUpdate[] expectedUpdate = { 
			new ExpectedResultUpdate(
				UpdateKind.UPDATE,
				new AssetCacheKey[] { new AssetCacheKey(2L, 0, 0, 1) },
				2, 2, 2) // 1 object updated at element index 2 in newList
		};

		// The id stays and only ccn changes, so a single UPDATE carrying the changed key is
		// expected instead of a deletion and addition. This edits the key object itself, so
		// oldList must not share it.
		newList.get(2).ccn++;
		ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
		int nbUpdates = 0;
		while (updates.next() && (nbUpdates < expectedUpdate.length)) {
			assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
			assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
			assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
			assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
			assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());
			if (expectedUpdate[nbUpdates].items == null) {
				assertNull("items should be null for update " + nbUpdates, updates.getItems());
			} else {
				assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(),
						updates.getItems().size());
				for (int i = 0; i < updates.getItems().size(); i++) {
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID",
							expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn",
							expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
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
		for (int i = 0; i < newList.size(); i++) {
			assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
			assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
		}
	}
}
