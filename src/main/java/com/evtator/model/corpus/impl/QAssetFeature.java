package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.SchemaDefinition;

/**
 * The Q table of the corpus table "asset_feature".
 */
public class QAssetFeature extends QSchemaDef.QDto {

	/**
	 * When set, asset features belong to the asset as a whole, not to one of its versions, so
	 * PersistenceManager.makePersistent clears their asset_version.
	 */
	public static boolean VERSIONED_ASSET_FEATURES = false;

	public QAssetFeature(SchemaDefinition.TableDefinition tableDef) {
		super(tableDef, AssetFeature.class);
	}
}
