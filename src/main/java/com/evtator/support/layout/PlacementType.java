/*
 * Three placement kinds: storage item, transformation, metadata only.
 */
package com.evtator.support.layout;

public enum PlacementType {

	StorageItem,
	Transformation,
	MetaDataOnly;

}
