/*
 * Holds an int from an XML attribute, with -1 marking unset, so a real value of -1 cannot be told
 * apart from a missing one.
 */
package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.Xml;

public class IntAttribute
{
    private int value = -1, defaultValue = -1;

    public IntAttribute() {}

    public void set(int value)
    {
        this.value = value;
        this.defaultValue = value;
    }

    public void set(Xml xml, String attrName)
    {
        set(xml, attrName, -1);
    }

    /**
     * The attribute is always read with -1 as its fallback; defaultValue only comes in through
     * getValue(), e.g. a missing attribute with default 5 gives 5.
     */
    public void set(Xml xml, String attrName, int defaultValue)
    {
        value = xml.getAttrInt(attrName, -1);
        this.defaultValue = defaultValue;
    }

    public int getValue()
    {
        return value != -1 ? value : defaultValue;
    }

    public int getValue(int dflt)
    {
        return value != -1 ? value : dflt;
    }
}
