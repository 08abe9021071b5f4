/*
 * Represents a placement of an asset transformation: an asset id, version and element index
 * together with either a service URL or a set of transformation parameters. When built from a URL,
 * the parameters are parsed from the matrix segment after "/transform;" on first access and cached
 * in the volatile params field. getTransformationKey and getTransformationFormat read the "key"
 * and "format" entries from those parameters. toEvtatorURL rebuilds a service URL, copying the
 * transform segment from the stored url or encoding the parameters when there is no url. Every
 * constructor turns a negative version or element index into 0.
 */
package com.evtator.support.layout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Internal implementation class of an asset placement using transformation.
 */
public class AssetPlacementTransformationImpl implements AssetPlacementI, Cloneable {

    /**
     * Shared by every parameter set that has no entries; with length zero it has no slots to
     * change.
     */
    private static final String[] EMPTY_PARAMS = new String[0];

    /**
     * Nested class to encapsulate the URL transformation parameters of this transformation.
     * Stores the parameters as a flat list of alternating keys and values.
     */
    private static final class URLParameters {

        /**
         * Names sit at even indices and each value at the next odd index; every constructor leaves
         * the length even, and the array constructor keeps the caller's array as given.
         */
        public final String[] keyValueList;

        public URLParameters() {
            this.keyValueList = EMPTY_PARAMS;
        }

        public URLParameters(String[] keyValueList) {
            // An odd length is rejected so that getValue and toString can always read index i + 1
            // without running past the end.
            if ((keyValueList.length % 2) != 0) {
                throw new IllegalArgumentException("keyValueList must have an even number of entries");
            }
            this.keyValueList = keyValueList;
        }

        /**
         * A null or empty map yields no pairs; otherwise the map's iteration order sets the pair
         * order, which later sets the order of the encoded URL parameters.
         */
        public URLParameters(Map<String, String> map) {
            if (map == null || map.isEmpty()) {
                keyValueList = EMPTY_PARAMS;
            } else {
                keyValueList = new String[map.size() * 2];
                int i = 0;
                for (Map.Entry<String, String> e : map.entrySet()) {
                    keyValueList[i++] = e.getKey();
                    keyValueList[i++] = e.getValue();
                }
            }
        }

        /**
         * Scans only the name slots, so the first of any duplicate names wins; returns null when
         * the name is absent. Because name is dereferenced, it must not be null.
         */
        public String getValue(String name) {
            for (int i = 0; i < keyValueList.length; i += 2) {
                if (name.equals(keyValueList[i])) {
                    return keyValueList[i + 1];
                }
            }
            return null;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder(91);
            buf.append('[');
            for (int i = 0; i < keyValueList.length; i += 2) {
                if (i > 0) {
                    buf.append(", ");
                }
                buf.append(keyValueList[i])
                   .append('=')
                   .append(keyValueList[i + 1]);
            }
            buf.append(']');
            return buf.toString();
        }
    }

    protected final long assetId;
    protected final int  assetVersion;
    protected final int  assetElementIndex;
    /**
     * Null when built from parameters; in that case params is set at construction and is never
     * parsed from a URL.
     */
    protected final String url;

    /** The optional transformation parameters */
    private volatile URLParameters params;

    /**
     * params stays null here and is filled from the url on the first call to getURLParameters.
     */
    protected AssetPlacementTransformationImpl(long assetId, int assetVersion, int assetElementIndex, String url) {

        if (url == null) {
            throw new IllegalArgumentException("url is null for transformation (assetId="+assetId+")");
        }

        this.assetId           = assetId;
        // A negative version is stored as 0, so for example -3 becomes 0; the same rule applies to
        // the element index.
        this.assetVersion      = (assetVersion >= 0)      ? assetVersion : 0;
        this.assetElementIndex = (assetElementIndex >= 0) ? assetElementIndex : 0;
        this.url = url;
    }

    protected AssetPlacementTransformationImpl(long assetId, int assetVersion, int assetElementIndex, Map<String,String> parameters) {

        this.assetId           = assetId;
        this.assetVersion      = (assetVersion >= 0)      ? assetVersion : 0;
        this.assetElementIndex = (assetElementIndex >= 0) ? assetElementIndex : 0;
        this.url = null;
        this.params = new URLParameters(parameters);
    }

    /**
     * Used by cloneWithNewAsset to reuse an existing parameter object for a new asset id and
     * version.
     */
    private AssetPlacementTransformationImpl(long assetId, int assetVersion, int assetElementIndex, URLParameters params) {

        if (params == null) {
            throw new IllegalArgumentException("params is null for transformation (assetId="+assetId+")");
        }

        this.assetId           = assetId;
        this.assetVersion      = (assetVersion >= 0)      ? assetVersion : 0;
        this.assetElementIndex = (assetElementIndex >= 0) ? assetElementIndex : 0;
        this.url = null;
        this.params = params;
    }

    @Override
    public long getAssetId() {
        return assetId;
    }

    @Override
    public int getAssetVersion() {
        return assetVersion;
    }

    @Override
    public int getAssetElementIndex() {
        return assetElementIndex;
    }

    /**
     * Reads the volatile field once into a local. Concurrent first calls may each parse the url,
     * but the parse is deterministic, so whichever write lands holds the same pairs.
     */
    private URLParameters getURLParameters() {
        URLParameters p = params;
        if (p == null) {
            params = p = extractMatrixParameters(url);
        }
        return p;
    }

