/*
 * Aggregators reduce a buffer of data points. SimpleCompress merges points whose value in one
 * column is equal: it sums their counts, widens their time span to the earliest t0 and latest te,
 * and returns the merged points ordered by start time.
 */
package com.evtator.support.statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class Aggregator {

     public abstract DataBuffer collect(DataBuffer buffer);

    public abstract DataBuffer collect();

    public abstract void add(DataPoint data);

    public static class SimpleCompress extends Aggregator {
        private final int matchCol;

        public SimpleCompress(int matchCol) {
            this.matchCol = matchCol;
        }

        public DataBuffer collect() {
            return null;
        }

        public DataBuffer collect(DataBuffer buffer) {
            // Sort:
            List<DataPoint> buf = new ArrayList<DataPoint>();
            for (DataPoint dp : buffer) {
                buf.add(dp); 
            }
            Collections.sort(buf, new Comparator<DataPoint>() {
                @SuppressWarnings("rawtypes")
				public int compare(DataPoint o1, DataPoint o2) {
                    Comparable v1 = o1.data[matchCol];
                    Comparable v2 = o2.data[matchCol];
                    return v1.compareTo(v2);
                }
            });
            // Here i marks the last kept point and j scans ahead. An equal value is folded into
            // buf[i], and a new value is moved to i+1. For example, sorted values a,a,b with n
            // 1,2,1 become a with n=3 and b. Merging changes the counts and times of the input's
            // own DataPoint objects.
            int i = 0;
            for (int j=0; j<buf.size(); j++) {
                if (i<j) {
                    if (buf.get(i).data[matchCol].equals(buf.get(j).data[matchCol])) {
                        buf.get(i).n += buf.get(j).n;
                        buf.get(i).t0 = Math.min(buf.get(i).t0, buf.get(j).t0);
                        buf.get(i).te = Math.max(buf.get(i).te, buf.get(j).te);
                    } else {
                        i++;
                        if (i<j) buf.set(i, buf.get(j));
                    }
                }
            }
            // An empty input leaves i=0, and min(1,0) is 0, so an empty buffer is returned.
            buf = buf.subList(0, Math.min(i + 1, buf.size()));
            Collections.sort(buf, new Comparator<DataPoint>() {
                public int compare(DataPoint o1, DataPoint o2) {
                    long v1 = o1.t0;
                    long v2 = o2.t0;
                    return (v1<v2) ? -1 : (v1==v2) ? 0 : 1; 
                }
            });
            return new MemoryDataBuffer(buf);
        }

        public void add(DataPoint data) {
        }
    }
}
