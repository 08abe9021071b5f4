/*
 * Turns parsed XSLT instruction elements into expression nodes that can be evaluated against an
 * XPath context. Each nested class is built from one stylesheet element. Its constructor reads and
 * checks the attributes, compiles XPath expressions and attribute value templates, and registers
 * declarations such as templates, outputs, functions, variables and decimal formats in the root
 * stylesheet's maps. Child instructions arrive afterwards through addArgument, and doneArguments
 * runs once the children are complete. At run time evalImpl walks the tree: the stylesheet
 * evaluates its globals, then picks the best matching template by priority and mode, falling back
 * to imports and built-in templates. The context carries the current stylesheet, template, mode,
 * variables, grouping and the namespace declarations already in scope in the result, and most
 * instructions copy it before changing any of these.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Node;

import java.net.URL;
import java.text.Collator;
import java.text.DecimalFormatSymbols;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Outer holder for the instruction node classes, the XSLT attribute-name constants they read, and
 * two shared helpers, one for copying attributes and one for ordering NaN values.
 */
public class XslExprImpl {

	/**
	 * Integer codes that tag each instruction node with its kind. The two public command codes
	 * matter to XslWithParam, which lets a parameter inside such a command omit its name.
	 */
	public static class XslExprType {
		static final int ANALYZE_STRING          = 200;
		static final int APPLY_IMPORTS           = 201;
		static final int APPLY_TEMPLATES         = 202;
		static final int ATTRIBUTE               = 203;
		static final int ATTRIBUTE_SET           = 204;
		static final int CALL_TEMPLATE           = 205;
		static final int CHARACTER_MAP           = 206;
		static final int CHOOSE                  = 207;
		static final int COMMENT                 = 208;
		static final int COPY                    = 209;
		static final int COPY_OF                 = 210;
		static final int DECIMAL_FORMAT          = 211;
		static final int DOCUMENT                = 212;
		static final int ELEMENT                 = 213;
		static final int EVALUATE                = 249;
		static final int FALLBACK                = 214;
		static final int FOR_EACH                = 215;
		static final int FOR_EACH_GROUP          = 216;
		static final int FUNCTION                = 217;
		static final int IF                      = 218;
		static final int IMPORT                  = 219;
		static final int IMPORT_SCHEMA           = 220;
		static final int INCLUDE                 = 221;
		static final int KEY                     = 222;
		static final int MATCHING_SUBSTRING      = 223;
		static final int MESSAGE                 = 224;
		static final int NAMESPACE               = 225;
		static final int NAMESPACE_ALIAS         = 226;
		static final int NEXT_MATCH              = 227;
		static final int NON_MATCHING_SUBSTRING  = 228;
		static final int NUMBER                  = 229;
		static final int OTHERWISE               = 230;
		static final int OUTPUT                  = 231;
		static final int OUTPUT_CHARACTER        = 232;
		static final int PARAM                   = 233;
		static final int PERFORM_SORT            = 234;
		static final int PRESERVE_SPACE          = 235;
		static final int PROCESSING_INSTRUCTION  = 236;
		static final int RESULT_DOCUMENT         = 237;
		static final int SEQUENCE                = 238;
		static final int SORT                    = 239;
		static final int STRIP_SPACE             = 240;
		static final int STYLESHEET              = 241;
		static final int TEMPLATE                = 242;
		static final int TEXT                    = 243;
		static final int TRANSFORM               = 244;
		static final int VALUE_OF                = 245;
		static final int VARIABLE                = 246;
		static final int WHEN                    = 247;
		static final int WITH_PARAM              = 248;

		/**
		 * Codes for nodes that have no XSLT element of their own: literal result elements, and the
		 * internal helper nodes used for template matching, sequence constructors and sorting.
		 */
		static final int LITERAL_ELEMENT  = 260;
		static final int MATCH_TEMPLATES  = 261;
		static final int SEQUENCE_CONSTRUCTOR = 262;
		static final int SORTING  = 263;

		public static final int CS_COMMAND = 1000;
		public static final int CS_CREATE_COMMAND = 1001;
	}

	public static final String ATTR_AS                      = "as";
	public static final String ATTR_FLAGS                   = "flags";
	public static final String ATTR_CHAR                    = "character";
	public static final String ATTR_DATA_TYPE               = "data-type";
	public static final String ATTR_COLLATION               = "collation";
	public static final String ATTR_DECIMAL_SEPARATOR       = "decimal-separator";
	public static final String ATTR_DEFAULT_COLLATION       = "default-collation";
	public static final String ATTR_DIGIT                   = "digit";
	public static final String ATTR_ELEMENTS                = "elements";
	public static final String ATTR_EXCLUDE_RESULT_PREFIXES = "exclude-result-prefixes";
	public static final String ATTR_EXTENSION_ELEMENT_PREFIXES = "extension-element-prefixes";
	public static final String ATTR_GROUP_BY                = "group-by";
	public static final String ATTR_GROUP_ADJACENT          = "group-adjacent";
	public static final String ATTR_GROUP_STARTING_WITH     = "group-starting-with";
	public static final String ATTR_GROUP_ENDING_WITH       = "group-ending-with";
	public static final String ATTR_GROUPING_SEPARATOR      = "grouping-separator";
	public static final String ATTR_HREF                    = "href";
	public static final String ATTR_INFINITY                = "infinity";
	public static final String ATTR_MATCH                   = "match";
	public static final String ATTR_MINUS_SIGN              = "minus-sign";
	public static final String ATTR_MODE                    = "mode";
	public static final String ATTR_NAME                    = "name";
	public static final String ATTR_NAN                     = "NaN";
	public static final String ATTR_ORDER                   = "order";
	public static final String ATTR_OVERRIDE                = "override";
	public static final String ATTR_PATTERN_SEPARATOR       = "pattern-separator";
	public static final String ATTR_PERCENT                 = "percent";
	public static final String ATTR_PER_MILLE               = "per-mille";
	public static final String ATTR_PRIORITY                = "priority";
	public static final String ATTR_REGEX                   = "regex";
	public static final String ATTR_RESULTPREFIX            = "result-prefix";
	public static final String ATTR_SELECT                  = "select";
	public static final String ATTR_SEPARATOR               = "separator";
	public static final String ATTR_STYLESHEETPREFIX        = "stylesheet-prefix";
	public static final String ATTR_STRING                  = "string";
	public static final String ATTR_TEST                    = "test";
	public static final String ATTR_TERMINATE               = "terminate";
	public static final String ATTR_TUNNEL                  = "tunnel";
	public static final String ATTR_USE_ATTRIBUTE_SETS      = "use-attribute-sets";
	public static final String ATTR_USE_CHARACTER_MAPS      = "use-character-maps";
	public static final String ATTR_USE_WHEN                = "use-when";
	public static final String ATTR_XPATH                   = "xpath";
	public static final String ATTR_XPATH_DEFAULT_NAMESPACE = "xpath-default-namespace";
	public static final String ATTR_VERSION                 = "version";
	public static final String ATTR_ZERO_DIGIT              = "zero-digit";

	public static final String CS_ATTR_LEVEL                = "level";

	public static final String DEFAULT_SEPARATOR = " ";

	/**
	 * Reserved mode tokens. #all matches every mode, #current keeps the caller's mode in
	 * apply-templates, and #default names the unnamed mode, which both templates and
	 * apply-templates store as null.
	 */
	public static final String MODE_ALL = "#all";
	public static final String MODE_CURRENT = "#current";
	public static final String MODE_DEFAULT = "#default";

	/**
	 * Attributes in the XSLT namespace that a literal result element may carry. XslLiteralElement
	 * strips these from its output template and rejects any other attribute in the XSLT namespace.
	 */
	public static final List<String> getStandardAttributeNames() {
		return Arrays.asList(ATTR_VERSION, ATTR_EXCLUDE_RESULT_PREFIXES, ATTR_EXTENSION_ELEMENT_PREFIXES, ATTR_XPATH_DEFAULT_NAMESPACE, ATTR_DEFAULT_COLLATION, ATTR_USE_WHEN);
	}

	/**
	 * Base for instructions whose value comes either from a select expression or from child
	 * instructions, never both. The constructor picks one of the two by whether the select
	 * attribute is present.
	 */
	public static abstract class XslExprSelectOrSequence extends XslExpr {
		XPathExpr select;
		XPathExpr content;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslExprSelectOrSequence(AXml xml, int exprType, XPathExpr parentExpr) {
			super(xml, exprType, parentExpr);
			// Without select, the child instructions are gathered into a sequence built over this
			// node's argument list, and addArgument forwards every child to that sequence.
			if (xml.getAttr(ATTR_SELECT) == null) {
				content = new XPathExpr.XPathExprSequence(null, this, args);
			// top-level declarations don't parse select here
			} else if (!(parentExpr instanceof XslStylesheet)) {
				parseSelect();
			}
		}

		/**
		 * Compiles the select attribute into select when it is present. Calling it again replaces
		 * the earlier expression, and an absent attribute leaves select unchanged.
		 */
		public void parseSelect() {
			String s = xml.getAttr(ATTR_SELECT);
			if (s != null)
				select = parseXPath("select", s);
		}

		@Override
		public void addArgument(XPathExpr arg) {
			// This enforces the either-or rule: once a select expression exists, any child
			// instruction is an error for this element.
			if (select != null)
				throw new XPathException(xml, "either select attribute or sequence constructor allowed, not both");
			content.addArgument(arg); 
		}

		@Override
		public Object evalImpl(XPathContext context) {
			Object o = null;
			// select takes precedence over content. When neither exists, the result is null.
			if (select != null)
				o = select.evalImpl(context);
			else if (content != null)
				o = content.evalImpl(context);
			return o;
		}
	}

	/**
	 * One stylesheet module, which is either the root or a module loaded by include or import. It
	 * owns the declaration tables, orders the template match parts, and drives a full
	 * transformation.
	 */
	public static class XslStylesheet extends XslExpr {
		public String uri;
		/**
		 * Every template match alternative of this module. doneArguments sorts it by descending
		 * priority, and it is scanned when the context item is not a Node.
		 */
		public List<TemplateMatchPart> templateMatchParts;
		/**
		 * Index of match alternatives keyed by element local name with the prefix removed, so a
		 * node is only tested against templates that could name it. Each list is sorted by
		 * priority as well.
		 */
		public HashMap<String, List<TemplateMatchPart>> templateMatchPartsOpt;
		/**
		 * Match alternatives that do not reduce to fixed node names. For every node they are
		 * scanned after the name-indexed list, which is why they are kept apart.
		 */
		public List<TemplateMatchPart> templateMatchPartsOptOther;
		/**
		 * Named declarations are registered by their constructors in the root stylesheet's maps.
		 * The unnamed output and the unnamed decimal format use the empty string as their key.
		 */
		public Map<String, XslTemplate> namedTemplates;
		public Map<String, XslOutput> namedOutputs;
		public Map<String, XslDecimalFormat> namedDecimalFormats;
		public Map<String, List<XslAttributeSet>> namedAttributeSets;
		public XPathParser xpathParser;
		public List<XPathException> parseErrors;

		/**
		 * Name tests from xsl:preserve-space and xsl:strip-space, filled by those declarations on
		 * the owning module. Each list stays null until its first declaration.
		 */
		public List<XPathLexer.TestInfo> preserveSpace;
		public List<XPathLexer.TestInfo> stripSpace;
		/**
		 * Imported modules. Every lookup in this file walks this list from the end, so a later
		 * import takes precedence over an earlier one.
		 */
		public List<XslStylesheet> imports;

		/**
		 * Created by the first user-defined xsl:function that is not shadowed by a built-in. It is
		 * keyed by namespace URI, local name and arity.
		 */
		public Map<XPathFunct.XPathFunctionKey, XslFunction> functions;
		public Map<String, XslNamespaceAlias> namedNamespaceAliases;
		public Map<String, XslCharacterMap> namedCharacterMaps;
		/**
		 * Included and imported modules keyed by their href, filled in addArgument. A second child
		 * with the same href overwrites the earlier entry.
		 */
		public Map<String, XslStylesheet> childStylesheets;

		/**
		 * Creates the empty declaration tables. The imports, functions, space lists and
		 * parseErrors stay null until something assigns them.
		 */
		public XslStylesheet(AXml xml, int type, XPathParser xpathParser, XPathExpr parentExpr) {
			super(xml, type, parentExpr);
			this.xpathParser = xpathParser;
			templateMatchParts = new ArrayList<TemplateMatchPart>();
			templateMatchPartsOpt = new HashMap<String, List<TemplateMatchPart>>();
			templateMatchPartsOptOther = new ArrayList<TemplateMatchPart>();
			namedTemplates = new HashMap<String, XslTemplate>();
			namedOutputs = new HashMap<String, XslOutput>();
			namedDecimalFormats = new HashMap<String, XslDecimalFormat>();
			namedAttributeSets = new HashMap<String, List<XslAttributeSet>>();
			namedNamespaceAliases = new HashMap<String, XslNamespaceAlias>();
			namedCharacterMaps = new HashMap<String, XslCharacterMap>();
			childStylesheets = new HashMap<>();
		}

		/**
		 * Entry point for a parsed stylesheet element. It rejects any root that is not stylesheet
		 * or transform in the XSLT namespace.
		 */
		public XslStylesheet(AXml xml, XPathParser xpathParser, XPathExpr parentExpr) {
			this(xml, XslExprType.STYLESHEET, xpathParser, parentExpr);
			if (!xml.getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform") || 
					!(xml.getLocalName().equals("stylesheet") || xml.getLocalName().equals("transform")))
				throw new XPathException(xml, "stylesheet or transform expected");
		}

		/**
		 * Bare instance that has no element and only the given child map. Every other table,
		 * templateMatchParts included, stays null.
		 */
		public XslStylesheet(Map<String, XslStylesheet> childStylesheets) {
			super(null, XslExprType.STYLESHEET, null);
			this.childStylesheets = childStylesheets;
		}

		public List<XPathException> getParseErrors() {
			return parseErrors;
		}

		/**
		 * Uses the serializer of the root's unnamed xsl:output when that output built one, and a
		 * default serializer otherwise. In both cases the character maps of this module, not the
		 * root's, are attached.
		 */
		public XslSerializer getXslSerializer() {
			XslSerializer xslSerializer;
			XslOutput xslOutput = getRootStylesheet().namedOutputs.get("");
			if (xslOutput != null && xslOutput.getXslSerializer() != null) {
				xslSerializer = xslOutput.getXslSerializer();
			} else {
				xslSerializer = new XslSerializer();
			}
			xslSerializer.setNamedCharacterMaps(namedCharacterMaps);
			return xslSerializer;
		}

		public void registerCharacterMap(XslCharacterMap charMap) {
			namedCharacterMaps.put(charMap.name, charMap);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			// rootStylesheet must be set before initStylesheet runs, because global declarations
			// and template lookups such as xsl:call-template read it from the context.
			context.rootStylesheet = this;
			initStylesheet(context);
			AXml resultXml = AXml.createDocument();
			// POSITIVE_INFINITY as the ceiling admits every priority. The built-in templates take
			// over only when no user template in this module or its imports matches.
			XslTemplate xslTemplate = findNextMatchingTemplate(context, Double.POSITIVE_INFINITY);
			if (xslTemplate == null)
				xslTemplate = XslParser.BUILD_IN_TEMPLATES.findNextMatchingTemplate(context, Double.POSITIVE_INFINITY);
			Object o = null;
			if (xslTemplate != null) {
				context.currentTemplate = xslTemplate;
				o = xslTemplate.evalImpl(context);
			}
			// The chosen template's result, or null when nothing matched, is handed to
			// complexContent with the new document, and that document is the transformation
			// result.
			complexContent(resultXml, o);
			return resultXml;
		}

		/**
		 * Evaluates global variables and params so that their values are present in the context
		 * before any template runs. Imported modules go first in list order, then this module's
		 * own declarations and included modules in document order.
		 */
		public void initStylesheet(XPathContext context) {
			if (imports != null)
				for (XslStylesheet imported : imports)
					imported.initStylesheet(context);

			for (XPathExpr arg : args) {
				if (arg instanceof XslVariable || arg instanceof XslParam)
					arg.evalImpl(context);
				else if (arg instanceof XslInclude)
					((XslInclude) arg).includedStylesheet.initStylesheet(context);
			}
		}

		/**
		 * After the normal child registration, included and imported modules are also remembered
		 * by their href in childStylesheets.
		 */
		@Override
		public void addArgument(XPathExpr arg) {
			super.addArgument(arg);
			if (arg instanceof XslInclude) {
				XslInclude xslInclude = (XslInclude) arg;
				childStylesheets.put(xslInclude.href, xslInclude.includedStylesheet);
			} else if (arg instanceof XslImport) {
				XslImport xslImport = (XslImport) arg;
				childStylesheets.put(xslImport.href, xslImport.importedStylesheet);
			}
		}

		public Map<String, XslStylesheet> getChildStylesheets() {
			return childStylesheets;
		}

