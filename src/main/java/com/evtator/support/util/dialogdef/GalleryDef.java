/*
 * Reads a gallery element into cell size settings, a list of cell items and a sort order. The
 * constructor fills the length attributes, builds one CellItemDef per cell-item child and reads
 * the sorting child last; both lists are wrapped as unmodifiable, and AssetQueryViewDef exposes
 * the sort list as its own. The element must be non-null, since attributes are read from it at
 * once.
 */
package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.Xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GalleryDef
{
    public final LengthAttribute           cellWidth = new LengthAttribute();

    public final LengthAttribute           cellHeight = new LengthAttribute();

    /**
     * Minimum height of cell.
     * Maybe NaN, only used if isHeightControllable is true.
     * 
     */
    public final LengthAttribute           minCellHeight = new LengthAttribute();

    /**
     * Maximum height of cell.
     * Maybe NaN, only used if isHeightControllable is true.
     * 
     */
    public final LengthAttribute           maxCellHeight = new LengthAttribute();

    public final BooleanAttribute          isHeightControllable = new BooleanAttribute();

    public final List<SortOrder>           sorting;
    
    public final List<CellItemDef>         cellItemDefs;

    public final Xml                       xml;

    public GalleryDef(Xml xml, ErrorHandler errorHandler) 
    {
        this.xml = xml;

        cellWidth.set(xml, "cell-width", errorHandler);
        cellHeight.set(xml, "cell-height", errorHandler);
        minCellHeight.set(xml, "min-height", errorHandler);
        maxCellHeight.set(xml, "max-height", errorHandler);
        isHeightControllable.set(xml, "controllable-height", false);
        
        List<CellItemDef> cellRowDefs = new ArrayList<CellItemDef>();
        for (Xml cellRowXml : xml.findAll("cell-item")) {
            cellRowDefs.add(new CellItemDef(cellRowXml, errorHandler));
        }
        cellItemDefs = Collections.<CellItemDef>unmodifiableList(cellRowDefs);
        
        // A missing sorting element gives an empty list rather than null.
        this.sorting = readSortings(xml.find(DialogDefConstants.ELEMENT_NAME_SORTING));
    }

    /**
     * Each sort-col child gives one SortOrder from its key attribute, ascending unless
     * ascending="false", in document order.
     */
    private static List<SortOrder> readSortings(Xml sortingXml) 
    {
        List<SortOrder> l = new ArrayList<SortOrder>();
        if (sortingXml != null) {
            for (Xml sortXml : sortingXml.findAll(DialogDefConstants.ELEMENT_NAME_SORT_COL)) {
                l.add(new SortOrder(sortXml.getAttr("key"), sortXml.getBoolean("@ascending", true)));
            }
        }
        return Collections.<SortOrder>unmodifiableList(l);
    }
}
