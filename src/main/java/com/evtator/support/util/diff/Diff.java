package com.evtator.support.util.diff;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Diff implementation as described in
 * <p>
 *  E. Myers: An O(ND) Difference Algorithm and Its Variations,
 *            Algorithmica 1, pp. 251-266, 1986.
 */
public class Diff {
    /**
     * Exception is thrown if the number of {@link DiffNode}s exceeds a limit.
     */
    public static class TooManyDiffNodesException extends Exception {
        public TooManyDiffNodesException(String msg) {
            super(msg);
        }
    }

    /**
     * Backward path from endpos to (0,0) to find backward path
     * which contains the path from (0,0) to endpos finally.
     *
     * @param endpos end node of the path
     * @return If endpos is null, return null.
     *         Otherwise, return forward path.
     */
    private static DiffEdit[] buildEditScript(DiffNode endpos) {
        if( endpos == null )
            return null;

        ArrayList<DiffEdit> diffEdits = new ArrayList<DiffEdit>();

        // A trailing snake is a run of matches rather than an edit, so it is stepped over first.
        DiffNode position = endpos;
        if( position.isSnake )
            position = position.prev;

        // The sentinel at (0, -1) is the only node with a negative y, so the walk stops at the (0,
        // 0) node without turning it into an edit. Identical inputs therefore give an empty array,
        // not null.
        while( position != null && position.prev != null
               && position.prev.y >= 0 ) {
            int cx = position.x;
            int cy = position.y;
            position = position.prev;
            // Each step moves exactly one of x or y by one, so one delta is 1 and the other 0. The
            // edit's x and y are the indexes just before cx and cy. Example: the step from (0, 0)
            // to (1, 0) gives (0, -1, 1, 0), a deletion of a[0]. Prepending keeps the script in
            // forward order.
            diffEdits.add(0, new DiffEdit(cx - 1, cy - 1, cx - position.x, cy - position.y));
            if( position.isSnake )
                position = position.prev;
        }

        return diffEdits.toArray(new DiffEdit[diffEdits.size()]);
    }

    /**
     * Find differences between two arrays.
     *
     * @param a the first array
     * @param b the second array
     * @return If both are empty, return null.
     *         Otherwise, return forward path.
     */
    public static DiffEdit[] diff(Object[] a, Object[] b) {
        final int n = a.length;
        final int m = b.length;

        // both are empty
        if (n == 0 && m == 0) {
            // there is no DIFF at all
            return null;
        }

        // 'a' is empty
        if (n == 0) {
            // These edits use x = y = i; getResult reads only their count when one side is empty.
            return getInsertionOnlyArrayOfLength(m);
        }

        // 'b' is empty
        if (m == 0) {
            return getDeletionOnlyArrayOfLength(n);
        }

        final int max = n + m;
        // v[k + max] holds the furthest node reached on diagonal k = x - y. k stays within
        // -max..max, so the indexes run from 0 to 2 * max.
        final DiffNode[] v = new DiffNode[2 * max + 1];
        // The sentinel sits on diagonal 1, so the first step (d = 0, k = 0) starts at (0, 0) by
        // moving down from it.
        DiffNode endpos = new DiffNode(0, -1, null);
        endpos.isSnake = true;
        v[1 + max] = endpos;

        // d counts the edits so far; n + m edits are enough for any pair of arrays.
        for (int d = 0; d <= max; ++d) {
            for (int k = -d; k <= d; k += 2) {
                int x;
                DiffNode position;
                // On the lower edge only a down move (insertion) is possible, and on the upper
                // edge only a right move (deletion). Otherwise the neighbour that reached further
                // is extended, and a tie prefers the deletion.
                if ((k == -d) || ((k != d) && (v[k - 1 + max].x < v[k + 1 + max].x))) {
                    position = v[k + 1 + max];
                    x = position.x;
                } else {
                    position = v[k - 1 + max];
                    x = position.x + 1;
                }
                int y = x - k;
                // This node records the single edit; any following snake gets its own node so that
                // buildEditScript can tell the two apart.
                position = new DiffNode(x, y, position);
                // a[x].equals is called, so a null element in a throws, while a null in b never
                // matches.
                while ((x < n) && (y < m) && (a[x].equals(b[y]))) {
                    ++x;
                    ++y;
                }
                if (x > position.x) {
                    position = new DiffNode(x, y, position);
                    position.isSnake = true;
                }
                v[k + max] = position;

                // The first diagonal to reach (n, m) gives a shortest edit script.
                if ((x >= n) && (y >= m)) {
                    return buildEditScript(v[k + max]);
                }
            }
        }

        // Not reached: some diagonal always reaches (n, m) by d = n + m.
        return null;
    }

    /**
     * @param length
     *            number of insertions
     * @return array of {@link DiffEdit}s describing <code>length</code>
     *         insertions
     */
    private static DiffEdit[] getInsertionOnlyArrayOfLength(int length) {
        ArrayList<DiffEdit> result = new ArrayList<DiffEdit>();
        for (int i = 0; i < length; i++) {
            DiffEdit diffEdit = new DiffEdit(i, i, 0, 1);
            result.add(diffEdit);
        }

        return result.toArray(new DiffEdit[result.size()]);
    }

