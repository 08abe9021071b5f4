package com.evtator.support.layout;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Utility class to extract information from transform urls
 */
public class AssetTransformationUtil {

	/**
	 * Throws as well as being private, so even a reflective call cannot create an instance.
	 */
	private AssetTransformationUtil() {
		// static utility class
		throw new IllegalStateException();
	}

	/**
	 * @param url url of form "https://&lt;server&gt;/xmldoc/assets/asset/id/&lt;asset-reference&gt;/&lt;rest&gt;"
	 * @return &lt;asset-reference&gt; or null if not defined
	 */
	public static String extractAssetReferenceFromUrl(String url) {
		if (url == null) {
			return null;
		}
		// parts[1] is null when the keyword is missing. Without a following '/' it runs to the
		// end, so ".../assets/asset/id/123/file" gives "123" and ".../assets/asset/id/123" also
		// gives "123".
		String[] parts = splitByString(url, "/assets/asset/id/", '/');
		return parts[1];
	}

	/**
	 * @param url url of form "https://&lt;server&gt;/xmldoc/assets/asset/id/&lt;asset-id&gt;/&lt;rest&gt;"
	 * @return &lt;asset-id&gt; or -1 if not defined or not a long
	 */
	public static long extractAssetIdFromUrl(String url) {
		return TypeConversion.toLong(extractAssetReferenceFromUrl(url), -1L);
	}

	/**
	 * Replace asset-id in url "https://&lt;server&gt;/xmldoc/assets/asset/id/&lt;asset-id&gt;/&lt;rest&gt;"
	 * @param url see above
	 * @param newAssetRef new asset-reference value
	 * @return input url if asset part of URL doesn't exist or new URL
	 */
	public static String patchAssetIdInUrl(String url, String newAssetRef) {
		if (url == null) {
			return url;
		}
		String[] parts = splitByString(url, "/assets/asset/id/", '/');
		// parts[2] is null only when the keyword is absent. When no '/' follows the id it is "",
		// so the whole tail after the keyword is replaced.
		if (parts[2] == null) {
			return url;
		}
		// parts[0] ends with the keyword and parts[2] starts with the delimiter, so both survive.
		// For "a/assets/asset/id/5/x" and "9" the result is "a/assets/asset/id/9/x".
		return parts[0] + newAssetRef + parts[2];
	}

	/**
	 * Replace asset-id in url "https://&lt;server&gt;/xmldoc/assets/asset/id/&lt;asset-id&gt;/&lt;rest&gt;"
	 * @param url see above
	 * @param newAssetId new asset-id value
	 * @return input url if asset part of URL doesn't exist or new URL
	 */
	public static String patchAssetIdInUrl(String url, long newAssetId) {
		return patchAssetIdInUrl(url, Long.toString(newAssetId));
	}

	/**
	 * @param url url of form "https://&lt;server&gt;&lt;query&gt;target-asset-id=&lt;target-asset-reference&gt;&lt;rest&gt;"
	 * @return &lt;target-asset-reference&gt; or null if not defined
	 */
	public static String extractTargetAssetReferenceFromUrl(String url) {
		if (url == null) {
			return null;
		}
		// The value ends only at the next ';' or at the end of the string; any other separator
		// stays part of it.
		String[] parts = splitByString(url, "target-asset-id=", ';');
		return parts[1];
	}

	/**
	 * @param url url of form "https://&lt;server&gt;&lt;query&gt;target-asset-id=&lt;target-asset-id&gt;&lt;rest&gt;"
	 * @return &lt;target-asset-id&gt; or -1 if not defined or not a long
	 */
	public static long extractTargetAssetIdFromUrl(String url) {
		return TypeConversion.toLong(extractTargetAssetReferenceFromUrl(url), -1L);
	}

	/**
	 * Replace target-asset-id in url "https://&lt;server&gt;&lt;query&gt;target-asset-id=&lt;target-asset-id&gt;&lt;rest&gt;"
	 * @param url see above
	 * @param newAssetRef new target-asset-reference value
	 * @return input url if asset part of URL doesn't exist or new URL
	 */
	public static String patchTargetAssetIdInUrl(String url, String newAssetRef) {
		if (url == null) {
			return url;
		}
		String[] parts = splitByString(url, "target-asset-id=", ';');
		if (parts[2] == null) {
			return url;
		}
		return parts[0] + newAssetRef + parts[2];
	}

