/*
 * Draws a highlight frame behind an image: filter makes a larger image, fills and/or strokes a
 * rounded rectangle in it, and draws the source on top, inset by padding plus border width. The
 * offsets report that inset as a negative shift.
 */
package com.evtator.support.scenegraph.filter;

import com.evtator.support.scenegraph.SGBufferedImage;
import com.evtator.support.scenegraph.SGEffect;
import com.evtator.support.scenegraph.SGFactory;
import com.evtator.support.scenegraph.SGGraphics;
import com.evtator.support.scenegraph.SGPaint;
import com.evtator.support.scenegraph.SGPath;

public class SGHighlightEffect implements SGEffect {

        private final int padding;
        private final int borderWidth;
        private final int arcSize;
        private final SGPaint borderPaint;
        private final SGPaint backgroundPaint;

        public SGHighlightEffect(int padding, int borderWidth, int arcSize, SGPaint borderPaint, SGPaint backgroundPaint) {
                this.padding = padding;
                this.borderWidth = borderWidth;
                this.arcSize = arcSize;
                this.borderPaint = borderPaint;
                this.backgroundPaint = backgroundPaint;
        }

        @Override
        public double xOffset() {
                // Negative because the source sits padding + borderWidth pixels in from the
                // result's top-left corner; padding 4 and border 2 give -6.
                return -padding - borderWidth;
        }

        @Override
        public double yOffset() {
                return -padding - borderWidth;
        }

        @Override
        public SGBufferedImage filter(SGBufferedImage source) {
                // Each side gains padding and border width, so a 100 x 40 source with padding 4
                // and border 2 becomes 112 x 52.
                int w = source.getWidth() + 2 * padding + 2 * borderWidth;
                int h = source.getHeight() + 2 * padding + 2 * borderWidth;

                SGBufferedImage result = SGFactory.createBufferedImage(w, h);
                SGGraphics g = result.createGraphics();
                
                double x1 = 0;
                double x2 = arcSize;
                // The path's right and bottom edges lie borderWidth in from the image edge, while
                // its left and top edges lie at 0.
                double x3 = w - borderWidth - arcSize;
                double x4 = w - borderWidth;
                double y1 = 0;
                double y2 = arcSize;
                double y3 = h - borderWidth - arcSize;
                double y4 = h - borderWidth;

                SGPath path = new SGPath();
                path.moveTo(x2, y1);
                path.lineTo(x3, y1);
                // Each corner is a cubic curve whose two control points both sit on the
                // rectangle's corner, rounding it over arcSize pixels.
                path.curveTo(x4, y1, x4, y1, x4, y2);
                path.lineTo(x4, y3);
                path.curveTo(x4, y4, x4, y4, x3, y4);
                path.lineTo(x2, y4);
                path.curveTo(x1, y4, x1, y4, x1, y3);
                path.lineTo(x1, y2);
                path.curveTo(x1, y1, x1, y1, x2, y1);
                path.close();

                // A null paint skips that layer; the fill goes first so the stroke lies on top of
                // it.
                if (backgroundPaint != null) {
                        g.setPaint(backgroundPaint);
                        g.fill(path);
                }
                if (borderPaint != null) {
                        g.setStroke(SGFactory.basicStroke(borderWidth));
                        g.setPaint(borderPaint);
                        g.draw(path);
                }
                // Drawn last, the source covers the background and border where they overlap.
                g.drawImage(source, borderWidth + padding, borderWidth + padding);

                g.dispose();
                return result;
        }
}
