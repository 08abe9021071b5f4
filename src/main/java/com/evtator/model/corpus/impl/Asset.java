package com.evtator.model.corpus.impl;

import java.util.Locale;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "asset". Its children are the asset elements (a tree linked
 * by parent_idx, each child sequence by next_idx), the asset typings naming the root element of
 * each relation type, the sheets and the asset features; storage items and relations to child
 * assets are children of the asset elements.
 */
public class Asset extends DataObject<Asset> implements DTOMetaInfo.DomainDependent {

	public static final String NODE_NAME = "asset";

	/** Main asset types; a subtype extends its main type, e.g. "layout.document". */
	public enum AssetType {
		ARTICLE, PAGEAREA, LAYOUT, ISSUE;

		public String getDBValue() {
			return name().toLowerCase(Locale.ROOT);
		}

		public boolean hasMainType(String type) {
			return type != null && (type.equals(getDBValue()) || type.startsWith(getDBValue() + "."));
		}
	}

	public Asset(AXml xml) {
		super(xml);
	}

	public Asset() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<Asset> getBaseClass() {
		return Asset.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public long getId() {
		return xml().getAttrLong("id", 0);
	}

	public int getVersion() {
		return xml().getAttrInt("version", 0);
	}

	public int getCurrversion() {
		return xml().getAttrInt("currversion", 0);
	}

	public int getCcn() {
		return xml().getAttrInt("ccn", 0);
	}

	public String getName() {
		return xml().getAttr("name");
	}

	public String getType() {
		return xml().getAttr("type");
	}

	@Override
	public String getDomain() {
		return xml().getAttr("domain");
	}

	@Override
	public String getDomain2() {
		return xml().getAttr("domain2");
	}

	@Override
	public DomainAccess getDomainAccess() {
		return new DomainAccess(getDomain(), getDomain2());
	}

	public int getWfId() {
		return xml().getAttrInt("wf_id", -1);
	}

	public int getWfStep() {
		return xml().getAttrInt("wf_step", -1);
	}

	/**
	 * A versioned asset (version > 0) is keyed by its version, the current state by version 0 and
	 * its currversion.
	 */
	public AssetCacheKey getCacheKey() {
		if (getVersion() > 0) {
			return new AssetCacheKey(getId(), getVersion(), -1, getCcn());
		}
		return new AssetCacheKey(getId(), 0, getCurrversion(), getCcn());
	}

	public Struct struct() {
		return new Struct();
	}

	/**
	 * Navigation in the element structure of the asset.
	 */
	public class Struct {

		public AssetElement getRootAssetElement(AssetTyping.AssetRelType type) {
			for (AssetTyping typing : getAll(AssetTyping.class)) {
				if (typing.getRelType() == type) {
					return getAssetElement(typing.getElementIdx());
				}
			}
			return null;
		}

		/** The element with the index in the element tree of the relation type, or null. */
		public AssetElement getAssetElementByIndex(AssetTyping.AssetRelType type, int idx) {
			AssetElement root = getRootAssetElement(type);
			AssetElement element = getAssetElement(idx);
			for (AssetElement e = element; e != null; e = e.getParentIdx() != e.getIdx() ? getAssetElement(e.getParentIdx()) : null) {
				if (e == root) {
					return element;
				}
			}
			return null;
		}

		private AssetElement getAssetElement(int idx) {
			for (AssetElement element : getAll(AssetElement.class)) {
				if (element.getIdx() == idx) {
					return element;
				}
			}
			return null;
		}

		/** All storage items of all elements. */
		public DataObjectIterable<StorageItem> getStorageItemIter() {
			return getAllRecursive(StorageItem.class);
		}

		public StorageItem getStorageItem(String key) {
			return getStorageItem(key, -1, null);
		}

		/** The first storage item with the key, of the element (if idx >= 0) and mimetype (if not null). */
		public StorageItem getStorageItem(final String key, final int idx, final String mimetype) {
			return getStorageItemIter().addFilter(item -> key.equals(item.getKey()) && (idx < 0 || idx == item.getElementIdx())
					&& (mimetype == null || mimetype.equals(item.getMimetype()))).first();
		}

		public DataObjectIterable<AssetElement> getActualChildSequenceIter() {
			return getChildSequenceIter(AssetTyping.AssetRelType.ACTUAL);
		}

		public DataObjectIterable<AssetElement> getTargetChildSequenceIter() {
			return getChildSequenceIter(AssetTyping.AssetRelType.TARGET);
		}

		private DataObjectIterable<AssetElement> getChildSequenceIter(AssetTyping.AssetRelType type) {
			AssetElement root = getRootAssetElement(type);
			return root != null ? root.struct().getChildSequenceIter() : new AssetElement.Sequence();
		}
	}
}
