package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.AttributeWriter;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Node;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Serializer as defined with xsl:output.
 */
public class XslSerializer {

  String name;
  public enum Method {
    XML("xml"), HTML("html"), XHTML("xhtml"), TEXT("text");
    String value;
    Method(String v) {
      this.value = v;
    }
    /**
     * A null value gives null, and an unrecognized value throws IllegalArgumentException.
     */
    public static Method get(String value) {
      if (value == null) return null;
      Method[] v = values();
      for (Method m : v) {
        if (m.value.equals(value)) {
          return m;
        }
      }
      throw new IllegalArgumentException("unknown method: " + value);
    }
  }

  Method method = Method.XML;

  /**  TODO needed to implement
  yes  Outputs the byte order mark (BOM) if the encoding is capable of being used with a BOM (e.g. UTF-8), and the BOM is not omitted for some other reason.
  no  Does not output the byte order mark.
  */
  boolean byteOrderMark = false;

  /** names of the elements whose text content is written as CDATA sections **/
  Set<String> cdataSectionElements = null;

  String doctypePublic = null;
  String doctypeSystem = null;

  String encoding = "UTF-8"; // default is "UTF-8"

  /** TODO escape-uri-attributes
  yes  URI attributes are escaped, so that spaces and non-ASCII characters are replaced by %-escapes.
  no  URI attributes are not escaped.
    */
  boolean escapeURIAttributes = false;

  /** TODO needed to implement
  yes  Includes a <META> element to indicate character encoding.
  no  Does not include a <META> element to indicate character encoding.
   */
  boolean includeContentType = false;

  boolean indent = false; // default is "no"

  /** derived from the method unless media-type is given **/
  String mediaType = null;

  /** TODO needed to implement
normalization-form
nfc  the text nodes are normalized with the Normalization Form C rules as defined in [Character Model for the World Wide Web 1.0: Normalization].
nfd  the text nodes are normalized with the Normalization Form D rules as defined in [Character Model for the World Wide Web 1.0: Normalization].
nfkc  the text nodes are normalized with the Normalization Form KC rules as defined in [Character Model for the World Wide Web 1.0: Normalization].
nfkd  the text nodes are normalized with the Normalization Form KD rules as defined in [Character Model for the World Wide Web 1.0: Normalization].
fully-normalized  the text nodes are fully normalized using the rules for fully normalized Unicode text as defined in W3C XML:Unicode].
none  No normalization is performed.
   */
  public enum NormalizationForm {
    NFC("nfc"), NFD("nfd"), NFKC("nfkc"), NFKD("nfkd"), FULLY_NORMALIZED("fully-normalized"), NONE("none");
    String value;
    NormalizationForm(String v) {
      this.value = v;
    }
    /**
     * A null value gives null, and an unrecognized value throws IllegalArgumentException.
     */
    public static NormalizationForm get(String value) {
      if (value == null) return null;
      NormalizationForm[] v = values();
      for (NormalizationForm m : v) {
        if (m.value.equals(value)) {
          return m;
        }
      }
      throw new IllegalArgumentException("unknown normalization-form: " + value);
    }
  }
  public NormalizationForm normalizationForm = NormalizationForm.NONE;

  boolean omitXmlDeclaration = false;

  /**
   * null means no standalone pseudo-attribute is written.
   */
  Boolean standalone = null;

  /** TODO undeclare-prefixes   yes, no(default)
   * Indicates whether or not to undeclare prefixes in XML 1.1.
   * The default is "no"
  If the value of version is "1.1", and undeclare-prefixes is "yes",
  then the serializer must use undeclaration of prefixes (e.g. ns:="")
  when appropriate.
   */
  boolean undeclarePrefixes = false;

  /** When set, HTML attributes whose value equals their name are written in full instead of minimized. */
  boolean omitBooleanAttributes = false;

  /** characterMaps how to map type Character to String (or something else) */
  LinkedHashSet<String> useCharacterMaps = null;
  /**
   * Character maps are applied only when this map and useCharacterMaps are both set and non-empty.
   */
  Map<String, XslExprImpl.XslCharacterMap> namedCharacterMaps = null;

  String version = "1.0";  // default is "1.0"



  public XslSerializer() {
  };

