package com.evtator.support.scenegraph;

/**
 * Representation of a font.
 * 
 * The actual representation depends on the platform and thus cannot be
 * dealt with directly in scenegraph code. To use a font anyway, pass it to the graphics' setFont method.
 * To get the default font, call {@link SGFactory#defaultFont(int, boolean, boolean)} and its
 * overloads.
 */
public interface SGFont {
    /**
     * Text metrics; SGGeometry takes ascent and descent to derive height and the baseline
     * position.
     */
    double width(String s);
    double ascent();
    double descent();

}
