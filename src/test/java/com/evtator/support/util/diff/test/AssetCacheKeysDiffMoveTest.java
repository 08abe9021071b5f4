package com.evtator.support.util.diff.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.evtator.support.promise.ListUpdates.UpdateKind.MOVE;

import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.promise.ListUpdates;
import com.evtator.support.util.diff.AssetCacheKeysDiff;

import java.util.ArrayList;

import org.junit.Test;

public class AssetCacheKeysDiffMoveTest extends AbstractAssetCacheKeysDiffTest {
	@Test
	public void testMOVESingleMoveBack()
	{
		// A single-element move has the same first and last old index, because toOldIdx is
		// inclusive: moving only old index 5 gives from 5, to 5.
		ExpectedResultUpdate expectedUpdate[] =
		{
			new ExpectedResultUpdate(MOVE, null, 5, 5, 2)
		};

		// Inserting at 2 shifts the original element at 5 up to index 6, which is why index 6 is
		// removed rather than 5.
		newList.add(2, newList.get(5));
		newList.remove(6);

		printList("testMOVESingleMoveBack\nnewList", newList);
		ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
		
		printListUpdates(updates);
		int nbUpdates = 0;
		while (updates.next())
		{
			// Stops before expectedUpdate runs out of entries. Extra updates then leave the
			// counted total equal to the expected length, so only the nbUpdates() accessor check
			// below catches them.
			if (nbUpdates >= expectedUpdate.length)
				break;

			assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
			assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
			assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
			// movedAtIndex() and newIndex() are both expected to equal the same target index for a
			// MOVE.
			assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
			assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

			if (expectedUpdate[nbUpdates].items == null)
			{
				assertNull("items should be null for update " + nbUpdates, updates.getItems());
			} else {
				assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
				for (int i = 0 ; i < updates.getItems().size(); i++)
				{
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
				}
			}
			nbUpdates++;
		}

		// MOVE updates carry no items, so the total item count over all updates must be zero.
		assertEquals("received the wrong number of total items (from accessor)", 0, updates.nbTotalItems());
		assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
		assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

		// The loop above consumed the updates, so they are rewound before being replayed onto
		// oldList.
		updates.reset();
		applyUpdates(updates);
		printList("list after updates: ", oldList);
		printList("VS:                 ", newList);
		// Replaying the updates onto oldList must reproduce newList exactly, checked on both asset
		// ID and ccn at every index.
		assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
		for (int i = 0; i < newList.size(); i++)
		{
			assertEquals("asset ID mismatch for element at index "+ i, newList.get(i).id, oldList.get(i).id);
			assertEquals("ccn mismatch for element at index "+ i, newList.get(i).ccn, oldList.get(i).ccn);
		}
	}

	@Test
	public void testMOVERangeMoveForward()
	{
		// Old indices 2..3 (two elements) move forward. The expected target is 6, the insertion
		// point counted while the moved elements are still in place. In the final newList they sit
		// at indices 4 and 5.
		ExpectedResultUpdate expectedUpdate[] =
		{
			new ExpectedResultUpdate(MOVE, null, 2, 3, 6)
		};

		// Both copies are inserted before any removal, so the originals stay at indices 2 and 3
		// while they are read.
		newList.add(6, newList.get(2));
		newList.add(7, newList.get(3));
		// After the first removal the original at 3 slides down to 2, so index 2 is removed twice.
		newList.remove(2);
		newList.remove(2);

		printList("testMOVERangeMoveForward\nnewList", newList);

		ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
		
		printListUpdates(updates);
		int nbUpdates = 0;
		while (updates.next())
		{
			if (nbUpdates >= expectedUpdate.length)
				break;

			assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
			assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
			assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
			assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
			assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

			if (expectedUpdate[nbUpdates].items == null)
			{
				assertNull("items should be null for update " + nbUpdates, updates.getItems());
			} else {
				assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
				for (int i = 0 ; i < updates.getItems().size(); i++)
				{
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
				}
			}
			nbUpdates++;
		}

		assertEquals("received the wrong number of total items (from accessor)", 0, updates.nbTotalItems());
		assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
		assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

		updates.reset();
		applyUpdates(updates);
		printList("list after updates: ", oldList);
		printList("VS:                 ", newList);
		assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
		for (int i = 0; i < newList.size(); i++)
		{
			assertEquals("asset ID mismatch for element at index "+ i, newList.get(i).id, oldList.get(i).id);
			assertEquals("ccn mismatch for element at index "+ i, newList.get(i).ccn, oldList.get(i).ccn);
		}
	}

