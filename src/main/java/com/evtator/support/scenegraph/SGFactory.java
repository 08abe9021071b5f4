package com.evtator.support.scenegraph;

import com.evtator.support.scenegraph.animation.SGAnimationManager;

/**
 * The factory - serves as intermediary between the scenegraph code and the {@link SGPlatform} implementation.
 * 
 * Implementations of the scenegraph for a particular UI toolkit only need to
 * implement {@link SGPlatform}. No need to work with this factory directly.
 */
public class SGFactory {
    /**
     * Must be set through initialize before any other method; until then every call throws
     * NullPointerException.
     */
    private static SGPlatform platform;
    
    /**
     * Static, so a later call replaces the platform for all callers.
     */
    public static void initialize(SGPlatform platform) {
        SGFactory.platform = platform;
    }

    public static boolean isDarkLookAndFeel() {
    	return platform.isDarkLookAndFeel();
    }
    
	/** Returns a paint object that paints the given color. */
	public static SGPaint colorPaint(SGColor color) {
        if (color == null) {
            return null;
        }
        return platform.colorPaint(color);
    }

	/** Returns a paint object that paints with the given rgb values. */
    public static SGPaint colorPaint(int r, int g, int b, int a) {
        return platform.colorPaint(r, g, b, a);
    }

    /**
     * Fully opaque, alpha 255.
     */
    public static SGPaint colorPaint(int r, int g, int b) {
        return platform.colorPaint(r, g, b, 255);
    }

    /** Returns a paint object that paints with the platform's default foreground color. */
    public static SGPaint foreground() {
        return platform.foreground();
    }

    /** Returns a paint object that paints with black. */
    public static SGPaint black() {
        return platform.colorPaint(0, 0, 0, 255);
    }
    
    /** Returns a paint object that paints with blue. */
    public static SGPaint blue() {
        return platform.colorPaint(0, 0, 255, 255);
    }

    /** Returns a paint object that paints with red. */
    public static SGPaint red() {
        return platform.colorPaint(255, 0, 0, 255);
    }

    /** Returns a paint object that paints with white. */
    public static SGPaint white() {
        return platform.colorPaint(255, 255, 255, 255);
    }
    
    /** Returns a paint object that paints with gray. */
    public static SGPaint gray() {
        return platform.colorPaint(128, 128, 128, 255);
    }
    
    /** Returns a paint object that paints with light gray. */
    public static SGPaint lightGray() {
        return platform.colorPaint(192, 192, 192, 255);
    }

    /** Returns a paint object that paints with dark gray. */
    public static SGPaint darkGray() {
        return platform.colorPaint(64, 64, 64, 255);
    }
    
    /** Returns a paint object that paints with yellow. */
    public static SGPaint yellow() {
        return platform.colorPaint(255, 255, 0, 255);
    }

    /** Returns a paint object that paints with orange. */
    public static SGPaint orange() {
        return platform.colorPaint(255, 200, 0, 255);
    }
	
    /** Returns the platform's effect for deactivated nodes. */
    public static SGEffect deactivatedEffect() {
        return platform.deactivatedEffect();
    }
    
    /** Returns an effect that adds a shadow to the node. */
    public static SGEffect shadowEffect() {
        // Default shadow of size 10 with a vertical offset of -2.
        return shadowEffect(10, -2);
    }
    
    /** Returns an effect that adds a shadow to the node with the given shadow size and offset. */
    public static SGEffect shadowEffect(int shadowSize, int shadowOffsetY) {
        return platform.shadowEffect(shadowSize, shadowOffsetY);
    }
    
    /** Returns a stroke object to stroke lines. */
    public static SGStroke basicStroke(double w) {
        return platform.basicStroke(w);
    }

    /** Returns the default font in the requested size in the given style. */
    public static SGFont defaultFont(int sizePx, boolean bold, boolean italic) {
        return platform.defaultFont(sizePx, bold, italic);
    }

    /** Returns the default font with default size in the given style. */
    public static SGFont defaultFont(boolean bold, boolean italic) {
        // Default size is 11 px; the small variants use 9 px.
        return defaultFont(11, bold, italic);
    }

    /** Returns the default font with default size in regular style. */
    public static SGFont defaultFont() {
        return defaultFont(false, false);
    }

    /** Returns a small default font in regular style. */
    public static SGFont defaultFontSmall() {
        return defaultFontSmall(false, false);
    }

    /** Returns a small default font in the given style. */
    public static SGFont defaultFontSmall(boolean bold, boolean italic) {
        return defaultFont(9, bold, italic);
    }
    
    /** Returns the platform's default animation manager. */
	public static SGAnimationManager animationManager() {
		return platform.defaultAnimationManager();
	}

	/** Returns a buffered image instance of the given width and height. */
	public static SGBufferedImage createBufferedImage(int width, int height) {
		return platform.createBufferedImage(width, height);
	}

	/** Returns the URL prefix of the service, as provided by the platform. */
	public static String serviceURLPrefix() {
		return platform.serviceURLPrefix();
	}

	/** Load the image and associate it with a scenegraph image node, asynchronously. */
	public static SGPlatform.LoadImageRequest loadImageAsync(String url, SGImageNode imageNode) {
		return platform.loadImageAsync(url, imageNode);
	}
}
