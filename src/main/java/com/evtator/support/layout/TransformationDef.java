/*
 * Wraps a transformation resource asset and reads its XML data for optional source and target
 * asset filters and a list of target formats with key and mimetype attributes. The filters are
 * built once in the constructor and share the caller's parse-error handler; isApplicable combines
 * them with a domain access check. The static lookups scan the cached resource_asset table, wrap
 * each matching resource in a new TransformationDef with a handler that logs parse errors, and
 * return the match or matches. The format and mimetype methods look up entries in the
 * target-formats list, going to its default entry when given null.
 */
package com.evtator.support.layout;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.impl.ResourceAsset.ResourceType;
import com.evtator.support.cache.CacheService;
import com.evtator.support.cache.CacheService.CachedTable;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DataObject;
import com.evtator.support.service.ServiceLocator;
import com.evtator.support.util.LogErrorHandler;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.util.XPathXmlFilter;
import com.evtator.support.util.XPathXmlFilter.ExprParseErrorHandlerImpl;
import com.evtator.support.xml.AXml;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

public class TransformationDef {

	public final ResourceAsset resourceAsset;

	/**
	 * Either filter may be null; each use checks for null first, and a null filter places no
	 * restriction.
	 */
	public final XPathXmlFilter sourceFilterOpt;
	public final XPathXmlFilter destFilterOpt;

	/**
	 * Filters come from the "source-asset-filter" and "target-asset-filter" attributes; the error
	 * handler is attached only to filters that were built.
	 */
	public TransformationDef(ResourceAsset resourceAsset, ExprParseErrorHandler errorHandler) {
		this.resourceAsset = resourceAsset;
		sourceFilterOpt = XPathXmlFilter.fromExpression(getExprStr("source-asset-filter"));
		if (sourceFilterOpt != null) {
			sourceFilterOpt.setErrorHandler(errorHandler);
		}
		destFilterOpt = XPathXmlFilter.fromExpression(getExprStr("target-asset-filter"));
		if (destFilterOpt != null) {
			destFilterOpt.setErrorHandler(errorHandler);
		}
	}

	public String getKey() {
		return resourceAsset.getKey();
	}

	public String getName() {
		return resourceAsset.getDisplayName();
	}

	public String getType() {
		return resourceAsset.getType();
	}

	/**
	 * Null when the resource has no XML data; otherwise the attribute value, which may itself be
	 * absent.
	 */
	private String getExprStr(String attrName) {
		AXml xmldata = resourceAsset.getXmldata();
		if (xmldata == null) {
			return null;
		}
		return xmldata.getAttr(attrName);
	}

