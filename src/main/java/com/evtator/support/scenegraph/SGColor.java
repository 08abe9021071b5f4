/*
 * Immutable RGBA color. Each component is checked to lie in 0..255 at construction, and alpha
 * defaults to opaque 255 when omitted.
 */
package com.evtator.support.scenegraph;

/**
 * An immutable representation of a color.
 */
public class SGColor {  
    public final int r;
    public final int g;
    public final int b;
    public final int a;
    
    public SGColor(int r, int g, int b) {
        this(r, g, b, 255);    
    }
    
    public SGColor(int r, int g, int b, int a) {
        check(r, "r");
        check(g, "g");
        check(b, "b");
        check(a, "a");
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
    
    public static SGColor create(String s) {
        // Integer.decode accepts decimal, 0x, # or leading-zero octal forms, and only the low 24
        // bits are used; e.g. "#FF8000" gives r=255, g=128, b=0 with alpha 255.
        int rgb = Integer.decode(s);
        return new SGColor((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
    }
    
    public SGColor withAlpha(int a) {
        return new SGColor(r, g, b, a);
    }
    
    private static void check(int v, String descr) {
        // Any value outside 0..255, such as 256 or -1, throws an exception naming the component.
        if (v < 0 || v > 255) {
            throw new IllegalArgumentException("Invalid value for color component " + descr + ": " + v);
        }
    }
}