	@Test
	public void testMOVERangeMoveBackward()
	{
		// Old indices 7..8 move back to 3. For a backward move, the target index equals the final
		// index in newList: the range ends up at 3 and 4.
		ExpectedResultUpdate expectedUpdate[] =
		{
			new ExpectedResultUpdate(MOVE, null, 7, 8, 3)
		};

		// Insert and remove alternate here. After the first pair, the old element at 8 is again at
		// index 8, and inserting it at 4 pushes its original to 9.
		newList.add(3, newList.get(7));
		newList.remove(8);
		newList.add(4, newList.get(8));
		newList.remove(9);

		printList("testMOVERangeMoveBackward\nnewList", newList);

		ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
		
		printListUpdates(updates);
		int nbUpdates = 0;
		while (updates.next())
		{
			if (nbUpdates >= expectedUpdate.length)
				break;

			assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
			assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
			assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
			assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
			assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

			if (expectedUpdate[nbUpdates].items == null)
			{
				assertNull("items should be null for update " + nbUpdates, updates.getItems());
			} else {
				assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
				for (int i = 0 ; i < updates.getItems().size(); i++)
				{
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
				}
			}
			nbUpdates++;
		}

		assertEquals("received the wrong number of total items (from accessor)", 0, updates.nbTotalItems());
		assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
		assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

		updates.reset();
		applyUpdates(updates);
		printList("list after updates: ", oldList);
		printList("VS:                 ", newList);
		assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
		for (int i = 0; i < newList.size(); i++)
		{
			assertEquals("asset ID mismatch for element at index "+ i, newList.get(i).id, oldList.get(i).id);
			assertEquals("ccn mismatch for element at index "+ i, newList.get(i).ccn, oldList.get(i).ccn);
		}
	}

	
	@Test
	public void testMOVERangeMoveForwardWithUnsortedList()
	{
		// reset the lists with a list sorted in descending order
		oldList = new ArrayList<>();
		newList = new ArrayList<>();
		for (int i = 0; i < 10; i++)
		{
			// Values run from 10 down to 1. Each list gets its own instances with equal values, so
			// only the id and ccn fields link the two lists.
			oldList.add(new AssetCacheKey(10 - i));
			newList.add(new AssetCacheKey(10 - i));
		}
		
		// This is the same move and the same expectation as testMOVERangeMoveForward. The reported
		// indices must depend only on positions, not on the order of the ids.
		ExpectedResultUpdate expectedUpdate[] =
		{
			new ExpectedResultUpdate(MOVE, null, 2, 3, 6)
		};

		newList.add(6, newList.get(2));
		newList.add(7, newList.get(3));
		newList.remove(2);
		newList.remove(2);

		printList("testMOVERangeMoveForwardWithUnsortedList\nnewList", newList);

		ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
		
		printListUpdates(updates);
		int nbUpdates = 0;
		while (updates.next())
		{
			if (nbUpdates >= expectedUpdate.length)
				break;

			assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
			assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
			assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
			assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
			assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

			if (expectedUpdate[nbUpdates].items == null)
			{
				assertNull("items should be null for update " + nbUpdates, updates.getItems());
			} else {
				assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
				for (int i = 0 ; i < updates.getItems().size(); i++)
				{
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
				}
			}
			nbUpdates++;
		}

		assertEquals("received the wrong number of total items (from accessor)", 0, updates.nbTotalItems());
		assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
		assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

		updates.reset();
		applyUpdates(updates);
		printList("list after updates: ", oldList);
		printList("VS:                 ", newList);
		assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
		for (int i = 0; i < newList.size(); i++)
		{
			assertEquals("asset ID mismatch for element at index "+ i, newList.get(i).id, oldList.get(i).id);
			assertEquals("ccn mismatch for element at index "+ i, newList.get(i).ccn, oldList.get(i).ccn);
		}
	}

