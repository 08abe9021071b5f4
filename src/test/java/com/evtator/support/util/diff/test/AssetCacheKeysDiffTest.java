/*
 * Tests AssetCacheKeysDiff.diff, which takes the document IDs and CCNs of an old and a new key
 * list as parallel arrays and returns a ListUpdates cursor of edits. The lists oldList and
 * newList, the array extractors getDocIDs and getCCNs, the ExpectedResultUpdate holder and
 * applyUpdates are inherited from the superclass. Each test builds or trims the two lists, diffs
 * them, may walk the cursor checking every update against an expected table, then resets it,
 * applies the updates to oldList and requires oldList to equal newList by id and ccn. Input
 * checks, large random lists and deletion cases are covered.
 */
package com.evtator.support.util.diff.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.promise.ListUpdates;
import com.evtator.support.promise.ListUpdates.UpdateKind;
import com.evtator.support.util.diff.AssetCacheKeysDiff;

import java.util.ArrayList;

import org.junit.Test;

/**
 * Shares oldList and newList with the superclass, so tests that do not reassign them start from
 * whatever state the superclass prepares for each test.
 */
public class AssetCacheKeysDiffTest extends AbstractAssetCacheKeysDiffTest
{
    @Test
    public void testBothListAreEmpty()
    {
        // Both sides empty and each ID array matches its CCN array in length, so no validation
        // error is expected and the cursor must hold nothing.
        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(new long[0], new int[0], new long[0], new int[0]);
        // The first call to next() must return false; any update at all fails the test.
        assertFalse("diff returned some updates", updates.next());
    }

    @Test(expected = IllegalArgumentException.class)
    public void testOldDocIDCCNNotSameLength()
    {
        // Only the old side is inconsistent, with 1 ID against 2 CCNs, while the new side is empty
        // but matched, so the exception must come from the old-side length check.
        AssetCacheKeysDiff.diff(new long[1], new int[2], new long[0], new int[0]);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testNewDocIDCCNNotSameLength()
    {
        // Mirror of the previous case: the old side is matched and empty, and the new side has 1
        // ID against 2 CCNs.
        AssetCacheKeysDiff.diff(new long[0], new int[0], new long[1], new int[2]);
    }

    @Test
    public void testBigArraysOldBigger() throws InterruptedException
    {
        // Fresh lists replace the inherited ones so that only the keys added below take part in
        // the diff.
        oldList = new ArrayList<AssetCacheKey>();
        newList = new ArrayList<AssetCacheKey>();

        int max = 50 * 1000;

        // simulate two update lists
        for (int i = 0; i < max; i++)
        {
            // The old list holds 50,000 keys with ids 0 to 49,999 in ascending order.
            oldList.add(new AssetCacheKey(i));
        }
        for (int i = 0; i < 10; i++)
        {
            // Ten ids drawn at random from 0 to 49,999; duplicates are possible and the order is
            // random, so the diff must cope with both and the test is not repeatable run to run.
            newList.add(new AssetCacheKey((int) (Math.random() * max)));
        }

        // IDs and CCNs are passed as separate parallel arrays, so each getDocIDs and getCCNs pair
        // must describe the same list in the same order.
        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList),
                getDocIDs(newList), getCCNs(newList));
        assertNotNull(updates);

        // No expected table is checked here; correctness is judged only by whether replaying the
        // updates turns oldList into newList.
        applyUpdates(updates);

