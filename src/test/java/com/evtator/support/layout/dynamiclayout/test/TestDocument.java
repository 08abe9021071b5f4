/*
 * Builds page and box adapters from a parsed XML document and offers lookups by page uid, by box
 * name, or by group and box name.
 */
package com.evtator.support.layout.dynamiclayout.test;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

final class TestDocument {
	private final Map<String, TestPage> pageMap = new HashMap<String, TestPage>();
	private final List<TestBox> boxes = new ArrayList<TestBox>();


	TestDocument(AXml docXml) {
		for (AXml element : docXml.findAllX("//element[@type='page']")) {
			String uid = element.getAttr("uid");
			// If a uid appears twice, the later page replaces the earlier one.
			pageMap.put(uid, new TestPage(element));
		}

		// Pages are collected first because each TestBox constructor looks up its page in pageMap.
		// Only box elements with a groupslug child become boxes.
		for (AXml element: docXml.findAllX("//element[@type='box' and exists(groupslug)]")) {
			boxes.add(new TestBox(this, element));
		}
	}

	TestDocument(String resourceName) throws SAXException, IOException {
		// Unless the resource name starts with a slash, it is resolved relative to this class's
		// package.
		this(CXmlUtil.parse(TestDocument.class.getResourceAsStream(resourceName)));
	}

	public TestPage getPageByUid(String pageUid) {
		return pageMap.get(pageUid);
	}

	public List<TestBox> getBoxes() {
		return boxes;
	}

	/**
	 * Linear search that returns the first box with the given name, or null if none matches; a
	 * null boxName throws NullPointerException.
	 */
	public TestBox getBoxByName(String boxName) {
		for (TestBox box : boxes) {
			if (boxName.equals(box.getBoxName())) {
				return box;
			}
		}
		return null;
	}

	public TestBox getBoxByGroupAndName(String groupName, String boxName) {
		for (TestBox box : boxes) {
			if (groupName.equals(box.getGroupName()) && boxName.equals(box.getBoxName())) {
				return box;
			}
		}
		return null;
	}

}