	/**
	 * Checks run in order: the resource's two domains must grant access to the source's domain
	 * access, then the source filter, then the target filter. A null destination skips the target
	 * filter and passes, but the source is dereferenced and must not be null.
	 */
	public boolean isApplicable(Asset sourceAsset, Asset destinationAsset) {
		DomainAccess da = new DomainAccess(resourceAsset.getDomain(), resourceAsset.getDomain2());
		if (!da.canAccess(sourceAsset.getDomainAccess(), false)) {
			return false;
		}

		if (sourceFilterOpt != null && !sourceFilterOpt.accepts(sourceAsset)) {
			return false;
		}
		if (destFilterOpt != null && destinationAsset != null) {
			if (!destFilterOpt.accepts(destinationAsset)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public String toString() {
		return resourceAsset.getDisplayName();
	}

	/**
	 * A null formatKey takes the same path as getDefaultMimetype; otherwise it finds the format
	 * whose key matches and returns its mimetype, or null if none matches.
	 */
	public String getMimetypeForFormat(String formatKey) {
		AXml xmlData = resourceAsset.getXmldata();
		if (xmlData == null) {
			return null;
		}
		if (formatKey == null) {
			return xmlData.get("target-formats.format@mimetype");
		}
		AXml formatXml = xmlData.find("target-formats.format@key", formatKey);
		return formatXml != null ? formatXml.getAttr("mimetype") : null;
	}

	/**
	 * Mirror of getMimetypeForFormat: a null mimetype takes the default path, otherwise the
	 * matching format's key is returned.
	 */
	public String getFormatForMimetype(String mimetype) {
		AXml xmlData = resourceAsset.getXmldata();
		if (xmlData == null) {
			return null;
		}
		if (mimetype == null) {
			return xmlData.get("target-formats.format@key");
		}
		AXml formatXml = xmlData.find("target-formats.format@mimetype", mimetype);
		return formatXml != null ? formatXml.getAttr("key") : null;
	}

	public String getDefaultFormat() {
		AXml xmlData = resourceAsset.getXmldata();
		if (xmlData == null) {
			return null;
		}
		return xmlData.get("target-formats.format@key");
	}

	public String getDefaultMimetype() {
		AXml xmlData = resourceAsset.getXmldata();
		if (xmlData == null) {
			return null;
		}
		return xmlData.get("target-formats.format@mimetype");
	}

	/**
	 * Because null goes to the default path, a null formatKey counts as supported whenever a
	 * default format has a mimetype.
	 */
	public boolean isSupportedFormat(String formatKey) {
		return getMimetypeForFormat(formatKey) != null;
	}

	public boolean isSupportedMimetype(String mimetype) {
		return getFormatForMimetype(mimetype) != null;
	}

	/**
	 * Stops at the first supported mimetype; an empty iterable gives false.
	 */
	public boolean isSupportedMimetype(Iterable<String> mimetypes) {
		for (String mimetype : mimetypes) {
			if (isSupportedMimetype(mimetype)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the resource is marked for the "evtator:indesign-layout-group-transformation"
	 * usage.
	 */
	public boolean isMetaTransformation() {
		return resourceAsset.isForUsage("evtator:indesign-layout-group-transformation");
	}


	/**
	 * Sorts in place by display name with a locale-sensitive Collator for the default locale, so
	 * accents and case order as that locale does.
	 */
	public static void sortByName(List<TransformationDef> result) {
		Collections.sort(result, new Comparator<TransformationDef>() {
			private Collator collator = Collator.getInstance();

			@Override
			public int compare(TransformationDef o1, TransformationDef o2) {
				return collator.compare(o1.getName(), o2.getName());
			}
		});
	}


	/**
	 * Takes every entry of the "resource_asset" cached table for all locales and views them as
	 * ResourceAsset; the cast is not checked here.
	 */
	protected static Iterable<ResourceAsset> getAllResourceAssets() {
		CacheService cacheService = ServiceLocator.getStaticService(CacheService.class);
		CachedTable table = cacheService.getCachedTable("resource_asset", MiscUtilities.LOCALE_ALL);
		List<DataObject> unchecked = Arrays.asList(table.getEntries());
		return IterableFj.cast(unchecked);
	}


	/**
	 * Linear scan that returns the first transformation-type resource with an equal key, or null;
	 * key must be non-null since equals is called on it.
	 */
	public static TransformationDef getTransformationDefByKey(String key) {
		// setup parse error handling
		Logger logger = Logger.getLogger(TransformationDef.class.getName());
		// Each lookup builds its own handler, which sends filter parse errors to this class's
		// logger.
		ExprParseErrorHandler errorHandler =
				new ExprParseErrorHandlerImpl(new LogErrorHandler(logger));

		for (ResourceAsset ra : getAllResourceAssets()) {
			if (ra.getType().startsWith(ResourceType.TRANSFORMATION)) {
				if (key.equals(ra.getKey())) {
					return new TransformationDef(ra, errorHandler);
				}
			}
		}
		return null;
	}

	public static Iterable<TransformationDef> getTransformationDefsByType(
			String assetType, boolean includeSubTypes)
	{
		// setup parse error handling
		Logger logger = Logger.getLogger(TransformationDef.class.getName());
		ExprParseErrorHandler errorHandler =
				new ExprParseErrorHandlerImpl(new LogErrorHandler(logger));

		List<TransformationDef> result = new ArrayList<>();
		for (ResourceAsset ra : getAllResourceAssets()) {
			// && binds tighter than ||, so an exact type match always counts and a prefix match
			// counts only with includeSubTypes; unlike the other lookups, no transformation type
			// check is made.
			if (includeSubTypes && ra.getType().startsWith(assetType) || ra.getType().equals(assetType)) {
				result.add(new TransformationDef(ra, errorHandler));
			}
		}

		return result;
	}


	public static Iterable<TransformationDef> getTransformationDefsByMimetypes(Iterable<String> mimetypes) {
		// setup parse error handling
		Logger logger = Logger.getLogger(TransformationDef.class.getName());
		ExprParseErrorHandler errorHandler =
				new ExprParseErrorHandlerImpl(new LogErrorHandler(logger));

		List<TransformationDef> result = new ArrayList<>();
		for (ResourceAsset ra : getAllResourceAssets()) {
			if (ra.getType().startsWith(ResourceType.TRANSFORMATION)) {
				// Uses the resource's own mimetype check; the break after the first supported
				// mimetype adds each resource at most once.
				for (String mimetype : mimetypes) {
					if (ra.isSupportedMimetype(mimetype)) {
						result.add(new TransformationDef(ra, errorHandler));
						break;
					}
				}
			}
		}

		return result;
	}


}