        // Equal size is checked first so the element loop below cannot read past the end of
        // oldList.
        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++)
        {
            // Both id and ccn are compared, since two keys with the same id but a different ccn
            // must still count as a mismatch.
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testBigArraysNewBigger() throws InterruptedException
    {
        oldList = new ArrayList<AssetCacheKey>();
        newList = new ArrayList<AssetCacheKey>();

        int max = 50 * 1000;

        // simulate two update lists
        for (int i = 0; i < 10; i++)
        {
            // Only ten old keys, ids 0 to 9, so most of the new list has to be produced by
            // insertions.
            oldList.add(new AssetCacheKey(i));
        }
        for (int i = 0; i < max; i++)
        {
            // 50,000 random ids in 0 to 49,999, so many values repeat and the diff is stressed
            // with duplicate keys on the new side.
            newList.add(new AssetCacheKey((int) (Math.random() * max)));
        }

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList),
                getDocIDs(newList), getCCNs(newList));
        assertNotNull(updates);

        applyUpdates(updates);

        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++)
        {
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testBigArraysBothBigger() throws InterruptedException
    {
        oldList = new ArrayList<AssetCacheKey>();
        newList = new ArrayList<AssetCacheKey>();

        int max = 50 * 1000;

        // simulate two update lists
        for (int i = 0; i < max; i++)
        {
            // Random ids up to 1000 * 50,000 = 50,000,000, which still fits in an int, so the two
            // 50,000-key lists rarely share ids and the diff is made up mostly of replacements.
            oldList.add(new AssetCacheKey((int) (Math.random() * 1000 * max)));
        }
        for (int i = 0; i < max; i++)
        {
            newList.add(new AssetCacheKey((int) (Math.random() * 1000 * max)));
        }

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList),
                getDocIDs(newList), getCCNs(newList));
        assertNotNull(updates);

        applyUpdates(updates);

        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++)
        {
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    ////////////////////////////////////////////////////////////////////
    //
    // DELETION TESTS
    //
    ////////////////////////////////////////////////////////////////////

    @Test
    public void testDELETIONOnListWithSingleElement()
    {

        // Each entry gives kind, items, first old index, last old index and new index, with -1 as
        // the new index for deletions.
        @SuppressWarnings("unchecked")
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {

        new ExpectedResultUpdate(UpdateKind.DELETION, null, 0, 0, -1)

        };

        // One key on the old side and an empty new side, so the whole old list, index 0 to 0, must
        // be reported as one deletion.
        oldList = new ArrayList<AssetCacheKey>();
        newList = new ArrayList<AssetCacheKey>();

        // The long constructor of AssetCacheKey is used here, while the large-list tests use the
        // int one.
        oldList.add(new AssetCacheKey(1L));

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList),
                getDocIDs(newList), getCCNs(newList));

        // Counts the updates seen, to compare against both the expected table length and the
        // cursor's own count.
        int nbUpdates = 0;
        // next() is evaluated before the bound check, so if the diff yields more updates than
        // expected the loop stops anyway and the surplus is caught by the accessor count below.
        while (updates.next() && nbUpdates < expectedUpdate.length)
        {
            assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind,
                    updates.getKind());
            // Old indices form an inclusive range, so a single-element deletion has the same from
            // and to index.
            assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct",
                    expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct",
                    expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
            // For a deletion, movedAtIndex and newIndex are both expected to equal the table's new
            // index of -1.
            assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx,
                    updates.movedAtIndex());
            assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx,
                    updates.newIndex());

            // A null expected item list means the update must carry no items at all, as is the
            // case for deletions.
            if (expectedUpdate[nbUpdates].items == null)
            {
                assertNull("items should be null for update " + nbUpdates, updates.getItems());
            }
            else
            {
                // The size is compared before the loop so a shorter actual list fails with a clear
                // message rather than an index error.
                assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(),
                        updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); i++)
                {
                    assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID",
                            expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                    assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn",
                            expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }

            nbUpdates++;
        }

        // Deletions add no items to the new list, so the total item count reported by the cursor
        // must be 0.
        assertEquals("received the wrong number of total items (from accessor)", 0, updates.nbTotalItems());
        // The loop above is capped at the table length, so only this accessor check detects a diff
        // that produced extra updates.
        assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

        // The checking loop has already advanced the cursor, so it is rewound before applyUpdates
        // consumes the same updates again.
        updates.reset();

        // apply updates to source list and compare
        applyUpdates(updates);

        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++)
        {
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testDELETIONSingleDeletion()
    {

        @SuppressWarnings("unchecked")
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {

        new ExpectedResultUpdate(UpdateKind.DELETION, null, 2, 2, -1)

        };

        // Relies on the inherited lists starting with equal contents, so removing index 2 from the
        // new list should yield one deletion of old index 2.
        newList.remove(2);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList),
                getDocIDs(newList), getCCNs(newList));

        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length)
        {
            assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind,
                    updates.getKind());
            assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct",
                    expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct",
                    expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
            assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx,
                    updates.movedAtIndex());
            assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx,
                    updates.newIndex());

            if (expectedUpdate[nbUpdates].items == null)
            {
                assertNull("items should be null for update " + nbUpdates, updates.getItems());
            }
            else
            {
                assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(),
                        updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); i++)
                {
                    assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID",
                            expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                    assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn",
                            expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }

            nbUpdates++;
        }

        assertEquals("received the wrong number of total items (from accessor)", 0, updates.nbTotalItems());
        assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

        updates.reset();

        // apply updates to source list and compare
        applyUpdates(updates);

        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++)
        {
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testDELETIONRangeDeletion()
    {

        // Expected as one range deletion from old index 2 to 4 rather than three single deletions.
        @SuppressWarnings("unchecked")
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {

        new ExpectedResultUpdate(UpdateKind.DELETION, null, 2, 4, -1)

        };

        // Each remove(2) takes the element that has shifted down into index 2, so the three calls
        // drop original elements 2, 3 and 4.
        newList.remove(2);
        newList.remove(2);
        newList.remove(2);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList),
                getDocIDs(newList), getCCNs(newList));

        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length)
        {
            assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind,
                    updates.getKind());
            assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct",
                    expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct",
                    expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
            assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx,
                    updates.movedAtIndex());
            assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx,
                    updates.newIndex());

            if (expectedUpdate[nbUpdates].items == null)
            {
                assertNull("items should be null for update " + nbUpdates, updates.getItems());
            }
            else
            {
                assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(),
                        updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); i++)
                {
                    assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID",
                            expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                    assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn",
                            expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }

            nbUpdates++;
        }

        assertEquals("received the wrong number of total items (from accessor)", 0, updates.nbTotalItems());
        assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

        updates.reset();

        // apply updates to source list and compare
        applyUpdates(updates);

        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++)
        {
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testDELETIONMultipleSingleDeletion()
    {

        // Old indices in this table count positions in the old list as already changed by the
        // earlier updates, not positions in the untouched old list.
        @SuppressWarnings("unchecked")
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {

                new ExpectedResultUpdate(UpdateKind.DELETION, null, 2, 2, -1),
                new ExpectedResultUpdate(UpdateKind.DELETION, null, 4, 4, -1),
                new ExpectedResultUpdate(UpdateKind.DELETION, null, 6, 6, -1),

        };

        // After removing index 2, every later element shifts down by one.
        newList.remove(2);
        // This removes original element 5; once the first deletion is applied to the old list,
        // that element sits at index 4, which matches the second expected update.
        newList.remove(4);
        // This removes original element 8; after two earlier deletions it sits at index 6 of the
        // updated old list, matching the third expected update and showing the deletions are
        // applied one after another.
        newList.remove(6);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList),
                getDocIDs(newList), getCCNs(newList));

        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length)
        {
            assertEquals("Kind for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].kind,
                    updates.getKind());
            assertEquals("formOldIndex for update " + (nbUpdates + 1) + " is not correct",
                    expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            assertEquals("toOldIndex for update " + (nbUpdates + 1) + " is not correct",
                    expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());
            assertEquals("moveAtIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx,
                    updates.movedAtIndex());
            assertEquals("newIndex for update " + (nbUpdates + 1) + " is not correct", expectedUpdate[nbUpdates].newIdx,
                    updates.newIndex());

            if (expectedUpdate[nbUpdates].items == null)
            {
                assertNull("items should be null for update " + nbUpdates, updates.getItems());
            }
            else
            {
                assertEquals("items is of wrong size for update " + nbUpdates, expectedUpdate[nbUpdates].items.size(),
                        updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); i++)
                {
                    assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong asset ID",
                            expectedUpdate[nbUpdates].items.get(i).id, updates.getItems().get(i).id);
                    assertEquals("update " + (nbUpdates + 1) + ": items[" + i + "] has wrong ccn",
                            expectedUpdate[nbUpdates].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }

            nbUpdates++;
        }

        assertEquals("received the wrong number of total items (from accessor)", 0, updates.nbTotalItems());
        assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);

        // Rewinds the cursor after the checking loop so applyUpdates sees all three deletions from
        // the start, in the order their indices assume.
        updates.reset();

        // apply updates to source list and compare
        applyUpdates(updates);

        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++)
        {
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }
}
