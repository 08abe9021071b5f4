/*
 * Stand-in for the UI toolkit platform that the scene graph is drawn with (the host program hands
 * an SGPlatform to SGFactory.initialize; nothing in this library implements one): plain Java2D over
 * BufferedImages, usable headless.
 */
package com.evtator.support.scenegraph.java2d;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

import com.evtator.support.scenegraph.SGFont;

/** An AWT font measured with an antialiased, fractional render context. */
public class Java2DFont implements SGFont {
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    final Font font;
    private final LineMetrics metrics;

    public Java2DFont(Font font) {
        this.font = font;
        this.metrics = font.getLineMetrics("Xg", FRC);
    }

    @Override
    public double width(String s) {
        return font.getStringBounds(s, FRC).getWidth();
    }

    @Override
    public double ascent() {
        return metrics.getAscent();
    }

    @Override
    public double descent() {
        return metrics.getDescent();
    }
}
