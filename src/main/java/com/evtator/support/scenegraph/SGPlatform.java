/*
 * Abstracts the rendering backend: factory methods for strokes, paints, effects, transforms,
 * fonts, buffered images and an animation manager, along with theme queries, a service URL prefix
 * and asynchronous image loading into an image node.
 */
package com.evtator.support.scenegraph;

import com.evtator.support.scenegraph.animation.SGAnimationManager;

public interface SGPlatform {
    SGStroke basicStroke(double width);
    SGPaint colorPaint(SGColor color);
    SGPaint colorPaint(int r, int g, int b, int alpha);
    boolean isDarkLookAndFeel();
    SGPaint foreground();
    SGPaint foreground(int alpha);
    SGEffect deactivatedEffect();
    SGEffect shadowEffect(int xOffset, int yOffset);
    SGTransform rotateTransform(double angle);
    SGTransform scaleTransform(double factor);
    SGAnimationManager defaultAnimationManager();
    SGFont defaultFont(int fontSize, boolean bold, boolean italic);
    SGBufferedImage createBufferedImage(int width, int height);

    String serviceURLPrefix();

    LoadImageRequest loadImageAsync(String urlPath, SGImageNode imageNode);

    /**
     * Handle returned by loadImageAsync so the caller can ask for the pending load to be
     * cancelled.
     */
    interface LoadImageRequest {
        void cancel();
    }


}
