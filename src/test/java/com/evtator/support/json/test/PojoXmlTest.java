/*
 * Checks the XML binding of the PojoDataTypeAnnotations class in both directions. Each test loads
 * one named element from the test.xml resource and reads it into a pojo with Serializers.fromXML.
 * It compares that pojo with one built by hand, then writes the expected pojo back to XML and lets
 * the pojo class check the result. The three tests share the same expected field values and differ
 * in the source element and in how the expected JSON text is laid out.
 */
package com.evtator.support.json.test;

import com.evtator.support.json.BJson;
import com.evtator.support.json.Serializers;
import com.evtator.support.json.Serializers.XMLReader;
import com.evtator.support.json.test.Pojos.PojoDataTypeAnnotations;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;
import org.xml.sax.SAXException;

public class PojoXmlTest {

    /**
     * Parses the whole resource again on every call, so tests share no parsed state. Normalization
     * and re-parenting are applied to the deep mutable clone rather than to the node found in the
     * parsed tree. The clone is then placed under a fresh document node, so the reader gets a
     * document root whose only child is the chosen element.
     */
    private AXml loadTestXml(String name) throws IOException, SAXException {
        // Class.getResourceAsStream resolves the relative name against this class's package, so
        // test.xml has to sit next to this class on the test classpath.
        AXml xml = CXmlUtil.parse(getClass().getResourceAsStream("test.xml"));
        xml = xml.findEx(name).cloneMutableDeep();
        xml.normalize();
        AXml documentNode = AXml.createDocument();
        documentNode.appendChild(xml);
        return documentNode;
    }

    @Test
    public void testDataTypeAnnotations1() throws IOException, SAXException {
        // The element looked up in test.xml carries the same name as the test method.
        AXml xml = loadTestXml("testDataTypeAnnotations1");
        XMLReader xmlReader = Serializers.fromXML(xml);
        PojoDataTypeAnnotations pojo = xmlReader.toPojo(PojoDataTypeAnnotations.class);

        // The braces after the constructor call are an ordinary block that only groups the field
        // assignments; they are not an initializer of the object.
        PojoDataTypeAnnotations expectedPojo = new PojoDataTypeAnnotations(); {
            expectedPojo.string = "text";
            expectedPojo.integer = 1;
            expectedPojo.double_ = 1.2;
            expectedPojo.boolean1 = true;
            expectedPojo.boolean2 = true;
            expectedPojo.boolean3 = false;
            expectedPojo.boolean4 = false;
            // JSON-typed fields are compared as BJson values, so the expected text goes through
            // the same BJson constructor as any other value.
            expectedPojo.json1 = new BJson("[true, false, true]");
            expectedPojo.json2 = new BJson("[\n" +
                    "        {\"f1\": \"v1\", \"f2\": true},\n" +
                    "        {\"f3\": [\n" +
                    "                 true,\n" +
                    "                 false,\n" +
                    "                 { \"f4\": \"v4\", \"f5\": true}\n" +
                    "               ]\n" +
                    "        }\n" +
                    "      ]");
            expectedPojo.json3 = new BJson("{ \"f1\": true,\n" +
                    "        \"f2\": \"v2\",\n" +
                    "        \"f3\": [\n" +
                    "                {\"f5\": \"v5\", \"f6\": true},\n" +
                    "                {\"f5\": false }\n" +
                    "              ]\n" +
                    "      }");
        }
        // Checks the read direction, relying on the equals of PojoDataTypeAnnotations, before the
        // write direction is tried.
        Assert.assertEquals("wrong pojo", expectedPojo, pojo);
        // Checks the write direction: the hand-built pojo is serialized, and the pojo's own
        // assertExpectedXml judges the produced XML, so a wrong pojo read fails before this line.
        expectedPojo.assertExpectedXml(Serializers.fromPojo(expectedPojo).toXML());
    }

    @Test
    public void testDataTypeAnnotations2() throws IOException, SAXException {
        AXml xml = loadTestXml("testDataTypeAnnotations2");
        XMLReader xmlReader = Serializers.fromXML(xml);
        PojoDataTypeAnnotations pojo = xmlReader.toPojo(PojoDataTypeAnnotations.class);

        PojoDataTypeAnnotations expectedPojo = new PojoDataTypeAnnotations(); {
            expectedPojo.string = "text";
            expectedPojo.integer = 1;
            expectedPojo.double_ = 1.2;
            expectedPojo.boolean1 = true;
            expectedPojo.boolean2 = true;
            expectedPojo.boolean3 = false;
            expectedPojo.boolean4 = false;
            expectedPojo.json1 = new BJson("[true, false, true]");
            expectedPojo.json2 = new BJson("[\n" +
                    "        {\"f1\": \"v1\", \"f2\": true},\n" +
                    "        {\"f3\": [\n" +
                    "                 true,\n" +
                    "                 false,\n" +
                    "                 { \"f4\": \"v4\", \"f5\": true}\n" +
                    "               ]\n" +
                    "        }\n" +
                    "      ]");
            expectedPojo.json3 = new BJson("{ \"f1\": true,\n" +
                    "        \"f2\": \"v2\",\n" +
                    "        \"f3\": [\n" +
                    "                {\"f5\": \"v5\", \"f6\": true},\n" +
                    "                {\"f5\": false }\n" +
                    "              ]\n" +
                    "      }");
        }
        Assert.assertEquals("wrong pojo", expectedPojo, pojo);
        expectedPojo.assertExpectedXml(Serializers.fromPojo(expectedPojo).toXML());
    }

    @Test
    public void testPojo1() throws IOException, SAXException {
        AXml xml = loadTestXml("testPojo1");
        XMLReader xmlReader = Serializers.fromXML(xml);
        PojoDataTypeAnnotations pojo = xmlReader.toPojo(PojoDataTypeAnnotations.class);

        PojoDataTypeAnnotations expectedPojo = new PojoDataTypeAnnotations(); {
            expectedPojo.string = "text";
            expectedPojo.integer = 1;
            expectedPojo.double_ = 1.2;
            expectedPojo.boolean1 = true;
            expectedPojo.boolean2 = true;
            expectedPojo.boolean3 = false;
            expectedPojo.boolean4 = false;
            expectedPojo.json1 = new BJson("[true, false, true]");
            // The same structures as in the other two tests, written here without spaces or line
            // breaks.
            expectedPojo.json2 = new BJson("[{\"f1\":\"v1\",\"f2\":true},{\"f3\":[true,false,{\"f4\":\"v4\",\"f5\":true}]}]");
            expectedPojo.json3 = new BJson("{\"f1\":true,\"f2\":\"v2\",\"f3\":[{\"f5\":\"v5\",\"f6\":true},{\"f5\":false}]}");
        }
        Assert.assertEquals("wrong pojo", expectedPojo, pojo);
        expectedPojo.assertExpectedXml(Serializers.fromPojo(expectedPojo).toXML());
    }

}
