/*
 * Stand-in for the UI toolkit platform that the scene graph is drawn with (the host program hands
 * an SGPlatform to SGFactory.initialize; nothing in this library implements one): plain Java2D over
 * BufferedImages, usable headless.
 */
package com.evtator.support.scenegraph.java2d;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.Deque;

import com.evtator.support.scenegraph.SGBufferedImage;
import com.evtator.support.scenegraph.SGDirtyRects;
import com.evtator.support.scenegraph.SGFont;
import com.evtator.support.scenegraph.SGGraphics;
import com.evtator.support.scenegraph.SGPaint;
import com.evtator.support.scenegraph.SGPath;
import com.evtator.support.scenegraph.SGRect;
import com.evtator.support.scenegraph.SGStroke;
import com.evtator.support.scenegraph.SGTransform;

/**
 * SGGraphics over a Graphics2D. save and restore keep the transform and the alpha; dirty
 * rectangles are in device pixels.
 */
public class Java2DGraphics implements SGGraphics {
    private final Graphics2D g;
    private final Deque<Object[]> saved = new ArrayDeque<>();
    private double alpha = 1;

    public Java2DGraphics(Graphics2D g) {
        this.g = g;
    }

    @Override
    public void save() {
        saved.push(new Object[] {g.getTransform(), g.getComposite(), alpha});
    }

    @Override
    public void restore() {
        Object[] state = saved.pop();
        g.setTransform((AffineTransform) state[0]);
        g.setComposite((Composite) state[1]);
        alpha = (Double) state[2];
    }

    @Override
    public void translate(double x, double y) {
        g.translate(x, y);
    }

    @Override
    public void transform(SGTransform t) {
        g.transform(((Java2DPlatform.Transform) t).transform);
    }

    @Override
    public void setPaint(SGPaint p) {
        g.setPaint(((Java2DPlatform.Paint) p).color);
    }

    @Override
    public void setStroke(SGStroke s) {
        g.setStroke(((Java2DPlatform.Stroke) s).stroke);
    }

    @Override
    public double getAlpha() {
        return alpha;
    }

    @Override
    public void setAlpha(double a) {
        alpha = a;
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) Math.max(0, Math.min(1, a))));
    }

    @Override
    public void scale(double f) {
        g.scale(f, f);
    }

    @Override
    public void rotate(double s) {
        g.rotate(s);
    }

    @Override
    public void drawImage(SGBufferedImage i, int x, int y) {
        g.drawImage(((Java2DImage) i).getImage(), x, y, null);
    }

    @Override
    public void drawImage(SGBufferedImage i, int x, int y, int w, int h) {
        g.drawImage(((Java2DImage) i).getImage(), x, y, w, h, null);
    }

    @Override
    public void fill(SGRect r) {
        g.fill(new Rectangle2D.Double(r.x, r.y, r.width, r.height));
    }

    @Override
    public void draw(SGRect r) {
        g.draw(new Rectangle2D.Double(r.x, r.y, r.width, r.height));
    }

    @Override
    public void fill(SGPath p) {
        g.fill(toShape(p));
    }

    @Override
    public void draw(SGPath p) {
        g.draw(toShape(p));
    }

    @Override
    public void drawLine(double x1, double y1, double x2, double y2) {
        g.draw(new Line2D.Double(x1, y1, x2, y2));
    }

    @Override
    public void setFont(SGFont f) {
        g.setFont(((Java2DFont) f).font);
    }

    @Override
    public void drawString(String s, double x, double y) {
        g.drawString(s, (float) x, (float) y);
    }

    /** The rectangle in device pixels, grown to whole pixels. */
    @Override
    public SGDirtyRects.DirtyRect createDirtyRect(double x, double y, double w, double h) {
        Rectangle r = g.getTransform().createTransformedShape(new Rectangle2D.Double(x, y, w, h)).getBounds();
        return new SGDirtyRects.DirtyRect(r.x, r.y, r.x + r.width, r.y + r.height);
    }

    @Override
    public void dispose() {
        g.dispose();
    }

    private static Shape toShape(SGPath p) {
        Path2D.Double path = new Path2D.Double();
        for (SGPath.Segment s : p.getSegments()) {
            double[] c = s.coords;
            switch (s.type) {
            case MOVE:
                path.moveTo(c[0], c[1]);
                break;
            case LINE:
                path.lineTo(c[0], c[1]);
                break;
            case CUBIC:
                path.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
                break;
            default:
                path.closePath();
            }
        }
        return path;
    }
}
