/*
 * Drawing surface used by nodes. It keeps a transform state saved and restored in pairs, with
 * translation, scaling and rotation, alongside alpha, paint, stroke and font. It draws shapes,
 * lines, text and images.
 */
package com.evtator.support.scenegraph;

public interface SGGraphics {
    void save();
    void restore();
    void translate(double x, double y);
    void transform(SGTransform t);
    void setPaint(SGPaint p);
    void setStroke(SGStroke s);
    double getAlpha();
    void setAlpha(double a);
    void scale(double f);
    void rotate(double s);
    void drawImage(SGBufferedImage i, int x, int y);
    void drawImage(SGBufferedImage i, int x, int y, int w, int h);
    void fill(SGRect r);
    void draw(SGRect r);
    void fill(SGPath p);
    void draw(SGPath p);
    void drawLine(double x1, double y1, double x2, double y2);
    void setFont(SGFont f);
    void drawString(String s, double x, double y);
    /**
     * Nodes call this right after drawing to record the area they covered, given in their current
     * local coordinates.
     */
    SGDirtyRects.DirtyRect createDirtyRect(double x, double y, double w, double h);
    void dispose();
}
