/*
 * Element names and alignment enums shared by the definition readers. Table, column and sorting
 * names carry the namespace prefix, while gallery, cell-item and asset-query-view names are plain;
 * AssetQueryViewDef and GalleryDef find elements by these exact strings.
 */
package com.evtator.support.util.dialogdef;

public class DialogDefConstants
{
    /**
     * Not final, but the prefixed final names below are computed once when the class initializes,
     * so reassigning it later does not change them.
     */
    public static String NAMESPACE = "xe:";

    public static String NAMESPACE_URI = "http://www.evtator.com/xml/3.0.0/xmleditor";

    public static final String ELEMENT_NAME_TABLE = NAMESPACE + "table";

    public static final String ELEMENT_NAME_SORT_COL = NAMESPACE + "sort-col";

    public static final String ELEMENT_NAME_COLUMNS = NAMESPACE + "table-columns";

    public static final String ELEMENT_NAME_INCLUDE_COLUMNS = NAMESPACE + "include-columns";

    public static final String ELEMENT_NAME_SORTING = NAMESPACE + "sorting";

    public static final String ELEMENT_NAME_GALLERY = "gallery";

    public static final String ELEMENT_NAME_CELL_ITEM = "cell-item";

    public static final String ELEMENT_NAME_ASSET_QUERY_VIEW = "asset-query-view";

    public static final String ELEMENT_NAME_COLUMN = DialogDefConstants.NAMESPACE + "column";

    public static enum HAlign
    {
        LEFT,
        CENTER,
        RIGHT,
    }

    public static enum VAlign
    {
        TOP,
        CENTER,
        BOTTOM,
    }

    public static enum PREVIEW_TYPE
    {
        PREVIEW,
        TEXT_PREVIEW,
        BOTH
    }
}
