/*
 * Immutable pair of a column key and a direction, compared by value so that sort lists holding
 * equal entries compare equal.
 */
package com.evtator.support.util.dialogdef;

public class SortOrder {
    public final String key;
    public final boolean isAscending;

    public SortOrder(String key, boolean isAscending)
    {
        this.key = key;
        this.isAscending = isAscending;
    }

    @Override
    public int hashCode()
    {
        // A null key hashes as 0, and equals treats two null keys as equal, which keeps hashCode
        // consistent with equals.
        int hashCode = key != null ? key.hashCode() : 0;
        hashCode = 31 * hashCode + (isAscending ? 1 : 0);
        return hashCode;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SortOrder)) {
            return false;
        }
        SortOrder other = (SortOrder) obj;
        return isEqual(key, other.key) && isAscending == other.isAscending;
    }

    private static boolean isEqual(Object o1, Object o2)
    {
        if (o1 == null) {
            return o2 == null;
        }
        return o1.equals(o2);
    }

    @Override
    public String toString()
    {
        return "SortOrder[columnKey: " + key + ", ascending: " + isAscending + "]";
    }
}
