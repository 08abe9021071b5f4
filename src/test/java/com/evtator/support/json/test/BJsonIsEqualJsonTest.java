/*
 * Checks that BJson.equalsToJson treats two parsed JSON texts as equal exactly when they hold the
 * same value. Whitespace around tokens, leading zeros in numbers and the order of object fields
 * must not matter, but array order, string case and the type of a value must. Every case goes
 * through assertJsonEqual, which compares in both directions, with and without a notEqualInfo
 * buffer. JsonForTests builds object or array texts from parallel field and value lists, compact
 * or padded and optionally shuffled, so the same contents can be written several ways.
 */
package com.evtator.support.json.test;

import com.evtator.support.json.BJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the BJson.equalsToJson() method,
 * which compares two json objects for equality.
 */
public class BJsonIsEqualJsonTest
{
   /**
    * Runs four comparisons, so a match that holds in only one direction fails. On a match the
    * buffer must stay empty, and on a mismatch it must hold some text; only its length is checked,
    * never its content.
    */
   private void assertJsonEqual(boolean equal, String json1, String json2)
   {
      BJson obj1 = new BJson(json1);
      BJson obj2 = new BJson(json2);
      // returned value
      Assert.assertEquals("Comparing '"+json1+"' and '"+json2+"'", equal, obj1.equalsToJson(obj2));
      Assert.assertEquals("Comparing '"+json2+"' and '"+json1+"'", equal, obj2.equalsToJson(obj1));
      // returned value AND filled buffer
      StringBuilder notEqualInfo = new StringBuilder();
      Assert.assertEquals("Comparing '"+json1+"' and '"+json2+"'", equal, obj1.equalsToJson(obj2, notEqualInfo));
      if (equal)
      {
         Assert.assertEquals("Comparison returned 'true' but filled the notEqualInfo", 0, notEqualInfo.length());
      }
      else
      {
         Assert.assertTrue("Comparison returned 'false' but didn't fill the notEqualInfo", notEqualInfo.length() > 0);
         // Printed only so a person can read the mismatch report; no assertion depends on this
         // output.
         System.out.println(json1+"\n"+json2+"\n\t=> "+notEqualInfo.toString()+"--");
      }
      // other way round
      notEqualInfo = new StringBuilder();
      // The buffer was replaced just above, so the length checks below see only what this reverse
      // call wrote.
      Assert.assertEquals("Comparing '"+json2+"' and '"+json1+"'", equal, obj2.equalsToJson(obj1, notEqualInfo));
      if (equal)
      {
         Assert.assertEquals("Comparison returned 'true' but filled the notEqualInfo", 0, notEqualInfo.length());
      }
      else
      {
         Assert.assertTrue("Comparison returned 'false' but didn't fill the notEqualInfo", notEqualInfo.length() > 0);
         System.out.println(json2+"\n"+json1+"\n\t=> "+notEqualInfo.toString()+"--");
      }
   }

   @Test
   public void testNumber()
   {
      
      // Each value's own text is compared with the same digits padded by spaces and prefixed with
      // "00". For example 5.2 becomes " 005.2 ", and 1e-8, whose toString is "1.0E-8", becomes "
      // 001.0e-8 ", so the exponent letter's case must not matter either.
      for (Object o : new Object[]{ (Long)0L, 1e-8, 1L, 5.2, 10.123456789, Long.MAX_VALUE, Double.MAX_VALUE, Double.MIN_VALUE, Math.random() })
      {
         String n = o.toString();
         n = n.toLowerCase(); // for double as e.g. "1.0E-8"
         assertJsonEqual(true, o.toString(), " 00"+n+" ");
      }
      for (Object o : new Object[]{ (Long)0L, -1e-8, -1L, -5.2, -10.123456789, Long.MIN_VALUE, -Double.MAX_VALUE, -Double.MIN_VALUE, -Math.random() })
      {
         String n = o.toString();
         n = n.toLowerCase();
         // substring(1) drops the minus sign so the zeros go after it: -5.2 becomes " -005.2 ".
         // For 0L the text is "0", the substring is empty, and " -00 " must still equal 0.
         assertJsonEqual(true, o.toString(), " -00"+n.substring(1)+" ");
      }
      
      // Each pair differs only slightly or in sign, for example Integer 1 against Double 1.1,
      // which gives "1" and "1.1".
      for (Object[] n : new Object[][] {
         new Object[]{ (Long)0L, (Long)(-1L) },
         new Object[]{ 1, 1.1 },
         new Object[]{ -3, -3.4 },
         new Object[]{ Long.MAX_VALUE, Long.MIN_VALUE }, 
         new Object[]{ Double.MAX_VALUE, Double.MIN_VALUE }
         // None of these pairs should be compared equal!
      })
      {
         assertJsonEqual(false, n[0].toString(), n[1].toString());
      }
      // As doubles these neighbouring values round to the same number, so these checks fail if
      // both sides are compared only after converting to double.
      assertJsonEqual(false, Long.toString(Long.MAX_VALUE), Long.toString(Long.MAX_VALUE-1));
      assertJsonEqual(false, Long.toString(Long.MIN_VALUE), Long.toString(Long.MIN_VALUE+1));
      
      // A number must never equal a value of another JSON type, including an array that holds
      // numbers.
      for (String notNumber : new String[]{ "true", "false", "null", "\"some string\"", "[1, 2]", "{\"f1\":\"v1\"}" })
      {
         assertJsonEqual(false, "1234", notNumber);
      }
   }

