/*
 * Scene node that draws one stroked line between two points in its own coordinates, using the
 * stroke and paint given at construction.
 */
package com.evtator.support.scenegraph;

/** A scenegraph line node. */
public class SGLineNode extends SGNode {
    private double x1;
    private double y1;
    private double x2;
    private double y2;
    private SGStroke stroke; 
    private SGPaint strokePaint;
    
    public SGLineNode(double x1, double y1, double x2, double y2, SGStroke stroke, SGPaint strokePaint) {
        // The geometry has zero size; the line's extent is reported by drawBounds instead.
        super(0, 0, 0, 0);

        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;

        this.stroke = stroke;
        this.strokePaint = strokePaint;
    }
    
    @Override
    protected void drawNode(SGGraphics g) {
        g.setStroke(stroke);
        g.setPaint(strokePaint);
        g.drawLine(x1, y1, x2, y2);
    }
    
    @Override
    protected SGRect drawBounds() {
        double xx1 = Math.min(x1, x2);
        double yy1 = Math.min(y1, y2);
        double xx2 = Math.max(x1, x2);
        double yy2 = Math.max(y1, y2);
        
        // Bounding box of the endpoints, ignoring stroke width; e.g. (10,5) to (2,8) gives x=2,
        // y=5, width 8, height 3.
        return new SGRect(xx1, yy1, xx2 - xx1, yy2 - yy1);
    }
}