    /**
     * @param length
     *            number of deletions
     * @return array of {@link DiffEdit}s describing <code>length</code>
     *         deletions
     */
    private static DiffEdit[] getDeletionOnlyArrayOfLength(int length) {
        ArrayList<DiffEdit> result = new ArrayList<DiffEdit>();
        for (int i = 0; i < length; i++) {
            DiffEdit diffEdit = new DiffEdit(i, i, 1, 0);
            result.add(diffEdit);
        }

        return result.toArray(new DiffEdit[result.size()]);
    }

    /**
     * Find differences between two arrays.
     *
     * @param a the first array
     * @param b the second array
     * @param c the comparator to use
     * @return If both are empty, return null.
     *         Otherwise, return forward path.
     */
    public static DiffEdit[] diff(Object[] a, Object[] b, Comparator<Object> c) {
        final int n = a.length;
        final int m = b.length;

        // both are empty
        if (n == 0 && m == 0) {
            // there is no DIFF at all
            return null;
        }

        // Empty sides are not shortcut here: the search yields x = -1 for pure insertions and y =
        // -1 for pure deletions.
        final int max = n + m;
        final DiffNode[] v = new DiffNode[2 * max + 1];
        DiffNode endpos = new DiffNode(0, -1, null);
        endpos.isSnake = true;
        v[1 + max] = endpos;

        for (int d = 0; d <= max; ++d) {
            for (int k = -d; k <= d; k += 2) {
                int x;
                DiffNode position;
                if ((k == -d) || ((k != d) && (v[k - 1 + max].x < v[k + 1 + max].x))) {
                    position = v[k + 1 + max];
                    x = position.x;
                } else {
                    position = v[k - 1 + max];
                    x = position.x + 1;
                }
                int y = x - k;
                position = new DiffNode(x, y, position);
                // Only a result of 0 counts as a match, so the comparator need not define a
                // consistent order.
                while ((x < n) && (y < m) && (c.compare(a[x], b[y]) == 0)) {
                    ++x;
                    ++y;
                }
                if (x > position.x) {
                    position = new DiffNode(x, y, position);
                    position.isSnake = true;
                }
                v[k + max] = position;

                if ((x >= n) && (y >= m)) {
                    return buildEditScript(v[k + max]);
                }
            }
        }

        return null;
    }

    /**
     * Diff of two arrays of long values that gives up once too many
     * {@link DiffNode}s have been created.
     *
     * @param a the first array
     * @param b the second array
     * @return If both are empty, return null.
     *         Otherwise, return forward path.
     * @throws TooManyDiffNodesException if more than 100000 nodes are created
     */
    protected static DiffEdit[] diffStunted(long[] a, long[] b) throws TooManyDiffNodesException {
        // The start time only feeds the exception message.
        long t = System.currentTimeMillis();

        final int n = a.length;
        final int m = b.length;

        // both are empty
        if (n == 0 && m == 0) {
            // there is no DIFF at all
            return null;
        }

        final int max = n + m;
        final DiffNode[] v = new DiffNode[2 * max + 1];
        DiffNode endpos = new DiffNode(0, -1, null);
        endpos.isSnake = true;
        v[1 + max] = endpos;

        int nbCreatedDiffNodes = 0;

        for (int d = 0; d <= max; ++d) {
            for (int k = -d; k <= d; k += 2) {
                int x;
                DiffNode position;
                if ((k == -d) || ((k != d) && (v[k - 1 + max].x < v[k + 1 + max].x))) {
                    position = v[k + 1 + max];
                    x = position.x;
                } else {
                    position = v[k - 1 + max];
                    x = position.x + 1;
                }
                int y = x - k;
                // otherwise the previous node is reused
                if( x <= n && y <= m || x != position.x ) {
                    position = new DiffNode(x, y, position);
                    nbCreatedDiffNodes++;
                }
                // The primitive long values are compared with ==.
                while ((x < n) && (y < m) && (a[x] == b[y])) {
                    ++x;
                    ++y;
                }
                if (x > position.x) {
                    position = new DiffNode(x, y, position);
                    nbCreatedDiffNodes++;
                    position.isSnake = true;
                }
                v[k + max] = position;

                if ((x >= n) && (y >= m)) {
                    return buildEditScript(v[k + max]);
                }

                // This check runs after the end test, so a script completed on the step that
                // passes the limit is still returned.
                if( nbCreatedDiffNodes > 100000 )
                    throw new TooManyDiffNodesException("Too many DiffNodes (" + nbCreatedDiffNodes + ") with arguments a["+n+"], b["+m+"]. " + "Stopped with d="+d+" k="+k+" after "+(System.currentTimeMillis()-t)+"ms");
            }
        }

        return null;
    }

    /**
     * One element of a diff result: a match, a deletion or an insertion.
     */
    public static class DiffResult {
        public static enum Op {MATCH, DELETION, INSERTION};

        public final Op op;
        public final Object a;
        public final Object b;

