package com.evtator.support.layout;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.TypeConversion;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Factory methods and static utilities for asset placements.
 */
public final class AssetPlacements {

    /**
     * Never meant to be instantiated; this trips only when assertions are enabled.
     */
    private AssetPlacements() {
        assert false;
    }

    /**
     * Factory method to create an asset placement for a specific storage item on an
     * asset element. The element index is optional, but should be set if the
     * corresponding object is available.
     *
     * @param assetId id of the placed asset (without version)
     * @param assetVersion optional version of the placed asset
     * @param assetElementIndex index of the placed element or &lt;0 if unknown
     * @param storageKey the storage key of the placed storage item
     * @return a new instance of this placement type
     */
    public static AssetPlacementI createPlacedStorage(long assetId, int assetVersion, int assetElementIndex, String storageKey) {

        return new AssetPlacementImpl(PlacementType.StorageItem, assetId, assetVersion, assetElementIndex, storageKey);
    }

    /**
     * Factory method to create an asset placement for a storage item of an asset.
     * The storage item is searched on the actual root element, then on its first
     * child element and finally on the asset itself.
     * <p>
     * As this method has to load the asset's elements to find the storage item, it should
     * not be used when the {@link StorageItem} can be retrieved directly.
     * <p>
     * The element index specified in the resulting placement is taken from the
     * matching storage item, or -1 if none was found.
     *
     * @param placedAsset the placed asset
     * @param storageKey the storage key of the placed storage item
     * @return a new instance of this placement type
     */
    public static AssetPlacementI createPlacedStorage(Asset placedAsset, String storageKey) {

        StorageItem storageItem = null;

        // Look up the storage item on the root element, its first child element or the asset
        AssetElement element = placedAsset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        if (element != null) {
            // Searched in this order: actual root element, its first child, then the asset itself.
            // Without a root element, no search happens at all.
            storageItem = element.struct().getStorageItemIter(storageKey).first();
            if (storageItem == null) {
                element = element.struct().getFirstInChildSequence();
                if (element != null) {
                    storageItem = element.struct().getStorageItemIter(storageKey).first();
                }
                if (storageItem == null) {
                    storageItem = placedAsset.struct().getStorageItem(storageKey);
                }
            }
        }
        // -1 marks an unresolved index, which isEqualPlacement treats as matching any index.
        int elementIdx = (storageItem != null) ? storageItem.getElementIdx() : -1;
        return new AssetPlacementImpl(PlacementType.StorageItem, placedAsset.getId(), placedAsset.getVersion(), elementIdx, storageKey);
    }

    /**
     * Factory method to create an asset placement for a specific asset element
     * of the asset. The element index must be already resolved by the caller.
     *
     * @param placedAsset {@link Asset} of the placement
     * @param elementIndex elementIndex index of the placed element
     * @param storageKey the storage key of the placed storage item
     * @return a new instance of this placement type
     */
    public static AssetPlacementI createPlacedStorage(Asset placedAsset, int elementIndex, String storageKey) {
        return new AssetPlacementImpl(PlacementType.StorageItem, placedAsset.getId(), placedAsset.getVersion(), elementIndex, storageKey);
    }

    /**
     * Factory method to create an asset placement for meta data belonging to
     * an asset element.
     *
     * @param assetId id of the placed asset (without version)
     * @param assetVersion optional version of the placed asset
     * @param assetElementIndex index of the placed element or &lt;0 if unknown
     * @return a new instance of this placement type
     */
    public static AssetPlacementI createPlacedMetaData(long assetId, int assetVersion, int assetElementIndex) {

        return new AssetPlacementImpl(PlacementType.MetaDataOnly, assetId, assetVersion, assetElementIndex, null);
    }

    /**
     * Factory method to create an asset placement for the meta data associated
     * with the active root element of an asset. If the asset has no root elements, meta data
     * marked with element index -1 (global) is assumed.
     *
     * @param placedAsset the asset that contains the meta data
     * @return a new instance of this placement type
     */
    public static AssetPlacementI createPlacedMetaData(Asset placedAsset) {

        AssetElement rootElement = placedAsset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        // -1 stands for global meta data when the asset has no actual root element.
        int elementIdx = rootElement != null ? rootElement.getIdx() : -1;
        return new AssetPlacementImpl(PlacementType.MetaDataOnly, placedAsset.getId(), placedAsset.getVersion(), elementIdx, null);
    }

