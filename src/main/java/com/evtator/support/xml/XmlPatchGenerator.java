/*
 * Builds an XML patch from an AXml tree whose elements carry DXml change flags. It walks the tree
 * and turns each added, deleted or modified element into p:add, p:remove, p:add-attr,
 * p:replace-attr or p:remove commands that XmlPatch can apply. Each target is located by an
 * absolute XPath built from the element's ancestors.
 */
package com.evtator.support.xml;

public class XmlPatchGenerator {

	/**
	 * Generates a patch for a given {@link DXml} document
	 * @return generated patch
	 */
	public static AXml generatePatch(AXml inXml) {
		// The root declares the patch namespace and schema location that validatePatchXml checks
		// against.
		AXml patchXml = AXml.createElement("p:patch");
		patchXml.put("@xmlns:p", XmlPatch.XML_PATCH_URI);
		patchXml.put("@xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		patchXml.put("@xsi:schemaLocation", XmlPatch.XML_PATCH_URI + " xml-patch.xsd");
		DXml.attachDXmlTransactional(inXml);
		checkRecursive(inXml, patchXml);
		return patchXml;
	}

	/**
	 * Every element below the root is checked, except descendants of elements already added or
	 * removed, as these go with their ancestor. The root itself is never checked.
	 */
	private static void checkRecursive(AXml inXml, AXml patchXml) {
		for (AXml child = inXml.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
			checkElement(child, patchXml);
			if (!DXml.cast(child).isNew() && !DXml.cast(child).isDeleted())
				checkRecursive(child, patchXml);
		}
	}

	/**
	 * Checked in order new, deleted, modified, so an element that is flagged new never also gets
	 * attribute commands.
	 */
	private static void checkElement(AXml inXml, AXml patchXml) {
		DXml dXml = DXml.cast(inXml);
		if (dXml.isNew()) {
			cmdAdd(inXml, patchXml);
		} else if (dXml.isDeleted()) {
			cmdRemove(inXml, patchXml);
		} else if (dXml.isModified()) {
			cmdAddOrReplaceAttrs(inXml, patchXml);
		}
	}

	private static String[] keyAttrs = new String[] { "id", "key", "name" };
	private static String buildXPathExpr(AXml inXml) {
		StringBuilder sb = new StringBuilder();
		AXml xml = inXml;
        while (xml != null) {
        	if (xml.getNodeType() == Node.ELEMENT_NODE) {
	        	for (String keyAttr : keyAttrs) {
	        		String val = xml.getAttr(keyAttr);
	        		if (val != null) {
	        			sb.insert(0, "[" + "@" + keyAttr  + "=" + "'" + val + "'" + "]");
	        			break;
	        		}
	        	}
	        	sb.insert(0, "/" + xml.getNodeName());
        	}
        	xml = xml.getParentNode();
        }
        return sb.toString();
	}

	/**
	 * Selects the parent and sets no pos attribute, so when the patch is applied the clone is
	 * appended as the parent's last child. Change flags are stripped from the copy.
	 */
	private static void cmdAdd(AXml inXml, AXml patchXml) {
		AXml cmd = AXml.createElement("p:add");
		patchXml.appendChild(cmd);
		String select = buildXPathExpr(inXml.getParentNode());
		cmd.setAttr("select", select);
		AXml xmlClone = inXml.cloneMutableDeep();
		DXml.removeFlagsRecursive(xmlClone);
		cmd.appendChild(xmlClone);
	}

	private static void cmdRemove(AXml inXml, AXml patchXml) {
		AXml cmd = AXml.createElement("p:remove");
		patchXml.appendChild(cmd);
		String select = buildXPathExpr(inXml);
		cmd.setAttr("select", select);
	}

	private static void cmdAddOrReplaceAttrs(AXml inXml, AXml patchXml) {
		DXml dXml = DXml.cast(inXml);
		for (String attrName : dXml.xml().getAttrNames()) {
			Object attr = DXml.UpdateValue.cast(dXml.xml().getDataAttr(attrName));
			if (attr instanceof DXml.UpdateValue uv) {
				Object val = uv.getValue();
				if (uv.getOrgVal() == null) {
					cmdAddAttr(inXml, patchXml, attrName, val);
				} else {
					if (val != null) {
						cmdReplaceAttr(inXml, patchXml, attrName, val);
					} else {
						AXml cmd = AXml.createElement("p:remove");
						patchXml.appendChild(cmd);
						String select = buildXPathExpr(inXml) + "/@" + attrName;
						cmd.setAttr("select", select);
					}
				}
			}
		}
	}

	private static void cmdReplaceAttr(AXml inXml, AXml patchXml, String attrName, Object val) {
		AXml cmd = AXml.createElement("p:replace-attr");
		patchXml.appendChild(cmd);
		String select = buildXPathExpr(inXml);
		cmd.setAttr("select", select);
		cmd.setAttr("attr", attrName);
		cmd.setAttr("value", val);
	}

	private static void cmdAddAttr(AXml inXml, AXml patchXml, String attrName, Object val) {
		AXml cmd = AXml.createElement("p:add-attr");
		patchXml.appendChild(cmd);
		String select = buildXPathExpr(inXml);
		cmd.setAttr("select", select);
		cmd.setAttr("attr", attrName);
		cmd.setAttr("value", val);
	}

}
