package com.evtator.support.io.image;

/**
 * Image size, resolution and color information.
 */
public class Sizes
{
    /** the image size in pixels, width of the image in pixel */
    public int          imageWidth              = -1;
    /** the image size in pixels, height of the image in pixel */
    public int          imageHeight             = -1;

    /** the horizontal resolution in dpi */
    public int          dpiX                    = -1;

    /** the vertical resolution in dpi */
    public int          dpiY                    = -1;

    /** the color mode of the image, NOT the
     * color model of the Java Image object. */
    public int          colorMode               = -1;

    /** the width of the image in millimeters, computed from dpiX and
     * imageWidth. */
    public double       widthmm                 = -1;

    /** the height of the image in millimeters, computed from dpiY and
     * imageHeight. */
    public double       heightmm                = -1;

    /** the ICC-profile */
    public String       ICCProfile;

    /** x-offset relative to original data */
    public double       xOffset                 = 0;

    /** y-offset relative to original data */
    public double       yOffset                 = 0;

    /**
     * Unlike the other numeric fields, this does not default to -1, so it reads as 3 even when no
     * source supplied it. XMPData never sets it.
     */
    public int          samplesPerPixel         = 3;

    /** total number of bits per pixel */
    public int          colorDepthBits          = -1;

    /** print information about this object */
    public String toString()
    {
        // Only the size, resolution, color and profile fields are printed. The offsets and
        // samplesPerPixel are left out. Unset numeric fields print as -1 and an unset profile
        // prints as null.
        return "imageWidth=" + imageWidth + " imageHeight=" + imageHeight + " dpiX=" + dpiX + " dpiY=" + dpiY + " colorMode=" + colorMode
            + " colorDepth=" + colorDepthBits + " widthmm=" + widthmm + " heightmm=" + heightmm + " ICC-Profile=" + ICCProfile;
    }

    public int getImageWidth()
    {
        return this.imageWidth;
    }

    public int getImageHeight()
    {
        return this.imageHeight;
    }

    public int getDpiX()
    {
        return this.dpiX;
    }

    public int getDpiY()
    {
        return this.dpiY;
    }

    public int getColorMode()
    {
        return this.colorMode;
    }

    public int getColorDepthBits()
    {
        return this.colorDepthBits;
    }

    public double getWidthmm()
    {
        return this.widthmm;
    }

    public double getHeightmm()
    {
        return this.heightmm;
    }

    public String getICCProfile()
    {
        return this.ICCProfile;
    }
}