  public XslSerializer(AXml instructionNode) {

    omitXmlDeclaration = "yes".equals(instructionNode.getAttr("omit-xml-declaration"));

    this.name = instructionNode.getAttr("name");

    this.method = Method.get(instructionNode.getAttr("method", "xml"));
    // The method is parsed first because the default media type below depends on it. HTML and TEXT
    // force omitXmlDeclaration to true even when the attribute asked for a declaration, because
    // this assignment comes after the one above.
    switch (this.method) {
    case XML:
    case XHTML: this.mediaType = "text/xml"; break;
    case HTML: this.mediaType = "text/html"; this.omitXmlDeclaration = true; break;
    case TEXT: this.mediaType = "text/plain"; this.omitXmlDeclaration = true; break;
    }

    this.byteOrderMark = "yes".equals(instructionNode.getAttr("byte-order-mark"));

    String s;
    if ((s = instructionNode.getAttr("cdata-section-elements")) != null) {
      cdataSectionElements = XslExpr.getWhitespaceSeparated(s);
    }

    this.doctypePublic = instructionNode.getAttr("doctype-public");
    this.doctypeSystem = instructionNode.getAttr("doctype-system");
    this.encoding = instructionNode.getAttr("encoding", "UTF-8");

    this.escapeURIAttributes = "yes".equals(instructionNode.getAttr("escape-uri-attributes"));

    this.includeContentType = "yes".equals(instructionNode.getAttr("include-content-type"));

    this.indent = "yes".equals(instructionNode.getAttr("indent"));  // default no

    // An explicit media-type replaces the default derived from the method.
    this.mediaType = instructionNode.getAttr("media-type", mediaType);

    // An absent attribute gives NONE, and only NONE passes the check below. Any other value given
    // here is rejected.
    this.normalizationForm = NormalizationForm.get(instructionNode.getAttr("normalization-form", "none"));

    // "none" leaves standalone null, so the declaration carries no standalone pseudo-attribute.
    if ((s = instructionNode.getAttr("standalone")) != null) {
      if ("yes".equals(s)) {
        this.standalone = true;
      } else if ("no".equals(s)) {
        this.standalone = false;
      } else if ("none".equals(s)) {
        // standalone stays unset
      } else {
        throw new IllegalArgumentException("unknown standalone: " + s); // TODO proper exception type for this problems
      }
    }

    this.undeclarePrefixes = "yes".equals(instructionNode.getAttr("undeclare-prefixes"));

    if ((s = instructionNode.getAttr("use-character-maps")) != null) {
      useCharacterMaps = XslExpr.getWhitespaceSeparated(s);
    }

    this.version = instructionNode.getAttr("version", "1.0");

    // test for unimplemented features that must be an error
    if (byteOrderMark) throw new XPathException("byte-order-mark not supported (yet)");
    if (escapeURIAttributes) throw new XPathException("escape-uri-attributes (yet)");
    if (includeContentType) throw new XPathException("include-content-type (yet)");
    if (normalizationForm != NormalizationForm.NONE) throw new XPathException("normalization-form (yet)");
    if (undeclarePrefixes) throw new XPathException("undeclare-prefixes (yet)");
  }

  /**
   * attribute name
   * @return Returns the name.
   */
  public String getName() {
    return name;
  }

  /**
   * @param name The name to set.
   */
  public XslSerializer setName(String name) {
    this.name = name;
    return this;
  }

  /**
   * @return Returns the method.
   */
  public Method getMethod() {
    return method;
  }

  /**
   * @param method The method to set.
   */
  public XslSerializer setMethod(Method method) {
    this.method = method;
    return this;
  }

  /**
   * @return Returns the byteOrderMark.
   */
  public boolean isByteOrderMark() {
    return byteOrderMark;
  }

  /**
   * @param byteOrderMark The byteOrderMark to set.
   */
  public XslSerializer setByteOrderMark(boolean byteOrderMark) {
    this.byteOrderMark = byteOrderMark;
    return this;
  }

  /**
   * @return Returns the cdataSectionElements.
   */
  public Set<String> getCDATASectionElements() {
    return cdataSectionElements;
  }

  /**
   * @param cdataSectionElements The cdataSectionElements to set.
   */
  public XslSerializer setCDATASectionElements(Set<String> cdataSectionElements) {
    this.cdataSectionElements = cdataSectionElements;
    return this;
  }

  /**
   * @return Returns the doctypePublic.
   */
  public String getDoctypePublic() {
    return doctypePublic;
  }