        public DiffResult(Op op, Object a, Object b) {
            this.op = op;
            this.a = a;
            this.b = b;
        }
    }

    /**
     * Expands an edit script into the full sequence of matches, deletions and insertions. Between
     * edits, each match consumes one element of both arrays. Example: a = [A], b = [B] gives the
     * edits (0, -1, 1, 0) and (0, 0, 0, 1), and the result DELETION A, INSERTION B.
     */
    public static ArrayList<DiffResult> getResult(DiffEdit[] patch, Object[] a, Object[] b) {
        ArrayList<DiffResult> result = new ArrayList<DiffResult>();

        // null comes only from two empty arrays.
        if (patch == null)
            return result;

        // An empty side is handled by count alone; the edits' x and y are not read.
        if (a.length == 0) {
            for (int i = 0; i < patch.length; i++)
                result.add(new DiffResult(DiffResult.Op.INSERTION, null, b[i]));
            return result;
        }

        if (b.length == 0) {
            for (int i = 0; i < patch.length; i++)
                result.add(new DiffResult(DiffResult.Op.DELETION, a[i], null));
            return result;
        }

        int iOb = 0;
        int iOa = 0;

        for (int i = 0; i < patch.length; i++) {
            // add missing matching elements
            while (iOb <= patch[i].y - patch[i].yDelta) {
                result.add(new DiffResult(DiffResult.Op.MATCH, a[iOa], b[iOb]));
                iOa++;
                iOb++;
            }

            // remove deleted elements
            while (iOa <= patch[i].x + patch[i].xDelta - 1) {
                result.add(new DiffResult(DiffResult.Op.DELETION, a[iOa], null));
                iOa++;
            }

            // add inserted elements
            while (iOb <= patch[i].y + patch[i].yDelta - 1) {
                result.add(new DiffResult(DiffResult.Op.INSERTION, null, b[iOb]));
                iOb++;
            }

            if( i + 1 < patch.length) {
                // add missing matching elements
                while (iOb <= patch[i + 1].y - patch[i + 1].yDelta) {
                    result.add(new DiffResult(DiffResult.Op.MATCH, a[iOa], b[iOb]));
                    iOa++;
                    iOb++;
                }
            }
        }

        // add missing matching elements
        while (iOb < b.length) {
            result.add(new DiffResult(DiffResult.Op.MATCH, a[iOa], b[iOb]));
            iOa++;
            iOb++;
        }

        return result;
    }

    /**
     * Demonstration of the usage.
     *
     * @param args
     *            Not used.
     */
    public static void main(String[] args) {
        String[] a = new String[] { "Hello", "the", "quick", "brown", "fox", "jumps", "eager", "over", "the", "dog", "end" };
        String[] b = new String[] { "Hello", "the", "quick", "black", "fox", "jumps", "eager", "over", "the", "lazy", "dog", "end" };

        DiffEdit[] diffEdits = diff(a, b);
        int iOb = 0;
        int iOa = 0;

        int linesBefore = 1;
        int linesAfter = 1;
        boolean didShowAll = true;

        // diff returns an empty array for identical inputs and null only for two empty ones, which
        // these are not.
        if (diffEdits.length == 0) {
            System.out.println("- identical -");
        } else {
            for (int i = 0; i < diffEdits.length; i++) {
                if (!didShowAll) {
                    // show only linesBefore before this diff result
                    int startingAt = diffEdits[i].y - diffEdits[i].yDelta - linesBefore + 1;

                    if (startingAt > iOb) {
                        System.out.println("[...]");
                        iOb = startingAt;
                    }
                }

                // add missing matching elements
                while (iOb <= diffEdits[i].y - diffEdits[i].yDelta) {
                    System.out.println(b[iOb]);
                    iOa++;
                    iOb++;
                }

                // remove deleted elements
                while (iOa <= diffEdits[i].x + diffEdits[i].xDelta - 1) {
                    System.out.println(a[iOa] + " (delete)");
                    iOa++;
                }

                // add inserted elements
                while (iOb <= diffEdits[i].y + diffEdits[i].yDelta - 1) {
                    System.out.println(b[iOb] + " (insert)");
                    iOb++;
                }

                if( i + 1 < diffEdits.length) {
                    int endingAt = diffEdits[i + 1].y - diffEdits[i + 1].yDelta;

                    if (!didShowAll) {
                        // show only linesAfter after this diff result
                        int maxEnding = iOb + linesAfter - 1;
                        if (maxEnding < endingAt) {
                            endingAt = maxEnding;
                        }
                    }

                    // add missing matching elements
                    while (iOb <= endingAt) {
                        System.out.println(b[iOb]);
                        iOa++;
                        iOb++;
                    }
                }
            }

            // add missing matching elements
            int endingAt = b.length;

            if (!didShowAll) {
                endingAt = Math.min(endingAt, iOb + linesAfter);
            }

            while (iOb < endingAt) {
                System.out.println(b[iOb]);
                iOa++;
                iOb++;
            }

            if (iOb < b.length) {
                System.out.println("[...]");
            }
        }

    }
}
