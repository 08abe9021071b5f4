package com.evtator.support.util.diff.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.evtator.support.promise.ListUpdates.UpdateKind.MOVE;

import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.promise.ListUpdates;
import com.evtator.support.promise.ListUpdates.UpdateKind;
import com.evtator.support.util.diff.AssetCacheKeysDiff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Before;
import org.junit.Test;

public class AssetCacheKeysDiffTest
{
    /**
     * Splits the keys into the parallel id array that diff takes; index i here and in getCCNs
     * always describes the same key.
     */
    private long[] getDocIDs(List<AssetCacheKey> list)
    {
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = list.get(i).id;
        }
        return result;
    }

    private int[] getCCNs(List<AssetCacheKey> list)
    {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = list.get(i).ccn;
        }
        return result;
    }

    /**
     * Replays the updates on oldList in the order they are delivered, so each update's indices are
     * read against the list as already changed by the earlier ones. After a correct diff, oldList
     * equals newList.
     */
    public void applyUpdates(ListUpdates<AssetCacheKey> updates)
    {
        // Rewinds first, so the replay starts at the first update even when the caller has already
        // walked through them.
        updates.reset();
        while (updates.next())
        {
            switch (updates.getKind())
            {
                case ADDITION:
                    int idxInsert = updates.getFromOldIndex();
                    // A negative insert position means append at the current end of the list.
                    if (idxInsert < 0) idxInsert = oldList.size();
                    oldList.addAll(idxInsert, updates.getItems());
                    break;

                case UPDATE:
                    // The old range is inclusive at both ends, and items are aligned to its start,
                    // so item 0 replaces index fromOldIndex.
                    for (int i = updates.getFromOldIndex(); i <= updates.getToOldIndex(); i++)
                    {
                        oldList.set(i, updates.getItems().get(i - updates.getFromOldIndex()));
                    }
                    break;

                // The block fromOld..toOld (inclusive) is moved so that it lands just before the
                // element that stood at movedAtIndex. It is done by rotating the smallest sublist
                // that holds both the block and the target, and rotate on a subList view changes
                // oldList itself.
                case MOVE:
                    List<AssetCacheKey> subList = oldList.subList(
                            Math.min(updates.movedAtIndex(), updates.getFromOldIndex()),
                            Math.max(updates.getToOldIndex() + 1, updates.movedAtIndex()));
                    int rotateDistance;
                    // Moving right, e.g. from=2, to=3, movedAt=6: the sublist is indices 2..5 and
                    // the distance is 6-1-3=2, so the block ends up at 4..5. Moving left, e.g.
                    // from=5, to=6, movedAt=2: the sublist is 2..6 and the distance is 2-5=-3, so
                    // the block ends up at 2..3.
                    if (updates.movedAtIndex() > updates.getFromOldIndex())
                        rotateDistance = updates.movedAtIndex() - 1 - updates.getToOldIndex();
                    else
                        rotateDistance = updates.movedAtIndex() - updates.getFromOldIndex();
                    Collections.rotate(subList, rotateDistance);
                    break;

                case DELETION:
                    // The range is inclusive, hence the +1 for the exclusive end of subList.
                    oldList.subList(updates.getFromOldIndex(), updates.getToOldIndex() + 1).clear();
                    break;
            }
        }
        // Rewinds again so the caller can iterate the same updates once more.
        updates.reset();
    }

    /**
     * One expected update. newIdx is checked against both movedAtIndex() and newIndex(), and a
     * null items array means getItems() must return null.
     */
    private class ExpectedResultUpdate
    {
        UpdateKind kind;
        List<AssetCacheKey> items;
        int fromOldIdx;
        int toOldIdx;
        int newIdx;

        public ExpectedResultUpdate(UpdateKind kind, AssetCacheKey[] items, int fromOldIdx, int toOldIdx, int newIdx)
        {
            super();
            this.kind = kind;
            this.fromOldIdx = fromOldIdx;
            this.toOldIdx = toOldIdx;
            this.newIdx = newIdx;
            // Null is kept as null, because the check then expects no item list rather than an
            // empty one.
            this.items = items != null ? new ArrayList<>(Arrays.asList(items)) : null;
        }

    }

    private boolean debug = false;

    private List<AssetCacheKey> oldList = null;
    private List<AssetCacheKey> newList = null;

    /**
     * Both lists start with the same ten keys built from 0..9. Each test changes newList and
     * expects the diff to turn oldList into it.
     */
    @Before
    public void setUp()
    {
        oldList = new ArrayList<AssetCacheKey>();
        newList = new ArrayList<AssetCacheKey>();

        // simulate two update lists
        for (int i = 0; i < 10; i++)
        {
            oldList.add(new AssetCacheKey(i));
            newList.add(new AssetCacheKey(i));
        }
    }

    @Test
    public void testBothListAreEmpty()
    {
        // Two empty inputs must produce no update at all.
        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(new long[0], new int[0], new long[0], new int[0]);
        assertFalse("diff returned some updates", updates.next());
    }

    /**
     * The id and ccn arrays of one side must have the same length; a mismatch on the old side is
     * rejected.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testOldDocIDCCNNotSameLength()
    {
        AssetCacheKeysDiff.diff(new long[1], new int[2], new long[0], new int[0]);
    }

    /**
     * The same length rule applies to the new side.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testNewDocIDCCNNotSameLength()
    {
        AssetCacheKeysDiff.diff(new long[0], new int[0], new long[1], new int[2]);
    }

    /**
     * The contents are random, so this and the next two tests only check that replaying the
     * updates rebuilds newList, not which updates were chosen. The random ids can repeat.
     */
    @Test
    public void testBigArraysOldBigger() throws InterruptedException
    {
        oldList = new ArrayList<AssetCacheKey>();
        newList = new ArrayList<AssetCacheKey>();

        int max = 50 * 1000;

        // simulate two update lists
        for (int i = 0; i < max; i++)
        {
            oldList.add(new AssetCacheKey(i));
        }
        for (int i = 0; i < 10; i++)
        {
            // Ten random keys out of 50000 old ones, so most of the old list has to be deleted.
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
    public void testBigArraysNewBigger() throws InterruptedException
    {
        oldList = new ArrayList<AssetCacheKey>();
        newList = new ArrayList<AssetCacheKey>();

        int max = 50 * 1000;

        // simulate two update lists
        for (int i = 0; i < 10; i++)
        {
            oldList.add(new AssetCacheKey(i));
        }
        for (int i = 0; i < max; i++)
        {
            // 50000 draws from 0..49999 almost surely repeat ids, so the diff must cope with
            // duplicates in the new list.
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
            // Ids go up to 1000*50000 = 50,000,000, which still fits in an int, and the two lists
            // rarely share an id.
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

        @SuppressWarnings("unchecked")
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {

        new ExpectedResultUpdate(UpdateKind.DELETION, null, 0, 0, -1)

        };

        // A single old key and an empty new list: the whole list is one deletion covering index
        // 0..0.
        oldList = new ArrayList<AssetCacheKey>();
        newList = new ArrayList<AssetCacheKey>();

        oldList.add(new AssetCacheKey(1L));

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList),
                getDocIDs(newList), getCCNs(newList));

        int nbUpdates = 0;
        // next() is called before the count check, so when more updates arrive than expected the
        // loop just stops and the nbUpdates() accessor check below reports it. When fewer arrive,
        // the calculated count check does.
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

        // Deletions carry no items, so the total item count stays 0.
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
    public void testDELETIONSingleDeletion()
    {

        @SuppressWarnings("unchecked")
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {

        new ExpectedResultUpdate(UpdateKind.DELETION, null, 2, 2, -1)

        };

        // Removes the key at index 2, giving one deletion of old index 2 only.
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

        @SuppressWarnings("unchecked")
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {

        new ExpectedResultUpdate(UpdateKind.DELETION, null, 2, 4, -1)

        };

        // Three removals at index 2 take out the old keys at 2, 3 and 4, which must come back as
        // one merged deletion 2..4 rather than three.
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

        @SuppressWarnings("unchecked")
        ExpectedResultUpdate[] expectedUpdate = new ExpectedResultUpdate[] {

                new ExpectedResultUpdate(UpdateKind.DELETION, null, 2, 2, -1),
                new ExpectedResultUpdate(UpdateKind.DELETION, null, 4, 4, -1),
                new ExpectedResultUpdate(UpdateKind.DELETION, null, 6, 6, -1),

        };

        // The removals hit the old indices 2, 5 and 8, because each remove shifts the later ones.
        // The expected deletions are at 2, 4 and 6 because every index counts in the list after
        // the earlier deletions: 5-1=4 and 8-2=6.
        newList.remove(2);
        newList.remove(4);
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

    /*
     * TRY DIRECT MIXED (MOVE after DELETE) UPDATE
     */
    @Test
    public void testMixedMoveForwardAfterDelete() {
        // NB IN FORWARD TESTS (destination after source) WE NEED TO ADD THE MOVES BEFORE THE DELETES
        ExpectedResultUpdate[] expectedUpdate = {
                new ExpectedResultUpdate(UpdateKind.DELETION, null, 2, 2, -1),
                new ExpectedResultUpdate(UpdateKind.MOVE, null, 3, 4, 8),
        };
        //
        // CHANGES
        //
        newList.add(9, newList.get(4));
        newList.add(10, newList.get(5));
        // Both removes use index 4: once the original k4 goes, the original k5 slides into 4.
        newList.remove(4);
        newList.remove(4);
        // The copies were inserted at 9 and 10, so index 2 still holds k2.
        newList.remove(2);
        printList("testMixedMoveForwardAfterDelete\nnewList", newList);
        //
        // CALCULATE DIFF
        //
        ListUpdates<AssetCacheKey> updates;
        // The diff sees only the ID and ccn sequences of each list. Here newList is k0 k1 k3 k6 k7
        // k8 k4 k5 k9 .... Once index 2 (k2) is deleted, k4 k5 sit at 3..4 and k9 at 8. A forward
        // move counts its target before the moved block is taken out, so 8 puts them just before
        // k9.
        updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        //
        // TEST IF SAME AS EXPECTED
        //
        int nbUpdates = 0;
        // next() is evaluated before the bound check, so a surplus update is consumed but never
        // compared. The nbUpdates() assertion below catches surplus updates, and the calculated
        // count catches too few.
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            nbUpdates++;
            //
            // COMMON ITEMS
            //
            assertEquals("Kind for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].kind, updates.getKind());
            assertEquals("formOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].fromOldIdx, updates.getFromOldIndex());
            assertEquals("toOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].toOldIdx, updates.getToOldIndex());
            // For a move, both movedAtIndex and newIndex must equal the destination; for a
            // deletion, both must be -1.
            assertEquals("moveAtIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.movedAtIndex());
            assertEquals("newIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.newIndex());
            //
            // ITEMS
            //
            if (expectedUpdate[nbUpdates - 1].items == null) {
                assertNull("items should be null for update " + (nbUpdates - 1), updates.getItems());
            } else {
                assertEquals("items is of wrong size for update " + (nbUpdates - 1), expectedUpdate[nbUpdates - 1].items.size(), updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); ++i) {
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates - 1].items.get(i).id, updates.getItems().get(i).id);
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates - 1].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
        }
        // None of the expected updates carries items, so the total item count must be zero.
        assertEquals("received the wrong number of total items (from accessor)", 0L, updates.nbTotalItems());
        assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        //
        // APPLY UPDATES AND TEST IF IT WORKS
        //
        updates.reset();
        // applyUpdates must rewrite oldList in place, because oldList is what gets compared with
        // newList below.
        applyUpdates(updates);
        printList("list after updates: ", oldList);
        printList("VS:                 ", newList);
        // Length is checked first so the loop below cannot index past the end of oldList.
        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); ++i) {
            // Keys are compared field by field on id and ccn, not as whole objects.
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testMixedMoveBackwardAfterDelete() {
        // The deletion is listed first, so the move's range counts after k1 is gone: k7 k8 are at
        // 6..7, not 7..8.
        ExpectedResultUpdate[] expectedUpdate = {
                new ExpectedResultUpdate(UpdateKind.DELETION, null, 1, 1, -1),
                new ExpectedResultUpdate(UpdateKind.MOVE, null, 6, 7, 3),
        };
        //
        // CHANGES
        //
        newList.add(4, newList.get(7));
        // The insert at 4 pushed the original k7 from 7 to 8, so this removes the original and
        // keeps the copy.
        newList.remove(8);
        newList.add(5, newList.get(8));
        // The original k8 has likewise been pushed to 9.
        newList.remove(9);
        newList.remove(1);
        // This gives k0 k2 k3 k7 k8 k4 k5 k6 k9 .... Once index 1 (k1) is deleted, k7 k8 sit at
        // 6..7 and go in before k4 at index 3.
        printList("testMixedMoveBackwardAfterDelete\nnewList", newList);
        //
        // CALCULATE DIFF
        //
        ListUpdates<AssetCacheKey> updates;
        updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        //
        // TEST IF SAME AS EXPECTED
        //
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            nbUpdates++;
            //
            // COMMON ITEMS
            //
            assertEquals("Kind for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].kind, updates.getKind());
            assertEquals("formOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].fromOldIdx, updates.getFromOldIndex());
            assertEquals("toOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].toOldIdx, updates.getToOldIndex());
            assertEquals("moveAtIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.movedAtIndex());
            assertEquals("newIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.newIndex());
            //
            // ITEMS
            //
            if (expectedUpdate[nbUpdates - 1].items == null) {
                assertNull("items should be null for update " + (nbUpdates - 1), updates.getItems());
            } else {
                assertEquals("items is of wrong size for update " + (nbUpdates - 1), expectedUpdate[nbUpdates - 1].items.size(), updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); ++i) {
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates - 1].items.get(i).id, updates.getItems().get(i).id);
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates - 1].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
        }
        assertEquals("received the wrong number of total items (from accessor)", 0L, updates.nbTotalItems());
        assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        //
        // APPLY UPDATES AND TEST IF IT WORKS
        //
        updates.reset();
        applyUpdates(updates);
        printList("list after updates: ", oldList);
        printList("VS:                 ", newList);
        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); ++i) {
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testMixedMoveForwardBeforeDelete() {
        // NB IN FORWARD TESTS (destination after source) WE NEED TO ADD THE MOVES BEFORE THE DELETES
        ExpectedResultUpdate[] expectedUpdate = {
                new ExpectedResultUpdate(UpdateKind.MOVE, null, 2, 3, 6),
                new ExpectedResultUpdate(UpdateKind.DELETION, null, 8, 8, -1),
        };
        //
        // CHANGES
        //
        newList.add(6, newList.get(2));
        newList.add(7, newList.get(3));
        // Again index 2 twice: removing k2 slides k3 into its place.
        newList.remove(2);
        newList.remove(2);
        newList.remove(8);
        // This gives k0 k1 k4 k5 k2 k3 k6 k7 k9 .... Moving k2 k3 (2..3) in front of k6 at 6
        // leaves k8 at index 8 for the deletion.
        printList("testMixedMoveForwardBeforeDelete\nnewList", newList);
        //
        // CALCULATE DIFF
        //
        ListUpdates<AssetCacheKey> updates;
        updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        //
        // TEST IF SAME AS EXPECTED
        //
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            nbUpdates++;
            //
            // COMMON ITEMS
            //
            assertEquals("Kind for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].kind, updates.getKind());
            assertEquals("formOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].fromOldIdx, updates.getFromOldIndex());
            assertEquals("toOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].toOldIdx, updates.getToOldIndex());
            assertEquals("moveAtIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.movedAtIndex());
            assertEquals("newIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.newIndex());
            //
            // ITEMS
            //
            if (expectedUpdate[nbUpdates - 1].items == null) {
                assertNull("items should be null for update " + (nbUpdates - 1), updates.getItems());
            } else {
                assertEquals("items is of wrong size for update " + (nbUpdates - 1), expectedUpdate[nbUpdates - 1].items.size(), updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); ++i) {
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates - 1].items.get(i).id, updates.getItems().get(i).id);
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates - 1].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
        }
        assertEquals("received the wrong number of total items (from accessor)", 0L, updates.nbTotalItems());
        assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        //
        // APPLY UPDATES AND TEST IF IT WORKS
        //
        updates.reset();
        applyUpdates(updates);
        printList("list after updates: ", oldList);
        printList("VS:                 ", newList);
        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); ++i) {
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testMixedMoveBackwardBeforeDelete() {
        // The move comes first and ends before index 8, so the deletion still finds k8 at 8.
        ExpectedResultUpdate[] expectedUpdate = {
                new ExpectedResultUpdate(UpdateKind.MOVE, null, 5, 6, 1),
                new ExpectedResultUpdate(UpdateKind.DELETION, null, 8, 8, -1),
        };
        //
        // CHANGES
        //
        newList.add(1, newList.get(5));
        // The insert at 1 pushed the original k5 from 5 to 6.
        newList.remove(6);
        newList.add(2, newList.get(6));
        // The second insert pushed the original k6 to 7.
        newList.remove(7);
        newList.remove(8);
        // This gives k0 k5 k6 k1 k2 k3 k4 k7 k9 .... Moving k5 k6 (5..6) to index 1 leaves k8 at 8
        // for the deletion.
        printList("testMixedMoveBackwardBeforeDelete\nnewList", newList);
        //
        // CALCULATE DIFF
        //
        ListUpdates<AssetCacheKey> updates;
        updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        //
        // TEST IF SAME AS EXPECTED
        //
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            nbUpdates++;
            //
            // COMMON ITEMS
            //
            assertEquals("Kind for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].kind, updates.getKind());
            assertEquals("formOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].fromOldIdx, updates.getFromOldIndex());
            assertEquals("toOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].toOldIdx, updates.getToOldIndex());
            assertEquals("moveAtIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.movedAtIndex());
            assertEquals("newIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.newIndex());
            //
            // ITEMS
            //
            if (expectedUpdate[nbUpdates - 1].items == null) {
                assertNull("items should be null for update " + (nbUpdates - 1), updates.getItems());
            } else {
                assertEquals("items is of wrong size for update " + (nbUpdates - 1), expectedUpdate[nbUpdates - 1].items.size(), updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); ++i) {
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates - 1].items.get(i).id, updates.getItems().get(i).id);
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates - 1].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
        }
        assertEquals("received the wrong number of total items (from accessor)", 0L, updates.nbTotalItems());
        assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        //
        // APPLY UPDATES AND TEST IF IT WORKS
        //
        updates.reset();
        applyUpdates(updates);
        printList("list after updates: ", oldList);
        printList("VS:                 ", newList);
        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); ++i) {
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testMixedMoveForwardWithDeleteInMiddle() {
        // NB IN FORWARD TESTS (destination after source) WE NEED TO ADD THE MOVES BEFORE THE DELETES
        ExpectedResultUpdate[] expectedUpdate = {
            new ExpectedResultUpdate(UpdateKind.MOVE, null, 2, 3, 9),
            new ExpectedResultUpdate(UpdateKind.DELETION, null, 4, 4, -1),
        };
        //
        // CHANGES
        //
        newList.add(9, newList.get(2));
        newList.add(10, newList.get(3));
        // This runs before the removes at 2, so it still hits k6 and not a shifted neighbour.
        newList.remove(6);
        newList.remove(2);
        newList.remove(2);
        // With keys named k0, k1, ... by their starting positions, this leaves k0 k1 k4 k5 k7 k8
        // k2 k3 k9 .... Moving k2 k3 (2..3) in front of k9 at 9 shifts k6 from 6 to 4. So the
        // deletion uses index 4, which shows that later updates count in the updated list.
        printList("testMixedMoveForwardWithDeleteInMiddle\nnewList", newList);
        //
        // CALCULATE DIFF
        //
        ListUpdates<AssetCacheKey> updates;
        updates = AssetCacheKeysDiff.diff(getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        //
        // TEST IF SAME AS EXPECTED
        //
        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            nbUpdates++;
            //
            // COMMON ITEMS
            //
            assertEquals("Kind for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].kind, updates.getKind());
            assertEquals("formOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].fromOldIdx, updates.getFromOldIndex());
            assertEquals("toOldIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].toOldIdx, updates.getToOldIndex());
            assertEquals("moveAtIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.movedAtIndex());
            assertEquals("newIndex for update " + nbUpdates + " is not correct", expectedUpdate[nbUpdates - 1].newIdx, updates.newIndex());
            //
            // ITEMS
            //
            if (expectedUpdate[nbUpdates - 1].items == null) {
                assertNull("items should be null for update " + (nbUpdates - 1), updates.getItems());
            } else {
                assertEquals("items is of wrong size for update " + (nbUpdates - 1), expectedUpdate[nbUpdates - 1].items.size(), updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); ++i) {
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong asset ID", expectedUpdate[nbUpdates - 1].items.get(i).id, updates.getItems().get(i).id);
                    assertEquals("update " + nbUpdates + ": items[" + i + "] has wrong ccn", expectedUpdate[nbUpdates - 1].items.get(i).ccn, updates.getItems().get(i).ccn);
                }
            }
        }
        assertEquals("received the wrong number of total items (from accessor)", 0L, updates.nbTotalItems());
        assertEquals("received the wrong number of updates (from accessor)", expectedUpdate.length, updates.nbUpdates());
        assertEquals("received the wrong number of updates (calculated)", expectedUpdate.length, nbUpdates);
        //
        // APPLY UPDATES AND TEST IF IT WORKS
        //
        updates.reset();
        applyUpdates(updates);
        printList("list after updates: ", oldList);
        printList("VS:                 ", newList);
        assertEquals("oldList+updates is not the same length as new list", newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); ++i) {
            assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }


    @Test
    public void testMixedMoveBackwardWithDeleteInMiddle() {
        // The indices of each update refer to the list after the previous updates have been
        // applied. Moving old 7..8 to 1 leaves e5 at index 7, so the deletion names 7..7 rather
        // than the original 5.
        ExpectedResultUpdate[] expectedUpdate = {
            new ExpectedResultUpdate(ListUpdates.UpdateKind.MOVE, null, 7, 8, 1),
            new ExpectedResultUpdate(ListUpdates.UpdateKind.DELETION, null, 7, 7, -1),
        };

        newList.remove(5);
        // Calling the starting elements e0, e1, ..., these steps give e0 e7 e8 e1 e2 e3 e4 e6 e9.
        // The range e7 e8 moves to index 1 and e5 is dropped. Each remove takes out the duplicate
        // left behind by the add before it.
        newList.add(1, newList.get(6));
        newList.remove(7);
        newList.add(2, newList.get(7));
        newList.remove(8);
        printList("testMixedMoveBackwardWithDeleteInMiddle\nnewList", newList);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);

        int nbUpdates = 0;
        // next() runs before the count check, so a surplus update is consumed without being
        // checked here. It is caught by the nbUpdates() assertion after the loop.
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            Assert.assertEquals("Kind for update " + (nbUpdates + 1)
                + " is not correct", expectedUpdate[nbUpdates].kind,
                updates.getKind());
            Assert.assertEquals("formOldIndex for update "
                + (nbUpdates + 1) + " is not correct",
                expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            Assert.assertEquals("toOldIndex for update "
                + (nbUpdates + 1)
                + " is not correct",
                expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());

            Assert.assertEquals("moveAtIndex for update "
                + (nbUpdates + 1) + " is not correct",
                expectedUpdate[nbUpdates].newIdx,
                updates.movedAtIndex());
            Assert.assertEquals("newIndex for update "
                + (nbUpdates + 1) + " is not correct",
                expectedUpdate[nbUpdates].newIdx, updates.newIndex());
            if (expectedUpdate[nbUpdates].items == null) {
                Assert.assertNull("items should be null for update "
                    + (nbUpdates), updates.getItems());
            } else {
                Assert.assertEquals("items is of wrong size for update "
                    + (nbUpdates), expectedUpdate[nbUpdates].items.size(),
                    updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); i++) {
                    Assert.assertEquals(
                        "update " + (nbUpdates + 1) + ": items[" + i
                        + "] has wrong asset ID",
                        expectedUpdate[nbUpdates].items.get(i).id,
                        updates.getItems().get(i).id);
                    Assert.assertEquals(
                        "update " + (nbUpdates + 1) + ": items[" + i
                        + "] has wrong ccn",
                        expectedUpdate[nbUpdates].items.get(i).ccn,
                        updates.getItems().get(i).ccn);
                }
            }
            nbUpdates++;
        }
        // Every expected update is a move or deletion with null items, so no items are carried in
        // total.
        Assert.assertEquals(
            "received the wrong number of total items (from accessor)", 0L,
            updates.nbTotalItems());
        Assert.assertEquals(
            "received the wrong number of updates (from accessor)",
            expectedUpdate.length, updates.nbUpdates());
        Assert.assertEquals(
            "received the wrong number of updates (calculated)",
            expectedUpdate.length, nbUpdates);
        // The loop above consumed the iterator. applyUpdates must replay from the first update.
        updates.reset();

        applyUpdates(updates);

        printList("list after updates: ", oldList);
        printList("VS:                 ", newList);
        // This end check is the real contract: applying the updates to oldList in order must
        // reproduce newList exactly, in id and ccn.
        Assert.assertEquals("oldList+updates is not the same length as new list",
            newList.size(), oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testMoveOneRangeSplittedWhileMoved() {
        // Both moves start at index 1 because the first move shifts e2 into that slot.
        ExpectedResultUpdate[] expectedUpdate = {
            new ExpectedResultUpdate(ListUpdates.UpdateKind.MOVE, null, 1, 1, 6),
            new ExpectedResultUpdate(ListUpdates.UpdateKind.MOVE, null, 1, 1, 8),
        };

        // With e0, e1, ..., e1 ends at index 5 and e2 at index 7. The expected movedAtIndex values
        // of 6 and 8 therefore count positions with the moved element still in place, as the add
        // calls here do.
        newList.add(6, newList.get(1));
        newList.remove(1);
        newList.add(8, newList.get(1));
        newList.remove(1);
        printList("testMoveOneRangeSplittedWhileMoved\nnewList", newList);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);

        int nbUpdates = 0;
        while (updates.next() && nbUpdates < expectedUpdate.length) {
            Assert.assertEquals("Kind for update " + (nbUpdates + 1)
                + " is not correct", expectedUpdate[nbUpdates].kind,
                updates.getKind());
            Assert.assertEquals("formOldIndex for update "
                + (nbUpdates + 1) + " is not correct",
                expectedUpdate[nbUpdates].fromOldIdx, updates.getFromOldIndex());
            Assert.assertEquals("toOldIndex for update "
                + (nbUpdates + 1)
                + " is not correct",
                expectedUpdate[nbUpdates].toOldIdx, updates.getToOldIndex());

            Assert.assertEquals("moveAtIndex for update "
                + (nbUpdates + 1) + " is not correct",
                expectedUpdate[nbUpdates].newIdx,
                updates.movedAtIndex());
            Assert.assertEquals("newIndex for update "
                + (nbUpdates + 1) + " is not correct",
                expectedUpdate[nbUpdates].newIdx, updates.newIndex());
            if (expectedUpdate[nbUpdates].items == null) {
                Assert.assertNull("items should be null for update "
                    + (nbUpdates), updates.getItems());
            } else {
                Assert.assertEquals("items is of wrong size for update "
                    + (nbUpdates), expectedUpdate[nbUpdates].items.size(),
                    updates.getItems().size());
                for (int i = 0; i < updates.getItems().size(); i++) {
                    Assert.assertEquals(
                        "update " + (nbUpdates + 1) + ": items[" + i
                        + "] has wrong asset ID",
                        expectedUpdate[nbUpdates].items.get(i).id,
                        updates.getItems().get(i).id);
                    Assert.assertEquals(
                        "update " + (nbUpdates + 1) + ": items[" + i
                        + "] has wrong ccn",
                        expectedUpdate[nbUpdates].items.get(i).ccn,
                        updates.getItems().get(i).ccn);
                }
            }
            nbUpdates++;
        }
        Assert.assertEquals(
            "received the wrong number of total items (from accessor)", 0L,
            updates.nbTotalItems());
        Assert.assertEquals(
            "received the wrong number of updates (from accessor)",
            expectedUpdate.length, updates.nbUpdates());
        Assert.assertEquals(
            "received the wrong number of updates (calculated)",
            expectedUpdate.length, nbUpdates);
        updates.reset();

        applyUpdates(updates);

        printList("list after updates: ", oldList);
        printList("VS:                 ", newList);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testMixedUpdateInsertDelete() {
        // Removals and insertions run in descending index order so that earlier steps do not shift
        // the later indices. The bumped elements at 3 and 5 are never among those removed.
        newList.get(3).ccn++;
        newList.get(5).ccn++;
        newList.remove(6);
        newList.remove(4);
        newList.remove(2);
        newList.add(4, new AssetCacheKey(102L));
        newList.add(3, new AssetCacheKey(101L));
        newList.add(2, new AssetCacheKey(100L));

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        applyUpdates(updates);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }

    }

    @Test
    public void testMoveRangeAndReverseIt() {
        // Gives e0 e3 e4 e5 e6 e7 e8 e2 e1 e9. The range e1 e2 is moved towards the end and its
        // order is reversed.
        newList.add(9, newList.get(1));
        newList.remove(1);
        newList.add(8, newList.get(1));
        newList.remove(1);

        printList("oldList", oldList);
        printList("newList", newList);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        applyUpdates(updates);
        printList("oldnewlist", oldList);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testMoveElementAndUpdateIt() {
        // The same element has its ccn raised and is moved from index 1 to index 5. The diff has
        // to report both the change and the move.
        newList.get(1).ccn++;
        newList.add(6, newList.get(1));
        newList.remove(1);

        printList("oldList", oldList);
        printList("newList", newList);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        applyUpdates(updates);
        printList("oldnewlist", oldList);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    /**
     * Test when the list is in totally reverse order.
     */
    @Test
    public void testReversedList() {
        // Replaces the shared lists, so this test depends only on ids 0..9 against 9..0.
        oldList = new java.util.ArrayList<>();
        newList = new java.util.ArrayList<>();

        int nbAssets = 10;
        for (int i = 0; i < nbAssets; i++) {
            oldList.add(new AssetCacheKey(i));
            newList.add(new AssetCacheKey((nbAssets - 1) - i));
        }

        printList("oldList", oldList);
        printList("newList", newList);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        applyUpdates(updates);
        printList("oldnewlist", oldList);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testUpdateAndInsertionWithDoubleEntry() {
        // The new list holds the same id twice, and the single old entry differs from its new
        // counterpart only in the last constructor argument.
        oldList = new java.util.ArrayList<>();
        newList = new java.util.ArrayList<>();

        oldList.add(new AssetCacheKey(12640l, 0, (short)0, 937));
        newList.add(new AssetCacheKey(12640l, 0, (short)0, 942));
        newList.add(new AssetCacheKey(12540l, 0, (short)0, 565));
        newList.add(new AssetCacheKey(12540l, 0, (short)0, 565));

        printList("oldList", oldList);
        printList("newList", newList);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        applyUpdates(updates);
        printList("oldnewlist", oldList);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }

    }

    @Test
    public void testUseCase1() {
        oldList = new java.util.ArrayList<>();
        newList = new java.util.ArrayList<>();
        
        // The new order is old indices 3, 2, 0, 1, with no content changes.
        oldList.add(new AssetCacheKey(13125l, 0, (short)0, 69));
        oldList.add(new AssetCacheKey(13126l, 0, (short)0, 43));
        oldList.add(new AssetCacheKey(13124l, 0, (short)0, 36));
        oldList.add(new AssetCacheKey(10022l, 0, (short)0, 239));
        
        newList.add(new AssetCacheKey(10022l, 0, (short)0, 239));
        newList.add(new AssetCacheKey(13124l, 0, (short)0, 36));
        newList.add(new AssetCacheKey(13125l, 0, (short)0, 69));
        newList.add(new AssetCacheKey(13126l, 0, (short)0, 43));
        
        printList("oldList", oldList);
        printList("newList", newList);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        applyUpdates(updates);
        printList("oldnewlist", oldList);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    @Test
    public void testUseCase2() {
        oldList = new java.util.ArrayList<>();
        newList = new java.util.ArrayList<>();
        
        // Mixes several changes. 48480 is new and 42189 disappears. 42193 moves from index 4 to 2.
        // 48479 moves and changes ccn, and 33570 and 42191 change ccn in place.
        oldList.add(new AssetCacheKey(42194l, 0, (short)0, 2));
        oldList.add(new AssetCacheKey(33779l, 0, (short)0, 3));
        oldList.add(new AssetCacheKey(33568l, 0, (short)0, 122));
        oldList.add(new AssetCacheKey(48479l, 0, (short)0, 2));
        oldList.add(new AssetCacheKey(42193l, 0, (short)0, 2));
        oldList.add(new AssetCacheKey(33570l, 0, (short)0, 32));
        oldList.add(new AssetCacheKey(42190l, 0, (short)0, 2));
        oldList.add(new AssetCacheKey(42191l, 0, (short)0, 99));
        oldList.add(new AssetCacheKey(42192l, 0, (short)0, 26));
        oldList.add(new AssetCacheKey(42189l, 0, (short)0, 35));
        
        newList.add(new AssetCacheKey(42194l, 0, (short)0, 2));
        newList.add(new AssetCacheKey(33779l, 0, (short)0, 3));
        newList.add(new AssetCacheKey(42193l, 0, (short)0, 2));
        newList.add(new AssetCacheKey(48480l, 0, (short)0, 2));
        newList.add(new AssetCacheKey(48479l, 0, (short)0, 3));
        newList.add(new AssetCacheKey(33568l, 0, (short)0, 122));
        newList.add(new AssetCacheKey(33570l, 0, (short)0, 33));
        newList.add(new AssetCacheKey(42190l, 0, (short)0, 2));
        newList.add(new AssetCacheKey(42191l, 0, (short)0, 100));
        newList.add(new AssetCacheKey(42192l, 0, (short)0, 26));
        
        printList("oldList", oldList);
        printList("newList", newList);

        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        printListUpdates(updates);
        applyUpdates(updates);
        printList("oldnewlist", oldList);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }
    }

    /**
     * Timing only; the printed duration is not asserted. The correctness check still runs if the
     * test is enabled.
     */
    @Ignore
    @Test
    public void testPerformanceWithMovesAndReversedList() {
        oldList = new java.util.ArrayList<>();
        newList = new java.util.ArrayList<>();

        int nbAssets = 1000;
        // The shared leading entry keeps the first position unchanged, while the 1000 entries
        // after it are fully reversed.
        oldList.add(new AssetCacheKey(-1L));
        newList.add(new AssetCacheKey(-1L));
        for (int i = 0; i < nbAssets; i++) {
            oldList.add(new AssetCacheKey(i));
            newList.add(new AssetCacheKey((nbAssets - 1) - i));
        }

        printList("oldList", oldList);
        printList("newList", newList);

        long startTime = System.currentTimeMillis();
        ListUpdates<AssetCacheKey> updates = AssetCacheKeysDiff.diff(
            getDocIDs(oldList), getCCNs(oldList), getDocIDs(newList), getCCNs(newList));
        long endTime = System.currentTimeMillis();
        System.out.println(
            "testPerformanceWithMovesAndReversedList: updated calculated in (ms): " + (endTime - startTime));
        applyUpdates(updates);
        Assert.assertEquals("oldList+updates is not the same length as new list", newList.size(),
            oldList.size());
        for (int i = 0; i < newList.size(); i++) {
            Assert.assertEquals("asset ID mismatch for element at index " + i, newList.get(i).id, oldList.get(i).id);
            Assert.assertEquals("ccn mismatch for element at index " + i, newList.get(i).ccn, oldList.get(i).ccn);
        }

    }



    /**
     * Returns "NULL" for a null key instead of failing, so debug output can show null entries.
     */
    public String keyToString(AssetCacheKey key) {
        return key == null ? "NULL" : "id:" + key.id
            + "_ccn:" + key.ccn + " ";
    }

    public void printList(String prefix, List<AssetCacheKey> list) {
        if (!debug) {
            return;
        }
        System.out.print(prefix
            + " { ");
        int i = 0;
        for (AssetCacheKey key : list) {
            System.out.print(keyToString(key));
            i++;
            // Stops only once more than 10 elements are printed and more than 10 remain. With 1001
            // elements it prints 11 and then "... (990 elts left)". A list of 15 prints in full.
            if (i > 10 && list.size() - i > 10) {
                System.out.print("... ("
                    + (list.size() - i) + " elts left)");
                break;
            }

        }
        System.out.println("}");
    }

    /**
     * Resets before and after printing, so callers can iterate from the first update whether or
     * not debug output ran.
     */
    private void printListUpdates(ListUpdates<AssetCacheKey> updates) {
        if (!debug) {
            return;
        }
        updates.reset();
        while (updates.next()) {

            switch (updates.getKind()) {
                case ADDITION:
                    // For additions, getFromOldIndex is printed as the insertion position.
                    System.out.print("ADD: at index "
                        + updates.getFromOldIndex() + " elts: ");
                    for (AssetCacheKey key : updates.getItems()) {
                        System.out.print(keyToString(key)
                            + " ");
                    }
                    System.out.println();
                    break;
                case DELETION:
                    System.out.println("DEL: ["
                        + updates.getFromOldIndex() + ":"
                        + updates.getToOldIndex() + "]");
                    break;
                case MOVE:
                    System.out.println("MOV: ["
                        + updates.getFromOldIndex() + ":"
                        + updates.getToOldIndex()
                        + "] to index "
                        + updates.movedAtIndex());
                    break;
                case UPDATE:
                    System.out.print("UPD: ["
                        + updates.getFromOldIndex() + ":"
                        + updates.getToOldIndex()
                        + "] updates: ");
                    for (AssetCacheKey key : updates.getItems()) {
                        System.out.print(keyToString(key)
                            + " ");
                    }
                    System.out.println();
                    break;

                default:
                    break;
            }

        }
        updates.reset();
    }
}
