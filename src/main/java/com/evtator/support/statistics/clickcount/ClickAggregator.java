/*
 * Aggregates click data points by merging entries whose column values match into one counted
 * entry. add() appends points to an in-memory buffer under the object lock. collect() swaps that
 * buffer for a fresh one, sorts the drained points by every configured column, and folds
 * neighbouring matches together by summing their counts. It then returns the merged points sorted
 * by start time in a new MemoryDataBuffer.
 */
package com.evtator.support.statistics.clickcount;

import com.evtator.support.statistics.Aggregator;
import com.evtator.support.statistics.DataBuffer;
import com.evtator.support.statistics.DataConfig;
import com.evtator.support.statistics.DataPoint;
import com.evtator.support.statistics.MemoryDataBuffer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The aggregator collects the data points identified by their column keys/data and merges them. A consumer needs to call
 * collect() to modify the internal data structures.
 * 
 */
public class ClickAggregator extends Aggregator
{
    /**
     * Supplies the column count used as the match key in collect().
     */
    DataConfig config;
    /**
     * Replaced on each collect(); volatile so the swapped-in buffer is seen by threads that call
     * add() later.
     */
    volatile MemoryDataBuffer membuf;

    private static final boolean FIXED_TIMESLOT = false;

    /**
     * Create new ClickAggregator
     * 
     * @param config
     *            configuration
     */
    public ClickAggregator(DataConfig config)
    {
        this.config = config;
        this.membuf = new MemoryDataBuffer();
    }

    @Override
    public DataBuffer collect(DataBuffer input)
    {
        return null;
    }

    @Override
    public void add(DataPoint data)
    {
        // Shares the lock with the buffer swap in collect(), so a point is never added to a buffer
        // that has already been drained.
        synchronized (this)
        {
            membuf.add(data);
        }
    }

    @Override
    public DataBuffer collect()
    {
        MemoryDataBuffer oldmembuf;
        // The lock is held only for the swap; sorting and merging then run on the drained buffer
        // while new points go into the fresh one.
        synchronized (this)
        {
            oldmembuf = this.membuf;
            this.membuf = new MemoryDataBuffer();
        }
        // The drained buffer's start time and the current time bound the window stamped onto each
        // group's first point.
        long t0 = oldmembuf.getStartTime();
        long te = System.currentTimeMillis();
        // Every column index, in order, takes part in both the sort and the equality test.
        int[] matchCols = new int[this.config.columns.length];
        for (int i = 0; i < matchCols.length; ++i)
            matchCols[i] = i;

        List<DataPoint> buf = oldmembuf.getList();
        Collections.sort(buf, new Comparator<DataPoint>()
        {
            @Override
            public int compare(DataPoint o1, DataPoint o2)
            {
                for (int col: matchCols)
                {
                    Comparable v1 = o1.data[col];
                    Comparable v2 = o2.data[col];
                    // A null sorts after any value and ties with another null, so points with
                    // nulls gather at the end of each run.
                    int r = (v1 == null) ? (v2 == null ? 0 : 1) : (v2 == null ? -1 : v1.compareTo(v2));
                    if (r != 0)
                    {
                        return r;
                    }
                }
                return 0;
            }
        });

        // i is the index of the current group's surviving point; positions 0..i hold the merged
        // result, and i never exceeds j.
        int i = 0;
        for (int j = 0; j < buf.size(); ++j)
        {
            if (i < j)
            {
                boolean diff = false;
                for (int col: matchCols)
                {
                    Comparable v1 = buf.get(i).data[col];
                    Comparable v2 = buf.get(j).data[col];
                    // A null on either side counts as a match, so a point with a null column
                    // merges into a neighbour that holds any value there.
                    if ((v1 != null) && (v2 != null) && !v1.equals(v2))
                    {
                        diff = true;
                        break;
                    }
                }

                // For example, after sorting, rows (a,1) n=2 and (a,1) n=3 leave one row at index
                // i with n=5.
                if (!diff)
                {
                    // can combine objects
                    buf.get(i).n += buf.get(j).n;
                    buf.get(i).t0 = Math.min(buf.get(i).t0, buf.get(j).t0);
                    buf.get(i).te = Math.max(buf.get(i).te, buf.get(j).te);
                }
                else
                {
                    // A differing row starts a new group: it is stamped with the window and moved
                    // down to slot i+1.
                    DataPoint dp = buf.get(j);
                    dp.t0 = t0;
                    dp.te = te;
                    buf.set(++i, dp);
                }
            }
            else
            {
                // Reached only when j is 0: the first point opens the first group and gets the
                // window times.
                buf.get(i).t0 = t0;
                buf.get(i).te = te;
            }
        }
        // positions 0..i hold the merged points
        buf = buf.subList(0, Math.min(i + 1, buf.size()));

        // now sort the points by time:
        Collections.sort(buf, new Comparator<DataPoint>()
        {
            // The second sort orders the merged points by t0, ascending.
            @Override
            public int compare(DataPoint o1, DataPoint o2)
            {
                long v1 = o1.t0;
                long v2 = o2.t0;
                return (v1 < v2) ? -1 : ((v1 == v2) ? 0 : 1);
            }
        });
        // For an empty drained list, i stays 0 and subList(0, min(1, 0)) yields an empty result.
        return new MemoryDataBuffer(buf);
    }
}