		/**
		 * Returns the highest-priority template whose match part fits the context and whose
		 * priority is strictly below maxPriority. Callers pass infinity to get the best match, and
		 * xsl:next-match passes the current template's priority to get the next lower one.
		 */
		public XslTemplate findNextMatchingTemplate(XPathContext context, double maxPriority) {
			double bestPriority = Double.NEGATIVE_INFINITY;
			XslTemplate bestMatchingTemplate = null;
			XslTemplate ambiguousMatchingTemplate = null;
			List<TemplateMatchPart> matchParts = null;
			List<TemplateMatchPart> matchParts2 = null;
			// For a node, only the index list for its local name and the list of unnamed patterns
			// are scanned. Other items scan the full list. Example: the context element ex:item
			// looks up the key item.
			if (context.value instanceof Node) {
				String elmName = ((Node) context.value).getNodeName();
				int i;
				if ((i = elmName.indexOf((int)':')) >= 0)
					elmName = elmName.substring(i + 1);
				matchParts = templateMatchPartsOpt.get(elmName);
				matchParts2 = templateMatchPartsOptOther;
			} else
				matchParts = templateMatchParts;

			// The loop runs at most twice, first over matchParts and then over matchParts2. Each
			// list is set to null once it has been consumed, and the final branch ends the loop.
			boolean ambiguousRule = false;
			while (true) {
				if (matchParts != null) {
					List<TemplateMatchPart> parts = matchParts;
					matchParts = null;
					for (TemplateMatchPart matchPart : parts) {
						double matchPartPriority = matchPart.partPriority;
						// The lists are sorted by descending priority, so once a part falls below
						// the best priority found so far, no later part in the same list can win.
						if (matchPartPriority < bestPriority) break;
						// A part at or above maxPriority is skipped without stopping the scan,
						// because lower-priority parts follow it.
						if (matchPartPriority < maxPriority && matchPart.match(context)) {
							// A strictly higher priority replaces the current best and clears any
							// ambiguity recorded at the lower level.
							if (bestMatchingTemplate == null || matchPartPriority > bestPriority) {
								bestMatchingTemplate = matchPart.xslTemplate;
								bestPriority = matchPartPriority;
								ambiguousRule = false;
							} else if (matchPart.xslTemplate != bestMatchingTemplate) {
								ambiguousRule = true;
								ambiguousMatchingTemplate = matchPart.xslTemplate;
								break;
							}
						}
					}
				} else if (matchParts2 != null) {
					List<TemplateMatchPart> parts = matchParts2;
					matchParts2 = null;
					for (TemplateMatchPart matchPart : parts) {
						double matchPartPriority = matchPart.partPriority;
						if (matchPartPriority < bestPriority) break;
						if (matchPartPriority < maxPriority && matchPart.match(context)) {
							if (bestMatchingTemplate == null || matchPartPriority > bestPriority) {
								bestMatchingTemplate = matchPart.xslTemplate;
								bestPriority = matchPartPriority;
								ambiguousRule = false;
							} else if (matchPart.xslTemplate != bestMatchingTemplate) {
								ambiguousRule = true;
								ambiguousMatchingTemplate = matchPart.xslTemplate;
								break;
							}
						}
					}
				} else break;
			}

			// Two templates matching at the same top priority raise an error. The last one
			// declared is not silently chosen.
			if (ambiguousRule && bestMatchingTemplate != null && ambiguousMatchingTemplate != null) {
				throw new XPathException(bestMatchingTemplate.xml, "Ambiguous rule match: " + ambiguousMatchingTemplate.xml.cloneMutableFlat() + " with priority " + bestPriority);
			}
			if (bestMatchingTemplate != null) {
				// Records which module and template matched, so that xsl:apply-imports and
				// xsl:next-match can continue from this point.
				context.currentStylesheet = this;
				context.currentTemplate = bestMatchingTemplate;
				return bestMatchingTemplate;
			}

			// Imported modules are consulted only when this module has no match. They are tried
			// from the last import backwards, each without a priority ceiling, and the first hit
			// is returned.
			if (imports != null) {
				for (int i=imports.size()-1; i>=0; i--) {
					XslStylesheet imported = imports.get(i);

					XslTemplate xslTemplate = imported.findNextMatchingTemplate(context, Double.POSITIVE_INFINITY);
					if (xslTemplate != null)
						return xslTemplate;
				}
			}
			return null;
		}

		/**
		 * Check whether given text node should be stripped or not.
		 * @param context {@link XPathContext}
		 * @param textNode given {@link Node} to check
		 * @return {@code true} if the text node must be stripped
		 */
		public boolean stripSpace(XPathContext context, Node textNode) {
			// A text node without a parent is never stripped.
			Node parentNode = textNode.getParentNode();
			if (parentNode == null) {
				return false;
			}
			Node node = parentNode.getAttrNode("xml:space");
			if (node != null && "preserve".equals(node.getNodeValue())) {
				// an xml:space attribute on an element
				// with a value of "preserve" indicates that the formatter should preserve white space
				// even for elements that are managing element content
				return false;
			}
			// The decision is made by the root stylesheet, so its own rules and its imports apply.
			// When no rule applies at all, the answer is to keep the text.
			Boolean stripSpace = context.rootStylesheet.stripSpaceIntern(context, parentNode, textNode);
			return stripSpace == null ? false : stripSpace;
		}

		/**
		 * Walks back over whitespace-only siblings.
		 * @param textNode given {@link Node}
		 * @return {@code true} if the nearest preceding non-whitespace node is not an element
		 */
		private boolean checkWhiteSpaceForward(Node textNode) {
			// Running past the first sibling means there is no non-element neighbour on that side,
			// which blocks the keep-between-non-elements case.
			if (textNode == null) {
				return false;
			}
			// Siblings whose string form is blank are skipped. The first non-blank sibling decides
			// the result by whether it is an element.
			if (textNode.toString().trim().length() != 0) {
				return textNode.getNodeType() != Node.ELEMENT_NODE;
			}
			return checkWhiteSpaceForward(textNode.getPreviousSibling());
		}

		/**
		 * Walks forward over whitespace-only siblings.
		 * @param textNode given {@link Node}
		 * @return {@code true} if the nearest following non-whitespace node is not an element
		 */
		private boolean checkWhiteSpaceBackward(Node textNode) {
			if (textNode == null) {
				return false;
			}
			if (textNode.toString().trim().length() != 0) {
				return textNode.getNodeType() != Node.ELEMENT_NODE;
			}
			return checkWhiteSpaceBackward(textNode.getNextSibling());
		}

		/**
		 * Decides whether the given text node is stripped.
		 * @param context {@link XPathContext}
		 * @param node  Node whose name is checked against the preserve-space and strip-space patterns
		 * @param textNode  text node to check
		 * @return strip or not, {@code null} if no rule applies
		 */
		public Boolean stripSpaceIntern(XPathContext context, Node node, Node textNode) {
			// Whitespace-only text between two non-blank siblings that are not elements is always
			// kept. Preserve-space is tested before strip-space, so an element listed in both is
			// preserved. Imports are consulted last to first, and the first non-null answer wins.
			if (textNode.toString().trim().length() == 0 && checkWhiteSpaceBackward(textNode.getNextSibling()) && checkWhiteSpaceForward(textNode.getPreviousSibling())) {
				return false;
			}
			// node is the parent element of the text, so the name tests are matched against the
			// element that contains the whitespace.
			if (match(preserveSpace, node.getNodeName())) {
				return false;
			}
			if (match(stripSpace, node.getNodeName())) {
				return true;
			}
			if (imports != null) {
				for (int i=imports.size()-1; i>=0; i--) {
					XslStylesheet imported = imports.get(i);
					Boolean result = imported.stripSpaceIntern(context, node, textNode);
					if (result != null) {
						return result;
					}
				}
			}
			// null lets the caller tell "no rule here" apart from an explicit keep, so the import
			// loop above goes on searching the earlier imports.
			return null;
		}

		/**
		 * Sorts all three match-part lists by descending priority once every template has been
		 * registered. The early break in findNextMatchingTemplate relies on this order.
		 */
		@Override
		public void doneArguments() {
			Comparator<TemplateMatchPart> comparator = new Comparator<TemplateMatchPart>() {
				@Override
				public int compare(TemplateMatchPart o1, TemplateMatchPart o2) {
					// Equal priorities compare as 0, and Collections.sort is stable, so ties keep
					// the order in which the parts were registered.
					if (o1.partPriority == o2.partPriority)
						return 0;
					if (o1.partPriority > o2.partPriority)
						return -1;
					return 1;
				}
			};
			Collections.sort(templateMatchParts, comparator);
			Collections.sort(templateMatchPartsOptOther, comparator);
			for (List<TemplateMatchPart> matchParts : templateMatchPartsOpt.values()) {
				Collections.sort(matchParts, comparator);
			}
		}
	}

	/**
	 * Body that xsl:apply-templates runs for each selected item. It picks the best template from
	 * the root stylesheet, falls back to the built-in templates, and returns that template's
	 * result or null.
	 */
	public static class XslMatchTemplates extends XslExpr {