  /**
   * @param doctypePublic The doctypePublic to set.
   */
  public XslSerializer setDoctypePublic(String doctypePublic) {
    this.doctypePublic = doctypePublic;
    return this;
  }

  /**
   * @return Returns the doctypeSystem.
   */
  public String getDoctypeSystem() {
    return doctypeSystem;
  }

  /**
   * @param doctypeSystem The doctypeSystem to set.
   */
  public XslSerializer setDoctypeSystem(String doctypeSystem) {
    this.doctypeSystem = doctypeSystem;
    return this;
  }

  /**
   * @return Returns the encoding.
   */
  public String getEncoding() {
    return encoding;
  }

  /**
   * @param encoding The encoding to set.
   */
  public XslSerializer setEncoding(String encoding) {
    this.encoding = encoding;
    return this;
  }

  /**
   * @return Returns the escapeURIAttributes.
   */
  public boolean isEscapeURIAttributes() {
    return escapeURIAttributes;
  }

  /**
   * @param escapeURIAttributes The escapeURIAttributes to set.
   */
  public XslSerializer setEscapeURIAttributes(boolean escapeURIAttributes) {
    this.escapeURIAttributes = escapeURIAttributes;
    return this;
  }

  /**
   * @return Returns the includeContentType.
   */
  public boolean isIncludeContentType() {
    return includeContentType;
  }

  /**
   * @param includeContentType The includeContentType to set.
   */
  public XslSerializer setIncludeContentType(boolean includeContentType) {
    this.includeContentType = includeContentType;
    return this;
  }

  /**
   * @return Returns the indent.
   */
  public boolean isIndent() {
    return indent;
  }

  /**
   * @param indent The indent to set.
   */
  public XslSerializer setIndent(boolean indent) {
    this.indent = indent;
    return this;
  }

  /**
   * @return Returns the mediaType.
   */
  public String getMediaType() {
    return mediaType;
  }

  /**
   * @param mediaType The mediaType to set.
   */
  public XslSerializer setMediaType(String mediaType) {
    this.mediaType = mediaType;
    return this;
  }

  /**
   * @return Returns the normalizationForm.
   */
  public NormalizationForm getNormalizationForm() {
    return normalizationForm;
  }

  /**
   * @param normalizationForm The normalizationForm to set.
   */
  public XslSerializer setNormalizationForm(NormalizationForm normalizationForm) {
    this.normalizationForm = normalizationForm;
    return this;
  }

  /**
   * @return Returns the omitXmlDeclaration.
   */
  public boolean isOmitXmlDeclaration() {
    return omitXmlDeclaration;
  }

  /**
   * @param omitXmlDeclaration The omitXmlDeclaration to set.
   */
  public XslSerializer setOmitXmlDeclaration(boolean omitXmlDeclaration) {
    this.omitXmlDeclaration = omitXmlDeclaration;
    return this;
  }

  /**
   * @return Returns the standalone.
   */
  public Boolean getStandalone() {
    return standalone;
  }

  /**
   * @param standalone The standalone to set.
   */
  public XslSerializer setStandalone(Boolean standalone) {
    this.standalone = standalone;
    return this;
  }

  /**
   * @return Returns the undeclarePrefixes.
   */
  public boolean isUndeclarePrefixes() {
    return undeclarePrefixes;
  }

  /**
   * @param undeclarePrefixes The undeclarePrefixes to set.
   */
  public XslSerializer setUndeclarePrefixes(boolean undeclarePrefixes) {
    this.undeclarePrefixes = undeclarePrefixes;
    return this;
  }

  /**
   * @return Returns the useCharacterMaps.
   */
  public LinkedHashSet<String> getUseCharacterMaps() {
    return useCharacterMaps;
  }

  /**
   * @param useCharacterMaps The useCharacterMaps to set.
   */
  public XslSerializer setUseCharacterMaps(LinkedHashSet<String> useCharacterMaps) {
    this.useCharacterMaps = useCharacterMaps;
    return this;
  }

  /**
   * @return Returns the named CharacterMaps.
   */
  public Map<String, XslExprImpl.XslCharacterMap> getNamedCharacterMaps() {
    return namedCharacterMaps;
  }

  /**
   * @param namedCharacterMaps the named CharacterMaps to set.
   */
  public XslSerializer setNamedCharacterMaps(Map<String, XslExprImpl.XslCharacterMap> namedCharacterMaps) {
    this.namedCharacterMaps = namedCharacterMaps;
    return this;
  }

