/*
 * Shows round trips between annotated objects, JSON text and CXml trees using the reader and
 * writer classes. ParamA mixes plain, renamed, nested, list and getter/setter keys, with ParamB as
 * the nested and list element type. main fills the lists, writes ParamA to JSON through two
 * writers and to CXml, turns the CXml back into JSON, then reads the first JSON into CXml and back
 * into ParamA.
 */
package com.evtator.support.json;

import com.evtator.support.json.ClassAnalyzer.Key;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.XsDateTime;

import java.util.ArrayList;
import java.util.Date;

/**
 * A JSON sample showing various Java objects serialized to JSON, etc.
 */
public class Sample {
    public static class Param0 {
        @Key
        public String masterString = "master";
    }
    
    public static class ParamA extends Param0 {
        private String method = "method";

        public static class Test {
            public static class Test1 {
                @Key
                public String testaString = "abc";
            }
        }

        @Key
        public Test.Test1 test = new Test.Test1();
        @Key
        public String aString = "abc";
        @Key("@bString")
        public String bString = "abc";
        @Key
        public int aNumber = 5;
        @Key("theDate")
        public XsDateTime aDate = XsDateTime.fromDate(new Date());
        @Key
        public ParamB sub = new ParamB();
        @Key
        public ArrayList<ParamB> list = new ArrayList<ParamB>();
        @Key
        public ArrayList<String> list2 = new ArrayList<String>();

        @Key
        public String getMethod() {
            return method;
        }

        @Key
        public void setMethod(String method) {
            this.method = method;
        }
    }

    public static class ParamB {
        /**
         * The embedded double quote must be escaped in the JSON output.
         */
        @Key
        public String bString = "I'm \"b";

        @Key("b2")
        public int b2 = 42;
    }

    public static void main(String[] args) throws Exception {
        ParamA a = new ParamA();
        a.list.add(new ParamB());
        a.list.add(new ParamB());
        a.list2.add("Hello");
        a.list2.add("World");

        // POJO -> JSON
        StringBuilder sb = new StringBuilder();
        // ObjectReader emits events and the JSON writer appends the text to sb.
        ObjectReader.to(JSONWriterGS.write(sb)).read(a);
        String outJSONGS = sb.toString();
        System.out.println(outJSONGS);
        // POJO -> JSON
        sb = new StringBuilder();
        ObjectReader.to(JSONWriterMM.write(sb)).read(a);
        String outJSONMM = sb.toString();
        System.out.println(outJSONMM);

        // POJO -> XML
        CXmlWriter cxmlWriter = new CXmlWriter();
        // For CXmlWriter, the value returned by read is the built tree.
        CXml outCXml = ObjectReader.to(cxmlWriter).read(a);
        System.out.println(outCXml.toStringPretty());

        // XML -> JSON
        sb = new StringBuilder();
        JSONWriterGS<StringBuilder> jsonStreamer = JSONWriterGS.write(sb);
        XmlReader.to(jsonStreamer).read(outCXml);
        System.out.println(sb.toString());

        // The root node is named after the class's simple name.
        cxmlWriter = new CXmlWriter(ParamA.class.getSimpleName());
        // JSON -> XML 
        JSONReaderGS.to(cxmlWriter).read(outJSONGS);
        System.out.println(cxmlWriter.get().toStringPretty());

        // JSON -> POJO
        a = JSONReaderGS.to(ObjectWriter.write(ParamA.class)).read(outJSONGS);

        // Passing an instance makes ObjectWriter fill it instead of creating one; fields missing
        // from the JSON keep their initial values, and list entries are appended to the existing
        // lists.
        a = JSONReaderGS.to(ObjectWriter.write(new ParamA())).read(outJSONGS);
        System.out.println(a);
    }
}