		public XslMatchTemplates(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.MATCH_TEMPLATES, parentExpr);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			XslTemplate xslTemplate = context.rootStylesheet.findNextMatchingTemplate(context, Double.POSITIVE_INFINITY);
			if (xslTemplate == null)
				xslTemplate = XslParser.BUILD_IN_TEMPLATES.findNextMatchingTemplate(context, Double.POSITIVE_INFINITY);
			Object o = null;
			if (xslTemplate != null) {
				context.currentTemplate = xslTemplate;
				o = xslTemplate.evalImpl(context);
			}
			return o;
		}
	}

	@XslHelper.XslDeclaration
	public static class XslTemplate extends XslExpr {
		XPathExpr matchExpr;
		XPathExpr select;
		Set<String> modes;
		double priority;
		boolean hasPriorityAttribute;
		XPathParser.SequenceType sequenceType;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslTemplate(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.TEMPLATE, parentExpr);
			if (!(parentExpr instanceof XslStylesheet))
				throw new XPathException("xsl:template must be at top level");

			String s;
			s = xml.getAttr(ATTR_PRIORITY);
			if (s != null && s.length() > 0) {
				hasPriorityAttribute = true;
				priority = TypeConversion.toDouble(s, 0.5);
			}

			// A missing mode attribute means #default, and a set that holds only #default is
			// stored as null, which TemplateMatchPart treats as the unnamed mode.
			s = xml.getAttr(ATTR_MODE, MODE_DEFAULT);
			modes = getWhitespaceSeparated(s);
			// #all cannot be combined with other modes. Example: mode="#all a" is rejected.
			if (modes != null && modes.size() > 1 && modes.contains(MODE_ALL)) {
				throw new XPathException(xml, "mode #all doesn't allow for additional modes");
			}
			if (modes != null && modes.size() == 1 && modes.contains(MODE_DEFAULT))
				modes = null;

			s = xml.getAttr(ATTR_MATCH);
			// The pattern is split at its union operators into separate TemplateMatchPart objects,
			// each with its own computed default priority.
			if (s != null && s.length() > 0) {
				matchExpr = getXPathParser().setFunctionResolver(this).parseXslPattern(this, s);
				matchExpr.parentExpr = this;

				XslStylesheet stylesheet = getEffectiveStylesheet();
				List<TemplateMatchPart> ownMatchParts = new ArrayList<TemplateMatchPart>();
				getTemplateMatchParts(matchExpr, ownMatchParts);
				stylesheet.templateMatchParts.addAll(ownMatchParts);
				for (TemplateMatchPart matchPart : ownMatchParts) {
					List<String> elmNames = new ArrayList<String>();
					// getNodeNames tells whether a part only matches fixed names. Such names are
					// indexed by local part, the same way the lookup strips prefixes, so ex:item
					// and item share the key item.
					if (matchPart.getNodeNames(elmNames)) {
						for (String elmName : elmNames) {
							int i;
							if ((i = elmName.indexOf((int)':')) >= 0)
								elmName = elmName.substring(i + 1);
							List<TemplateMatchPart> list = stylesheet.templateMatchPartsOpt.get(elmName);
							if (list == null) {
								list = new ArrayList<TemplateMatchPart>();
								stylesheet.templateMatchPartsOpt.put(elmName, list);
							}
							list.add(matchPart);
						}
					} else
						stylesheet.templateMatchPartsOptOther.add(matchPart);
				}
			}

			s = xml.getAttr(ATTR_NAME);
			// Template names are global in the root stylesheet. A template with the same name from
			// the same effective stylesheet is an error, while one from another module replaces
			// the map entry.
			if (s != null && s.length() > 0) {
				XslStylesheet rootStylesheet = getRootStylesheet();
				XslTemplate old = rootStylesheet.namedTemplates.get(s);
				if (old != null && getEffectiveStylesheet(old) == getEffectiveStylesheet(parentExpr))
					throw new XPathException(xml, "duplicate template name: " + s);
				rootStylesheet.namedTemplates.put(s, this);
			}

			// The declared as type is applied to the body's result in evalImpl, not at parse time.
			String as = xml.getAttr(ATTR_AS);
			if (as != null) sequenceType = getXPathParser().parseSequenceType(parentExpr, as);

			// The body is a sequence built over this template's children, and evalImpl evaluates
			// it in order.
			select = new XPathExpr.XPathExprSequence(null, parentExpr, args);
		}

		/**
		 * Flattens nested unions recursively. Example: a|b|c yields three parts in left-to-right
		 * order, all of them pointing to this template.
		 */
		public void getTemplateMatchParts(XPathExpr expr, List<TemplateMatchPart> matchParts) {
			if (expr instanceof XPathExpr.XPathExprUnion) {
				XPathExpr.XPathExprUnion unionExpr = (XPathExpr.XPathExprUnion) expr;
				getTemplateMatchParts(unionExpr.arg1, matchParts);
				getTemplateMatchParts(unionExpr.arg2, matchParts);
			} else
				matchParts.add(new TemplateMatchPart(expr, this));
		}

		@Override
		public Object evalImpl(XPathContext context) {
			Object o = select.evalImpl(context); 
			// opAs checks or converts the result against the declared sequence type before it is
			// returned.
			if (sequenceType != null) o = XPathFunct.opAs(context, o, sequenceType);
			return o;
		}
	}

	/**
	 * One union alternative of a template's match pattern, together with the template's modes and
	 * the priority used to order it within the stylesheet lists.
	 */
	public static class TemplateMatchPart extends XslExpr.MatchPart {
		XslTemplate xslTemplate;
		Set<String> modes;
		double partPriority = 0.5;

		public TemplateMatchPart(XPathExpr partMatchExpr, XslTemplate xslTemplate) {
			super(partMatchExpr);
			if (partMatchExpr instanceof XPathTemplateTestFix) {
				((XPathTemplateTestFix) partMatchExpr).fixTemplateTest();
			}
			this.xslTemplate = xslTemplate;
			modes = xslTemplate.modes;
			// An explicit priority on the template applies to every alternative. Otherwise each
			// alternative gets the default priority computed from its own pattern.
			if (xslTemplate.hasPriorityAttribute) {
				partPriority = xslTemplate.priority;
			} else
				partPriority = getExprPriority(partMatchExpr);
		}

		@Override
		public boolean match(XPathContext context) {
			// Modes are checked before the pattern. With no current mode, a part qualifies when it
			// has no modes or lists #default. With a mode, the part must list that mode or #all.
			// Example: {#all} qualifies in every mode, even none, while null qualifies only when
			// context.mode is null.
			if ((context.mode == null && (modes == null || modes.contains(MODE_DEFAULT))) ||
			    (modes != null && (modes.contains(MODE_ALL) || modes.contains(context.mode)))) {
				// The pattern is evaluated only once the mode check passes, and its value is
				// reduced to its effective boolean.
				return XPathFunct.fnBoolean(partMatchExpr.evalImpl(context));
			}
			return false;
		}

		@Override
		public String toString() {
			return "TemplateMatchPart(" +
				partPriority + ", " +
				partMatchExpr +
			")";
		}
	}

	/**
	 * xsl:include: loads and parses the module at href while it is being constructed, so a bad URL
	 * or a parse error fails the building of the stylesheet.
	 */
	@XslHelper.XslDeclaration
	public static class XslInclude extends XslExpr {
		String href;
		XslStylesheet includedStylesheet;

		public XslInclude(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.INCLUDE, parentExpr);
			if (!(parentExpr instanceof XslStylesheet))
				throw new XPathException("xsl:include must be at top level");

			href = xml.getAttr(ATTR_HREF);
			if (href == null || href.length() == 0)
				throw new XPathException(xml, "missing href attribute");

			try {
				// new URL requires an absolute URL with a known protocol, so a relative href
				// throws here. The catch reports the failure as an XPathException located at this
				// element.
				URL url = new URL(href);

				AXml xsl = CXmlUtil.parse(url.openStream());
				// The loaded module gets this include node as its parent and uses the same XPath
				// parser.
				includedStylesheet = new XslStylesheet(xsl, getXPathParser(), this);
			} catch (Exception e) {
				throw new XPathException(e).set(xml);
			}
		}
	}

	/**
	 * xsl:import: loads the module exactly like xsl:include. The parsed module is kept so that the
	 * parent stylesheet's addArgument can record it under its href.
	 */
	@XslHelper.XslDeclaration
	public static class XslImport extends XslExpr {
		String href;
		XslStylesheet importedStylesheet;

		public XslImport(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.IMPORT, parentExpr);
			if (!(parentExpr instanceof XslStylesheet))
				throw new XPathException("xsl:import must be at top level");

			href = xml.getAttr(ATTR_HREF);
			if (href == null || href.length() == 0)
				throw new XPathException(xml, "missing href attribute");

			try {
				URL url = new URL(href);

				AXml xsl = CXmlUtil.parse(url.openStream());
				importedStylesheet = new XslStylesheet(xsl, getXPathParser(), this);
			} catch (Exception e) {
				throw new XPathException(e).set(xml);
			}
		}
	}

	/**
	 * xsl:output: registers itself in the root's output map under its name, with the empty string
	 * for the unnamed one, and builds its serializer from this element's attributes.
	 */
	@XslHelper.XslDeclaration
	public static class XslOutput extends XslExpr {
		private final XslSerializer xslSerializer;

		public XslOutput(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.OUTPUT, parentExpr);
			if (!(parentExpr instanceof XslStylesheet))
				throw new XPathException("xsl:output must be at top level");

			String s;
			s = xml.getAttr(ATTR_NAME, "");
			XslStylesheet rootStylesheet = getRootStylesheet();
			XslOutput old = rootStylesheet.namedOutputs.get(s);
			// A redeclaration is an error only within the same effective stylesheet. From another
			// module, the newer declaration replaces the map entry.
			if (old != null && getEffectiveStylesheet(old) == getEffectiveStylesheet(parentExpr)) {
				throw new XPathException(xml, "duplicate output name: " + s);
			}
			rootStylesheet.namedOutputs.put(s, this);
			xslSerializer = new XslSerializer(xml);
		}

		public XslSerializer getXslSerializer() {
			return xslSerializer;
		}
	}

	/**
	 * xsl:preserve-space: adds the name tests from the elements attribute to the owning module's
	 * preserve list, creating the list on first use. stripSpaceIntern checks this list before the
	 * strip list.
	 */
	@XslHelper.XslDeclaration
	public static class XslPreserveSpace extends XslExpr {

		public XslPreserveSpace(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.PRESERVE_SPACE, parentExpr);
			if (!(parentExpr instanceof XslStylesheet))
				throw new XPathException("xsl:preserve-space must be at top level");

			String s;
			s = xml.getAttr(ATTR_ELEMENTS);
			if (s == null || s.length() == 0)
				throw new XPathException(xml, "missing elements attribute");

			XslStylesheet stylesheet = getEffectiveStylesheet();
			if (stylesheet.preserveSpace == null)
				stylesheet.preserveSpace = getNameTests(s);
			else
				stylesheet.preserveSpace.addAll(getNameTests(s));
		}
	}

	/**
	 * xsl:strip-space: adds the name tests from the elements attribute to the owning module's
	 * strip list, creating the list on first use. stripSpaceIntern reads it after the preserve
	 * list.
	 */
	@XslHelper.XslDeclaration
	public static class XslStripSpace extends XslExpr {

		public XslStripSpace(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.STRIP_SPACE, parentExpr);
			if (!(parentExpr instanceof XslStylesheet))
				throw new XPathException("xsl:strip-space must be at top level");

			String s;
			s = xml.getAttr(ATTR_ELEMENTS);
			if (s == null || s.length() == 0)
				throw new XPathException(xml, "missing elements attribute");

			XslStylesheet stylesheet = getEffectiveStylesheet();
			if (stylesheet.stripSpace == null)
				stylesheet.stripSpace = getNameTests(s);
			else
				stylesheet.stripSpace.addAll(getNameTests(s));
		}
	}

	/**
	 * xsl:function: a user function callable from XPath and registered by namespace, local name
	 * and arity. Its body runs in f, with the arguments bound to its leading xsl:param children.
	 */
	@XslHelper.XslDeclaration
	public static class XslFunction extends XslExpr implements XPathFunct.XPathFunction {
		String qName;
		String namespaceURI;
		String localPart;
		XPathParser.SequenceType sequenceType;
		boolean override;
		XPathExpr select;
		boolean hasOther;
		int arity;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslFunction(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.FUNCTION, parentExpr);
			if (!(parentExpr instanceof XslStylesheet))
				throw new XPathException("xsl:function must be at top level");

			qName = xml.getAttr(ATTR_NAME);
			if (qName == null || qName.length() == 0)
				throw new XPathException(xml, "xsl:function name attribute expected");
			// The function name must carry a prefix. Example: name="f" is rejected, while
			// name="my:f" is accepted.
			if (AXml.getPrefixName(qName).length() == 0)
				throw new XPathException(xml, "xsl:function name must have namespace prefix: " + qName);

			namespaceURI = xml.getAttributeNamespaceURI(qName);
			localPart = AXml.getLocalName(qName);
			String as = xml.getAttr(ATTR_AS);
			if (as != null) sequenceType = getXPathParser().parseSequenceType(parentExpr, as);
			// override defaults to yes, and only the exact value yes counts as true.
			override = "yes".equals(xml.getAttr(ATTR_OVERRIDE, "yes"));

			select = new XPathExpr.XPathExprSequence(null, parentExpr, args);

			// calculate arity from the xsl:param children - used in #getKeys() and #f()
			arity = 0;
			// Arity is counted from the raw element's direct param children in the XSLT namespace,
			// so it is known in the constructor, before child instructions are added.
			for (AXml child = xml.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
				if (child.getLocalName().equals("param") && child.getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform")) {
					arity++;
				}
			}

			// check if function is already defined as buildin function
			XPathFunct.XPathFunction f = XPathParser.getStaticFunction(namespaceURI, localPart, arity);
			// When a built-in function has the same name and arity, override=yes fails the build,
			// while override=no drops this declaration without registering it anywhere.
			if (f != null) {
				if (override)
					throw new XPathException(xml, "overriding build in functions not supported (yet)"); 
				return;
			}

			// check local or global function override
			XslStylesheet rootStylesheet = getRootStylesheet();
			if (rootStylesheet.functions == null) {
				rootStylesheet.functions = new HashMap<XPathFunct.XPathFunctionKey, XslFunction>();
			} else {
				// The same key within the same effective stylesheet is a duplicate. From another
				// module, the later definition replaces the earlier one.
				XslFunction old = rootStylesheet.functions.get(new XPathFunct.XPathFunctionKey(namespaceURI, localPart, arity, arity));
				if (old != null && getEffectiveStylesheet(old) == getEffectiveStylesheet(parentExpr))
					throw new XPathException(xml, "duplicate function name: " + qName); 
			}
			// The registry key uses arity as both minimum and maximum, so a user function accepts
			// exactly one argument count.
			rootStylesheet.functions.put(new XPathFunct.XPathFunctionKey(namespaceURI, localPart, arity, arity), this);

			// register this function to XPathParser
			getXPathParser().putFunction(this);
		}

		@Override
		public void addArgument(XPathExpr arg) {
			// Params must come before all other children and may not have select defaults. f
			// relies on the first arity entries of args being these params, in order.
			if (arg instanceof XslParam) {
				if (hasOther)
					throw new XPathException(xml, "xsl:param must be first");
				XslParam xslParam = (XslParam) arg;
				if (xslParam.select != null)
					throw new XPathException(xml, "xsl:function parameters cannot have a default value");
			} else
				hasOther = true;
			super.addArgument(arg);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			// evaluation happens in {@link #f(XPathExpr, XPathContext, Object[])}
			return null;
		}

		@Override
		public XPathFunct.XPathFunctionKey[] getKeys() {
			return new XPathFunct.XPathFunctionKey[]{
					new XPathFunct.XPathFunctionKey(namespaceURI, localPart, arity, arity)
				};
		}

		@Override
		public Object f(XPathExpr parentExpr, XPathContext context, Object[] argValues) {
			// A fresh variable context keeps the function body from reading or changing the
			// caller's local variables, while the context item stays the same.
			XPathContext localContext = new XPathContext(context, context.value, context.getPosition).setNewVariableContext();
			// Example: a function with two params called with three values fails with this message
			// rather than binding only part of them.
			if (arity != argValues.length)
				throw new XPathException(xml, "xsl:function argument count mismatch: " + qName);
			for (int i=0; i<argValues.length; i++) {
				// Binding is by position: the i-th param's name gets the i-th argument value.
				XslParam xslParam = (XslParam) args.get(i);
				localContext.setVariable(xslParam.name, argValues[i]);
			}
			Object o = select.evalImpl(localContext);
			if (sequenceType != null) o = XPathFunct.opAs(localContext, o, sequenceType);
			return o;
		}
	}

	/**
	 * xsl:apply-imports: searches only the imports of the module that supplied the current
	 * template, from the last import backwards, then the built-in templates, and evaluates the
	 * first match.
	 */
	public static class XslApplyImports extends XslExpr {

		public XslApplyImports(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.APPLY_IMPORTS, parentExpr);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			// currentStylesheet is set by findNextMatchingTemplate when it finds a template, so
			// without an earlier match in this context chain the instruction fails.
			XslStylesheet currentStylesheet = context.currentStylesheet;
			if (currentStylesheet == null)
				throw new XPathException(xml, "No current stylesheet in context");

			// The search runs in a copy with its own variable context, so the matched template's
			// bookkeeping and variables stay out of the caller's context.
			XPathContext localContext = new XPathContext(context, context.value, context.getPosition).setNewVariableContext();

			XslTemplate xslTemplate = null;
			if (currentStylesheet.imports != null) {
				for (int i=currentStylesheet.imports.size()-1; i>=0; i--) {
					XslStylesheet imported = currentStylesheet.imports.get(i);

					xslTemplate = imported.findNextMatchingTemplate(localContext, Double.POSITIVE_INFINITY);
					if (xslTemplate != null)
						break;
				}
			}
			// Built-in templates act as the last resort, which is also what runs when the current
			// module has no imports.
			if (xslTemplate == null)
				xslTemplate = XslParser.BUILD_IN_TEMPLATES.findNextMatchingTemplate(localContext, Double.POSITIVE_INFINITY);

			if (xslTemplate != null) {
				localContext.currentTemplate = xslTemplate;
				return xslTemplate.evalImpl(localContext);
			}
			return null;
		}
	}

	/**
	 * xsl:namespace: creates a namespace declaration attribute from the evaluated content, which
	 * gives the URI, and the name template, which gives the prefix.
	 */
	public static class XslNameSpace extends XslExprSelectOrSequence {

		// name attribute, the namespace prefix
		private final String base;

		public XslNameSpace(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.NAMESPACE, parentExpr);
			// The name attribute is required, but it may resolve to an empty prefix at run time.
			if (xml.getAttr(ATTR_NAME) == null) throw new XPathException(xml, "xsl:namespace must contain a name attribute");
			base = xml.getAttr(ATTR_NAME);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			// create the namespace URI
			AXml test = CXml.createDocument();
			// The select or content result is written into a temporary document, and its string
			// form becomes the URI. An empty URI is rejected.
			complexContent(test, super.evalImpl(context));
			String space = test.toString();
			if (space.length() == 0) throw new XPathException(xml, "Namespace URI is an empthy string");
			String postFix = resolveAttributeValueTemplate(context, parseAttributeValueTemplate("name", base, parentExpr));
			// An empty resolved name yields a default declaration named xmlns, otherwise the name
			// is xmlns:prefix. Example: name="a" with content "u" gives xmlns:a="u".
			if (postFix != null && postFix.length() != 0) {
				return new XslHelper.AttrNode("xmlns:" + postFix, space);
			}
			else return new XslHelper.AttrNode("xmlns", space);
		}
	}

	/**
	 * xsl:namespace-alias: maps the namespace URI bound to stylesheet-prefix onto the one bound to
	 * result-prefix. The root map keys it by the literal URI, and XslLiteralElement uses it to
	 * rename names.
	 */
	public static class XslNamespaceAlias extends XslExpr {

		private static String DEFAULT_PREFIX    = "#default";

		protected final String  stylesheetPrefix;
		protected final String  literalNamespaceUri;
		protected final String  resultPrefix;
		protected final String  targetNamespaceUri;

		public XslNamespaceAlias(final AXml xml, final XPathExpr parentExpr) {
			super(xml, XslExprType.NAMESPACE_ALIAS, parentExpr);
			if (!(parentExpr instanceof XslStylesheet))
				throw new XPathException("xsl:namespace-alias must be at top level of stylesheet.");

			// Each prefix is resolved by looking up the namespace of the dummy name
			// prefix:localName. An empty prefix or #default looks up the plain name localName
			// instead.
			this.stylesheetPrefix = xml.getAttr(ATTR_STYLESHEETPREFIX);
			String tempLocalName = "localName";
			if (stylesheetPrefix.length() > 0 && !stylesheetPrefix.equals(XslNamespaceAlias.DEFAULT_PREFIX))
				tempLocalName = stylesheetPrefix+":localName";
			this.literalNamespaceUri = getAttributeNamespaceURI(tempLocalName);
			if (this.literalNamespaceUri == null)  // Constraint
				throw new XPathException("stylesheet-prefix "+stylesheetPrefix+" has not been declared.");

			this.resultPrefix = xml.getAttr(ATTR_RESULTPREFIX);
			tempLocalName = "localName";
			if (resultPrefix.length() > 0 && !resultPrefix.equals(XslNamespaceAlias.DEFAULT_PREFIX))
				tempLocalName = resultPrefix+":localName";
			this.targetNamespaceUri = this.getAttributeNamespaceURI(tempLocalName);
			if (this.targetNamespaceUri == null)  // Constraint
				throw new XPathException("result-prefix "+resultPrefix+" has not been declared.");

			XslStylesheet rootStylesheet = getRootStylesheet();
			// Only one alias per literal namespace URI is allowed across the whole stylesheet
			// tree.
			if (rootStylesheet.namedNamespaceAliases.get(this.literalNamespaceUri) != null)
				throw new XPathException(xml, "Duplicate namespace alias with literal namespace uri "+this.literalNamespaceUri+".");
			rootStylesheet.namedNamespaceAliases.put(this.literalNamespaceUri,this);
		}

		/**
		 * Keeps the local part and puts the result prefix in front, or drops the prefix for
		 * #default or an empty prefix. Example: with result-prefix xsl, axsl:template becomes
		 * xsl:template.
		 */
		public String getNewQName(final String oldQName) {
			final String oldLocalName = AXml.getLocalName(oldQName);
			if (this.resultPrefix.length() != 0 && !this.resultPrefix.equals(XslNamespaceAlias.DEFAULT_PREFIX))
				return this.resultPrefix+":"+oldLocalName;
			return oldLocalName;
		}

		/**
		 * Name of the declaration attribute for the result namespace: xmlns:prefix, or xmlns for
		 * the default.
		 */
		public String getResultNsAttrName() {
			if (this.resultPrefix.length() != 0 && !this.resultPrefix.equals(XslNamespaceAlias.DEFAULT_PREFIX))
				return "xmlns:"+this.resultPrefix;
			return "xmlns";
		}
	}

	/**
	 * xsl:next-match: repeats template selection in the current module, using the current
	 * template's priority as an exclusive upper bound, then falls back to the built-in templates.
	 */
	public static class XslNextMatch extends XslExpr {

		public XslNextMatch(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.NEXT_MATCH, parentExpr);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			XslStylesheet currentStylesheet = context.currentStylesheet;
			XslTemplate currentTemplate = context.currentTemplate;
			if (currentStylesheet == null)
				throw new XPathException(xml, "No current stylesheet in context");
			if (currentTemplate == null)
				throw new XPathException(xml, "No current template in context");
			XPathContext localContext = new XPathContext(context, context.value, context.getPosition).setNewVariableContext();
			// Example: if the current template matched at 0.5, only parts below 0.5 qualify, so a
			// second template at 0.5 is skipped here instead of being reported as ambiguous.
			XslTemplate next = currentStylesheet.findNextMatchingTemplate(localContext, matchedPriority(currentStylesheet, currentTemplate, localContext));
			if (next == null)
				next = XslParser.BUILD_IN_TEMPLATES.findNextMatchingTemplate(localContext, Double.POSITIVE_INFINITY);
			if (next != null) {
				localContext.currentTemplate = next;
				return next.evalImpl(localContext);
			}
			return null;
		}

		/**
		 * Priority at which the template matched the context. It is the explicit priority when
		 * there is one, else the highest priority among its own parts that still match. If none
		 * match, it is template.priority, which stays 0 without a priority attribute.
		 */
		private static double matchedPriority(XslStylesheet stylesheet, XslTemplate template, XPathContext context) {
			if (template.hasPriorityAttribute)
				return template.priority;
			double p = Double.NEGATIVE_INFINITY;
			for (TemplateMatchPart part : stylesheet.templateMatchParts)
				if (part.xslTemplate == template && part.partPriority > p && part.match(context))
					p = part.partPriority;
			return p == Double.NEGATIVE_INFINITY ? template.priority : p;
		}
	}

	/**
	 * xsl:apply-templates: evaluates select, which defaults to child::node(), sorts by any
	 * xsl:sort children, and for each item runs template matching in a copied context with the
	 * chosen mode and the with-param values.
	 */
	public static class XslApplyTemplates extends XslExpr {
		String mode;
		XPathExpr sorting;
		XPathExpr expr;
		// when set, matched templates keep the variable context
		boolean isUsedInBuiltInTemplate;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslApplyTemplates(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.APPLY_TEMPLATES, parentExpr);

			mode = xml.getAttr(ATTR_MODE);
			// #default is stored as null, the same value TemplateMatchPart uses for the unnamed
			// mode.
			if (mode != null && mode.equals(MODE_DEFAULT))
				mode = null;

			String s;
			s = xml.getAttr(ATTR_SELECT, "child::node()");
			XPathExpr select = parseXPath("select", s);
			// XslSorting wraps the selection, and the xsl:sort children reach it through
			// addArgument.
			sorting = new XslSorting(null, parentExpr, select);
		}

		@Override
		public void addArgument(XPathExpr arg) {
			if (arg instanceof XslSort) {
				// args holds only with-param children, so an xsl:sort that comes after any
				// with-param is refused.
				if (args.size() > 0)
					throw new XPathException(xml, "xsl:sort must be first");
				sorting.addArgument(arg);
			} else if (arg instanceof XslWithParam) {
				super.addArgument(arg);
			} else
				throw new XPathException(xml, "expected xsl:with-param or xsl:sort");
		}

		@Override
		public Object evalImpl(final XPathContext context) {
			final XPathContext localContext = new XPathContext(context, context.value, context.getPosition);
			// For #current, the mode field of the copy is left as it is. Any other value, null
			// included, is assigned and so selects that mode for matching.
			if (mode == null || !mode.equals(MODE_CURRENT)) {
				localContext.mode = mode;
			}
			// Parameter values are computed in the caller's context but bound in the local one,
			// and passing the same name twice fails.
			for (XPathExpr arg : args) ((XslWithParam) arg).setParameter(context, localContext);

			// The anonymous matcher gives every matched template a fresh variable context unless
			// isUsedInBuiltInTemplate is set. It captures localContext, so it is created on every
			// evaluation.
			XPathExpr matchTemplates = new XslMatchTemplates(null, parentExpr) {
				@Override
				public Object evalImpl(XPathContext xPathContext) {
					if (! isUsedInBuiltInTemplate)
						localContext.setNewVariableContext();
					return super.evalImpl(xPathContext);
				}
			};
			// The sorted selection and the matcher are combined into a step expression, and expr
			// is reassigned on every evaluation.
			expr = new XPathExpr.XPathExprStep(null, parentExpr, sorting, matchTemplates);

			return expr.evalImpl(localContext);
		}
	}

	/**
	 * xsl:call-template: looks up the named template in the root stylesheet when it runs, binds
	 * the with-param values in a fresh variable context, and evaluates the template with the same
	 * context item.
	 */
	public static class XslCallTemplate extends XslExpr {
		String name;

		public XslCallTemplate(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.CALL_TEMPLATE, parentExpr);
			name = xml.getAttr(ATTR_NAME);
		}

		@Override
		public void addArgument(XPathExpr arg) {
			if (arg instanceof XslWithParam)
				super.addArgument(arg);
			else
				throw new XPathException(xml, "expected xsl:with-param");
		}

		@Override
		public Object evalImpl(XPathContext context) {
			XPathContext localContext = new XPathContext(context, context.value, context.getPosition).setNewVariableContext();
			XslTemplate expr = context.rootStylesheet.namedTemplates.get(name);
			// An unknown name fails only when the call is evaluated, not while the stylesheet is
			// built.
			if (expr == null)
				throw new XPathException(xml, "unknown template name: " + name);
			// Parameters are evaluated in the caller's context and bound in the template's fresh
			// one.
			for (XPathExpr arg : args) ((XslWithParam) arg).setParameter(context, localContext);
			return expr.evalImpl(localContext);
		}
	}

	/**
	 * xsl:character-map: collects character replacements from its xsl:output-character children
	 * and registers itself by name in the enclosing module.
	 */
	public static class XslCharacterMap extends XslExpr {
		public String name;
		public HashMap<String, String> charReplacments = new HashMap<>();
		public String useCharacterMaps;

		public XslCharacterMap(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.CHARACTER_MAP, parentExpr);
			if (parentExpr instanceof XslStylesheet) {
				XslStylesheet parent = (XslStylesheet) parentExpr;
				name = xml.getAttr(ATTR_NAME, "");
				useCharacterMaps = xml.getAttr(ATTR_USE_CHARACTER_MAPS, "");
				// Registration is in the directly enclosing module, not the root. A second map
				// with the same name there replaces the first.
				parent.registerCharacterMap(this);
			}
			else throw new XPathException("xsl:character-map must be at top level");
		}

		public String getUseCharacterMaps() {
			return useCharacterMaps;
		}
	}

	/**
	 * xsl:output-character: adds one replacement to the parent character map, keyed by the escaped
	 * form of the character.
	 */
	public static class XslOutputChar extends XslExpr {

		public XslOutputChar(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.OUTPUT_CHARACTER, parentExpr);
			if (parentExpr instanceof XslCharacterMap) {
				String replace = xml.getAttr(ATTR_CHAR, "");
				String with = xml.getAttr(ATTR_STRING, "");

				// Constraints
				if (replace.length() == 0)
					throw new XPathException("The character attribute is necessary in xsl:output-character");
				// The string attribute must be non-empty as well, so a character cannot be mapped
				// to nothing.
				if (with.length() == 0)
					throw new XPathException("The string attribute is necessary in xsl:output-character");

				((XslCharacterMap)parentExpr).charReplacments.put(escapeReplace(replace), with);
			}
			else throw new XPathException("xsl:output-character must be a child of xsl:character-map");
		}

		/**
		 * To avoid a conflict with the general output serialization all character replacements by
		 * &lt;xsl:output-character characters&gt; will be escaped beforehand.
		 * 
		 * @param replace character to replace.
		 * @return Escaped character.
		 */
		private String escapeReplace(String replace) {
			// Example: character="<" is stored under the key &lt;, and characters without an
			// entity form are used as they are.
			if (replace.equals("\"")) return "&quot;";
			else if (replace.equals("'")) return "&apos;";
			else if (replace.equals(">")) return "&gt;";
			else if (replace.equals("<")) return "&lt;";
			else if (replace.equals("&")) return "&amp;";
			return replace;
		}
	}

	/**
	 * Evaluates an XPath built at run time. The xpath attribute is compiled once, and its string
	 * result is parsed and evaluated on every call, with the with-param values bound.
	 */
	public static class XslEvaluate extends XslExpr {
		XPathExpr xpath;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslEvaluate(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.EVALUATE, parentExpr);
			String s = xml.getAttr(ATTR_XPATH);
			if (s == null || s.length() == 0)
				throw new XPathException(xml, "missing xpath expression");
			xpath = parseXPath(ATTR_XPATH, s);
		}

		@Override
		public void addArgument(XPathExpr arg) {
			if (arg instanceof XslWithParam)
				super.addArgument(arg);
			else
				throw new XPathException(xml, "expected xsl:with-param");
		}

		@Override
		public Object evalImpl(XPathContext context) {
			// The attribute's expression yields the text of the dynamic XPath.
			// assureStringArgument turns that result into a string.
			Object o = xpath.evalImpl(context);
			String value = XPathFunct.assureStringArgument(context, o);
			XPathContext localContext = new XPathContext(context, context.value, context.getPosition).setNewVariableContext();
			for (XPathExpr arg : args) ((XslWithParam) arg).setParameter(context, localContext);
			// Parsing runs on every evaluation, so the text may differ for each context item. The
			// parsed expression is evaluated in the context where the parameters are bound.
			XPathExpr expr = getXPathParser().setDeclaredVarsOnly(false).parse(this, value);
			return expr.evalImpl(localContext);
		}
	}

	/**
	 * xsl:with-param: evaluates its select or content into a value and binds it by name in the
	 * context of the callee.
	 */
	public static class XslWithParam extends XslExprSelectOrSequence {
		String name;
		boolean tunnel;
		XPathParser.SequenceType sequenceType;

		public XslWithParam(AXml xml, XPathExpr parentExpr) {
			this(xml, XslExprType.WITH_PARAM, parentExpr);
		}

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		protected XslWithParam(AXml xml, int type, XPathExpr parentExpr) {
			super(xml, type, parentExpr);
			// Example for the name rule: under a command node, name="" is accepted, while a
			// missing name is accepted only when that command's parent is a create-command node.
			name = xml.getAttr(ATTR_NAME);
			// inside a command expression the name may be missing
			if ((name == null || name.length() == 0) && !(parentExpr != null && parentExpr.getExprType() == XslExprType.CS_COMMAND
					&& (name != null || parentExpr.parentExpr != null && parentExpr.parentExpr.getExprType() == XslExprType.CS_CREATE_COMMAND))) {
				throw new XPathException(xml, "missing name expression");
			}
			// Only the exact value yes turns tunnelling on.
			tunnel = "yes".equals(xml.getAttr(ATTR_TUNNEL));
			String as = xml.getAttr(ATTR_AS);
			if (as != null) sequenceType = getXPathParser().parseSequenceType(parentExpr, as);
		}

		public void setParameter(XPathContext context, XPathContext localContext) {
			Object o;
			try {
				// wrapVariableContent applies the as type, and its errors are rethrown through
				// resolveException with this element.
				o = wrapVariableContent(context, select, content, sequenceType);
			} catch (XPathException e) {
				throw XPathException.resolveException(xml, e);
			}
			// setVariable returns the previous binding, so a non-null result means the same name
			// was passed twice.
			if (localContext.setVariable(name, o, tunnel) != null)
				throw new XPathException(xml, "duplicate parameter, name: " + name);
		}

		/**
		 * Variant that resolves the callee's parameter declaration first, so an unknown name fails
		 * before any value is computed, and the value is bound to that declaration object rather
		 * than to the bare name.
		 */
		public void setParameter(XPathExpr targetExpr, XPathContext context, XPathContext localContext) {
			XPathExpr param = targetExpr.getLocalParameter(name);
			if (param == null)
				throw new XPathException(xml, "unknown parameter, name: " + name);
			Object o;
			try {
				o = wrapVariableContent(context, select, content, sequenceType);
			} catch (XPathException e) {
				throw XPathException.resolveException(xml, e);
			}
			if (localContext.setVariable(param, o, tunnel) != null)
				throw new XPathException(xml, "duplicate parameter, name: " + name);
		}

		public final String getName() {
			return name;
		}
	}

	/**
	 * xsl:text: returns a new text node with the element's text value.
	 */
	public static class XslText extends XslExpr {
		final boolean disableOutputEscaping = true;
		public XslText(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.TEXT, parentExpr);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			return AXml.createTextNode(xml.getTextValue());
		}
	}

	/**
	 * xsl:for-each: evaluates select, sorts the items and runs the body once per item. It offers
	 * direct evaluation as well as stepwise evaluation through push and the interpreter.
	 */
	public static class XslForEach extends XslExpr {
		XPathExpr sorting;
		XPathExpr sequenceConstructor;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslForEach(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.FOR_EACH, parentExpr);

			String s;
			s = xml.getAttr(ATTR_SELECT);
			if (s == null || s.length() == 0)
				throw new XPathException(xml, "missing select expression");
			XPathExpr select = parseXPath(ATTR_SELECT, s);
			// The sorting node wraps the selection, and xsl:sort children are added to it.
			sorting = new XslSorting(null, this, select);

			sequenceConstructor = new XPathExpr.XPathExprSequence(null, this, args);
		}

		@Override
		public void addArgument(XPathExpr arg) {
			// A sort is accepted only before any body child. Every other child goes into the body
			// sequence.
			if (arg instanceof XslSort) {
				if (args.size() > 0)
					throw new XPathException(xml, "xsl:sort must be first");
				sorting.addArgument(arg);
			} else
				sequenceConstructor.addArgument(arg);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			XPathContext localContext = new XPathContext(context, context.value, context.getPosition);
			// currentTemplate is cleared for the loop, so an xsl:next-match inside the body finds
			// no current template and fails.
			localContext.currentTemplate = null;
			XPathExpr expr = new XPathExpr.XPathExprStep(null, parentExpr, sorting, sequenceConstructor);
			return expr.evalImpl(localContext);
		}

		/**
		 * Holds the iteration between push and the interpreter's evalImpl callbacks.
		 */
		Iterator iter = null;

		@Override
		public void push(XPathInterpreter interpreter, XPathContext context) {
			// A sequence result is stepped one item at a time through the interpreter. A single
			// non-null value runs the body once with that value as context. null does nothing.
			Object o = sorting.evalImpl(context);
			if (o instanceof Iterable) {
				iter = ((Iterable) o).iterator();
				if (iter.hasNext()) {
					interpreter.pushExpr(this, context);
				}
			} else if (o != null) {
				XPathContext localContext = new XPathContext(context, o, null);
				sequenceConstructor.push(interpreter, localContext);
			}
		}

		@Override
		public void evalImpl(XPathInterpreter interpreter, XPathContext context) {
			// evalImpl here is only valid after push has set up the iterator.
			if (iter == null) throw new IllegalStateException("iterator is not set");

			// Each call consumes one item. It pushes itself again while items remain, then pushes
			// the body with that item as context.
			if (iter.hasNext()) {
				Object o = iter.next();
				if (iter.hasNext()) {
					interpreter.pushExpr(this, context);
				}
				XPathContext localContext = new XPathContext(context, o, null);
				localContext.currentTemplate = null;
				sequenceConstructor.push(interpreter, localContext);
			}
		}
	}

	/**
	 * xsl:for-each-group: splits the selected items into groups by one of four modes, optionally
	 * sorts the groups, and runs the body once per group. The group's first item is the context,
	 * and the group and its key are exposed through the context's grouping.
	 */
	public static class XslForEachGroup extends XslExpr {
		XslForEachGroup.Mode        mode;
		XPathExpr                   select;
		XPathExpr                   match;
		XPathExpr                   grouper;
		XslSorting                  sorting;
		XPathExpr                   sequenceConstructor;
		XPathExpr                   expr;

		/**
		 * ERROR marks more than one grouping attribute, and the constructor rejects it together
		 * with the case of none.
		 */
		public static enum Mode {
			GROUP_BY,
			GROUP_ADJACENT,
			GROUP_STARTING_WITH,
			GROUP_ENDING_WITH,
			ERROR
		}

		/**
		 * One group: its first item, which becomes the context for the body, its members in input
		 * order, and its key, which is null for starting-with and ending-with.
		 */
		private static class ForEachGroupInfo {
			public Object initialItem;
			public List<Object> group;
			public Object groupKey;

			public ForEachGroupInfo(Object initialItem, List<Object> group, Object groupKey) {
				this.initialItem = initialItem;
				this.group = group;
				this.groupKey = groupKey;
			}
		}

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslForEachGroup(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.FOR_EACH_GROUP, parentExpr);

			String s;
			// Determine the grouping method used in this for-each-group.
			s = xml.getAttr(ATTR_GROUP_BY); // Method of grouping is the group-by() method
			if (s != null) {
				mode = Mode.GROUP_BY;
				match = parseXPath("group-by", s);
			}
			s = xml.getAttr(ATTR_GROUP_ADJACENT); // Method of grouping is the group-adjacent() method
			if (s != null) {
				if (mode != null) {
					mode = Mode.ERROR;
				} else {
					mode = Mode.GROUP_ADJACENT;
					match = parseXPath("group-adjacent", s);
				}
			}
			s = xml.getAttr(ATTR_GROUP_STARTING_WITH); // Method of grouping is a group-starting-with() method
			if (s != null) {
				if (mode != null) {
					mode = Mode.ERROR;
				} else {
					mode = Mode.GROUP_STARTING_WITH;
					// starting-with and ending-with take patterns, while by and adjacent take
					// ordinary expressions.
					match = parseXslPattern("group-starting-with", s);
				}

			}
			s = xml.getAttr(ATTR_GROUP_ENDING_WITH); // Method of grouping is the group-ending-with() method
			if (s != null) {
				if (mode != null) {
					mode = Mode.ERROR;
				} else {
					mode = Mode.GROUP_ENDING_WITH;
					match = parseXslPattern("group-ending-with", s);
				}

			}
			if (mode == null || mode == Mode.ERROR) { //If no method of grouping is defined or more than one is set throw an exception.
				throw new XPathException(xml, "Expected exactly one of the attributes group-by, group-adjacent, group-starting-with and group-ending-with");
			}

			s = xml.getAttr(ATTR_SELECT);
			if (s == null || s.length() == 0)
				throw new XPathException(xml, "missing select expression");
			select = parseXPath(ATTR_SELECT, s);

			// This sorting node has no source expression. Grouper1 calls its sort method directly
			// on the list of groups.
			sorting = new XslSorting(null, parentExpr);
			// Pipeline: Grouper1 runs select through Grouper2 to form the groups and sorts them,
			// then the step runs the body for each group.
			grouper = new XslForEachGroup.Grouper1(mode, match, select, sorting);
			sequenceConstructor = new XPathExpr.XPathExprSequence(null, parentExpr, args);
			expr = new XPathExpr.XPathExprStep(null, parentExpr, grouper, sequenceConstructor);
		}

		@Override
		public void addArgument(XPathExpr arg) {
			// Each xsl:sort has its select replaced by a wrapper, so the key is computed for a
			// group rather than for one item: the group's first item becomes the context, and the
			// context's grouping reports this group and its key.
			if (arg instanceof XslSort) {
				if (args.size() > 0)
					throw new XPathException(xml, "xsl:sort must be first");
				final XslSort xslSort = (XslSort) arg;
				final XPathExpr xslSortSelect = xslSort.select;
				final XPathExpr keyBase = xslSortSelect != null ? xslSortSelect : xslSort;
				xslSort.select = new XPathExpr(null, keyBase.exprType, keyBase.parentExpr) {
					@Override
					public Object evalImpl(XPathContext context) {
						Object contextValue = context.value;
						if (contextValue instanceof ForEachGroupInfo) {
							final ForEachGroupInfo groupInfo = (ForEachGroupInfo) contextValue;
							XPathContext localContext = new XPathContext(context, groupInfo.initialItem, context.getPosition);
							localContext.currentTemplate = null;
							localContext.getGrouping = new XPathContext.GetGrouping() {
								@Override
								public Object getGrouping() {
									return groupInfo.group;
								}

								@Override
								public Object getGroupingKey() {
									return groupInfo.groupKey;
								}
							};
							// Without its own select, a sort key for a group is the group's first
							// item itself.
							return xslSortSelect == null ? groupInfo.initialItem : xslSortSelect.evalImpl(localContext);
						}
						// For a value that is not a group, the wrapper behaves like the original
						// select, or returns the item when there is none.
						return xslSortSelect == null ? context.value : xslSortSelect.evalImpl(context);
					}

					@Override
					public void toString(StringBuilder result, String indent) {
						if (xslSortSelect != null)
							xslSortSelect.toString(result, indent);
					}

				};
				sorting.addArgument(xslSort);
			} else
				super.addArgument(arg);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			// The copied context has no position provider for the grouped run.
			XPathContext localContext = new XPathContext(context, context.value, null);
			return expr.eval(localContext);
		}

		/**
		 * Runs the grouping pass: evaluates select with a new Grouper2 as the step, reads the
		 * whole result to force every item through it, then sorts and returns the groups.
		 */
		private static class Grouper1 extends XPathExpr {
			Mode mode;
			XPathExpr match;
			XPathExpr select;
			XslSorting sorting;

			public Grouper1(Mode mode, XPathExpr match, XPathExpr select, XslSorting sorting) {
				super(null, 0, null);
				this.mode = mode;
				this.match = match;
				this.select = select;
				this.sorting = sorting;
			}

			@Override
			public Object evalImpl(XPathContext context) {
				// A new Grouper2 for every evaluation keeps groups from earlier evaluations out of
				// this one.
				Grouper2 grouper = new Grouper2(mode, match);
				XPathExpr expr = new XPathExpr.XPathExprStep(null, parentExpr, select, grouper);
				Object o = expr.evalImpl(context);
				// iterate the whole result so that all items get grouped
				if (o instanceof Iterable) {
					Iterator i = ((Iterable) o).iterator();
					while (i.hasNext()) i.next();
				}
				// Sorting must happen before getResult, because the result iterates the sorted
				// groups that sort stores.
				grouper.sort(sorting, context);
				return grouper.getResult(context);
			}

			@Override
			public void toString(StringBuilder result, String indent) {
			}
		}

		/**
		 * Stateful step called once per selected item, with that item as the context value. It
		 * assigns the item to a group according to the mode and returns the item unchanged.
		 */
		private static class Grouper2 extends XPathExpr {
			Mode mode;
			XPathExpr match;
			List<ForEachGroupInfo> forEachGroupInfos = new ArrayList<ForEachGroupInfo>();
			/**
			 * Key index for group-by, so an item whose key equals an earlier key joins the group
			 * created for that key.
			 */
			HashMap<Object, ForEachGroupInfo> mapGroupKeyToGroupInfo = new HashMap<Object, ForEachGroupInfo>();
			/**
			 * For group-ending-with: whether the previous item matched the pattern, which closes
			 * its group.
			 */
			private boolean hasPreviousMatched;
			private Iterable<ForEachGroupInfo> groupInfoIterable;

			public Grouper2(Mode mode, XPathExpr match) {
				super(null, 0, null);
				this.mode = mode;
				this.match = match;
			}

			private void sort(XslSorting sorting, XPathContext context) {
				groupInfoIterable = sorting.sort(forEachGroupInfos, context);
			}

			@Override
			public Object evalImpl(final XPathContext context) {
				// match is evaluated with the item as context. It is the key expression for by and
				// adjacent, and the pattern for starting-with and ending-with.
				Object o = match.evalImpl(context);
				FunctionalJava.F<Object, Object> f = null;
				final Object groupItem = context.value;
				switch (mode) {
					case GROUP_BY: {
						// An item whose key is empty belongs to no group.
						if (o == null)
							return null;
						f = new FunctionalJava.F<Object, Object>() {
							@Override
							public Object f(Object a) {
								// Keys are atomized, and untyped values are compared as strings.
								// Example: an item whose key evaluates to (a, b) is added to group
								// a and to group b.
								a = XPathFunct.fnData(context, a);
								if (a instanceof XPathType.UntypedAtomic)
									a = ((XPathType.UntypedAtomic) a).o.toString();
								ForEachGroupInfo groupInfo;
								List<Object> group;
								// The first occurrence of a key creates the group, with this item
								// as its initial item, and appends it to the ordered list, so
								// groups keep the order in which their keys first appeared.
								if ((groupInfo = mapGroupKeyToGroupInfo.get(a)) == null) {
									group = new ArrayList<Object>();
									groupInfo = new ForEachGroupInfo(groupItem, group, a);
									mapGroupKeyToGroupInfo.put(a, groupInfo);
									forEachGroupInfos.add(groupInfo);
								} else {
									group = groupInfo.group;
								}
								group.add(groupItem);
								return groupItem;
							}
						};
						break;
					}
					case GROUP_ADJACENT: {
						if (o == null)
							return null;
						f = new FunctionalJava.F<Object, Object>() {
							@Override
							public Object f(Object a) {
								a = XPathFunct.fnData(context, a); 
								if (a instanceof XPathType.UntypedAtomic)
									a = ((XPathType.UntypedAtomic) a).o.toString();
								// Only the last group is compared. Example: keys x, x, y, x give
								// the groups [1,2], [3] and [4].
								int len = forEachGroupInfos.size();
								if (len > 0 && forEachGroupInfos.get(len-1).groupKey.equals(a)) {
									forEachGroupInfos.get(len-1).group.add(groupItem);
								} else {
									ArrayList<Object> group = new ArrayList<Object>();
									group.add(groupItem);
									forEachGroupInfos.add(new ForEachGroupInfo(groupItem, group, a));
								}
								return groupItem;
							}
						};
						break;
					}
					case GROUP_STARTING_WITH: {
							// A matching item, or the very first item, opens a new group, and
							// every other item joins the last group. Example: the pattern matches
							// h, and the items h a b h c give [h a b] and [h c].
							boolean isMatching = XPathFunct.fnBoolean(o);
							int groupInfosSize = forEachGroupInfos.size();
							if (isMatching || groupInfosSize == 0) {
								// starts a new group
								ArrayList<Object> group = new ArrayList<Object>();
								group.add(groupItem);
								forEachGroupInfos.add(new ForEachGroupInfo(groupItem, group, null));
							} else {
								// appends to group
								forEachGroupInfos.get(groupInfosSize - 1).group.add(groupItem);
							}
							return groupItem;
					}
					case GROUP_ENDING_WITH: {
							int groupInfosSize = forEachGroupInfos.size();
							// A new group opens after an item that matched. Example: the pattern
							// matches e, and the items a e b e give [a e] and [b e].
							if (hasPreviousMatched || groupInfosSize == 0) {
								// starts a new group
								ArrayList<Object> group = new ArrayList<Object>();
								group.add(groupItem);
								forEachGroupInfos.add(new ForEachGroupInfo(groupItem, group, null));
							} else {
								// appends to group
								forEachGroupInfos.get(groupInfosSize-1).group.add(groupItem);
							}
							// Determine whether the item is matching
							hasPreviousMatched = XPathFunct.fnBoolean(o);
							return groupItem;
					}
					default: {
						throw new XPathException("mode: " + mode + " not supported (yet)");
					}
				}
				// For by and adjacent, a key sequence is mapped through f once per key, and a
				// single key is passed to f directly.
				if (o instanceof Iterable) {
					return IterableFj.map((Iterable) o, f);
				} else
					return f.f(o);
			}

			/**
			 * Returns the sorted groups as an iterable of their initial items. Each iterator
			 * installs itself as context.getGrouping, so grouping lookups see the group returned
			 * by the latest next.
			 */
			public Object getResult(final XPathContext context) {
				return new Iterable() {
					@Override
					public Iterator iterator() {
						// The earlier grouping is remembered so it can be restored once this
						// iteration is finished.
						final XPathContext.GetGrouping existingGrouping = context.getGrouping;
						GroupingIterator groupingIter = new GroupingIterator() {
							// groupInfoIterable is set only by sort, so sort must run before
							// iteration begins.
							Iterator<ForEachGroupInfo> groupInfoIter = groupInfoIterable.iterator();
							Object currentGroupingKey;
							List<Object> currentGrouping;
							@Override
							public boolean hasNext() {
								// Reaching the end restores the earlier grouping, which lets
								// nested or following groupings see their own groups again.
								boolean hasNext = groupInfoIter.hasNext();
								if (!hasNext)
									context.getGrouping = existingGrouping;
								return hasNext;
							}

							@Override
							public Object next() {
								ForEachGroupInfo groupInfo = groupInfoIter.next();
								currentGroupingKey = groupInfo.groupKey;
								currentGrouping = groupInfo.group;
								return groupInfo.initialItem;
							}

							@Override
							public void remove() {
								throw new UnsupportedOperationException();
							}

							@Override
							public Object getGrouping() {
								return currentGrouping;
							}

							@Override
							public Object getGroupingKey() {
								return currentGroupingKey;
							}
						};
						context.getGrouping = groupingIter;
						return groupingIter;
					}
				};
			}

			@Override
			public void toString(StringBuilder result, String indent) {
			}

			private interface GroupingIterator extends Iterator, XPathContext.GetGrouping {

			}
		}

	}

	/**
	 * xsl:value-of: builds a single text node from the select or content result, joined with the
	 * resolved separator.
	 */
	public static class XslValueOf extends XslExprSelectOrSequence {
		Object separator;

		public XslValueOf(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.VALUE_OF, parentExpr);

			String s;
			// The separator defaults to a single space only with select. With content and no
			// separator attribute it stays null. An empty separator stays empty.
			s = xml.getAttr(ATTR_SEPARATOR);
			if (s == null && select != null)
				s = " ";
			if (s != null)
				separator = parseAttributeValueTemplate(ATTR_SEPARATOR, s, parentExpr);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			// simpleContent joins the items into one string, and a null separator is passed on
			// when value-of has content and no separator attribute.
			return AXml.createTextNode(simpleContent(context, super.evalImpl(context), resolveAttributeValueTemplate(context, separator)));
		}
	}

	/**
	 * xsl:copy-of: deep-copies every selected node into a mutable node and adds ancestor namespace
	 * declarations the result does not already have in scope. Values that are not nodes pass
	 * through unchanged.
	 */
	public static class XslCopyOf extends XslExpr {
		XPathExpr select;
		boolean copyNamespaces;

		/**
		 * Work item of the walk used when copy-namespaces is not yes. It holds a node, the
		 * declarations seen so far on its path, and the declarations already written there.
		 */
		private static final class NamespaceHelper {
			final AXml node;
			final Map<String, String> allNsDefs;
			final Map<String, String> addedNsDefs;

			public NamespaceHelper(AXml node, Map<String, String> allNsDefs, Map<String, String> addedNsDefs) {
				this.node = node;
				this.allNsDefs = allNsDefs;
				this.addedNsDefs = addedNsDefs;
			}

			@Override
			public String toString() {
				return "NamespaceHelper [node=" + node + ", allNsDefs=" + allNsDefs + ", addedNsDefs=" + addedNsDefs + "]";
			}
		}

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslCopyOf(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.COPY_OF, parentExpr);

			String s;
			s = xml.getAttr(ATTR_SELECT);
			if (s == null || s.length() == 0)
				throw new XPathException(xml, "missing select expression");
			select = parseXPath(ATTR_SELECT, s);
			// Any value other than yes, including no, turns namespace copying off.
			copyNamespaces = xml.getAttr("copy-namespaces", "yes").equals("yes");
		}

		@Override
		public Object evalImpl(XPathContext context) {
			return copy(context, select.evalImpl(context));
		}

		private Object copy(final XPathContext context, Object o) {
			if (o == null)
				return null;
			// A sequence is copied item by item, and the result is a mapped iterable with one copy
			// per item.
			if (o instanceof Iterable) {
				return IterableFj.map((Iterable) o, new FunctionalJava.F<Object, Object>() {
					@Override
					public Object f(Object a) {
						return copy(context, a);
					}
				});
			}
			if (o instanceof Node) {
				Node n = (Node) o;
				// Attributes are copied as standalone attribute nodes, with a namespace node for
				// their prefix when one is needed.
				if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
					return copyAttributeWithNamespace(n, context);
				}
				AXml resultNode = n.cloneMutableDeep();
				// Declarations already in scope in the result tree being built, used to avoid
				// writing them again.
				Map<String, String> addedNsDefs = context.getResultNamespaceDefs();
				if (resultNode.getNodeType() == Node.ELEMENT_NODE) {
					// copy parent namespaces also to element node
					Node nn = n.getParentNode();
					// Ancestor declarations are added when they are not already written with the
					// same URI and not already on the copy. Nearer ancestors are visited first, so
					// an inner binding of a prefix wins over an outer one.
					while (nn != null) {
						for (Node attr=nn.getFirstAttrNode(); attr!=null; attr=attr.getNextSibling()) {
							String attrName = attr.getNodeName(); 
							if (AXml.isNamespaceName(attrName)) {
								String attrValue = attr.getNodeValue(); 
								String addedNsUri = addedNsDefs.get(attrName);
								// the if clause prevents that namespace declaration are
								// copied to the target document if they are already in scope
								if (!attrValue.equals(addedNsUri) && resultNode.getAttrObject(attrName) == null)
									resultNode.appendAttribute(attrName, attrValue);
							}
						}
						nn = nn.getParentNode();
					}
					// 6.7 When an element is copied to the result document and the element is in no namespace, an implementation may include a namespace 
					// undeclaration (xmlns=""), if a default namespace was previously in scope (either originally or because of the action of a namespace fixup).
					String addedDefaultNsUri = addedNsDefs.get("xmlns");
					// This applies only when a non-empty default namespace is in scope, the copy
					// has no xmlns of its own, and the element is in no namespace. The loop then
					// checks that the copied node is the context item or lies inside it.
					if (addedDefaultNsUri != null && !addedDefaultNsUri.equals("") && resultNode.getAttrObject("xmlns") == null && "".equals(n.getNamespaceURI())) {
						boolean isNodeCopiedFromContext=false;
						nn = n;
						while (!isNodeCopiedFromContext && nn != null) {
							isNodeCopiedFromContext = context.value==nn;
							nn = nn.getParentNode();
						}
						if (isNodeCopiedFromContext)
							resultNode.appendAttribute("xmlns", "");
					}
				}
				if (copyNamespaces) {
					// The expected behaviour: nothing to do
				} else {
					// walk the copied tree and keep only the namespace declarations in use
					Deque<NamespaceHelper> stack = new ArrayDeque<NamespaceHelper>(); 
					// Both maps start from the declarations in scope in the result. Every child
					// gets its own copies, so sibling subtrees never share changes.
					stack.push(new NamespaceHelper(resultNode, new HashMap<String, String>(addedNsDefs), new HashMap<String, String>(addedNsDefs)));
					while (!stack.isEmpty()) {
						NamespaceHelper nh = stack.pop();
						// if it's an element node: remove namespace definitions: xmlns*="..."
						if (nh.node.getNodeType() == Node.ELEMENT_NODE) {
							List<String> attributeNames = new ArrayList<String>();
							// calculate all attributes a priori so we can safely append new attributes later on
							for (Node attr : nh.node.getAttributes())
								attributeNames.add(attr.getNodeName());
							// remove namespace definitions / attributes
							for (final Iterator<String> iter = attributeNames.iterator(); iter.hasNext(); ) {
								String attrName = iter.next();
								// Every declaration is recorded as visible on this path and
								// removed from the copy.
								if (AXml.isNamespaceName(attrName)) {
									nh.allNsDefs.put(attrName, nh.node.getAttr(attrName));
									nh.node.setAttr(attrName, null);
									iter.remove();
								}
							}
							// we also have to include namespaces for element tag names and attribute names in namespace definitions!
							boolean isAttr = false;
							// The element name is checked first, then each attribute. Only
							// prefixes in use have their declaration added back, and only when the
							// URI differs from what an ancestor already wrote. Example: a:x
							// carrying an unused xmlns:b keeps xmlns:a and loses xmlns:b.
							for (String nodeName : IterableFj.concat(Collections.singletonList(nh.node.getNodeName()), attributeNames)) {
								String prefix = AXml.getPrefixName(nodeName);
								// the default namespace declaration is not allowed on attributes
								if (isAttr && prefix.isEmpty()) continue; 
								isAttr = true;
								String nsName = prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix;
								String nsValue = nh.allNsDefs.get(nsName);
								if (nsValue != null && !nsValue.equals(nh.addedNsDefs.get(nsName))) {
									nh.addedNsDefs.put(nsName, nsValue);
									nh.node.appendAttribute(nsName, nsValue); 
								}
							}
						}
						// put all children namespace definitions back on the stack to remove all namespace definitions for the whole tree
						for (AXml child=nh.node.getLastChildElement(); child!=null; child=child.getPreviousSiblingElement())
							stack.push(new NamespaceHelper(child, new HashMap<String, String>(nh.allNsDefs), new HashMap<String, String>(nh.addedNsDefs)));
					}
				}
				// add the node to the result tree
				return resultNode;
			}
			return o;
		}
	}

	/**
	 * Copies an attribute as a standalone attribute node. A prefixed attribute whose xmlns:prefix
	 * is not yet in scope in the result gets an attached namespace node for its URI. Example: a:id
	 * with a bound to u gets xmlns:a="u" unless some xmlns:a is already in scope.
	 */
	private static XslHelper.AttrNode copyAttributeWithNamespace(Node attrNode, XPathContext context) {
		String nodeName = attrNode.getNodeName();
		XslHelper.AttrNode newAttrNode = new XslHelper.AttrNode(nodeName, attrNode.getNodeValue());

		String prefixName = AXml.getPrefixName(nodeName);
		// Unprefixed attributes and xmlns-prefixed declarations never get an extra namespace node.
		if (prefixName != null && !prefixName.equals("") && !prefixName.equals("xmlns")) {
			String namespaceName = "xmlns:" + prefixName;
			Map<String, String> addedNsDefs = context.getResultNamespaceDefs();
			if (!addedNsDefs.containsKey(namespaceName)) {
				String uri = attrNode.getNamespaceURI();
				if (uri != null && !uri.equals("")) {
					newAttrNode.setNamespaceNode(new XslHelper.AttrNode(namespaceName, uri));
				}
			}
		}
		return newAttrNode;
	}

	/**
	 * xsl:copy: shallow copy of the context item. Elements, documents and fragments get a new
	 * container whose content comes from the child instructions.
	 */
	public static class XslCopy extends XslExpr {
		XPathExpr select;
		Set<String> useAttributeSets;
		boolean copyNamespaces;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslCopy(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.COPY, parentExpr);

			select = new XPathExpr.XPathExprSequence(null, parentExpr, args);
			String s;
			s = xml.getAttr(ATTR_USE_ATTRIBUTE_SETS);
			// Attribute-set names are kept for elements only. They are applied when the element
			// container is created.
			if (s != null)
				useAttributeSets = XslExpr.getWhitespaceSeparated(s);
			copyNamespaces = xml.getAttr("copy-namespaces", "yes").equals("yes");
		}

		@Override
		public Object evalImpl(XPathContext context) {
			Object o = context.value;
			if (o instanceof Node) {
				Node n = (Node) o;
				// Document fragments, documents and elements get a container whose body is evaluated.
				// Only an element is copied as a named element with attribute sets and namespaces.
				// Unlisted types yield null, and non-node values are returned unchanged.
				switch (n.getNodeType()) {
					case Node.CDATA_SECTION_NODE:
						return AXml.createCDATASection(n.getNodeValue());
					case Node.COMMENT_NODE:
						return AXml.createComment(n.getNodeValue());
					case Node.DOCUMENT_FRAGMENT_NODE:
					case Node.DOCUMENT_NODE:
					case Node.ELEMENT_NODE:
						// Declarations that this copy writes are collected, so that its children
						// can treat them as in scope.
						Map<String, String> myAddedNamespaceDefs = new HashMap<String, String>();
						AXml resultXml;
						if (n.getNodeType() == Node.ELEMENT_NODE) {
							String qName = n.getNodeName();
							resultXml = AXml.createElement(qName);

							// Attribute sets are applied to the new element before any namespace
							// declarations or body content are added to it.
							if (useAttributeSets != null)
								applyAttributeSets(context, resultXml, useAttributeSets);

							Map<String, String> addedNsDefs = context.getResultNamespaceDefs();
							// The walk starts at the node itself, so its own declarations are
							// included along with its ancestors'. The first declaration written
							// for each name is kept, so an inner binding wins.
							if (copyNamespaces) {
								// copy parent namespaces also to element node
								Node nn = n;
								while (nn != null) {
									for (Node attr=nn.getFirstAttrNode(); attr!=null; attr=attr.getNextSibling()) {
										String attrName = attr.getNodeName(); 
										if (attrName.equals("xmlns") || attrName.startsWith("xmlns:")) {
											String attrValue = attr.getNodeValue(); 
											String addedNsUri = addedNsDefs.get(attrName);
											// the if clause prevents that namespace declaration are
											// copied to the target document if they are already in scope
											if (!attrValue.equals(addedNsUri) && !myAddedNamespaceDefs.containsKey(attrName)) {
												resultXml.appendAttribute(attrName, attrValue);
												myAddedNamespaceDefs.put(attrName, attrValue);
											}
										}
									}
									nn = nn.getParentNode();
								}
							}
							// The element's own name must be bound too. Its prefix, or the
							// default, is declared unless the result already binds it to the same
							// URI, or the element is in no namespace and no default declaration is
							// in scope.
							String nsUri = n.getNamespaceURI();
							String nsAttr = "xmlns";
							int i = qName.indexOf(':');
							if (i >= 0)
								nsAttr = "xmlns:" + qName.substring(0, i);
							String addedNsUri = addedNsDefs.get(nsAttr);
							// the if clause prevents that namespace declaration are copied
							// to the target document if they are already in scope
							if (!nsUri.equals(addedNsUri) && !(nsUri.equals("") && addedNsUri == null)) {
								if (!myAddedNamespaceDefs.containsKey(nsAttr)) {
									resultXml.appendAttribute(nsAttr, nsUri);
									myAddedNamespaceDefs.put(nsAttr, nsUri);
								}
							}
						} else
							resultXml = AXml.createDocument();
						// A new context is created only when declarations were added, so the
						// children see them as in scope and do not write them again.
						XPathContext localContext = context;
						if (myAddedNamespaceDefs.size() > 0) {
							localContext = new XPathContext(context, context.value, context.getPosition);
							Map<String, String> newAddedNsDefs = new HashMap<String, String>(context.getResultNamespaceDefs());
							newAddedNsDefs.putAll(myAddedNamespaceDefs);
							localContext.setResultNamespaceDefs(newAddedNsDefs);
						}
						for (XPathExpr arg : args) {
							Object o2 = arg.evalImpl(localContext);
							complexContent(resultXml, o2);
						}
						return resultXml;
					case Node.PROCESSING_INSTRUCTION_NODE:
						return AXml.createProcessingInstruction(n.getProcessingInstructionTarget(), n.getNodeValue());
					case Node.TEXT_NODE:
						return AXml.createTextNode(n.getNodeValue());
					case Node.ATTRIBUTE_NODE:
						return copyAttributeWithNamespace(n, context);
					default:
						return null;
				}
			}
			return o;
		}
	}

	/**
	 * xsl:sequence: returns the select result as it is, without copying it.
	 */
	public static class XslSequence extends XslExpr {
		XPathExpr select;

		public XslSequence(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.SEQUENCE, parentExpr);

			String s;
			s = xml.getAttr(ATTR_SELECT);
			if (s == null || s.length() == 0)
				throw new XPathException(xml, "missing select expression");
			select = parseXPath(ATTR_SELECT, s);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			return select.evalImpl(context);
		}
	}

	/**
	 * xsl:if: evaluates the body when the test's effective boolean value is true and returns null
	 * otherwise. push does the same for interpreter mode.
	 */
	public static class XslIf extends XslExpr {
		XPathExpr test;
		XPathExpr select;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslIf(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.IF, parentExpr);

			String s;
			s = xml.getAttr(ATTR_TEST);
			if (s == null || s.length() == 0)
				throw new XPathException(xml, "missing test expression");
			test = parseXPath(ATTR_TEST, s);
			select = new XPathExpr.XPathExprSequence(null, parentExpr, args);
		}

		public boolean test(XPathContext context) {
			return XPathFunct.fnBoolean(test.evalImpl(context));
		}

		@Override
		public Object evalImpl(XPathContext context) {
			if (test(context))
				return select.evalImpl(context);
			return null;
		}

		@Override
		public void push(XPathInterpreter interpreter, XPathContext context) {
			// The interpreter variant pushes the body only when the test holds, and never pushes
			// this node itself.
			if (XPathFunct.fnBoolean(test.evalImpl(context))) {
				select.push(interpreter, context);
			}
		}

		/**
		 * push never places this node on the interpreter, so this callback has nothing to do and
		 * reports an illegal state.
		 */
		@Override
		public void evalImpl(XPathInterpreter interpreter, XPathContext context) {
			throw new IllegalStateException();
		}
	}

	/**
	 * xsl:choose: picks the first xsl:when whose test is true, else the first xsl:otherwise, else
	 * returns null.
	 */
	public static class XslChoose extends XslExpr {
		boolean hasWhen, hasOtherwise;

		public XslChoose(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.CHOOSE, parentExpr);
		}

		@Override
		public void addArgument(XPathExpr arg) {
			// A when that follows an otherwise is refused, which keeps the branches in evaluation
			// order.
			if (arg instanceof XslWhen) {
				if (hasOtherwise)
					throw new XPathException(xml, "xsl:otherwise must be last");
				super.addArgument(arg);
				hasWhen = true;
			} else if (arg instanceof XslOtherwise) {
				super.addArgument(arg);
				hasOtherwise = true;
			} else
				throw new XPathException(xml, "expected xsl:when or xsl:otherwise");
		}

		@Override
		public void doneArguments() {
			// Runs once all children are added. A choose with no when branch fails here.
			if (!hasWhen)
				throw new XPathException(xml, "xsl:choose must contain at least one xsl:when");
		}

		/**
		 * Branches are tried in document order, and the first otherwise met ends the search.
		 */
		@Override
		public Object evalImpl(XPathContext context) {
			for (XPathExpr arg : args) {
				if (arg instanceof XslWhen) {
					XslWhen xslWhen = (XslWhen) arg;
					if (xslWhen.test(context))
						return xslWhen.evalImpl(context);
				} else if (arg instanceof XslOtherwise) {
					XslOtherwise xslOtherwise = (XslOtherwise) arg;
					return xslOtherwise.evalImpl(context);
				}
			}
			return null;
		}

		@Override
		public void push(XPathInterpreter interpreter, XPathContext context) {
			// Interpreter variant: only the chosen branch's body is pushed, and at most one branch
			// is taken.
			for (XPathExpr arg : args) {
				if (arg instanceof XslWhen) {
					XslWhen xslWhen = (XslWhen) arg;
					if (xslWhen.test(context)) {
						xslWhen.select.push(interpreter, context);
						break;
					}
				} else if (arg instanceof XslOtherwise) {
					XslOtherwise xslOtherwise = (XslOtherwise) arg;
					xslOtherwise.select.push(interpreter, context);
					break;
				}
			}
		}
	}

	/**
	 * xsl:when: holds a test and a body. The enclosing choose calls test before it evaluates the
	 * body.
	 */
	public static class XslWhen extends XslExpr {
		XPathExpr test;
		XPathExpr select;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslWhen(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.WHEN, parentExpr);

			String s;
			s = xml.getAttr(ATTR_TEST);
			if (s == null || s.length() == 0)
				throw new XPathException(xml, "missing test expression");
			test = parseXPath(ATTR_TEST, s);
			select = new XPathExpr.XPathExprSequence(null, parentExpr, args);
		}

		public boolean test(XPathContext context) {
			return XPathFunct.fnBoolean(test.evalImpl(context));
		}

		@Override
		public Object evalImpl(XPathContext context) {
			return select.evalImpl(context);
		}
	}

	/**
	 * xsl:otherwise: the body the enclosing choose runs when no earlier when test holds.
	 */
	public static class XslOtherwise extends XslExpr {
		XPathExpr select;

		public XslOtherwise(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.OTHERWISE, parentExpr);
			select = new XPathExpr.XPathExprSequence(null, parentExpr, args);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			return select.evalImpl(context);
		}
	}

	/**
	 * xsl:decimal-format: builds java.text.DecimalFormatSymbols from the attributes, each with its
	 * usual default, and registers under its name, which is empty for the default format.
	 */
	public static class XslDecimalFormat extends XslExpr {
		DecimalFormatSymbols symbols;

		public XslDecimalFormat(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.DECIMAL_FORMAT, parentExpr);
			if (!(parentExpr instanceof XslStylesheet))
				throw new XPathException("xsl:decimal-format must be at top level");

			String s;
			// Format names follow the same duplicate rule as outputs: an error only within the
			// same effective stylesheet.
			s = xml.getAttr(ATTR_NAME, "");
			XslStylesheet rootStylesheet = getRootStylesheet();
			XslDecimalFormat old = rootStylesheet.namedDecimalFormats.get(s);
			if (old != null && getEffectiveStylesheet(old) == getEffectiveStylesheet(parentExpr))
				throw new XPathException(xml, "duplicate decimal-format name: " + s);
			rootStylesheet.namedDecimalFormats.put(s, this);

			// The symbols start from the default locale, and every setting is then overwritten by
			// an attribute or its default.
			symbols = new DecimalFormatSymbols();
			s = xml.getAttr(ATTR_DECIMAL_SEPARATOR, ".");
			// Settings that take one character must be exactly one char long. Example:
			// grouping-separator="" is refused. infinity and NaN accept strings of any length.
			if (s.length() != 1)
				throw new XPathException(xml, "character expected for decimal-separator");
			symbols.setDecimalSeparator(s.charAt(0));

			s = xml.getAttr(ATTR_GROUPING_SEPARATOR, ",");
			if (s.length() != 1)
				throw new XPathException(xml, "character expected for grouping-separator");
			symbols.setGroupingSeparator(s.charAt(0));

			s = xml.getAttr(ATTR_INFINITY, "Infinity");
			symbols.setInfinity(s);

			s = xml.getAttr(ATTR_MINUS_SIGN, "-");
			if (s.length() != 1)
				throw new XPathException(xml, "character expected for minus-sign");
			symbols.setMinusSign(s.charAt(0));

			s = xml.getAttr(ATTR_NAN, "NaN");
			symbols.setNaN(s);

			s = xml.getAttr(ATTR_PERCENT, "%");
			if (s.length() != 1)
				throw new XPathException(xml, "character expected for percent");
			symbols.setPercent(s.charAt(0));

			// The default is the per-mille sign.
			s = xml.getAttr(ATTR_PER_MILLE, "\u2030");
			if (s.length() != 1)
				throw new XPathException(xml, "character expected for per-mille");
			symbols.setPerMill(s.charAt(0));

			s = xml.getAttr(ATTR_ZERO_DIGIT, "0");
			if (s.length() != 1)
				throw new XPathException(xml, "character expected for zero-digit");
			symbols.setZeroDigit(s.charAt(0));
			// digit
			s = xml.getAttr(ATTR_DIGIT, "#");
			if (s.length() != 1)
				throw new XPathException(xml, "character expected for digit");
			symbols.setDigit(s.charAt(0));
			// pattern-separator
			s = xml.getAttr(ATTR_PATTERN_SEPARATOR, ";");
			if (s.length() != 1)
				throw new XPathException(xml, "character expected for pattern-separator");
			symbols.setPatternSeparator(s.charAt(0));
		}

		public DecimalFormatSymbols getDecimalFormatSymbols() {
			return symbols;
		}
	}

	/**
	 * xsl:analyze-string: splits the select string into alternating non-matching and matching
	 * pieces of the regex. It evaluates the matching or the non-matching child for each piece and
	 * flattens the results into one sequence.
	 */
	public static class XslAnalyzeString extends XslExpr {
		XPathExpr select;
		Object regex, flags;
		boolean stripWhitespaceFromRegex;
		XslMatchingSubstring matchingSubstring;
		XslNonMatchingSubstring nonMatchingSubstring;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslAnalyzeString(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.ANALYZE_STRING, parentExpr);

			String s;
			s = xml.getAttr(ATTR_SELECT);
			if (s == null || s.length() == 0)
				throw new XPathException(xml, "missing select expression");
			select = parseXPath(ATTR_SELECT, s);

			s = xml.getAttr(ATTR_REGEX);
			if (s == null || s.length() == 0)
				throw new XPathException(xml, "missing regex expression");
			// regex and flags are attribute value templates, resolved again on every evaluation.
			regex = parseAttributeValueTemplate(ATTR_REGEX, s, parentExpr);

			s = xml.getAttr(ATTR_FLAGS, "");
			flags = parseAttributeValueTemplate(ATTR_FLAGS, s, parentExpr);
		}

		@Override
		public void addArgument(XPathExpr arg) {
			// matching-substring must come before non-matching-substring, and each may appear at
			// most once.
			if (arg instanceof XslMatchingSubstring) {
				if (matchingSubstring != null)
					throw new XPathException(xml, "double xsl:matching-substring");
				if (nonMatchingSubstring != null)
					throw new XPathException(xml, "xsl:matching-substring must be first");
				matchingSubstring = (XslMatchingSubstring) arg;
			} else if (arg instanceof XslNonMatchingSubstring) {
				if (nonMatchingSubstring != null)
					throw new XPathException(xml, "double xsl:non-matching-substring");
				nonMatchingSubstring = (XslNonMatchingSubstring) arg;
			} else
				throw new XPathException(xml, "expected xsl:matching-substring or xsl:non-matching-substring");
		}

		@Override
		public Object evalImpl(XPathContext context) {
			Object o;
			o = select.evalImpl(context);
			String s = XPathFunct.assureStringArgument(context, o);

			o = resolveAttributeValueTemplate(context, regex);
			String ps = XPathFunct.assureStringArgument(context, o);

			o = resolveAttributeValueTemplate(context, flags);
			String flags = XPathFunct.assureStringArgument(context, o);

			// Flags become Java Pattern flags: s for DOTALL, m for MULTILINE, i for
			// CASE_INSENSITIVE. x removes tabs, newlines, carriage returns and spaces from the
			// regex text before it is compiled.
			int f = 0;
			if (flags.indexOf("s") != -1) f |= Pattern.DOTALL;
			if (flags.indexOf("m") != -1) f |= Pattern.MULTILINE;
			if (flags.indexOf("i") != -1) f |= Pattern.CASE_INSENSITIVE;
			stripWhitespaceFromRegex = flags.indexOf("x") != -1;
			if (stripWhitespaceFromRegex){
				ps = ps.replace("\t", "");
				ps = ps.replace("\n", "");
				ps = ps.replace("\r", "");
				ps = ps.replace(" ", "");
			}
			// AnalyzeStringIterable yields one evaluated result per piece, and flatten merges
			// these per-piece results into one sequence.
			return IterableFj.flatten(new AnalyzeStringIterable(s, ps, f, context));
		}

		public class AnalyzeStringIterable implements Iterable<Object> {
			String s, ps;
			int flags;
			XPathContext context;
			Pattern p;

			AnalyzeStringIterable(String s, String ps, int flags, XPathContext context) {
				this.s = s;
				this.ps = ps;
				this.flags = flags;
				this.context = context;
				// The pattern is compiled once per evaluation, and an invalid regex throws
				// PatternSyntaxException here.
				p = Pattern.compile(ps, flags);
			}

			@Override
			public Iterator<Object> iterator() {
				return new AnalyzeStringIterator(p, s, context);
			}
		}

		/**
		 * Walks the string with the cursor start. It also serves as the position provider, so
		 * position() and last() inside a piece see its index among all pieces.
		 */
		public class AnalyzeStringIterator implements Iterator<Object>, XPathContext.GetPosition {
			Pattern p;
			String s;
			XPathContext context;
			Matcher m;
			int len, start;
			boolean matched;
			int pos, last;

			AnalyzeStringIterator(Pattern p, String s, XPathContext context) {
				this.p = p;
				this.s = s;
				this.context = context;
				len = s.length();
				pos = 0;
				start = 0;
			}

			@Override
			public boolean hasNext() {
				// Iteration ends when the cursor reaches the end, so an empty input yields no
				// pieces at all.
				return start < len;
			}

			@Override
			public Object next() {
				if (start >= len)
					throw new NoSuchElementException();
				// The first call creates the matcher. Later calls move to the next match only
				// after the cursor has passed the current one.
				if (m == null) {
					m = p.matcher(s);
					matched = m.find();
				} else if (matched && start >= m.end())
					matched = m.find();
				// pos counts returned pieces from 1, matching what getPosition reports to the
				// piece's body.
				pos++;

				if (matched) {
					// Text before a match is returned first as a non-matching piece, and the match
					// follows on the next call. Example: regex [0-9]+ on ab12c yields ab, 12, c.
					if (start < m.start()) {
						String value = s.substring(start, m.start());
						start = m.start();
						XPathContext localContext = new XPathContext(context, value, this);
						localContext.currentTemplate = null;
						// localContext.m holds the matcher only for matching pieces. Non-matching
						// pieces get null.
						localContext.m = null;
						return nonMatchingSubstring == null ? null : nonMatchingSubstring.evalImpl(localContext);
					} else if (start < m.end()) {
						String value = s.substring(m.start(), m.end());
						start = m.end();
						XPathContext localContext = new XPathContext(context, value, this);
						localContext.currentTemplate = null;
						localContext.m = m;
						return matchingSubstring == null ? null : matchingSubstring.evalImpl(localContext);
					}
				}
				// After the last match, or when nothing matched at all, the rest of the string
				// becomes one final non-matching piece.
				String value = s.substring(start);
				start = len;
				XPathContext localContext = new XPathContext(context, value, this);
				localContext.currentTemplate = null;
				localContext.m = null;
				return nonMatchingSubstring == null ? null : nonMatchingSubstring.evalImpl(localContext);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getPosition() {
				return pos;
			}

			@Override
			public int getLast() {
				// Counts the pieces once with a separate matcher: one per match, one more for each
				// gap before a match, and one for trailing text. Example: ab12c gives 3. A value
				// of 0 means not yet counted.
				if (last == 0) {
					int start = 0;
					Matcher m = p.matcher(s);
					while (m.find()) {
						if (m.start() > start)
							last++;
						last++;
						start = m.end();
					}
					if (start < s.length())
						last++;
				}
				return last;
			}
		}
	}

	/**
	 * xsl:matching-substring: the body evaluated for each matched piece, with the matched text as
	 * the context item.
	 */
	public static class XslMatchingSubstring extends XslExpr {
		XPathExpr select;

		public XslMatchingSubstring(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.MATCHING_SUBSTRING, parentExpr);
			select = new XPathExpr.XPathExprSequence(null, parentExpr, args);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			return select.evalImpl(context);
		}
	}

	/**
	 * xsl:non-matching-substring: the body evaluated for each piece of text between matches, with
	 * that text as the context item.
	 */
	public static class XslNonMatchingSubstring extends XslExpr {
		XPathExpr select;

		public XslNonMatchingSubstring(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.NON_MATCHING_SUBSTRING, parentExpr);
			select = new XPathExpr.XPathExprSequence(null, parentExpr, args);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			return select.evalImpl(context);
		}
	}

	/**
	 * xsl:sort: holds the sort key, taken from select or content, and the order, collation and
	 * data-type templates that XslSorting resolves when a sort starts.
	 */
	public static class XslSort extends XslExprSelectOrSequence {
		Object order, collation, dataType;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslSort(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.SORT, parentExpr);
			// A sort is only allowed directly inside for-each, apply-templates, for-each-group or
			// perform-sort.
			if (!(parentExpr instanceof XslForEach) && !(parentExpr instanceof XslApplyTemplates) && !(parentExpr instanceof XslForEachGroup) && !(parentExpr instanceof XslPerformSort))
				throw new XPathException(xml, "xsl:sort not allowed here");

			String s;
			// order defaults to ascending. collation and data-type stay null when they are absent
			// or empty.
			s = xml.getAttr(ATTR_ORDER, "ascending");
			order = parseAttributeValueTemplate(ATTR_ORDER, s, parentExpr);

			s = xml.getAttr(ATTR_COLLATION);
			if (s != null && s.length() > 0)
				collation = parseAttributeValueTemplate("collation", s, parentExpr);

			s = xml.getAttr(ATTR_DATA_TYPE);
			if (s != null && s.length() > 0)
				dataType = parseAttributeValueTemplate(ATTR_DATA_TYPE, s, parentExpr);
		}
	}

	/**
	 * xsl:perform-sort: sorts the select result, or the content sequence, by its xsl:sort
	 * children.
	 */
	public static class XslPerformSort extends XslExprSelectOrSequence {
		XPathExpr sorting;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslPerformSort(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.PERFORM_SORT, parentExpr);
			// When there is no select, the content object itself is given to the sorting node, so
			// body children added later to content are part of what gets sorted.
			sorting = new XslSorting(null, parentExpr, select != null ? select : content);
		}

		@Override
		public void addArgument(XPathExpr arg) {
			if (arg instanceof XslSort) {
				if (args.size() > 0)
					throw new XPathException(xml, "xsl:sort must be first");
				sorting.addArgument(arg);
			} else
				super.addArgument(arg);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			return sorting.evalImpl(context);
		}
	}

	/**
	 * Sorts a sequence by its XslSort children in declaration order. Each key breaks ties left by
	 * the keys before it, and with no keys the input is returned unchanged.
	 */
	public static class XslSorting extends XslExpr {
		XPathExpr expr;

		public XslSorting(AXml xml, XPathExpr parentExpr, XPathExpr expr) {
			super(xml, XslExprType.SORTING, parentExpr);
			this.expr = expr;
		}

		public XslSorting(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.SORTING, parentExpr);
		}

		private static enum DataType {
			TEXT, NUMBER, NONE
		}

		/**
		 * Wraps the input so that positions are recorded while the sort reads it, then sorts with
		 * a comparator that computes and caches each item's keys.
		 */
		private <T> Iterable<T> sort(final Iterable<T> iterable, final XPathContext context) {
			if (args.size() == 0)
				return iterable;
			// Records each item's 1-based position the first time it is seen, for use by
			// position() and last() in key expressions. A repeated item keeps its first position.
			final Map<T, Integer> positions = new HashMap<T, Integer>();
			Iterable<T> positionIterable = new Iterable<T>() {
				public Iterator<T> iterator() {
					final Iterator<T> iterator = iterable.iterator();
					return new Iterator<T>() {
						int position = 1;

						@Override
						public boolean hasNext() {
							return iterator.hasNext();
						}

						@Override
						public T next() {
							T nextObject = iterator.next();
							if (!positions.containsKey(nextObject))
								positions.put(nextObject, position);
							position++;
							return nextObject;
						}

						@Override
						public void remove() {
							iterator.remove();
						}
					};
				}
			};

			return IterableFj.sort(positionIterable, new Comparator<T>() {
				// The sentinel tells a cached null key apart from an item that has not been
				// computed yet.
				final Object NULL = new Object(); // This is used to indicate null value.
				Map[] cachedResults = new HashMap[args.size()];
				boolean[] ascending = new boolean[args.size()];
				DataType[] dataType = new DataType[args.size()];
				Collator[] collator = new Collator[args.size()];

				{
					// The sort attributes are resolved once per sort call against the outer
					// context, so they cannot vary between the items being sorted.
					for (int i = 0; i < args.size(); i++) {
						cachedResults[i] = new HashMap();
						XslSort sortExpr = (XslSort) args.get(i);

						String order = resolveAttributeValueTemplate(context, sortExpr.order);
						// The resolved order must be exactly ascending or descending.
						if (order.equals("ascending"))
							ascending[i] = true;
						else if (order.equals("descending"))
							ascending[i] = false;
						else
							throw new XPathException(xml, "xsl:sort order must be 'ascending' or 'descending'");

						// Without a data-type, keys are compared by their own atomized values.
						if (sortExpr.dataType == null)
							dataType[i] = DataType.NONE;
						else {
							String s = resolveAttributeValueTemplate(context, sortExpr.dataType);
							if ("number".equals(s)) dataType[i] = DataType.NUMBER;
							else if ("text".equals(s)) dataType[i] = DataType.TEXT;
							else throw new XPathException(xml, "data-type on xsl:sort must be 'text' or 'number'");
						}

						if (sortExpr.collation != null) {
							String collationURI = resolveAttributeValueTemplate(context, sortExpr.collation);
							// An empty collation or the codepoint collation leaves the collator
							// null, so strings compare by their raw values.
							if (collationURI == null || collationURI.length() == 0 || "http://www.w3.org/2005/xpath-functions/collation/codepoint".equals(collationURI))
								collator[i] = null;
							else {
								HashMap<String, String> params = new HashMap<String, String>();
								int idx = collationURI.indexOf('?');
								// Parameters after ? are separated by ;. Example:
								// lang=de-CH;strength=primary becomes locale text de_CH and the
								// primary strength. A collation URI without ? also leaves the
								// collator null.
								if (idx > 0) {
									String s = collationURI.substring(idx+1);
									XslHelper.getStructuredParams(params, s, ";");
									s = params.get("lang");
									if (s != null) {
										s = s.replace('-', '_');
										Locale locale = MiscUtilities.stringToLocale(s);
										collator[i] = Collator.getInstance(locale);
									} else
										collator[i] = Collator.getInstance();
									s = params.get("strength");
									// An unknown strength value keeps the collator's default
									// strength.
									if (s != null)
										if ("primary".equals(s))
											collator[i].setStrength(Collator.PRIMARY);
										else if ("secondary".equals(s))
											collator[i].setStrength(Collator.SECONDARY);
										else if ("tertiary".equals(s))
											collator[i].setStrength(Collator.TERTIARY);
										else if ("identical".equals(s))
											collator[i].setStrength(Collator.IDENTICAL);
								}
							}
						}
					}
				}

				// Computes and caches one key per item and key index. It evaluates select with the
				// item as context, or uses the item itself, atomizes the value, converts it by
				// data-type, and turns strings into collation keys when a collator is set.
				public Object getSortKeyValue(int idx, XslSort sortExpr, Object o) {
					if (o == null)
						return null;
					// Cached results are reused, so each key expression runs at most once per
					// item, however often the sort compares that item.
					Object v = cachedResults[idx].get(o);
					if (v == NULL)
						return null;
					else if (v != null)
						return v;
					// The key expression runs without a current template, and its position comes
					// from the map built while the input was read.
					if (sortExpr.select != null) {
						XPathContext localContext = new XPathContext(context, o, new XPathContext.GetPosition() {
							@Override
							public int getPosition() {
								return positions.get(o);
							}

							@Override
							public int getLast() {
								return positions.size();
							}
						});
						localContext.currentTemplate = null;
						v = sortExpr.select.evalImpl(localContext);
					} else
						v = o;
					v = XPathFunct.fnZeroOrOne(v);
					v = XPathFunct.fnDataItem(context, v);
					// number and text convert the key to that type before comparison. Without a
					// data-type the atomized value stays as it is.
					if (dataType[idx] == DataType.NUMBER)
						v = XPathFunct.fnNumber(v);
					else if (dataType[idx] == DataType.TEXT)
						v = XPathFunct.fnString(v);
					if (v != null) {
						if (v instanceof XPathType.UntypedAtomic)
							v = ((XPathType.UntypedAtomic) v).toString();
						if (v instanceof String && collator[idx] != null)
							v = collator[idx].getCollationKey((String) v);
						cachedResults[idx].put(o, v);
					} else
						cachedResults[idx].put(o, NULL);
					return v;
				}

				// Keys are compared in declaration order, and the first non-zero result decides,
				// negated for descending. In ascending order null keys sort before all others, and
				// NaN is handled by compareWithNaN. Example: keys null and 3 ascending put null
				// first, descending puts it last.
				@Override
				@SuppressWarnings("unchecked")
				public int compare(Object o1, Object o2) {
					for (int i = 0; i < args.size(); i++) {
						XslSort sortExpr = (XslSort) args.get(i);

						Object v1 = getSortKeyValue(i, sortExpr, o1);
						Object v2 = getSortKeyValue(i, sortExpr, o2);
						int comp;
						if (v1 == null && v2 == null)
							comp = 0;
						else if(v1 == null && v2 != null)
							comp = -1;
						else if (v1 != null && v2 == null)
							comp = 1;
						else if (XPathFunct.isAnyNaN(v1, v2))
							comp = compareWithNaN(v1, v2);
						else
							comp = XPathFunct.opCompare(v1, v2);
						if (comp == 0)
							continue;
						if (ascending[i])
							return comp;
						return -comp;
					}
					return 0;
				}
			});
		}

		@Override
		public Object evalImpl(XPathContext context) {
			// A value that is not a sequence is returned unsorted.
			Object value = expr.evalImpl(context);
			if (!(value instanceof Iterable))
				return value;

			return sort((Iterable<?>) value, context);
		}
	}

	/**
	 * Compares two values of which at least one is NaN; NaN values sort first.
	 * @param o1 Object tested to be NaN
	 * @param o2 Object tested to be NaN
	 * @return 0 if both are NaN, -1 if only o1 is NaN, otherwise +1
	 */
	private static int compareWithNaN(Object o1, Object o2) {
		// Callers reach this only after isAnyNaN reported a NaN on at least one side.
		boolean o1IsNaN = XPathFunct.isNaN(o1, true);
		boolean o2IsNaN = XPathFunct.isNaN(o2, true);

		if (o1IsNaN) {
			return o2IsNaN ? 0 : -1;
		} else {
			return 1;
		}
	}

	/**
	 * xsl:variable: registers itself by name, on the root for globals and on the parent for
	 * locals. When evaluated it stores its value in the context and contributes nothing to the
	 * output.
	 */
	@XslHelper.XslDeclaration
	public static class XslVariable extends XslExprSelectOrSequence {
		String name;
		XPathParser.SequenceType sequenceType;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslVariable(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.VARIABLE, parentExpr);

			name = xml.getAttr(ATTR_NAME);
			if (name == null || name.length() == 0)
				throw new XPathException(xml, "missing name expression");

			if (parentExpr instanceof XslStylesheet) {
				XslStylesheet rootStylesheet = getRootStylesheet();
				// Global names clash only within the same effective stylesheet. A local variable
				// replaces any earlier entry on its parent without an error.
				XPathExpr old = rootStylesheet.getVariable(name);
				if (old != null && getEffectiveStylesheet(old) == getEffectiveStylesheet(parentExpr))
					throw new XPathException(xml, "duplicate variable name: " + name);
				rootStylesheet.putVariable(name, this);
			} else
				parentExpr.putVariable(name, this);

			String as = xml.getAttr(ATTR_AS);
			if (as != null) sequenceType = getXPathParser().parseSequenceType(parentExpr, as);
		}

		@Override
		public XPathExpr getParentExprForChildren() {
			if (content != null)
				return content;
			return parentExpr;
		}

		@Override
		public Object evalImpl(XPathContext context) {
			try {
				Object o = wrapVariableContent(context, select, content, sequenceType);
				// The value is bound to this declaration object, and null is returned so that the
				// declaration adds nothing to the surrounding sequence.
				context.setVariable(this, o);
				return null;
			} catch (XPathException e) {
				throw XPathException.resolveException(xml, e);
			}
		}
	}

	/**
	 * xsl:param: like xsl:variable, but on evaluation a value already passed by the caller,
	 * matched by name and tunnel flag, wins over the default.
	 */
	@XslHelper.XslDeclaration
	public static class XslParam extends XslExprSelectOrSequence {
		String name;
		boolean tunnel;
		XPathParser.SequenceType sequenceType;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslParam(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.PARAM, parentExpr);

			name = xml.getAttr(ATTR_NAME);
			if (name == null || name.length() == 0)
				throw new XPathException(xml, "missing name expression");

			// Only the exact value yes marks the param as tunnelled.
			tunnel = "yes".equals(xml.getAttr(ATTR_TUNNEL));

			// Globals follow the variable rule for duplicates. A local param whose name was
			// already registered on the same parent is an error, unlike a local variable.
			if (parentExpr instanceof XslStylesheet) {
				XslStylesheet rootStylesheet = getRootStylesheet();
				XPathExpr old = rootStylesheet.getVariable(name);
				if (old != null && getEffectiveStylesheet(old) == getEffectiveStylesheet(parentExpr))
					throw new XPathException(xml, "duplicate parameter name: " + name);
				rootStylesheet.putVariable(name, this);
			} else if (parentExpr.putVariable(this.name, this) != null)
				throw new XPathException(xml, "duplicate parameter name: " + name);

			String as = xml.getAttr(ATTR_AS);
			if (as != null) sequenceType = getXPathParser().parseSequenceType(parentExpr, as);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			Object o;
			// A value passed by the caller is used as it is bound. Only the default goes through
			// wrapVariableContent and the as type.
			if (context.containsVariable(name, tunnel)) {
				o = context.getVariable(name, tunnel);
			} else {
				try {
					o = wrapVariableContent(context, select, content, sequenceType);
				} catch (XPathException e) {
					throw XPathException.resolveException(xml, e);
				}
				// A param with neither as nor select whose default prints as empty becomes the
				// empty string.
				if (sequenceType == null && select == null && o.toString().length() == 0) o = "";
			}
			context.setVariable(this, o);
			return null;
		}

		public String getName() {
			return name;
		}

		public boolean isTunnel() {
			return tunnel;
		}
	}

	/**
	 * xsl:fallback: evaluates its select or content like any other select-or-sequence instruction.
	 */
	public static class XslFallback extends XslExprSelectOrSequence {
		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslFallback(AXml xml, XPathExpr parentExpr) {
			super(xml, XslExprType.FALLBACK, parentExpr);
		}
	}

	/**
	 * Literal result element. A flat copy of the stylesheet element, with its attribute values
	 * precompiled, serves as the template. Each evaluation clones it, applies attribute sets,
	 * resolves the attributes, applies namespace aliases and adjusts namespace declarations, then
	 * appends the children's results.
	 */
	public static class XslLiteralElement extends XslExpr {
		AXml template;
		Set<String> useAttributeSets;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslLiteralElement(AXml node, XPathExpr parentExpr) {
			super(node, XslExprType.LITERAL_ELEMENT, parentExpr);

			// Only the element itself is cloned. Its content comes from the child instructions
			// during evaluation.
			template = node.cloneMutableFlat();

			// xsl:use-attribute-sets is taken out and blanked, and every other attribute value is
			// replaced by its parsed value template.
			for (Node attr : template.getAttributes()) {
				if (AXml.getLocalName(attr.getNodeName()).equals(ATTR_USE_ATTRIBUTE_SETS)
					&& node.getElementNamespaceURI(attr.getNodeName()).equals("http://www.w3.org/1999/XSL/Transform")) {
					String s = attr.getNodeValue();
					useAttributeSets = XslExpr.getWhitespaceSeparated(s);
					attr.setNodeValue(null);
				} else
					attr.setNodeValue(parseAttributeValueTemplate(attr.getNodeName(), attr.getNodeValue(), parentExpr));
			}
			List<String> standardAttributeNames = XslExprImpl.getStandardAttributeNames();
			// Any remaining attribute in the XSLT namespace must be a standard one and is removed.
			// Anything else is an error.
			for (String attrName : template.getAttrNames()) {
				String uri = getAttributeNamespaceURI(attrName);
				if ("http://www.w3.org/1999/XSL/Transform".equals(uri)) {
					String localName = AXml.getLocalName(attrName);
					if (standardAttributeNames.contains(localName)) {
						// Remove these standard attributes here.
						template.setAttr(attrName, null);
					} else {
						throw new XPathException("Unknown XSL attribute " + attrName);
					}
				}
			}
		}

		@Override
		public Object evalImpl(XPathContext context) {
			Object o;
			// Each evaluation works on a fresh clone, so the template is never changed by a run.
			AXml resultXml = template.cloneMutableFlat();

			if (useAttributeSets != null)
				applyAttributeSets(context, resultXml, useAttributeSets);

			// Value templates are resolved after the attribute sets are applied, so attributes
			// added by the sets are resolved too.
			for (Node attr : resultXml.getAttributes())
				attr.setNodeValue(resolveAttributeValueTemplate(context, attr.getNodeValueObject()));

			// Namespace aliasing and declaration handling apply only when the template is an
			// element.
			int type = resultXml.getNodeType(); 
			if (type == Node.ELEMENT_NODE) {
				Map<String, XslNamespaceAlias> nsAliases = getRootStylesheet().namedNamespaceAliases;
				Map<String, String> aliasNsUriToUriMap = doAliasRenaming(resultXml, nsAliases);
				Map<String, String> myAddedNamespaceDefs = doNamespaceFixup(resultXml, nsAliases, aliasNsUriToUriMap, context);

				// The children see the added declarations as in scope through a copied context, so
				// they do not repeat them.
				if (myAddedNamespaceDefs.size() > 0) {
					Map<String, String> newAddedNsDefs = new HashMap<String, String>(context.getResultNamespaceDefs());
					newAddedNsDefs.putAll(myAddedNamespaceDefs);
					context = new XPathContext(context, context.value, context.getPosition);
					context.setResultNamespaceDefs(newAddedNsDefs);
				}
			}

			for (XPathExpr arg : args) {
				o = arg.evalImpl(context);
				complexContent(resultXml, o);
			}
			return resultXml;
		}

		/**
		 * Check and perform namespace aliasing with all element and attribute names from the <code>namedNamespaceAliases</code> map.
		 * 
		 * @param resultXml the XML doc containing the element tag and attributes
		 * @param nsAliases the map containing all namespace alias definitions, keyed by the literal namespace uri
		 * @return the map containing the mapping between alias and result URI for known namespaces
		 */
		private Map<String, String> doAliasRenaming(AXml resultXml, Map<String, XslNamespaceAlias> nsAliases) {
			// Find the aliases.
			Map<String, String> aliasNsUriToUriMap = new HashMap<String, String>();
			if (nsAliases.size() > 0) {
				XslNamespaceAlias nsAlias = null;
				String qName = resultXml.getNodeName();
				String myNsUri = getElementNamespaceURI(qName);
				// Example: with an alias from the axsl URI to the XSLT URI under result-prefix
				// xsl, axsl:template becomes xsl:template.
				nsAlias = nsAliases.get(myNsUri);
				if (nsAlias != null) {
					// It's a namespace alias! Change the namespace uri from alias to the result type by replacing the node name.
					String newQName = nsAlias.getNewQName(qName);
					resultXml.setNodeName(newQName);
					String myNewNsUri = getElementNamespaceURI(newQName);
					// When the new prefix resolves in this stylesheet to a URI other than the
					// alias target, the map records the difference so doNamespaceFixup writes the
					// target URI instead.
					if (!nsAlias.targetNamespaceUri.equals(myNewNsUri)) {
						aliasNsUriToUriMap.put(myNewNsUri, nsAlias.targetNamespaceUri);
					}
				}

				for (Node attr : resultXml.getAttributes()) {
					String attrQName = attr.getNodeName();
					// Namespace declarations are not renamed. Only element and attribute names
					// are.
					if (!attrQName.equals("xmlns") && !attrQName.startsWith("xmlns:")) {
						String myAttrNsUri = getAttributeNamespaceURI(attrQName);
						nsAlias = nsAliases.get(myAttrNsUri);
						if (nsAlias != null) {
							// It's a namespace alias of an attribute name!
							String newAttrQName = nsAlias.getNewQName(attrQName);
							attr.setNodeName(newAttrQName);
							String myNewAttrNsUri = getAttributeNamespaceURI(newAttrQName);
							if (!nsAlias.targetNamespaceUri.equals(myNewAttrNsUri)) {
								aliasNsUriToUriMap.put(myNewAttrNsUri, nsAlias.targetNamespaceUri);
							}
						}
					}
				}
			}
			return aliasNsUriToUriMap;
		}

		/**
		 * Decides, for each namespace declaration in scope at this element in the stylesheet,
		 * whether the result element carries it. Needed ones are set as attributes, others are
		 * removed, and the added ones are returned for the children's context.
		 */
		private Map<String, String> doNamespaceFixup(AXml resultXml, Map<String, XslNamespaceAlias> nsAliases, Map<String, String> aliasNsUriToUriMap, XPathContext context) {
			Map<String, String> myAddedNamespaceDefs = new HashMap<String, String>();
			Map<String, String> addedNsDefs = context.getResultNamespaceDefs();
			Set<Map.Entry<String, String>> inScopeNsEntries = getInScopeNamespaceDefs().entrySet();
			Collection<String> excludedNsUris = getExcludedNamespaces().values();
			Map<String, String> usedNsDefs = null;
			for (Map.Entry<String, String> nsDef : inScopeNsEntries) {
				String name = nsDef.getKey();
				String value = nsDef.getValue();
				// A URI replaced by aliasing is swapped for its target before any comparison.
				if (aliasNsUriToUriMap.containsKey(value))
					value = aliasNsUriToUriMap.get(value);
				String addedValue = addedNsDefs.get(name);
				boolean hasNsUriToAppear = true;
				// A declaration is skipped when the result already binds the name to this URI, or
				// when the URI itself is an aliased literal namespace.
				if (value.equals(addedValue) || nsAliases.get(value) != null) {
					// the if clause prevents that namespace declaration are copied
					// to the target document if they are already in scope
					hasNsUriToAppear = false;
				} else {
					/*
					   The following rules apply, in order:

					   If the instruction occurs within the scope of any namespace alias declaration for the namespace URI corresponding to the namespace
					   name of the literal result element node in the design tree, then the element is rebound: the element node is given a new element name,
					   constructed from the result-prefix specified in the namespace-alias declaration, together with the local part of the element name of
					   the original element node in the design tree. The namespace node is not copied to the literal result element.

					   To maintain consistency with the original design tree, an implementation may add a namespace node for the same namespace to an ancestor
					   of the literal result element. In the event of a conflict between namespace declarations, the other namespace declarations take precedence
					   and no namespace node is added. However, a disabling declaration (xmlns="") must never be added to the parent of the literal result element:
					   instead, the namespace declaration corresponding to the original namespace URI must be omitted.

					   These rules also apply for any namespace node declared on the xsl:stylesheet element on the element name and attributes.
					 */
					boolean isXslNs = "http://www.w3.org/1999/XSL/Transform".equals(value);
					// Without aliases the XSLT namespace is never written to the output.
					if (isXslNs && nsAliases.size() == 0) {
						// XSL-NS will appear in xsl:stylesheet and must never appear in literal result elements (if there is no namespace alias, that is simple to do)
						hasNsUriToAppear = false;
					} else if (excludedNsUris.contains(value) || isXslNs) {
						// usedNsDefs is built once per element. It holds the declaration needed by
						// the element name and by each attribute name, taken after alias renaming.
						if (usedNsDefs == null) {
							usedNsDefs = new HashMap<String, String>();
							// the resultXml is already replaced by its alias definition, even when there is a change
							String nodeName = resultXml.getNodeName();
							String usedNsName;
							int colon = nodeName.lastIndexOf(':');
							if (colon < 0)
								usedNsName = "xmlns";
							else
								usedNsName = "xmlns:" + nodeName.substring(0, colon);

							String usedUri = getElementNamespaceURI(nodeName);
							if (aliasNsUriToUriMap.containsKey(usedUri))
								usedUri = aliasNsUriToUriMap.get(usedUri);
							usedNsDefs.put(usedNsName, usedUri);
							for (Node attr : resultXml.getAttributes()) {
								String attrQName = attr.getNodeName();
								if (attrQName.equals("xmlns") || attrQName.startsWith("xmlns:"))
									continue;
								colon = attrQName.lastIndexOf(':');
								if (colon < 0)
									usedNsName = "xmlns";
								else
									usedNsName = "xmlns:"+attrQName.substring(0, colon);
								usedUri = getAttributeNamespaceURI(attrQName);
								if (aliasNsUriToUriMap.containsKey(usedUri))
									usedUri = aliasNsUriToUriMap.get(usedUri);
								usedNsDefs.put(usedNsName, usedUri);
							}
						}
						if (!usedNsDefs.containsKey(name))
							hasNsUriToAppear = false;
					}
				}
				// the if clause prevents that namespace declaration are copied to
				// the target document if they are already in scope
				if (hasNsUriToAppear) {
					// Kept declarations are written to the element and also returned. Dropped ones
					// are removed from the element.
					myAddedNamespaceDefs.put(name, value);
					resultXml.setAttr(name, value);
				} else {
					resultXml.setAttr(name, null);
				}
			}
			return myAddedNamespaceDefs;
		}

		/**
		 * Reads a standard attribute written with the XSLT namespace from the original element,
		 * not from the template where such attributes were removed. It returns null when the
		 * attribute is absent.
		 */
		@Override
		public String getStandardAttributeValue(String standardAttributeName) {
			if (xml == null)
				return null;
			for (Node attrNode : xml.getAttributes()) {
				String attrName = attrNode.getNodeName();
				String localName = AXml.getLocalName(attrName);
				if (localName.equals(standardAttributeName)) {
					String uri = getAttributeNamespaceURI(attrName);
					if ("http://www.w3.org/1999/XSL/Transform".equals(uri)) {
						return attrNode.getNodeValue();
					}
				}
			}
			return null;
		}
	}

	/**
	 * xsl:document: builds a new document node from the results of its children.
	 */
	public static class XslDocument extends XslExpr {

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslDocument(AXml node, XPathExpr parentExpr) {
			super(node, XslExprType.DOCUMENT, parentExpr);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			Object o;
			AXml resultXml = AXml.createDocument();
			for (XPathExpr arg : args) {
				o = arg.evalImpl(context);
				complexContent(resultXml, o);
			}
			return resultXml;
		}
	}

	/**
	 * xsl:element: creates an element with a computed name, applies attribute sets, declares its
	 * own namespace when the result does not already have it in scope, then appends its children.
	 */
	public static class XslElement extends XslExpr {
		Object name;
		Set<String> useAttributeSets;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslElement(AXml node, XPathExpr parentExpr) {
			super(node, XslExprType.ELEMENT, parentExpr);
			String s = xml.getAttr(ATTR_NAME);
			if (s == null)
				throw new XPathException(xml, "missing name expression");
			name = parseAttributeValueTemplate(ATTR_NAME, s, parentExpr);
			// A literal empty name is rejected at build time, and a template that resolves to an
			// empty name is rejected at run time.
			if ("".equals(name))
				throw new XPathException(xml, "empty name expression");
			s = xml.getAttr(ATTR_USE_ATTRIBUTE_SETS);
			if (s != null)
				useAttributeSets = XslExpr.getWhitespaceSeparated(s);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			Object o;
			String resolvedName = resolveAttributeValueTemplate(context, name);
			if (resolvedName == null || resolvedName.length() == 0)
				throw new XPathException(xml, "Supplied element name is a zero-length string");
			AXml resultXml = AXml.createElement(resolvedName);

			if (useAttributeSets != null)
				applyAttributeSets(context, resultXml, useAttributeSets);

			Map<String, String> myAddedNamespaceDefs = new HashMap<String, String>();

			// handle namespace definitions for this element
			String qName = resultXml.getNodeName();
			// The prefix of the computed name is resolved against the namespace declarations in
			// scope at this instruction.
			String nsUri = getElementNamespaceURI(qName);
			String nsAttr = "xmlns";
			int i = qName.indexOf(':');
			// A prefixed name whose prefix has no binding fails.
			if (i >= 0) {
				if (nsUri == null)
					throw new XPathException(xml, "Undeclared namespace prefix " + qName.substring(0, i));
				nsAttr = "xmlns:" + qName.substring(0, i);
			}
			// Example: p:x with p bound to u, where the result already declares xmlns:p="u", gets
			// no new declaration and needs no new context.
			Map<String, String> addedNsDefs = context.getResultNamespaceDefs();
			String addedNsUri = addedNsDefs.get(nsAttr);
			// the if clause prevents that namespace declaration are copied to
			// the target document if they are already in scope
			if (!nsUri.equals(addedNsUri) && !(nsUri.equals("") && addedNsUri == null)) {
				resultXml.appendAttribute(nsAttr, nsUri);
				myAddedNamespaceDefs.put(nsAttr, nsUri);
			}

			XPathContext localContext = context;
			if (myAddedNamespaceDefs.size() > 0) {
				localContext = new XPathContext(context, context.value, context.getPosition);
				Map<String, String> newAddedNsDefs = new HashMap<String, String>(context.getResultNamespaceDefs());
				newAddedNsDefs.putAll(myAddedNamespaceDefs);
				localContext.setResultNamespaceDefs(newAddedNsDefs);
			}

			for (XPathExpr arg : args) {
				o = arg.evalImpl(localContext);
				complexContent(resultXml, o);
			}
			return resultXml;
		}
	}

	/**
	 * xsl:attribute: builds an attribute node from a computed name and the string value of its
	 * select or content, joined by the separator.
	 */
	public static class XslAttribute extends XslExprSelectOrSequence {
		Object name, separator;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslAttribute(AXml node, XPathExpr parentExpr) {
			super(node, XslExprType.ATTRIBUTE, parentExpr);
			String s = xml.getAttr(ATTR_NAME);
			if (s == null)
				throw new XPathException(xml, "missing name expression");
			name = parseAttributeValueTemplate(ATTR_NAME, s, parentExpr);
			if ("".equals(name))
				throw new XPathException(xml, "empthy name expression");

			// The separator defaults to a single space only when select is used. With content and
			// no separator attribute it stays null.
			if (select != null)
				s = xml.getAttr(ATTR_SEPARATOR, " ");
			else
				s = xml.getAttr(ATTR_SEPARATOR);
			if (s != null)
				separator = parseAttributeValueTemplate(ATTR_SEPARATOR, s, parentExpr);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			// The name is resolved for each evaluation, and an empty result is rejected.
			String resolvedName = resolveAttributeValueTemplate(context, name);
			if (resolvedName == null || resolvedName.length() == 0)
				throw new XPathException(xml, "Invalid attribute name");

			return new XslHelper.AttrNode(resolvedName, simpleContent(context, super.evalImpl(context), resolveAttributeValueTemplate(context, separator)));
		}
	}

	/**
	 * xsl:attribute-set: every set with the same name in the whole stylesheet tree is collected
	 * into one list in the root map. Evaluation yields the results of its xsl:attribute children.
	 */
	@XslHelper.XslDeclaration
	public static class XslAttributeSet extends XslExpr {
		/**
		 * Field initializers run after the superclass constructor, so xml is already set when the
		 * name is read.
		 */
		String name = xml.getAttr(ATTR_NAME, "");
		XPathExpr select;
		Set<String> useAttributeSets;

		public XslAttributeSet(AXml node, XPathExpr parentExpr) {
			super(node, XslExprType.ATTRIBUTE_SET, parentExpr);
			// A list is created for the first set with a given name, and later sets with that name
			// are appended to it.
			XslStylesheet rootStylesheet = getRootStylesheet();
			List<XslAttributeSet> attributeSetList = rootStylesheet.namedAttributeSets.get(name);
			if (attributeSetList == null) {
				attributeSetList = new ArrayList<XslAttributeSet>();
				rootStylesheet.namedAttributeSets.put(name, attributeSetList);
			}
			attributeSetList.add(this);
			String s;
			s = xml.getAttr(ATTR_USE_ATTRIBUTE_SETS);
			if (s != null) 
				useAttributeSets = XslExpr.getWhitespaceSeparated(s);
		}

		@Override
		public void addArgument(XPathExpr arg) {
			if (arg instanceof XslAttribute) {
				// The sequence is created on the first xsl:attribute child. Without any,
				// evaluation returns null.
				if (select == null)
					select = new XPathExpr.XPathExprSequence(null, parentExpr, args);
				select.addArgument(arg);
			} else
				throw new XPathException(xml, "expected xsl:attribute");
		}

		@Override
		public Object evalImpl(XPathContext context) {
			Object o = null;
			if (select != null)
				o = select.evalImpl(context);
			return o;
		}
	}

	/**
	 * xsl:comment: builds a comment node from the string value of select or content, joined
	 * without a separator.
	 */
	public static class XslComment extends XslExprSelectOrSequence {

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslComment(AXml node, XPathExpr parentExpr) {
			super(node, XslExprType.COMMENT, parentExpr);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			return AXml.createComment(simpleContent(context, super.evalImpl(context), null));
		}
	}

	/**
	 * xsl:message: evaluates its content into a document, writes the document's string form to the
	 * context's message writer, then ends the run with an exception if terminate resolves to yes.
	 */
	public static class XslMessage extends XslExpr {
		XPathExpr select;
		Object terminate, levelAttrValueTemplate;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslMessage(AXml node, XPathExpr parentExpr) {
			super(node, XslExprType.MESSAGE, parentExpr);
			select = new XPathExpr.XPathExprSequence(null, parentExpr, args);
			String s;
			s = xml.getAttr(ATTR_SELECT);
			// select is turned into an xsl:copy-of on the same element and added to the sequence,
			// whose other entries are the element's child instructions.
			if (s != null)
				select.addArgument(new XslCopyOf(node, this));
			s = xml.getAttr(ATTR_TERMINATE, "no");
			terminate = parseAttributeValueTemplate(ATTR_TERMINATE, s, parentExpr);
			// An optional level attribute in a custom extension namespace chooses the logging
			// level, and only the first such attribute is used.
			for (Node attr : xml.getAttributes()) {
				String qName = attr.getNodeName();
				if (CS_ATTR_LEVEL.equals(AXml.getLocalName(qName)) &&
					"http://www.evtator.com/xml/3.0.0/xpath-functions".equals(xml.getAttributeNamespaceURI(qName))) {
					levelAttrValueTemplate = parseAttributeValueTemplate(qName, attr.getNodeValue(), parentExpr);
					break;
				}
			}
		}

		@Override
		public Object evalImpl(XPathContext context) {
			// Without a message writer the message is not built at all, yet terminate is still
			// honoured below.
			if (context.messageWriter != null) {
				try {
					AXml resultXml = AXml.createDocument();
					Object o = select.evalImpl(context);
					complexContent(resultXml, o);
					String resultString = String.valueOf(resultXml);
					// Only a logging writer uses the level. A missing level means INFO, and an
					// unknown name raises IllegalArgumentException, which the catch rethrows
					// through resolveException with this element.
					if (context.messageWriter instanceof XPathContext.LoggingMessageWriter) {
						String levelString = resolveAttributeValueTemplate(context, levelAttrValueTemplate);
						Level level;
						if (levelString == null) {
							level = Level.INFO;
						} else {
							switch (levelString) {
								case "off":
									level = Level.OFF;
									break;
								case "severe":
									level = Level.SEVERE;
									break;
								case "warning":
									level = Level.WARNING;
									break;
								case "info":
									level = Level.INFO;
									break;
								case "config":
									level = Level.CONFIG;
									break;
								case "fine":
									level = Level.FINE;
									break;
								case "finer":
									level = Level.FINER;
									break;
								case "finest":
									level = Level.FINEST;
									break;
								case "all":
									level = Level.ALL;
									break;
								default:
									throw new IllegalArgumentException("level \"" + levelString + "\" is not allowed, supported levels are: \"off\", \"severe\", \"warning\", \"info\", \"config\", \"fine\", \"finer\", \"finest\", \"all\"");
							}
						}
						((XPathContext.LoggingMessageWriter) context.messageWriter).write(resultString, level);
					} else {
						// A plain writer gets the text and is flushed immediately.
						context.messageWriter.write(resultString);
						context.messageWriter.flush();
					}
				} catch (Exception e) {
					throw XPathException.resolveException(xml, e);
				}
			}
			// Termination happens even when there is no message writer.
			if ("yes".equals(resolveAttributeValueTemplate(context, terminate)))
				throw new XPathException(xml, "termination message");
			return null;
		}
	}

	/**
	 * xsl:processing-instruction: creates a processing instruction whose target is the computed
	 * name and whose data is the string value of select or content.
	 */
	public static class XslProcessingInstruction extends XslExprSelectOrSequence {
		Object name;

		@SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
		public XslProcessingInstruction(AXml node, XPathExpr parentExpr) {
			super(node, XslExprType.PROCESSING_INSTRUCTION, parentExpr);
			String s = xml.getAttr(ATTR_NAME);
			if (s == null)
				throw new XPathException(xml, "missing name expression");
			name = parseAttributeValueTemplate(ATTR_NAME, s, parentExpr);
			if ("".equals(name))
				throw new XPathException(xml, "empty name expression");
		}

		@Override
		public Object evalImpl(XPathContext context) {
			// The name is resolved on every evaluation, and an empty result is rejected before the
			// node is built.
			String resolvedName = resolveAttributeValueTemplate(context, name);
			if (resolvedName == null || resolvedName.length() == 0)
				throw new XPathException(xml, name + " is not a valid NCName");
			return AXml.createProcessingInstruction(resolvedName, simpleContent(context, super.evalImpl(context), null));
		}
	}
}
