/*
 * Exercises the JSON serializer on test POJOs in two directions:
 * Serializers.fromPojo(...).toJSON() produces text, and Serializers.fromJSON(...).toPojo(Class)
 * rebuilds an object from it. Most tests build a base object, check the produced JSON against an
 * expected literal through BJson.equalsToJson, then read that JSON back and require the result to
 * equal the base object. The cases cover picking a subclass from a "type" value, fields whose JSON
 * is written raw, arrays of mixed elements, maps, sets, null values, XML nodes and annotated
 * private fields. Three private helpers hold the shared comparison and cursor work, and no state
 * is kept between tests.
 */
package com.evtator.support.json.test;

import com.evtator.support.json.BJson;
import com.evtator.support.json.Serializers;
import com.evtator.support.json.Serializers.JSONReader;
import com.evtator.support.json.Serializers.PojoReader;
import com.evtator.support.json.test.Pojos.PojoAnnotationKeyOnGetters;
import com.evtator.support.json.test.Pojos.PojoChild1TestClass;
import com.evtator.support.json.test.Pojos.PojoChild2TestClass;
import com.evtator.support.json.test.Pojos.PojoChild3TestClass;
import com.evtator.support.json.test.Pojos.PojoFieldExistDetectorBaseTestClass;
import com.evtator.support.json.test.Pojos.PojoFieldJsonStringBaseTestClass;
import com.evtator.support.json.test.Pojos.PojoFieldValueDetectorBaseTestClass;
import com.evtator.support.json.test.Pojos.PojoIntegerListField;
import com.evtator.support.json.test.Pojos.PojoObjectArrayTestClass;
import com.evtator.support.json.test.Pojos.PojoObjectForArrayClass;
import com.evtator.support.json.test.Pojos.PojoParentTestArrayTestClass;
import com.evtator.support.json.test.Pojos.PojoParentTestClass;
import com.evtator.support.json.test.Pojos.PojoWithHashMap;
import com.evtator.support.json.test.Pojos.PojoWithHashSet;
import com.evtator.support.json.test.Pojos.PojoWithNode;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.ValueNode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Each test creates its own objects and readers and the class has no instance fields, so the tests
 * do not depend on one another or on the order they run in.
 */
public class PojoJsonTest {

    /**
     * Compares two JSON texts by parsing both into BJson and calling equalsToJson, not by string
     * equality, so expected literals may differ from the output in whitespace and, as testMap
     * relies on, in key order. Whatever the comparison appends to sb goes into the failure message
     * together with both full texts, so a failing test shows the reported difference next to the
     * expected and actual JSON.
     */
    private void assertJsonEquals(String msg, String expected, String actual) {
        StringBuilder sb = new StringBuilder();
        boolean result = new BJson(expected).equalsToJson(new BJson(actual), sb);
        Assert.assertTrue(msg + ": " + sb + "\nExpected :" + expected + "\nActual   :" + actual, result);
    }

    /**
     * Pulls the raw JSON back out of the first element of a deserialized testField list. It first
     * asserts that the list is non-null and non-empty and that element 0 reports type
     * "jsonstring", and only then casts. A list whose first element carries another type value
     * therefore fails with an assertion message before the cast is reached. The returned
     * field2.toString() is what the callers compare against the original raw JSON.
     */
    private String getJsonFromPojo(PojoParentTestArrayTestClass pojo) {
        Assert.assertTrue("Pojo is missing some fields (testField empty)", (pojo.testField != null) && !pojo.testField.isEmpty());
        Assert.assertEquals("Pojo.testField[0] is of wrong type", "jsonstring", pojo.testField.get(0).type);
        PojoFieldJsonStringBaseTestClass pojo2 = (PojoFieldJsonStringBaseTestClass) pojo.testField.get(0);
        return pojo2.field2.toString();
    }
    
