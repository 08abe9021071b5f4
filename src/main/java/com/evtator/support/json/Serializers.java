/*
 * Converts data between annotated Java objects, JSON text, XML trees and plain Map/Collection
 * structures by pairing a source walker with an event sink. ObjectReaderImpl, JSONReaderImpl,
 * XmlReaderImpl and CollectionsReaderImpl walk their input and emit nested startObject/endObject,
 * startArray/endArray and property calls to an ObjectEventReader, whose get() yields the finished
 * JSON text, CXml tree or object. The readers returned by the four factory methods share
 * SerializersConfiguration settings, which the walkers and sinks read. Array elements usually
 * carry the array's name, ':' in names is swapped with a separator char for JSON, and "text()"
 * maps to "$t". ObjectWriterImpl keeps a level-indexed stack and buffers class-detection subtrees
 * in CacheObjects until their concrete class can be chosen.
 */
package com.evtator.support.json;

import com.evtator.support.json.ClassAnalyzer.ClassInfo;
import com.evtator.support.json.ClassAnalyzer.DeserializationContext;
import com.evtator.support.json.ClassAnalyzer.KeyInfo;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.Node;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Each factory wraps its input in a configurable reader; a later toJSON, toXML or toPojo call on
 * that reader picks the walker and sink that do the conversion.
 */
public class Serializers
{
    /**
     * The object must be non-null because ObjectReaderImpl starts from its getClass(); only keys
     * of classes that ClassAnalyzer reports as annotated are emitted, so an unannotated root gives
     * an empty object.
     */
    public static PojoReader fromPojo(Object object)
    {
        return new PojoReader(object);
    }

    /**
     * The text is parsed only when a toX method runs; it must hold one object or array with
     * nothing after it, otherwise IllegalArgumentException is thrown then.
     */
    public static JSONReader fromJSON(String json)
    {
        return new JSONReader(json);
    }

    /**
     * A document node with a single child is read through that child; any other node is read as
     * the root element itself.
     */
    public static XMLReader fromXML(AXml xml)
    {
        return new XMLReader(xml);
    }

    /**
     * Maps become objects, Collections become arrays and every other value a single property; map
     * keys must be Strings, since each key is passed on as a String name.
     */
    public static CollectionsReader fromCollectionsObject(Object object)
    {
        return new CollectionsReader(object);
    }

    /**
     * Holds settings shared by all four public readers. The self-referencing type parameter lets
     * each setter return the concrete reader, so calls chain, e.g.
     * fromJSON(s).setWriteNullValues(false).toJSON(true). The private constructor keeps subclasses
     * to this class's nested readers. The walker and sink built by a toX call read these fields
     * during that call, so a setter called later affects only later conversions.
     */
    public static class SerializersConfiguration<T extends SerializersConfiguration<T>>
    {
        /**
         * Read only by XmlReaderImpl, which uses it to decide whether property_name, is_multi and
         * is_array_group attributes are consulted.
         */
        protected boolean useAnnotations = true;
        /**
         * Used in both directions: JSONWriterImpl replaces ':' with it in names, and
         * JSONReaderImpl and CollectionsReaderImpl replace it back with ':'.
         */
        protected char namespaceSeparatorChar = '$';
        /**
         * Read by XmlReaderImpl, which then skips attributes whose names begin with xmlns:.
         */
        protected boolean noNamespaceDeclarations;
        /**
         * Read by JSONWriterImpl for object members only; null elements inside arrays are written
         * regardless.
         */
        protected boolean writeNullValues = true;
        /**
         * Read by CXmlWriterImpl when it decides whether a named array gets its own wrapper
         * element.
         */
        protected boolean xmlGroupArrays = false;

        private SerializersConfiguration()
        {
        }

        /**
         * Set if this reader should use {@link CsXmlAnnotation} to map names of XML elements to property
         * names and to find out when XML elements are arrays / array elements there.
         */
        public T setUseAnnotations(boolean use)
        {
            // With annotations off, XmlReaderImpl uses raw element names and never sees is_multi
            // or grouping marks, so elements turn into arrays through repeated sibling names.
            this.useAnnotations = use;
            return (T) this;
        }

        /**
         * Char to be used for replacing namespace separator ':' in JSON property names and JSON object names.
         * Default is '$'.
         */
        public T setNamespaceSeparatorChar(char namespaceSeparatorChar)
        {
            // Because readers turn every occurrence of this char into ':', a JSON name that
            // already contains it, such as a$b with the default, is read as a:b.
            this.namespaceSeparatorChar = namespaceSeparatorChar;
            return (T) this;
        }

        /**
         * Set if xmlns:* attributes should be omitted.
         */
        public T setNoNamespaceDeclarations(boolean b)
        {
            this.noNamespaceDeclarations = b;
            return (T) this;
        }

        /**
         * By default the method writes null values to the output.
         * If this flag is set to false, property values with null values are not written.
         */
        public T setWriteNullValues(boolean writeNullValues)
        {
            this.writeNullValues = writeNullValues;
            return (T) this;
        }

        /**
         * Always group underlying elements. Arrays will be separate elements in wrapper array grouping element.
         */
        public T setXmlGroupArrays(boolean xmlGroupArrays)
        {
            // Only CXmlWriterImpl reads this: with it set, a named array such as items gets its
            // own items element marked is_array_group, holding one items child per element instead
            // of repeating them directly under the parent.
            this.xmlGroupArrays = xmlGroupArrays;
            return (T) this;
        }
    }

    /**
     * Serializes a Java object: ObjectReaderImpl walks its annotated keys and feeds either
     * JSONWriterImpl or CXmlWriterImpl.
     */
    public static final class PojoReader extends SerializersConfiguration<PojoReader>
    {
        private final Object object;

        private PojoReader(Object object)
        {
            this.object = object;
        }

        public String toJSON()
        {
            StringBuilder sb = new StringBuilder();
            // Compact output: pretty stays false, so no newlines or indentation are written; the
            // returned StringBuilder is turned into the result string.
            return ObjectReaderImpl.to(this, JSONWriterImpl.write(this, sb)).read(object).toString();
        }

        /**
         * Pretty print with indentation and newlines.
         */
        public String toJSON(boolean pretty)
        {
            StringBuilder sb = new StringBuilder();
            JSONWriterImpl<StringBuilder> jsonWriter = new JSONWriterImpl<>(this, sb);
            jsonWriter.setPretty(pretty);
            return ObjectReaderImpl.to(this, jsonWriter).read(object).toString();
        }

        public AXml toXML()
        {
            // The root element is named with ClassAnalyzer's name for the object's class;
            // attribute keys become attributes and other scalar keys become child elements holding
            // a text node.
            return ObjectReaderImpl.to(this, new CXmlWriterImpl(this)).read(object);
        }
    }

    /**
     * Parses JSON text with JSONReaderImpl and feeds the chosen sink.
     */
    public static final class JSONReader extends SerializersConfiguration<JSONReader>
    {
        private final String json;

        private JSONReader(String json)
        {
            this.json = json;
        }

        /**
         * @param clazz Declaring PojoWriter class
         */
        public <T> T toPojo(Class<T> clazz)
        {
            return toPojo(clazz, null);
        }

        /**
         * @param clazz Declaring PojoWriter class
         * @param context context information for deserialization
         */
        public <T> T toPojo(Class<T> clazz, ClassAnalyzer.DeserializationContext context)
        {
            // readFromJson makes fields typed JsonString receive raw JSON: objects and arrays
            // under such a field are captured as text by JsonStringWriter, and a plain string
            // value is re-encoded as a JSON string.
            ObjectWriterImpl<T> objectWriter = ObjectWriterImpl.write(clazz, context);
            objectWriter.readFromJson = true;

            return JSONReaderImpl.to(this, objectWriter).read(json);
        }

        public AXml toXML()
        {
            // Example: {"a":{"b":1,"c":[1,2]}} becomes an _object_ root holding an a element with
            // attribute b set to 1 and two c children holding 1 and 2, because named scalars
            // outside arrays become attributes and array values become children named after the
            // array.
            return JSONReaderImpl.to(this, new CXmlWriterImpl(this)).read(json);
        }

        /**
         * Pretty print with indentation and newlines.
         */
        public String toJSON(boolean pretty)
        {
            StringBuilder sb = new StringBuilder();
            JSONWriterImpl<StringBuilder> jsonWriter = new JSONWriterImpl<>(this, sb);
            jsonWriter.setPretty(pretty);
            // Reformats JSON by a round trip through events: the reader turns the separator char
            // into ':' and $t into text(), and the writer reverses both, so with the default a
            // name like ns$id comes out unchanged.
            return JSONReaderImpl.to(this, jsonWriter).read(json).toString();
        }
    }

    /**
     * Converts an AXml tree with XmlReaderImpl.
     */
    public static final class XMLReader extends SerializersConfiguration<XMLReader>
    {
        private final AXml xml;

        private XMLReader(AXml xml)
        {
            this.xml = xml;
        }

        public <T> T toPojo(Class<T> clazz)
        {
            // readFromJson stays false here, so buildObject does not route objects under
            // JsonString fields into a JsonStringWriter.
            XmlReaderImpl<T> reader = XmlReaderImpl.to(this, ObjectWriterImpl.write(clazz));
            return reader.read(xml);
        }

        public String toJSON()
        {
            return toJSON(false);
        }

        public String toJSON(boolean pretty)
        {
            StringBuilder sb = new StringBuilder();
            JSONWriterImpl<StringBuilder> jsonWriter = new JSONWriterImpl<>(this, sb);
            jsonWriter.setPretty(pretty);
            XmlReaderImpl<StringBuilder> reader = XmlReaderImpl.to(this, jsonWriter);
            // In JSON mode a text-only element, or one carrying a datatype annotation, is emitted
            // as one typed property instead of an object holding a text() member.
            reader.isForJson = true;
            return reader.read(xml).toString();
        }
    }

