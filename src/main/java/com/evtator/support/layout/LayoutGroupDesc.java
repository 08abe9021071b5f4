/*
 * Holds a mutable list of boxes and maps it to and from XML through the annotation-driven
 * serializers, with a root element boxes and one box element per entry.
 */
package com.evtator.support.layout;

import com.evtator.support.json.ClassAnalyzer;
import com.evtator.support.json.Serializers;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;

@ClassAnalyzer.Key("boxes")
public class LayoutGroupDesc {

	@ClassAnalyzer.Key("box")
	public List<Box> boxes = new ArrayList<>();

	
	public static LayoutGroupDesc fromXml(AXml xml) {
		return Serializers.fromXML(xml).toPojo(LayoutGroupDesc.class);
	}

	/** @return <code>&lt;boxes&gt;</code> */
	public AXml toXml() {
		AXml xml = Serializers.fromPojo(this).toXML();
		// Added after serialization, so the corpus prefix is declared only on the returned XML
		// tree.
		xml.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/", "corpus");
		return xml;
	}

    public LayoutGroupDesc addBox(Box box) {
        boxes.add(box);
        return this;
    }

	public List<Box> getBoxes() {
		return boxes;
	}

}