  /**
   * @return Returns the version.
   */
  public String getVersion() {
    return version;
  }

  /**
   * @param version The version to set.
   */
  public XslSerializer setVersion(String version) {
    this.version = version;
    return this;
  }

  /**
   * @param omitBooleanAttributes The omitBooleanAttributes to set.
   */
  public XslSerializer setOmitBooleanAttributes(boolean omitBooleanAttributes) {
    this.omitBooleanAttributes = omitBooleanAttributes;
    return this;
  }

  /**
   * Any IOException is swallowed, and whatever was written up to that point is returned.
   */
  public String toString(AXml root) {
    StringWriter out = new StringWriter();
    try {
      write(out, root);
    } catch (IOException e) {
      // ignore
    }
    return out.toString();
  }

  public void write(File file, AXml root) throws IOException {
    // An unknown encoding name fails here, before anything is written.
    Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
    try {
      write(out, root);
    } finally {
      out.close();
    }
  }
  /**
   * Closing this writer also closes the caller's stream.
   */
  public void write(OutputStream out, AXml root) throws IOException {
    Writer outw = new BufferedWriter(new OutputStreamWriter(out, encoding));
    write(outw, root);
    outw.close();
  }

  public void write(Writer out, AXml root) throws IOException {
    if (root == null) {
      throw new NullPointerException("root node is null");
    }
    // The declaration always carries version and encoding. It is written with the same encoding
    // name that the stream writers use.
    if (omitXmlDeclaration == false) {
      out.write("<?xml");
      out.write(" version=\"");
      out.write(version);
      out.write("\"");
      out.write(" encoding=\"");
      out.write(encoding);
      out.write("\"");
      if (standalone != null) {
        out.write(" standalone=\"");
        if (standalone) {
          out.write("yes");
        } else {
          out.write("no");
        }
        out.write("\"");
      }
      out.write("?>\n");  }
    if (doctypeSystem != null) {
      out.write("<!DOCTYPE ");
      // For a document node, the DOCTYPE name is taken from its first child element. If there is
      // no such element, no name is written.
      if (root.getNodeType() == Node.DOCUMENT_NODE) { // only on root
        if (root.getFirstChildElement() != null) {
          out.write(root.getFirstChildElement().getNodeName());
        }
      } else {
        out.write(root.getNodeName());
      }
      // A PUBLIC identifier is written only together with doctype-system. doctype-public alone
      // produces no DOCTYPE.
      if (doctypePublic != null) {
        out.write(" PUBLIC \"");
        out.write(doctypePublic);
        out.write("\" \"");
        out.write(doctypeSystem);
        out.write("\"");
      } else {
        out.write(" SYSTEM \"");
        out.write(doctypeSystem);
        out.write("\"");
      }
      out.write(">\n");
    }

    // setup characterReplacements
    if (useCharacterMaps != null && !useCharacterMaps.isEmpty() &&
        namedCharacterMaps != null && !namedCharacterMaps.isEmpty()) {
      Map<String, String> characterReplacements = new HashMap<String, String>();
      collectAllCharacterReplacements(useCharacterMaps, namedCharacterMaps, characterReplacements);
      if (!characterReplacements.isEmpty()) {
        out = new CharacterReplacementWriter(characterReplacements, out);
      }
    }

    // the text method writes only the text content
    if (method != Method.TEXT) {
      writeIntern(out, root);
    } else {
      writeText(out, root);
    }
  }

  /**
   * collect all character replacements in a recursive fashion
   * @param useCharacterMaps
   * @param namedCharacterMaps
   * @param characterReplacements
   */
  private void collectAllCharacterReplacements(LinkedHashSet<String> useCharacterMaps, Map<String, XslExprImpl.XslCharacterMap> namedCharacterMaps, Map<String, String> characterReplacements) {
    for (String useCharacterMap : useCharacterMaps) {
      XslExprImpl.XslCharacterMap namedCharacterMap = namedCharacterMaps.get(useCharacterMap);
      if (namedCharacterMap != null) {
        String subUseCharacterMapsString = namedCharacterMap.getUseCharacterMaps();
        if (subUseCharacterMapsString != null && subUseCharacterMapsString.length() > 0) {
          LinkedHashSet<String> subUseCharacterMapNames = XslExpr.getWhitespaceSeparated(subUseCharacterMapsString);
          // Maps that are referenced are collected before this map's own entries. As a result, a
          // map's own replacements override those of the maps it uses, and a later name in the set
          // overrides an earlier one. Names with no map entry are skipped.
          collectAllCharacterReplacements(subUseCharacterMapNames, namedCharacterMaps, characterReplacements);
        }
        characterReplacements.putAll(namedCharacterMap.charReplacments);
      }
    }
  }

