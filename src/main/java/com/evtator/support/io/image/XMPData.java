package com.evtator.support.io.image;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

/**
 * Helper class for reading out meta data from xmp xml meta data stream.
 */
public class XMPData
{
    /**
     * Both constructors replace this and set loaded, so isLoaded returns true for every object
     * built through them.
     */
    private AXml xmp = AXml.createEmpty();
    /**
     * A single instance is filled and returned by every getSizes call. Callers that change it
     * affect later results.
     */
    private Sizes sizes = new Sizes();
    private boolean loaded = false;

    /**
     * create from xmp string
     * 
     * @param string
     *            the xmp as string
     * @throws Exception
     *             if read error occours
     */
    public XMPData(String string) throws Exception
    {
        xmp = CXmlUtil.parse(string);
        loaded = true;
    }

    /**
     * create from existing xml
     * 
     * @param valueXML
     *            the xmp as AXml
     */
    public XMPData(AXml valueXML)
    {
        xmp = valueXML;
        loaded = true;
    }

    /**
     * check if XMP data is already loaded
     * 
     * @return true: xmp data available, false: no xmp data
     */
    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * get sizes import object of xmp data
     * 
     * @return sizes from xmp meta data
     * @throws Exception
     *             if read error occours
     * @see Sizes
     */
    public Sizes getSizes() throws Exception
    {
        // Reached only if the constructor received null or the parser returned null.
        if (xmp == null)
            throw new IllegalStateException("XMPData object not initialized");

        String xRes = null, yRes = null;
        int unit = -1, xPix = -1, yPix = -1;
        int colorPsd = -1;
        int colorTiff = -1;
        int bitsPerSample = -1;
        String iccProfile = null;

        /*
         * The values are read from the rdf:RDF/rdf:Description elements, e.g.
         * <rdf:Description ...>
         * <photoshop:ColorMode>3</photoshop:ColorMode><photoshop:ICCProfile>Coated FOGRA27 (ISO 12647-2:2004)</photoshop:ICCProfile>
         * </rdf:Description>
         */

        AXml d = xmp.find("rdf:RDF.rdf:Description");
        
        // Every rdf:Description is scanned, and the first value found for each property wins. The
        // element form is checked before the attribute form ("@" prefix).
        while(d != null) 
        {	// must check all possible places for tags with possible different naming (e.g. tiff:XResolution might be @tiff:XResolution, etc.)
            if (xRes == null)
                xRes = d.get("tiff:XResolution");
            if (xRes == null)
                xRes = d.get("@tiff:XResolution");
            if (yRes == null)
                yRes = d.get("tiff:YResolution");
            if (yRes == null)
                yRes = d.get("@tiff:YResolution");
            if (unit < 0)
                unit = d.getInt("tiff:ResolutionUnit", -1);
            if (unit < 0)
            	unit = d.getInt("@tiff:ResolutionUnit", -1);
            if (xPix < 0)
            	xPix = d.getInt("exif:PixelXDimension", -1);
            if (xPix < 0)
                xPix = d.getInt("@exif:PixelXDimension", -1);
            if (yPix < 0)
            	yPix = d.getInt("exif:PixelYDimension", -1);
            if (yPix < 0)
            	yPix = d.getInt("@exif:PixelYDimension", -1);

            if (colorPsd < 0)
            	colorPsd = d.getInt("photoshop:ColorMode", -1);
            if (colorPsd < 0)
                colorPsd = d.getInt("@photoshop:ColorMode", -1);
            if (colorTiff < 0)
            	colorTiff = d.getInt("tiff:PhotometricInterpretation", -1);
            if (colorTiff < 0)
            	colorTiff = d.getInt("@tiff:PhotometricInterpretation", -1);
            if (bitsPerSample < 0)
            	bitsPerSample = d.getInt("tiff:BitsPerSample", -1);
            if (bitsPerSample < 0)
            	bitsPerSample = d.getInt("@tiff:BitsPerSample", -1);

            if (iccProfile == null)
            	iccProfile = d.get("photoshop:ICCProfile");
            if (iccProfile == null)
            	iccProfile = d.get("@photoshop:ICCProfile");

            d = d.findNext();
        }

        if (iccProfile != null)
        	sizes.ICCProfile = iccProfile;

        // Resolution is set only if both rationals and a positive unit were found. Unit 3 is per
        // centimeter and any other positive unit is per inch. Example: "118/1" per cm gives
        // 299.72, truncated to 299 dpi.
        if (xRes != null && yRes != null && unit > 0)
        {
            double toDPI = 1;
            switch (unit)
            {
                case 3:	// centimeter
                    toDPI = 2.54;
                    break;
                default:	// inch
                    break;
            }

            // resolutions are given as rationals "numerator/denominator"
            int sep = xRes.indexOf("/");
            double a = Double.valueOf(xRes.substring(0, sep));
            double b = Double.valueOf(xRes.substring(sep + 1));
            // A zero denominator yields 0 dpi, which later blocks the millimeter computation.
            double xDpi = (b != 0) ? a / b : 0;
            sep = yRes.indexOf("/");
            a = Double.valueOf(yRes.substring(0, sep));
            b = Double.valueOf(yRes.substring(sep + 1));
            double yDpi = (b != 0) ? a / b : 0;

            sizes.dpiX = (int)(xDpi * toDPI);
            sizes.dpiY = (int)(yDpi * toDPI);
        }

        if (xPix > 0)
        	sizes.imageWidth = xPix;
        if (yPix > 0)
        	sizes.imageHeight = yPix;

        // Rounded to two decimals. Example: 2480 px at 300 dpi gives 2480 * 25.4 / 300 = 209.9733,
        // stored as 209.97.
        if (sizes.dpiX > 0 && xPix > 0)
        	sizes.widthmm = Math.round(xPix * 25.4*100 / sizes.dpiX)/100.;
        if (sizes.dpiY > 0 && yPix > 0)
        	sizes.heightmm = Math.round(yPix * 25.4*100 / sizes.dpiY)/100.;

        // photoshop:ColorMode takes precedence over PhotometricInterpretation. Both are mapped to
        // the Sizes codes: 0 bitmap, 1 grayscale, 2 RGB, 3 indexed, 4 CMYK, 5 LAB, 6 YCbCr.
        // Unlisted values leave colorMode at -1.
        if (colorPsd >= 0)
        {
        	// PSD color modes
            switch (colorPsd)
            {
                case 1:	// Grayscale
                	sizes.colorMode = 1;
                    break;
                case 2:	// Indexed
                	sizes.colorMode = 3;
                    break;
                case 3:	// RGB
                	sizes.colorMode = 2;
                    break;
                case 4:	// CMYK
                	sizes.colorMode = 4;
                    break;
                case 9:	// LAB
                	sizes.colorMode = 5;
                    break;
                case 0:	// Bitmap
                	sizes.colorMode = 0;
                    break;
            }
        }
        else if (colorTiff >= 0)
        {
            switch (colorTiff)
            {
                case 0:	// WhiteIsZero
                	// bitsPerSample holds tiff:BitsPerSample. A value above 1 gives grayscale,
                	// otherwise bitmap, including when the property is absent (-1).
                	sizes.colorMode = (bitsPerSample > 1) ? 1 : 0;
                	break;
                case 1:	// BlackIsZero
                	sizes.colorMode = (bitsPerSample > 1) ? 1 : 0;
                    break;
                case 2:	// RGB
                	sizes.colorMode = 2;
                    break;
                case 3:	// RGB Palette
                	sizes.colorMode = 3;
                    break;
                case 5:	// CMYK
                	sizes.colorMode = 4;
                    break;
                case 6:	// YCbCr
                	sizes.colorMode = 6;
                    break;
                case 8:	// CIE L*a*b*
                    sizes.colorMode = 5;
                    break;
                case 9:	// ICCLAB
                    sizes.colorMode = 5;
                    break;
                case 4:	// Transparency mask
                case 7:	// ITULAB
            }
        }

        return sizes;
    }
}
