package com.evtator.support.layout;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers for deciding which placements of an asset fit a target layout or box.
 */
public class LayoutSupport {

	/*
	 * Content type values:
	 * text . . . . . . . text content
	 * pict . . . . . . . picture content
	 * none . . . . . . . no content
	 */
	public static final String CONTENT_TYPE_TEXT = "text";
	/**
	 * "pict" differs from Box.CONTENT_TYPE_PICTURE ("image"); the two sets of constants are not
	 * interchangeable.
	 */
	public static final String CONTENT_TYPE_IMAGE = "pict";
	public static final String CONTENT_TYPE_NONE = "none";

	/**
	 * Default placeable storage keys.
	 */
	public static final List<LayoutPreferences.StorageDef> DEFAULT_PLACEABLE_STORAGE_KEYS = Collections.unmodifiableList(
			Arrays.asList(
					new LayoutPreferences.StorageDef("master"),
					new LayoutPreferences.StorageDef("opi"),
					new LayoutPreferences.StorageDef("eps"),
					new LayoutPreferences.StorageDef("pdf"),
					new LayoutPreferences.StorageDef("dummy"))); 

	/**
	 * Default text mimetypes.
	 */
	public static final String[] TEXT_MIMETYPES = { 
			"text/plain",
			"application/rtf",
			"text/x-indesign-incopy",
			"application/x-incopy-interchange",
			"application/vnd.adobe.incopy-icml",
			"text/x-indesign-tagged",
			"text/xml",
			"application/msword",
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"application/msexcel",
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"text/x-xpress"
	};

	/**
	 * Mimetypes of InDesign Documents (pagearea). 
	 */
	public static final String[] INDESIGN_DOCUMENT_MIMETYPES = {
			"application/vnd.adobe.indesign-idml-package",
			"application/x-indesign-interchange",
			"application/indesign"
	};

	public static final String[] INCOPY_DOCUMENT_MIMETYPES = {
			"application/vnd.adobe.incopy-icml",
			"application/x-incopy-interchange",
			"text/x-indesign-incopy",
	};

	public static final String[] XPRESS_DOCUMENT_MIMETYPES = {
			"application/quarkxpress",
	};

	/*
	 * pagearea
	 */

	/**
	 * Return if the asset is a pagearea asset.<br/>
	 * Only returns true if:
	 * <ul>
	 * <li> main type is AssetType.PAGEAREA
	 * <li> has master storage item
	 * <li> mimetype of master storage is in {@link #INDESIGN_DOCUMENT_MIMETYPES} or {@link #XPRESS_DOCUMENT_MIMETYPES}
	 * </ul>
	 * 
	 * @param asset the asset
	 * @return pagearea asset
	 */
	public static boolean isPagearea(Asset asset) {
		// isFrameAsset already requires article or pagearea; this narrows it to pagearea.
		return Asset.AssetType.PAGEAREA.hasMainType(asset.getType()) && isFrameAsset(asset);
	}

	/**
	 * Return if the asset is a article asset.<br/>
	 * Only returns true if:
	 * <ul>
	 * <li> main type is AssetType.ARTICLE
	 * <li> has master storage item
	 * <li> mimetype of master storage is in {@link #INDESIGN_DOCUMENT_MIMETYPES} or {@link #XPRESS_DOCUMENT_MIMETYPES}
	 * </ul>
	 * 
	 * @param asset the asset
	 * @return article asset
	 */
	public static boolean isArticle(Asset asset) {
		return Asset.AssetType.ARTICLE.hasMainType(asset.getType()) && isFrameAsset(asset);
	}

