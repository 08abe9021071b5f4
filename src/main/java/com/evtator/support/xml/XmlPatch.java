/*
 * Applies XML patch documents to a source XML document and validates patch documents against a
 * schema. Each apply overload turns the source into a DOM Document and the patch into an AXml
 * tree, then applyInternal hands both to applyCommands. applyCommands dispatches each p:* child of
 * the patch root to a PatchCommand looked up by local name. Commands locate their target through
 * evaluateXPathExpression, which can create missing elements, and then change the shared DOM in
 * place. Errors from separate commands are gathered into one XmlPatchException instead of stopping
 * at the first one, and the patched DOM is converted back to AXml.
 */
package com.evtator.support.xml;

import com.evtator.support.io.FileURL;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XmlPatch {

	private static Logger logger = Logger.getLogger(XmlPatch.class.getName());

	public static final String	XML_PATCH_URI =	"http://www.evtator.com/xml/3.0.0/xml-patch";
	/**
	 * Keyed by the local name of a patch element, so "p:add" maps to "add"; the command objects
	 * hold no state and are shared by every call.
	 */
	private static Map<String, PatchCommand> patchCmds = new HashMap<String, PatchCommand>();

	static {
		patchCmds.put("add", new AddCommand());
		patchCmds.put("add-attr", new AddAttrCommand());
		patchCmds.put("replace", new ReplaceCommand());
		patchCmds.put("replace-attr", new ReplaceAttrCommand());
		patchCmds.put("remove", new RemoveCommand());
		patchCmds.put("replace-all-attrs", new ReplaceAllAttrsCommand());
		patchCmds.put("context", new ContextCommand());
	}

	/**
	 * Chosen per command by its on-not-found attribute, in any letter case; when the attribute is
	 * absent the default is ERROR.
	 */
	public enum OnNotFound {
		IGNORE,
		ERROR,
		CREATE
	}

	/**
	 * The stream overloads and the FileURL overloads parse the source into a DOM and the patch
	 * into an AXml tree before patching.
	 */
	public static AXml apply(InputStream srcIn, InputStream patchIn) throws SAXException, IOException, XmlPatchException {
		DocumentBuilder docBuilder = CXmlUtilDOM.getDocBuilder();
        Document srcDoc = docBuilder.parse(srcIn);
        AXml patchXml = CXmlUtil.parse(patchIn);
        return applyInternal(srcDoc, patchXml);
	}

	public static AXml apply(FileURL srcFile, FileURL patchFile) throws SAXException, IOException, XmlPatchException {
		DocumentBuilder docBuilder = CXmlUtilDOM.getDocBuilder();
        Document srcDoc = docBuilder.parse(srcFile);
        AXml patchXml = CXmlUtil.parse(patchFile);
        return applyInternal(srcDoc, patchXml);
	}

	public static AXml apply(FileURL srcFile, AXml patchXml) throws SAXException, IOException, XmlPatchException {
		DocumentBuilder docBuilder = CXmlUtilDOM.getDocBuilder();
        Document srcDoc = docBuilder.parse(srcFile);
        return applyInternal(srcDoc, patchXml);
	}

	/**
	 * The AXml source is converted to a new DOM, and the patched result is a fresh AXml built from
	 * that DOM.
	 */
	public static AXml apply(AXml srcXml, AXml patchXml) throws XmlPatchException {
        Document srcDoc = CXmlUtil.toDOM(srcXml);
        return applyInternal(srcDoc, patchXml);
	}

	/**
	 * The file stream is opened and closed here, including when validation throws.
	 */
	public static AXml validatePatchXml(FileURL patchFile, String schemaDir) throws SAXException, IOException, XmlPatchException {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(patchFile));
			return validateAndParse(new InputSource(in), schemaDir);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * The tree is written out as text and parsed again, so validation runs on its serialized form.
	 */
	public static AXml validatePatchXml(AXml patchXml, String schemaDir) throws SAXException, IOException, XmlPatchException {
		InputSource in = new InputSource(new StringReader(patchXml.toString()));
		return validateAndParse(in, schemaDir);
	}

	/**
	 * The caller owns patchIn and must close it.
	 */
	public static AXml validatePatchXml(InputStream patchIn, String schemaDir) throws SAXException, IOException, XmlPatchException {
		return validateAndParse(new InputSource(patchIn), schemaDir);
	}

	/**
	 * A new XPath object is created for each call, so separate apply calls do not share one.
	 */
	private static AXml applyInternal(Document srcDoc, AXml patchXml) throws XmlPatchException {
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Original document:\n" + CXmlUtilDOM.toString(srcDoc));
		}

		// The logged time covers both applying the commands and converting the DOM back to AXml.
		long t1 = System.currentTimeMillis();
		XmlPatchException exSum = applyCommands(srcDoc, patchXml, xpath);  // applyCommands loops through p:* nodes and applies each command
        AXml srcXml = CXmlUtil.toCXml(srcDoc);
		long t2 = System.currentTimeMillis();
		logger.fine("Patching xml took (ms): " + (t2 - t1));
		// By this point the commands that succeeded have already changed srcDoc, but the converted
		// result is not returned to the caller when errors were collected.
		if (exSum != null) {
			throw exSum;
		}
		return srcXml;
	}

	/**
	 * Returns null when every command succeeded; otherwise returns one exception that carries the
	 * others. Processing continues after each failing command.
	 */
	private static XmlPatchException applyCommands(Node srcNode, AXml patchXml, XPath xpath) {
		XmlPatchException exSum = null;
		boolean noPatchCmdFound = true;
		for (AXml pXml = patchXml.getFirstChildElement(); pXml != null; pXml = pXml.getNextSiblingElement() ) {
			// Matches the literal "p:" prefix in the element name rather than a namespace URI;
			// child elements with any other prefix are skipped without an error.
			if (pXml.getNodeName().startsWith("p:")) {
				logger.finer("Applying patch:\n" + pXml.toString());
				noPatchCmdFound = false;
				String nodeName = pXml.getLocalName();
				try {
					PatchCommand cmd = patchCmds.get(nodeName);
					if (cmd == null) {
						throw new XmlPatchException("Unknown patch command: " + nodeName);
					} else {
						cmd.applyCmd(srcNode, pXml, xpath);
					}
				} catch (XmlPatchException e) {
					if (exSum == null) {
						exSum = e;
					} else {
						exSum.addException(e);
					}
					logger.finer("XmlPatchException (continuing...): " + e.getMessage());
				} catch (Exception e) {
					XmlPatchException ex = new XmlPatchException("Error applying patch command: ", e);
					if (exSum == null) {
						exSum = ex;
					} else {
						exSum.addException(ex);
					}
					logger.finer("XmlPatchException (continuing...): " + e.getMessage());
				}
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Updated document:\n" + CXmlUtilDOM.toString(srcNode));
				}
			}
		}
		// A patch root, or a context command, that has no p:* children at all counts as an error.
		if (noPatchCmdFound) {
			XmlPatchException ex = new XmlPatchException("Patch file without patch command");
			if (exSum == null) {
				exSum = ex;
			} else {
				exSum.addException(ex);
			}
		}
		return exSum;
	}

	/**
	 * Resolves the select attribute against srcNode to the first matching node. When nothing
	 * matches, on-not-found decides whether to return null, throw, or create the missing element
	 * chain.
	 */
	private static Node evaluateXPathExpression(Node srcNode, AXml patchXml, XPath xpath) throws XmlPatchException {
		String xpathExpr = patchXml.getEx("@select");
		Node resultNode;
		try {
			resultNode = (Node) xpath.evaluate(xpathExpr, srcNode, XPathConstants.NODE);
		} catch (Exception e) {
			throw new XmlPatchException("Can't evaluate xpath expression in cmd: " + patchXml.toString(), e);
		}
		if (resultNode == null) {
			OnNotFound notFoundAction = OnNotFound.valueOf(patchXml.getAttr("on-not-found", "error").toUpperCase(Locale.ROOT));
			switch (notFoundAction) {
			case IGNORE:
				return null;
			case ERROR:
				throw new XmlPatchException("Can't find node for expression: " + xpathExpr);
			case CREATE:
				Node existingNode = null;
				int idxSlash;
				try {
					// Tries ever shorter prefixes of the path until one resolves. For
					// "/config/db/pool[@name='main']" with only /config present, it tries
					// "/config/db" (no match) and then "/config" (match), so idxSlash ends at the
					// slash before "db".
					idxSlash = xpathExpr.lastIndexOf('/');
					// A slash at index 0 is never tried, because that prefix would be an empty
					// expression; an absolute path whose first step is also missing ends with no
					// parent found.
					while (idxSlash > 0) {
						existingNode = (Node) xpath.evaluate(xpathExpr.substring(0, idxSlash), srcNode, XPathConstants.NODE);
						if (existingNode != null) {
							break;
						}
						idxSlash = xpathExpr.lastIndexOf('/', idxSlash - 1);
					}
					// A relative expression whose first step is missing is created under the context element.
					if (existingNode == null && idxSlash < 0 && srcNode instanceof Element) {
						existingNode = srcNode;
					}
				} catch (Exception e) { // invalid xpath expr
					throw new XmlPatchException("Can't create node from XPath expression in cmd: " + patchXml.toString(), e);
				}
				// Reached for an absolute path with no existing step, or for a relative path whose
				// context node is not an Element.
				if (existingNode == null) {
					throw new XmlPatchException("Can't create node (cannot find where to create it) from XPath expression in cmd: " + patchXml.toString());
				}
				Pattern p = Pattern.compile("(.*)\\[@(.*)=['\"](.*)['\"]\\]");		// quick'n'dirty, doesn't support all valid xpaths

				// Continuing the example, the split gives ["db", "pool[@name='main']"], so "db" is
				// appended under config, and "pool" is appended under db with the attribute
				// name="main". The deepest new element is returned.
				String[] newNodes = xpathExpr.substring(idxSlash + 1).split("/");
				for (String newNode : newNodes) {
					String attrName = null;
					String attrValue = null;
					Matcher m = p.matcher(newNode);
					if (m.matches()) {
						newNode = m.group(1);
						attrName = m.group(2);
						attrValue = m.group(3);
					}
					// The element is created without a namespace, using the step text as its name.
					Element elt = existingNode.getOwnerDocument().createElement(newNode);
					existingNode.appendChild(elt);
					if (attrName != null) {
						elt.setAttribute(attrName, attrValue);
					}
					existingNode = elt;
				}
				return existingNode;
			}
		}
		return resultNode;
	}


	private static AXml validateAndParse(InputSource in, String schemaDir) throws SAXException, IOException, XmlPatchException {
		long t1 = System.currentTimeMillis();
		XMLReader xr = CXmlUtil.getValidatingXMLReader(schemaDir);

		CXmlUtil.CXmlSAXContentHandler contentHandler = new CXmlUtil.CXmlSAXContentHandler();
        xr.setContentHandler(contentHandler);
        xr.setProperty("http://xml.org/sax/properties/lexical-handler", contentHandler);

        ValidateErrorHandler validateErrorHandler = new ValidateErrorHandler();
        xr.setErrorHandler(validateErrorHandler);

        long t2 = System.currentTimeMillis();
        xr.parse(in);
        AXml root = contentHandler.getRoot();
        contentHandler.reset();
		long t3 = System.currentTimeMillis();
		logger.fine("validateAndParse() took (ms): " + (t3 - t1) + " (and for creating XMLReader: " + (t2 - t1) + ")");
		if (validateErrorHandler.validateErrors != null) {
			throw validateErrorHandler.validateErrors;
		}
		return root;
	}

    /**
     * Gathers every warning, error and fatal error reported by the validating parser into one
     * XmlPatchException, which validateAndParse throws once parsing has returned. As a result,
     * warnings also make validation fail.
     */
    static class ValidateErrorHandler implements ErrorHandler {
		XmlPatchException validateErrors = null;

        public void error(SAXParseException exception) throws SAXException {
        	addException(exception);
        }

        public void fatalError(SAXParseException exception) throws SAXException {
        	addException(exception);
        }

        public void warning(SAXParseException exception) throws SAXException {
        	addException(exception);
        }

		private void addException(SAXParseException exception) {
			if (validateErrors == null) {
				validateErrors = new XmlPatchException(exception);
			} else {
				validateErrors.addException(new XmlPatchException(exception));
			}
		}

    }

    /**
     * Applies one patch element to the DOM. Context-relative select expressions are resolved
     * against srcNode.
     */
    interface PatchCommand {
    	void applyCmd(Node srcNode, AXml pXml, XPath xpath) throws XmlPatchException;
    }

    /**
     * Inserts the content of the command element relative to the selected node. With pos="child"
     * (the default) it goes at the end of the node's children; with "before" or "after" it becomes
     * a sibling of the node.
     */
    static class AddCommand implements PatchCommand {

    	private enum AddPos {child, before, after};

		public void applyCmd(Node srcNode, AXml pXml, XPath xpath) throws XmlPatchException {
			// The command must carry content to insert, and it must not carry an attr attribute.
			if (pXml.getAttr("attr") != null || pXml.getFirstChild() == null) {
				throw new XmlPatchException("Wrong 'attr' command");
			}
			Node node = evaluateXPathExpression(srcNode, pXml, xpath);
			if (node == null) {
				return;
			}
			if (node instanceof Attr) {
				throw new XmlPatchException("Can't add to attribute nodes. Use 'add-attr' command instead");
			}
			DocumentFragment pDocFrag = CXmlUtil.toDOMFragment(pXml, node.getOwnerDocument());
			// The fragment is imported deeply into the target document before it is inserted,
			// because the DOM rejects nodes from another document.
			pDocFrag = (DocumentFragment) node.getOwnerDocument().importNode(pDocFrag, true);

			// Enum.valueOf is case-sensitive, so only the exact lowercase names child, before and
			// after are accepted.
			AddPos pos = AddPos.valueOf(pXml.get("@pos", "child"));
			switch (pos) {
			case child:
				// Inserting a DocumentFragment moves its children into place; the fragment node
				// itself is not inserted.
				node.appendChild(pDocFrag);
				break;
			case before:
				node.getParentNode().insertBefore(pDocFrag, node);
				break;
			// When the node is the last child, appending to the parent gives the same position
			// that insertBefore would give after the node.
			case after:
				if (node.getNextSibling() != null) {
					node.getParentNode().insertBefore(pDocFrag, node.getNextSibling());
				} else {
					node.getParentNode().appendChild(pDocFrag);
				}
				break;
			}
		}

    }

    /**
     * Adds a new attribute to the selected element and fails when an attribute with that name
     * already exists. Use replace-attr to overwrite one.
     */
    static class AddAttrCommand implements PatchCommand {

		public void applyCmd(Node srcNode, AXml pXml, XPath xpath) throws XmlPatchException {
			Node node = evaluateXPathExpression(srcNode, pXml, xpath);
			if (node == null) {
				return;
			}
			if (! (node instanceof Element)) {
				throw new XmlPatchException("Selected node '" + node.getNodeName() + "' is not an element node" );
			}

			String attr = pXml.getEx("@attr");
			String value = pXml.getEx("@value");
			Element element = (Element) node;
			if (element.getAttributeNode(attr) != null) {
				throw new XmlPatchException("Attribute '" + attr + "' already exists");
			}
			element.setAttribute(attr, value);
		}

    }

    /**
     * Swaps the selected non-attribute node for the imported fragment.
     */
    static class ReplaceCommand implements PatchCommand {

    	public void applyCmd(Node srcNode, AXml pXml, XPath xpath) throws XmlPatchException {
			Node node = evaluateXPathExpression(srcNode, pXml, xpath);
			if (node == null) {
				return;
			}
			if (node instanceof Attr) {
				throw new XmlPatchException("Can't replace attribute '" + node.getNodeName() + "' nodes. Use 'replace-attr' command instead");
			}
			DocumentFragment pDocFrag = CXmlUtil.toDOMFragment(pXml, node.getOwnerDocument());
			pDocFrag = (DocumentFragment) node.getOwnerDocument().importNode(pDocFrag, true);
			// The DOM puts the fragment's children where the old node stood, keeping their order.
			node.getParentNode().replaceChild(pDocFrag, node);
    	}

    }

    /**
     * Sets the attribute whether or not it exists already, unlike add-attr.
     */
    static class ReplaceAttrCommand implements PatchCommand {

		public void applyCmd(Node srcNode, AXml pXml, XPath xpath) throws XmlPatchException {
			Node node = evaluateXPathExpression(srcNode, pXml, xpath);
			if (node == null) {
				return;
			}
			if (! (node instanceof Element)) {
				throw new XmlPatchException("Selected node '" + node.getNodeName() + "' is not an element node" );
			}

			String attr = pXml.getEx("@attr");
			String value = pXml.getEx("@value");
			Element element = (Element) node;
            element.setAttribute(attr, value);
		}

    }

    /**
     * Deletes the selected node. An attribute is removed from its owner element, because
     * attributes have no parent node.
     */
    static class RemoveCommand implements PatchCommand {

		public void applyCmd(Node srcNode, AXml pXml, XPath xpath) throws XmlPatchException {
			Node node = evaluateXPathExpression(srcNode, pXml, xpath);
			if (node == null) {
				return;
			}
			if (node instanceof Attr) {
				Attr attrNode = (Attr) node;
				attrNode.getOwnerElement().removeAttributeNode(attrNode);
			} else {
				node.getParentNode().removeChild(node);
			}
		}

    }

    /**
     * Copies every attribute of the single element inside the command onto the selected element.
     * Attributes of the target that the patch element does not list are left as they are.
     */
    static class ReplaceAllAttrsCommand implements PatchCommand {

		public void applyCmd(Node srcNode, AXml pXml, XPath xpath) throws XmlPatchException {
			Node node = evaluateXPathExpression(srcNode, pXml, xpath);
			if (node == null) {
				return;
			}
			if (! (node instanceof Element)) {
				throw new XmlPatchException("Selected node '" + node.getNodeName() + "' is not an element node" );
			}

			Element element = (Element) node;
			DocumentFragment pDocFrag = CXmlUtil.toDOMFragment(pXml, node.getOwnerDocument());
			pDocFrag = (DocumentFragment) node.getOwnerDocument().importNode(pDocFrag, true);

			boolean foundElement = false;
			// Non-element nodes in the fragment, such as whitespace text, are skipped; only
			// element children count toward the limit of one.
			NodeList pChildNodes = pDocFrag.getChildNodes();
			for (int ii = 0; ii < pChildNodes.getLength(); ii++) {
				Node pChildNode = pChildNodes.item(ii);
				if (pChildNode instanceof Element) {
					if (foundElement) {
						throw new XmlPatchException("Exactly one child element is allowed: " + pXml.toString());
					}
					foundElement = true;
					if (! (pChildNode instanceof Element)) {
						throw new XmlPatchException("Selected node '" + pChildNode.getNodeName() + "'in the patch cmd is not an element node");
					}
					Element pElement = (Element) pChildNode;
					// Any child node counts here, including whitespace text, so the patch element
					// must be written as empty.
					if (pElement.getChildNodes().getLength() > 0) {
						throw new XmlPatchException("No child elements of patch element are allowed: " + pXml.toString());
					}
					NamedNodeMap pAttrs = pElement.getAttributes();
					for (int jj = 0; jj < pAttrs.getLength(); jj++) {
						Attr pAttr = (Attr) pAttrs.item(jj);
						String value = pAttr.getValue();
						Attr attr = element.getAttributeNode(pAttr.getName());
						// An attribute that already holds the same value is an error, but the
						// attributes processed before it in this loop have already been set.
						if (attr != null && value.equals(attr.getValue())) {
							throw new XmlPatchException("Unnecessary command since attribute value already has desired value. Attribute '" + pAttr.getName() + "' of patch xml: " + pXml);
						}
						element.setAttribute(pAttr.getName(), value);
					}
				}
			}
			if (! foundElement) {
				throw new XmlPatchException("No child element found: " + pXml.toString());
			}
		}

    }

    /**
     * Runs the nested p:* commands with the selected node as their context, so their relative
     * select expressions start from that node.
     */
    static class ContextCommand implements PatchCommand {

		public void applyCmd(Node srcNode, AXml pXml, XPath xpath) throws XmlPatchException {
			Node node = evaluateXPathExpression(srcNode, pXml, xpath);
			if (node == null) {
				return;
			}
			// The nested errors are thrown as a single exception, which the outer applyCommands
			// then merges into its own summary.
			XmlPatchException exSum = applyCommands(node, pXml, xpath);
			if (exSum != null) {
				throw exSum;
			}
		}

    }

}
