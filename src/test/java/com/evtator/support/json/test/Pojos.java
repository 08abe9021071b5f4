/*
 * Test fixtures for a JSON/XML serialization layer: plain objects whose fields or accessors carry
 * @Key, plus three detectors that pick a concrete subclass of PojoParentTestClass when a
 * serialized object is read back. FieldValueDetectorForTests and ArrayItemDetectorForTests choose
 * by the value under the "type" key, while FieldExistDetectorForTests chooses by which name key is
 * present. PojoChild1TestClass and PojoFieldJsonStringBaseTestClass write their own discriminator
 * into the inherited type field, so their serialized form carries the value the value-based
 * detectors read back. Each fixture's equals and hashCode let tests compare a round-tripped object
 * with the original, and two fixtures also check serialized XML against an expected tree through
 * assertExpectedXml.
 */
package com.evtator.support.json.test;

import com.evtator.support.json.BJson;
import com.evtator.support.json.ClassAnalyzer;
import com.evtator.support.json.ClassAnalyzer.ClassDetector;
import com.evtator.support.json.ClassAnalyzer.ClassInfo;
import com.evtator.support.json.ClassAnalyzer.DeserializationContext;
import com.evtator.support.json.ClassAnalyzer.InstanceDetector;
import com.evtator.support.json.ClassAnalyzer.Key;
import com.evtator.support.json.ClassAnalyzer.KeyInfo;
import com.evtator.support.json.JsonString;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Assert;

@SuppressWarnings("unused")
public class Pojos {
  /**
   * Detector to select class based on the type value in the attribute map, or null if no class is
   * detected. On serialization gets object class and returns classInfo from there.
   */
  public static class FieldValueDetectorForTests implements ClassDetector {
    /**
     * Serialization side: reads the annotated member's value from the owning object and describes
     * it by its runtime class, so a field declared as PojoParentTestClass that holds a
     * PojoChild1TestClass is analyzed as the child. If the member is null, getClass throws a
     * NullPointerException, and that or any failure of getValue is rethrown as a RuntimeException
     * that names the owning object.
     */
    @Override public ClassInfo getClassInfo(KeyInfo keyInfo, Object value) {
      try {
        return ClassAnalyzer.getClassInfo(keyInfo.getValue(value).getClass());
      } catch (Exception e) {
        throw new RuntimeException("Unable to detect class info for object: " + value, e);
      }
    }

    /**
     * Deserialization side: looks only at the raw "type" entry of the attribute map and ignores
     * the context. For example, {"type":"child2","name2":"a"} yields PojoChild2TestClass's info. A
     * missing or unrecognized type returns null, and a non-String type value fails the cast with a
     * ClassCastException.
     */
    @Override public ClassInfo getClassInfo(KeyInfo keyInfo, Map<String, Object> attributeMap, DeserializationContext context) {
      String type = (String)attributeMap.get(TYPE_KEY);
      if (CHILD1_TYPE.equals(type)) {
        return ClassAnalyzer.getClassInfo(PojoChild1TestClass.class);
      } else if (CHILD2_TYPE.equals(type)) {
        return ClassAnalyzer.getClassInfo(PojoChild2TestClass.class);
      } else if (JSON_STRING_TYPE.equals(type)) {
        return ClassAnalyzer.getClassInfo(PojoFieldJsonStringBaseTestClass.class);
      }
      return null;
    }
  }

  private static final String TYPE_KEY = "type";
  /**
   * Discriminator values. Only the PojoChild1TestClass and PojoFieldJsonStringBaseTestClass
   * constructors set theirs; PojoChild2TestClass takes its type from the caller, who must pass
   * "child2" for the value-based detectors to restore it.
   */
  private static final String CHILD1_TYPE = "child1";
  private static final String CHILD2_TYPE = "child2";
  private static final String JSON_STRING_TYPE = "jsonstring";

  /**
   * Common declared type of the polymorphic fields. Its only key is the discriminator; the no-arg
   * constructor leaves type null.
   */
  public static class PojoParentTestClass {
    @Key
    public String type;

    public PojoParentTestClass() {
    }

    public PojoParentTestClass(String type) {
      this.type = type;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof PojoParentTestClass))
        return false;

      PojoParentTestClass that = (PojoParentTestClass)o;

