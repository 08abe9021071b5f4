package com.evtator.support.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Helper class to merge ranges of integer, long, date or other comparable values.
 * Can create a sorted range list from overlapping range items and invert such a list.
 */
public class RangeHelper<R extends RangeHelper.Range>
{
    /**
     * Range, start must be less or equal end. If start is null it means range from infinity, if end is null it means
     * range to infinity.
     */
    public static class Range
    {
        /**
         * Raw Comparable, compared only with compareTo; null means the range is unbounded on that
         * side.
         */
        public Comparable start;
        public Comparable end;

        public Range() { }
        public Range(Comparable start, Comparable end)
        {
            this.start = start;
            this.end = end;
        }

        public String toString() { return " ( " + start + " - " + end + " ) "; }

        /**
         * RangeHelper creates every new range through this method on its template and casts the
         * result to R unchecked. A subclass used as R should therefore override it to return its
         * own type.
         */
        public Range newInstance(Comparable s, Comparable e) { return new Range(s, e); }
    }

    private R template;
    public RangeHelper(R sample) { this.template = sample; }
    /**
     * Transforms sequence of Comparable[] { min, max } to a range list; swapped bounds are reordered.
     */
    @SuppressWarnings("unchecked")
    public List<R> addRangeValues(Collection values, List<R> rangeList)
    {
        // A LinkedList keeps the iterator removals in sortAndMergeRangeList cheap.
        if (rangeList == null)
        {
            rangeList = new LinkedList<R>();
        }

        for (Object o : values)
        {
            // Each element must be a Comparable[] with at least two entries; either entry may be
            // null to mean open. Any other element throws IllegalArgumentException.
            Comparable<Comparable>[] v = o instanceof Comparable[] ? (Comparable[]) o : null;
            if (v != null)
            {
                // Bounds are swapped only when both are non-null, so {5, 2} becomes (2, 5), while
                // {null, 2} stays as given.
                rangeList.add((v[0] != null) && (v[1] != null) && (v[0].compareTo(v[1]) > 0)  ? (R) template.newInstance(v[1], v[0])
                                                                                              : (R) template.newInstance(v[0], v[1]));
            }
            else
            {
                throw new IllegalArgumentException("Range must be Comparable array!");
            }
        }
        return rangeList;
    }

    /**
     * Transforms sequence of Comparable[] { min, max } to a sorted and merged range list.
     */
    public List<R> buildRangeList(Collection<Object> value)
    {
        List<R> rangeList = addRangeValues(value, null);
        sortAndMergeRangeList(rangeList);
        return rangeList;
    }

    /**
     * Sort and merge (join) given range list. All ranges of given list are merged so that all value are in exactly one
     * of the merged ranges (connected ranges with boundary included), ranges are ordered from value less than all
     * the starting values, to greater than all the ending values (assuming open end / begin range from infinity to
     * infinity).
     */
    public void sortAndMergeRangeList(List<R> ranges)
    {
        // Ranges with an open start sort before all others.
        Collections.sort(ranges, new Comparator<R>()
        {
            public int compare(R l1, R l2)
            {
                if (l1.start == null)
                {
                    return (l2.start == null ? 0: -1);
                }
                return l2.start == null ? 1 : l1.start.compareTo(l2.start);
            }
        });

        // after sorting ranges, a former range is always smaller than all starts and ends of further ranges.
        // only check for gap between ranges.

        for (ListIterator<R> i = ranges.listIterator();i.hasNext();)
        {
            R r1 = i.next();
            while (i.hasNext())
            {
                R r2 = i.next();
                // Touching ranges merge too, because the boundary belongs to both: (1, 3) and (3,
                // 5) become (1, 5). An open end absorbs every range that follows it.
                if (r1.end == null || r2.start == null || r1.end.compareTo(r2.start) >= 0)
                {
                    // Merge ranges
                    r1.end = rangeMax(r1.end, r2.end);
                    i.remove();
                }
                else
                {
                    // r2 starts the next merge
                    i.previous();
                    break;
                }
            }
        }
    }

    /**
     * Returns the inverse range list. If there was no range element at all, null is returned. Given range list should
     * be sorted, and distinct, i.e. sortAndMergeRangeList should be called before (as with buildRangeList).
     * @param rangeList  The range list to invert.
     * @return   The inverted range list.
     */
    @SuppressWarnings("unchecked")
    public List<R> invertRangeList(List<R> rangeList)
    {
        if (rangeList == null || rangeList.isEmpty())
        {
            return null;
        }
        // There is at most one gap before each range plus one after the last, hence size + 1.
        List<R> inverted = new ArrayList<R>(rangeList.size() + 1);
        Comparable end = null;
        for (R range : rangeList)
        {
            // A range with an open start has no gap before it.
            if (range.start != null)
            {
                // The first gap starts at null, that is, unbounded: [(1, 3), (5, null)] inverts to
                // [(null, 1), (3, 5)]. Gap bounds reuse the range bounds, so boundary values
                // appear in both.
                inverted.add((R) template.newInstance(end, range.start));
            }
            end = range.end;
        }
        // When the last range ends open there is no trailing gap. A single (null, null) range
        // therefore inverts to an empty list, not null.
        if (end != null)
        {
            inverted.add((R) template.newInstance(end, null));
        }
        return inverted;
    }

    // null stands for infinity
    private static Comparable rangeMax(Comparable l1, Comparable l2)
    {
        // Null wins as the larger value; otherwise the greater of the two is returned.
        return ((l1 != null) && (l2 == null || l1.compareTo(l2) <= 0)) ? l2 : l1;
    }
}