  /**
   * This is an iterative depth-first walk in document order, with no recursion. level counts the
   * open elements and sets the indentation depth.
   */
  private void writeIntern(Writer out, AXml root) throws IOException {
    AXml node = root;
    int level = 0;
    do {
      int nodeType = node.getNodeType();
      // Indentation for a node is written before its markup, at the current depth.
      if (indent && canIndentOutside(node)) {
        for (int i = level; i > 0; i--) {
          out.write("  ");  // TODO [one day] indent-eintrag verwenden
        }
      }
      switch (nodeType) {
      case Node.COMMENT_NODE:
        out.write("<!--");
        String value = node.getNodeValue();
        if (value != null) {
          out.write(value);
        } else {
          // TODO endless loop for xml-serialize test
          out.write(' ');
        }
        out.write("-->");
        break;
      case Node.CDATA_SECTION_NODE:
      case Node.TEXT_NODE:
        AXml parentNode = node.getParentNode();
        String parentNodeName = parentNode != null ? parentNode.getNodeName() : null;
        // The content of HTML script and style elements is written without escaping.
        if (method == Method.HTML && ("script".equals(parentNodeName) || "style".equals(parentNodeName))) {
          // unescaped parent html tags script content
          out.append(node.getNodeValue());
        } else if (cdataSectionElements != null && cdataSectionElements.contains(parentNodeName)) {
          out.write("<![CDATA[");
          AXml nextSibling;
          do {
            value = node.getNodeValue();
            if (value != null) {
              // split each ]]> across two CDATA sections
              int index = value.indexOf("]]>");
              while (index >= 0) {
                // Each "]]>" is split across two CDATA sections: the text up to and including "]]"
                // goes in the current section, and the ">" starts the next one. For example,
                // "a]]>b" becomes "a]]]]><![CDATA[>b" inside the outer "<![CDATA[" and "]]>".
                out.write(value.substring(0, index + 2));
                out.write("]]><![CDATA[");
                value = value.substring(index + 2);
                index = value.indexOf("]]>");
              }
              out.write(value);
            }
            // adjacent text siblings go into the same CDATA section
            nextSibling = node.getNextSibling();
            if (nextSibling != null) {
              nodeType = nextSibling.getNodeType();
              if (nodeType == Node.TEXT_NODE || nodeType == Node.CDATA_SECTION_NODE) {
                // Adjacent text siblings are merged into the same CDATA section. The outer
                // traversal then continues from the last merged sibling, so none of them is
                // written twice.
                node = nextSibling;
              } else {
                nextSibling = null;
              }
            }
          } while (nextSibling != null);
          out.write("]]>");
        } else {
          value = node.getNodeValue();
          writeEscapedElement(out, value);
        }
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        out.write('<');
        out.write(node.getNodeName());
        out.write(' ');
        value = node.getNodeValue();
        if (value != null) {
          out.write(value);
        }
        out.write("?>");
        break;
      case Node.DOCUMENT_TYPE_NODE:
        out.write('<');
        out.write(node.getNodeName());
        out.write(' ');
        value = node.getNodeValue();
        if (value != null) {
          out.write(value);
        }
        out.write(">");
        break;
      case Node.ELEMENT_NODE:
        out.append("<");
        out.append(node.getNodeName());
        writeAttributes(out, node);
        if (node.getFirstChild() != null) {
          out.append('>');
        } else {
          // Elements without children are written as "<x/>" for XML. For XHTML, void elements
          // become "<br />" and all others an explicit "<p></p>". For HTML, void elements become
          // "<br>", matched case-insensitively, and all others an open/close pair.
          if (method == Method.XML) {
            out.append("/>");
          } else {
            if (method == Method.XHTML) {
              if (emptyContentModel.contains(node.getNodeName())) {
                out.append(" />");
              } else {
                out.append('>').append("</").append(node.getNodeName()).append(">");
              }
            } else { // regular html
              if (emptyContentModel.contains(node.getNodeName().toLowerCase())) {
                out.append(">");
              } else {
                out.append('>').append("</").append(node.getNodeName()).append(">");
              }
            }
          }
        }
        break;
      default:
        break;
      }
      if (node.getFirstChild() != null) {
        if (indent && canIndentInside(node)) {
          out.write("\n");
        }
        // Only elements add an indentation level. A non-element node with children is descended
        // into without indenting deeper. The matching decrement is in the end-tag branch.
        if (nodeType == Node.ELEMENT_NODE) { // overwritten by process instruciton?
          level ++;
        }
        node = node.getFirstChild(); // DOWN
      } else {
        // A node without children ends its line when indentation is allowed around it.
        if (indent && canIndentOutside(node)) {
          out.write("\n");
        }
        // upward down - write end tag
        do { // loop if no next slibing found
          {
            // End tags are written on the way up, and only for elements that have children.
            // Elements without children were already closed when their start tag was written.
            if (node.getFirstChild() != null && node.getNodeType() == Node.ELEMENT_NODE) {
              level --;
              if (indent && canIndentInside(node)) {
                for (int i = level; i > 0; i--) {
                  out.write("  ");  // TODO [one day] indent-eintrag verwenden
                }
              }
              out.append("</").append(node.getNodeName()).append('>');
              if (indent && canIndentOutside(node)) {
                out.append("\n");
              }
            }
          }
          // The walk stops when it climbs back to root, after root's own end tag, so the siblings
          // of root are never written.
          if (node == root) {
            out.flush();
            return;
          } else if (node.getNextSibling() != null) {
            node = node.getNextSibling(); //  right
            break;
          } else {
            node = node.getParentNode(); // UP
          }
        } while (node != null);
        // The climb reached a null parent without passing root, which means root is not an
        // ancestor of the current node.
        if (node == null) throw new NullPointerException("internal error, parent is null");
      }
    } while (true);
  }

