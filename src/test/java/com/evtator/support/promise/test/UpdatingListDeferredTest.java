/*
 * Tests UpdatingListDeferred, which holds list changes (additions, deletions, updates and moves)
 * while it is pending and passes them to its promise together when sendCurrentUpdates is called.
 * Each test queues changes through the deferred and checks that the state is still PENDING and
 * that no trigger has reached the mock promise. It then flushes the changes and walks the returned
 * ListUpdates cursor with next(), comparing kind, items and indices with ExpectedResultUpdate
 * values. The mock promises and the deferred are inherited fields that setUp rebuilds, so the
 * inherited DefaultUpdatingDeferredTest cases also run against this deferred. Further tests check
 * that a DONE or FAILED deferred rejects changes with IllegalStateException, while a CANCELLED one
 * drops them without calling any trigger.
 */
package com.evtator.support.promise.test;

import com.evtator.support.promise.Deferred;
import com.evtator.support.promise.ListUpdates;
import com.evtator.support.promise.impl.DefaultPromise;
import com.evtator.support.promise.impl.DefaultUpdatingDeferred;
import com.evtator.support.promise.impl.UpdatingListDeferred;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UpdatingListDeferredTest extends DefaultUpdatingDeferredTest {
	/**
	 * Holds the values that one queued change is expected to report. Items stays null for
	 * deletions and moves, and newIdx is -1 for deletions, which matches what movedAtIndex is
	 * asserted to return for them.
	 */
	private class ExpectedResultUpdate {
		ListUpdates.UpdateKind kind;
		List<Object> items;
		/**
		 * fromOldIdx and toOldIdx are compared with getFromOldIndex and getToOldIndex, and newIdx
		 * with movedAtIndex. For additions and updates the tests pass only newIdx and fromOldIdx
		 * to the deferred, so toOldIdx is the value the deferred itself is expected to produce.
		 */
		int fromOldIdx, toOldIdx, newIdx;

		public ExpectedResultUpdate(ListUpdates.UpdateKind kind, List<Object> items, int fromOldIdx, int toOldIdx, int newIdx) {
			this.kind = kind;
			this.items = items;
			this.fromOldIdx = fromOldIdx;
			this.toOldIdx = toOldIdx;
			this.newIdx = newIdx;
		}
		
	}
	
	/**
	 * Raw cast of the inherited deferred field. It holds only while the UpdatingListDeferred built
	 * by setUp is in place; testDefaultConstructor replaces the field with a
	 * DefaultUpdatingDeferred and never calls this helper.
	 */
	private UpdatingListDeferred<Object, Object, Object> updatingListDeferred() {
		return (UpdatingListDeferred) deferred;
	}
	
	/**
	 * Reads back the updates object that the mock recorded for its triggerUpdate call. Only the
	 * element type in the cast is unchecked, so a list holding other element types would surface
	 * only when a test reads its items.
	 */
	@SuppressWarnings("unchecked")
	private ListUpdates<Object> getSentUpdates() {
		return (ListUpdates<Object>) mockPromiseUpdate.triggerUpdateWasCalledWithUpdates();
	}

	/**
	 * Overrides the inherited setUp so that every test, inherited ones included, runs against an
	 * UpdatingListDeferred. JUnit runs it before each test and it builds new mocks each time, so
	 * calls recorded in one test never carry into the next.
	 */
	@Before
	@Override
	public void setUp() {
		mockPromise = new MockPromiseObject();
		mockPromiseUpdate = new MockPromiseUpdateObject(mockPromise);
		// The deferred is built on the updating mock, and its constructor is expected to link the
		// mock back to it; testConstructorWithPromise checks that link in both directions.
		deferred = new UpdatingListDeferred(mockPromiseUpdate);
		// The plain mock can only be pointed at the deferred once the deferred exists, which is
		// why this step comes last.
		mockPromise.setDeferred(deferred);
	}

	/**
	 * Passes only if the deferred returns the updating mock itself as its promise and the mock
	 * reports this same deferred.
	 */
	@Test
	@Override
	public void testConstructorWithPromise() {
		Assert.assertSame("ListUpdatingDeferred did not link the DefaultPromise properly: Deferred.Promise is not correct.",
				mockPromiseUpdate, deferred.promise());
		Assert.assertSame("ListUpdatingDeferred did not link the DefaultPromise properly: Promise.Deferred is not correct.",
				deferred, mockPromiseUpdate.getDeferred());
	}

	/**
	 * Builds a DefaultUpdatingDeferred without a promise and checks that it creates its own
	 * promise, whose deferred field points back at this deferred.
	 */
	@Test
	@Override
	public void testDefaultConstructor() {
		deferred = new DefaultUpdatingDeferred<Object, Object, Object, Object>();
		Assert.assertNotNull("ListUpdatingDeferred should create a DefaultPromise", deferred.promise());
		try {
			// The link is read by reflection from the field that DefaultPromise declares.
			// setAccessible(true) lets the read succeed whatever the field's access modifier is,
			// and the earlier flag is restored afterwards.
			Field f = DefaultPromise.class.getDeclaredField("deferred");
			boolean wasAccessible = f.isAccessible();
			f.setAccessible(true);
			Assert.assertSame("ListUpdatingDeferred did not link the DefaultPromise properly: Promise.Deferred is not correct.",
					f.get(deferred.promise()), deferred);
			f.setAccessible(wasAccessible);
		} catch (Exception e) {
			Assert.fail("MockPromiseUpdateObject.getDeferred: could not fetch protected field 'deferred'. Further tests might fail. Raised "
					+ e);
		}
	}

	@Test
	public void testAddResultsThenSendCurrentUpdate() {
		// Three distinct Object instances let the later assertSame checks tell each item apart by
		// identity.
		List<Object> addedItems = new ArrayList<Object>();
		for (int i = 0; i < 3; i++)
			addedItems.add(new Object());

		// All three expected indices are 1, so this test passes regardless of which of addResults'
		// two index parameters stands for which.
		ExpectedResultUpdate expectedUpdate = new ExpectedResultUpdate(ListUpdates.UpdateKind.ADDITION, addedItems, 1, 1, 1);
		// A copy is passed, so the list the deferred receives is a different object from the
		// expected list the test compares against.
		updatingListDeferred().addResults(new ArrayList<Object>(expectedUpdate.items),
				expectedUpdate.newIdx, expectedUpdate.fromOldIdx);
		
		// Queuing a change must neither move the deferred out of PENDING nor reach the promise;
		// changes are delivered only by sendCurrentUpdates.
		Assert.assertEquals("deferred.getState returned wrong value after adding update (state was modified)",
				Deferred.State.PENDING, deferred.getState());
		
		Assert.assertFalse("triggerDone, Update, Fail or Progress were called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerFailWasCalled() || mockPromiseUpdate.triggerProgressWasCalled());
				
		// Flushes the queued change to the promise, which is expected to arrive through a single
		// triggerUpdate call.
		updatingListDeferred().sendCurrentUpdates();
		
		Assert.assertEquals("deferred.getState returned wrong value after sending updates (state was modified)",
				Deferred.State.PENDING, deferred.getState());

		Assert.assertTrue("triggerUpdate was not called on the promise",
									mockPromiseUpdate.triggerUpdateWasCalled());
		
		ListUpdates<Object> listUpdates = getSentUpdates();
		
		Assert.assertNotNull("triggerUpdate was called with NULL updates", listUpdates);
		
		// One queued change gives one update, and nbTotalItems counts the items it carries, here
		// 3.
		Assert.assertEquals("wrong number of list updates", 1, listUpdates.nbUpdates());
		Assert.assertEquals("received the wrong number of total items", addedItems.size(), listUpdates.nbTotalItems());

		// next() moves the cursor onto the first update, and the getters below are read only after
		// it returns true.
		Assert.assertTrue("list of updates should have a first element", listUpdates.next());
		
		Assert.assertEquals("First update has the wrong kind.", listUpdates.getKind(), expectedUpdate.kind);
		Assert.assertEquals("First update has the wrong number of items.", listUpdates.getItems().size(), expectedUpdate.items.size());
		for (int i = 0; i < expectedUpdate.items.size(); i++)
			Assert.assertSame("First update has the wrong items [" + i + "]", listUpdates.getItems().get(i), expectedUpdate.items.get(i));
		Assert.assertEquals("First update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate.fromOldIdx);
		Assert.assertEquals("First update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate.toOldIdx);
		Assert.assertEquals("First update has the wrong newIndex.", listUpdates.movedAtIndex(), expectedUpdate.newIdx);

		// A second next() returning false shows the batch ended after one update.
		Assert.assertFalse("list of updates should have only one element.", listUpdates.next());
	}

	@Test(expected = IllegalStateException.class)
	public void testAddResultsWhenDeferredIsDone() {
		// finished(null) puts the deferred in DONE. The reset below clears whatever that call
		// recorded on the mock, so the later check covers only the addResults call.
		deferred.finished(null);
		
		Assert.assertEquals("deferred.getState returned wrong value after a finished", Deferred.State.DONE, deferred.getState());

		mockPromiseUpdate.reset();
		try {
			// The arguments are null and zero. The test passes only if IllegalStateException
			// escapes this call, which JUnit checks through the expected attribute.
			updatingListDeferred().addResults(null, 0, 0);
		} finally {
			Assert.assertFalse("one of triggerDone/Fail/Progress/Update was called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerProgressWasCalled() || mockPromiseUpdate.triggerFailWasCalled());
		}
	}

	@Test(expected = IllegalStateException.class)
	public void testAddResultsWhenDeferredHasFailed() {
		// Same as the DONE case, but reached through failed(null); addResults must still throw
		// without reaching the promise.
		deferred.failed(null);
		
		Assert.assertEquals("deferred.getState returned wrong value after a failed", Deferred.State.FAILED, deferred.getState());

		mockPromiseUpdate.reset();
		try {
			updatingListDeferred().addResults(null, 0, 0);
		} finally {
			Assert.assertFalse("one of triggerDone/Fail/Progress/Update was called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerProgressWasCalled() || mockPromiseUpdate.triggerFailWasCalled());
		}
	}

	/**
	 * A cancelled deferred is expected to accept addResults without throwing and to send nothing,
	 * unlike a DONE or FAILED one.
	 */
	@Test
	public void testAddResultsWhenDeferredWasCancelled() {
		// The cancel starts on the promise side through userCancel, and the deferred must then
		// report CANCELLED.
		mockPromiseUpdate.userCancel();
		
		Assert.assertEquals("deferred.getState returned wrong value after a userCancel", Deferred.State.CANCELLED, deferred.getState());

		mockPromiseUpdate.reset();
		// Called outside any try block, so any exception thrown here fails the test.
		updatingListDeferred().addResults(null, 0, 0);

		Assert.assertFalse("one of triggerDone/Fail/Progress/Update was called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerProgressWasCalled() || mockPromiseUpdate.triggerFailWasCalled());
	}

	@Test
	public void testDeleteResultsThenSendCurrentUpdate() {
		// A deletion carries no items and must report movedAtIndex -1. Its old range, 1 to 2, is
		// passed unchanged.
		ExpectedResultUpdate expectedUpdate = new ExpectedResultUpdate(ListUpdates.UpdateKind.DELETION, null, 1, 2, -1);
		updatingListDeferred().deleteResults(expectedUpdate.fromOldIdx, expectedUpdate.toOldIdx);
	
		Assert.assertEquals("deferred.getState returned wrong value after adding update (state was modified)", 
								Deferred.State.PENDING, deferred.getState());
		
		Assert.assertFalse("triggerDone, Update, Fail or Progress were called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerFailWasCalled() || mockPromiseUpdate.triggerProgressWasCalled());
				
		updatingListDeferred().sendCurrentUpdates();

		Assert.assertEquals("deferred.getState returned wrong value after sending updates (state was modified)",
				Deferred.State.PENDING, deferred.getState());

		Assert.assertTrue("triggerUpdate was not called on the promise",
									mockPromiseUpdate.triggerUpdateWasCalled());
		
		ListUpdates<Object> listUpdates = getSentUpdates();
		
		Assert.assertNotNull("triggerUpdate was called with NULL updates", listUpdates);
		
		Assert.assertEquals("wrong number of list updates", 1, listUpdates.nbUpdates());
		// A deletion adds 0 to nbTotalItems because it carries no items.
		Assert.assertEquals("received the wrong number of total items", 0, listUpdates.nbTotalItems());

		Assert.assertTrue("list of updates should have a first element", listUpdates.next());
		
		Assert.assertEquals("First update has the wrong kind.", listUpdates.getKind(), expectedUpdate.kind);
		Assert.assertNull("First update has some items.", listUpdates.getItems());
		Assert.assertEquals("First update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate.fromOldIdx);
		Assert.assertEquals("First update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate.toOldIdx);
		Assert.assertEquals("First update has the wrong newIndex.", listUpdates.movedAtIndex(), expectedUpdate.newIdx);
		
		Assert.assertFalse("list of updates should have only one element.", listUpdates.next());
	}

	/**
	 * Mirrors the addResults DONE case: deleteResults must throw IllegalStateException and trigger
	 * nothing.
	 */
	@Test(expected = IllegalStateException.class)
	public void testDeleteResultsWhenDeferredIsDone() {
		deferred.finished(null);
		
		Assert.assertEquals("deferred.getState returned wrong value after a finished", Deferred.State.DONE, deferred.getState());

		mockPromiseUpdate.reset();
		try {
			updatingListDeferred().deleteResults(0, 0);
		} finally {
			Assert.assertFalse("one of triggerDone/Fail/Progress/Update was called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerProgressWasCalled() || mockPromiseUpdate.triggerFailWasCalled());
		}
	}

	/**
	 * Mirrors the FAILED case for deleteResults.
	 */
	@Test(expected = IllegalStateException.class)
	public void testDeleteResultsWhenDeferredHasFailed() {
		deferred.failed(null);
		
		Assert.assertEquals("deferred.getState returned wrong value after a failed", Deferred.State.FAILED, deferred.getState());

		mockPromiseUpdate.reset();
		try {
			updatingListDeferred().deleteResults(0, 0);
		} finally {
			Assert.assertFalse("one of triggerDone/Fail/Progress/Update was called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerProgressWasCalled() || mockPromiseUpdate.triggerFailWasCalled());
		}
	}

	/**
	 * Mirrors the CANCELLED case: deleteResults returns normally and nothing reaches the promise.
	 */
	@Test
	public void testDeleteResultsWhenDeferredWasCancelled() {
		mockPromiseUpdate.userCancel();
		
		Assert.assertEquals("deferred.getState returned wrong value after a userCancel", Deferred.State.CANCELLED, deferred.getState());

		mockPromiseUpdate.reset();
		updatingListDeferred().deleteResults(0, 0);

		Assert.assertFalse("one of triggerDone/Fail/Progress/Update was called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerProgressWasCalled() || mockPromiseUpdate.triggerFailWasCalled());
	}

	@Test
	public void testUpdateResultsThenSendCurrentUpdate() {
		List<Object> addedItems = new ArrayList<Object>();
		for (int i = 0; i < 3; i++)
			addedItems.add(new Object());

		// The value 3 is never passed to updateResults. It is the end of the old range that the
		// deferred is expected to report for three items starting at old index 1, which matches 1
		// + 3 - 1 = 3.
		ExpectedResultUpdate expectedUpdate = new ExpectedResultUpdate(ListUpdates.UpdateKind.UPDATE, addedItems, 1, 3, 1);
		// Same argument order as addResults: the copied list, then newIdx, then fromOldIdx, both 1
		// here.
		updatingListDeferred().updateResults(new ArrayList<Object>(expectedUpdate.items),
				expectedUpdate.newIdx, expectedUpdate.fromOldIdx);
		
		Assert.assertEquals("deferred.getState returned wrong value after adding update (state was modified)",
				Deferred.State.PENDING, deferred.getState());
		
		Assert.assertFalse("triggerDone, Update, Fail or Progress were called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerFailWasCalled() || mockPromiseUpdate.triggerProgressWasCalled());
				
		updatingListDeferred().sendCurrentUpdates();
		
		Assert.assertEquals("deferred.getState returned wrong value after sending updates (state was modified)",
				Deferred.State.PENDING, deferred.getState());

		Assert.assertTrue("triggerUpdate was not called on the promise",
									mockPromiseUpdate.triggerUpdateWasCalled());
		
		ListUpdates<Object> listUpdates = getSentUpdates();
		
		Assert.assertNotNull("triggerUpdate was called with NULL updates", listUpdates);
		
		Assert.assertEquals("wrong number of list updates", 1, listUpdates.nbUpdates());
		// Update items also count toward nbTotalItems, so the total here is 3.
		Assert.assertEquals("received the wrong number of total items", addedItems.size(), listUpdates.nbTotalItems());

		Assert.assertTrue("list of updates should have a first element", listUpdates.next());
		
		Assert.assertEquals("First update has the wrong kind.", listUpdates.getKind(), expectedUpdate.kind);
		Assert.assertEquals("First update has the wrong number of items.", listUpdates.getItems().size(), expectedUpdate.items.size());
		
		for (int i = 0; i < expectedUpdate.items.size(); i++)
			Assert.assertSame("First update has the wrong items [" + i + "]", listUpdates.getItems().get(i), expectedUpdate.items.get(i));
		
		Assert.assertEquals("First update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate.fromOldIdx);
		Assert.assertEquals("First update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate.toOldIdx);
		Assert.assertEquals("First update has the wrong newIndex.", listUpdates.movedAtIndex(), expectedUpdate.newIdx);

		Assert.assertFalse("list of updates should have only one element.", listUpdates.next());
	}

	/**
	 * Mirrors the DONE case for updateResults.
	 */
	@Test(expected = IllegalStateException.class)
	public void testUpdateResultsWhenDeferredIsDone() {
		deferred.finished(null);
		
		Assert.assertEquals("deferred.getState returned wrong value after a finished", Deferred.State.DONE, deferred.getState());

		mockPromiseUpdate.reset();
		try {
			updatingListDeferred().updateResults(null, 0, 0);
		} finally {
			Assert.assertFalse("one of triggerDone/Fail/Progress/Update was called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerProgressWasCalled() || mockPromiseUpdate.triggerFailWasCalled());
		}
	}

	/**
	 * Mirrors the FAILED case for updateResults.
	 */
	@Test(expected = IllegalStateException.class)
	public void testUpdateResultsWhenDeferredHasFailed() {
		deferred.failed(null);
		
		Assert.assertEquals("deferred.getState returned wrong value after a failed", Deferred.State.FAILED, deferred.getState());

		mockPromiseUpdate.reset();
		try {
			updatingListDeferred().updateResults(null, 0, 0);
		} finally {
			Assert.assertFalse("one of triggerDone/Fail/Progress/Update was called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerProgressWasCalled() || mockPromiseUpdate.triggerFailWasCalled());
		}
	}

	/**
	 * Mirrors the CANCELLED case for updateResults: no exception and no trigger.
	 */
	@Test
	public void testUpdateResultsWhenDeferredWasCancelled() {
		mockPromiseUpdate.userCancel();
		
		Assert.assertEquals("deferred.getState returned wrong value after a userCancel", Deferred.State.CANCELLED, deferred.getState());

		mockPromiseUpdate.reset();
		updatingListDeferred().updateResults(null, 0, 0);

		Assert.assertFalse("one of triggerDone/Fail/Progress/Update was called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerProgressWasCalled() || mockPromiseUpdate.triggerFailWasCalled());
	}

	@Test
	public void testMoveResultsThenSendCurrentUpdate() {
		// A move carries no items. Its indices 1, 2 and 3 are all different, so each getter is
		// checked against its own value.
		ExpectedResultUpdate expectedUpdate = new ExpectedResultUpdate(ListUpdates.UpdateKind.MOVE, null, 1, 2, 3);
		// moveResults takes the old range first and the target index last, and movedAtIndex must
		// return that target.
		updatingListDeferred().moveResults(expectedUpdate.fromOldIdx, expectedUpdate.toOldIdx, expectedUpdate.newIdx);
	
		Assert.assertEquals("deferred.getState returned wrong value after adding update (state was modified)", 
								Deferred.State.PENDING, deferred.getState());
		
		Assert.assertFalse("triggerDone, Update, Fail or Progress were called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerFailWasCalled() || mockPromiseUpdate.triggerProgressWasCalled());
				
		updatingListDeferred().sendCurrentUpdates();

		Assert.assertEquals("deferred.getState returned wrong value after sending updates (state was modified)",
				Deferred.State.PENDING, deferred.getState());

		Assert.assertTrue("triggerUpdate was not called on the promise",
									mockPromiseUpdate.triggerUpdateWasCalled());
		
		ListUpdates<Object> listUpdates = getSentUpdates();
		
		Assert.assertNotNull("triggerUpdate was called with NULL updates", listUpdates);
		
		Assert.assertEquals("wrong number of list updates", 1, listUpdates.nbUpdates());
		// A move, like a deletion, adds 0 to nbTotalItems.
		Assert.assertEquals("received the wrong number of total items", 0, listUpdates.nbTotalItems());

		Assert.assertTrue("list of updates should have a first element", listUpdates.next());
		
		Assert.assertEquals("First update has the wrong kind.", listUpdates.getKind(), expectedUpdate.kind);
		Assert.assertNull("First update has some items.", listUpdates.getItems());
		Assert.assertEquals("First update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate.fromOldIdx);
		Assert.assertEquals("First update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate.toOldIdx);
		Assert.assertEquals("First update has the wrong movedAtIndex.", listUpdates.movedAtIndex(), expectedUpdate.newIdx);
		
		Assert.assertFalse("list of updates should have only one element.", listUpdates.next());
	}

	/**
	 * Mirrors the DONE case for moveResults.
	 */
	@Test(expected = IllegalStateException.class)
	public void testMoveResultsWhenDeferredIsDone() {
		deferred.finished(null);
		
		Assert.assertEquals("deferred.getState returned wrong value after a finished", Deferred.State.DONE, deferred.getState());

		mockPromiseUpdate.reset();
		try {
			updatingListDeferred().moveResults(0, 0, 0);
		} finally {
			Assert.assertFalse("one of triggerDone/Fail/Progress/Update was called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerProgressWasCalled() || mockPromiseUpdate.triggerFailWasCalled());
		}
	}

	/**
	 * Mirrors the FAILED case for moveResults.
	 */
	@Test(expected = IllegalStateException.class)
	public void testMoveResultsWhenDeferredHasFailed() {
		deferred.failed(null);
		
		Assert.assertEquals("deferred.getState returned wrong value after a failed", Deferred.State.FAILED, deferred.getState());

		mockPromiseUpdate.reset();
		try {
			updatingListDeferred().moveResults(0, 0, 0);
		} finally {
			Assert.assertFalse("one of triggerDone/Fail/Progress/Update was called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerProgressWasCalled() || mockPromiseUpdate.triggerFailWasCalled());
		}
	}

	/**
	 * Mirrors the CANCELLED case for moveResults.
	 */
	@Test
	public void testMoveResultsWhenDeferredWasCancelled() {
		mockPromiseUpdate.userCancel();
		
		Assert.assertEquals("deferred.getState returned wrong value after a userCancel", Deferred.State.CANCELLED, deferred.getState());

		mockPromiseUpdate.reset();
		updatingListDeferred().moveResults(0, 0, 0);

		Assert.assertFalse("one of triggerDone/Fail/Progress/Update was called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerProgressWasCalled() || mockPromiseUpdate.triggerFailWasCalled());
	}

	@Test
	public void testAddAndDeleteUpdateThenSendCurrentUpdate() {
		List<Object> addedItems = new ArrayList<Object>();
		for (int i = 0; i < 3; i++)
			addedItems.add(new Object());

		// The array order is the order in which the changes are queued and the order in which the
		// cursor must return them.
		ExpectedResultUpdate[] expectedUpdate = {
				new ExpectedResultUpdate(ListUpdates.UpdateKind.ADDITION, addedItems, 1, 1, 1),
				new ExpectedResultUpdate(ListUpdates.UpdateKind.DELETION, null, 2, 3, -1)
		};
		updatingListDeferred().addResults(new ArrayList<Object>(expectedUpdate[0].items),
				expectedUpdate[0].newIdx, expectedUpdate[0].fromOldIdx);

		Assert.assertEquals("deferred.getState returned wrong value after adding 1st update (state was modified)",
				Deferred.State.PENDING, deferred.getState());
		
		Assert.assertFalse("triggerDone, Update, Fail or Progress were called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerFailWasCalled() || mockPromiseUpdate.triggerProgressWasCalled());
				

		// The deletion's range, 2 to 3, is expected back exactly as given, not shifted by the
		// three items added before it.
		updatingListDeferred().deleteResults(expectedUpdate[1].fromOldIdx, expectedUpdate[1].toOldIdx);
		
		Assert.assertEquals("deferred.getState returned wrong value after adding 2nd update (state was modified)",
				Deferred.State.PENDING, deferred.getState());
	
		Assert.assertFalse("triggerDone, Update, Fail or Progress were called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerFailWasCalled() || mockPromiseUpdate.triggerProgressWasCalled());
				
		// One flush must deliver both queued changes in a single batch.
		updatingListDeferred().sendCurrentUpdates();
		
		Assert.assertEquals("deferred.getState returned wrong value after sending updates (state was modified)",
				Deferred.State.PENDING, deferred.getState());

		Assert.assertTrue("triggerUpdate was not called on the promise",
									mockPromiseUpdate.triggerUpdateWasCalled());
		
		ListUpdates<Object> listUpdates = getSentUpdates();
		
		Assert.assertNotNull("triggerUpdate was called with NULL updates", listUpdates);
		
		Assert.assertEquals("wrong number of list updates", expectedUpdate.length, listUpdates.nbUpdates());
		// The total is 3 + 0: the addition's three items plus none from the deletion.
		Assert.assertEquals("received the wrong number of total items", addedItems.size(), listUpdates.nbTotalItems());

		Assert.assertTrue("list of updates should have a first element", listUpdates.next());
		
		Assert.assertEquals("First update has the wrong kind.", listUpdates.getKind(), expectedUpdate[0].kind);
		Assert.assertEquals("First update has the wrong number of items.", listUpdates.getItems().size(), expectedUpdate[0].items.size());
		for (int i = 0; i < expectedUpdate[0].items.size(); i++)
			Assert.assertSame("First update has the wrong items [" + i + "]", listUpdates.getItems().get(i), expectedUpdate[0].items.get(i));
		Assert.assertEquals("First update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate[0].fromOldIdx);
		Assert.assertEquals("First update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate[0].toOldIdx);
		Assert.assertEquals("First update has the wrong newIndex.", listUpdates.movedAtIndex(), expectedUpdate[0].newIdx);
		
		// The second next() must land on the deletion, keeping the order in which the changes were
		// queued.
		Assert.assertTrue("list of updates should have a second element", listUpdates.next());

		Assert.assertEquals("Second update has the wrong kind.", listUpdates.getKind(), expectedUpdate[1].kind);
		Assert.assertNull("Second update has some items.", listUpdates.getItems());
		Assert.assertEquals("Second update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate[1].fromOldIdx);
		Assert.assertEquals("Second update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate[1].toOldIdx);
		Assert.assertEquals("Second update has the wrong newIndex.", listUpdates.movedAtIndex(), expectedUpdate[1].newIdx);

		Assert.assertFalse("list of updates should have only two elements.", listUpdates.next());
	}

	@Test
	public void testSendCurrentUpdatesClearsSentUpdates() {
		// First round: a single move is queued and flushed, then checked as in
		// testMoveResultsThenSendCurrentUpdate.
		ExpectedResultUpdate expectedUpdate = new ExpectedResultUpdate(ListUpdates.UpdateKind.MOVE, null, 1, 2, 3);
		updatingListDeferred().moveResults(expectedUpdate.fromOldIdx, expectedUpdate.toOldIdx, expectedUpdate.newIdx);

		Assert.assertEquals("deferred.getState returned wrong value after adding update (state was modified)",
				Deferred.State.PENDING, deferred.getState());

		Assert.assertFalse("triggerDone, Update, Fail or Progress were called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerFailWasCalled() || mockPromiseUpdate.triggerProgressWasCalled());

		updatingListDeferred().sendCurrentUpdates();

		Assert.assertEquals("deferred.getState returned wrong value after sending updates (state was modified)",
				Deferred.State.PENDING, deferred.getState());

		Assert.assertTrue("triggerUpdate was not called on the promise",
				 mockPromiseUpdate.triggerUpdateWasCalled());

		ListUpdates<Object> listUpdates = getSentUpdates();

		Assert.assertNotNull("triggerUpdate was called with NULL updates", listUpdates);

		Assert.assertEquals("wrong number of list updates", 1, listUpdates.nbUpdates());
		Assert.assertEquals("received the wrong number of total items", 0, listUpdates.nbTotalItems());

		Assert.assertTrue("list of updates should have a first element", listUpdates.next());

		Assert.assertEquals("First update has the wrong kind.", listUpdates.getKind(), expectedUpdate.kind);
		Assert.assertNull("First update has some items.", listUpdates.getItems());
		Assert.assertEquals("First update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate.fromOldIdx);
		Assert.assertEquals("First update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate.toOldIdx);
		Assert.assertEquals("First update has the wrong movedAtIndex.", listUpdates.movedAtIndex(), expectedUpdate.newIdx);

		Assert.assertFalse("list of updates should have only one element.", listUpdates.next());
		// Clears the recorded triggerUpdate, so triggerUpdateWasCalled and getSentUpdates in the
		// second round reflect only the second flush.
		mockPromiseUpdate.reset();

		// The second round queues only a deletion.
		expectedUpdate = new ExpectedResultUpdate(ListUpdates.UpdateKind.DELETION, null, 1, 2, -1);
		updatingListDeferred().deleteResults(expectedUpdate.fromOldIdx, expectedUpdate.toOldIdx);

		Assert.assertEquals("deferred.getState returned wrong value after adding update (state was modified)",
				Deferred.State.PENDING, deferred.getState());

		Assert.assertFalse("triggerDone, Update, Fail or Progress were called",
				     mockPromiseUpdate.triggerDoneWasCalled() || mockPromiseUpdate.triggerUpdateWasCalled()
				  || mockPromiseUpdate.triggerFailWasCalled() || mockPromiseUpdate.triggerProgressWasCalled());

		updatingListDeferred().sendCurrentUpdates();

		Assert.assertEquals("deferred.getState returned wrong value after sending updates (state was modified)",
				Deferred.State.PENDING, deferred.getState());

		Assert.assertTrue("triggerUpdate was not called on the promise",
				 mockPromiseUpdate.triggerUpdateWasCalled());

		listUpdates = getSentUpdates();

		Assert.assertNotNull("triggerUpdate was called with NULL updates", listUpdates);

		// A count of 1 proves the move flushed in the first round was not sent again; a batch
		// still holding it would report 2.
		Assert.assertEquals("wrong number of list updates", 1, listUpdates.nbUpdates());
		Assert.assertEquals("received the wrong number of total items", 0, listUpdates.nbTotalItems());

		Assert.assertTrue("list of updates should have a first element", listUpdates.next());

		Assert.assertEquals("First update has the wrong kind.", listUpdates.getKind(), expectedUpdate.kind);
		Assert.assertNull("First update has some items.", listUpdates.getItems());
		Assert.assertEquals("First update has the wrong fromOldIdx.", listUpdates.getFromOldIndex(), expectedUpdate.fromOldIdx);
		Assert.assertEquals("First update has the wrong toOldIdx.", listUpdates.getToOldIndex(), expectedUpdate.toOldIdx);
		Assert.assertEquals("First update has the wrong movedAtIndex.", listUpdates.movedAtIndex(), expectedUpdate.newIdx);

		// The cursor ending after the deletion confirms the second batch holds only changes queued
		// since the last flush.
		Assert.assertFalse("list of updates should have only one element.", listUpdates.next());
	}

}