	/**
	 * Return if the asset is an article or pagearea asset.<br/>
	 * Only returns true if:
	 * <ul>
	 * <li> main type is AssetType.ARTICLE or AssetType.PAGEAREA
	 * <li> has master storage item
	 * <li> mimetype of master storage is in {@link #INDESIGN_DOCUMENT_MIMETYPES} or {@link #XPRESS_DOCUMENT_MIMETYPES}
	 * </ul>
	 */
	public static boolean isFrameAsset(Asset asset) {
		String type = asset.getType();
		if (! Asset.AssetType.ARTICLE.hasMainType(type) && ! Asset.AssetType.PAGEAREA.hasMainType(type)) {
			return false;
		}

		// Any master storage with an InDesign or XPress document mimetype is enough.
		for (StorageItem storage : asset.struct().getStorageItemIter()) {
			if ("master".equals(storage.getKey())) {
				String mimetype = storage.getMimetype();
				if (LayoutSupport.contains(INDESIGN_DOCUMENT_MIMETYPES, mimetype)
						|| LayoutSupport.contains(XPRESS_DOCUMENT_MIMETYPES, mimetype)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * @return layout asset
	 */
	public static boolean isLayoutAsset(Asset asset) {
		return Asset.AssetType.LAYOUT.hasMainType(asset.getType());
	}

	/**
	 * @return <code>master</code> storage is an InDesign or XPress document
	 */
	public static boolean isLayoutDocumentAsset(Asset asset) {
		// Unlike isFrameAsset, there is no type check here; any asset type qualifies.
		for (StorageItem storage : asset.struct().getStorageItemIter()) {
			if ("master".equals(storage.getKey())) {
				String mimetype = storage.getMimetype();
				if (LayoutSupport.contains(INDESIGN_DOCUMENT_MIMETYPES, mimetype)
						|| LayoutSupport.contains(XPRESS_DOCUMENT_MIMETYPES, mimetype)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A null value never matches, because v.equals(null) is false. Array entries must be non-null.
	 */
	private static boolean contains(String[] arr, String value) {
		for (String v : arr) {
			if (v.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Is master a textasset (including rtf, txt, xml etc)
	 */
	public static boolean isTextAsset(Asset asset) {
		for (StorageItem storage : asset.struct().getStorageItemIter()) {
			if ("master".equals(storage.getKey())) {
				String mimetype = storage.getMimetype();
				if (LayoutSupport.contains(TEXT_MIMETYPES, mimetype)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isTextMimetype(String mimetype) {
		return LayoutSupport.contains(TEXT_MIMETYPES, mimetype);
	}

	public static boolean isInDesignDocumentMimetype(String mimetype) {
		return LayoutSupport.contains(INDESIGN_DOCUMENT_MIMETYPES, mimetype);
	}

	public static boolean isInCopyDocumentMimetype(String mimetype) {
		return LayoutSupport.contains(INCOPY_DOCUMENT_MIMETYPES, mimetype);
	}

	public static boolean isXPressDocumentMimetype(String mimetype) {
		return LayoutSupport.contains(XPRESS_DOCUMENT_MIMETYPES, mimetype);
	}

	public static boolean isMicrosoftExcelMimetype(String mimetype) {
		return "application/msexcel".equals(mimetype) || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimetype);
	}

	public static boolean isMicrosoftWordMimetype(String mimetype) {
		return "application/msword".equals(mimetype) || "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimetype);
	}

	/**
	 * @param targetAsset target asset, e.g. pagearea or article
	 * @param targetBox if <code>null</code> returns all possible placements
	 * @param prefs preferences
	 * @param policy validation policy. DEFAULT applies STRICT first and falls back to LAX if nothing matches.
	 * @param result collection of placements
	 */
	public static void getAssetPlacements(Asset asset, Asset targetAsset, BoxInterface targetBox, LayoutPreferences prefs, APlacement.ValidationPolicy policy, Collection<APlacement> result) {
		List<APlacement> foundPlacements = new ArrayList<>();

		// A null list falls back to the defaults, whereas an empty list disables all storage
		// placements.
		List<LayoutPreferences.StorageDef> placeableStorageKeys = prefs.getPlaceableStorageKeys();
		if (placeableStorageKeys == null) {
			placeableStorageKeys = DEFAULT_PLACEABLE_STORAGE_KEYS;
		}

		/*
		 * Have opi storages been added as placements?
		 */
		boolean foundOpi = false;

		/*
		 * Have master storages been added as placements?
		 */
		boolean foundMaster = false;

		// Box mimetypes take precedence; the preference mimetypes apply only when there is no box.
		List<String> targetMimetypes = Arrays.asList(targetBox != null ? targetBox.getPlacableTextMimetypes() : prefs.getTextMimetypes());

		Iterable<TransformationDef> transformations;
		if (targetBox != null) {
			transformations = AssetTransformationUtil.getTransformations(asset, targetAsset, targetBox);
		} else {
			transformations = AssetTransformationUtil.getTransformations(asset, targetAsset, targetMimetypes);
		}

		// With a fixed transformation key, only those transformation placements are returned.
		// Storages, attributes and the policy check are all skipped.
		if (targetBox != null && targetBox.getTransformationKey() != null) {
			for (TransformationDef tr : transformations) {
				String formatKey = getFormat(tr, targetMimetypes);
				result.add(APlacement.createForTransformation(asset, tr, formatKey, false));
			}
			return;
		}
		
		// targetAsset must be non-null from here on.
		StorageItem documentMaster = targetAsset.struct().getStorageItem("master");
		String documentMimetype = documentMaster != null ? documentMaster.getMimetype() : null;

		AssetElement rootAssetElement = asset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
		if (rootAssetElement != null) {
			// List order decides between opi and master. Whichever comes first and adds something
			// blocks the other. With ["master","opi"] and a master found, opi is skipped.
			for (LayoutPreferences.StorageDef storageDef : placeableStorageKeys) {
				if ("opi".equals(storageDef.key)) {
					if (!foundMaster) {
						if (addAllStorages(storageDef.key, storageDef.mimetype, asset, rootAssetElement, foundPlacements)) {
							foundOpi = true;
						}
					}
				} else if ("master".equals(storageDef.key)) {
					if (!foundOpi) {
						StorageItem masterStorage = asset.struct().getStorageItem("master");
						if (masterStorage != null) {
							String masterMimetype = masterStorage.getMimetype();
							boolean isDocumentMimetype = contains(INDESIGN_DOCUMENT_MIMETYPES, masterMimetype) || contains(XPRESS_DOCUMENT_MIMETYPES, masterMimetype);
							if (isDocumentMimetype) {
								// A document master is placed only when this asset is a frame
								// asset whose master mimetype equals the target document's. In
								// that case there is one placement per child element, never one
								// for the root.
								if (isFrameAsset(asset) && masterMimetype.equals(documentMimetype)) {
									if (storageDef.mimetype == null || storageDef.mimetype.equals(masterMimetype)) {
										for (AssetElement assetElement : rootAssetElement.struct().getChildSequenceIter()) {
											addPlacement(APlacement.createForStorageItem(asset, assetElement, masterStorage, false), foundPlacements);
											// Set on every child visited, even when addPlacement
											// drops a duplicate.
											foundMaster = true;
										}
									}
								}
							} else {
								// A non-document master is handled like any other key: root
								// storages first, then children.
								if (addAllStorages(storageDef.key, storageDef.mimetype, asset, rootAssetElement, foundPlacements)) {
									foundMaster = true;
								}
							}
						}
					}
				} else {
					// Other keys are added regardless of the opi and master flags.
					addAllStorages(storageDef.key, storageDef.mimetype, asset, rootAssetElement, foundPlacements);
				}
			}
		}

		// Transformation placements follow all storage placements, in definition order.
		for (TransformationDef tr : transformations) {
			String formatKey = getFormat(tr, targetMimetypes);
			foundPlacements.add(APlacement.createForTransformation(asset, tr, formatKey, false));
		}

		// An attribute-only placement is offered only when allowed, and only with no box or a box
		// that takes metadata but not content.
		if (prefs.isAllowPlacementOfAttributes() && (targetBox == null || (targetBox.canPlaceMetadata() && !targetBox.canPlaceContent()))) {
			boolean haveXmlMaster = false;
			for (APlacement placement : foundPlacements) {
				// An XML master placement suppresses the attribute-only one.
				if ("text/xml".equals(placement.getMimetype()) && placement.getStorageKey() != null && "master".equals(placement.getStorageKey())) {
					haveXmlMaster = true;
					break;
				}
			}
			if(!haveXmlMaster) {
				foundPlacements.add(APlacement.createForAttributesOnly(asset, false));
			}
		}

		// If nothing was found, result is left untouched.
		if (foundPlacements.isEmpty()) {
			return;
		}

		if (targetBox == null) {
			result.addAll(foundPlacements);
		} else {
			// DEFAULT tries STRICT first and uses LAX only if STRICT yields nothing, so the two
			// never mix in one result.
			boolean defaultMode = (policy == APlacement.ValidationPolicy.DEFAULT);
			if (defaultMode) {
				policy = APlacement.ValidationPolicy.STRICT;
			}

			// Keeps the order of foundPlacements.
			List<APlacement> applicable = new ArrayList<>(foundPlacements.size());
			for (APlacement placement : foundPlacements) {
				if (placement.isApplicable(targetBox, policy)) {
					applicable.add(placement);
				}
			}

			if (defaultMode && applicable.isEmpty()) {
 				for (APlacement placement : foundPlacements) {
					if (placement.isApplicable(targetBox, APlacement.ValidationPolicy.LAX)) {
						applicable.add(placement);
					}
				}
			}

			result.addAll(applicable);
		}
	}

	/**
	 * The first target mimetype, in list order, that the transformation maps wins; otherwise its
	 * default format is used.
	 */
	private static String getFormat(TransformationDef tr, Iterable<String> mimetypes) {
		for (String mimetype : mimetypes) {
			String formatKey = tr.getFormatForMimetype(mimetype);
			if (formatKey != null) {
				return formatKey;
			}
		}

		return tr.getDefaultFormat();
	}

	private static void addPlacement(APlacement placement, Collection<APlacement> result) {
		// Duplicate check via contains, i.e. APlacement.equals, as a linear scan.
		if (!result.contains(placement)) {
			result.add(placement);
		}
	}
	
	private static boolean addAllStorages(String key, String mimetype, Asset asset, AssetElement rootAssetElement, Collection<APlacement> result) {
		// Checked only when assertions are enabled.
		assert key != null;
		// When the asset has no storage under this key at all, its elements are not scanned.
		if (asset.struct().getStorageItem(key) == null) {
			return false;
		}

		// The return value reflects only new additions, so skipped duplicates do not count as
		// found.
		int orgSize = result.size();
		// Root element storages come first, then each child in sequence order.
		for (StorageItem storage : rootAssetElement.struct().getStorageItemIter(key)) {
			if (mimetype == null || mimetype.equals(storage.getMimetype())) {
				addPlacement(APlacement.createForStorageItem(asset, rootAssetElement, storage, false), result);
			}
		}

		for (AssetElement assetElement : rootAssetElement.struct().getChildSequenceIter()) {
			for (StorageItem storage : assetElement.struct().getStorageItemIter(key)) {
				if (mimetype == null || mimetype.equals(storage.getMimetype())) {
					addPlacement(APlacement.createForStorageItem(asset, assetElement, storage, false), result);
				}
			}
		}

		return result.size() > orgSize;
	}
}
