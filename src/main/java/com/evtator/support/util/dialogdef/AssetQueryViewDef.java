/*
 * Resolves one asset-query-view element of a dialog definition, selected by its key attribute,
 * into a view type plus the table or gallery settings and sort order that type needs. The
 * constructor wraps the caller's error handler so that messages name the view, then init finds the
 * element, reads its type and builds either a TableDef or a GalleryDef, taking the sort list from
 * it. An alias view follows its ref attribute by calling init again with that key, so the fields
 * end up describing the referenced view while getKey still returns the key first asked for. Before
 * handing out the table or gallery definition, the getters check that the type matches.
 */
package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.Xml;

import java.util.List;

public class AssetQueryViewDef 
{
    /**
     * Values of the type attribute; EnumAttribute matches them ignoring case and reads hyphens as
     * underscores, so "detail-preview" selects DETAIL_PREVIEW.
     */
    public enum Type
    {
        TABLE,
        GALLERY,
        BROWSER,
        DETAIL_PREVIEW,
        DETAIL_NETWORK,
        ALIAS,
    }
    
    /**
     * Read with a null fallback, so a missing or invalid type leaves getValue null and init builds
     * neither definition.
     */
    public final EnumAttribute<Type>    type = new EnumAttribute<Type>();
    private final Xml                   dialogXml;
    private final String                key;
    private final ErrorHandler          errorHandler;
    /**
     * The element actually used; after an alias this is the referenced element, and when no
     * element matches it is a newly made "empty" element.
     */
    private Xml                         xml;
    private TableDef                    tableDef;
    private GalleryDef                  galleryDef;
    /**
     * Taken from whichever TableDef or GalleryDef was built; stays null when the type is null.
     */
    private List<SortOrder>             sorting;

    public AssetQueryViewDef(Xml dialogXml, String key, ErrorHandler errorHandler)
    {
        this.dialogXml = dialogXml;
        this.key = key;
        // Wrapped before init runs, so every message from the definitions built below carries the
        // prefix asset-query-view 'key'.
        this.errorHandler = new ContextErrorHandler("asset-query-view '" + key + "'", errorHandler);
        init(key);
    }

    private void init(String key) 
    {
        // Lookup by key attribute; null means no view has this key, and a placeholder element then
        // stands in so the reads below still have an element to work on.
        xml = dialogXml.find(DialogDefConstants.ELEMENT_NAME_ASSET_QUERY_VIEW + "@key", key);

        if (xml == null) {
            xml = dialogXml.newElement("empty");
        }

        type.set(xml, "type", Type.class, null, errorHandler);
        
        if (type.getValue() != null) {
            switch (type.getValue()) {
                case TABLE:
                    Xml tableXml = xml.find(DialogDefConstants.ELEMENT_NAME_TABLE);
                    tableDef = new TableDef(dialogXml, tableXml, errorHandler);
                    sorting = tableDef.getSorting();
                    galleryDef = null;
                    break;
                case GALLERY:
                    Xml galleryXml = xml.find(DialogDefConstants.ELEMENT_NAME_GALLERY);
                    galleryDef = new GalleryDef(galleryXml, errorHandler);
                    sorting = galleryDef.sorting;
                    break;
                // The two detail types parse the same gallery child as GALLERY, which is why
                // getGalleryDef accepts all three.
                case DETAIL_PREVIEW:
                    galleryXml = xml.find(DialogDefConstants.ELEMENT_NAME_GALLERY);
                    galleryDef = new GalleryDef(galleryXml, errorHandler);
                    sorting = galleryDef.sorting;
                    break;
                case DETAIL_NETWORK:
                    galleryXml = xml.find(DialogDefConstants.ELEMENT_NAME_GALLERY);
                    galleryDef = new GalleryDef(galleryXml, errorHandler);
                    sorting = galleryDef.sorting;
                    break;
                // Without a ref attribute, the error is reported and set(null) clears both value
                // and fallback, so both getters throw; with one, init runs again for that key and
                // overwrites xml, type and the definitions.
                case ALIAS:
                    String refKey = xml.getAttr("ref");
                    if (refKey == null) {
                        errorHandler.error("Missing attribute 'ref-key' at " + DialogDefConstants.ELEMENT_NAME_ASSET_QUERY_VIEW + 
                            " element with type 'ref'", null);
                        type.set(null);
                        break;
                    }
                    init(refKey);
                    break;
                default:
                    break;
            }
        }
    }
    
    public String getKey()
    {
        return key;
    }

    public List<SortOrder> getSorting()
    {
        return sorting;
    }

    public TableDef getTableDef()
    {
        // Throws for any other type, null included.
        if (!Type.TABLE.equals(type.getValue())) {
            throw new IllegalStateException("Asset viewer type is " + type.getValue());
        }
        return tableDef;
    }

    public GalleryDef getGalleryDef()
    {
        if (!Type.GALLERY.equals(type.getValue()) && !Type.DETAIL_PREVIEW.equals(type.getValue()) && !Type.DETAIL_NETWORK.equals(type.getValue())) {
            throw new IllegalStateException("Asset viewer type is " + type.getValue());
        }
        return galleryDef;
    }

    public Xml getXml()
    {
        return xml;
    }
}
