/*
 * Keeps a primitive boolean read from an XML attribute; there is no unset state, so the default is
 * applied at read time instead.
 */
package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.Xml;

public class BooleanAttribute
{
    private boolean value;

    public void set(boolean value)
    {
        this.value = value;
    }

    public void set(Xml xml, String attrName, boolean dfltValue)
    {
        value = xml.getBoolean("@" + attrName, dfltValue);
    }

    public boolean getValue()
    {
        return value;
    }
}
