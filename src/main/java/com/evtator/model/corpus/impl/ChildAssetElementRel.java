package com.evtator.model.corpus.impl;

import com.evtator.support.xml.AXml;

/**
 * The asset element relation as seen from the parent asset element.
 */
public class ChildAssetElementRel extends AssetElementRel<ChildAssetElementRel> {

	public ChildAssetElementRel(AXml xml) {
		super(xml);
	}

	public ChildAssetElementRel() {
		super();
	}
}