	/**
	 * Replace target-asset-id in url "https://&lt;server&gt;&lt;query&gt;target-asset-id=&lt;target-asset-id&gt;&lt;rest&gt;"
	 * @param url see above
	 * @param newAssetId new target-asset-id value
	 * @return input url if asset part of URL doesn't exist or new URL
	 */
	public static String patchTargetAssetIdInUrl(String url, long newAssetId) {
		return patchTargetAssetIdInUrl(url, Long.toString(newAssetId));
	}

	/**
	 * Splits url into [text up to and including keyword, value up to delim, rest starting with delim].
	 * If keyword is missing, returns [url, null, null].
	 */
	private static String[] splitByString(String url, String keyword, char delim) {
		// Only the first occurrence of the keyword is used.
		int i1 = url.indexOf(keyword);
		if (i1 == -1) {
			return new String[] {url, null, null};
		}
		i1 = i1 + keyword.length();
		// The search starts after the keyword, so the keyword's own trailing '/' is never taken as
		// the delimiter.
		int i2 = url.indexOf(delim, i1);
		if (i2 == -1) {
			// An empty rest, as opposed to null, marks "keyword found but no delimiter" for the
			// patch methods.
			return new String[] {url.substring(0, i1), url.substring(i1), ""};
		}
		return new String[] {url.substring(0, i1), url.substring(i1, i2), url.substring(i2)};
	}

	/**
	 * Detect if asset relation is transformation.
	 * Checks (a) URL with "evtator:"-scheme containing "/transform" or
	 * (b) xml data containing a server-action node.
	 * @param elementRel asset relation
	 * @return true if asset relation is transformation
	 */
	public static boolean isTransformation(AssetElementRel elementRel) {
		if (elementRel == null) {
			return false;
		}
		String url = elementRel.getUrl();
		// Both the "evtator:" scheme and "/transform" must be present; a plain http URL never
		// counts.
		if (url != null && url.startsWith("evtator:") && url.contains("/transform")) {
			return true;
		}
		AXml xmlData = elementRel.getXmldata();
		if (xmlData != null && xmlData.find("server-action") != null) {
			return true;
		}
		return false;
	}

	/**
	 * Return list of transformations applicable for the mimetypes of the target box.
	 * Note: Uses box.getTransformationKey() if available & exactly fits, ignoring other transformations!
	 *
	 * @param sourceAsset source asset
	 * @param targetAsset target asset
	 * @param targetBox box
	 * @return list of applicable transformation defs
	 */
	public static List<TransformationDef> getTransformations(Asset sourceAsset, Asset targetAsset, BoxInterface targetBox) {
		// A missing box is an error here; the mimetype overload below covers the no-box case.
		if (targetBox == null) {
			throw new IllegalArgumentException("No target box given");
		}
		List<String> targetMimetypes = Arrays.asList(targetBox.getPlacableTextMimetypes());
		String transformationKey = targetBox.getTransformationKey();
		// A box-level key overrides the mimetype search. If that definition is missing or does not
		// fit, the result is empty with no fallback. This branch checks applicability with a null
		// target asset.
		if (transformationKey != null) {
			TransformationDef transformationDef = TransformationDef.getTransformationDefByKey(transformationKey);
			if (transformationDef != null && transformationDef.isSupportedMimetype(targetMimetypes) && transformationDef.isApplicable(sourceAsset, null)) {
				// The lists returned in this branch are immutable, while the search below returns
				// a mutable list, so callers must not add to the result.
				return Collections.singletonList(transformationDef);
			}
			return Collections.emptyList();
		}
		List<TransformationDef> result = new ArrayList<>();
		Iterable<TransformationDef> transformationDefs = TransformationDef.getTransformationDefsByMimetypes(targetMimetypes);
		for (TransformationDef tr : transformationDefs) {
			if (tr.isApplicable(sourceAsset, targetAsset)) {
				result.add(tr);
			}
		}
		return result;
	}

	/**
	 * Same search as above but without box transformation-key handling; every applicable
	 * definition for the given mimetypes is returned.
	 */
	public static List<TransformationDef> getTransformations(Asset sourceAsset, Asset targetAsset, Collection<String> targetMimetypes) {
		List<TransformationDef> result = new ArrayList<>();
		Iterable<TransformationDef> transformationDefs = TransformationDef.getTransformationDefsByMimetypes(targetMimetypes);
		for (TransformationDef tr : transformationDefs) {
			if (tr.isApplicable(sourceAsset, targetAsset)) {
				result.add(tr);
			}
		}
		return result;
	}

}