    /**
     * Factory method for creating an asset placement out of transformation parameters.
     * If the placement should use key, format and additional parameters as provided by a transformation
     * URL, use {@link #createPlacedTransformationFromURL(long, int, int, String)} instead.
     *
     * @param assetId id of the placed asset (without version)
     * @param assetVersion optional version of the placed asset
     * @param assetElementIndex index of the placed element or &lt;0 if unknown
     * @param transformationParameters a map that provides the transformation key and format (optional) and additional parameters
     * @return a new instance of this placement type
     */
    public static AssetPlacementI createPlacedTransformation(long assetId, int assetVersion, int assetElementIndex, Map<String,String> transformationParameters) {

        return new AssetPlacementTransformationImpl(assetId, assetVersion, assetElementIndex, transformationParameters);
    }

    /**
     * Factory method for creating an asset placement for a transformation of an asset.
     *
     * @param placedAsset {@link Asset} of the placement
     * @param transformationParameters a map that provides the transformation key and format (optional) and additional parameters
     * @return a new instance of this placement type
     */
    public static AssetPlacementI createPlacedTransformation(Asset placedAsset, Map<String,String> transformationParameters) {

        AssetElement rootElement = placedAsset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        // Unlike meta data, this falls back to 0; the transformation placement also turns any
        // negative index into 0.
        int elementIdx = (rootElement != null) ? rootElement.getIdx() : 0;

        return new AssetPlacementTransformationImpl(placedAsset.getId(), placedAsset.getVersion(), elementIdx, transformationParameters);
    }

    /**
     * Factory method for creating an asset placement for a transformation of an asset
     * through an existing URL. Unlike {@link #createPlacedTransformation(long, int, int, Map)},
     * the parameters as originally present in the URL will be used.
     *
     * @param assetId id of the placed asset (without version)
     * @param assetVersion optional version of the placed asset
     * @param assetElementIndex index of the placed element or &lt;0 if unknown
     * @param url a service URL containing a transformation on a numeric id
     * @return a new instance of this placement type
     */
    public static AssetPlacementI createPlacedTransformationFromURL(long assetId, int assetVersion, int assetElementIndex, String url) {

        return new AssetPlacementTransformationImpl(assetId, assetVersion, assetElementIndex, url);
    }

    /**
     * Factory method to create an asset placement from a REST-like service URL.
     *
     * Accepted formats:
     * <pre>
     *   - [assetId]
     *   - evtator:///service/assets/asset/id/[assetId]
     *   - evtator:///service/assets/asset/id/[assetId]/version/[version]
     *   - evtator:///service/assets/asset/id/[assetId]/transform;key=[transformationKey]
     *   - evtator:///service/assets/asset/id/[assetId]/version/[version]/transform;key=[transformationKey]
     *   - evtator:///service/assets/asset/id/[assetId]/version/[version]/element/actual/[index]/storage/[storageKey]
     * </pre>
     *
     * @param url the service URL to parse
     * @param versioned indicates, if an existing version should be used for specific asset placement. If <code>true</code> the version is extracted from to URL, if contained there.
     * @return a new instance of this placement type
     * @throws MalformedURLException if the url cannot be parsed
     */
    public static AssetPlacementI createPlacementFromRestURL(String url, boolean versioned) throws MalformedURLException {
        try {
            return new ServiceURLParser(url).toPlacement(versioned);
        } catch (ParseException e) {
            // Parse errors are reported as MalformedURLException; only the message is carried
            // over.
            e.printStackTrace();
            throw new MalformedURLException(e.getMessage());
        }
    }