    @Test
    public void testFieldValueDetector() {
        // The first constructor argument of the child, "child2", becomes the "type" key inside
        // testField in the expected JSON, next to name2 and the nested test3 object. The same text
        // is then read back and compared with base.
        PojoFieldValueDetectorBaseTestClass base = new PojoFieldValueDetectorBaseTestClass("value1", "value2", new PojoChild2TestClass("child2", "namechild2", new PojoChild3TestClass("test3")));
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSON is not correct", "{\"field1\": \"value1\", \"field2\": \"value2\", \"testField\": {\"type\": \"child2\", \"name2\": \"namechild2\", \"test3\": {\"test\": \"test3\"}}}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldValueDetectorBaseTestClass pojo = jsonReader.toPojo(PojoFieldValueDetectorBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldValueDetectorWithUnknownType() {
        // Same shape as the previous test, but the child's type value is "unknown", a value the
        // expected output still writes unchanged.
        PojoFieldValueDetectorBaseTestClass base = new PojoFieldValueDetectorBaseTestClass("value1", "value2", new PojoChild2TestClass("unknown", "namechild2", new PojoChild3TestClass("test3")));
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSON is not correct", "{\"field1\": \"value1\", \"field2\": \"value2\", \"testField\": {\"type\": \"unknown\", \"name2\": \"namechild2\", \"test3\": {\"test\": \"test3\"}}}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldValueDetectorBaseTestClass pojo = jsonReader.toPojo(PojoFieldValueDetectorBaseTestClass.class);
        // Unlike the previous test, base is rebuilt before the comparison: with the type "unknown"
        // the expected read-back is a plain PojoParentTestClass holding only that type, so name2
        // and test3 from the JSON are not expected to survive the read.
        base = new PojoFieldValueDetectorBaseTestClass("value1", "value2", new PojoParentTestClass("unknown"));
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldJsonStringWithString() {
        // The raw value is a complete JSON string literal including its quotes. The expected
        // output splices jsonRaw in without adding quotes, so field2 is written as-is rather than
        // as an escaped string value.
        String jsonRaw = "\"raw string\"";
        PojoFieldJsonStringBaseTestClass base = new PojoFieldJsonStringBaseTestClass("value1", jsonRaw);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        // The expected JSON contains "type": "jsonstring" although the constructor was given only
        // field1 and field2, so that type value comes from the class itself.
        assertJsonEquals("serialized JSON not correct", "{\"type\": \"jsonstring\", \"field1\": \"value1\", \"field2\": " + jsonRaw + "}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldJsonStringBaseTestClass pojo = jsonReader.toPojo(PojoFieldJsonStringBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldJsonStringWithStringWithEscapedQuote() {
        // After Java unescaping this is a JSON string whose content holds two backslash-escaped
        // quotes. The round trip checks that the raw field keeps those escapes and does not end at
        // the first inner quote.
        String jsonRaw = "\"quoted \\\"string\\\"\"";
        PojoFieldJsonStringBaseTestClass base = new PojoFieldJsonStringBaseTestClass("value1", jsonRaw);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSON not correct", "{\"type\": \"jsonstring\", \"field1\": \"value1\", \"field2\": " + jsonRaw + "}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldJsonStringBaseTestClass pojo = jsonReader.toPojo(PojoFieldJsonStringBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldJsonStringWithBoolean() {
        // A bare boolean has no quotes or brackets around it, so in the written text the raw value
        // ends only where the comma or closing brace of the surrounding object begins. The integer
        // case below repeats this with a number token.
        String jsonRaw = "true";
        PojoFieldJsonStringBaseTestClass base = new PojoFieldJsonStringBaseTestClass("value1", jsonRaw);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSon not correct", "{\"type\": \"jsonstring\", \"field1\": \"value1\", \"field2\": " + jsonRaw + "}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldJsonStringBaseTestClass pojo = jsonReader.toPojo(PojoFieldJsonStringBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldJsonStringWithInteger() {
        String jsonRaw = "123";
        PojoFieldJsonStringBaseTestClass base = new PojoFieldJsonStringBaseTestClass("value1", jsonRaw);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSon not correct", "{\"type\": \"jsonstring\", \"field1\": \"value1\", \"field2\": " + jsonRaw + "}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldJsonStringBaseTestClass pojo = jsonReader.toPojo(PojoFieldJsonStringBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldJsonStringWithObjectWithArray() {
        // From here the raw value is an object. The following tests each add one structural step:
        // an array inside the object, objects inside that array, an object inside the object.
        String jsonRaw = "{\"f1\":true,\"f2\":\"v2\",\"f3\":[true,false]}";
        PojoFieldJsonStringBaseTestClass base = new PojoFieldJsonStringBaseTestClass("value1", jsonRaw);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSon not correct", "{\"type\": \"jsonstring\", \"field1\": \"value1\", \"field2\": " + jsonRaw + "}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldJsonStringBaseTestClass pojo = jsonReader.toPojo(PojoFieldJsonStringBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldJsonStringWithObjectWithArrayWithObject() {
        // The array under f3 holds two objects with different key sets; the second has only f5
        // with a boolean value.
        String jsonRaw = "{\"f1\":true,\"f2\":\"v2\",\"f3\":[{\"f5\":\"v5\",\"f6\":true},{\"f5\":false}]}";
        PojoFieldJsonStringBaseTestClass base = new PojoFieldJsonStringBaseTestClass("value1", jsonRaw);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSon not correct", "{\"type\": \"jsonstring\", \"field1\": \"value1\", \"field2\": " + jsonRaw + "}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldJsonStringBaseTestClass pojo = jsonReader.toPojo(PojoFieldJsonStringBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldJsonStringWithObjectWithObject() {
        String jsonRaw = "{\"f1\":true,\"f2\":\"v2\",\"f3\":{\"f4\":true,\"f5\":\"hello\",\"f6\":1}}";
        PojoFieldJsonStringBaseTestClass base = new PojoFieldJsonStringBaseTestClass("value1", jsonRaw);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSon not correct", "{\"type\": \"jsonstring\", \"field1\": \"value1\", \"field2\": " + jsonRaw + "}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldJsonStringBaseTestClass pojo = jsonReader.toPojo(PojoFieldJsonStringBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldJsonStringWithObjectAndStringWithEscapedQuote() {
        // The value of f2 contains a backslash-escaped quote, so a quote character appears inside
        // a string of the raw object, and the raw object's end can only be found by honoring that
        // escape.
        String jsonRaw = "{\"f1\":true,\"f2\":\"string with \\\"quote\"}";
        PojoFieldJsonStringBaseTestClass base = new PojoFieldJsonStringBaseTestClass("value1", jsonRaw);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSon not correct", "{\"type\": \"jsonstring\", \"field1\": \"value1\", \"field2\": " + jsonRaw + "}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldJsonStringBaseTestClass pojo = jsonReader.toPojo(PojoFieldJsonStringBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldJsonStringWithObjectWithSubObjectAndStringWithEscapedQuote() {
        // Same escaped-quote value, one object deeper, inside f3.
        String jsonRaw = "{\"f1\":true,\"f2\":\"v2\",\"f3\":{\"f4\":true,\"f5\":\"hello \\\"quote\",\"f6\":1}}";
        PojoFieldJsonStringBaseTestClass base = new PojoFieldJsonStringBaseTestClass("value1", jsonRaw);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSon not correct", "{\"type\": \"jsonstring\", \"field1\": \"value1\", \"field2\": " + jsonRaw + "}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldJsonStringBaseTestClass pojo = jsonReader.toPojo(PojoFieldJsonStringBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldJsonStringWithObjectAndPropertyWithEscapedQuote() {
        // Here the escaped quote sits in a property name, prop\"quote, rather than in a value, so
        // key text inside the raw object has to keep its escape too.
        String jsonRaw = "{\"f1\":true,\"prop\\\"quote\":\"value\"}";
        PojoFieldJsonStringBaseTestClass base = new PojoFieldJsonStringBaseTestClass("value1", jsonRaw);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSon not correct", "{\"type\": \"jsonstring\", \"field1\": \"value1\", \"field2\": " + jsonRaw + "}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldJsonStringBaseTestClass pojo = jsonReader.toPojo(PojoFieldJsonStringBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldJsonStringWithObjectWithSubObjectAndPropertyWithEscapeQuote() {
        // Escaped quote in a key of the nested f3 object, with further members after it.
        String jsonRaw = "{\"f1\":true,\"f2\":\"v2\",\"f3\":{\"f4\":true,\"prop\\\"quote\":\"hello\",\"f6\":1}}";
        PojoFieldJsonStringBaseTestClass base = new PojoFieldJsonStringBaseTestClass("value1", jsonRaw);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSon not correct", "{\"type\": \"jsonstring\", \"field1\": \"value1\", \"field2\": " + jsonRaw + "}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldJsonStringBaseTestClass pojo = jsonReader.toPojo(PojoFieldJsonStringBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldJsonStringWithArray() {
        // The raw value is an array at the top level of field2, holding booleans and a string.
        String jsonRaw = "[true,false,\"hello\"]";
        PojoFieldJsonStringBaseTestClass base = new PojoFieldJsonStringBaseTestClass("value1", jsonRaw);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSon not correct", "{\"type\": \"jsonstring\", \"field1\": \"value1\", \"field2\": " + jsonRaw + "}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldJsonStringBaseTestClass pojo = jsonReader.toPojo(PojoFieldJsonStringBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldJsonStringWithArrayWithObject() {
        // An array of two objects with different keys as the raw value.
        String jsonRaw = "[{\"f1\":\"v1\",\"f2\":true},{\"f3\":false}]";
        PojoFieldJsonStringBaseTestClass base = new PojoFieldJsonStringBaseTestClass("value1", jsonRaw);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSon not correct", "{\"type\": \"jsonstring\", \"field1\": \"value1\", \"field2\": " + jsonRaw + "}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldJsonStringBaseTestClass pojo = jsonReader.toPojo(PojoFieldJsonStringBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldJsonStringWithArrayWithObjectWithArray() {
        // Arrays inside objects inside the outer array; the inner f3 array mixes booleans and
        // objects as elements.
        String jsonRaw = "[{\"f1\":\"v1\",\"f2\":true},{\"f3\":[true,false,{\"f4\":\"v4\",\"f5\":true},{\"f4\":false}]}]";
        PojoFieldJsonStringBaseTestClass base = new PojoFieldJsonStringBaseTestClass("value1", jsonRaw);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSon not correct", "{\"type\": \"jsonstring\", \"field1\": \"value1\", \"field2\": " + jsonRaw + "}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldJsonStringBaseTestClass pojo = jsonReader.toPojo(PojoFieldJsonStringBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldJsonStringWithArrayWithArray() {
        // The last element of the raw array is itself an array of strings.
        String jsonRaw = "[true,false,\"hello\",[\"some\",\"more\"]]";
        PojoFieldJsonStringBaseTestClass base = new PojoFieldJsonStringBaseTestClass("value1", jsonRaw);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSon not correct", "{\"type\": \"jsonstring\", \"field1\": \"value1\", \"field2\": " + jsonRaw + "}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldJsonStringBaseTestClass pojo = jsonReader.toPojo(PojoFieldJsonStringBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldJsonStringWithMatrix() {
        // The outer array holds a single array, which itself ends with an array, giving three
        // levels of brackets with no object in between.
        String jsonRaw = "[[true,false,\"hello\",[\"some\",\"more\"]]]";
        PojoFieldJsonStringBaseTestClass base = new PojoFieldJsonStringBaseTestClass("value1", jsonRaw);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSon not correct", "{\"type\": \"jsonstring\", \"field1\": \"value1\", \"field2\": " + jsonRaw + "}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldJsonStringBaseTestClass pojo = jsonReader.toPojo(PojoFieldJsonStringBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testFieldExistDetector() {
        // The child is built with a null name. The expected JSON keeps "name1": null instead of
        // dropping the key, and the read-back object must still equal base.
        PojoFieldExistDetectorBaseTestClass base = new PojoFieldExistDetectorBaseTestClass("value1", "value2", new PojoChild1TestClass(null));
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSON is not correct",
                "{\"field1\": \"value1\", \"field2\": \"value2\", \"testField\": {\"type\": \"child1\", \"name1\": null}}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoFieldExistDetectorBaseTestClass pojo = jsonReader.toPojo(PojoFieldExistDetectorBaseTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testObjectArrayDetector() {
        // The testField array holds an object and a plain string; the expected JSON keeps both in
        // that order. Only the write direction is checked, as no read-back follows.
        PojoObjectArrayTestClass base = new PojoObjectArrayTestClass("test1", new PojoObjectForArrayClass("test2", "test3"), "test4");
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("Output of json parser not as expected",
                "{\"field1\": \"test1\", \"testField\": [{\"field2\": \"test2\", \"field3\": \"test3\"}, \"test4\"]}", json);
    }

    @Test
    public void testParentTestArrayDetectorJsonWithString() {
        String jsonRaw = "\"raw string\"";
        // testField is an array whose elements are of different classes: element 0 is a raw-JSON
        // holder and element 1 a child1, each written with its own "type" key, so the read-back
        // has to recover a different class for each position.
        PojoParentTestArrayTestClass base = new PojoParentTestArrayTestClass("test1", new PojoFieldJsonStringBaseTestClass("test2", jsonRaw),
                new PojoChild1TestClass("test5"));
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("Output of json parser not as expected", "{\"field1\": \"test1\", \"testField\": ["
                + "{\"type\": \"jsonstring\", \"field1\": \"test2\", \"field2\": " + jsonRaw + "}, "
                + "{\"type\": \"child1\", \"name1\": \"test5\"}]}", json);

        // fromJSON and toPojo are chained here because the reader is not needed again.
        PojoParentTestArrayTestClass pojo = Serializers.fromJSON(json).toPojo(PojoParentTestArrayTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testParentTestArrayDetectorJsonWithBoolean() {
        // A scalar raw value inside an array element: in the written text it is followed by the
        // element's closing brace and then the next array element, not by the end of the outer
        // object.
        String jsonRaw = "true";
        PojoParentTestArrayTestClass base = new PojoParentTestArrayTestClass("test1", new PojoFieldJsonStringBaseTestClass("test2", jsonRaw),
                new PojoChild1TestClass("test5"));
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("Output of json parser not as expected", "{\"field1\": \"test1\", \"testField\": ["
                + "{\"type\": \"jsonstring\", \"field1\": \"test2\", \"field2\": " + jsonRaw + "}, "
                + "{\"type\": \"child1\", \"name1\": \"test5\"}]}", json);

        PojoParentTestArrayTestClass pojo = Serializers.fromJSON(json).toPojo(PojoParentTestArrayTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testParentTestArrayDetectorJsonWithInteger() {
        // Same placement as the boolean case, with a number token.
        String jsonRaw = "123";
        PojoParentTestArrayTestClass base = new PojoParentTestArrayTestClass("test1", new PojoFieldJsonStringBaseTestClass("test2", jsonRaw),
                new PojoChild1TestClass("test5"));
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("Output of json parser not as expected", "{\"field1\": \"test1\", \"testField\": ["
                + "{\"type\": \"jsonstring\", \"field1\": \"test2\", \"field2\": " + jsonRaw + "}, "
                + "{\"type\": \"child1\", \"name1\": \"test5\"}]}", json);

        PojoParentTestArrayTestClass pojo = Serializers.fromJSON(json).toPojo(PojoParentTestArrayTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Ignore
    @Test
    public void testParentTestArrayDetectorJsonWithObjectWithArray() {
        String jsonRaw = "{\"f1\":true,\"f2\":\"v2\",\"f3\":[true,false]}";
        PojoParentTestArrayTestClass base = new PojoParentTestArrayTestClass("test1", new PojoFieldJsonStringBaseTestClass("test2", jsonRaw),
                new PojoChild1TestClass("test5"));
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("Output of json parser not as expected", "{\"field1\": \"test1\", \"testField\": ["
                + "{\"type\": \"jsonstring\", \"field1\": \"test2\", \"field2\": " + jsonRaw + "}, "
                + "{\"type\": \"child1\", \"name1\": \"test5\"}]}", json);

        PojoParentTestArrayTestClass pojo = Serializers.fromJSON(json).toPojo(PojoParentTestArrayTestClass.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testParentTestArrayDetectorJsonWithObjectWithObject() {
        // The raw object nests another object under f3; its keys are listed f6, f5, f4.
        String jsonRaw = "{\"f1\":true,\"f2\":\"v2\",\"f3\":{\"f6\":true,\"f5\":\"hello\",\"f4\":1}}";
        PojoParentTestArrayTestClass base = new PojoParentTestArrayTestClass("test1", new PojoFieldJsonStringBaseTestClass("test2", jsonRaw),
                new PojoChild1TestClass("test5"));
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("Output of json parser not as expected", "{\"field1\": \"test1\", \"testField\": ["
                + "{\"type\": \"jsonstring\", \"field1\": \"test2\", \"field2\": " + jsonRaw + "}, "
                + "{\"type\": \"child1\", \"name1\": \"test5\"}]}", json);

        PojoParentTestArrayTestClass pojo = Serializers.fromJSON(json).toPojo(PojoParentTestArrayTestClass.class);
        // Besides comparing whole objects, this extracts field2 from the first element and checks
        // it on its own against jsonRaw, so a difference inside the raw JSON is reported with its
        // own message before the broader equality check.
        String jsonField = getJsonFromPojo(pojo);
        assertJsonEquals("pojo.testField[0] not correct", jsonRaw, jsonField);

        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testParentTestArrayDetectorJsonWithObjectWithArrayWithObject() {
        // The raw object carries an array of objects under f3, placed inside the first element of
        // testField.
        String jsonRaw = "{\"f1\":true,\"f2\":\"v2\",\"f3\":[{\"f6\":\"v5\",\"f5\":true},{\"f6\":false}]}";
        PojoParentTestArrayTestClass base = new PojoParentTestArrayTestClass("test1", new PojoFieldJsonStringBaseTestClass("test2", jsonRaw),
                new PojoChild1TestClass("test5"));
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("Output of json parser not as expected", "{\"field1\": \"test1\", \"testField\": ["
                + "{\"type\": \"jsonstring\", \"field1\": \"test2\", \"field2\": " + jsonRaw + "}, "
                + "{\"type\": \"child1\", \"name1\": \"test5\"}]}", json);

        PojoParentTestArrayTestClass pojo = Serializers.fromJSON(json).toPojo(PojoParentTestArrayTestClass.class);
        String jsonField = getJsonFromPojo(pojo);
        assertJsonEquals("pojo.testField[0] not correct", jsonRaw, jsonField);

        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Ignore
    @Test
    public void testParentTestArrayDetectorJsonWithArray() {
        String jsonRaw = "[true,false,\"hello\"]";
        PojoParentTestArrayTestClass base = new PojoParentTestArrayTestClass("test1", new PojoFieldJsonStringBaseTestClass("test2", jsonRaw),
                new PojoChild1TestClass("test5"));
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("Output of json parser not as expected", "{\"field1\": \"test1\", \"testField\": ["
                + "{\"type\": \"jsonstring\", \"field1\": \"test2\", \"field2\": " + jsonRaw + "}, "
                + "{\"type\": \"child1\", \"name1\": \"test5\"}]}", json);

        PojoParentTestArrayTestClass pojo = Serializers.fromJSON(json).toPojo(PojoParentTestArrayTestClass.class);
        Assert.assertEquals("Pojo is not as expected", base, pojo);
    }

    @Test
    public void testParentTestArrayDetectorJsonWithArrayOfObjects() {
        // An array of objects as the raw value inside an array element; getJsonFromPojo again
        // checks it separately.
        String jsonRaw = "[{\"f1\":\"v1\",\"f2\":true},{\"f3\":false}]";
        PojoParentTestArrayTestClass base = new PojoParentTestArrayTestClass("test1", new PojoFieldJsonStringBaseTestClass("test2", jsonRaw),
                new PojoChild1TestClass("test5"));
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("Output of json parser not as expected", "{\"field1\": \"test1\", \"testField\": ["
                + "{\"type\": \"jsonstring\", \"field1\": \"test2\", \"field2\": " + jsonRaw + "}, "
                + "{\"type\": \"child1\", \"name1\": \"test5\"}]}", json);

        PojoParentTestArrayTestClass pojo = Serializers.fromJSON(json).toPojo(PojoParentTestArrayTestClass.class);
        String jsonField = getJsonFromPojo(pojo);
        assertJsonEquals("pojo.testField[0] not correct", jsonRaw, jsonField);

        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testAnnotationOnGettersAndSetters() {
        // Values are set only through setters. The expected keys are myBool, integer, myString and
        // json, and the BJson value appears in the output as the bare array, not as a quoted
        // string.
        String jsonRaw = "[true,false,true]";
        PojoAnnotationKeyOnGetters base = new PojoAnnotationKeyOnGetters();
        base.setMyBool(false);
        base.setInteger(1);
        base.setMyString("hello");
        base.setJson(new BJson(jsonRaw));

        // Serialization here starts from an object that was filled through setters, and the
        // read-back must reproduce it through the same class.
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("Output of json parser not as expected", "{"
                + "\"myBool\": false, \"integer\": 1, \"myString\": \"hello\", \"json\": " + jsonRaw + "}", json);

        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoAnnotationKeyOnGetters pojo = jsonReader.toPojo(PojoAnnotationKeyOnGetters.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testMap() {
        // Two raw JSON values of different shapes, an array and an object, are stored under
        // separate keys of mapJson.
        String jsonRaw1 = "[true,false,true]";
        String jsonRaw2 = "{\"f1\":\"v1\"}";

        // The map fields are used straight after construction, so the no-argument constructor has
        // to leave them non-null, or the put calls would throw NullPointerException.
        PojoWithHashMap base = new PojoWithHashMap();
        base.mapString.put("key1", "value1");
        base.mapString.put("key2", "value2");
        base.mapJson.put("json1", new BJson(jsonRaw1));
        base.mapJson.put("json2", new BJson(jsonRaw2));
        base.mapObject.put("ob1", new PojoChild2TestClass("child2", "test.ob.1", new PojoChild3TestClass("test.ob.1.1")));
        base.mapObject.put("ob2", new PojoChild2TestClass("child2", "test.ob.2", new PojoChild3TestClass("test.ob.2.1")));
        // mapDetector holds a child1 and a child2 value in one map, each written with its own
        // "type" key, so each value's class has to be restored on its own when read back.
        base.mapDetector.put("det1", new PojoChild1TestClass("name1"));
        base.mapDetector.put("det2", new PojoChild2TestClass("child2", "test3", new PojoChild3TestClass("test2.3")));

        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        // The expected text lists key2 before key1 and json2 before json1, and pads with extra
        // spaces and a trailing newline, so it only matches because assertJsonEquals compares
        // parsed structure rather than text.
        assertJsonEquals("serialized JSon not correct",
                "{  \"mapString\": {  \"key2\": \"value2\",                   \"key1\": \"value1\"}, "
                + "\"mapJson\": { \"json2\": {\"f1\":\"v1\"},               \"json1\": [true, false, true] },"
                + "\"mapObject\": { \"ob1\": {\"type\": \"child2\", \"name2\": \"test.ob.1\", \"test3\": {\"test\": \"test.ob.1.1\"}},                 \"ob2\": {\"type\": \"child2\", \"name2\": \"test.ob.2\", \"test3\": {\"test\": \"test.ob.2.1\"}} },"
                + " \"mapDetector\": {\"det1\": {\"type\": \"child1\", \"name1\": \"name1\"},                  \"det2\": {\"type\": \"child2\", \"name2\": \"test3\", \"test3\": {\"test\": \"test2.3\"}}}}\n", json);

        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoWithHashMap pojo = jsonReader.toPojo(PojoWithHashMap.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    /**
     * Checks that property field of actualJson is an array whose elements match the expected JSON
     * texts as a set, ignoring order. Each actual element must equal one still-unmatched expected
     * text, which is then removed, so every expected text is used once and any left over fail the
     * final check. Duplicate expected texts collapse in the HashSet: for expected "a","a" the set
     * is {a}, so an actual array [a, a] matches the first element and fails on the second. The
     * method moves the cursor of the shared BJson, which testMapSet reuses across three calls.
     */
    private void assetEqualJsonSet(BJson actualJson, String field, String... expectedJson) {
        // The boolean from seekProperty is asserted first, so a missing property fails here before
        // getType is read.
        Assert.assertTrue("missing field " + field, actualJson.seekProperty(field));
        Assert.assertEquals("field " + field + " is of wrong type", BJson.TYPE.ARRAY, actualJson.getType());
        Set<String> expectedJsonSet = new HashSet<>(Arrays.asList(expectedJson));
        // enter steps into the array so that hasNext and next walk its elements; the matching exit
        // comes right after the loop.
        actualJson.enter();
        while (actualJson.hasNext()) {
            String foundExpectedJson = null;
            // Linear search over what remains of the expected set; break stops at the first match,
            // so one element consumes at most one expected text.
            for (String json : expectedJsonSet) {
                if (actualJson.equalsToJson(new BJson(json))) {
                    foundExpectedJson = json;
                    break;
                }
            }
            // A null here means no unmatched expected text equals the element, which includes the
            // case where its match was already consumed by an earlier equal element.
            Assert.assertTrue("field " + field + " should not have value '" + actualJson.toString(), foundExpectedJson != null);
            expectedJsonSet.remove(foundExpectedJson);
            actualJson.next();
        }
        actualJson.exit();
        // Checked after leaving the array: any text still in the set had no equal element in the
        // output.
        Assert.assertTrue("field " + field + " is missing value(s): " + expectedJsonSet, expectedJsonSet.isEmpty());
        // A second exit follows the first; testMapSet calls this helper again on the same BJson
        // for the next property, so the cursor has to end at a level where seekProperty can find
        // that property.
        actualJson.exit();
    }

    @Test
    public void testMapSet() {
        // The set fields are checked element by element regardless of order through
        // assetEqualJsonSet, instead of against one JSON literal.
        PojoWithHashSet base = new PojoWithHashSet();
        base.setString.add("element1");
        base.setString.add("element2");
        base.setObject.add(new PojoChild2TestClass("child2", "test.set.1", new PojoChild3TestClass("test.set.1.1")));
        base.setObject.add(new PojoChild2TestClass("child2", "test.set.2", new PojoChild3TestClass("test.set.2.1")));
        base.setDetector.add(new PojoChild1TestClass("nameset1"));
        // This child2 has a null test3, and its expected JSON has no test3 key, the same omission
        // shown in testWriteNullFieldsDefault.
        base.setDetector.add(new PojoChild2TestClass("child2", "testset3", null));

        PojoReader pojoReader = Serializers.fromPojo(base);
        BJson json = new BJson(pojoReader.toJSON());
        assetEqualJsonSet(json, "setString", "\"element1\"", "\"element2\"");
        assetEqualJsonSet(json, "setObject", "{\"type\": \"child2\", \"name2\": \"test.set.1\", \"test3\": {\"test\": \"test.set.1.1\"}}",
                "{\"type\": \"child2\", \"name2\": \"test.set.2\", \"test3\": {\"test\": \"test.set.2.1\"}}");
        assetEqualJsonSet(json, "setDetector", "{\"type\": \"child1\", \"name1\": \"nameset1\"}",
                "{\"type\": \"child2\", \"name2\": \"testset3\"}");

        // The BJson is turned back into text for fromJSON after the three helper calls have
        // finished moving its cursor.
        JSONReader jsonReader = Serializers.fromJSON(json.toString());
        PojoWithHashSet pojo = jsonReader.toPojo(PojoWithHashSet.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testWriteNullFieldsDefault() {
        // All three constructor arguments are null. The expected output has type and name2 as null
        // but no test3 key, so by default these two null members are written while the null test3
        // member is not.
        PojoChild2TestClass base = new PojoChild2TestClass(null, null, null);
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("serialized JSon not correct", "{\"type\": null, \"name2\": null}", json);
    }

    @Test
    public void testWriteNullFieldsFalse() {
        PojoChild2TestClass base = new PojoChild2TestClass(null, null, null);
        // set write NullValues explicitly to false
        PojoReader pojoReader = Serializers.fromPojo(base).setWriteNullValues(false);
        String json = pojoReader.toJSON();
        // With null values switched off, every member of the all-null object is dropped and the
        // result is an empty object.
        assertJsonEquals("serialized JSon not correct", "{}", json);
    }

    @Test
    public void testPrimitiveArraySerialization() {
        PojoIntegerListField base = new PojoIntegerListField();
        // Five Integer values; the expected output writes them as bare numbers in list order.
        base.integerList.addAll(Arrays.asList(1, 2, 3, 4, 5));
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("Output of json parser not as expected", "{\"integerList\": [1, 2, 3, 4, 5]}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoIntegerListField pojo = jsonReader.toPojo(PojoIntegerListField.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }

    @Test
    public void testPrimitiveArraySerializationWithNullEntries() {
        PojoIntegerListField base = new PojoIntegerListField();
        // Null entries keep their positions both in the written array and after reading back:
        // [null, 2, 3, null, 5, null] stays six elements long.
        base.integerList.addAll(Arrays.asList(null, 2, 3, null, 5, null));
        PojoReader pojoReader = Serializers.fromPojo(base);
        String json = pojoReader.toJSON();
        assertJsonEquals("Output of json parser not as expected", "{\"integerList\": [null, 2, 3, null, 5, null]}", json);
        JSONReader jsonReader = Serializers.fromJSON(json);
        PojoIntegerListField pojo = jsonReader.toPojo(PojoIntegerListField.class);
        Assert.assertEquals("Pojo is not correct", base, pojo);
    }
    
    @Test
    public void testConvertPojoWithNodeToJson() {
        // One PojoWithNode is reused; each step swaps nodeField to another kind of node and
        // serializes it again.
        PojoWithNode pojo = new PojoWithNode();
        // A value node is written as its string value under the field name nodeField.
        pojo.nodeField = new ValueNode("valueNodeValue");
        assertJsonEquals("JSON conversion of POJO with value node (no AXml) is not correct",
                "{\"nodeField\": \"valueNodeValue\"}", Serializers.fromPojo(pojo).toJSON());
        AXml axml = AXml.createElement("node");
        axml.appendAttribute("attributeNodeName", "attributeNodeValue");
        // getFirstAttrNode returns the only attribute on the element, so the field holds an
        // attribute node, and the expected output uses its value, not its name.
        pojo.nodeField = axml.getFirstAttrNode(); 
        assertJsonEquals("JSON conversion of POJO with attribute node (no AXml) is not correct",
                "{\"nodeField\": \"attributeNodeValue\"}", Serializers.fromPojo(pojo).toJSON());
        // An element node is written differently: the expected JSON uses the element name
        // elementNodeName as the key, nodeField does not appear, and the empty element becomes {}.
        pojo.nodeField = AXml.createElement("elementNodeName"); 
        assertJsonEquals("JSON conversion of POJO with element node (AXml) is not correct",
                "{\"elementNodeName\": {}}", Serializers.fromPojo(pojo).toJSON());
        // A text node created through CXml is written as its text under nodeField, like the value
        // node.
        pojo.nodeField = CXml.createTextNode("textNodeValue");
        assertJsonEquals("JSON conversion of POJO with text node (AXml) is not correct",
                "{\"nodeField\": \"textNodeValue\"}", Serializers.fromPojo(pojo).toJSON());
    }

    /**
     * Nested test POJO whose only field is private with no getter; testPrivateKeyFieldToJson
     * expects this field, carrying the Key annotation, to appear in the output.
     */
    public static class PojoPrivateField {
        @com.evtator.support.json.ClassAnalyzer.Key
        private String name = "n";
    }

    @Test
    public void testPrivateKeyFieldToJson() {
        // The value n comes from the field initializer, since the object is built with the default
        // constructor and nothing is set afterwards.
        assertJsonEquals("private key field not written", "{\"name\": \"n\"}", Serializers.fromPojo(new PojoPrivateField()).toJSON());
    }
}