    /**
     * Converts an in-memory tree of Maps, Collections and scalar values with
     * CollectionsReaderImpl.
     */
    public static final class CollectionsReader extends SerializersConfiguration<CollectionsReader>
    {
        private final Object object;

        private CollectionsReader(Object object)
        {
            this.object = object;
        }

        /**
         * @param clazz Declaring PojoWriter class
         */
        public <T> T toPojo(Class<T> clazz)
        {
            return toPojo(clazz, null);
        }

        /**
         * @param clazz Declaring PojoWriter class
         * @param context context information for deserialization
         */
        public <T> T toPojo(Class<T> clazz, ClassAnalyzer.DeserializationContext context)
        {
            ObjectWriterImpl<T> objectWriter = ObjectWriterImpl.write(clazz, context);
            // Set as for JSON input, since CollectionsReaderImpl emits the same event shapes as
            // JSONReaderImpl: named objects for maps and named arrays whose elements carry the
            // array's name.
            objectWriter.readFromJson = true;

            return CollectionsReaderImpl.to(this, objectWriter).read(object);
        }

        public AXml toXML()
        {
            // Example: a map {k=[1,2]} gives an _object_ root with two k children holding 1 and 2,
            // as map keys become property names and array values become children.
            return CollectionsReaderImpl.to(this, new CXmlWriterImpl(this)).read(object);
        }

        /**
         * Pretty print with indentation and newlines.
         */
        public String toJSON(boolean pretty)
        {
            StringBuilder sb = new StringBuilder();
            JSONWriterImpl<StringBuilder> jsonWriter = new JSONWriterImpl<>(this, sb);
            jsonWriter.setPretty(pretty);
            return CollectionsReaderImpl.to(this, jsonWriter).read(object).toString();
        }
    }

    /**
     * Builds a CXml tree from events. currNode is where the next child or attribute goes; level
     * counts open structures, and the two stacks record every open object or array, including
     * named arrays that create no element, so property() can tell whether it runs inside an array.
     */
    private static final class CXmlWriterImpl implements ObjectEventReader<CXml>
    {
        private int level;
        private CXml root;
        private CXml currNode;
        /**
         * Copy of xmlGroupArrays taken at construction.
         */
        private boolean group;

        private Deque<OBJECT_TYPE> typeStack = new ArrayDeque<>();
        private Deque<String> nameStack = new ArrayDeque<>();

        public CXmlWriterImpl(SerializersConfiguration configuration)
        {
            this.group = configuration.xmlGroupArrays;
        }

        @Override
        public CXml get()
        {
            return root;
        }

        @Override
        public boolean isDone()
        {
            return level <= 0;
        }

        @Override
        public void startObject(String name) throws IOException
        {
            // Both stacks are pushed before the early return below, so the matching endObject can
            // pop them in every case.
            typeStack.push(OBJECT_TYPE.OBJECT);
            nameStack.push(name != null ? name : "");

            if (level == 0 && currNode != null)
            {
                level++;
                return;
            }

            // An element needs a name, so the unnamed root object of JSON input, or an object
            // inside an unnamed array, becomes an _object_ element.
            if (name == null || name.length() == 0)
            {
                name = "_object_";
            }

            CXml node = new CXml(name);
            // The first element created becomes the root returned by get(); later ones are
            // appended under the current node.
            if (root == null)
            {
                root = node;
            }
            else
            {
                currNode.appendChild(node);
            }
            currNode = node;
            level++;
        }

        @Override
        public void endObject(String name) throws IOException
        {
            typeStack.pop();
            nameStack.pop();
            // Moving back to the parent element makes later siblings append to the enclosing
            // structure.
            currNode = currNode.getParentNode();
            level--;
        }

        @Override
        public void startArray(String name) throws IOException
        {
            // Peeked before this array is pushed, so they describe the enclosing structure; on an
            // empty stack lastType is null and the && below stops before lastName is used.
            OBJECT_TYPE lastType = typeStack.peek();
            String lastName = nameStack.peek();
            typeStack.push(OBJECT_TYPE.ARRAY);
            nameStack.push(name != null ? name : "");

            if (level == 0 && currNode != null)
            {
                level++;
                return;
            }

            boolean array = false;
            if (name == null || name.length() == 0)
            {
                // in this case use the last name of the last node
                name = lastType == OBJECT_TYPE.ARRAY && !lastName.isEmpty() ? lastName : "_array_";
                // Example: JSON {"m":[[1,2]]} sends startArray("m"), which creates no element,
                // then startArray(null) for the inner array; the enclosing entry is a named array,
                // so an m element is created and the values inside become _value_ children of it.
                array = true;
            }

            // An element is opened only for unnamed arrays or when grouping is on; endArray pops
            // under the same test, so both conditions must stay in step.
            if (array || group)
            {
                CXml node = new CXml(name);
                if (root == null)
                {
                    root = node;
                }
                else
                {
                    currNode.appendChild(node);
                }
                currNode = node;
                level++;
            }
            // Named arrays under grouping get the is_array_group mark so XmlReaderImpl reads the
            // wrapper back as an array; unnamed arrays go without it.
            if (!array && group)
            {
                // Write special attribute for _array_group (no name)
                currNode.setAttr(CsXmlAnnotation.is_array_group.getName(), true);
            }
        }

        @Override
        public void endArray(String name) throws IOException
        {
            typeStack.pop();
            nameStack.pop();
            // A named array without grouping opened no element, so nothing is popped for it.
            if (name == null || name.length() == 0 || group)
            {
                currNode = currNode.getParentNode();
                level--;
            }
        }

        @Override
        public void property(String name, Object value) throws IOException
        {
            // Unnamed values, such as elements of an unnamed array, each become a _value_ child
            // holding the value as text.
            if (name == null)
            {
                name = "_value_";
                AXml node = currNode.appendNewChild(name);
                node.setTextValue(value);
            }
            else if (typeStack.peek() == OBJECT_TYPE.ARRAY)
            {
                // Inside a named array every value becomes its own child element named after the
                // array, so [1,2] under c gives two c children.
                AXml node = currNode.appendNewChild(name);
                node.setTextValue(value);
            }
            else if (name.equals("text()"))
            {
                // An XML value replaces the current element itself: the copy takes the current
                // element's name, the root reference follows if the root was replaced, and later
                // events go to the copy.
                if (value instanceof AXml)
                {
                    CXml xmlValue = (CXml) ((AXml) value).cloneMutableDeep();
                    xmlValue.setNodeName(currNode.getNodeName());
                    currNode.replace(xmlValue);
                    if (currNode == root)
                        root = xmlValue;
                    currNode = xmlValue;
                }
                else
                {
                    // Other text() values are appended as a text node, so several text() calls add
                    // several text nodes.
                    currNode.appendChild(CXml.createTextNode(value));
                }

            }
            else
            {
                // Any other named value outside an array becomes an attribute of the current
                // element, not a child.
                currNode.setAttr(name, value);
            }
        }
    }

    /**
     * Tells read2 whether a node is read as an array element or as an object member, and tags the
     * entries on CXmlWriterImpl's type stack.
     */
    private enum OBJECT_TYPE
    {
        ARRAY, OBJECT;
    }

    /**
     * Walks an AXml tree and emits events: elements become objects, attributes become properties
     * and text or CDATA children become text() properties. Same-name element siblings, or elements
     * marked is_multi, are gathered into one array, and an element marked is_array_group becomes
     * an array of its child elements. ObjectReaderImpl also creates one per XML-valued key to
     * inline it into its own output.
     */
    private static final class XmlReaderImpl<T>
    {
        private SerializersConfiguration configuration;
        ObjectEventReader<T> eventReader;
        /**
         * When true every element child is treated as an array start, whatever its annotations
         * say.
         */
        boolean groupChildren;
        /**
         * Set by XMLReader.toJSON and by ObjectReaderImpl for target_format json; enables the
         * typed-property shortcut in read2.
         */
        boolean isForJson;
        private boolean noNamespaceDeclarations;

        private XmlReaderImpl(SerializersConfiguration configuration, ObjectEventReader<T> eventReader)
        {
            this.configuration = configuration;
            this.eventReader = eventReader;
            this.noNamespaceDeclarations = configuration.noNamespaceDeclarations;
        }

        public static <T> XmlReaderImpl<T> to(SerializersConfiguration configuration, ObjectEventReader<T> eventReader)
        {
            return new XmlReaderImpl<>(configuration, eventReader);
        }

        public T read(AXml xml)
        {
            return read(xml, null);
        }

        /**
         * Read XML into pojo.
         *
         * @param xml
         *            data.
         * @param valueNodePropertyName
         *            Optional property name that will be used for elements that have a direct text value, no
         *            attributes and no child nodes.
         */
        public T read(AXml xml, String valueNodePropertyName)
        {
            try
            {
                // A document node with exactly one child is read through that child. If that
                // child is a grouping node, the array start is unnamed.
                if (xml.getNodeType() == Node.DOCUMENT_NODE && xml.countChildNodes() == 1)
                {
                    read2(xml.getFirstChild(), OBJECT_TYPE.OBJECT, true, null); // root of a parsed XML is a document
                }
                else
                {
                    // Only this branch passes valueNodePropertyName on; a document with one child
                    // is read without it.
                    read2(xml, OBJECT_TYPE.OBJECT, false, valueNodePropertyName);
                }
                return eventReader.get();
            }
            catch (RuntimeException e)
            {
                // Runtime exceptions pass through unchanged; checked ones, such as IOException
                // from the sink, are wrapped so read declares none.
                throw e;
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(e);
            }
        }

        private void read2(AXml xml, OBJECT_TYPE objectType) throws Exception
        {
            read2(xml, objectType, false, null);
        }