  /**
   * Trivial algorithm for deciding whether or not to output indentation whitespace
   * around a node.
   * <p>No indentation for document fragments, documents and text nodes, nor when the parent has
   * xml:space="preserve" or contains any non-whitespace text node children
   * (mixed content). Text children of cdata-section elements are not checked.
   * @param node
   */
  private boolean canIndentOutside(AXml node) {
    // Indentation is never added around document fragments, documents and text nodes.
    // Indentation is also suppressed under xml:space="preserve" and in mixed content, where any
    // sibling text holds non-whitespace.
    switch (node.getNodeType()) {
    case Node.DOCUMENT_FRAGMENT_NODE:
    case Node.DOCUMENT_NODE:
    case Node.TEXT_NODE:
      return false;
    default:
      break;
    }
    AXml parentNode = node.getParentNode();
    if (parentNode != null) {
      if ("preserve".equals(parentNode.getAttr("xml:space"))) {
        return false;
      }
      // When the parent is a cdata-section element, the mixed-content scan is skipped.
      if (cdataSectionElements == null || !cdataSectionElements.contains(parentNode.getNodeName())) {
        AXml child = parentNode.getFirstChild();
        while (child != null) {
          if (child.getNodeType() == Node.TEXT_NODE
              && child.getNodeValue() != null && child.getNodeValue().trim().length() > 0) { // TODO [minor] check performance of this test
            return false;
          }
          child = child.getNextSibling();
        }
      }
    }
    return true;
  }

  /**
   * Trivial algorithm for deciding whether or not to output indentation whitespace
   * inside a node, i.e. after its start tag and before its end tag.
   * <p>No indentation for document fragments, documents and text nodes, nor when the node has
   * xml:space="preserve" or contains any non-whitespace text node children
   * (mixed content). Text children of cdata-section elements are not checked.
   * @param node
   */
  private boolean canIndentInside(AXml node) {
    switch (node.getNodeType()) {
    case Node.DOCUMENT_FRAGMENT_NODE:
    case Node.DOCUMENT_NODE:
    case Node.TEXT_NODE:
      return false;
    default:
      break;
    }
    if ("preserve".equals(node.getAttr("xml:space"))) {
      return false;
    }
    if (cdataSectionElements == null || !cdataSectionElements.contains(node.getNodeName())) {
      AXml child = node.getFirstChild();
      while (child != null) {
        if (child.getNodeType() == Node.TEXT_NODE
            && child.getNodeValue() != null && child.getNodeValue().trim().length() > 0) { // TODO [minor] check performance of this test
          return false;
        }
        child = child.getNextSibling();
      }
    }
    return true;
  }