	@Test
	public void testMOVEToEnd()
	{
		// the element at index 3 moves to the end
		ExpectedResultUpdate expectedUpdate[] =
		{
			new ExpectedResultUpdate(MOVE, null, 3, 3, 10)
		};

		// After the add at 10 and remove(3), the moved element finally sits at index 9. The
		// expected target is still 10, because for a forward move it is counted before the source
		// is removed.
		newList.add(10, newList.get(3));
		newList.remove(3);

		printList("testMOVESingleMoveBack\nnewList", newList);
		ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
		
		printListUpdates(updates);
		int nbUpdates = 0;
		while (updates.next())
		{
			if (nbUpdates >= expectedUpdate.length)
				break;

			assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
			assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
			assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
			assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
			assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

			if (expectedUpdate[nbUpdates].items == null)
			{
				assertNull("items should be null for update " + nbUpdates, updates.getItems());
			} else {
				assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
				for (int i = 0 ; i < updates.getItems().size(); i++)
				{
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
				}
			}
			nbUpdates++;
		}

		assertEquals("received the wrong number of total items (from accessor)", 0, updates.nbTotalItems());
		assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
		assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

		updates.reset();
		applyUpdates(updates);
		printList("list after updates: ", oldList);
		printList("VS:                 ", newList);
		assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
		for (int i = 0; i < newList.size(); i++)
		{
			assertEquals("asset ID mismatch for element at index "+ i, newList.get(i).id, oldList.get(i).id);
			assertEquals("ccn mismatch for element at index "+ i, newList.get(i).ccn, oldList.get(i).ccn);
		}
	}


	@Test
	public void testMOVEToBeginning()
	{
		ExpectedResultUpdate expectedUpdate[] =
		{
			new ExpectedResultUpdate(MOVE, null, 3, 3, 0)
		};

		// Inserting at 0 shifts the original element at 3 to index 4, hence remove(4). A backward
		// move to the front reports target 0.
		newList.add(0, newList.get(3));
		newList.remove(4);

		printList("testMOVESingleMoveBack\nnewList", newList);
		ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
		
		printListUpdates(updates);
		int nbUpdates = 0;
		while (updates.next())
		{
			if (nbUpdates >= expectedUpdate.length)
				break;

			assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind, updates.getKind());
			assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
			assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
			assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.movedAtIndex());
			assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx, updates.newIndex());

			if (expectedUpdate[nbUpdates].items == null)
			{
				assertNull("items should be null for update " + nbUpdates, updates.getItems());
			} else {
				assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(), updates.getItems().size());
				for (int i = 0 ; i < updates.getItems().size(); i++)
				{
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
					assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
				}
			}
			nbUpdates++;
		}

		assertEquals("received the wrong number of total items (from accessor)", 0, updates.nbTotalItems());
		assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
		assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

		updates.reset();
		applyUpdates(updates);
		printList("list after updates: ", oldList);
		printList("VS:                 ", newList);
		assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
		for (int i = 0; i < newList.size(); i++)
		{
			assertEquals("asset ID mismatch for element at index "+ i, newList.get(i).id, oldList.get(i).id);
			assertEquals("ccn mismatch for element at index "+ i, newList.get(i).ccn, oldList.get(i).ccn);
		}
	}
}
