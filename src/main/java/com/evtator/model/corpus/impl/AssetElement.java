package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.AssetElementBase;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Data object of the corpus table "asset_element": an element of the element tree of an asset
 * (e.g. a page of an issue). The elements are children of the asset.
 */
public class AssetElement extends AssetElementBase {

	public AssetElement(AXml xml) {
		super(xml);
	}

	public AssetElement() {
		super();
	}

	public Struct struct() {
		return new Struct();
	}

	/**
	 * Navigation from the element to its storage items and child elements.
	 */
	public class Struct {

		public DataObjectIterable<StorageItem> getStorageItemIter(final String key) {
			return getAll(StorageItem.class).addFilter(item -> key.equals(item.getKey()));
		}

		public AssetElement getFirstInChildSequence() {
			return getChildSequenceIter().first();
		}

		/**
		 * The child elements in sequence: the child that no sibling points to comes first, then
		 * each next_idx is followed. Children off the chain follow in document order.
		 */
		public DataObjectIterable<AssetElement> getChildSequenceIter() {
			Sequence result = new Sequence();
			DataObject<?> asset = getParentDataObject();
			if (asset == null) {
				return result;
			}
			List<AssetElement> children = new ArrayList<>();
			for (AssetElement element : asset.getAll(AssetElement.class)) {
				if (element.getParentIdx() == getIdx() && element != AssetElement.this) {
					children.add(element);
				}
			}
			AssetElement next = null;
			for (AssetElement child : children) {
				boolean pointedTo = false;
				for (AssetElement sibling : children) {
					pointedTo |= sibling.getNextIdx() == child.getIdx();
				}
				if (!pointedTo) {
					next = child;
					break;
				}
			}
			while (next != null && !result.contains(next)) {
				result.add(next);
				children.remove(next);
				int nextIdx = next.getNextIdx();
				next = null;
				for (AssetElement child : children) {
					if (child.getIdx() == nextIdx) {
						next = child;
					}
				}
			}
			result.addAll(children);
			return result;
		}
	}

	/**
	 * A fixed sequence of asset elements.
	 */
	public static class Sequence extends ArrayList<AssetElement> implements DataObjectIterable<AssetElement> {

		@Override
		public DataObjectIterable<AssetElement> setFilterDeleted(boolean filterDeleted) {
			return this;
		}

		@Override
		public DataObjectIterable<AssetElement> recursive() {
			return this;
		}

		@Override
		public DataObjectIterable<AssetElement> addFilter(Filter<AssetElement> filter) {
			removeIf(element -> !filter.filter(element));
			return this;
		}

		@Override
		public boolean exists() {
			return !isEmpty();
		}

		@Override
		public AssetElement first() {
			return isEmpty() ? null : get(0);
		}

		@Override
		public void removeAll() {
			for (AssetElement element : this) {
				element.delete();
			}
			clear();
		}

		@Override
		public int count() {
			return size();
		}

		@Override
		public List<AssetElement> toList() {
			return new ArrayList<>(this);
		}

		@Override
		public List<AssetElement> toListOrderBy(Comparator<? super AssetElement> comparator) {
			List<AssetElement> list = toList();
			list.sort(comparator);
			return list;
		}
	}
}
