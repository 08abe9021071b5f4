/*
 * Reads a string attribute straight from XML; the form with dflt uses it for a missing attribute,
 * while the two-argument form leaves null.
 */
package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.Xml;

public class StringAttribute
    extends Attribute<String>
{

    public StringAttribute() 
    {
    }

    public void set(Xml xml, String attrName, String dflt)
    {
        this.value = xml.getAttr(attrName, dflt);
    }

    public void set(Xml xml, String attrName)
    {
        this.value = xml.getAttr(attrName);
    }

}
