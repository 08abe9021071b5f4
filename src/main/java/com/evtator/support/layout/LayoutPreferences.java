package com.evtator.support.layout;

import java.util.List;

/**
 * Placement preferences used in layout tasks.
 */
public interface LayoutPreferences {

	/**
	 * A storage key, optionally narrowed to one mimetype.
	 */
	public class StorageDef {

		/** e.g. master | opi | eps | pdf ... */
		public final String key;
		/**
		 * null lets storages of any mimetype under this key match.
		 */
		public final String mimetype;

		public StorageDef(String key) {
			this(key, null);
		}

		public StorageDef(String key, String mimetype) {
			this.key = key;
			this.mimetype = mimetype;
		}
	}

	/**
	 * @return list of placeable storage keys
	 */
	List<StorageDef> getPlaceableStorageKeys();

	/**
	 * @return whether placement of attributes is allowed
	 */
	boolean isAllowPlacementOfAttributes();

	/**
	 * @return list of text mimetypes
	 */
	String[] getTextMimetypes();

	/**
	 * @return the manual placement rule
	 */
	PlacementRule getPlacementRuleManual();
}
