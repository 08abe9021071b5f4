/*
 * Checks that control characters, the quote, the backslash and the line and paragraph separators
 * are escaped in JSON output and restored on reading, in values and in property keys. The same
 * SPECIALS pairs are run through JsonBuilder, through XML-to-JSON and back, and through JsonString
 * fields at several nesting levels inside POJOs and maps. Each pair holds raw text and the exact
 * quoted JSON literal expected for it.
 */
package com.evtator.support.json.test;

import com.evtator.support.json.ClassAnalyzer;
import com.evtator.support.json.JsonBuilder;
import com.evtator.support.json.JsonString;
import com.evtator.support.json.Serializers;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the JSON encoding of special characters in strings and property keys, also inside {@link JsonString JSON strings}
 * several levels deep.
 */
public class JsonStringEncodingTest
{
   /**
    * Each entry is {raw text, expected JSON literal including its quotes}.
    */
   private static final String[][] SPECIALS;
   // All control characters with their unicode representation, except those with special encodings (like \n).
   // Also prepend/append "te"/"st" to test content different from the beginning/end of strings.
   static
   {
      List<String[]> specials = new ArrayList<String[]>();
      for (int i=0; i <= 0x1f; i++)
      {
         specials.add(new String[] { Character.toString((char)i), String.format("\\u%04X", i) });
      }
      // Indexes equal character codes because the list was filled in code order. Backspace, form
      // feed, newline, carriage return and tab get their short escapes instead.
      specials.get(8)[1] = "\\b";
      specials.get(12)[1] = "\\f";
      specials.get(10)[1] = "\\n";
      specials.get(13)[1] = "\\r";
      specials.get(9)[1] = "\\t";
      specials.add(new String[]{"\"", "\\\""});
      specials.add(new String[]{"\\", "\\\\"});
      // line and paragraph separators are escaped too
      specials.add(new String[]{"\u2028", "\\u2028"});
      specials.add(new String[]{"\u2029", "\\u2029"});
      for (String[] s : specials)
      {
         // Wraps each pair, so the tab entry becomes te, tab, st raw and "te\tst" encoded, quotes
         // included. This places the special character away from either end of the string.
         s[0] = "te"+s[0]+"st";
         s[1] = "\"te"+s[1]+"st\"";
      }
      SPECIALS = specials.toArray(new String[specials.size()][]);
   }

   @Test
   public void testJsonBuilder()
   {
      for (String[] s : SPECIALS)
      {
         JsonBuilder jb = new JsonBuilder();
         // The output must be the quoted literal alone, with no padding.
         jb.writeString(s[0]);
         String encoded = jb.toString();
         Assert.assertEquals(s[1], encoded);
      }

      for (String[] s : SPECIALS)
      {
         JsonBuilder jb = new JsonBuilder();
         // The same escaping must apply to a property key. This builder writes no space after the
         // colon.
         jb.openObject().writePropertyKey(s[0]).writeNull().close();
         String encoded = jb.toString();
         Assert.assertEquals("{"+s[1]+":null}", encoded);
      }
   }

   @Test
   public void testJsonSerializer()
   {
      for (String[] s : SPECIALS)
      {
         AXml el = AXml.createElement("element");
         el.setAttr("attr", s[0]);
   
         String json = Serializers.fromXML(el).toJSON();
         // The serializer writes a space after the colon, unlike JsonBuilder above. Reading back
         // to XML must restore the raw attribute value.
         Assert.assertEquals("{\"attr\": "+s[1]+"}", json);
   
         AXml result = Serializers.fromJSON(json).toXML();
         Assert.assertEquals(s[0], result.getAttr("attr"));
      }

      for (String[] s : SPECIALS)
      {
         AXml el = AXml.createElement("element");
         // Here the special text is the attribute name, so key escaping and the round trip of the
         // name are tested.
         el.setAttr(s[0], "value");
   
         String json = Serializers.fromXML(el).toJSON();
         Assert.assertEquals("{"+s[1]+": \"value\"}", json);
   
         AXml result = Serializers.fromJSON(json).toXML();
         Assert.assertEquals("value", result.getAttr(s[0]));
      }
   }

