/*
 * Stand-in for the UI toolkit platform that the scene graph is drawn with (the host program hands
 * an SGPlatform to SGFactory.initialize; nothing in this library implements one): plain Java2D over
 * BufferedImages, usable headless.
 */
package com.evtator.support.scenegraph.java2d;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import com.evtator.support.scenegraph.SGBufferedImage;
import com.evtator.support.scenegraph.SGGraphics;

/** An ARGB BufferedImage. */
public class Java2DImage implements SGBufferedImage {
    private final BufferedImage image;

    public Java2DImage(BufferedImage image) {
        this.image = image;
    }

    public BufferedImage getImage() {
        return image;
    }

    @Override
    public SGGraphics createGraphics() {
        java.awt.Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return new Java2DGraphics(g);
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }
}
