package com.evtator.support.json;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.util.BitSet;

/**
 * Reads XML into {@link ObjectEventReader}, as it converts XML to JSON.
 */
@Deprecated
public class XmlReader<T>
{
   /** Whether to put every child element into an array, grouped with the following elements of the same name. */
   boolean groupChildren;
   /** Whether to read annotations and interpret them. */
   boolean useAnnotations;

   /**
    * Receives all events; read returns whatever its get() yields once the root element has been
    * fully emitted.
    */
   ObjectEventReader<T> eventReader;

   private XmlReader(ObjectEventReader<T> reader)
   {
      this.eventReader = reader;
   }

   /**
    * Both flags start false, so neither grouping nor annotations apply until set. The setters
    * return this for chaining.
    */
   public static <T> XmlReader<T> to(ObjectEventReader<T> reader)
   {
      return new XmlReader<T>(reader);
   }

   public XmlReader<T> setGroupChildren(boolean groupChildren)
   {
      this.groupChildren = groupChildren;
      return this;
   }
   public XmlReader<T> setGroupChildren()
   {
      this.groupChildren = true;
      return this;
   }
   public XmlReader<T> setUseAnnotations(boolean useAnnotations)
   {
      this.useAnnotations = useAnnotations;
      return this;
   }

   /**
    * Reads the whole XML into {@link ObjectEventReader} prepared.
    * @param elem root element (is the one which is read)
    * @return result of reader
    * @throws NullPointerException when {@code elem} is null.
    * @throws IllegalArgumentException on some problem when reading the XML
    */
   public T read(AXml elem)
   {
      try
      {
         readElement(elem);
         // get is called only after the whole tree has been passed to the event reader.
         return eventReader.get();
      }
      catch (RuntimeException e) // no need to wrap RuntimeException
      {
         throw e;
      }
      catch (Exception e)
      {
         // Checked exceptions are wrapped, so callers only ever see unchecked ones. Runtime
         // exceptions pass through unchanged above.
         throw new IllegalArgumentException(e);
      }
   }

   /** Reads one element. */
   private void readElement(AXml elem) throws Exception
   {
      String elemName = elem.getNodeName();
      // For an array-grouping element, every child of any node type becomes one array entry, and
      // the element's own attributes are not emitted.
      if (isArrayGroupingNode(elem))
      {
         eventReader.startArray(elemName);
         for (AXml child = elem.getFirstChild(); child != null; child = child.getNextSibling())
         {
            readElement(child);
         }
         eventReader.endArray(elemName);
      }
      else
      {
         eventReader.startObject(elemName);
         // attributes
         for (Node attr : elem.getAttributes())
         {
            eventReader.property(attr.getNodeName(), attr.getNodeValueObject());
         }
         // Counts every child node, not only type 6, so it matches the positions marked in
         // groupedChildren. The finally block advances it on every path, including skipped
         // children.
         int childIndex = 0;
         BitSet groupedChildren = null;
         for (AXml child = elem.getFirstChild(); child != null; child = child.getNextSibling())
         {
            try
            {
               // Skips siblings that were already emitted inside an earlier same-named array.
               if (groupedChildren == null || !groupedChildren.get(childIndex))
               {
                  int type = child.getNodeType();
                  if (type == Node.ELEMENT_NODE)
                  {
                     Boolean isArray = isArrayNode(child);
                     // FALSE reads the child singly even if same-named siblings follow. Null makes
                     // an array only when such a sibling exists. TRUE always makes an array, even
                     // of one.
                     if (isArray != null && !isArray)
                     {
                        readElement(child);
                     }
                     else
                     {
                        // One-slot out parameter. nextSiblingElement writes the found sibling's
                        // index into it, or -1 if there is none.
                        int[] nextSiblingIndex = new int[]{childIndex};
                        AXml nextSibl = nextSiblingElement(child, nextSiblingIndex);
                        if (isArray == null && nextSibl == null)
                        {
                           // single child
                           readElement(child);
                        }
                        else
                        {
                           // group of uncategorized or repeated child elements
                           if (groupedChildren == null)
                           {
                              groupedChildren = new BitSet();
                           }
                           String childName = child.getNodeName();
                           eventReader.startArray(childName);
                           readElement(child);
                           // Example: children a(0), text(1), a(2), b(3), a(4). The array "a"
                           // holds 0, 2 and 4, bits 2 and 4 are set, and the outer loop then reads
                           // only b. All later same-named siblings are collected, not just
                           // adjacent ones, and their own annotations are not consulted.
                           int childIndex2 = nextSiblingIndex[0]; // index of sibl
                           while (nextSibl != null)
                           {
                              if (nextSibl.getNodeType() == Node.ELEMENT_NODE && nextSibl.getNodeName().equals(childName))
                              {
                                 readElement(nextSibl);
                                 groupedChildren.set(childIndex2);
                              }
                              nextSibl = nextSibl.getNextSibling();
                              childIndex2++;
                           }
                           eventReader.endArray(childName);
                        }
                     }
                  }
                  else if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
                  {
                     // text content becomes a "text()" property
                     eventReader.property("text()", child.getNodeValueObject());
                  }
               }
            }
            finally
            {
               childIndex++;
            }
         }
         eventReader.endObject(elemName);
      }
   }