      // Equality rests solely on type, and every subclass chains into this through super.equals;
      // two null types count as equal.
      return type != null ? type.equals(that.type) : that.type == null;
    }

    @Override
    public int hashCode() {
      return type != null ? type.hashCode() : 0;
    }

    @Override
    public String toString() {
      return "PojoParentTestClass{" +
            "type='" + type + '\'' +
            '}';
    }
  }

  /**
   * The constructor stamps CHILD1_TYPE, and name1 is the key whose mere presence makes
   * FieldExistDetectorForTests choose this class.
   */
  public static class PojoChild1TestClass extends PojoParentTestClass {
    @Key
    public String name1;

    public PojoChild1TestClass() {
    }

    public PojoChild1TestClass(String name1) {
      super(CHILD1_TYPE);
      this.name1 = name1;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof PojoChild1TestClass))
        return false;
      // Compares the inherited type before the subclass field, so equal name1 values with
      // different types still differ.
      if (!super.equals(o))
        return false;

      PojoChild1TestClass that = (PojoChild1TestClass)o;

      return name1 != null ? name1.equals(that.name1) : that.name1 == null;
    }

    @Override
    public int hashCode() {
      int result = super.hashCode();
      // Standard 31-multiplier combination of parent hash and name1 hash; with both type and name1
      // null the result is 31 * 0 + 0 = 0.
      result = 31 * result + (name1 != null ? name1.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "PojoChild1TestClass{" +
            "type='" + type + '\'' +
            "name1='" + name1 + '\'' +
            '}';
    }
  }

  /**
   * Unlike PojoChild1TestClass, the type is caller-supplied, so an instance may carry any
   * discriminator. name2 drives FieldExistDetectorForTests, and test3 nests a plain object that
   * has no detector, so it is analyzed by its declared class.
   */
  public static class PojoChild2TestClass extends PojoParentTestClass {
    @Key
    public String name2;
    @Key
    public PojoChild3TestClass test3;

    public PojoChild2TestClass() {
    }

    public PojoChild2TestClass(String type, String name2, PojoChild3TestClass test3) {
      super(type);
      this.name2 = name2;
      this.test3 = test3;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof PojoChild2TestClass))
        return false;
      if (!super.equals(o))
        return false;

      PojoChild2TestClass that = (PojoChild2TestClass)o;

      // Null-safe comparison: both null is equal, exactly one null is unequal.
      if (name2 != null ? !name2.equals(that.name2) : that.name2 != null)
        return false;
      // Delegates to PojoChild3TestClass.equals, so the nested object must round-trip with the
      // same test value.
      return test3 != null ? test3.equals(that.test3) : that.test3 == null;
    }

    @Override
    public int hashCode() {
      int result = super.hashCode();
      result = 31 * result + (name2 != null ? name2.hashCode() : 0);
      result = 31 * result + (test3 != null ? test3.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "PojoChild2TestClass{" +
            "type='" + type + '\'' +
            "name2='" + name2 + '\'' +
            ", test3=" + test3 +
            '}';
    }
  }

  /**
   * Stands outside the PojoParentTestClass hierarchy; used here only as the nested test3 value of
   * PojoChild2TestClass.
   */
  public static class PojoChild3TestClass {
    @Key
    public String test;

    public PojoChild3TestClass() {
    }

    public PojoChild3TestClass(String test) {
      this.test = test;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof PojoChild3TestClass))
        return false;

      PojoChild3TestClass that = (PojoChild3TestClass)o;

      return test != null ? test.equals(that.test) : that.test == null;
    }

    @Override
    public int hashCode() {
      return test != null ? test.hashCode() : 0;
    }

    @Override
    public String toString() {
      return "PojoChild3TestClass{" +
            "test='" + test + '\'' +
            '}';
    }
  }

  /**
   * testField is declared as the parent type, so on reading, the concrete class comes only from
   * FieldValueDetectorForTests inspecting the nested object's "type" entry; field1 and field2 are
   * ordinary strings around it.
   */
  public static class PojoFieldValueDetectorBaseTestClass {
    @Key
    public String field1;
    @Key
    public String field2;
    @Key(detector = FieldValueDetectorForTests.class)
    public PojoParentTestClass testField;

    public PojoFieldValueDetectorBaseTestClass() {
    }

    public PojoFieldValueDetectorBaseTestClass(String field1, String field2, PojoParentTestClass testField) {
      this.field1 = field1;
      this.field2 = field2;
      this.testField = testField;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof PojoFieldValueDetectorBaseTestClass))
        return false;

      PojoFieldValueDetectorBaseTestClass that = (PojoFieldValueDetectorBaseTestClass)o;

      if (field1 != null ? !field1.equals(that.field1) : that.field1 != null)
        return false;
      if (field2 != null ? !field2.equals(that.field2) : that.field2 != null)
        return false;
      // Calls equals on the runtime class of testField, so a round-trip passes only if the
      // detector restored the same subclass with the same fields.
      return testField != null ? testField.equals(that.testField) : that.testField == null;
    }

    @Override
    public int hashCode() {
      int result = field1 != null ? field1.hashCode() : 0;
      result = 31 * result + (field2 != null ? field2.hashCode() : 0);
      result = 31 * result + (testField != null ? testField.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "PojoFieldValueDetectorBaseTestClass{" +
            "field1='" + field1 + '\'' +
            ", field2='" + field2 + '\'' +
            ", testField=" + testField +
            '}';
    }
  }

  /**
   * A third subclass target of both value-based detectors. The constructor stamps JSON_STRING_TYPE
   * and wraps the raw text of field2 in a BJson stored through the JsonString type.
   */
  public static class PojoFieldJsonStringBaseTestClass extends PojoParentTestClass {
    @Key
    public String field1;
    @Key
    public JsonString field2;

    public PojoFieldJsonStringBaseTestClass() {
    }

    public PojoFieldJsonStringBaseTestClass(String field1, String field2) {
      super(JSON_STRING_TYPE);
      this.field1 = field1;
      this.field2 = new BJson(field2);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof PojoFieldJsonStringBaseTestClass))
        return false;
      if (!super.equals(o))
        return false;

      PojoFieldJsonStringBaseTestClass that = (PojoFieldJsonStringBaseTestClass)o;

      if (field1 != null ? !field1.equals(that.field1) : that.field1 != null)
        return false;
      // field2 is compared by rebuilding a BJson from each side's toString text and calling
      // equalsToJson, not by JsonString.equals; both must be non-null, one null against one
      // non-null is unequal, and two nulls are equal.
      return field2 != null ? that.field2 != null && (new BJson(this.field2.toString())).equalsToJson(new BJson(that.field2.toString())) : that.field2 == null;
    }

    @Override
    public int hashCode() {
      int result = super.hashCode();
      result = 31 * result + (field1 != null ? field1.hashCode() : 0);
      result = 31 * result + (field2 != null ? field2.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "PojoFieldJsonStringBaseTestClass{" +
            "type='" + type + '\'' +
            "field1='" + field1 + '\'' +
            ", field2=" + field2 +
            '}';
    }
  }

  /**
   * Detector to select class based on which field/key exists in the attribute map, or null if no class is detected.
   */
  public static class FieldExistDetectorForTests implements ClassDetector {
    /**
     * Same serialization path as FieldValueDetectorForTests: the runtime class of the member's
     * value, with null or getValue failures rethrown as RuntimeException naming the value.
     */
    @Override public ClassInfo getClassInfo(KeyInfo keyInfo, Object value) {
      try {
        return ClassAnalyzer.getClassInfo(keyInfo.getValue(value).getClass());
      } catch (Exception e) {
        throw new RuntimeException("Unable to detect class info for value: " + value, e);
      }
    }

    /**
     * Ignores "type" entirely, so PojoFieldJsonStringBaseTestClass is never chosen here. name1 is
     * tested first, so a map holding both name1 and name2 yields PojoChild1TestClass; a map with
     * neither returns null.
     */
    @Override public ClassInfo getClassInfo(KeyInfo keyInfo, Map<String, Object> attributeMap, DeserializationContext context) {
      if (attributeMap.containsKey("name1")) {
        return ClassAnalyzer.getClassInfo(PojoChild1TestClass.class);
      } else if (attributeMap.containsKey("name2")) {
        return ClassAnalyzer.getClassInfo(PojoChild2TestClass.class);
      }
      return null;
    }
  }

  /**
   * Same shape as PojoFieldValueDetectorBaseTestClass, but testField's subclass is chosen from
   * which name key its attribute map contains rather than from its type value.
   */
  public static class PojoFieldExistDetectorBaseTestClass {
    @Key
    public String field1;
    @Key
    public String field2;
    @Key(detector = FieldExistDetectorForTests.class)
    public PojoParentTestClass testField;

    public PojoFieldExistDetectorBaseTestClass() {
    }

    public PojoFieldExistDetectorBaseTestClass(String field1, String field2, PojoParentTestClass testField) {
      this.field1 = field1;
      this.field2 = field2;
      this.testField = testField;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof PojoFieldExistDetectorBaseTestClass))
        return false;

      PojoFieldExistDetectorBaseTestClass that = (PojoFieldExistDetectorBaseTestClass)o;

      if (field1 != null ? !field1.equals(that.field1) : that.field1 != null)
        return false;
      if (field2 != null ? !field2.equals(that.field2) : that.field2 != null)
        return false;
      return testField != null ? testField.equals(that.testField) : that.testField == null;
    }

    @Override
    public int hashCode() {
      int result = field1 != null ? field1.hashCode() : 0;
      result = 31 * result + (field2 != null ? field2.hashCode() : 0);
      result = 31 * result + (testField != null ? testField.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "PojoFieldExistDetectorBaseTestClass{" +
            "field1='" + field1 + '\'' +
            ", field2='" + field2 + '\'' +
            ", testField=" + testField +
            '}';
    }
  }

  public static class PojoObjectArrayTestClass {
    @Key
    public String field1;
    @Key(detector = ClassAnalyzer.InstanceDetector.class)
    public ArrayList<Object> testField = new ArrayList<>();

    public PojoObjectArrayTestClass() {
    }

    public PojoObjectArrayTestClass(String field1, Object arrayValue1, Object arrayValue2) {
      this.field1 = field1;
      // Always appends exactly two elements in argument order, nulls included; ArrayList.equals is
      // order-sensitive, so a round-trip must keep this order.
      this.testField.add(arrayValue1);
      this.testField.add(arrayValue2);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof PojoObjectArrayTestClass))
        return false;

      PojoObjectArrayTestClass that = (PojoObjectArrayTestClass)o;

      if (field1 != null ? !field1.equals(that.field1) : that.field1 != null)
        return false;
      return testField != null ? testField.equals(that.testField) : that.testField == null;
    }

    @Override
    public int hashCode() {
      int result = field1 != null ? field1.hashCode() : 0;
      result = 31 * result + (testField != null ? testField.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "PojoObjectArrayTestClass{" +
            "field1='" + field1 + '\'' +
            ", testField=" + testField +
            '}';
    }
  }

  /**
   * A plain two-key object with no detector or discriminator; its class must come from wherever it
   * is referenced.
   */
  public static class PojoObjectForArrayClass {
    @Key
    public String field2;
    @Key
    public String field3;

    public PojoObjectForArrayClass() {
    }

    public PojoObjectForArrayClass(String field2, String field3) {
      this.field2 = field2;
      this.field3 = field3;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof PojoObjectForArrayClass))
        return false;

      PojoObjectForArrayClass that = (PojoObjectForArrayClass)o;

      if (field2 != null ? !field2.equals(that.field2) : that.field2 != null)
        return false;
      return field3 != null ? field3.equals(that.field3) : that.field3 == null;
    }

    @Override
    public int hashCode() {
      int result = field2 != null ? field2.hashCode() : 0;
      result = 31 * result + (field3 != null ? field3.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "PojoObjectForArrayClass{" +
            "field2='" + field2 + '\'' +
            ", field3='" + field3 + '\'' +
            '}';
    }
  }

  /**
   * Item detector selecting the class based on the type value in the attribute map, or null if no class is
   * detected.
   */
  public static class ArrayItemDetectorForTests extends InstanceDetector {
    /**
     * Example: {"type":"jsonstring","field1":"x"} resolves to PojoFieldJsonStringBaseTestClass; a
     * missing or unknown type returns null, and a non-String type fails the cast.
     */
    @Override public ClassInfo getClassInfo(KeyInfo keyInfo, Map<String, Object> attributeMap, DeserializationContext context) {
      String type = (String)attributeMap.get(TYPE_KEY);
      if (CHILD1_TYPE.equals(type)) {
        return ClassAnalyzer.getClassInfo(PojoChild1TestClass.class);
      } else if (CHILD2_TYPE.equals(type)) {
        return ClassAnalyzer.getClassInfo(PojoChild2TestClass.class);
      } else if (JSON_STRING_TYPE.equals(type)) {
        return ClassAnalyzer.getClassInfo(PojoFieldJsonStringBaseTestClass.class);
      }
      return null;
    }
  }

  /**
   * The element type is the parent class, so elements come back as their own subclasses only
   * through ArrayItemDetectorForTests reading each object's "type" value. The constructor adds
   * both values in order, and list equality depends on that order.
   */
  public static class PojoParentTestArrayTestClass {
    @Key
    public String field1;
    @Key(detector = ArrayItemDetectorForTests.class)
    public ArrayList<PojoParentTestClass> testField = new ArrayList<>();

    public PojoParentTestArrayTestClass() {
    }

    public PojoParentTestArrayTestClass(String field1, PojoParentTestClass arrayValue1, PojoParentTestClass arrayValue2) {
      this.field1 = field1;
      this.testField.add(arrayValue1);
      this.testField.add(arrayValue2);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof PojoParentTestArrayTestClass))
        return false;

      PojoParentTestArrayTestClass that = (PojoParentTestArrayTestClass)o;

      if (field1 != null ? !field1.equals(that.field1) : that.field1 != null)
        return false;
      return testField != null ? testField.equals(that.testField) : that.testField == null;
    }

    @Override
    public int hashCode() {
      int result = field1 != null ? field1.hashCode() : 0;
      result = 31 * result + (testField != null ? testField.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "PojoParentTestArrayTestClass{" +
            "field1='" + field1 + '\'' +
            ", testField=" + testField +
            '}';
    }
  }

  /**
   * Covers one key per basic kind: string, int, double, four booleans and three JsonString values.
   * Primitives default to 0, 0.0 and false in a no-arg instance.
   */
  public static class PojoDataTypeAnnotations {
    @Key
    public String string;
    @Key
    public int integer;
    /**
     * The Java field needs the trailing underscore because double is a reserved word, so the
     * annotation maps it to the key "double", the element name assertExpectedXml expects.
     */
    @Key("double")
    public double double_;
    @Key
    public boolean boolean1;
    @Key
    public boolean boolean2;
    @Key
    public boolean boolean3;
    @Key
    public boolean boolean4;
    @Key
    public JsonString json1;
    @Key
    public JsonString json2;
    @Key
    public JsonString json3;

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof PojoDataTypeAnnotations))
        return false;

      PojoDataTypeAnnotations that = (PojoDataTypeAnnotations)o;

      if (integer != that.integer) {
        return false;
      }
      // Double.compare rather than == makes NaN equal to NaN and keeps 0.0 and -0.0 distinct,
      // which matches how the hash below treats them.
      if (Double.compare(that.double_, double_) != 0) {
        return false;
      }
      if (boolean1 != that.boolean1) {
        return false;
      }
      if (boolean2 != that.boolean2) {
        return false;
      }
      if (boolean3 != that.boolean3) {
        return false;
      }
      if (boolean4 != that.boolean4) {
        return false;
      }
      if (string != null ? !string.equals(that.string) : that.string != null) {
        return false;
      }
      if (json1 != null ? !json1.equals(that.json1) : that.json1 != null) {
        return false;
      }
      if (json2 != null ? !json2.equals(that.json2) : that.json2 != null) {
        return false;
      }
      return json3 != null ? json3.equals(that.json3) : that.json3 == null;
    }

    @Override
    public int hashCode() {
      int result;
      long temp;
      result = string != null ? string.hashCode() : 0;
      result = 31 * result + integer;
      // Folds the 64-bit pattern into an int by xoring its halves; for 1.0 the bits are
      // 0x3FF0000000000000, giving 0x3FF00000 ^ 0 = 0x3FF00000.
      temp = Double.doubleToLongBits(double_);
      result = 31 * result + (int)(temp ^ (temp >>> 32));
      result = 31 * result + (boolean1 ? 1 : 0);
      result = 31 * result + (boolean2 ? 1 : 0);
      result = 31 * result + (boolean3 ? 1 : 0);
      result = 31 * result + (boolean4 ? 1 : 0);
      result = 31 * result + (json1 != null ? json1.hashCode() : 0);
      result = 31 * result + (json2 != null ? json2.hashCode() : 0);
      result = 31 * result + (json3 != null ? json3.hashCode() : 0);
      return result;
    }

    /**
     * Builds the expected tree: a root named after the simple class name, string, integer, the
     * four booleans and the three json texts as attributes, and the double as a child element's
     * text. It then asserts CXmlUtil.isEqualXml with both trees in the failure message. json1
     * through json3 must be non-null or toString throws a NullPointerException.
     */
    public void assertExpectedXml(AXml actualXml) {
      AXml expectedXml = AXml.createElement(this.getClass().getSimpleName());
      expectedXml.appendAttribute("string", this.string);
      expectedXml.appendAttribute("integer", this.integer);
      expectedXml.appendAttribute("boolean1", this.boolean1);
      expectedXml.appendAttribute("boolean2", this.boolean2);
      expectedXml.appendAttribute("boolean3", this.boolean3);
      expectedXml.appendAttribute("boolean4", this.boolean4);
      expectedXml.appendAttribute("json1", this.json1.toString());
      expectedXml.appendAttribute("json2", this.json2.toString());
      expectedXml.appendAttribute("json3", this.json3.toString());
      // The only value expected as a child element instead of an attribute, under the name
      // "double" chosen by @Key rather than the field name.
      expectedXml.appendNewChild("double").setTextValue(this.double_);
      Assert.assertTrue("XML is not as expected." +
                        "\nActual:   " + actualXml +
                        "\nExpected: " + expectedXml,
                        CXmlUtil.isEqualXml(expectedXml, actualXml));
    }

    @Override
    public String toString() {
      return "TestDataTypeAnnotations{" +
            "string='" + string + '\'' +
            ", integer=" + integer +
            ", double_=" + double_ +
            ", boolean1=" + boolean1 +
            ", boolean2=" + boolean2 +
            ", boolean3=" + boolean3 +
            ", boolean4=" + boolean4 +
            ", json1=" + json1 +
            ", json2=" + json2 +
            ", json3=" + json3 +
            '}';
    }
  }

  /**
   * The list is created at declaration, and equals and hashCode dereference it directly, so it
   * must not be set to null.
   */
  public static class PojoIntegerListField {
    @Key
    public ArrayList<Integer> integerList = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof PojoIntegerListField)) {
        return false;
      }

      PojoIntegerListField that = (PojoIntegerListField)o;

      return integerList.equals(that.integerList);
    }

    @Override
    public int hashCode() {
      return integerList.hashCode();
    }

    @Override
    public String toString() {
      return "PojoIntegerListField{" +
            "integerList=" + integerList +
            '}';
    }
  }

  public static class PojoAnnotationKeyOnGetters {
    private String myString;
    private Integer integer;
    private JsonString json;
    private boolean myBool;

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof PojoAnnotationKeyOnGetters))
        return false;

      PojoAnnotationKeyOnGetters that = (PojoAnnotationKeyOnGetters)o;

      if (myBool != that.myBool) {
        return false;
      }
      if (myString != null ? !myString.equals(that.myString) : that.myString != null)
        return false;
      if (integer != null ? !integer.equals(that.integer) : that.integer != null)
        return false;
      // Unlike PojoFieldJsonStringBaseTestClass, json is compared by exact toString text, so two
      // JSON values equal in content but written differently are unequal here.
      return json != null ? that.json != null && this.json.toString().equals(that.json.toString()) : that.json == null;
    }

    @Override
    public int hashCode() {
      int result = myString != null ? myString.hashCode() : 0;
      result = 31 * result + (integer != null ? integer.hashCode() : 0);
      result = 31 * result + (json != null ? json.hashCode() : 0);
      result = 31 * result + (myBool? 1 : 0);
      return result;
    }

    /**
     * Expects all four values as child elements, unlike the attribute form in
     * PojoDataTypeAnnotations. json must be non-null or its toString call throws; integer may be
     * null since it is boxed.
     */
    public void assertExpectedXml(AXml actualXml) {
      AXml expectedXml = AXml.createElement(this.getClass().getSimpleName());
      expectedXml.appendNewChild("myString").setTextValue(this.myString);
      expectedXml.appendNewChild("integer").setTextValue(this.integer);
      expectedXml.appendNewChild("json").setTextValue(this.json.toString());
      expectedXml.appendNewChild("myBool").setTextValue(this.myBool);
      Assert.assertTrue("XML is not as expected." +
                        "\nActual:   " + actualXml +
                        "\nExpected: " + expectedXml,
                        CXmlUtil.isEqualXml(expectedXml, actualXml));
    }

    @Override
    public String toString() {
      return "PojoKeyOnGetters{" +
            "string='" + myString + '\'' +
            ", integer=" + integer +
            ", json=" + json +
            ", bool=" + myBool +
            '}';
    }

    @Key
    public String getMyString() {
      return myString;
    }

    @Key
    public void setMyString(String myString) {
      this.myString = myString;
    }

    @Key
    public Integer getInteger() {
      return integer;
    }

    @Key
    public void setInteger(Integer integer) {
      this.integer = integer;
    }

    /**
     * The boolean getter uses the is prefix, yet the expected XML element is still myBool,
     * matching its setter.
     */
    @Key
    public boolean isMyBool() {
      return myBool;
    }

    @Key
    public void setMyBool(boolean myBool) {
      this.myBool = myBool;
    }

    @Key
    public JsonString getJson() {
      return json;
    }

    @Key
    public void setJson(JsonString json) {
      this.json = json;
    }
  }

  /**
   * Exercises map values of four kinds: strings under Object keys, JsonString values,
   * PojoChild2TestClass values by declared class, and parent-typed values resolved through
   * ArrayItemDetectorForTests. HashMap.equals ignores entry order, so only contents must survive a
   * round-trip.
   */
  public static class PojoWithHashMap {
    @Key
    public HashMap<Object, String> mapString = new HashMap<>();
    @Key
    public HashMap<String, JsonString> mapJson = new HashMap<>();
    @Key
    public HashMap<String, PojoChild2TestClass> mapObject = new HashMap<>();
    @Key(detector = ArrayItemDetectorForTests.class)
    public HashMap<String, PojoParentTestClass> mapDetector = new HashMap<>();

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof PojoWithHashMap))
        return false;

      PojoWithHashMap that = (PojoWithHashMap)o;

      if (mapString != null ? !mapString.equals(that.mapString) : that.mapString != null)
        return false;
      if (mapJson != null ? !mapJson.equals(that.mapJson) : that.mapJson != null)
        return false;
      if (mapObject != null ? !mapObject.equals(that.mapObject) : that.mapObject != null)
        return false;
      return mapDetector != null ? mapDetector.equals(that.mapDetector) : that.mapDetector == null;
    }

    @Override
    public int hashCode() {
      int result = mapString != null ? mapString.hashCode() : 0;
      result = 31 * result + (mapJson != null ? mapJson.hashCode() : 0);
      result = 31 * result + (mapObject != null ? mapObject.hashCode() : 0);
      result = 31 * result + (mapDetector != null ? mapDetector.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "PojoWithHashMapAndSet{" +
            "mapString=" + mapString +
            ", mapJson=" + mapJson +
            ", mapObject=" + mapObject +
            ", mapDetector=" + mapDetector +
            '}';
    }
  }

  /**
   * setString and setObject are hash sets, so their equality ignores order and setObject relies on
   * PojoChild2TestClass's equals and hashCode agreeing. setDetector is an ArrayList despite its
   * name, so its comparison is order-sensitive.
   */
  public static class PojoWithHashSet {
    @Key
    public HashSet<String> setString = new HashSet<>();
    @Key
    public HashSet<PojoChild2TestClass> setObject = new HashSet<>();
    @Key(detector = ArrayItemDetectorForTests.class)
    public ArrayList<PojoParentTestClass> setDetector = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof PojoWithHashSet))
        return false;

      PojoWithHashSet that = (PojoWithHashSet)o;

      if (setString != null ? !setString.equals(that.setString) : that.setString != null)
        return false;
      if (setObject != null ? !setObject.equals(that.setObject) : that.setObject != null)
        return false;
      return setDetector != null ? setDetector.equals(that.setDetector) : that.setDetector == null;

    }

    @Override
    public int hashCode() {
      int result = setString != null ? setString.hashCode() : 0;
      result = 31 * result + (setObject != null ? setObject.hashCode() : 0);
      result = 31 * result + (setDetector != null ? setDetector.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "PojoWithHashMapAndSet{" +
            "setString=" + setString +
            ", setObject=" + setObject +
            ", setDetector=" + setDetector +
            '}';
    }
  }

  /**
   * Carries a single Node-typed key; without equals or hashCode overrides, two instances compare
   * equal only when they are the same object.
   */
  public static final class PojoWithNode {
    @Key
    public Node nodeField;
  }
}