  private void writeAttributes(Writer out, AXml element) throws IOException {
    for (Node nextAttribute : element.getAttributes()) {
      String qName = nextAttribute.getNodeName();
      boolean replacementsDisabled = false;
      // namespace declarations are written without character maps
      if (out instanceof CharacterReplacementWriter && qName != null && ("xmlns".equals(qName) || qName.startsWith("xmlns:"))) {
        ((CharacterReplacementWriter) out).disableCharacterReplacements();
        replacementsDisabled = true;
      }
      Object nodeValueObject = nextAttribute.getNodeValueObject();
      if (nodeValueObject instanceof AttributeWriter) {
        ((AttributeWriter)nodeValueObject).writeEscapedAttr(out, qName);
      } else {
        writeEscapedAttr(out, null, qName, nodeValueObject);
      }
      if (replacementsDisabled) {
        ((CharacterReplacementWriter) out).enableCharacterReplacements();
      }
    }
  }

  // HashSet of HTML empty elements
  static HashSet<String> emptyContentModel = new HashSet<String>();
  static {
    emptyContentModel.add("area");
    emptyContentModel.add("base");
    emptyContentModel.add("br");
    emptyContentModel.add("col");
    emptyContentModel.add("hr");
    emptyContentModel.add("img");
    emptyContentModel.add("input");
    emptyContentModel.add("link");
    emptyContentModel.add("meta");
    // deprecated:
    emptyContentModel.add("basefont");
    emptyContentModel.add("frame");
    emptyContentModel.add("isindex");
    emptyContentModel.add("param");
  }

  /**
   * Write the necessary escaping to write value as attribute value
   * Replace '"' with "&quot;" and "'" with "&apos;"
   * Replace "<" with "&lt;" (not for method html)
   * Replace ">" with "&gt;"
   * Replace "&" with "&amp;" (for method html not if followed by "{")
   * Replace "\n", "\r" and "\t" with hex character references, drop other control characters
   *
   * For method html an attribute whose value equals its name is written as the bare name,
   * unless omitBooleanAttributes is set.
   **/
  public void writeEscapedAttr(Writer out, String jspPrefix, String qName, Object nodeValueObject) throws IOException {
    // A null name or value drops the attribute completely, including its leading space.
    if (qName == null || nodeValueObject == null) return;
    String s = nodeValueObject.toString();
    if (s != null) {
      out.write(' ');

      // In HTML, an attribute whose value equals its name is minimized, so checked="checked" is
      // written as " checked".
      if (method == Method.HTML && !omitBooleanAttributes && qName.equals(s)) {
        out.write(qName);
        return;
      }
      if (jspPrefix != null) {
        out.write(jspPrefix);
      }
      out.write(qName);
      out.write("=\"");
      int len = s.length();
      for (int i = 0; i < len; i++) {
        char ch = s.charAt(i);
        // In HTML, "&{" is kept unescaped and '<' is not escaped.
        if (ch == '&' && (method != Method.HTML || i + 1 >= len || s.charAt(i + 1) != '{')) {
          out.write("&amp;");
        } else if (ch == '<' && method != Method.HTML) {
          out.write("&lt;");
        } else if (ch == '>') {
          out.write("&gt;");
        } else if (ch == '"') {
          out.write("&quot;");
        } else if (ch == '\'') {
          out.write("&apos;");
        } else if (ch < 0x20) {
          // Tab, newline and carriage return become "&#x9;", "&#xa;" and "&#xd;" (lower-case hex).
          // A parser would normalize them to spaces if they were written literally. Other control
          // characters are dropped.
          if (ch == '\r' || ch == '\n' || ch == '\t') {
            out.write("&#x");
            out.write(Integer.toString(ch, 16));
            out.write(';');
          }
        } else {
          out.write(ch);
        }
      }
      out.write('"');
    }
  }