   /** Find next sibling element if it has the same node name. */
   private static AXml nextSiblingElement(AXml elem, int[] nextSiblingIndex)
   {
      String elemName = elem.getNodeName();
      AXml child = elem.getNextSibling();
      // Starts one past the given index, because the search begins at the next sibling.
      int childIndex = nextSiblingIndex[0]+1;
      while (child != null)
      {
         if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(elemName))
         {
            nextSiblingIndex[0] = childIndex;
            return child;
         }
         child = child.getNextSibling();
         childIndex++;
      }
      nextSiblingIndex[0] = -1;
      return null;
   }

   /** Prefix of the annotation attribute names. */
   public static final String ANNOTATION_PREFIX = "evtator:_annotation.";

   /**
    * Descriptor of supported annotations.
    */
   public static enum CsXmlAnnotation
   {
      is_array_group("evtator:_annotation.arraygroup"),
      is_multi("evtator:_annotation.multi"),
      is_trait("evtator:_annotation.trait");

      private final String name;
      private final String noNamespaceName;

      CsXmlAnnotation(String name)
      {
         this.name = name;
         // Drops everything up to the first colon, so "evtator:_annotation.multi" gives
         // "_annotation.multi". Without a colon, indexOf gives -1 and the whole name is kept.
         this.noNamespaceName = name.substring(name.indexOf(':')+1);
      }

      public String getName()
      {
         return name;
      }

      public String getNoNamespaceName()
      {
         return noNamespaceName;
      }
   }

   /** @param child
    * @return whether child MULTI, null means uncategorized value. */
   protected Boolean isArrayNode(AXml child)
   {
      // groupChildren overrides any annotation.
      if (groupChildren)
         return true;
      if (useAnnotations)
      {
         Boolean multi = child.getAttrBoolean(CsXmlAnnotation.is_multi.getName());
         if (multi == null) // attribute name without namespace
            multi = child.getAttrBoolean(CsXmlAnnotation.is_multi.getNoNamespaceName());
         // Stays null when neither the prefixed nor the unprefixed attribute gives a value, which
         // leaves the child uncategorized.
         return multi;
      }
      return null;
   }

   /** @param child
    * @return whether child is annotated to be read as an array of its children. */
   protected boolean isArrayGroupingNode(AXml child)
   {
      if (useAnnotations)
      {
         Boolean arrayGroup = child.getAttrBoolean(CsXmlAnnotation.is_array_group.getName());
         if (arrayGroup == null)// attribute name without namespace
            arrayGroup = child.getAttrBoolean(CsXmlAnnotation.is_array_group.getNoNamespaceName());
         // A missing annotation counts as no grouping.
         return arrayGroup != null ? arrayGroup : false;
      }
      return false;
   }
}
