package com.evtator.support.util.diff.test;

import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.promise.ListUpdates;
import com.evtator.support.promise.ListUpdates.UpdateKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;

public abstract class AbstractAssetCacheKeysDiffTest
{
    /**
     * Splits the keys into the parallel id array that diff takes; index i here and in getCCNs
     * always describes the same key.
     */
    protected long[] getDocIDs(List<AssetCacheKey> list)
    {
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = list.get(i).id;
        }
        return result;
    }

    protected int[] getCCNs(List<AssetCacheKey> list)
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
    protected class ExpectedResultUpdate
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

    protected boolean debug = false;

    protected List<AssetCacheKey> oldList = null;
    protected List<AssetCacheKey> newList = null;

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
    protected void printListUpdates(ListUpdates<AssetCacheKey> updates) {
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
