/*
 * Collects regions that need repainting. A rectangle that overlaps a stored one is merged into
 * their common bounding box, so the non-null stored rectangles never intersect one another.
 */
package com.evtator.support.scenegraph;

import java.util.ArrayList;
import java.util.List;

public class SGDirtyRects {

	private ArrayList<DirtyRect> dirtyRects;

	public SGDirtyRects() {
		dirtyRects = new ArrayList<>();
	}

	public void add(DirtyRect r) {
		if (r != null) {
			add(r.x1, r.y1, r.x2, r.y2);
		}
	}
	
	public void add(int x1, int y1, int x2, int y2) {
		for (int i = 0; i < dirtyRects.size(); i++) {
			DirtyRect r = dirtyRects.get(i);
			if (r != null && r.intersects(x1, y1, x2, y2)) {
				// The slot is nulled rather than removed so the loop's indices stay valid, which
				// means the returned list can contain nulls.
				dirtyRects.set(i, null);
				// The union is re-added from the start so it also absorbs any other rectangle it
				// now overlaps; e.g. (0,0,10,10) plus (5,5,20,20) becomes (0,0,20,20).
				add(Math.min(r.x1, x1), Math.min(r.y1, y1), Math.max(r.x2, x2), Math.max(r.y2, y2));
				return;
			}
		}
		dirtyRects.add(new DirtyRect(x1, y1, x2, y2));	
	}

	public void clear() {
		dirtyRects.clear();
	}

	public List<DirtyRect> getDirtyRects() {
		return dirtyRects;
	}

	public static class DirtyRect {
		public final int x1;
		public final int y1;
		public final int x2;
		public final int y2;
        
        public DirtyRect(int x1, int y1, int x2, int y2) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}
        
        /**
         * Edges are inclusive, so rectangles that only share a border (x2=10, xx1=10) count as
         * intersecting.
         */
        private boolean intersects(int xx1, int yy1, int xx2, int yy2) {
        	if (xx1 > x2)
        		return false;
        	if (x1 > xx2)
        		return false;
        	if (yy1 > y2)
        		return false;
        	if (y1 > yy2)
        		return false;
        	return true;
		}
    }
}
