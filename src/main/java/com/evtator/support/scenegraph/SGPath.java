package com.evtator.support.scenegraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Platform independent outline made of lines and cubic curves. It only records the segments; the
 * platform's graphics walks them in {@link SGGraphics#fill(SGPath)} and {@link SGGraphics#draw(SGPath)}.
 */
public class SGPath {
    public enum SegmentType { MOVE, LINE, CUBIC, CLOSE }

    /** One recorded step with its end point last in coords (control points first for CUBIC). */
    public static class Segment {
        public final SegmentType type;
        public final double[] coords;

        Segment(SegmentType type, double... coords) {
            this.type = type;
            this.coords = coords;
        }
    }

    private final List<Segment> segments = new ArrayList<>();

    public void moveTo(double x, double y) {
        segments.add(new Segment(SegmentType.MOVE, x, y));
    }

    public void lineTo(double x, double y) {
        segments.add(new Segment(SegmentType.LINE, x, y));
    }

    /** Cubic curve through the control points (x1,y1) and (x2,y2) to (x3,y3). */
    public void curveTo(double x1, double y1, double x2, double y2, double x3, double y3) {
        segments.add(new Segment(SegmentType.CUBIC, x1, y1, x2, y2, x3, y3));
    }

    public void close() {
        segments.add(new Segment(SegmentType.CLOSE));
    }

    public List<Segment> getSegments() {
        return segments;
    }
}
