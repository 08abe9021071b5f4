/*
 * Box adapter backed by a box element of a TestDocument. Group, name, constraints and position are
 * read from the element's attributes and its groupslug child, with fallbacks when the names are
 * missing. Its page is looked up once, at construction, from the element's page attribute.
 */
package com.evtator.support.layout.dynamiclayout.test;

import com.evtator.support.layout.dynamiclayout.DocumentAdapters;
import com.evtator.support.xml.AXml;

import org.junit.Assert;

final class TestBox extends AbstractLayoutElement implements DocumentAdapters.IBox {
	private final TestPage page;
	private final AXml groupSlug;

	TestBox(TestDocument doc, AXml boxXml) {
		super(boxXml);
		// The page must already be registered in the document; otherwise the assertion fails the
		// test setup.
		this.page = doc.getPageByUid(boxXml.getAttr("page"));
		Assert.assertNotNull("Test setup error: Page not found for box: " + boxXml.cloneMutableFlat(), page);
		groupSlug = boxXml.findEx("groupslug");
	}

	@Override
	public int getGroupId() {
		return this.xml.getAttrInt("groupid");
	}

	@Override
	public String getGroupName() {
		String result = groupSlug.getAttr("group-name");
		if (result == null) {
			// Without a group-name attribute, the name is built from the group id; for example,
			// groupid 7 gives "g7".
			result = "g" + getGroupId();
		}
		return result;
	}

	@Override
	public String getBoxName() {
		String result = groupSlug.getAttr("box-name");
		if (result == null) {
			result = getId();
		}
		return result;
	}

	@Override
	public AXml getConstraintsXml() {
		return groupSlug.find("constraints");
	}

	@Override
	public DocumentAdapters.IPage getPage() {
		return page;
	}

	@Override
	public double getX() {
		return this.xml.getAttrDouble("page_x", 0.0);
	}

	public void setX(double posX) {
		// setX and setY write the same page_x and page_y attributes that getX and getY read back,
		// which default to 0.0 when absent.
		this.xml.setAttr("page_x", posX);
	}

	public void setY(double posY) {
		this.xml.setAttr("page_y", posY);
	}

	@Override
	public double getY() {
		return this.xml.getAttrDouble("page_y", 0.0);
	}
}