   @Test
   public void testBoolean()
   {
      assertJsonEqual(true, "true", "  true  ");
      assertJsonEqual(true, "false", "  false  ");
      
      assertJsonEqual(false, "true", "  false  ");
      
      // The quoted forms are strings, so "\"true\"" must not equal the boolean true.
      for (String notBoolean : new String[]{ "\"true\"", "\"false\"", "1234", "null", "\"some string\"", "[1, 2]", "{\"f1\":\"v1\"}" })
      {
         assertJsonEqual(false, "true", notBoolean);
         assertJsonEqual(false, "false", notBoolean);
      }
   }

   @Test
   public void testNull()
   {
      assertJsonEqual(true, "null", "  null  ");
      
      // The string "\"null\"" differs from the literal null.
      for (String notNull : new String[]{ "true", "false", "1234", "\"null\"", "\"some string\"", "[1, 2]", "{\"f1\":\"v1\"}" })
      {
         assertJsonEqual(false, "null", notNull);
      }
   }

   @Test
   public void testString()
   {
      // The third literal yields JSON text with escaped quotes inside the string, and the fourth
      // puts raw newline characters between the quotes. Each must equal itself when only outer
      // padding is added.
      for (String str : new String[]{ "some string", "MiXeD CASE", "\\\"some other\\\"", "with\nline\nbreaks" })
      {
         assertJsonEqual(true, "\""+str+"\"", " \""+str+"\" ");
      }
      
      for (String str : new String[]{ "SOME STRING", "MiXeD CASE", "\\\"some OTHER\\\"" })
      {
         // Only the second text is lowercased, so "MiXeD CASE" meets "mixed case". String
         // comparison must therefore be case-sensitive.
         assertJsonEqual(false, "\""+str+"\"", " \""+str.toLowerCase()+"\" ");
      }
      
      for (String notStr : new String[]{ "true", "false", "1234", "null", "[1, 2]" })
      {
         // Wrapping each literal in quotes turns it into a string, which must differ from the bare
         // literal.
         assertJsonEqual(false, "\""+notStr+"\"", notStr); // add quotes
      }
      // A string whose content is the text of an object is still a string, not that object.
      assertJsonEqual(false, "\"{\\\"f1\\\":\\\"v1\\\"}\"", "{\"f1\":\"v1\"}");
   }

   /** Easy creation of a simple JSON object from parts. */
   private class JsonForTests
   {
      /** this list length also determines whether object/array */
      final List<String> fields = new ArrayList<>();
      /**
       * Entry i belongs to fields entry i when fields is non-empty. Arrays leave fields empty and
       * fill only this list, as testArray does directly.
       */
      final List<String> values = new ArrayList<>();

      public JsonForTests() {}

      /**
       * Copies into this instance's own lists, so shuffling or removing on the copy leaves the
       * source unchanged.
       */
      public JsonForTests(JsonForTests other)
      {
         fields.addAll(other.fields);
         values.addAll(other.values);
      }

      JsonForTests addField(String field, String value)
      {
         fields.add(field);
         values.add(value);
         return this;
      }

      /**
       * Removes only the first field with this name together with the value at the same index. An
       * absent name leaves both lists untouched.
       */
      JsonForTests removeField(String field)
      {
         int idx = fields.indexOf(field);
         if (idx >= 0)
         {
            fields.remove(idx);
            values.remove(idx);
         }
         return this;
      }

      /**
       * An empty fields list yields an array, so an object with no fields would render as "[]".
       * With spaces, a single field bool=true gives "  {  "bool"  :  true  }  ".
       */
      String toJson(boolean addSpaces)
      {
         boolean isObject = !fields.isEmpty();
         String spaces = addSpaces ? "  " : "";
         String result = spaces+(isObject ? "{" : "[");
         boolean isFirst = true;
         for (int i=0; i<values.size(); i++)
         {
            if (!isFirst)
               result += spaces+","+spaces;
            else
               isFirst = false;
            result +=
                  (isObject ? spaces+ "\"" +fields.get(i) +"\""+spaces+ ":" : "")
                  + spaces
                  + values.get(i)
                  + spaces;
         }
         return result+(isObject ? "}" : "]")+spaces;
      }

      /**
       * Randomly shuffles the field/value pairs.
       */
      void shuffle()
      {
         // Walks from the last index down, swapping it with a random index at or below it. The
         // result may be the original order, which testArray guards against.
         Random rnd = new Random();
         for (int i = values.size(); i > 1; i--)
         {
            swap(i-1, rnd.nextInt(i));
         }
      }

      private void swap(int i, int j)
      {
         // Arrays have no field names, so only values are swapped; for objects both lists are
         // swapped to keep each pair aligned.
         if (!fields.isEmpty())
         {
            Collections.swap(fields, i, j);
         }
         Collections.swap(values, i, j);
      }
   }

