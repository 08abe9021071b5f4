package com.evtator.support.util.diff.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.evtator.support.promise.ListUpdates.UpdateKind.MOVE;

import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.promise.ListUpdates;
import com.evtator.support.promise.ListUpdates.UpdateKind;
import com.evtator.support.util.diff.AssetCacheKeysDiff;

import org.junit.Assert;
import org.junit.Test;

public class AssetCacheKeysDiffUpdateInMiddleTest extends AbstractAssetCacheKeysDiffTest {
	@Test
	public void testMixedUpdateRangeObjectWithDeletionInMiddle() {
		ExpectedResultUpdate[] expectedUpdate = {
				new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] { new AssetCacheKey(2,0,0,1) }, 2, 2, 2),
				new ExpectedResultUpdate(UpdateKind.DELETION, null, 3, 3, -1),
				new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] { new AssetCacheKey(4,0,0,1) }, 3, 3, 3)
		};


		// Bump both ccns before removing index 3, so the indices still name the original elements;
		// once index 3 is removed, index 4 would point at a different element.
		newList.get(2).ccn++;
		newList.get(4).ccn++;
		newList.remove(3);

		// Old and new are passed as separate ID and ccn inputs, so a key whose ID stays the same
		// but whose ccn changed is expected as an UPDATE, not a deletion followed by an addition.
		ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));

		int nbUpdates;
		// next() runs before the bound check, so any updates beyond the expected ones are left
		// unread here and are caught by the nbUpdates() check below.
		for (nbUpdates = 0; updates.next() && nbUpdates < expectedUpdate.length; nbUpdates++) {
			Assert.assertEquals("Kind for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
			Assert.assertEquals("formOldIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
			Assert.assertEquals("toOldIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
			// movedAtIndex() and newIndex() are both checked against newIdx, so every expectation,
			// including -1 for a deletion, must hold for both accessors.
			Assert.assertEquals("moveAtIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
			Assert.assertEquals("newIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

			// A null items array in an expectation means getItems() must return null, not an empty
			// list.
			if( expectedUpdate[nbUpdates].items == null) {
				Assert.assertNull("items should be null for update " +nbUpdates,updates.getItems());
			}else {
				Assert.assertEquals("items is of wrong size for update " +nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
				for (int i = 0; i < updates.getItems().size(); i++) {
					Assert.assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
					Assert.assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
				}
			}
		}
		// Total items is the sum of item counts over all updates: 1 + 0 (deletion) + 1 = 2.
		Assert.assertEquals("received the wrong number of total items (from accessor)", 2, updates.nbTotalItems());
		// The count from the accessor and the count from iterating must both match, so missing and
		// extra updates each fail.
		Assert.assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
		Assert.assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

		// apply updates
		updates.reset();
		applyUpdates(updates);

		// From here oldList must have been turned into newList in place, so these checks compare
		// the applied result element by element, by ID and ccn.
		Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
		for (int i = 0; i < newList.size(); i++) {
			Assert.assertEquals("asset ID mismatch for element at index "+i, newList.get(i).id, oldList.get(i).id);
			Assert.assertEquals("ccn mismatch for element at index "+i, newList.get(i).ccn, oldList.get(i).ccn);
		}
	}

	
	@Test
	public void testMixedUpdateRangeObjectWithInsertionInMiddle() {
			ExpectedResultUpdate[] expectedUpdate = {
					new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] { new AssetCacheKey(2,0,0,1) }, 2, 2, 2),
					new ExpectedResultUpdate(UpdateKind.ADDITION, new AssetCacheKey[] { new AssetCacheKey(100) }, 3, 3, 3),
					new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] { new AssetCacheKey(3,0,0,1) }, 4, 4, 4)
			};

			// Both bumps come before the insertion at 3, so they hit the keys with IDs 2 and 3,
			// which match the expected items.
			newList.get(2).ccn++;
			newList.get(3).ccn++;
			newList.add(3, new AssetCacheKey(100));

			ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));

			int nbUpdates;
			for (nbUpdates = 0; updates.next() && nbUpdates < expectedUpdate.length; nbUpdates++) {
				Assert.assertEquals("Kind for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
				Assert.assertEquals("formOldIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
				Assert.assertEquals("toOldIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
				Assert.assertEquals("moveAtIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
				Assert.assertEquals("newIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

				if( expectedUpdate[nbUpdates].items == null) {
					Assert.assertNull("items should be null for update " +nbUpdates,updates.getItems());
				}else {
					Assert.assertEquals("items is of wrong size for update " +nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
					for (int i = 0; i < updates.getItems().size(); i++) {
						Assert.assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
						Assert.assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
					}
				}
			}
			// Total items: 1 + 1 + 1 = 3.
			Assert.assertEquals("received the wrong number of total items (from accessor)", 3, updates.nbTotalItems());
			Assert.assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
			Assert.assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

			// apply updates
			updates.reset();
			applyUpdates(updates);

			Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
			for (int i = 0; i < newList.size(); i++) {
				Assert.assertEquals("asset ID mismatch for element at index "+i, newList.get(i).id, oldList.get(i).id);
				Assert.assertEquals("ccn mismatch for element at index "+i, newList.get(i).ccn, oldList.get(i).ccn);
			}
	}

	@Test
	public void testMixedUpdateRangeObjectWithReplaceInMiddle() {
			ExpectedResultUpdate[] expectedUpdate = {
					new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] { new AssetCacheKey(2,0,0,1) }, 2, 2, 2),
					new ExpectedResultUpdate(UpdateKind.DELETION, null, 3, 3, -1),
					new ExpectedResultUpdate(UpdateKind.ADDITION, new AssetCacheKey[] { new AssetCacheKey(100) }, 3, 3, 3),
					new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] { new AssetCacheKey(4,0,0,1) }, 4, 4, 4)
			};

			newList.get(2).ccn++;
			newList.get(4).ccn++;
			// set() keeps the size but swaps the ID. The expectations require a DELETION followed
			// by an ADDITION here, not an UPDATE.
			newList.set(3, new AssetCacheKey(100));

			ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));

			int nbUpdates;
			for (nbUpdates = 0; updates.next() && nbUpdates < expectedUpdate.length; nbUpdates++) {
				Assert.assertEquals("Kind for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
				Assert.assertEquals("formOldIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
				Assert.assertEquals("toOldIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
				Assert.assertEquals("moveAtIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
				Assert.assertEquals("newIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

				if( expectedUpdate[nbUpdates].items == null) {
					Assert.assertNull("items should be null for update " +nbUpdates,updates.getItems());
				}else {
					Assert.assertEquals("items is of wrong size for update " +nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
					for (int i = 0; i < updates.getItems().size(); i++) {
						Assert.assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
						Assert.assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
					}
				}
			}
			// Total items: 1 + 0 + 1 + 1 = 3.
			Assert.assertEquals("received the wrong number of total items (from accessor)", 3, updates.nbTotalItems());
			Assert.assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
			Assert.assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

			// apply updates
			updates.reset();
			applyUpdates(updates);

			Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
			for (int i = 0; i < newList.size(); i++) {
				Assert.assertEquals("asset ID mismatch for element at index "+i, newList.get(i).id, oldList.get(i).id);
				Assert.assertEquals("ccn mismatch for element at index "+i, newList.get(i).ccn, oldList.get(i).ccn);
			}
	}

	
	
	@Test
	public void testMixedUpdateRangeObjectWithReplaceAtEnd() {
				ExpectedResultUpdate[] expectedUpdate = {
						new ExpectedResultUpdate(UpdateKind.UPDATE, new AssetCacheKey[] { new AssetCacheKey(2,0,0,1), new AssetCacheKey(3,0,0,1) }, 2, 3, 2),
						new ExpectedResultUpdate(UpdateKind.DELETION, null, 4, 4, -1),
						new ExpectedResultUpdate(UpdateKind.ADDITION, new AssetCacheKey[] { new AssetCacheKey(100) }, 4, 4, 4)
				};

				newList.get(2).ccn++;
				newList.get(3).ccn++;
				newList.set(4, new AssetCacheKey(100));

				ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));

				int nbUpdates;
				for (nbUpdates = 0; updates.next() && nbUpdates < expectedUpdate.length; nbUpdates++) {
					Assert.assertEquals("Kind for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
					Assert.assertEquals("formOldIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
					Assert.assertEquals("toOldIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
					Assert.assertEquals("moveAtIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
					Assert.assertEquals("newIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

					if( expectedUpdate[nbUpdates].items == null) {
						Assert.assertNull("items should be null for update " +nbUpdates,updates.getItems());
					}else {
						Assert.assertEquals("items is of wrong size for update " +nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
						for (int i = 0; i < updates.getItems().size(); i++) {
							Assert.assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
							Assert.assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
						}
					}
				}
				// Total items: 2 + 0 + 1 = 3.
				Assert.assertEquals("received the wrong number of total items (from accessor)", 3, updates.nbTotalItems());
				Assert.assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
				Assert.assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

				// apply updates
				updates.reset();
				applyUpdates(updates);

				Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
				for (int i = 0; i < newList.size(); i++) {
					Assert.assertEquals("asset ID mismatch for element at index "+i, newList.get(i).id, oldList.get(i).id);
					Assert.assertEquals("ccn mismatch for element at index "+i, newList.get(i).ccn, oldList.get(i).ccn);
				}
	}

	


	@Test
	public void testMOVESingleMoveForward() {
		ExpectedResultUpdate[] expectedUpdate = {
				new ExpectedResultUpdate(UpdateKind.MOVE, null, 2, 2, 5)
				};

		// move the element at index 2 behind the element at index 4
		newList.add(5, newList.get(2));
		newList.remove(2);
		
		printList("testMOVESingleMoveForward\nnewList",newList);
		ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
		printListUpdates(updates);

		int nbUpdates;
		for (nbUpdates = 0; updates.next() && nbUpdates < expectedUpdate.length; nbUpdates++) {
			Assert.assertEquals("Kind for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
			Assert.assertEquals("formOldIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
			Assert.assertEquals("toOldIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
			Assert.assertEquals("moveAtIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
			Assert.assertEquals("newIndex for update " + (nbUpdates+1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

			if( expectedUpdate[nbUpdates].items == null) {
				Assert.assertNull("items should be null for update " +nbUpdates,updates.getItems());
			}else {
				Assert.assertEquals("items is of wrong size for update " +nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
				for (int i = 0; i < updates.getItems().size(); i++) {
					Assert.assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
					Assert.assertEquals("update "+(nbUpdates+1)+": items["+i+"] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
				}
			}
		}
		// A pure move carries no items, so the total is 0.
		Assert.assertEquals("received the wrong number of total items (from accessor)", 0, updates.nbTotalItems());
		Assert.assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
		Assert.assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

		// apply updates
		updates.reset();
		applyUpdates(updates);
		printList("list after updates: ",oldList);
		printList("VS:                 ",newList);

		Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
		for (int i = 0; i < newList.size(); i++) {
			Assert.assertEquals("asset ID mismatch for element at index "+i, newList.get(i).id, oldList.get(i).id);
			Assert.assertEquals("ccn mismatch for element at index "+i, newList.get(i).ccn, oldList.get(i).ccn);
		}
	}
}