    /**
     * The noex variant
     * @see #createPlacementFromRestURL(String, boolean)
     * @param url the service URL to parse
     * @param versioned indicates, if an existing version should be used for specific asset placement. If <code>true</code> the version is extracted from to URL, if contained there.
     * @return a new instance of this placement type or <code>null</code> if anything fails.
     */
    public static AssetPlacementI createPlacementFromRestURLNoEx(String url, boolean versioned) {
        try {
            return new ServiceURLParser(url).toPlacement(versioned);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Factory method for creating an {@link AssetPlacementI} object from an
     * asset element relation.
     *
     * @param elemRel the relation to create the placement for, may also be a transformation relation
     * @param versioned true, if versioned child asset should get a versioned placement, otherwise its unversioned
     * @return a new placement object
     */
    public static AssetPlacementI createPlacementFromElementRel(ChildAssetElementRel elemRel, boolean versioned) {
        // Version 0 marks an unversioned placement.
        int version = versioned ? elemRel.getChildVersion() : 0;
        String storageKey = elemRel.getChildStorageKey();
        AssetPlacementI placement;
        // A storage key takes precedence, even if the relation is also a transformation.
        if (storageKey != null) {
            // Placement with storage key
            placement = createPlacedStorage( elemRel.getChildAsset(), version, elemRel.getChildIdx(), storageKey);
        }
        else if (AssetTransformationUtil.isTransformation((AssetElementRel) elemRel)) {
            String url = elemRel.getUrl();
            // Only URLs in the evtator: scheme can be parsed into transformation parameters.
            if (url != null && url.startsWith("evtator:/")) {
                // Placement of a evtator service transformation URL
                placement = AssetPlacements.createPlacedTransformationFromURL(elemRel.getChildAsset(), version, elemRel.getChildIdx(), url);
            }
            else {
                throw new UnsupportedOperationException("Not yet implemented: createPlacementFromElementRel for old transformations");
            }
        }
        else {
            placement = createPlacedMetaData(elemRel.getChildAsset(), version, elemRel.getChildIdx());
        }
        return placement;
    }

    /**
     * Compare two placement instances for logical equality. Two placements are
     * considered equal even if there is a difference in the element index (if any is &lt;0)
     * or, unless requested, in the asset version.
     * <dl>
     * <dt>{@link PlacementType#MetaDataOnly MetaData}</dt> <dd>The asset id and placement type have to be the same.</dd>
     * <dt>{@link PlacementType#StorageItem Storage}</dt> <dd>The asset id, placement type, storage key and the element index (unless any is &lt;0) have to be the same.</dd>
     * <dt>{@link PlacementType#Transformation Transformation}</dt> <dd>The asset id, placement type, transformation key and format have to be the same.</dd>
     * </dl>
     *
     * @param p1 first placement to compare
     * @param p2 second placement to compare
     * @param compareVersions whether or not to compare asset versions
     * @return true, if placements are considered equal, otherwise false
     */
    public static boolean isEqualPlacement(AssetPlacementI p1, AssetPlacementI p2, boolean compareVersions) {

        // Also covers both arguments being null.
        if (p1 == p2) {
            return true;
        }
        if (p1 == null || p2 == null) {
            return false;
        }

        PlacementType type = p1.getPlacementType();

        // && binds tighter than ||, so versions are compared only when compareVersions is true.
        if (type != p2.getPlacementType() ||
            p1.getAssetId() != p2.getAssetId() ||
            compareVersions && p1.getAssetVersion() != p2.getAssetVersion()) {
            return false;
        }
        if (type == PlacementType.StorageItem) {

            // Handle the special case that one of the placements has no element index assigned yet
            int idx1 = p1.getAssetElementIndex();
            int idx2 = p2.getAssetElementIndex();
            // A negative index acts as a wildcard. For example, 2 and -1 are equal, but 2 and 3
            // are not.
            if (idx1 >= 0 && idx2 >= 0 && idx1 != idx2) {
                return false;
            }
            // StorageItem placements must return a non-null storage key from p1.
            return p1.getStorageKey().equals(p2.getStorageKey());
        }
        if (type == PlacementType.Transformation) {
            // Only key and format count; other transformation parameters and the element index are
            // ignored.
            return TypeConversion.equals(p1.getTransformationKey(), p2.getTransformationKey()) &&
                   TypeConversion.equals(p1.getTransformationFormat(), p2.getTransformationFormat());
        }
        // MetaDataOnly: type, id and, if requested, version have already matched; the element
        // index is not compared.
        return true;
    }

    // ---- Nested utility classes ----

    /**
     * Simple exception class for {@link ServiceURLParser}.
     */
    public static class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }
    /**
     * Parses a evtator service URL into separate components. The result is an
     * {@link AssetCacheKey} and additional properties which are independent
     * from any specific resource.
     */
    public static final class ServiceURLParser {

        private static Logger logger = Logger.getLogger(ServiceURLParser.class.getName());

        private final String text;
        private int cursor = 0;
        private long assetId;
        private int assetVersion;
        /**
         * Stays -1 unless an "/element/actual/" or "/element/target/" segment is parsed.
         */
        private int elementIndex = -1;
        private String storageKey;
        private String transformKey;
        private String formatKey;

        private Map<String,String> transformationParameters;

        public ServiceURLParser(String text) throws ParseException {
            this.text = text;
            // Parsing runs in the constructor, so a URL that cannot be parsed never yields an
            // instance.
            parse();
        }

        public AssetCacheKey getAssetKey() {
            return assetVersion > 0 ? new AssetCacheKey(assetId, assetVersion) : new AssetCacheKey(assetId);
        }

        public long getAssetId() {
            return assetId;
        }

        public int getAssetVersion() {
            return assetVersion;
        }

        public int getElementIndex() {
            return elementIndex;
        }

        public String getStorageKey() {
            return storageKey;
        }

        public String getTransformKey() {
            return transformKey;
        }

        public String getFormatKey() {
            return formatKey;
        }

        public Map<String,String> getTransformationParameters() {
            // Read-only view, or null when the URL had no transform segment.
            return transformationParameters != null ? Collections.unmodifiableMap(transformationParameters) : null;
        }

        /**
         * Indicates if this URL is an asset service URL by checking if it
         * begins with "/service/assets/asset/" or begins with the scheme and
         * "/service/assets/asset/" following directly.
         *
         * @param urlPath the URL to check
         * @return True, if the URL complies to the described parts
         */
        public static boolean isAssetServicePathPraefix(String urlPath) {
            if (urlPath == null) {
                return false;
            }
            int i = 0;
            if (urlPath.startsWith("evtator:", i)) {
                i += "evtator:".length();
            }
            if (urlPath.startsWith("//", i)) {
                i += "//".length();
            }
            return urlPath.startsWith("/service/assets/asset/", i);
        }

        /**
         * Indicates if this URL is an filesystem service URL by checking if it
         * begins with "/service/filesystem/" or begins with the scheme and
         * "/service/filesystem/" following directly.
         *
         * @param urlPath the URL to check
         * @return True, if the URL complies to the described parts
         */
        public static boolean isFileSystemServicePathPraefix(String urlPath) {
            if (urlPath == null) {
                return false;
            }
            int i = 0;
            if (urlPath.startsWith("evtator:", i)) {
                i += "evtator:".length();
            }
            if (urlPath.startsWith("//", i)) {
                i += "//".length();
            }
            return urlPath.startsWith("/service/filesystem/", i);
        }

        /**
         * Indicates if this URL is an resource service URL by checking if it
         * begins with "/service/resources/" or begins with the scheme and
         * "/service/resources/" following directly.
         *
         * @param urlPath the URL to check
         * @return True, if the URL complies to the described parts
         */
        public static boolean isResourceServicePathPraefix(String urlPath) {
            if (urlPath == null) {
                return false;
            }
            int i = 0;
            if (urlPath.startsWith("evtator:", i)) {
                i += "evtator:".length();
            }
            if (urlPath.startsWith("//", i)) {
                i += "//".length();
            }
            return urlPath.startsWith("/service/resources/", i);
        }

        /**
         * Indicates whether this URL is an asset transformation URL by checking if it begins with
         * /service/assets/asset/ (optionally preceded by the scheme) and contains "/transform;" afterwards.
         *
         * @param urlPath the URL to check
         * @return true, if the URL complies to the described parts
         */
        public static boolean isTransformationPathPraefix(String urlPath) {
            if (urlPath == null) {
                return false;
            }
            int i = 0;
            if (urlPath.startsWith("evtator:", i)) {
                i += "evtator:".length();
            }
            if (urlPath.startsWith("//", i)) {
                i += "//".length();
            }
            if (!urlPath.startsWith("/service/assets/asset/", i)) {
                return false;
            }
            i += "/service/assets/asset/".length();

            // Search for the first occurrence of /transform;
            return urlPath.indexOf("/transform;", i) > 0;
        }

        private void parse() throws ParseException {
            // scheme
            text("evtator:");
            text("//");

            // Segments must appear in this order, because each text(...) only matches at the
            // current cursor.
            if (text("/service/assets/asset/id/")) {
                // Reads up to the next '/' or the end. For example,
                // ".../id/1059/version/28/transform;key=crop" gives 1059, then version 28.
                assetId = number();
                // number() returns -1 for non-numeric input, so this rejects both negative and
                // unparsable ids.
                if (assetId < 0) {
                    throw new ParseException("Failed to parse assetId from " + text);
                }
                if (text("/version/")) {
                    assetVersion = (int)number();
                    if (assetVersion < 0) {
                        throw new ParseException("Failed to parse asset version from " + text);
                    }
                }
                // Matches even without a following ';'; matrixParameters then returns null and the
                // check below rejects the URL.
                if (text("/transform")) {
                    // format evtator:///service/assets/asset/id/1059/version/28/transform;key=crop;x=0;y=1
                    transformationParameters = matrixParameters();
                    if (transformationParameters == null) {
                        throw new ParseException("Failed to parse parameters from " + text);
                    }
                    transformKey = transformationParameters.get("key");
                    // "key" is mandatory, while "format" is optional and may stay null.
                    if (transformKey == null) {
                        throw new ParseException("Transform key missing in " + text);
                    }
                    formatKey = transformationParameters.get("format");
                }
                else {
                    // "actual" and "target" are accepted and treated the same way.
                    if (text("/element/actual/") || text("/element/target/")) {
                        elementIndex = (int)number();
                        if (elementIndex < 0) {
                            throw new ParseException("Failed to parse element index from " + text);
                        }
                    }
                    // May appear without an element segment, in which case elementIndex stays -1.
                    if (text("/storage/")) {
                        // Ends at the next '/'; anything after the storage key is ignored.
                        storageKey = text();
                        if (storageKey.length() == 0) {
                            throw new ParseException("Failed to parse storage key from " + text);
                        }
                    }
                }
            }
            else {
                try {
                    // Fallback: the whole text must be a plain decimal id, for example "42".
                    assetId = Long.parseLong(text);
                } catch (NumberFormatException e) {
                    throw new ParseException("Failed to parse service URL or asset ID from " + text);
                }
            }
        }

        private boolean text(String s) {
            // Prefix test at the cursor. On failure nothing is consumed, so optional segments can
            // simply be tried in turn.
            if (text.substring(cursor).startsWith(s)) {
                cursor += s.length();
                return true;
            }
            return false;
        }

        private String text() {
            int endIndex = indexOfOrEnd(text, "/", cursor);
            String substring = text.substring(cursor, endIndex);
            cursor = endIndex;
            return substring;
        }

        /**
         * On failure the cursor stays put and -1 is returned; callers treat any negative result as
         * an error.
         */
        private long number() {
            int endIndex = indexOfOrEnd(text, "/", cursor);
            try {
                String substring = text.substring(cursor, endIndex);
                long n = Long.parseLong(substring);
                cursor = endIndex;
                return n;
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        private String upTo(String subString, boolean opt, String itemName) throws ParseException {
            int endIndex = text.indexOf(subString, cursor);
            // A missing delimiter always fails. With opt false, an empty item (delimiter right at
            // the cursor) fails too.
            if (endIndex < 0 || !opt && endIndex == cursor) {
                throw new ParseException("Failed to parse " + itemName + " from " + text.substring(cursor) + "'");
            }
            String result = text.substring(cursor, endIndex);
            // Leaves the cursor on the delimiter itself.
            cursor = endIndex;
            return result;
         }

        /**
         * Parses matrix parameters out of a multi-part path expression specified like:
         * <pre>
         * ( ";" paramName "=" paramValue ) *
         * </pre>
         *
         * @return Map with parameter key and value strings, or <code>null</code> if no parameters are present
         * @throws ParseException if a parameter key cannot be parsed
         */
        private Map<String, String> matrixParameters() throws ParseException {
            Map<String, String> result = null;
            // Each ';' starts one name=value pair; the loop ends at the first character that is
            // not ';'.
            while (text(";")) {
                if (result == null) {
                    result = new HashMap<String, String>();
                }
                // A valueless segment before a later '=' is skipped so it does not merge into the next name.
                int nextSemicolon = text.indexOf(';', cursor);
                if (nextSemicolon >= 0 && nextSemicolon < text.indexOf('=', cursor)) {
                    cursor = nextSemicolon;
                    continue;
                }
                // An empty key, as in ";=x", is rejected by upTo.
                String key = decode(upTo("=", false, "parameter key"));
                // Skips the '=' that upTo left the cursor on.
                cursor++;
                // The value ends at the next ';', else the next '/', else the end. For example,
                // ";key=crop;x=0" gives key=crop and x=0.
                int end = text.indexOf(';', cursor);
                if (end < 0) {
                    end = text.indexOf('/', cursor);
                }
                if (end < 0) {
                    end = text.length();
                }
                String value = decode(text.substring(cursor, end));
                // For a repeated key the last value wins here, whereas
                // AssetPlacementTransformationImpl returns the first.
                result.put(key, value);
                cursor = end;
            }
            return result;
        }

        private String decode(String encodedValue) {
            // Only decodes when '%' or '+' is present; URLDecoder turns '+' into a space.
            if ((encodedValue.indexOf('%') == -1) && (encodedValue.indexOf('+') == -1)) {
                return encodedValue;
            }
            try {
                return URLDecoder.decode(encodedValue, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Creates an {@link AssetPlacementI} for the given asset based on this parser.
         *
         * @param placedAsset the asset to build the placement for
         * @return a new immutable placement instance
         */
        public AssetPlacementI toPlacement(Asset placedAsset) {
            // A transform key excludes a storage key, because parse reads storage segments only
            // when there is no transform segment.
            if (transformKey != null) { // transformation without checking exact paths
                return createPlacedTransformation(placedAsset, transformationParameters);
            }
            if (storageKey == null) {
                return createPlacedMetaData(placedAsset);
            }
            // -1 means the URL had no element segment, so the index is looked up on the asset.
            if (elementIndex == -1) {
                // Storage item with unresolved element index
                return createPlacedStorage(placedAsset, storageKey);
            }
            return createPlacedStorage(placedAsset, elementIndex, storageKey);
        }

        /**
         * Creates an {@link AssetPlacementI} for the asset specified in this
         * parser's URL.
         *
         * @param versioned indicates, if an existing version should be used for specific asset placement. If <code>true</code> the version is extracted from to URL, if contained there.
         * @return a new immutable placement instance
         */
        public AssetPlacementI toPlacement(boolean versioned) {
            // Placements do not allow negative asset versions.
            int assetVersionL = Math.max(versioned ? assetVersion : 0, 0);
            if (transformKey != null) { // transformation without checking exact paths
                // elementIndex may be -1 here; the transformation placement stores it as 0.
                return createPlacedTransformation(assetId, assetVersionL, elementIndex, transformationParameters);
            }
            if (storageKey == null) {
                return createPlacedMetaData(assetId, assetVersionL, elementIndex);
            }
            return createPlacedStorage(assetId, assetVersionL, elementIndex, storageKey);
        }

        // Helper methods

        private int indexOfOrEnd(String text, String searchText, int startIdx) {
            int idx = text.indexOf(searchText, startIdx);
            // Falling back to the length lets substring take the rest of the text.
            return idx >= 0 ? idx : text.length();
        }
    }
}