   @Test
   public void testObject()
   {
      // Starts with the shared contents for reuse.
      JsonForTests testObject = new JsonForTests()
            .addField("bool", "true")
            .addField("nothing", "null")
            .addField("string", "\"some string\"")
            .addField("number", "1235")
            .addField("array", "[1, 2, \"some string\", false]")
            .addField("object", "{\"f1\": \"v1\", \"f2\": {\"f22\": true, \"f23\": null}, \"f3\": [1, 2, 3]}");
      // Both texts hold the same six fields; only the padding differs.
      String json1 = testObject.toJson(false); // short
      String json2 = testObject.toJson(true); // with spaces
      assertJsonEqual(true, json1, json2); // same object

      JsonForTests otherObject = new JsonForTests(testObject);
      // Field order must not matter, so this stays equal even if the shuffle leaves the order
      // unchanged.
      otherObject.shuffle();
      json2 = otherObject.toJson(true);
      assertJsonEqual(true, json1, json2);// same

      // The second object now lacks two fields. Because assertJsonEqual also compares in reverse,
      // a missing field and an extra field must both count as a difference.
      otherObject.removeField("bool").removeField("number");
      json2 = otherObject.toJson(true);
      assertJsonEqual(false, json1, json2); // same, except missing bool and number

      otherObject = new JsonForTests()
            .addField("something", "true")
            .addField("with", "null")
            .addField("different", "\"some string\"")
            .addField("fields", "1235")
            .addField("same", "[1, 2, \"some string\", false]")
            .addField("values", "{\"f1\": \"v1\", \"f2\": {\"f22\": true, \"f23\": null}, \"f3\": [1, 2, 3]}");
      json2 = otherObject.toJson(true);
      // Same values under entirely different keys must not match.
      assertJsonEqual(false, json1, json2);// All keys different

      otherObject = new JsonForTests()
            .addField("bool", "true")
            .addField("nothing", "\"null\"")
            .addField("string", "\"some other string\"")
            .addField("number", "not a number")
            .addField("array", "{\"f1\": \"v1\", \"f2\": {\"f22\": true, \"f23\": null}, \"f3\": [1, 2, 3]}")
            .addField("object", "[1, 2, \"some string\", false]");
      json2 = otherObject.toJson(true);
      assertJsonEqual(false, json1, json2);// property values changed

      // Test some object/array properties and subproperties
      otherObject = new JsonForTests(testObject);
      // Removing and re-adding moves "object" to the end, which is allowed. The real difference is
      // f23, two levels deep, changed from null to false.
      otherObject
            .removeField("object")
            .addField("object", "{\"f1\": \"v1\", \"f2\": {\"f22\": true, \"f23\": false}, \"f3\": [1, 2, 3]}"); // changed f23
      json2 = otherObject.toJson(true);
      assertJsonEqual(false, json1, json2);

      // Not objects, but the others.
      for (String notObject : new String[] { "true", "false", "1234", "null", "\"some string\"", "[1, 2]" })
      {
         // The object must differ from every non-object value.
         assertJsonEqual(false, json1, notObject);
      }
   }

   @Test
   public void testArray()
   {
      JsonForTests testArray = new JsonForTests();
      // Values are added with fields left empty, so toJson writes an array.
      testArray.values.addAll(Arrays.asList(new String[]{ "true", "true", "false", "1234", "null", "\"some string\"",
            "[1, 2, \"some string\", [true, false]]", "{\"f1\":\"v1\"}" }));
      String json1 = testArray.toJson(false);// short
      String json2 = testArray.toJson(true);// with spaces
      assertJsonEqual(true, json1, json2);

      JsonForTests otherArray = new JsonForTests(testArray);
      otherArray.values.remove(0);
      json2 = otherArray.toJson(true);
      assertJsonEqual(false, json1, json2);
      otherArray = new JsonForTests(testArray);
      // Reshuffles until the order truly differs, since a shuffle can return the same order. This
      // matters here because the two equal "true" entries make some swaps invisible.
      do
      {
         otherArray.shuffle();
      }
      while (otherArray.values.equals(testArray.values));
      json2 = otherArray.toJson(true);
      assertJsonEqual(false, json1, json2);
      otherArray = new JsonForTests(testArray);
      // Extra entries at the front shift every index, so the array differs even though the
      // original entries all remain.
      otherArray.values.add(0, "12354");
      otherArray.values.add(0, "\"hello\"");
      json2 = otherArray.toJson(true);
      assertJsonEqual(false, json1, json2);
      otherArray = new JsonForTests(testArray);
      // Extra entries at the end leave the original prefix intact; the array must still differ.
      otherArray.values.add("12354");
      otherArray.values.add("\"hello\"");
      json2 = otherArray.toJson(true);
      assertJsonEqual(false, json1, json2);

      // Not array, but the others.
      for (String notArray : new String[] { "[]", "true", "false", "1234", "null", "\"some string\"", "{\"f1\":\"v1\"}" })
      {
         assertJsonEqual(false, json1, notArray);
      }
   }

}
