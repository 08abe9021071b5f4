/*
 * Immutable rectangle given as a corner plus width and height, with null-tolerant union, point
 * containment and transformed bounds. transformedBounds turns the four corners into private
 * mutable SGPoint objects, rotates, scales and translates each in that order, and takes the
 * axis-aligned box around the results. main is a small demo that prints to standard error.
 */
package com.evtator.support.scenegraph;

public class SGRect {
    public final double x, y, width, height;

    public SGRect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * A null argument returns the other one, so two nulls give null. Example: (0,0,10,10) with
     * (5,5,10,10) gives x=0, y=0, w=15-0=15, h=15.
     */
    public static SGRect union(SGRect r1, SGRect r2) {
        if (r1 == null) return r2;
        if (r2 == null) return r1;
        double x = Math.min(r1.x, r2.x);
        double y = Math.min(r1.y, r2.y);
        double w = Math.max(r1.x+r1.width, r2.x+r2.width) - x;
        double h = Math.max(r1.y+r1.height, r2.y+r2.height) - y;
        return new SGRect(x, y, w, h);
    }

    /**
     * All four edges are inclusive, so a point exactly at x+width or y+height counts as inside.
     */
    public boolean contains(double xx, double yy) {
        return xx >= x && xx <= x + width && yy >= y && yy <= y + height;
    }

    /**
     * Rotation (radians, via Math.cos and Math.sin) and scaling are both about the origin (0,0),
     * not about the rectangle's own corner or centre. Example: (0,0,10,10) rotated by a quarter
     * turn maps its corners to about (0,0), (0,10), (-10,10) and (-10,0), giving bounds near (-10,
     * 0, 10, 10), with floating-point residue.
     */
    public SGRect transformedBounds(double translateX, double translateY, double scale, double angle) {
        SGPoint p1 = new SGPoint(x, y);
        SGPoint p2 = new SGPoint(x+width, y);
        SGPoint p3 = new SGPoint(x+width, y+height);
        SGPoint p4 = new SGPoint(x, y+height);

        p1.rotate(angle);
        p2.rotate(angle);
        p3.rotate(angle);
        p4.rotate(angle);

        p1.scale(scale);
        p2.scale(scale);
        p3.scale(scale);
        p4.scale(scale);

        p1.translate(translateX, translateY);
        p2.translate(translateX, translateY);
        p3.translate(translateX, translateY);
        p4.translate(translateX, translateY);

        double xMin = min(p1.x, p2.x, p3.x, p4.x);
        double xMax = max(p1.x, p2.x, p3.x, p4.x);
        double yMin = min(p1.y, p2.y, p3.y, p4.y);
        double yMax = max(p1.y, p2.y, p3.y, p4.y);

        // With no scale and no rotation, the original width and height are copied directly instead
        // of computed as max minus min, which avoids floating-point rounding in the size.
        boolean pureTranslation = scale == 1 && angle == 0;
        double newX = pureTranslation ? x + translateX : xMin;
        double newY = pureTranslation ? y + translateY : yMin;
        double newWidth = pureTranslation ? width : xMax - newX;
        double newHeight = pureTranslation ? height : yMax - newY;

        // Consistency check: in the pure-translation case a size change throws a RuntimeException
        // that reports the old and new width and height.
        if (scale == 1 && angle == 0 && (newWidth != width || newHeight != height)) {
            throw new RuntimeException("width: " + width + ", newWidth: " + newWidth + ", " +
                "height: " + height + ", newHeight: " + newHeight);
        }

        return new SGRect(newX, newY, newWidth, newHeight);
    }

    private static double min(double v1, double v2, double v3, double v4) {
        double v = v1;
        if (v2 < v) v = v2;
        if (v3 < v) v = v3;
        if (v4 < v) v = v4;
        return v;
    }

    private static double max(double v1, double v2, double v3, double v4) {
        double v = v1;
        if (v2 > v) v = v2;
        if (v3 > v) v = v3;
        if (v4 > v) v = v4;
        return v;
    }

    public String toString() {
        return "SGRect(" + x + ", " + y + ", " + width + ", " + height + ")";
    }

    private static class SGPoint {
        public double x, y;

        public SGPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public void translate(double translateX, double translateY) {
            x += translateX;
            y += translateY;
        }

        public void scale(double scale) {
            x *= scale;
            y *= scale;
        }

        /**
         * Counter-clockwise rotation about the origin in a y-up frame; the early return at angle 0
         * keeps the coordinates exact and skips the trigonometry.
         */
        public void rotate(double angle) {
            if (angle == 0) return;

            double x2 = x * java.lang.Math.cos(angle) - y * java.lang.Math.sin(angle);
            double y2 = x * java.lang.Math.sin(angle) + y * java.lang.Math.cos(angle);

            this.x = x2;
            this.y = y2;
        }

        public String toString() {
            return "SGPoint(" + x + ", " + y + ")";
        }
    }

    /**
     * Expected output is SGRect(30.0, 30.0, 100.0, 100.0) and then SGPoint(30.0, 40.0).
     */
    public static void main(String[] args) {
        SGRect r = new SGRect(10, 10, 100, 100);
        r = r.transformedBounds(20, 20, 1, 0);

        System.err.println("Result: " + r);

        SGPoint p = new SGPoint(20, 20);
        p.translate(10, 20);
        System.err.println("Translated point: " + p);
    }
}