        private void read2(AXml xml, OBJECT_TYPE objectType, boolean useDirectArrayStart, String valueNodePropertyName) throws Exception
        {
            // Created lazily; bit i marks the i-th child node, counting text nodes too, as already
            // read as part of an array, so the child loop skips it.
            BitSet seen = null;

            String name = getPropertyNameOfNode(xml);

            if (isArrayGroupingNode(xml))
            {
                // A document's single grouping root starts an unnamed array: given a name at level
                // 0, JSONWriterImpl would write that name before the opening bracket. endArray
                // below still receives the name.
                if(useDirectArrayStart)
                    eventReader.startArray(null);
                else
                    eventReader.startArray(name);

                // Only element children are read, each as an array element; the wrapper's
                // attributes and text are not emitted.
                for (AXml child = xml.getFirstChildElement(); child != null; child = child.getNextSiblingElement())
                {
                    read2(child, OBJECT_TYPE.ARRAY);
                }
                eventReader.endArray(name);
                return;
            }

            if (isForJson)
            {
                String dataType = xml.getAttr(CsXmlAnnotation.datatype.getName());
                // Example: an n element with datatype number and text 42 yields property n with
                // the Long 42, or an unnamed property inside an array; a text-only element with no
                // real attributes yields its text as a string, while blank text without datatype
                // falls through to the object path.
                if (dataType != null || !hasAttributes(xml) && xml.getFirstChild() != null && xml.getFirstChildElement() == null)
                {
                    String textValue = xml.getTextValue();
                    if (dataType != null || textValue != null && !textValue.trim().isEmpty())
                    {
                        Object value = textValue;
                        if (dataType != null)
                        {
                            value = castValue(textValue, dataType);
                        }

                        if (objectType == OBJECT_TYPE.ARRAY) {
                            eventReader.property(null, value);
                        } else {
                            eventReader.property(getPropertyNameOfNode(xml), value);
                        }
                        return;
                    }
                }
            }

            if (valueNodePropertyName != null) {
                // Used when ObjectReaderImpl passes an XML-valued key: an element with a non-null
                // node value, no children and no real attributes becomes one property named by the
                // caller rather than an object.
                Object value = xml.getNodeValueObject();
                if (value != null && xml.getFirstChild() == null && !hasAttributes(xml)) {
                    String dataType = xml.getAttr(CsXmlAnnotation.datatype.getName());
                    if (dataType != null) {
                        value = castValue(value.toString(), dataType);
                    }

                    eventReader.property(valueNodePropertyName, value);
                    return;
                }
            }

            eventReader.startObject(name);

            // Attributes precede children in the event stream. Annotation attributes are emitted
            // too; JSONWriterImpl drops names with the evtator:_annotation. prefix.
            for(Node attr : xml.getAttributes())
            {
                if(noNamespaceDeclarations && attr.getNodeName().startsWith("xmlns:")) //$NON-NLS-1$
                    continue;

                eventReader.property(attr.getNodeName(), attr.getNodeValueObject());
            }

            // idx counts every child node, as nextSiblingElement does, so indexes stored in seen
            // line up with this loop.
            int idx = 0;
            for (AXml child = xml.getFirstChild(); child != null; child = child.getNextSibling())
            {
                if (seen != null && seen.get(idx))
                {
                    idx++;
                    continue;
                }

                int type = child.getNodeType();
                if (type == Node.ELEMENT_NODE)
                {
                    // null means no annotation, so repeated names decide; true forces an array
                    // even for a lone element; false makes the element an object member even when
                    // siblings share its name, each such sibling being read on its own.
                    Boolean isArray = isArrayNode(child);
                    if (isArray == null || isArray) {
                        // One-element array used as an in/out index: it goes in as this child's
                        // index and comes back as the index of the next same-name sibling, or -1
                        // when there is none.
                        int[] siblingIndex = { idx };
                        AXml child2 = nextSiblingElement(child, siblingIndex);

                        // Siblings with the same name are collected into one array
                        if (isArray != null || child2 != null) {
                            if (seen == null)
                            {
                                seen = new BitSet();
                            }

                            String childName = child.getNodeName();
                            String arrayPropertyName = getPropertyNameOfNode(child);
                            eventReader.startArray(arrayPropertyName);

                            read2(child, OBJECT_TYPE.ARRAY);
                            int idx2 = siblingIndex[0];
                            // Example: children a, text, b, a at indexes 0 to 3: the first a finds
                            // the second at 3, both are read into one array and bit 3 is set, then
                            // text and b are handled in turn and index 3 is skipped.
                            for (; child2 != null; child2 = child2.getNextSibling())
                            {
                                if (child2.getNodeType() == Node.ELEMENT_NODE && child2.getNodeName().equals(childName))
                                {
                                    read2(child2, OBJECT_TYPE.ARRAY);
                                    seen.set(idx2);
                                }
                                idx2++;
                            }
                            eventReader.endArray(arrayPropertyName);
                        } else {
                            // A lone unannotated element is an ordinary object member.
                            read2(child, OBJECT_TYPE.OBJECT);
                        }
                    } else {
                        read2(child, OBJECT_TYPE.OBJECT);
                    }
                }
                else if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
                {
                    // Text and CDATA children are passed on as text() properties.
                    eventReader.property("text()", child.getNodeValueObject());
                }

                idx++;
            }
            eventReader.endObject(name);
        }

        private static Object castValue(String textValue, String dataType)
        {
            if ("null".equals(dataType)) { //$NON-NLS-1$
                return null;
            } else if (textValue == null) {
                return textValue;
            } else if ("number".equals(dataType)) { //$NON-NLS-1$
                if (textValue.indexOf('.') < 0 && textValue.indexOf('e') < 0) {
                    return TypeConversion.toLong(textValue);
                } else {
                    return TypeConversion.toDouble(textValue);
                }
            } else if ("boolean".equals(dataType)) { //$NON-NLS-1$
                return TypeConversion.toBoolean(textValue, false);
            } else if ("string".equals(dataType)) { //$NON-NLS-1$
                return textValue;
            } else if ("json".equals(dataType)) { //$NON-NLS-1$
                return new BJson(textValue);
            } else {
                throw new IllegalArgumentException("Unknown datatype in annotation: " + dataType); //$NON-NLS-1$
            }
        }

        /**
         * Counts only attributes outside the evtator:_annotation. prefix, so an element that
         * carries only annotations counts as having none.
         */
        private static boolean hasAttributes(AXml xml)
        {
            for(Node attr : xml.getAttributes())
            {
                if(!attr.getNodeName().startsWith("evtator:_annotation."))
                    return true;
            }

            return false;
        }

        /**
         * Returns the next sibling element with the same name, stepping over every sibling node in
         * between and advancing the index for each.
         */
        private static AXml nextSiblingElement(AXml node, int[] siblingIndex)
        {
            String nodeName = node.getNodeName();
            node = node.getNextSibling();

            int idx = siblingIndex[0] + 1;
            while (node != null)
            {
                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(nodeName))
                {
                    siblingIndex[0] = idx;
                    return node;
                }
                node = node.getNextSibling();
                idx++;
            }

            siblingIndex[0] = -1;
            return null;
        }
        /**
         * Returns a three-way answer: true or false when an is_multi attribute is present under
         * its namespaced or plain name, null when absent or when annotations are off.
         */
        protected Boolean isArrayNode(AXml child)
        {
            if(groupChildren)
                return true;

            Boolean b;
            if(configuration.useAnnotations)
            {
                b = child.getAttrBoolean(CsXmlAnnotation.is_multi.getName());
                if(b == null)
                    b = child.getAttrBoolean(CsXmlAnnotation.is_multi.getNoNamespaceName());
            }
            else
            {
                b = null;
            }
            return b;
        }

