/*
 * Describes one table column, reading every column attribute from its XML element on top of the
 * shared ItemDef attributes the superclass already read. Order matters in the constructor: the
 * type is read first because it sets the fixed-width default, and the source attributes from
 * ItemDef set the sortable default. Number columns read align again with RIGHT as the fallback.
 * When a platform support instance is registered, it gets the finished column last, after ItemDef
 * already passed it once, so it sees every attribute.
 */
package com.evtator.support.util.dialogdef;

import com.evtator.support.util.PlatformSupportInstance;
import com.evtator.support.xml.Xml;

import java.awt.Font;
import java.util.Collections;
import java.util.List;

public class ColumnDef
    extends ItemDef
{
    public final EnumAttribute<ColumnType>  type = new EnumAttribute<ColumnType>();

    public final StringAttribute            label = new StringAttribute();

    public final BooleanAttribute           isTree = new BooleanAttribute();

    public final BooleanAttribute           isFixedWidth = new BooleanAttribute();

    public final BooleanAttribute           isSortable = new BooleanAttribute();

    public final BooleanAttribute           isVisible = new BooleanAttribute();
    
    public final BooleanAttribute           isAutoResize = new BooleanAttribute();

    public final BooleanAttribute           isDnD = new BooleanAttribute();
    
    public final LengthAttribute            width = new LengthAttribute();
    
    public final LengthAttribute            minWidth = new LengthAttribute();
    
    public final StringAttribute            tooltip = new StringAttribute();
    
    public final StringAttribute            format = new StringAttribute();
    
    public final BooleanAttribute           changeable = new BooleanAttribute();
    
    public final StringAttribute            printWidth = new StringAttribute();
    
    public final BooleanAttribute           printScaleDownToFit = new BooleanAttribute();

    public final StringAttribute            headerIconKey =  new StringAttribute();

    public final BooleanAttribute           isEditable = new BooleanAttribute();

    public final Attribute<Object>          defaultValue = new Attribute<Object>();

    public final StringAttribute            checkedValue = new StringAttribute();

    public final StringAttribute            uncheckedValue = new StringAttribute();

    public final Attribute<Font>            headerFont = new Attribute<Font>();

    public final Attribute<Font>            bodyFont = new Attribute<Font>();

    public final BooleanAttribute           isCellRow = new BooleanAttribute();

    /**
     * Starts as a shared empty list; getCellRows returns it as is.
     */
    protected List<? extends ColumnDef>     rows = Collections.<ColumnDef>emptyList();
    
    /**
     * With no element, ItemDef leaves xml null and sets align to LEFT; every other attribute stays
     * unset.
     */
    public ColumnDef() {}

    public ColumnDef(Xml xml, boolean allColumnsSortableByDefault, ErrorHandler errorHandler)
    {
        super(xml, errorHandler);

        type.set(xml, "type", ColumnType.class, ColumnType.TEXT, errorHandler);
        label.set(xml, "label");
        isTree.set(xml, "tree", false);
        isDnD.set(xml, "dnd", false);
        // Icon columns default to fixed width; an explicit fixed-width attribute overrides that
        // either way.
        isFixedWidth.set(xml, "fixed-width", type.getValue() == ColumnType.ICON);
        // Sortable by default when the table makes all columns sortable or when the column names a
        // sorting-source or source; a plain column with neither, and false passed in, is
        // unsortable unless sortable="true".
        isSortable.set(xml, "sortable", allColumnsSortableByDefault || sortingSource.getValue() != null || source.getValue() != null);
        isVisible.set(xml, "visible", true);
        width.set(xml, "width", errorHandler);
        minWidth.set(xml, "min-width", errorHandler);
        isAutoResize.set(xml, "auto-resize", false);
        tooltip.set(xml, "tooltip");
        format.set(xml, "format");
        changeable.set(xml, "changeable", false);
        printWidth.set(xml, "print-width");
        printScaleDownToFit.set(xml, "print-scale-down-to-fit", false);
        headerIconKey.set(xml, "header-icon-key");
        isEditable.set(xml, "editable", false);
        // Stored as the raw attribute string, or null when the attribute is absent.
        defaultValue.set(xml.getAttr("defaultValue"));
        checkedValue.set(xml, "checkedvalue");
        uncheckedValue.set(xml, "uncheckedvalue");
        
        if (type.getValue() == ColumnType.NUMBER) {
            // Replaces the LEFT fallback that ItemDef used, so a number column without an align
            // attribute is right-aligned; an explicit align still wins.
            align.set(xml, "align", DialogDefConstants.HAlign.class, DialogDefConstants.HAlign.RIGHT, errorHandler);
        }
        
        if (PlatformSupportInstance.instance != null) {
            PlatformSupportInstance.instance.init(this, errorHandler);
        }
    }
    
    public List<? extends ColumnDef> getCellRows()
    {
        return rows;
    }
}
