/*
 * Stand-in for the UI toolkit platform that the scene graph is drawn with (the host program hands
 * an SGPlatform to SGFactory.initialize; nothing in this library implements one): plain Java2D over
 * BufferedImages, usable headless.
 */
package com.evtator.support.scenegraph.java2d;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import com.evtator.support.scenegraph.SGBufferedImage;
import com.evtator.support.scenegraph.SGEffect;

/** The platform's image effects. */
final class Java2DEffects {
    private Java2DEffects() {
    }

    /** Grey, half transparent copy of the image, drawn in place. */
    static SGEffect deactivated() {
        return new SGEffect() {
            @Override
            public double xOffset() {
                return 0;
            }

            @Override
            public double yOffset() {
                return 0;
            }

            @Override
            public SGBufferedImage filter(SGBufferedImage picture) {
                BufferedImage src = ((Java2DImage) picture).getImage();
                BufferedImage result = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
                for (int y = 0; y < src.getHeight(); y++) {
                    for (int x = 0; x < src.getWidth(); x++) {
                        int argb = src.getRGB(x, y);
                        int grey = (((argb >> 16) & 0xff) + ((argb >> 8) & 0xff) + (argb & 0xff)) / 3;
                        int a = (argb >>> 24) / 2;
                        result.setRGB(x, y, (a << 24) | (grey << 16) | (grey << 8) | grey);
                    }
                }
                return new Java2DImage(result);
            }
        };
    }

    /**
     * Blurred dark copy of the image's shape behind it, shifted down by offsetY; the result grows
     * by size on every side, which the negative offsets take back.
     */
    static SGEffect shadow(int size, int offsetY) {
        return new SGEffect() {
            @Override
            public double xOffset() {
                return -size;
            }

            @Override
            public double yOffset() {
                return -size;
            }

            @Override
            public SGBufferedImage filter(SGBufferedImage picture) {
                BufferedImage src = ((Java2DImage) picture).getImage();
                int w = src.getWidth() + 2 * size;
                int h = src.getHeight() + 2 * size;
                BufferedImage shadow = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = shadow.createGraphics();
                g.drawImage(src, size, size + offsetY, null);
                g.setComposite(AlphaComposite.SrcIn);
                g.setColor(new Color(0, 0, 0, 96));
                g.fillRect(0, 0, w, h);
                g.dispose();
                if (size > 0) {
                    int k = size;
                    float[] kernel = new float[k * k];
                    java.util.Arrays.fill(kernel, 1f / (k * k));
                    shadow = new ConvolveOp(new Kernel(k, k, kernel), ConvolveOp.EDGE_NO_OP, null).filter(shadow, null);
                }
                BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                g = result.createGraphics();
                g.drawImage(shadow, 0, 0, null);
                g.drawImage(src, size, size, null);
                g.dispose();
                return new Java2DImage(result);
            }
        };
    }
}