    /**
     * Example: ".../transform;key=crop;x=0/more" gives [key, crop, x, 0]. "crop" ends at the next
     * ';', "0" ends at the '/', and the loop stops because that '/' is not a ';'.
     */
    private static URLParameters extractMatrixParameters(String url) {

        // Assumes transformation url in the form:
        // .../asset/id/XXX/transform;key=ZZ[;paramKey=paramValue]*

        int start = url.indexOf("/transform;");
        // Without a transform segment there are no pairs, so the transformation key and format
        // both read as null.
        if (start == -1) {
            return new URLParameters();
        }
        // Moves start onto the ';' that the loop condition requires.
        start += 10; // equals "/transform".length()

        List<String> keyValueList = new ArrayList<String>(10);
        int end;
        int length = url.length();
        while (start < length && url.charAt(start) == ';') {
            int equalsIndex = url.indexOf('=', start);
            // When no '=' remains, parsing ends; pairs read before it are kept.
            if (equalsIndex < 0) {
                break;
            }
            // A valueless segment before a later '=' is skipped so it does not merge into the next name.
            int nextSemicolon = url.indexOf(';', start + 1);
            // For example, in ";flag;key=crop" the segment "flag" has its ';' before the first
            // '=', so it is skipped.
            if (nextSemicolon >= 0 && nextSemicolon < equalsIndex) {
                start = nextSemicolon;
                continue;
            }
            // A value ends at the next ';', else at the next '/', else at the end of the url.
            end = url.indexOf(';', equalsIndex);
            if (end == -1) {
                end = url.indexOf('/', equalsIndex);
            }
            if (end == -1) {
                end = length;
            }
            keyValueList.add(decode(url.substring(start+1, equalsIndex)));
            keyValueList.add(decode(url.substring(equalsIndex+1, end)));
            start = end;
        }
        return new URLParameters(keyValueList.toArray(new String[keyValueList.size()]));
    }

    private static String decode(String value) {
        try {
            // Strings without '%' or '+' are returned unchanged; URLDecoder turns '+' into a
            // space.
            return ((value.indexOf('%') == -1) && (value.indexOf('+') == -1)) ? value : URLDecoder.decode(value, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            throw new InternalError(e.getMessage()); // should not happen since UTF-8 is always supported
        }
    }

    @Override
    public String getStorageKey() {
        // Transformation placements have no storage key; isEqualPlacement compares key and format
        // for this type instead.
        return null;
    }

    @Override
    public String getTransformationKey() {
        return getURLParameters().getValue("key");
    }

    @Override
    public String getTransformationFormat() {
        return getURLParameters().getValue("format");
    }

    @Override
    public PlacementType getPlacementType() {
        return PlacementType.Transformation;
    }

    @Override
    public boolean hasPlacedMetaData() {
        return true;
    }

    @Override
    public boolean isEqualPlacement(AssetPlacementI other, boolean compareVersions) {
        return AssetPlacements.isEqualPlacement(this, other, compareVersions);
    }

    @Override
    public AssetPlacementI clone() {
        try {
            // A shallow copy shares the same url and parameter object, and the placement fields
            // are final.
            return (AssetPlacementI)super.clone();
        }
        catch(CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    /**
     * When url is null, params was set by a constructor, so the private constructor's null check
     * does not fail here.
     */
    @Override
    public AssetPlacementI cloneWithNewAsset(long newAssetid, int newVersion) {
        // Keeps the url form when present, so toEvtatorURL reproduces the transform segment
        // verbatim. The element index is carried over unchanged.
        return (url != null) ? new AssetPlacementTransformationImpl(newAssetid, newVersion, assetElementIndex, url)
                             : new AssetPlacementTransformationImpl(newAssetid, newVersion, assetElementIndex, params);
    }

    @Override
    public String toEvtatorURL(boolean versioned) {

        StringBuilder buf = new StringBuilder();
        buf.append("evtator:///service/assets/asset/id/").append(assetId);
        // For example, versioned with version 28 on asset 1059 gives
        // ".../asset/id/1059/version/28"; version 0 is never written.
        if (versioned && assetVersion > 0) {
            buf.append("/version/").append(assetVersion);
        }

        if (url != null) {
            // For ".../id/5/transform;key=crop/x" this appends "/transform;key=crop". If the url
            // has no "/transform", only the asset part is produced.
            int start = url.indexOf("/transform");
            if (start > 0) {
                // Omit anything that might follow the transform part
                int end = url.indexOf('/', start + 1);
                if (end < 0) {
                    end = url.length();
                }
                buf.append(url.substring(start, end));
             }
         }
         else {
             try {
                 // Compose transformation URL
                 buf.append("/transform");
                 URLParameters p = getURLParameters();
                 for (int i = 0; i < p.keyValueList.length; i += 2) {
                     buf.append(';').append(URLEncoder.encode(p.keyValueList[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(p.keyValueList[i + 1], "UTF-8"));
                 }
             } catch (UnsupportedEncodingException e) {
                 throw new InternalError(e.getMessage()); // should not happen since UTF-8 is always supported
             }
         }
         return buf.toString();
    }

    @Override
    public String toString() {

        StringBuilder buf = new StringBuilder("(id ");
        buf.append(assetId);
        if (assetVersion > 0) {
            buf.append(", v").append(assetVersion);
        }
        if (assetElementIndex >= 0) {
            buf.append(", idx ").append(assetElementIndex);
        }
        // Prints the stored url when present; otherwise params, which a constructor has set, is
        // printed only when it holds at least one pair.
        if (url != null) {
            buf.append(", ").append(url);
        }
        else if (params.keyValueList.length > 0) {
            buf.append(", ").append(params.toString());
        }
        buf.append(")");

        return buf.toString();
    }
}