   @Test
   public void testJsonSerializerJsonString()
   {
      for (String[] s : SPECIALS)
      {
         String source = "{\"s\": "+s[1]+"}";
         Pojo1 pojo = Serializers.fromJSON(source).toPojo(Pojo1.class);
         // The JsonString field keeps the encoded literal as written, not the decoded text, and
         // writing the POJO again must reproduce the source exactly.
         Assert.assertEquals(s[1], pojo.s.toString());
         String json = Serializers.fromPojo(pojo).toJSON();
         Assert.assertEquals(source, json);
      }

      for (String[] s : SPECIALS)
      {
         String source = "{\"s\": {\"s\":"+s[1]+"}}";
         Pojo1 pojo = Serializers.fromJSON(source).toPojo(Pojo1.class);
         // A nested object is kept as its verbatim text, including the lack of a space after its
         // inner colon.
         Assert.assertEquals("{\"s\":"+s[1]+"}", pojo.s.toString());
         String json = Serializers.fromPojo(pojo).toJSON();
         Assert.assertEquals(source, json);
      }

      for (String[] s : SPECIALS)
      {
         String source = "{\"s\": {"+s[1]+":\"s\"}}";
         Pojo1 pojo = Serializers.fromJSON(source).toPojo(Pojo1.class);
         Assert.assertEquals("{"+s[1]+":\"s\"}", pojo.s.toString());
         String json = Serializers.fromPojo(pojo).toJSON();
         Assert.assertEquals(source, json);
      }

      for (String[] s : SPECIALS)
      {
         String source = "{\"s\": {\"s\":{\"s\":"+s[1]+"}}}";
         Pojo1 pojo = Serializers.fromJSON(source).toPojo(Pojo1.class);
         Assert.assertEquals("{\"s\":{\"s\":"+s[1]+"}}", pojo.s.toString());
         String json = Serializers.fromPojo(pojo).toJSON();
         Assert.assertEquals(source, json);
      }

      for (String[] s : SPECIALS)
      {
         String source = "{\"s\": {\"s\":{"+s[1]+":\"s\"}}}";
         Pojo1 pojo = Serializers.fromJSON(source).toPojo(Pojo1.class);
         Assert.assertEquals("{\"s\":{"+s[1]+":\"s\"}}", pojo.s.toString());
         String json = Serializers.fromPojo(pojo).toJSON();
         Assert.assertEquals(source, json);
      }
   }

   public static final class Pojo1
   {
      /**
       * Receives whatever JSON value the source holds under "s", kept as a JsonString.
       */
      @ClassAnalyzer.Key
      public JsonString s;
   }

   @Test
   public void testJsonSerializerMapJsonString()
   {
      for (String[] s : SPECIALS)
      {
         String source = "{\"s\": {\"s\": "+s[1]+"}}";
         Pojo2 pojo = Serializers.fromJSON(source).toPojo(Pojo2.class);
         Assert.assertEquals(s[1], pojo.s.get("s").toString());
         String json = Serializers.fromPojo(pojo).toJSON();
         Assert.assertEquals(source, json);
      }

      for (String[] s : SPECIALS)
      {
         String source = "{\"s\": {"+s[1]+": \"s\"}}";
         Pojo2 pojo = Serializers.fromJSON(source).toPojo(Pojo2.class);
         // Map keys come back as decoded raw text, while the map values keep their encoded JSON
         // form.
         Assert.assertTrue(pojo.s.containsKey(s[0]));
         Assert.assertEquals("\"s\"", pojo.s.get(s[0]).toString());
         String json = Serializers.fromPojo(pojo).toJSON();
         Assert.assertEquals(source, json);
      }

      for (String[] s : SPECIALS)
      {
         String source = "{\"s\": {\"s\": {\"s\":"+s[1]+"}}}";
         Pojo2 pojo = Serializers.fromJSON(source).toPojo(Pojo2.class);
         Assert.assertEquals("{\"s\":"+s[1]+"}", pojo.s.get("s").toString());
         String json = Serializers.fromPojo(pojo).toJSON();
         Assert.assertEquals(source, json);
      }

      for (String[] s : SPECIALS)
      {
         String source = "{\"s\": {\"s\": {"+s[1]+":\"s\"}}}";
         Pojo2 pojo = Serializers.fromJSON(source).toPojo(Pojo2.class);
         Assert.assertEquals("{"+s[1]+":\"s\"}", pojo.s.get("s").toString());
         String json = Serializers.fromPojo(pojo).toJSON();
         Assert.assertEquals(source, json);
      }
   }

   public static final class Pojo2
   {
      /**
       * Initialised here so the field holds a map even before any entries are read.
       */
      @ClassAnalyzer.Key
      public HashMap<String, JsonString> s = new HashMap<>();
   }


}
