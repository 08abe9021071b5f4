/*
 * Holds a box's width, ascent and descent together with horizontal and vertical anchors, and
 * derives from them the bounds rectangle relative to the anchor point. Every setter goes through
 * set, which rejects null anchors and recomputes the cached bounds, so the bounds always match the
 * latest values. The static bounds methods do the placement arithmetic and need no instance.
 */
package com.evtator.support.scenegraph;

public class SGGeometry {
    public enum HAnchor {LEFT, CENTER, RIGHT}
    public enum VAnchor {TOP, CENTER, BASELINE, BOTTOM}
    
    private double ascent;
    private double descent;
    private HAnchor hAnchor;
    private VAnchor vAnchor;
    private SGRect bounds;

    public SGGeometry() {
        set(0, 0, 0, HAnchor.LEFT, VAnchor.TOP);
    }

    public SGGeometry(double width, double ascent, double descent, HAnchor hAnchor, VAnchor vAnchor) {
        set(width, ascent, descent, hAnchor, vAnchor);
    }
    
    public double getLeft() {
        return bounds.x;
    }
    
    public double getTop() {
        return bounds.y;
    }
    
    public double getWidth() {
        return bounds.width;
    }
    
    public double getAscent() {
        return ascent;
    }
    
    public double getDescent() {
        return descent;
    }
    
    public HAnchor getHAlign() {
        return hAnchor;
    }
    
    public SGGeometry.VAnchor getVAlign() {
        return vAnchor;
    }
    
    /** Returns the enclosing bounds given the anchor placement. */
    public SGRect getBounds() {
    	return bounds;
    }
    
    public void set(double width, double ascent, double descent, HAnchor hAnchor, VAnchor vAnchor) {
        if (hAnchor == null) {
            throw new IllegalArgumentException("halign must not be null");
        }
        if (vAnchor == null) {
            throw new IllegalArgumentException("valign must not be null");
        }
        
        this.ascent = ascent;
        this.descent = descent;        
        this.hAnchor = hAnchor;
        this.vAnchor = vAnchor;
        bounds = bounds(width, ascent, descent, hAnchor, vAnchor);
    }
    
    public void setSize(double width, double ascent, double descent) {
        set(width, ascent, descent, hAnchor, vAnchor);
    }
    
    /**
     * Width is read back from the cached bounds, since there is no separate width field.
     */
    public void setAnchor(HAnchor hAnchor, VAnchor vAnchor) {
        set(bounds.width, ascent, descent, hAnchor, vAnchor);
    }
    
    /**
     * x is the left edge's offset from the anchor: LEFT gives 0, CENTER gives -width/2 and RIGHT
     * gives -width; e.g. a centered width of 40 gives x=-20.
     */
    public static SGRect bounds(double width, double ascent, double descent, HAnchor hAnchor, VAnchor vAnchor) {
        double x;
        switch (hAnchor) {
            case LEFT:
                x = 0;
                break;
            case CENTER:
                x = -width / 2;
                break;
            case RIGHT:
                x = -width;
                break;
            // Reached only if an anchor constant has no case above.
            default:
                throw new RuntimeException("Unhandled: " + hAnchor);
        }
        
        // Height spans ascent plus descent; for BASELINE with ascent 12 and descent 4, y=-12 and
        // height 16, so the baseline sits at y=0.
        double height = ascent + descent;
        double y;
        switch (vAnchor) {
            case TOP:
                y = 0;
                break;
            case CENTER:
                y = -height / 2;
                break;
            case BASELINE:
                y = -ascent;
                break;
            case BOTTOM:
                y = -ascent - descent;
                break;
            default:
                throw new RuntimeException("Unhandled: " + vAnchor);
        }
        
        return new SGRect(x, y, width, height);
    }
    
    /**
     * The whole height is treated as ascent with zero descent, so BASELINE and BOTTOM both put y
     * at -height.
     */
    public static SGRect bounds(double width, double height, HAnchor hAnchor, VAnchor vAnchor) {
    	return bounds(width, height, 0, hAnchor, vAnchor);
    }
}
