/*
 * Holds a double from an XML attribute, with NaN marking unset, so getValue(dflt) returns dflt
 * when the attribute was missing.
 */
package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.Xml;

public class DoubleAttribute
{
    private double  value = Double.NaN;

    public DoubleAttribute() {}

    public void set(double value)
    {
        this.value = value;
    }

    public void set(Xml xml, String attrName)
    {
        this.value = xml.getDouble("@" + attrName, Double.NaN);
    }

    public double getValue(double dflt)
    {
        return !Double.isNaN(value) ? value : dflt;
    }
}
