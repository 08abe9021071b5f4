/*
 * Page adapter that reads its data from a page element. It sits at (0, 0), returns itself as its
 * own page, and its size can be rewritten through setSize.
 */
package com.evtator.support.layout.dynamiclayout.test;

import com.evtator.support.layout.dynamiclayout.DocumentAdapters;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

final class TestPage extends AbstractLayoutElement implements DocumentAdapters.IPage {

	TestPage(AXml xml) {
		super(xml);
	}

	@Override
	public DocumentAdapters.IPage getPage() {
		return this;
	}

	@Override
	public int getSequenceNumber() {
		// Drops the first character of the id and converts the rest, so an id such as "p12" yields
		// 12.
		return TypeConversion.toInteger(getId().substring(1));
	}

	@Override
	public int getPageNumber() {
		// Defaults to page 1 when the pagination attribute is absent.
		return this.xml.getAttrInt("pagination", 1);
	}

	@Override
	public double getX() {
		return 0.0;
	}

	@Override
	public double getY() {
		return 0.0;
	}

	public void setSize(double width, double height) {
		this.xml.setAttr("width", width);
		this.xml.setAttr("height", height);
	}
}
