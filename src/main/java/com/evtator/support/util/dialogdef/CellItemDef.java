/*
 * Describes one item in a gallery cell: on top of the shared ItemDef attributes it reads a type
 * that falls back to TEXT, an optional width and height, and its nested cell-item children.
 */
package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.Xml;

import java.util.ArrayList;
import java.util.List;

public class CellItemDef
    extends ItemDef
{

    public static enum Type
    {
        ALL_ICONS,
        TEXT,
        THUMBNAIL, ICON, ICON_LIST,
    }

    public final EnumAttribute<Type>    type = new EnumAttribute<Type>();

    public final LengthAttribute        width = new LengthAttribute();

    public final LengthAttribute        height = new LengthAttribute();

    public final List<ColumnDef>        children;

    public CellItemDef(Xml xml, ErrorHandler errorHandler)
    {
        super(xml, errorHandler);
        
        type.set(xml, "type", Type.class, Type.TEXT, errorHandler);
        width.set(xml, "width", errorHandler);
        height.set(xml, "height", errorHandler);
        
        children = new ArrayList<ColumnDef>();
        // Nested cell-item elements are parsed as ColumnDef with sort-by-default off, so each
        // child gets the full set of column attributes.
        for (Xml childXml : xml.findAll("cell-item")) {
            children.add(new ColumnDef(childXml, false, errorHandler));
        }
    }
}
