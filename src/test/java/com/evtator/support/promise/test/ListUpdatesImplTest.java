/*
 * Unit tests for ListUpdatesImpl, a cursor over list-change records of four kinds: ADDITION,
 * DELETION, UPDATE and MOVE. Each test appends records through the append methods, checks
 * nbUpdates and nbTotalItems, then walks the records with next and reads the current one through
 * getKind, getItems and the index getters. next has to be called before the first read, and it
 * returns false once the cursor is past the last record. reset rewinds the cursor without dropping
 * the stored records. Expected values sit in ExpectedResultUpdate holders built before appending,
 * so the same numbers feed both the append call and the assertions.
 */
package com.evtator.support.promise.test;

import com.evtator.support.promise.ListUpdates.UpdateKind;
import com.evtator.support.promise.impl.ListUpdatesImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ListUpdatesImplTest {
	/**
	 * Holder for one record's expected values. items stays null for DELETION and MOVE, whose
	 * getItems is asserted to be null rather than empty.
	 */
	private class ExpectedResultUpdate {
		UpdateKind kind;
		List<Object> items;
		int fromOldIdx;
		/**
		 * For additions the tests expect toOldIdx to equal fromOldIdx. For updates they expect
		 * fromOldIdx plus the item count minus one, because neither append call takes an end
		 * index.
		 */
		int toOldIdx;
		/**
		 * Compared with newIndex or movedAtIndex. Deletions expect -1 because they have no new
		 * position.
		 */
		int newIdx;
		public ExpectedResultUpdate(UpdateKind kind, List<Object> items, int fromOldIdx, int toOldIdx, int newIdx) {
			this.kind = kind;
			this.items = items;
			this.fromOldIdx = fromOldIdx;
			this.toOldIdx = toOldIdx;
			this.newIdx = newIdx;
		}
	}
	
	ListUpdatesImpl<Object> listUpdates;
	
	/**
	 * Each test gets a fresh instance, so no records or cursor position carry over between tests.
	 */
	@Before
	public void setUp() {
		listUpdates = new ListUpdatesImpl<>();
	}
	
	@Test
	public void testNextOnEmptyList() {
		// A new instance holds no records, so the very first next already reports the end.
		assertFalse("next should return false on an empty list.", listUpdates.next());
	}

	@Test
	public void testReset() {
		// A DELETION followed by a MOVE, so the kind read after reset shows which record the
		// cursor landed on.
		ExpectedResultUpdate expectedUpdate[] = {
				new ExpectedResultUpdate(
						UpdateKind.DELETION,
						null,
						1,
						2,
						-1),
				new ExpectedResultUpdate(
						UpdateKind.MOVE,
						null,
						3,
						3,
						1)
		};
		
		listUpdates.appendDeletionUpdate(expectedUpdate[0].fromOldIdx, expectedUpdate[0].toOldIdx);
		listUpdates.appendMoveUpdate(expectedUpdate[1].fromOldIdx, expectedUpdate[1].toOldIdx, expectedUpdate[1].newIdx);
		
		// The two next calls move the cursor onto the second record, the MOVE.
		assertTrue("there should be 2 elements in the list updates (1st call to next)", listUpdates.next());
		assertTrue("there should be 2 elements in the list updates (2nd call to next)", listUpdates.next());
		assertEquals("2nd update should be a MOVE", UpdateKind.MOVE, listUpdates.getKind());

		// reset must rewind to before the first record while keeping both records: next returns
		// true again and lands back on the DELETION.
		listUpdates.reset();
		assertTrue("next after a reset on non empty list should return true", listUpdates.next());
		assertEquals("1st update should be a DELETION (read after a reset)", UpdateKind.DELETION, listUpdates.getKind());
	}
	
	@Test
	public void testResetOnEmptyList() {	
		// Only checks that reset on an empty instance does not throw.
		listUpdates.reset();
	}

	@Test
	public void testAppendAdditionUpdateOnEmptyList() {
		// Three distinct objects, so the assertSame loop below can tell them apart by identity.
		List<Object> addedItems = new ArrayList<Object>();
		for (int i = 0; i < 3; i++)
			addedItems.add(new Object());
		
		// Addition of 3 items at old index 1 and new index 1. toOldIdx is expected back as 1,
		// equal to fromOldIdx.
		ExpectedResultUpdate expectedUpdate = new ExpectedResultUpdate(
				UpdateKind.ADDITION,
				addedItems,
				1,
				1,
				1);
		
		// A copy of the list is passed, so the per-item assertSame checks compare element identity
		// and do not depend on the list object being kept.
		listUpdates.appendAdditionUpdate(new ArrayList<Object>(addedItems), expectedUpdate.fromOldIdx, expectedUpdate.newIdx);
		
		assertEquals("wrong number of list updates", 1, listUpdates.nbUpdates());
		
		// Only items carried by records count toward the total, here 3.
		assertEquals("received the wrong number of total items", addedItems.size(), listUpdates.nbTotalItems());

		assertTrue("list of updates should have a first element", listUpdates.next());
		assertEquals("First update has the wrong kind.", listUpdates.getKind(), expectedUpdate.kind);
		assertEquals("First update has the wrong number of items.", listUpdates.getItems().size(), expectedUpdate.items.size());
		for (int i = 0; i < expectedUpdate.items.size(); i++) {
			assertSame("First update has the wrong items [" + i + "]",
					listUpdates.getItems().get(i), expectedUpdate.items.get(i));
		}
		
		assertEquals("First update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate.fromOldIdx);
		assertEquals("First update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate.toOldIdx);
		// This test reads the new index through newIndex; the other tests read the same expected
		// value through movedAtIndex.
		assertEquals("First update has the wrong newIndex.", listUpdates.newIndex(), expectedUpdate.newIdx);
		
		// After the single record, next must report the end.
		assertFalse("list of updates should have only one element.", listUpdates.next());
	}

	@Test
	public void testAppendAdditionUpdateOnNonEmptyList() {
		List<Object> addedItems1 = new ArrayList<Object>();
		for (int i = 0; i < 3; i++)
			addedItems1.add(new Object());
		
		// Two items against three in the first list, so the item-count assertions also show which
		// record is current.
		List<Object> addedItems2 = new ArrayList<Object>();
		for (int i = 0; i < 2; i++)
			addedItems2.add(new Object());
		
		// Second addition at old index 2 and new index 1. Records are expected back in append
		// order, each with toOldIdx equal to its fromOldIdx.
		ExpectedResultUpdate expectedUpdate[] = {
				new ExpectedResultUpdate(
						UpdateKind.ADDITION,
						addedItems1,
						1,
						1,
						1),
				new ExpectedResultUpdate(
						UpdateKind.ADDITION,
						addedItems2,
						2,
						2,
						1)
		};
		
		// This time the original lists are passed directly rather than copies.
		listUpdates.appendAdditionUpdate(addedItems1, expectedUpdate[0].fromOldIdx, expectedUpdate[0].newIdx);
		listUpdates.appendAdditionUpdate(addedItems2, expectedUpdate[1].fromOldIdx, expectedUpdate[1].newIdx);

		assertEquals("wrong number of list updates", expectedUpdate.length, listUpdates.nbUpdates());
		
		// The total sums items over all records: 3 + 2 = 5.
		assertEquals("received the wrong number of total items", addedItems1.size() + addedItems2.size(), listUpdates.nbTotalItems());
	
		assertTrue("list of updates should have a first element", listUpdates.next());
		assertEquals("First update has the wrong kind.", listUpdates.getKind(), expectedUpdate[0].kind);
		assertEquals("First update has the wrong number of items.", listUpdates.getItems().size(), expectedUpdate[0].items.size());
		for (int i = 0; i < expectedUpdate[0].items.size(); i++) {
			assertSame("First update has the wrong items [" + i + "]",
					listUpdates.getItems().get(i), expectedUpdate[0].items.get(i));
		}
		assertEquals("First update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate[0].fromOldIdx);
		assertEquals("First update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate[0].toOldIdx);
		assertEquals("First update has the wrong newIndex.", listUpdates.movedAtIndex(), expectedUpdate[0].newIdx);
		
		// The second next moves the cursor to the second appended record, so every getter now
		// reflects that record.
		assertTrue("list of updates should have a second element", listUpdates.next());
		assertEquals("Second update has the wrong kind.", listUpdates.getKind(), expectedUpdate[1].kind);
		assertEquals("Second update has the wrong number of items.", listUpdates.getItems().size(), expectedUpdate[1].items.size());
		for (int i = 0; i < expectedUpdate[1].items.size(); i++) {
			assertSame("Second update has the wrong items [" + i + "]",
					listUpdates.getItems().get(i), expectedUpdate[1].items.get(i));
		}
		assertEquals("Second update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate[1].fromOldIdx);
		assertEquals("Second update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate[1].toOldIdx);
		assertEquals("Second update has the wrong newIndex.", listUpdates.movedAtIndex(), expectedUpdate[1].newIdx);
	
		// Past the second record, next must return false.
		assertFalse("list of updates should have only one element.", listUpdates.next());
	}

	@Test
	public void testAppendDeletionUpdateOnEmptyList() {
		// Deletion of the old range 1..2. It carries no items, and movedAtIndex is expected to be
		// -1.
		ExpectedResultUpdate expectedUpdate = new ExpectedResultUpdate(
				UpdateKind.DELETION,
				null,
				1,
				2,
				-1);
		
		// A deletion takes only the old range; there is no new index to give.
		listUpdates.appendDeletionUpdate(expectedUpdate.fromOldIdx, expectedUpdate.toOldIdx);
		
		assertEquals("wrong number of list updates", 1, listUpdates.nbUpdates());
		
		// Deletions carry no items, so the total stays 0.
		assertEquals("received the wrong number of total items", 0, listUpdates.nbTotalItems());
	
		assertTrue("list of updates should have a first element", listUpdates.next());
		assertEquals("First update has the wrong kind.", listUpdates.getKind(), expectedUpdate.kind);
		// getItems must be null for a deletion, not an empty list.
		assertNull("First update has some items.", listUpdates.getItems());
		assertEquals("First update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate.fromOldIdx);
		assertEquals("First update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate.toOldIdx);
		assertEquals("First update has the wrong newIndex.", listUpdates.movedAtIndex(), expectedUpdate.newIdx);

		assertFalse("list of updates should have only one element.", listUpdates.next());
	}

	@Test
	public void testAppendDeletionUpdateNonOnEmptyList() {
		// Two deletions, 1..2 and 3..3. The second shows that a single-element range with from
		// equal to to is accepted.
		ExpectedResultUpdate expectedUpdate[] = {
				new ExpectedResultUpdate(
						UpdateKind.DELETION,
						null,
						1,
						2,
						-1),
				new ExpectedResultUpdate(
						UpdateKind.DELETION,
						null,
						3,
						3,
						-1)
		};

		listUpdates.appendDeletionUpdate(expectedUpdate[0].fromOldIdx, expectedUpdate[0].toOldIdx);
		listUpdates.appendDeletionUpdate(expectedUpdate[1].fromOldIdx, expectedUpdate[1].toOldIdx);

		assertEquals("wrong number of list updates", expectedUpdate.length, listUpdates.nbUpdates());
		
		// Both records are deletions, so the total is still 0.
		assertEquals("received the wrong number of total items", 0, listUpdates.nbTotalItems());
	
		assertTrue("list of updates should have a first element", listUpdates.next());
		assertEquals("First update has the wrong kind.", listUpdates.getKind(), expectedUpdate[0].kind);
		assertNull("First update has some items.", listUpdates.getItems());
		assertEquals("First update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate[0].fromOldIdx);
		assertEquals("First update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate[0].toOldIdx);
		assertEquals("First update has the wrong newIndex.", listUpdates.movedAtIndex(), expectedUpdate[0].newIdx);

		assertTrue("list of updates should have a second element", listUpdates.next());
		assertEquals("Second update has the wrong kind.", listUpdates.getKind(), expectedUpdate[1].kind);
		assertNull("Second update has some items.", listUpdates.getItems());
		assertEquals("Second update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate[1].fromOldIdx);
		assertEquals("Second update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate[1].toOldIdx);
		assertEquals("Second update has the wrong newIndex.", listUpdates.movedAtIndex(), expectedUpdate[1].newIdx);

		assertFalse("list of updates should have only one element.", listUpdates.next());
	}

	@Test
	public void testAppendUpdateUpdateOnEmptyList() {
		List<Object> addedItems = new ArrayList<Object>();
		for (int i = 0; i < 3; i++)
			addedItems.add(new Object());
		
		// Update of 3 items starting at old index 1. toOldIdx is expected to be 1 + 3 - 1 = 3, the
		// last old index the items cover. newIdx is 1.
		ExpectedResultUpdate expectedUpdate = new ExpectedResultUpdate(
				UpdateKind.UPDATE,
				addedItems,
				1,
				3,
				1);
		
		// A copy is passed again. Since no end index is given, the implementation has to derive
		// toOldIdx from the item count.
		listUpdates.appendUpdateUpdate(new ArrayList<Object>(addedItems), expectedUpdate.fromOldIdx, expectedUpdate.newIdx);
		
		assertEquals("wrong number of list updates", 1, listUpdates.nbUpdates());
		
		// Update items count toward the total just like additions: 3 here.
		assertEquals("received the wrong number of total items", addedItems.size(), listUpdates.nbTotalItems());

		assertTrue("list of updates should have a first element", listUpdates.next());
		assertEquals("First update has the wrong kind.", listUpdates.getKind(), expectedUpdate.kind);
		assertEquals("First update has the wrong number of items.", listUpdates.getItems().size(), expectedUpdate.items.size());
		for (int i = 0; i < expectedUpdate.items.size(); i++) {
			assertSame("First update has the wrong items [" + i + "]",
					listUpdates.getItems().get(i), expectedUpdate.items.get(i));
		}
		
		assertEquals("First update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate.fromOldIdx);
		assertEquals("First update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate.toOldIdx);
		assertEquals("First update has the wrong newIndex.", listUpdates.movedAtIndex(), expectedUpdate.newIdx);
		
		assertFalse("list of updates should have only one element.", listUpdates.next());
	}

	@Test
	public void testAppendUpdateUpdateOnNonEmptyList() {
		List<Object> addedItems1 = new ArrayList<Object>();
		for (int i = 0; i < 3; i++)
			addedItems1.add(new Object());
		
		List<Object> addedItems2 = new ArrayList<Object>();
		for (int i = 0; i < 2; i++)
			addedItems2.add(new Object());
		
		// Second update of 2 items at old index 2. toOldIdx is expected to be 2 + 2 - 1 = 3, and
		// newIdx is 2.
		ExpectedResultUpdate expectedUpdate[] = {
				new ExpectedResultUpdate(
						UpdateKind.UPDATE,
						addedItems1,
						1,
						3,
						1),
				new ExpectedResultUpdate(
						UpdateKind.UPDATE,
						addedItems2,
						2,
						3,
						2)
		};

		listUpdates.appendUpdateUpdate(addedItems1, expectedUpdate[0].fromOldIdx, expectedUpdate[0].newIdx);
		listUpdates.appendUpdateUpdate(addedItems2, expectedUpdate[1].fromOldIdx, expectedUpdate[1].newIdx);

		assertEquals("wrong number of list updates", expectedUpdate.length, listUpdates.nbUpdates());
		
		// Items from both updates add up: 3 + 2 = 5.
		assertEquals("received the wrong number of total items", addedItems1.size() + addedItems2.size(), listUpdates.nbTotalItems());
	
		assertTrue("list of updates should have a first element", listUpdates.next());
		assertEquals("First update has the wrong kind.", listUpdates.getKind(), expectedUpdate[0].kind);
		assertEquals("First update has the wrong number of items.", listUpdates.getItems().size(), expectedUpdate[0].items.size());
		for (int i = 0; i < expectedUpdate[0].items.size(); i++) {
			assertSame("First update has the wrong items [" + i + "]",
					listUpdates.getItems().get(i), expectedUpdate[0].items.get(i));
		}
		assertEquals("First update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate[0].fromOldIdx);
		assertEquals("First update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate[0].toOldIdx);
		assertEquals("First update has the wrong newIndex.", listUpdates.movedAtIndex(), expectedUpdate[0].newIdx);
		
		assertTrue("list of updates should have a second element", listUpdates.next());
		assertEquals("Second update has the wrong kind.", listUpdates.getKind(), expectedUpdate[1].kind);
		assertEquals("Second update has the wrong number of items.", listUpdates.getItems().size(), expectedUpdate[1].items.size());
		for (int i = 0; i < expectedUpdate[1].items.size(); i++) {
			assertSame("Second update has the wrong items [" + i + "]",
					listUpdates.getItems().get(i), expectedUpdate[1].items.get(i));
		}
		assertEquals("Second update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate[1].fromOldIdx);
		assertEquals("Second update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate[1].toOldIdx);
		assertEquals("Second update has the wrong newIndex.", listUpdates.movedAtIndex(), expectedUpdate[1].newIdx);
	
		assertFalse("list of updates should have only one element.", listUpdates.next());
	}

	@Test
	public void testAppendMoveUpdateOnEmptyList() {
		// Move of the old range 1..2 to index 3. A move carries no items.
		ExpectedResultUpdate expectedUpdate = new ExpectedResultUpdate(
				UpdateKind.MOVE,
				null,
				1,
				2,
				3);
		
		listUpdates.appendMoveUpdate(expectedUpdate.fromOldIdx, expectedUpdate.toOldIdx, expectedUpdate.newIdx);
		
		assertEquals("wrong number of list updates", 1, listUpdates.nbUpdates());
		
		// Moves carry no items, so the total is 0.
		assertEquals("received the wrong number of total items", 0, listUpdates.nbTotalItems());
	
		assertTrue("list of updates should have a first element", listUpdates.next());
		assertEquals("First update has the wrong kind.", listUpdates.getKind(), expectedUpdate.kind);
		assertNull("First update has some items.", listUpdates.getItems());
		assertEquals("First update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate.fromOldIdx);
		assertEquals("First update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate.toOldIdx);
		// movedAtIndex must return the destination passed as the third append argument.
		assertEquals("First update has the wrong movedAtIndex.", listUpdates.movedAtIndex(), expectedUpdate.newIdx);

		assertFalse("list of updates should have only one element.", listUpdates.next());
	}

	@Test
	public void testAppendMoveUpdateOnNonEmptyList() {
		// The second move sends range 3..4 back to index 1. Both records are expected unchanged
		// and in append order.
		ExpectedResultUpdate expectedUpdate[] = {
				new ExpectedResultUpdate(
						UpdateKind.MOVE,
						null,
						1,
						2,
						3),
				new ExpectedResultUpdate(
						UpdateKind.MOVE,
						null,
						3,
						4,
						1)
		};

		listUpdates.appendMoveUpdate(expectedUpdate[0].fromOldIdx, expectedUpdate[0].toOldIdx, expectedUpdate[0].newIdx);
		listUpdates.appendMoveUpdate(expectedUpdate[1].fromOldIdx, expectedUpdate[1].toOldIdx, expectedUpdate[1].newIdx);

		assertEquals("wrong number of list updates", expectedUpdate.length, listUpdates.nbUpdates());
		
		// Two moves still add no items, so the total remains 0.
		assertEquals("received the wrong number of total items", 0, listUpdates.nbTotalItems());
	
		assertTrue("list of updates should have a first element", listUpdates.next());
		assertEquals("First update has the wrong kind.", listUpdates.getKind(), expectedUpdate[0].kind);
		assertNull("First update has some items.", listUpdates.getItems());
		assertEquals("First update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate[0].fromOldIdx);
		assertEquals("First update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate[0].toOldIdx);
		assertEquals("First update has the wrong movedAtIndex.", listUpdates.movedAtIndex(), expectedUpdate[0].newIdx);

		assertTrue("list of updates should have a second element", listUpdates.next());
		assertEquals("Second update has the wrong kind.", listUpdates.getKind(), expectedUpdate[1].kind);
		assertNull("Second update has some items.", listUpdates.getItems());
		assertEquals("Second update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate[1].fromOldIdx);
		assertEquals("Second update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate[1].toOldIdx);
		assertEquals("Second update has the wrong movedAtIndex.", listUpdates.movedAtIndex(), expectedUpdate[1].newIdx);

		// Past the second move, next must report the end.
		assertFalse("list of updates should have only one element.", listUpdates.next());
	}
}