        /**
         * The property_name attribute, checked under its namespaced then plain name, overrides the
         * element name; without annotations the element name is used as is.
         */
        protected String getPropertyNameOfNode(AXml node)
        {
            if(!configuration.useAnnotations)
                return node.getNodeName();

            String name = node.getAttr(CsXmlAnnotation.property_name.getName());
            if(name == null)
                name = node.getAttr(CsXmlAnnotation.property_name.getNoNamespaceName(), node.getNodeName());
            return name;
        }
        /**
         * True only when annotations are on and an is_array_group attribute reads as true; an
         * absent attribute counts as false.
         */
        protected boolean isArrayGroupingNode(AXml child)
        {
            Boolean b;
            if(configuration.useAnnotations)
            {
                b = child.getAttrBoolean(CsXmlAnnotation.is_array_group.getName());
                if(b == null)
                    b = child.getAttrBoolean(CsXmlAnnotation.is_array_group.getNoNamespaceName());
            }
            else
            {
                b = null;
            }
            return b != null ? b : false;
        }
    }

    /**
     * Writes JSON text to an Appendable as events arrive. Level 0 is outside the root; isFirst and
     * isInArray hold, per level, whether a comma is still due and whether names must be left out.
     */
    private static final class JSONWriterImpl<T extends Appendable> implements ObjectEventReader<T>
    {
        /**
         * One indent unit, written level times after each newline when pretty is on.
         */
        private String indent = "  "; //$NON-NLS-1$
        private boolean pretty = false;

        private boolean writeNullValues;
        private T out;
        private int level;

        /**
         * Indexed by nesting level; increaseLevel grows both by 20 when level reaches their
         * length, so depth is not capped.
         */
        private boolean[] isInArray = new boolean[20];
        private boolean[] isFirst = new boolean[20];

        private char namespaceSeparatorChar = '$';

        JSONWriterImpl(SerializersConfiguration configuration, T out)
        {
            this.out = out;
            // Level 0 starts as first so the root value gets no leading comma.
            isFirst[0] = true;

            namespaceSeparatorChar = configuration.namespaceSeparatorChar;
            writeNullValues = configuration.writeNullValues;
        }

        public static <T extends Appendable> JSONWriterImpl<T> write(SerializersConfiguration configuration, T out)
        {
            return new JSONWriterImpl<>(configuration, out);
        }

        public void setPretty(boolean pretty)
        {
            this.pretty = pretty;
        }

        @Override
        public T get()
        {
            return out;
        }

        @Override
        public boolean isDone()
        {
            return level <= 0;
        }

        @Override
        public void startObject(String name) throws IOException
        {
            // Comma only between siblings: first() is true for the first structure or value at
            // this level.
            if( ! first())
                out.append(", "); //$NON-NLS-1$

            if (level > 0) {
                indent();
            }

            // Only members of an object carry names; the root and array elements are written bare,
            // so a name passed there is ignored. An unnamed object directly inside an object
            // cannot be written and throws.
            if (level > 0 && !isInArray()) {
                if (name == null || name.length() == 0)
                {
                    throw new IllegalArgumentException("Attempt to write a JSON object with empty name (only allowed on root node or within array)"); //$NON-NLS-1$
                }

                // Example with the default separator: ns:item is written as ns$item.
                name = name.replace(':', namespaceSeparatorChar);

                writeString(out, name);

                out.append(": "); //$NON-NLS-1$
            }

            out.append('{');
            increaseLevel();
        }

        @Override
        public void endObject(String name) throws IOException
        {
            // Level drops before indent so the closing brace lines up with the line that opened
            // the object.
            decreaseLevel();
            indent();
            out.append('}');
        }

        @Override
        public void startArray(String name) throws IOException {

            if( ! first())
                out.append(", "); //$NON-NLS-1$

            if (level > 0) {
                indent();
            }

            // Unnamed arrays are allowed only at the root or inside another array; a name given
            // inside an array is ignored, as walkers such as CollectionsReaderImpl pass the
            // enclosing array's name there.
            if (name == null || name.length() == 0) {

                if (level > 0 && !isInArray()) {
                    throw new IllegalArgumentException("Attempt to write a JSON array with empty name (only allowed on root node or within array)"); //$NON-NLS-1$
                }
            }
            else if (!isInArray())
            {
                name = name.replace(':', namespaceSeparatorChar);

                writeString(out, name);

                out.append(": "); //$NON-NLS-1$
            }
            out.append('[');
            increaseLevel();
            // Set after increaseLevel, so it marks the new level: values written inside are bare
            // and unnamed.
            setInArray(true);
        }

        @Override
        public void endArray(String name) throws IOException {

            decreaseLevel();
            indent();
            out.append(']');
        }

        @Override
        public void property(String name, Object value) throws IOException
        {
            // Annotation attributes coming from XML are never written to JSON.
            if (name != null && name.startsWith("evtator:_annotation.")) {
                return;
            }

            if(isInArray())
            {
                // Array elements ignore the name, and nulls are written even when writeNullValues
                // is false.
                writePrimitiveValue(value);
            }
            else
            {
                assert name != null;

                // Checked before first() so a skipped null does not use up the level's first flag
                // and no stray comma appears.
                if(value == null && !writeNullValues)
                    return;

                if( ! first())
                    out.append(", "); //$NON-NLS-1$

                if(name.equals("text()"))
                {
                    // text() is written as $t, which JSONReaderImpl maps back to text().
                    writeAttr("$t", value);
                }
                else
                {
                    name = name.replace(':', namespaceSeparatorChar);
                    writeAttr(name, value);
                }
            }
        }

        /**
         * Writes one name: value member. JsonString values are appended verbatim from toString, as
         * they already hold JSON text; other objects fall back to a JSON string of toString.
         */
        private void writeAttr(String name, Object value) throws IOException
        {
            indent();

            writeString(out, name);

            out.append(": "); //$NON-NLS-1$

            if(value == null)
            {
                out.append("null"); //$NON-NLS-1$
            }
            else if(value instanceof Boolean)
            {
                if((Boolean)value)
                    out.append("true"); //$NON-NLS-1$
                else
                    out.append("false"); //$NON-NLS-1$
            }
            else if(value instanceof Number)
            {
                out.append(value.toString());
            }
            else if(value instanceof JsonString)
            {
                // otherwise writes it as string
                out.append(value.toString());
            }
            else
            {
                writeString(out, value.toString());
            }
        }

        /**
         * Array counterpart of writeAttr without name or indent; it has no JsonString case, so
         * such values are encoded as strings from toString.
         */
        private void writePrimitiveValue(Object value) throws IOException
        {
            if( ! first())
                out.append(", "); //$NON-NLS-1$

            if(value == null)
            {
                out.append("null"); //$NON-NLS-1$
            }
            else if(value instanceof Boolean)
            {
                if((Boolean)value)
                    out.append("true"); //$NON-NLS-1$
                else
                    out.append("false"); //$NON-NLS-1$
            }
            else if(value instanceof Number)
            {
                out.append(value.toString());
            }
            else
            {
                writeString(out, value.toString());
            }
        }

        /**
         * Example with pretty on: {"c":[1,2]} is written as {, newline, two spaces, "c": [1, 2,
         * newline, two spaces, ], newline, }, since array values are written without indent and
         * only the closing bracket starts a new line.
         */
        private void indent() throws IOException
        {
            if (pretty) {
                out.append('\n');
                for (int i = 0; i < level; ++i) {
                    out.append(indent);
                }
            }
        }
        /**
         * Each new level starts as first and not in an array; startArray flips the flag
         * afterwards.
         */
        private void increaseLevel()
        {
            level++;
            if(level >= isFirst.length)
            {
                isFirst = Arrays.copyOf(isFirst, isFirst.length + 20);
                isInArray = Arrays.copyOf(isInArray, isInArray.length + 20);
            }

            isFirst[level] = true;
            isInArray[level] = false;
        }
        private void decreaseLevel()
        {
            // Going below 0 means more end events than starts, which throws.
            level--;
            if(level < 0)
                throw new IllegalArgumentException("level < 0"); //$NON-NLS-1$
        }
        /**
         * Read-and-clear: true only on the first call at a level, so a comma precedes every
         * sibling but the first.
         */
        private boolean first()
        {
            boolean first = isFirst[level];
            isFirst[level] = false;
            return first;
        }
        private void setInArray(boolean inArray)
        {
            isInArray[level] = inArray;
        }
        private boolean isInArray()
        {
            return isInArray[level];
        }
        private static void writeString(Appendable out, String s) throws IOException
        {
            // A null string is written as an empty JSON string.
            if( s == null )
                s = ""; //$NON-NLS-1$
            JSONUtil.encodeJsonString(out, s);
        }
    }

    /**
     * Recursive-descent parser over JSONLexer tokens that emits events in document order. It
     * restores ':' in names from the separator char and maps $t back to text(), reversing
     * JSONWriterImpl.
     */
    private static final class JSONReaderImpl<T>
    {
        /**
         * Replaced on each read call, so one instance must not parse two inputs at the same time.
         */
        public JSONLexer lexer;

        private char namespaceSeparatorChar = '$';
        ObjectEventReader<T> eventReader;

        public JSONReaderImpl(SerializersConfiguration configuration, ObjectEventReader<T> eventReader)
        {
            this.eventReader = eventReader;
            this.namespaceSeparatorChar = configuration.namespaceSeparatorChar;
        }

        public static <T> JSONReaderImpl<T> to(SerializersConfiguration configuration, ObjectEventReader<T> eventReader)
        {
            return new JSONReaderImpl<>(configuration, eventReader);
        }

        public T read(String s)
        {
            return read(new StringReader(s));
        }

        /**
         * Checked exceptions from the lexer or sink are wrapped in IllegalArgumentException;
         * runtime ones pass through.
         */
        public T read(Reader r)
        {
            try
            {
                lexer = new JSONLexer(r);
                exprText();
                return eventReader.get();
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * The top level must be an object or an array followed by the END token; the top structure
         * reaches the sink with no name.
         */
        private void exprText() throws Exception
        {
            JSONLexer.Token token = lexer.peekToken();
            if (token == JSONLexer.Token.BEGIN_OBJECT)
            {
                exprObject(null, false);
            }
            else if (token == JSONLexer.Token.BEGIN_ARRAY)
            {
                exprArray(null);
            }
            else
            {
                throw new IllegalArgumentException("object or array expected, got: " + token); //$NON-NLS-1$
            }
            if (lexer.peekToken() != JSONLexer.Token.END)
            {
                throw new IllegalArgumentException("unexpected text after end, got: " + lexer.peekToken()); //$NON-NLS-1$
            }
            lexer.getToken(); // drop END
        }

        private void exprObject(String name, boolean inArray) throws Exception
        {
            // An empty object {} still sends startObject and endObject, with nothing between.
            lexer.getToken(); // drop BEGIN_OBJECT
            eventReader.startObject(name);
            if (lexer.peekToken() == JSONLexer.Token.END_OBJECT)
            {
                // do nothing
            }
            else
            {
                exprMember();
                // Members are separated by VALUE_SEPARATOR; any other token after a member must be
                // END_OBJECT, otherwise the object is reported as unterminated.
                while (lexer.peekToken() == JSONLexer.Token.VALUE_SEPARATOR) {
                    lexer.getToken(); // drop VALUE_SEPARATOR
                    exprMember();
                }
                if (lexer.peekToken() != JSONLexer.Token.END_OBJECT)
                {
                    throw new IllegalArgumentException("unterminated object, got: " + lexer.peekToken());
                }
            }
            lexer.getToken(); // drop END_OBJECT
            eventReader.endObject(name);
        }

        /**
         * Every element is read with the array's own name, so sinks that do not track arrays can
         * route elements by name. Example: {"c":[1,2]} gives startArray c, property c 1, property
         * c 2, endArray c.
         */
        private void exprArray(String name) throws Exception
        {
            lexer.getToken(); // drop BEGIN_ARRAY
            eventReader.startArray(name);
            if (lexer.peekToken() == JSONLexer.Token.END_ARRAY)
            {
                // do nothing
            }
            else
            {
                exprValue(name, true);
                while (lexer.peekToken() == JSONLexer.Token.VALUE_SEPARATOR)
                {
                    lexer.getToken(); // drop VALUE_SEPARATOR
                    exprValue(name, true);
                }
                if (lexer.peekToken() != JSONLexer.Token.END_ARRAY)
                {
                    throw new IllegalArgumentException("unterminated array, got: " + lexer.peekToken());
                }
            }
            lexer.getToken(); // drop END_ARRAY
            eventReader.endArray(name);
        }

        private void exprMember() throws Exception
        {
            String name;
            if (lexer.peekToken() == JSONLexer.Token.STRING)
            {
                // The member name is the text of the STRING token, which must be followed by a
                // name separator.
                name = lexer.getToken();
                if (lexer.peekToken() != JSONLexer.Token.NAME_SEPARATOR)
                {
                    throw new IllegalArgumentException("name separator expected");
                }
                lexer.getToken(); // drop NAME_SEPARATOR
            }
            else
            {
                throw new IllegalArgumentException("name expected");
            }
            exprValue(name, false);
        }

        /**
         * inArray is true for array elements: a nested array there is started without a name,
         * while objects and scalars keep the array's name.
         */
        private void exprValue(String name, boolean inArray) throws Exception
        {
            JSONLexer.Token token = lexer.peekToken();
            if (token == JSONLexer.Token.BEGIN_OBJECT)
            {
                // Every occurrence of the separator char is turned back into ':', e.g. ns$a
                // becomes ns:a with the default.
                if(name != null)
                    name = name.replace(namespaceSeparatorChar, ':');

                exprObject(name, inArray);
            }
            else if (token == JSONLexer.Token.BEGIN_ARRAY)
            {
                if(name != null)
                    name = name.replace(namespaceSeparatorChar, ':');

                if (inArray)
                {
                    exprArray(null);
                }
                else
                {
                    exprArray(name);
                }
            }
            else
            {
                String value = lexer.getToken();
                if(name != null)
                {
                    // Exactly $t maps to text(), and only for scalar values; an object or array
                    // named $t just gets the separator replacement.
                    if("$t".equals(name)) {
                        name = "text()";
                    }
                    else {
                        name = name.replace(namespaceSeparatorChar, ':');
                    }
                }

                // Scalar tokens become Java values; LONG and DOUBLE texts go through
                // Long.parseLong and Double.parseDouble, so a LONG text outside the long range
                // throws NumberFormatException, which read passes on.
                switch (token)
                {
                case NULL:
                    eventReader.property(name, null);
                    break;
                case FALSE:
                    eventReader.property(name, Boolean.FALSE);
                    break;
                case TRUE:
                    eventReader.property(name, Boolean.TRUE);
                    break;
                case STRING:
                    eventReader.property(name, value);
                    break;
                case LONG:
                    eventReader.property(name, Long.parseLong(value));
                    break;
                case DOUBLE:
                    eventReader.property(name, Double.parseDouble(value));
                    break;

                default:
                    throw new IllegalArgumentException("unexpected token: " + token);
                }
            }
        }
    }

    /**
     * Walks nested Maps and Collections as if they were parsed JSON, emitting the event shapes
     * JSONReaderImpl would.
     */
    private static final class CollectionsReaderImpl<T>
    {
        private final ObjectEventReader<T> eventReader;
        private final char namespaceSeparatorChar;

        public CollectionsReaderImpl(SerializersConfiguration configuration, ObjectEventReader<T> eventReader) {
            this.eventReader = eventReader;
            this.namespaceSeparatorChar = configuration.namespaceSeparatorChar;
        }

        public static <T> CollectionsReaderImpl<T> to(SerializersConfiguration configuration, ObjectEventReader<T> eventReader) {
            return new CollectionsReaderImpl<>(configuration, eventReader);
        }

        /**
         * A root that is neither Map nor Collection, null included, yields one unnamed property.
         */
        public T read(Object object) {
            try {
                read2(null, object);
                return eventReader.get();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        private void read2(String propertyName, Object object) throws IOException {
            if(propertyName != null) {
                // Reverses the writer's separator replacement: the separator becomes ':', so
                // "ns$item" becomes "ns:item".
                propertyName = propertyName.replace(namespaceSeparatorChar, ':');
            }

            // Maps are tested before Collections; anything else, including null, is a scalar.
            if (object instanceof Map<?,?>) {
                readMap(propertyName, (Map) object);
            } else if (object instanceof Collection<?>) {
                readArray(propertyName, (Collection<?>) object);
            } else {
                readValue(propertyName, object);
            }
        }

        private void readValue(String propertyName, Object value) throws IOException {
            eventReader.property(propertyName, value);
        }

        /**
         * Elements get the array's name, nested Collections included, so {m=[[1]]} starts two
         * arrays both named m, whereas JSONReaderImpl starts the inner one unnamed.
         */
        private void readArray(String propertyName, Collection<?> array) throws IOException {
            eventReader.startArray(propertyName);
            for (Object entry : array) {
                read2(propertyName, entry);
            }
            eventReader.endArray(propertyName);
        }

        /**
         * Members are emitted in the map's entrySet order.
         */
        private void readMap(String propertyName, Map<String, ?> map) throws IOException {
            eventReader.startObject(propertyName);
            for (Entry<String, ?> entry : map.entrySet()) {
                read2(entry.getKey(), entry.getValue());
            }
            eventReader.endObject(propertyName);
        }
    }

    /**
     * Walks an annotated object graph with ClassAnalyzer metadata and emits events; XML-valued
     * keys are spliced in through an XmlReaderImpl on the same sink.
     */
    private static final class ObjectReaderImpl<T>
    {
        SerializersConfiguration configuration;
        ObjectEventReader<T> eventReader;

        private ObjectReaderImpl(SerializersConfiguration configuration, ObjectEventReader<T> eventReader)
        {
            this.configuration = configuration;
            this.eventReader = eventReader;
        }

        public static <T> ObjectReaderImpl<T> to(SerializersConfiguration configuration, ObjectEventReader<T> eventReader)
        {
            return new ObjectReaderImpl<>(configuration, eventReader);
        }

        public T read(Object o)
        {
            // o must be non-null, as its runtime class selects the metadata.
            return read(o.getClass(), o);
        }

        public T read(Class<?> c, Object o)
        {
            try
            {

                ClassInfo classInfo = ClassAnalyzer.getClassInfo(c);
                // The root object is named by its ClassInfo; JSONWriterImpl ignores a root object
                // name while CXmlWriterImpl uses it for the root element.
                read(classInfo.getName(), classInfo, o);
                return eventReader.get();
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(e);
            }
        }

        private void read(String name, ClassInfo classInfo, Object o) throws Exception
        {
            // A null object emits no events, so null nested objects are left out rather than
            // written as null.
            if (o != null)
            {
                eventReader.startObject(name);
                readFields(classInfo, o);
                eventReader.endObject(name);
            }
        }

        private void readFields(ClassInfo<?> classInfo, Object o) throws Exception
        {
            // Only classes ClassAnalyzer reports as annotated have keys emitted. Two passes over
            // the same keys put every attribute key before any nested structure of the object.
            if (o != null && classInfo != null && classInfo.hasAnnotations())
            {

                for (KeyInfo keyInfo : classInfo.getKeyInfos())
                {
                    if (keyInfo.isAttribute(o))
                    {
                        property(keyInfo.name, keyInfo.getValue(o));
                    }
                }

                for (KeyInfo keyInfo : classInfo.getKeyInfos())
                {
                    if (!keyInfo.isAttribute(o))
                    {
                        ClassInfo keyClassInfo = keyInfo.getClassInfo(o);
                        // A null or empty collection still emits an empty named array; null
                        // entries become null properties named by the key, and each non-null entry
                        // is read by its runtime class, becoming a nested object when annotated
                        // and a plain property otherwise.
                        if (keyInfo.isArray())
                        {
                            eventReader.startArray(keyInfo.name);
                            Collection collection = (Collection) keyInfo.getValue(o);
                            if(collection != null)
                            {
                                for (Object entry: collection) {
                                    if (entry != null) {
                                        ClassInfo eltClassInfo = ClassAnalyzer.getClassInfo(entry.getClass());
                                        if (eltClassInfo.hasAnnotations()) {
                                            read(keyInfo.name, eltClassInfo, entry);
                                        } else {
                                            property(keyInfo.name, entry);
                                        }
                                    } else {
                                        property(keyInfo.name, null);
                                    }
                                }
                            }
                            eventReader.endArray(keyInfo.name);
                        }
                        else if (keyInfo.isMap())
                        {
                            // Map keys are turned to strings and name the members; each value's
                            // ClassInfo comes from keyInfo.getClassInfo on the value, so annotated
                            // values become nested objects and others plain properties.
                            eventReader.startObject(keyInfo.name);

                            Map map = (Map) keyInfo.getValue(o);
                            if(map != null)
                            {
                                for (Entry<String, Object> entry : (Set<Map.Entry>) map.entrySet())
                                {
                                    String entryName = entry.getKey().toString();
                                    Object entryValue = entry.getValue();
                                    keyClassInfo = keyInfo.getClassInfo(entryValue);
                                    if(keyClassInfo.hasAnnotations())
                                    {
                                        read(entryName, keyClassInfo, entryValue);
                                    }
                                    else
                                    {
                                        property(entryName, entryValue);
                                    }
                                }
                            }
                            eventReader.endObject(keyInfo.name);
                        }
                        else if (keyClassInfo.hasAnnotations())
                        {
                            // An annotated nested value becomes an object named by the key, or
                            // nothing when the value is null.
                            read(keyInfo.name, keyClassInfo, keyInfo.getValue(o));
                        }
                        else
                        {
                            if("text()".equals(keyInfo.name)) {
                                property("text()", keyInfo.getValue(o));
                            } else {
                                Object value = keyInfo.getValue(o);
                                if (value instanceof AXml)
                                {

                                    AXml xmlValue = (AXml)value;
                                    // A node whose name differs from the key is copied and the
                                    // copy renamed, so XmlReaderImpl reports it under the key
                                    // while the object's own node keeps its name.
                                    if (keyInfo.name != null && !keyInfo.name.equals(xmlValue.getNodeName())) {
                                        xmlValue = xmlValue.cloneMutableDeep();
                                        xmlValue.setNodeName(keyInfo.name);
                                    }
                                    property(keyInfo.name, xmlValue);
                                }
                                else
                                {
                                    // Other non-null scalars are wrapped as an object with a
                                    // text() member; CXmlWriterImpl then makes a child element
                                    // with text, and ObjectWriterImpl sends the text() back to
                                    // this key. Null scalars emit nothing.
                                    if (value != null)
                                    {
                                        eventReader.startObject(keyInfo.name);
                                        property("text()", value);
                                        eventReader.endObject(keyInfo.name);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Non-XML values go straight to the sink. An XML value is read by a new XmlReaderImpl on
         * the same sink, with the key name as valueNodePropertyName, so the subtree appears
         * inline.
         */
        private void property(String name, Object value) throws Exception
        {
            if(!(value instanceof AXml))
            {
                eventReader.property(name, value);
            }
            else
            {
                XmlReaderImpl<T> xmlReader = new XmlReaderImpl<T>(configuration, eventReader);
                AXml rootNode;
                // For a document or a document fragment, the first child element is used for the target_format
                // check.
                if(((AXml)value).getNodeType() != Node.DOCUMENT_NODE && ((AXml)value).getNodeType() != Node.DOCUMENT_FRAGMENT_NODE)
                {
                    rootNode = (AXml) value;
                }
                else
                {
                    rootNode = ((AXml)value).getFirstChildElement();
                }

                // A target_format of json, under its namespaced or plain name, turns on isForJson
                // so text-only and typed elements become plain properties.
                if(rootNode != null && rootNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    String targetFormat = rootNode.getAttr(CsXmlAnnotation.target_format.getName());
                    if(targetFormat == null)
                        targetFormat = rootNode.getAttr(CsXmlAnnotation.target_format.getNoNamespaceName());
                    if("json".equals(targetFormat))
                    {
                        xmlReader.isForJson = true;
                    }
                }
                xmlReader.read((AXml)value, name);
            }
        }
    }

    /**
     * Builds compact JSON text for one object or array from events and wraps it in a BJson. level
     * starts at -1, so the first start makes it 0 and the last end brings it back below 0, which
     * is when get() returns a value; before that get() returns null.
     */
    private static class JsonStringWriter implements ObjectEventReader<BJson> {

        /**
         * Per level, true inside an object and false inside an array; properties and nested starts
         * write a name only where it is true. Holds 20 levels.
         */
        private boolean[] addPropertyName = new boolean[20];
        int level = -1;
        StringBuilder jsonValue = new StringBuilder();
        /**
         * Name of the outermost structure, which is not written into the text; MapJsonStringWriter
         * uses it as the map key.
         */
        String name;
        boolean isFirst = true;

        private void checkFirst()
        {
            if(isFirst)
            {
                isFirst = false;
            } else {
                jsonValue.append(',');
            }
        }
        private void startStructure(String name, char startChar) throws IOException
        {
            level++;

            if(level == 0) {
                this.name = name;
                jsonValue.append(startChar);
            } else {
                checkFirst();
                // A nested structure gets its name only when its parent is an object; inside
                // arrays it is written bare.
                if(addPropertyName[level-1]) {
                    JSONUtil.encodeJsonString(jsonValue, name);
                    jsonValue.append(':');
                }
                jsonValue.append(startChar);
            }
            // A fresh structure has no members yet, so its first member needs no comma.
            isFirst = true;
        }

        private void endStructure(char endChar)
        {
            jsonValue.append(endChar);
            // The closed structure counts as a member of its parent, so the next sibling gets a
            // comma.
            isFirst = false;
            level--;
        }

        @Override
        public void startObject(String name) throws IOException
        {
            startStructure(name, '{');
            addPropertyName[level] = true;
        }

        @Override
        public void endObject(String name) throws IOException
        {
            endStructure('}');
        }

        @Override
        public void startArray(String name) throws IOException
        {
            startStructure(name, '[');
            addPropertyName[level] = false;
        }

        @Override
        public void endArray(String name) throws IOException
        {
            endStructure(']');
        }

        @Override
        public void property(String name, Object value) throws IOException
        {
            // Example: startObject x, property a 1, startArray b, property b 2, property b 3,
            // endArray, endObject gives {a:1,b:[2,3]} with a and b written by encodeJsonString;
            // the array values carry no names because addPropertyName is false at that level.
            checkFirst();
            if(addPropertyName[level]) {
                JSONUtil.encodeJsonString(jsonValue, name);
                jsonValue.append(':');
            }
            if(value instanceof String) {
                JSONUtil.encodeJsonString(jsonValue, (String) value);
            }
            else {
                // Non-strings use StringBuilder.append(Object): numbers and booleans as their
                // toString, null as null.
                jsonValue.append(value);
            }
        }

        @Override
        public BJson get()
        {
            if(isDone())
                return new BJson(jsonValue.toString());
            else
                return null;
        }

        @Override
        public boolean isDone()
        {
            return level < 0;
        }
    }

    /**
     * Fills a Map<String, JsonString> for a map field holding raw JSON. The first startObject is
     * the map field itself; each entry object or array is captured by its own JsonStringWriter and
     * stored under that writer's root name once it closes, while scalar entries are stored
     * directly.
     */
    private static class MapJsonStringWriter implements ObjectEventReader<Map<String, JsonString>> {

        Map<String, JsonString> map = new HashMap<>();
        JsonStringWriter currentJsonStringWriter = null;

        String name = null;
        boolean isDone = false;

        @Override
        public void startObject(String name) throws IOException
        {
            if(this.name == null)
            {
                // first object opening -> store name
                this.name = name;
            }
            else if(currentJsonStringWriter == null)
            {
                // second object, first actual object for current jsonString -> create jsonStringWriter and send startObject as first token
                currentJsonStringWriter = new JsonStringWriter();
                currentJsonStringWriter.startObject(name);
            }
            else
            {
                // Third object, or deeper -> forward call to currentJsonStringWriter
                currentJsonStringWriter.startObject(name);
            }
        }

        @Override
        public void endObject(String name) throws IOException
        {

            if(currentJsonStringWriter != null)
            {
                currentJsonStringWriter.endObject(name);
                saveElementIfDone();
            }
            else
            {
                // With no entry open, this end closes the map field itself, and isDone tells
                // ObjectWriterImpl to store the map.
                isDone = true;
            }
        }

        @Override
        public void startArray(String name) throws IOException
        {
            if(currentJsonStringWriter == null) {
                // first array opening -> create new jsonStringWriter
                currentJsonStringWriter = new JsonStringWriter();
            }

            // An array entry at map level uses the array's name as its key, since the new writer
            // keeps it as its root name.
            currentJsonStringWriter.startArray(name);
        }

        @Override
        public void endArray(String name) throws IOException
        {
            if(currentJsonStringWriter != null) {
                currentJsonStringWriter.endArray(name);
                saveElementIfDone();
            } else {
                throw new IOException("Map '" + name + "' cannot end an Array when no element is being deserialized.");
            }
        }

        private void saveElementIfDone()
        {
            // A writer is stored and dropped only once its outermost structure has closed; nested
            // ends leave it open.
            if(currentJsonStringWriter.isDone()) {
                map.put(currentJsonStringWriter.name, currentJsonStringWriter.get());
                currentJsonStringWriter = null;
            }
        }

        @Override
        public void property(String name, Object value) throws IOException
        {
            if(currentJsonStringWriter != null) {
                currentJsonStringWriter.property(name, value);
            }
            else if(value instanceof String)
            {
                // Scalar entries: strings are stored as encoded JSON strings, other values as
                // String.valueOf text, e.g. 5 as 5 and null as null.
                map.put(name, new BJson(JSONUtil.encodeJsonString((String)value)));
            }
            else
            {
                map.put(name, new BJson(String.valueOf(value)));
            }

        }

        @Override
        public Map<String, JsonString> get()
        {
            return map;
        }

        @Override
        public boolean isDone()
        {
            return isDone;
        }
    }

    /**
     * Builds an object of class c from events. currObject, currClassInfo and currKeyInfo describe
     * where values go; each startObject that raises level pushes them, and decreaseLevel restores
     * the parent's. Plain arrays add no level: their elements arrive as events named like the
     * array and keyInfo.isArray() adds them to a collection. Class-detection subtrees are buffered
     * in CacheObjects and replayed once the class is known, and CXml or JsonString fields divert
     * events to an XML node or a JSON text writer.
     */
    private static final class ObjectWriterImpl<T> implements ObjectEventReader<T>
    {
        private Class<T> c;
        /**
         * Instance being filled; created from c on the first startObject unless already set.
         */
        private T root;

        /**
         * Target of the next property: an object, a Map, a CacheObject, a JSON text writer, or
         * null inside an ignored subtree.
         */
        private Object currObject;
        /**
         * Metadata for currObject; null while buffering a class-detection subtree or inside an
         * ignored one.
         */
        private ClassInfo<T> currClassInfo;
        /**
         * Key whose value is being built when the target is not an annotated object, e.g. a map
         * field, a JSON text writer's field or a scalar wrapped with text().
         */
        private KeyInfo currKeyInfo;
        private int level;

        /**
         * Indexed by level: entry n holds the state entered at that level, so decreaseLevel reads
         * entry n-1 to return to the parent. Grown by 20 when full.
         */
        private Object[] objects = new Object[20];
        private ClassInfo[] classInfos = new ClassInfo[20];
        /**
         * Non-null while events are copied into a CXml field; those events change neither level
         * nor the stacks.
         */
        private CXml currentXmlNode;
        protected boolean readFromJson = false;
        /**
         * Passed to KeyInfo.getClassInfo when a concrete class is chosen from buffered properties;
         * may be null.
         */
        private final DeserializationContext context;

        private ObjectWriterImpl(Class<T> c, DeserializationContext context)
        {
            this.c = c;
            this.context = context;
        }

        /**
         * Starting from an existing root means the first startObject fills it instead of creating
         * a new instance.
         */
        private ObjectWriterImpl(T root, DeserializationContext context)
        {
            this.root = root;
            this.context = context;
        }

        public static <T> ObjectWriterImpl<T> write(Class<T> c)
        {
            return new ObjectWriterImpl<>(c, null);
        }

        public static <T> ObjectWriterImpl<T> write(Class<T> c, DeserializationContext context)
        {
            return new ObjectWriterImpl<>(c, context);
        }

        @Override
        public T get()
        {
            return root;
        }

        @Override
        public boolean isDone()
        {
            return level <= 0;
        }

        @Override
        public void startObject(String name) throws IOException
        {
            if(level == 0)
            {
                // At level 0 the event name is ignored; the root type is always c.
                currClassInfo = ClassAnalyzer.getClassInfo(c);
                if(root == null)
                {
                    try
                    {
                        root = currClassInfo.newInstance();
                    }
                    catch (Exception e)
                    {
                        throw new IOException("Could not create object " + name, e);
                    }
                }
                currObject = root;
            }
            else
            {
                if(currentXmlNode != null)
                {
                    // Inside an XML field each nested object becomes a child element and no level
                    // is pushed; endObject climbs back by parent nodes.
                    currentXmlNode = (CXml)currentXmlNode.appendNewChild(name);
                }
                else if(currObject != null)
                {
                    if(currClassInfo == null)
                    {
                        // constructing cache object for childs of class detection property
                        CacheObject currCacheObj = (CacheObject)currObject;
                        CacheObject childCacheObj = new CacheObject(null);
                        currCacheObj.addObj(name, childCacheObj);
                        currObject = childCacheObj;
                    }
                    else if(currObject instanceof JsonStringWriter || currObject instanceof MapJsonStringWriter)
                    {
                        // nested objects, json string
                        ((ObjectEventReader)currObject).startObject(name);
                        // Returning skips increaseLevel: the writer tracks this nesting itself,
                        // and the matching endObject is forwarded to it too.
                        return;
                    }
                    else if(currObject instanceof Map<?,?>)
                    {
                        try
                        {
                            // Inside a map, each nested object becomes a new instance of
                            // currClassInfo's type and is put under the object's name.
                            Object value = currClassInfo.getType().newInstance();
                            ((Map)currObject).put(name, value);
                            currObject = value;
                            currKeyInfo = null;
                        }
                        catch (Exception e)
                        {
                            throw new IOException("Could not create object for " + currKeyInfo.getName() + "['" + name + "']", e);
                        }
                    }
                    else
                    {
                        // Otherwise the object name selects a key of the current class.
                        KeyInfo keyInfo = currClassInfo.getKeyInfo(name);

                        if(keyInfo != null)
                        {
                            if(keyInfo.isClassDetection())
                            {
                                // A class-detection key starts buffering: properties and children
                                // are stored in a CacheObject until the object closes, then
                                // resolve builds the real object.
                                currObject = new CacheObject(keyInfo);
                                currClassInfo = null;
                                currKeyInfo = null;
                            }
                            else
                            {
                                buildObject(keyInfo, name);
                            }
                        }
                        else
                        {
                            // An unknown name clears the target, so every event in this subtree
                            // finds no target or key and is dropped, while levels still balance.
                            currObject = null;
                            currClassInfo = null;
                            currKeyInfo = null;
                        }
                    }
                }
            }

            if(currentXmlNode == null)
            {
                    increaseLevel();
            }
        }

        /**
         * Prepares the target for a named object under keyInfo and updates currObject,
         * currClassInfo and currKeyInfo; the caller then pushes the new state with increaseLevel.
         */
        private void buildObject(KeyInfo keyInfo, String name) throws IOException
        {
            // JSON input into a JsonString field: the object's events are captured as text instead
            // of building objects, with a MapJsonStringWriter for map fields.
            if(readFromJson && keyInfo.getClassInfo().getType() == JsonString.class )
            {
                ObjectEventReader objectEventReader;
                if(keyInfo.isMap())
                {
                    objectEventReader = new MapJsonStringWriter();
                }
                else
                {
                    objectEventReader = new JsonStringWriter();
                }
                // The writer receives the opening event itself so its level count matches the
                // events that follow.
                objectEventReader.startObject(name);
                currObject = objectEventReader;
                currKeyInfo = keyInfo;
                return;
            }
            else
            {
                try
                {
                    ClassInfo classInfo = keyInfo.getClassInfo();

                    if(keyInfo.isMap())
                    {
                        // An existing map is reused, otherwise one is created from containerType
                        // and set on the owner, so repeated objects add to one map.
                        Map map = (Map)keyInfo.getValue(currObject);
                        if(map == null)
                        {
                            map = (Map)keyInfo.containerType.newInstance();
                            keyInfo.setValue(currObject, map);
                        }
                        currObject = map;
                        // with class detection the element classes are resolved later from cached objects
                        if (keyInfo.isClassDetection())
                        {
                            currClassInfo = null;
                        }
                        else
                        {
                            currClassInfo = classInfo;
                        }
                        currKeyInfo = keyInfo;
                    }
                    else if (classInfo.hasAnnotations())
                    {
                        // Annotated types get a new instance that is added to the collection for
                        // array keys or set on the field otherwise, and it then becomes the
                        // target.
                        Object value = classInfo.newInstance();
                        if (keyInfo.isArray())
                        {
                            Collection collection = (Collection)keyInfo.getValue(currObject);
                            if(collection == null )
                            {
                                collection = (Collection)keyInfo.containerType.newInstance();
                                keyInfo.setValue(currObject, collection);
                            }
                            collection.add(value);
                        }
                        else if(!keyInfo.isMap())
                        {
                            keyInfo.setValue(currObject, value);
                        }
                        currObject = value;
                        currClassInfo = classInfo;
                        currKeyInfo = null;
                    }
                    else if (classInfo.getType().isAssignableFrom(CXml.class))
                    {
                        // Fields typed as CXml receive a new element named like the event; the
                        // following events build its subtree.
                        currKeyInfo = keyInfo;
                        currentXmlNode = new CXml(name);
                        currKeyInfo.setValue(currObject, currentXmlNode);
                    }
                    else
                    {
                        // Any other type leaves the owner as target and remembers the key, so a
                        // text() property inside lands on this field.
                        currKeyInfo = keyInfo;
                    }
                }
                catch (Exception e)
                {
                    throw new IOException("Error building object " + name, e);
                }
            }
        }

        @Override
        public void endObject(String name) throws IOException
        {
            // Within an XML field, ends climb the element tree; leaving the top element ends the
            // capture and no level is popped, matching startObject.
            if(currentXmlNode != null)
            {
                currentXmlNode = currentXmlNode.getParentNode();
                if(currentXmlNode == null)
                    currKeyInfo = null;
                return;
            }
            if(currObject instanceof JsonStringWriter || currObject instanceof MapJsonStringWriter)
            {
                ObjectEventReader objectEventReader = (ObjectEventReader)currObject;
                objectEventReader.endObject(name);

                if(objectEventReader.isDone())
                {
                    // decreaseLevel runs first so currObject is the owning object again when the
                    // captured JSON is set on the field.
                    decreaseLevel();
                    try
                    {
                        currKeyInfo.setValue(currObject, objectEventReader.get());
                    }catch (Exception e)
                    {
                        throw new IOException("Could not set value of field " + currKeyInfo.name, e);
                    }
                    currKeyInfo = null;
                }
            }
            else
            {
                // Clearing the key before popping keeps a key remembered for a wrapped scalar from
                // applying to the parent's later properties.
                currKeyInfo = null;
                decreaseLevel();
            }
        }

        @Override
        public void startArray(String name) throws IOException
        {
            // Ordinary arrays push no level; elements then arrive by the array's name. A
            // JsonString array field gets a JsonStringWriter and a level, which endArray pops when
            // the writer closes.
            if(currObject instanceof JsonStringWriter || currObject instanceof MapJsonStringWriter)
            {
                ((ObjectEventReader)currObject).startArray(name);
            }
            else if(currClassInfo != null )
            {
                KeyInfo keyInfo = currClassInfo.getKeyInfo(name);
                if(keyInfo != null && keyInfo.getClassInfo().getType() == JsonString.class)
                {
                    JsonStringWriter jsonStringWriter = new JsonStringWriter();
                    jsonStringWriter.startArray(name);
                    currObject = jsonStringWriter;
                    currKeyInfo = keyInfo;
                    increaseLevel();
                }
            }
        }

        @Override
        public void endArray(String name) throws IOException
        {
            // Only JSON text capture reacts to array ends; for ordinary arrays nothing was pushed.
            if(currObject instanceof JsonStringWriter || currObject instanceof MapJsonStringWriter)
            {
                ObjectEventReader objectEventReader = (ObjectEventReader)currObject;
                objectEventReader.endArray(name);

                if(objectEventReader.isDone())
                {
                    decreaseLevel();
                    try
                    {
                        currKeyInfo.setValue(currObject, objectEventReader.get());
                    }catch (Exception e)
                    {
                        throw new IOException("Could not set value of field " + currKeyInfo.name, e);
                    }
                    currKeyInfo = null;
                }
            }
        }

        @Override
        public void property(String name, Object value) throws IOException
        {
            // Properties inside an XML field become attributes of the current element.
            if(currentXmlNode != null)
            {
                currentXmlNode.setAttr(name, value);
                return;
            }
            else if(currObject instanceof JsonStringWriter || currObject instanceof MapJsonStringWriter)
            {
                ((ObjectEventReader) currObject).property(name, value);
                return;
            }
            else if(currClassInfo == null && currObject != null) // Class detection properties
            {
                CacheObject currCacheObj = (CacheObject)currObject;
                currCacheObj.putProp(name, value);
                return;
            }

            // Key choice: text() goes to the remembered key, a map field's entries to the map key,
            // anything else is looked up by name; unknown names are dropped.
            KeyInfo keyInfo = null;
            if (name.equals("text()")) {
                keyInfo = this.currKeyInfo;
            } else if (currKeyInfo != null && currKeyInfo.isMap() && currObject instanceof Map) {
                keyInfo = this.currKeyInfo;
            } else if (currClassInfo != null) {
                keyInfo = currClassInfo.getKeyInfo(name);
            }

            if(keyInfo == null)
                return;

            // A plain string for a JsonString field from JSON is stored as an encoded JSON string;
            // every other value is converted with TypeConversion.toType to the key's type.
            if(readFromJson && keyInfo.getClassInfo().getType() == JsonString.class && value instanceof String) {
                value = new BJson(JSONUtil.encodeJsonString((String) value));
            } else {
                value = TypeConversion.toType(keyInfo.getClassInfo().getType(), value);
            }

            try
            {
                // Array keys collect values in a collection created from containerType on first
                // use, so each array element event adds one entry; map keys put the value under
                // the property name in the current map, and other keys set the field.
                if(keyInfo.isArray())
                {
                    Collection collection = (Collection)keyInfo.getValue(currObject);
                    if(collection == null )
                    {
                        collection = (Collection)keyInfo.containerType.newInstance();
                        keyInfo.setValue(currObject, collection);
                    }
                    collection.add(value);
                }
                else if(keyInfo.isMap())
                {
                    ((Map)currObject).put(name, value);
                }
                else
                {
                    keyInfo.setValue(currObject, value);
                }
            }
            catch (Exception e)
            {
                throw new IOException("Could not write property "+name, e);
            }
        }

        /**
         * Pushes the current state at the new level, growing both stacks by 20 when full.
         */
        private void increaseLevel()
        {
            level++;
            if(level >= objects.length)
            {
                objects = Arrays.copyOf(objects, objects.length + 20);
                classInfos = Arrays.copyOf(classInfos, classInfos.length + 20);
            }
            objects[level] = currObject;
            classInfos[level] = currClassInfo;
        }
        private void decreaseLevel() throws IOException
        {

            // The buffer is taken while currClassInfo still describes the closing level: null
            // there means currObject is a CacheObject, or null in an ignored subtree.
            CacheObject cachedObj = null;
            if(currClassInfo == null)
            {
                cachedObj = (CacheObject)currObject;
            }


            level--;
            if(level < 0)
                throw new IOException("level < 0"); //$NON-NLS-1$

            currObject = objects[level];
            currClassInfo = classInfos[level];

            // Resolving after the restore attaches the rebuilt object to the parent. Nested
            // buffers carry no KeyInfo, so resolve returns at once for them and only the outermost
            // buffer replays the whole subtree.
            if(cachedObj != null)
            {
                resolve(cachedObj.getKeyInfo(), cachedObj);
            }
        }

        /**
         * Replays a buffered subtree into real objects. Map keys go to resolveMap; class-detection
         * keys first pick a concrete ClassInfo from the buffered properties and context.
         * buildObject plus increaseLevel then act like startObject, the content is replayed and
         * decreaseLevel closes it.
         */
        private void resolve(KeyInfo keyInfo, CacheObject cacheObj) throws IOException
        {
            if(keyInfo == null)
                return;

            if(keyInfo.isMap())
            {
                resolveMap(keyInfo, cacheObj);
                return;
            }
            if(keyInfo.isClassDetection())
            {
                ClassInfo keyClassInfo = keyInfo.getClassInfo(cacheObj.getProps(), context);
                keyInfo = keyInfo.copy(keyClassInfo);

                currClassInfo = new ClassInfo(currClassInfo, keyInfo);
            }

            buildObject(keyInfo, keyInfo.getName());
            increaseLevel();

            // For a JsonString target the content is replayed as JSON events into a text writer,
            // and the closing endObject stores the text on the field.
            if(keyInfo.getClassInfo().getType() == JsonString.class)
            {
                buildObject(keyInfo, keyInfo.getName());
                increaseLevel();
                resolveJsonString(null, cacheObj);
                decreaseLevel();
                endObject(keyInfo.getName());
            }
            else
            {
                resolveObjectContent(cacheObj);
                decreaseLevel();
            }
        }


        /**
         * Replays buffered properties first, then children. Both come from HashMaps, so replay
         * order need not follow input order. Lists of repeated children become one array per name,
         * as JSON text for JsonString keys and one resolved object per entry otherwise.
         */
        private void resolveObjectContent(CacheObject cacheObj) throws IOException
        {
            for(Entry<String, Object> entry : cacheObj.getProps().entrySet())
            {
                property(entry.getKey(), entry.getValue());
            }

            for(Entry<String, Object> entry : cacheObj.getObjMap().entrySet())
            {
                String name = entry.getKey();
                Object value = entry.getValue();

                KeyInfo keyInfoObj = currClassInfo.getKeyInfo(name);
                if(value instanceof CacheObject.CacheList)
                {
                    if(keyInfoObj != null && keyInfoObj.getClassInfo().getType() == JsonString.class)
                    {
                        startArray(name);
                        CacheObject.CacheList cacheList = (CacheObject.CacheList)value;
                        for(CacheObject listObj : cacheList)
                        {
                            resolveJsonString(name, listObj);
                        }
                        endArray(name);
                    }
                    else
                    {
                        CacheObject.CacheList cacheList = (CacheObject.CacheList) value;
                        for (CacheObject listObj : cacheList) {
                            resolve(keyInfoObj, listObj);
                        }
                    }
                }
                else
                {
                    if(keyInfoObj != null && keyInfoObj.getClassInfo().getType() == JsonString.class)
                    {
                        startObject(name);
                        resolveJsonString(null, (CacheObject) value);
                        endObject(name);
                    } else {
                        resolve(keyInfoObj, (CacheObject) value);
                    }

                }
            }
        }

        /**
         * Rebuilds a class-detected map: each buffered entry picks its own concrete class from its
         * properties, is created as a new map value by startObject and filled by
         * resolveObjectContent; currClassInfo is restored afterwards.
         */
        private void resolveMap(KeyInfo keyInfo, CacheObject cacheMap) throws IOException {
            ClassInfo origClassInfo = currClassInfo;
            buildObject(keyInfo, keyInfo.getName());
            increaseLevel();

            for(Entry<String, Object> entryMap : cacheMap.getObjMap().entrySet())
            {
                String name = entryMap.getKey();
                CacheObject cacheElt = (CacheObject)entryMap.getValue();
                ClassInfo classInfoElt = keyInfo.getClassInfo(cacheElt.getProps(), context);

                currClassInfo = new ClassInfo(classInfoElt, keyInfo);
                startObject(name);
                resolveObjectContent(cacheElt);
                endObject(name);
            }

            currClassInfo = origClassInfo;

            decreaseLevel();
        }

        /**
         * Replays a buffer as plain JSON events into the active text writer; a non-null objectName
         * wraps the content in a named object, and repeated children become arrays.
         */
        private void resolveJsonString(String objectName, CacheObject cacheObj) throws IOException
        {
            if(objectName != null)
            {
                startObject(objectName);
            }
            for(Entry<String, Object> entry : cacheObj.getProps().entrySet())
            {
                property(entry.getKey(), entry.getValue());
            }

            for(Entry<String, Object> entry : cacheObj.getObjMap().entrySet())
            {
                String name = entry.getKey();
                Object value = entry.getValue();

                if(value instanceof CacheObject.CacheList)
                {
                    startArray(name);
                    CacheObject.CacheList cacheList = (CacheObject.CacheList)value;
                    for(CacheObject listObj : cacheList)
                    {
                        resolveJsonString(name, listObj);
                    }
                    endArray(name);
                }
                else
                {
                    resolveJsonString(name, (CacheObject) value);
                }
            }
            if(objectName != null)
            {
                endObject(objectName);
            }
        }

        /**
         * Buffer for one object of a class-detection subtree: scalar properties by name and child
         * buffers by name. Only the outermost buffer holds a KeyInfo.
         */
        private static class CacheObject
        {
            private KeyInfo keyInfo;
            private Map<String, Object> propertyMap = new HashMap<String, Object>();
            private Map<String, Object> objMap = new HashMap<String, Object>();

            public CacheObject(KeyInfo keyInfo)
            {
                this.keyInfo = keyInfo;
            }

            public KeyInfo getKeyInfo()
            {
                return this.keyInfo;
            }

            public void putProp(String name, Object obj)
            {
                propertyMap.put(name, obj);
            }
            public void addObj(String name, CacheObject obj)
            {
                // Example: adding item once stores the buffer itself; a second item turns the
                // entry into a CacheList holding both; later ones are appended.
                Object mapObj = objMap.get(name);
                if(mapObj != null)
                {
                    if(mapObj.getClass() == CacheList.class)
                    {
                        ((CacheList)mapObj).add(obj);
                        return;
                    }
                    else
                    {
                        List<CacheObject> list = new CacheList();
                        list.add((CacheObject)mapObj);
                        mapObj = list;
                        list.add(obj);
                    }
                }
                else
                {
                    mapObj = obj;
                }

                objMap.put(name, mapObj);
            }

            public Map<String, Object> getObjMap()
            {
                return objMap;
            }

            public Map<String, Object> getProps()
            {
                return propertyMap;
            }

            /**
             * Separate type so a list entry can be told apart from a single buffer by an exact
             * class check.
             */
            public static class CacheList extends ArrayList<CacheObject>
            {

            }
        }
    }
}
