package com.evtator.support.json;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;

import java.io.IOException;

/**
  * Reads the json stream from the internal reader to convert to an xml structure.
  */
@Deprecated
public class CXmlWriter implements ObjectEventReader<CXml> {

   private CXml root;
   
   private CXml currNode;
   private int level;
   
   private boolean group;
   
   /**
    * Creates xml writer without xml document node.
    */
   public CXmlWriter() {
   }

   /**
    * Creates xml writer with xml document node named name. Json data will be attached to document node of this name.
    *
    * @param name the document name of the root node
    */
   public CXmlWriter(String name) {
      this(new CXml(name));
   }

   /**
    * Creates xml writer with given document node. Json data will be attached to the root node.
    *
    * @param root the root node to attach json data to
    */
   @SuppressWarnings("squid:S1200")
   public CXmlWriter(CXml root) {
      this.root = root;
      currNode = root;
   }

   public CXml getCurrentNode() {
      return currNode;
   }
   
   /**
    * Creates a new xml writer attaching the json data to the given xml node. 
    * 
    * @param out the root node to attach json data to
    * @return new xml writer for the given node
    */
   public static CXmlWriter write(CXml out) {
      return new CXmlWriter(out);
   }

   /**
    * Returns the xml created while writing json.
    * 
    * @return xml created while writing json
    */
   @Override
   public CXml get() {
      return root;
   }

   /**
    * Returns true for a CXmlWriter, since it builds the entire xml structure always.
    *  
    * @return always true
    */
   @Override
   public boolean isDone() {
      return true;
   }

   /**
    * Uses elements grouped by arrays when set true.
    * 
    * @param group set to true to group array elements by parent
    * @return this writer
    * 
    */
   public CXmlWriter setGroup(boolean group) {
      this.group = group;
      return this;
   }

   @Override
   public void startObject(String name) throws IOException {
      // With a given root node, the outermost object or array creates no element. Its content goes
      // straight into the root, and only level is raised.
      if (level == 0 && currNode != null) {
         ++level;
         return;
      }

      // Unnamed objects get the element name _object_.
      if (name == null || name.length() == 0)
         name = "_object_";

      CXml node = new CXml(name);

      // Without a root, the first container becomes the root element.
      if (root == null) {
         root = node;
      } else {
         currNode.appendChild(node);
      }
      currNode = node;
      ++level;
   }

   @Override
   public void endObject(String name) throws IOException {
      currNode = currNode.getParentNode();
      
      --level;
   }

   @Override
   public void startArray(String name) throws IOException {
      if (level == 0 && currNode != null) {
         ++level;
         return;
      }

      boolean array = false;
      if (name == null || name.length() == 0) {
         name = "_array_";
         array = true;
      }

      // A named array without grouping creates no element: its items attach to the current node
      // directly.
      if (array || group) {
         CXml node = new CXml(name);
   
         if (root == null) {
            root = node;
         } else {
            currNode.appendChild(node);
         }
         currNode = node;
         
         ++level;
      }
      
      if (!array && group) {
         currNode.setAttr(XmlReader.CsXmlAnnotation.is_array_group.getName(), true);
      }
   }

   @Override
   public void endArray(String name) throws IOException {
      // Mirrors startArray and pops only where an element was pushed, for unnamed arrays or in
      // group mode.
      if (name == null || name.length() == 0 || group) {
         currNode = currNode.getParentNode();
        
         --level;
      }
   }

   @Override
   public void property(String name, Object value) throws IOException {
      // A scalar without a name becomes a "_value_" child carrying the text.
      if (name == null) {
         name = "_value_";
         AXml node = currNode.appendNewChild(name);
         node.setTextValue(value);

      } else if (name.equals("text()")) {
         // we create a new node and a subnode for text 
         if (value instanceof AXml) { // let AXml enter here
            // The copy takes the current node's name and replaces it in the tree, so later
            // children attach to the copy.
            CXml xmlValue = (CXml)((AXml)value).cloneMutableDeep(); // copy deep to avoid shared ownership - conversion later
            xmlValue.setNodeName(currNode.getNodeName());
            currNode.replace(xmlValue);
            if (currNode == root)
               root = xmlValue;
            currNode = xmlValue;
         } else {
            currNode.appendChild(CXml.createTextNode(value));
         }
      } else {
         // Other named scalars become attributes of the current node.
         currNode.setAttr(name, value);
      }
   }
}
