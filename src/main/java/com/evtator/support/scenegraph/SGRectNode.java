/*
 * Scene node that draws a rectangle, filled and/or outlined, using the node's geometry for
 * position and size; its drawing bounds widen to include the stroke.
 */
package com.evtator.support.scenegraph;

public class SGRectNode extends SGNode {
    private SGStroke stroke;
    private SGPaint strokePaint;
    private SGPaint fillPaint;

    public SGRectNode(double width, double height, SGStroke stroke, SGPaint strokePaint, SGPaint fillPaint)
        { this(0, 0, width, height, stroke, strokePaint, fillPaint); }

    public SGRectNode(double x, double y, double width, double height, SGStroke stroke, SGPaint strokePaint, SGPaint fillPaint) {
        this.stroke = stroke;
        this.strokePaint = strokePaint;
        this.fillPaint = fillPaint;
        setLocation(x, y);
        geometry.setSize(width, height, 0);
    }

    /**
     * When a stroke is set, the stroke itself supplies the outer bounds, so the outline's extent
     * beyond the geometry is part of the drawn area.
     */
    protected SGRect drawBounds() { 
        SGRect r = geometry.getBounds();
        return stroke != null ? stroke.createOuterBounds(r.x, r.y, r.width, r.height) : r;
    }

    /**
     * Fill is drawn before the outline so the stroke paints over the fill edge. Each step is
     * skipped when its paint is null, and the outline also needs a non-null stroke.
     */
    protected void drawNode(SGGraphics g) {
        SGRect r = geometry.getBounds();
        if (fillPaint != null) {
            g.setPaint(fillPaint);
            g.fill(r);
        }
        if (stroke != null && strokePaint != null) {
            g.setPaint(strokePaint);
            g.setStroke(stroke);
            g.draw(r);
        }
    }
}
