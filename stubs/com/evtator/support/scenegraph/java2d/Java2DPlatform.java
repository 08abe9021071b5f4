/*
 * Stand-in for the UI toolkit platform that the scene graph is drawn with (the host program hands
 * an SGPlatform to SGFactory.initialize; nothing in this library implements one): plain Java2D over
 * BufferedImages, usable headless.
 */
package com.evtator.support.scenegraph.java2d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import com.evtator.support.scenegraph.SGBufferedImage;
import com.evtator.support.scenegraph.SGColor;
import com.evtator.support.scenegraph.SGEffect;
import com.evtator.support.scenegraph.SGFont;
import com.evtator.support.scenegraph.SGImageNode;
import com.evtator.support.scenegraph.SGPaint;
import com.evtator.support.scenegraph.SGPlatform;
import com.evtator.support.scenegraph.SGRect;
import com.evtator.support.scenegraph.SGStroke;
import com.evtator.support.scenegraph.SGTransform;
import com.evtator.support.scenegraph.animation.SGAnimationManager;
import com.evtator.support.scenegraph.animation.SGAnimations;

/**
 * Java2D platform. Images are loaded in the background from a URL or a file path and handed to their node on the next animation frame,
 * so the scene graph is only changed by the thread that ticks the {@link Java2DAnimationManager}.
 */
public class Java2DPlatform implements SGPlatform {
    private final String serviceURLPrefix;
    private final boolean dark;
    private final Java2DAnimationManager animationManager = new Java2DAnimationManager();
    private final ExecutorService imageLoader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sg-image-loader");
        t.setDaemon(true);
        return t;
    });

    /** A light platform whose service URL prefix is empty. */
    public Java2DPlatform() {
        this("", false);
    }

    public Java2DPlatform(String serviceURLPrefix, boolean darkLookAndFeel) {
        this.serviceURLPrefix = serviceURLPrefix;
        this.dark = darkLookAndFeel;
    }

    static final class Paint implements SGPaint {
        final Color color;

        Paint(Color color) {
            this.color = color;
        }
    }

    static final class Stroke implements SGStroke {
        final BasicStroke stroke;

        Stroke(BasicStroke stroke) {
            this.stroke = stroke;
        }

        /** The outline is centred on the edge, so half the line width lies outside. */
        @Override
        public SGRect createOuterBounds(double x, double y, double width, double height) {
            double w = stroke.getLineWidth() / 2.0;
            return new SGRect(x - w, y - w, width + 2 * w, height + 2 * w);
        }
    }

    static final class Transform implements SGTransform {
        final AffineTransform transform;

        Transform(AffineTransform transform) {
            this.transform = transform;
        }
    }

    @Override
    public SGStroke basicStroke(double width) {
        return new Stroke(new BasicStroke((float) width));
    }

    @Override
    public SGPaint colorPaint(SGColor color) {
        return colorPaint(color.r, color.g, color.b, color.a);
    }

    @Override
    public SGPaint colorPaint(int r, int g, int b, int alpha) {
        return new Paint(new Color(r, g, b, alpha));
    }

    @Override
    public boolean isDarkLookAndFeel() {
        return dark;
    }

    @Override
    public SGPaint foreground() {
        return foreground(255);
    }

    @Override
    public SGPaint foreground(int alpha) {
        return dark ? colorPaint(255, 255, 255, alpha) : colorPaint(0, 0, 0, alpha);
    }

    @Override
    public SGEffect deactivatedEffect() {
        return Java2DEffects.deactivated();
    }

    /** SGFactory passes the shadow size and the vertical shadow offset. */
    @Override
    public SGEffect shadowEffect(int shadowSize, int shadowOffsetY) {
        return Java2DEffects.shadow(shadowSize, shadowOffsetY);
    }

    @Override
    public SGTransform rotateTransform(double angle) {
        return new Transform(AffineTransform.getRotateInstance(angle));
    }

    @Override
    public SGTransform scaleTransform(double factor) {
        return new Transform(AffineTransform.getScaleInstance(factor, factor));
    }

    @Override
    public Java2DAnimationManager defaultAnimationManager() {
        return animationManager;
    }

    @Override
    public SGFont defaultFont(int fontSize, boolean bold, boolean italic) {
        int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
        return new Java2DFont(new Font(Font.SANS_SERIF, style, fontSize));
    }

    @Override
    public SGBufferedImage createBufferedImage(int width, int height) {
        // Java2D has no empty images; an empty node gets a single transparent pixel.
        return new Java2DImage(new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB));
    }

    @Override
    public String serviceURLPrefix() {
        return serviceURLPrefix;
    }

    @Override
    public LoadImageRequest loadImageAsync(String urlPath, SGImageNode imageNode) {
        AtomicBoolean canceled = new AtomicBoolean();
        imageLoader.execute(() -> {
            try {
                BufferedImage image = ImageIO.read(toURL(urlPath));
                if (image != null) {
                    animationManager.run(SGAnimations.action(() -> {
                        if (!canceled.get()) {
                            imageNode.setBufferedImage(new Java2DImage(image));
                        }
                    }));
                }
            } catch (IOException e) {
                // the node stays empty, as with a missing image
            }
        });
        return () -> canceled.set(true);
    }

    private static URL toURL(String urlPath) throws MalformedURLException {
        try {
            return new URL(urlPath);
        } catch (MalformedURLException e) {
            return new File(urlPath).toURI().toURL();
        }
    }
}