  /**
   * Write the necessary escaping to write value as element value
   * Replace ">" with "&gt;"
   * Replace "<" with "&lt;"
   * Replace "&" with "&amp;"
   * Keep "\n", "\r" and "\t", drop other control characters
   * @param out
   * @param value
   * @throws IOException 
   */
  public void writeEscapedElement(Writer out, Object value) throws IOException {
    if (value == null) return;
    String s = value.toString();
    int len = s.length();
    for (int i = 0; i < len; i++) {
      char ch = s.charAt(i);
      if (ch == '&') {
        out.write("&amp;");
      } else if (ch == '<') {
        out.write("&lt;");
      } else if (ch == '>') {
        out.write("&gt;");
      } else if (ch < 0x20) {
        // In element content, tab, newline and carriage return are kept as they are, and other
        // characters below 0x20 are dropped.
        if (ch == '\r' || ch == '\n' || ch == '\t') {
          out.write(ch);
        }
      } else {
        out.write(ch);
      }
    }
  }

  /**
   * This uses the same non-recursive walk as writeIntern. Only values of CDATA sections and text
   * nodes are output.
   */
  private void writeText(Writer out, AXml root) throws IOException {
    AXml node = root;
    all_loop: do {
      switch (node.getNodeType()) {
      case Node.CDATA_SECTION_NODE:
      case Node.TEXT_NODE:
        String value = node.getNodeValue();
        if (value != null) {
          out.write(value);
        }
        break;
      default:
        break;
      }
      if (node.getFirstChild() != null) {
        node = node.getFirstChild(); // DOWN
      } else {
        do { // loop if there are no next slibings of node but root is not reached and there are parents
          // Root is checked before its siblings, so the walk never leaves root's subtree.
          if (node != root) {
            if (node.getNextSibling() != null) {
              node = node.getNextSibling(); // RIGHT
              // The labeled continue skips the null check and restarts the walk with the sibling.
              continue all_loop;
            } else {
              node = node.getParentNode(); // UP
            }
          } else {
            out.flush();
            return;
          }
        } while (node != null);
      }
      if (node == null) throw new NullPointerException("internal error, parent is null");
    } while (true);
  }

  public static void writeUnEscaped(Writer out, String s) throws IOException {
    if (s == null) return;
    int i = 0;
    int iamp = s.indexOf('&', i);
    while (iamp >= 0) {
      int iend = s.indexOf(';', iamp);
      // If an '&' has no ';' after it, decoding stops, and the rest of the string from the last
      // position is written unchanged at the end.
      if (iend < 0) {
        break;
      }
      out.write(s, i, iamp - i);
      String entity = s.substring(iamp, iend + 1);
      // The entity runs from '&' to the next ';', so it has at least two characters and charAt(1)
      // is always in range. A numeric reference that does not parse, such as "&#;" or "&#xZZ;", is
      // caught below and written back as it stands.
      if (entity.charAt(1) == '#') {
        try {
          int codePoint;
          if (entity.charAt(2) == 'x') {
            codePoint = Integer.parseInt(entity.substring(3, entity.length() - 1), 16);
          } else {
            codePoint = Integer.parseInt(entity.substring(2, entity.length() - 1));
          }
          if (codePoint < Character.MIN_SUPPLEMENTARY_CODE_POINT) {
            out.write(codePoint);
          } else {  // surrogates
            // A code point above 0xFFFF is written as a UTF-16 surrogate pair, e.g. 0x1F600 as
            // 0xD83D 0xDE00.
            out.write(Character.highSurrogate(codePoint));
            out.write(Character.lowSurrogate(codePoint));
          }
        // TODO print log output if this happens
        // TODO print XML if this happens
        } catch (Exception e) {
          out.write(entity);
        }
      } else if (entity.equals("&amp;")) {
        out.write('&');
      } else if (entity.equals("&lt;")) {
        out.write('<');
      } else if (entity.equals("&gt;")) {
        out.write('>');
      } else if (entity.equals("&apos;")) {
        out.write('\'');
      } else if (entity.equals("&quot;")) {
        out.write('"');
      } else { // TODO support all XML-entities
        out.write(entity);
      }
      i = iend + 1;
      iamp = s.indexOf('&', i);
    }
    // This writes everything after the last decoded reference, or the whole string when it
    // contains no complete reference.
    out.write(s.substring(i));
  }

  /**
   * This parses a fixed relative path and prints the document with the default settings: method
   * xml, with a declaration.
   */
  public static void main(String[] args) throws Exception {
    AXml xml = CXmlUtil.parse(new File("java/eclipse-class/xpath-saxon.xml"));
    xml = xml.getDocumentNode();
    XslSerializer out = new XslSerializer();
    System.out.println(out.toString(xml)); // TODO "http://www.w3.org/1999/xhtml".equals(node.getNamespaceUri())

  }

}
