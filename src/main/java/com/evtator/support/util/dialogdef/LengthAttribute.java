package com.evtator.support.util.dialogdef;

import com.evtator.support.util.PlatformSupportInstance;
import com.evtator.support.xml.Xml;

import java.awt.Font;
import java.util.Locale;

/**
 * Length value with unit.
 * 
 */
public class LengthAttribute
{
    /** may be NaN if not set */
    private float value = Float.NaN;
    private Unit unit;

    /**
     * Units of a length; the XML spelling is lower case, as in "12px".
     */
    public static enum Unit {
        /** pixels */
        PX,
        /** points */
        PT,
        /** millimeters */
        MM, CM, EM, EX, 
        /** Line height of element */
        LN,
        /** inches */
        IN,
        /** picas */
        PC
    }
    
    public LengthAttribute() {}

    /**
     * A null unit is rejected so that getValue(String) can always format it.
     */
    public void set(float value, Unit unit)
    {
        if (unit == null) {
            throw new NullPointerException("unit");
        }
        this.value = value;
        this.unit = unit;
    }
    
    public void set(Xml xml, String attrName, ErrorHandler errorHandler) 
    {
        set(xml, attrName, Float.NaN, Unit.PX, errorHandler);
    }

    /**
     * A missing attribute stores the defaults without the platform. A present attribute requires
     * PlatformSupportInstance.instance, which parses into this object.
     */
    public void set(Xml xml, String attrName, float defaultValue, Unit defaultUnit, ErrorHandler errorHandler)
    {
        if (defaultUnit == null) {
            defaultUnit = Unit.PX;
        }
        
        String strValue = xml.getAttr(attrName);
        if (strValue == null) {
            value = defaultValue;
            unit = defaultUnit;
            return;
        }
        
        PlatformSupportInstance.instance.parseLength(strValue, defaultValue, defaultUnit, errorHandler, this);
    }


    /**
     * Used client side to look up px depending on the font settings.
     * 
     * @param f font used for font-relative units
     * @param dflt value returned if no length is set
     * @return length in px
     */
    public int getPx(Font f, int dflt)
    {
        // An unset length returns dflt before the platform is needed.
        if (Float.isNaN(value)) {
            return dflt;
        }

        if (PlatformSupportInstance.instance == null) {
            throw new IllegalStateException("ClientDialogDefSupport instance needed to convert length to px");
        }
        
        return PlatformSupportInstance.instance.getPx(value, unit, f);
    }

    public String getValue(String dflt)
    {
        // Joins the float and the unit, for example 12 px gives "12.0px".
        return !Float.isNaN(value) ? (value + unit.toString().toLowerCase(Locale.ROOT)) : dflt;
    }
    
    public float getValue(float dflt)
    {
        return !Float.isNaN(value) ? value : dflt;
    }

    public Unit getUnit()
    {
        return unit;
    }


}
