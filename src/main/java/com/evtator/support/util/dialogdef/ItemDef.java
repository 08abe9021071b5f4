/*
 * Common base for column and cell-item definitions that reads the attributes every item shares
 * from its XML element. The constructor first wraps the error handler with the element name and
 * key, so messages from the attribute parsers below name the item. Once all attributes are read, a
 * registered platform support instance is given the definition.
 */
package com.evtator.support.util.dialogdef;

import com.evtator.support.util.PlatformSupportInstance;
import com.evtator.support.util.dialogdef.DialogDefConstants.HAlign;
import com.evtator.support.util.dialogdef.DialogDefConstants.VAlign;
import com.evtator.support.xml.Xml;

import java.util.HashMap;
import java.util.Map;

public class ItemDef
{

    public final StringAttribute          key = new StringAttribute();

    /** source for cell/column contents */
    public final StringAttribute          source = new StringAttribute();

    public final StringAttribute          formula = new StringAttribute();
    
    public final StringAttribute          sortingSource = new StringAttribute();

    public final StringAttribute          mode = new StringAttribute();
    
    public final StringAttribute          dateFormat = new StringAttribute();
    
    public final StringAttribute          timeFormat = new StringAttribute();

    public final ColorAttribute           negativeColor = new ColorAttribute();

    public final EnumAttribute<HAlign>    align = new EnumAttribute<HAlign>();

    public final EnumAttribute<VAlign>    valign = new EnumAttribute<VAlign>();

    public final StringAttribute          expressionId = new StringAttribute();
    
    public final StringAttribute          cssKey = new StringAttribute();
    
    /**
     * Starts empty; nothing in these constructors fills it.
     */
    public final Map<Object,Object>       clientProperties = new HashMap<Object,Object>();

    public final Xml                      xml;

    public ItemDef()
    {
        xml = null;
        // With no element to read, only align gets a value, LEFT, which is also fixed as its
        // fallback.
        align.set(HAlign.LEFT);
    }

    public ItemDef(Xml xml, ErrorHandler errorHandler)
    {
        this.xml = xml;
        
        // A column keyed price gets the prefix xe:column'price', and a missing key shows '?'.
        errorHandler = new ContextErrorHandler(xml.getNodeName() + "'" + xml.getAttr("key", "?") + "'", errorHandler);
        
        // Falls back to an empty string, unlike the other string attributes here, which stay null
        // when absent.
        key.set(xml, "key", "");
        source.set(xml, "source");
        formula.set(xml, "formula");
        expressionId.set(xml, "expression-id");
        cssKey.set(xml, "css-key");
        sortingSource.set(xml, "sorting-source");
        mode.set(xml, "mode");
        dateFormat.set(xml, "date-format");
        timeFormat.set(xml, "time-format");
        negativeColor.set(xml, "negative-color", null, errorHandler);
        align.set(xml, "align", HAlign.class, HAlign.LEFT, errorHandler);
        valign.set(xml, "valign", VAlign.class, VAlign.CENTER, errorHandler);
        if (PlatformSupportInstance.instance != null) {
            PlatformSupportInstance.instance.init(this, errorHandler);
        }
    }
}
