/*
 * Holds a java.awt.Color read from an XML attribute string, such as "#FF0000", via Color.decode.
 */
package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.Xml;

import java.awt.Color;

public class ColorAttribute
{
    private Color value;

    public void set(Color value)
    {
        this.value = value;
    }

    /**
     * A missing attribute and an undecodable string both end in dflt; only the undecodable string
     * is reported to the error handler.
     */
    public void set(Xml xml, String attrName, Color dflt, ErrorHandler errorHandler)
    {
        String colorStr = xml.getAttr(attrName);
        if (colorStr != null) {
            try {
                value = Color.decode(colorStr);
            }
            catch (NumberFormatException e) {
                errorHandler.error("Invalid color value '" + colorStr + "'", null);
                value = dflt;    // could have been set already
            }
        }
        else {
            value = dflt;
        }
    }

    public Color getValue(Color dflt)
    {
        return value != null ? value : dflt;
    }

    public Color getValue()
    {
        return value;
    }
}
