/*
 * Turns an XSLT stylesheet, already read into an AXml tree, into a tree of XslExpr objects. It
 * looks up each instruction element in a registry that maps instruction keys to classes, and
 * builds an instance by reflection through an (AXml, XPathExpr) constructor. A static registry
 * holds the standard instructions and a per-instance registry holds custom ones; on lookup the
 * custom entry wins. Parsing runs in passes that share one map from top-level nodes to their
 * created declarations: imports and includes first, then declarations, then parseSelect on those
 * declarations, then a full walk that reuses them and wraps everything else as literal elements.
 * Errors are collected per node instead of stopping the parse, and a built-in template stylesheet
 * is parsed once and kept in a static field.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Node;
import com.evtator.support.xml.xpath.XslExprImpl.*;
import com.evtator.support.xml.xpath.XslHelper.XslInstructionKey;

import java.io.File;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Objects;

/**
 * This class transforms an Xsl stylesheet (given as an AXml tree) to a
 * tree of XslExpr.
 * <p>
 * Parsing is done in the following steps:
 * <ol>
 * <li>Resolve xsl:import and xsl:include elements
 * <li>Find all XslExpr's with annotation {@link XslHelper.XslDeclaration} and map AXml nodes to XslExpr
 * <li>Call parseSelect() on all XslExprSelectOrSequence found in step 2
 * <li>Compile the XslExpr tree
 * </ol>
 */
public class XslParser {

    /**
     * Only elements in this namespace have their use-when attribute evaluated; see useWhen.
     */
    public static final String XSL_NAMESPACE_URI = "http://www.w3.org/1999/XSL/Transform";

    public static final String XSL_COLLATION_CODEPOINT = "http://www.w3.org/2005/xpath-functions/collation/codepoint";

    /**
     * Namespaces of every statically registered key. Every parser handles an element in one of
     * these as an instruction, so the element's local name must then resolve in getXslExpr or an
     * unknown-instruction error is raised.
     */
    protected static HashSet<String> staticXslExprNamespaces = new HashSet<String>();

    /**
     * Standard instruction classes shared by all parser instances, filled by the static block
     * below and by putStaticXslExpr.
     */
    protected static HashMap<XslHelper.XslInstructionKey, Class<? extends XslExpr>> staticXslExprs = new HashMap<XslHelper.XslInstructionKey, Class<? extends XslExpr>>();

    /**
     * Registering under an existing key replaces the earlier class. Because both collections are
     * static, the change reaches every parser, including those already created.
     */
    public static void putStaticXslExpr(XslInstructionKey key, Class<? extends XslExpr> expr) {
        staticXslExprNamespaces.add(key.namespaceURI);
        staticXslExprs.put(key, expr);
    }

    /**
     * Local names of instructions, without prefix; the static block builds lookup keys from them.
     */
    public static final String XSL_ANALYZE_STRING = "analyze-string";

    public static final String XSL_APPLY_IMPORTS = "apply-imports";

    public static final String XSL_APPLY_TEMPLATES = "apply-templates";

    public static final String XSL_ATTRIBUTE = "attribute";

    public static final String XSL_ATTRIBUTE_SET = "attribute-set";

    public static final String XSL_CALL_TEMPLATE = "call-template";

    public static final String XSL_CHARACTER_MAP = "character-map";

    public static final String XSL_CHOOSE = "choose";

    public static final String XSL_COMMENT = "comment";

    public static final String XSL_COPY = "copy";

    public static final String XSL_COPY_OF = "copy-of";

    public static final String XSL_DECIMAL_FORMAT = "decimal-format";

    public static final String XSL_DOCUMENT = "document";

    public static final String XSL_ELEMENT = "element";

    public static final String XSL_EVALUATE = "evaluate";

    public static final String XSL_FALLBACK = "fallback";

    public static final String XSL_FOR_EACH = "for-each";

    public static final String XSL_FOR_EACH_GROUP = "for-each-group";

    public static final String XSL_FUNCTION = "function";

    public static final String XSL_IF = "if";

    public static final String XSL_IMPORT = "import";

    public static final String XSL_INCLUDE = "include";

    public static final String XSL_MATCHING_SUBSTRING = "matching-substring";

    public static final String XSL_MESSAGE = "message";

    public static final String XSL_NAMESPACE = "namespace";

    public static final String XSL_NAMESPACE_ALIAS = "namespace-alias";

    public static final String XSL_NEXT_MATCH = "next-match";

    public static final String XSL_NON_MATCHING_SUBSTRING = "non-matching-substring";

    public static final String XSL_OTHERWISE = "otherwise";

    public static final String XSL_OUTPUT = "output";

    public static final String XSL_OUTPUT_CHARACTER = "output-character";

    public static final String XSL_PARAM = "param";

    public static final String XSL_PERFORM_SORT = "perform-sort";

    public static final String XSL_PRESERVE_SPACE = "preserve-space";

    public static final String XSL_PROCESSING_INSTRUCTION = "processing-instruction";

    public static final String XSL_SEQUENCE = "sequence";

    public static final String XSL_SORT = "sort";

    public static final String XSL_STRIP_SPACE = "strip-space";

    public static final String XSL_STYLESHEET = "stylesheet";

    public static final String XSL_TEMPLATE = "template";

    public static final String XSL_TEXT = "text";

    public static final String XSL_TRANSFORM = "transform";

    public static final String XSL_VALUE_OF = "value-of";

    public static final String XSL_VARIABLE = "variable";

    public static final String XSL_WHEN = "when";

    public static final String XSL_WITH_PARAM = "with-param";

    static {
        // Each entry is built with the one-argument XslInstructionKey constructor, and
        // putStaticXslExpr adds its namespace to staticXslExprNamespaces.
        putStaticXslExpr(new XslInstructionKey(XSL_ANALYZE_STRING), XslAnalyzeString.class);
        putStaticXslExpr(new XslInstructionKey(XSL_APPLY_IMPORTS), XslApplyImports.class);
        putStaticXslExpr(new XslInstructionKey(XSL_APPLY_TEMPLATES), XslApplyTemplates.class);
        putStaticXslExpr(new XslInstructionKey(XSL_ATTRIBUTE), XslAttribute.class);
        putStaticXslExpr(new XslInstructionKey(XSL_ATTRIBUTE_SET), XslAttributeSet.class);
        putStaticXslExpr(new XslInstructionKey(XSL_CALL_TEMPLATE), XslCallTemplate.class);
        putStaticXslExpr(new XslInstructionKey(XSL_CHARACTER_MAP), XslCharacterMap.class);
        putStaticXslExpr(new XslInstructionKey(XSL_COPY), XslCopy.class);
        putStaticXslExpr(new XslInstructionKey(XSL_COPY_OF), XslCopyOf.class);
        putStaticXslExpr(new XslInstructionKey(XSL_CHOOSE), XslChoose.class);
        putStaticXslExpr(new XslInstructionKey(XSL_COMMENT), XslComment.class);
        putStaticXslExpr(new XslInstructionKey(XSL_DECIMAL_FORMAT), XslDecimalFormat.class);
        putStaticXslExpr(new XslInstructionKey(XSL_DOCUMENT), XslDocument.class);
        putStaticXslExpr(new XslInstructionKey(XSL_ELEMENT), XslElement.class);
        putStaticXslExpr(new XslInstructionKey(XSL_EVALUATE), XslEvaluate.class);
        putStaticXslExpr(new XslInstructionKey(XSL_FALLBACK), XslFallback.class);
        putStaticXslExpr(new XslInstructionKey(XSL_FOR_EACH), XslForEach.class);
        putStaticXslExpr(new XslInstructionKey(XSL_FOR_EACH_GROUP), XslForEachGroup.class);
        putStaticXslExpr(new XslInstructionKey(XSL_FUNCTION), XslFunction.class);
        putStaticXslExpr(new XslInstructionKey(XSL_IF), XslIf.class);
        putStaticXslExpr(new XslInstructionKey(XSL_IMPORT), XslImport.class);
        putStaticXslExpr(new XslInstructionKey(XSL_INCLUDE), XslInclude.class);
        putStaticXslExpr(new XslInstructionKey(XSL_MATCHING_SUBSTRING), XslMatchingSubstring.class);
        putStaticXslExpr(new XslInstructionKey(XSL_MESSAGE), XslMessage.class);
        putStaticXslExpr(new XslInstructionKey(XSL_NEXT_MATCH), XslNextMatch.class);
        putStaticXslExpr(new XslInstructionKey(XSL_NAMESPACE), XslNameSpace.class);
        putStaticXslExpr(new XslInstructionKey(XSL_NAMESPACE_ALIAS), XslNamespaceAlias.class);
        putStaticXslExpr(new XslInstructionKey(XSL_NON_MATCHING_SUBSTRING), XslNonMatchingSubstring.class);
        putStaticXslExpr(new XslInstructionKey(XSL_OTHERWISE), XslOtherwise.class);
        putStaticXslExpr(new XslInstructionKey(XSL_OUTPUT), XslOutput.class);
        putStaticXslExpr(new XslInstructionKey(XSL_OUTPUT_CHARACTER), XslOutputChar.class);
        putStaticXslExpr(new XslInstructionKey(XSL_PARAM), XslParam.class);
        putStaticXslExpr(new XslInstructionKey(XSL_PERFORM_SORT), XslPerformSort.class);
        putStaticXslExpr(new XslInstructionKey(XSL_PRESERVE_SPACE), XslPreserveSpace.class);
        putStaticXslExpr(new XslInstructionKey(XSL_PROCESSING_INSTRUCTION), XslProcessingInstruction.class);
        putStaticXslExpr(new XslInstructionKey(XSL_SEQUENCE), XslSequence.class);
        putStaticXslExpr(new XslInstructionKey(XSL_SORT), XslSort.class);
        putStaticXslExpr(new XslInstructionKey(XSL_STRIP_SPACE), XslStripSpace.class);
        putStaticXslExpr(new XslInstructionKey(XSL_TEMPLATE), XslTemplate.class);
        putStaticXslExpr(new XslInstructionKey(XSL_TEXT), XslText.class);
        // Maps the name "transform" to XslStylesheet. The root element passed to parseLazyIntern
        // is wrapped directly and is never looked up through this table.
        putStaticXslExpr(new XslInstructionKey(XSL_TRANSFORM), XslStylesheet.class);
        putStaticXslExpr(new XslInstructionKey(XSL_VALUE_OF), XslValueOf.class);
        putStaticXslExpr(new XslInstructionKey(XSL_VARIABLE), XslVariable.class);
        putStaticXslExpr(new XslInstructionKey(XSL_WHEN), XslWhen.class);
        putStaticXslExpr(new XslInstructionKey(XSL_WITH_PARAM), XslWithParam.class);

        // Runs last in the static block, after every standard entry above is in place.
        XslExprImplCS.init();
    }

    /**
     * This set is static while customXslExprs is per instance, so registering a namespace on one
     * parser makes isXslExpr true for it on every parser. The parsing passes consult only the
     * parser's own entries, so a parser without a matching entry treats such elements as literal
     * elements.
     */
    protected static HashSet<String> customXslExprNamespaces = new HashSet<String>();

    /**
     * Custom instruction classes of this parser only. getXslExpr checks this map before the static
     * table, so a custom entry with the same key as a standard one overrides it for this parser.
     */
    protected HashMap<XslInstructionKey, Class<? extends XslExpr>> customXslExprs = new HashMap<XslInstructionKey, Class<? extends XslExpr>>();

    /**
     * The namespace goes into the static set while the class goes into this instance's map;
     * isOwnXslExpr then checks this map by namespace only.
     */
    public void putXslExpr(XslInstructionKey key, Class<? extends XslExpr> expr) {
        customXslExprNamespaces.add(key.namespaceURI);
        customXslExprs.put(key, expr);
    }

    /**
     * Resolution order is the custom map, then the static map; if both miss, it throws. The xml
     * argument is used only to locate the error and to name the element in the message.
     */
    public Class<? extends XslExpr> getXslExpr(AXml xml, String namespaceUri, String localname) {
        XslInstructionKey key = new XslInstructionKey(namespaceUri, localname);
        Class<? extends XslExpr> ret = this.customXslExprs.get(key);
        if (ret != null) {
            return ret;
        }

        ret = staticXslExprs.get(key);
        if (ret != null) {
            return ret;
        }

        throw new XPathException(xml, "unknown or unsupported xsl instruction: " + xml.getNodeName());
    }

    /**
     * Checks against the union of both namespace sets, so the result reflects custom registrations
     * made on any parser.
     */
    public static boolean isXslExpr(String namespaceUri) {
        return staticXslExprNamespaces.contains(namespaceUri) || customXslExprNamespaces.contains(namespaceUri);
    }

    /**
     * The parsing passes use this test to choose between an instruction and a literal element. It
     * accepts any namespace of the static table, then scans this parser's custom keys one by one,
     * comparing with Objects.equals so a null namespace is handled. Only the namespace is
     * compared. So after registering a key in namespace N, an element in N whose local name has no
     * entry goes on to getXslExpr and ends in an unknown-instruction error instead of becoming a
     * literal element.
     */
    protected boolean isOwnXslExpr(String namespaceUri) {
        if (staticXslExprNamespaces.contains(namespaceUri)) {
            return true;
        }
        for (XslInstructionKey key : this.customXslExprs.keySet()) {
            if (Objects.equals(namespaceUri, key.namespaceURI)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passed to every XslStylesheet root this parser creates, and used to compile use-when
     * expressions.
     */
    protected XPathParser xpathParser;

    public XslParser(XPathParser xpathParser) {
        this.xpathParser = xpathParser;
    }

    /**
     * Uses a fresh XPathParser; the other constructor lets a caller share one.
     */
    public XslParser() {
        this.xpathParser = new XPathParser();
    }

    public XPathParser getXPathParser() {
        return this.xpathParser;
    }

    /**
     * Strict form of parseLazy. If any errors were collected, the first one is thrown and the rest
     * are dropped; otherwise the stylesheet is returned with no parse errors.
     */
    public XslExprImpl.XslStylesheet parse(AXml xml) {
        XslStylesheet expr = parseLazy(xml);
        if (expr.parseErrors != null) {
            // throw the first parse error
            throw expr.parseErrors.get(0);
        }
        return expr;
    }

    /**
     * Built-in templates parsed from build-in-templates.xml on the first parseLazy call of any
     * parser, then kept for all later calls; null until then.
     */
    public static XslExprImpl.XslStylesheet BUILD_IN_TEMPLATES;

    public XslExprImpl.XslStylesheet parseLazy(AXml xml) {
        try {
            // The field is assigned only after a parse without errors. A failing built-in file
            // therefore leaves it null, and the next call tries again.
            if (BUILD_IN_TEMPLATES == null) {
                AXml buildInTemplates = CXmlUtil.parse(XslParser.class.getResource("build-in-templates.xml"));
                // Parsed with a new default parser, so custom instructions registered on this one
                // play no part. It goes through parseLazyIntern so that this call does not reenter
                // the loading step.
                XslStylesheet buildInTemplExpr = new XslParser().parseLazyIntern(buildInTemplates);
                if (buildInTemplExpr.parseErrors != null) {
                    // throw the first parse error
                    throw buildInTemplExpr.parseErrors.get(0);
                }
                BUILD_IN_TEMPLATES = buildInTemplExpr;

                // mark xsl:apply-templates used in build-in-templates.xml, see XslApplyTemplates.isUsedInBuiltInTemplate
                markXslApplyTemplates(BUILD_IN_TEMPLATES);
            }
        } catch (Exception e) {
            // Any failure while loading, including the first built-in parse error, is converted
            // with resolveException against the caller's xml. It is therefore reported at the
            // user's stylesheet root.
            throw XPathException.resolveException(xml, e);
        }
        // Errors in the user's stylesheet are collected on the result instead of being thrown.
        return parseLazyIntern(xml);
    }

    /**
     * Depth-first walk through getArgs; every XslApplyTemplates reached is flagged, however deep
     * it sits.
     */
    private void markXslApplyTemplates(XPathExpr expr) {
        if (expr instanceof XslApplyTemplates) {
            ((XslApplyTemplates) expr).isUsedInBuiltInTemplate = true;
        }
        for (XPathExpr arg : expr.getArgs()) {
            markXslApplyTemplates(arg);
        }
    }

    /**
     * Parses an Xsl stylesheet in the following steps:
     * <ol>
     * <li>Resolve xsl:import and xsl:include elements
     * <li>Find all XslExpr's with annotation {@link XslHelper.XslDeclaration} and map them to AXml
     * <li>Call parseSelect() on all XslExprSelectOrSequence found in step 2
     * <li>Compile the XslExpr tree
     * </ol>
     * Parse errors are collected in the returned stylesheet.
     */
    private XslExprImpl.XslStylesheet parseLazyIntern(AXml xml) {

        // The root gets a null parent. Pass order matters. Imports and includes must exist before
        // declarations are collected from the stylesheets they bring in. All declarations must
        // exist before parseSelect runs on them. The final walk takes the declaration objects from
        // the shared map instead of creating second copies.
        XslStylesheet stylesheet = new XslStylesheet(xml, xpathParser, null);
        ArrayList<XPathException> errors = new ArrayList<XPathException>();
        // If the root's own use-when is false or fails, none of the passes run and an empty
        // stylesheet is returned, with any evaluation error attached.
        if (useWhen(stylesheet.xml, errors)) {
            HashMap<AXml, XslExpr> declarations = new HashMap<AXml, XslExpr>();
            this.parseImports(stylesheet, declarations, errors);

            this.parseDeclarations(stylesheet, declarations, errors);

            initDeclarations(declarations, errors);

            this.parse(stylesheet.xml, stylesheet, declarations, errors);
        }
        // parseErrors stays null when nothing failed; parse and main both test it against null.
        if (errors.size() > 0) {
            stylesheet.parseErrors = errors;
        }
        return stylesheet;
    }

    /**
     * HashMap iteration gives no fixed order for the parseSelect calls. A failure is recorded
     * against the declaration's node, and the loop continues with the rest.
     */
    private void initDeclarations(HashMap<AXml, XslExpr> declarations, ArrayList<XPathException> errors) {
        for (Entry<AXml, XslExpr> entry : declarations.entrySet()) {
            try {
                XslExpr declaration = entry.getValue();
                if (declaration instanceof XslExprImpl.XslExprSelectOrSequence) {
                    ((XslExprImpl.XslExprSelectOrSequence) declaration).parseSelect();
                }
            } catch (Exception e) {
                errors.add(XPathException.resolveException(entry.getKey(), e));
            }
        }
    }

    /**
     * Walks the top-level elements of one stylesheet and recurses into each imported or included
     * one, so the whole import and include graph is loaded depth first. Imported stylesheets are
     * appended to the import list in document order. Elements outside this parser's instruction
     * namespaces are skipped and do not count as other elements.
     */
    public void parseImports(XslStylesheet stylesheet, HashMap<AXml, XslExpr> declarations, ArrayList<XPathException> errors) {
        AXml child = stylesheet.xml.getFirstChildElement();
        // Set by any instruction other than xsl:import, including xsl:include. For example, with
        // children import, template, import, the second import raises the error; the error is
        // recorded and the walk goes on to the next sibling.
        boolean hasOther = false;
        while (child != null) {
            try {
                if (useWhen(child, errors)) {
                    int type = child.getNodeType();
                    if (type == Node.ELEMENT_NODE) {

                        String namespaceURI = child.getNamespaceURI();

                        if (isOwnXslExpr(namespaceURI)) {

                            String localPart = child.getLocalName();
                            Class<? extends XslExpr> cls = getXslExpr(child, namespaceURI, localPart);

                            if (cls == XslImport.class) {
                                // imports are only allowed before any other top-level element
                                if (hasOther) {
                                    throw new XPathException(child, "xsl:import must be first");
                                }
                                // Each instruction class must offer a public (AXml, XPathExpr)
                                // constructor; the enclosing stylesheet is passed as the parent.
                                Constructor<? extends XslExpr> constr = cls.getConstructor(AXml.class, XPathExpr.class);
                                XslImport xslImport = (XslImport) constr.newInstance(child, stylesheet);
                                // Stored in the shared map so later passes reuse this object
                                // instead of constructing it again.
                                declarations.put(child, xslImport);
                                // The import list is attached to the stylesheet returned by
                                // getEffectiveStylesheet, and is created on first use.
                                XslStylesheet effStylesheet = stylesheet.getEffectiveStylesheet();
                                if (effStylesheet.imports == null) {
                                    effStylesheet.imports = new ArrayList<XslStylesheet>();
                                }
                                effStylesheet.imports.add(xslImport.importedStylesheet);
                                // Descends into the imported stylesheet before moving to the next
                                // sibling, so nested imports are resolved first.
                                parseImports(xslImport.importedStylesheet, declarations, errors);

                            } else if (cls == XslInclude.class) {
                                Constructor<? extends XslExpr> constr = cls.getConstructor(AXml.class, XPathExpr.class);
                                XslInclude xslInclude = (XslInclude) constr.newInstance(child, stylesheet);
                                declarations.put(child, xslInclude);
                                parseImports(xslInclude.includedStylesheet, declarations, errors);
                                hasOther = true;

                            } else {
                                hasOther = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Reflection and constructor failures land here too. The error is tied to this
                // child, and the walk continues.
                errors.add(XPathException.resolveException(child, e));
            }
            child = child.getNextSiblingElement();
        }
    }

    /**
     * Imported stylesheets are handled first, so their declarations are created before those of
     * the importing stylesheet. Only elements whose class carries XslHelper.XslDeclaration are
     * created here; nodes already in the map from parseImports are reused.
     */
    public void parseDeclarations(XslStylesheet stylesheet, HashMap<AXml, XslExpr> declarations, ArrayList<XPathException> errors) {
        if (stylesheet.imports != null) {
            for (XslStylesheet imported : stylesheet.imports) {
                parseDeclarations(imported, declarations, errors);
            }
        }

        // Templates of this stylesheet are held back until its loop ends. They are therefore built
        // after all its other declarations, including those reached through includes during the
        // loop.
        HashMap<AXml, Constructor<? extends XslExpr>> templateDeclarations = new HashMap<AXml, Constructor<? extends XslExpr>>();

        // Collect declarations; templates are instantiated after all other declarations
        AXml child = stylesheet.xml.getFirstChildElement();
        while (child != null) {
            try {
                if (useWhen(child, errors)) {
                    // Imports and includes created by parseImports are found here and are not
                    // built again.
                    XslExpr declaration = declarations.get(child);
                    if (declaration == null) {
                        int type = child.getNodeType();
                        if (type == Node.ELEMENT_NODE) {
                            String namespaceURI = child.getNamespaceURI();
                            if (isOwnXslExpr(namespaceURI)) {
                                String localPart = child.getLocalName();
                                Class<? extends XslExpr> cls = getXslExpr(child, namespaceURI, localPart);

                                if (cls.getAnnotation(XslHelper.XslDeclaration.class) != null) {
                                    Constructor<? extends XslExpr> constr = cls.getConstructor(AXml.class, XPathExpr.class);
                                    // Only the local name is compared, so an annotated instruction
                                    // named template in any namespace this parser owns is deferred
                                    // too.
                                    if (XSL_TEMPLATE.equals(localPart)) {
                                        templateDeclarations.put(child, constr);
                                    } else {
                                        declaration = constr.newInstance(child, stylesheet);
                                        declarations.put(child, declaration);
                                    }
                                }
                            }
                        }
                    }
                    // The included stylesheet is processed at the position of its include element,
                    // before the rest of this stylesheet's children.
                    if (declaration instanceof XslExprImpl.XslInclude) {
                        // descend into included stylesheet
                        XslStylesheet includedStylesheet = ((XslInclude) declaration).includedStylesheet;
                        parseDeclarations(includedStylesheet, declarations, errors);
                    }
                }
            } catch (Exception e) {
                errors.add(XPathException.resolveException(child, e));
            }
            child = child.getNextSiblingElement();
        }

        // Templates are constructed in HashMap iteration order, not document order. Each failure
        // is recorded, and the remaining templates are still built.
        for (Entry<AXml, Constructor<? extends XslExpr>> entry : templateDeclarations.entrySet()) {
            child = entry.getKey();
            try {
                // The template's parent is the stylesheet being walked, which is the one that owns
                // the element.
                XslExpr declaration = entry.getValue().newInstance(child, stylesheet);
                declarations.put(child, declaration);
            } catch (Exception e) {
                errors.add(XPathException.resolveException(child, e));
            }
        }
    }

    /**
     * Returns whether an element takes part in parsing. Elements outside the XSL namespace, and
     * XSL elements without use-when, always do. Otherwise the expression is compiled by the shared
     * parser set to declared variables only, then evaluated with no context node, and its
     * effective boolean value decides. For example, use-when="false()" drops the element from
     * every pass. A compile or evaluation failure is recorded and the element is dropped. Each
     * pass that visits an element evaluates its use-when again.
     */
    private boolean useWhen(AXml xmlElement, ArrayList<XPathException> errors) {
        try {
            String namespace = xmlElement.getNamespaceURI();
            if (namespace == null || !namespace.equals(XslParser.XSL_NAMESPACE_URI)) {
                return true;
            }
            String useWhen = xmlElement.getAttr("use-when");
            if (useWhen == null) {
                return true;
            }
            XPathExpr expr = getXPathParser().setDeclaredVarsOnly(true).parse(useWhen);
            XPathContext context = new XPathContext(null);
            Object res = expr.eval(context);
            return XPathFunct.fnBoolean(res);
        } catch (Exception e) {
            errors.add(XPathException.resolveException(xmlElement, e));
            return false;
        }
    }

    /**
     * Parses AXml to XslExpr tree
     *
     * @param enclosingNode the node whose children are parsed
     * @param enclosingExpr the XPathExpr representing that enclosing node, receives the newly created child expressions
     * @param knownNodes already created declarations, may be null
     * @param errors collects parse errors
     */
    public void parse(AXml enclosingNode, XPathExpr enclosingExpr, HashMap<AXml, XslExpr> knownNodes, ArrayList<XPathException> errors) {
        // Visits every child node, text included, unlike the earlier passes, which see only
        // elements.
        AXml child = enclosingNode.getFirstChild();
        while (child != null) {
            try {

                if (useWhen(child, errors)) {
                    XslExpr expr = null;
                    // The map is consulted only for children of stylesheet roots. Recursion into
                    // ordinary elements passes null, so nested nodes are always built fresh.
                    if (knownNodes != null) {
                        expr = knownNodes.get(child);
                    }
                    if (expr == null) {
                        int type = child.getNodeType();
                        if (type == Node.ELEMENT_NODE) {
                            String namespaceURI = child.getNamespaceURI();

                            if (isOwnXslExpr(namespaceURI)) {
                                String localPart = child.getLocalName();
                                Class<? extends XslExpr> cls = getXslExpr(child, namespaceURI, localPart);
                                Constructor<? extends XslExpr> constr = cls.getConstructor(AXml.class, XPathExpr.class);
                                expr = constr.newInstance(child, enclosingExpr);

                            } else {
                                // Elements in any other namespace become literal result elements,
                                // and their children are parsed below them.
                                expr = new XslLiteralElement(child, enclosingExpr);
                            }
                        } else if (type == Node.TEXT_NODE && child.getNodeValue() != null && child.getNodeValue().trim().length() > 0) {
                            expr = new XslLiteralElement(child, enclosingExpr);
                        }
                    }
                    if (expr != null) {
                        // Added before its children are parsed, so the arguments follow document
                        // order.
                        enclosingExpr.addArgument(expr);

                        if (expr instanceof XslImport) {
                            XslImport imported = (XslImport) expr;
                            // Imported and included stylesheets are walked with the map so their
                            // declarations are reused. Their children attach under the imported
                            // stylesheet object, not under the import element.
                            parse(imported.importedStylesheet.xml, imported.importedStylesheet, knownNodes, errors);
                        } else if (expr instanceof XslExprImpl.XslInclude) {
                            XslInclude included = (XslInclude) expr;
                            parse(included.includedStylesheet.xml, included.includedStylesheet, knownNodes, errors);
                        } else {
                            // Children go under the expression returned by
                            // getParentExprForChildren, which need not be expr itself.
                            parse(child, expr.getParentExprForChildren(), null, errors);
                        }
                    }
                }

            } catch (Exception e) {
                // A failing child is recorded, and its siblings are still parsed.
                errors.add(XPathException.resolveException(child, e));
            }
            child = child.getNextSibling();
        }

        try {
            // Called once per enclosing node after all its children, even when some of them
            // failed.
            enclosingExpr.doneArguments();
        } catch (Exception e) {
            errors.add(XPathException.resolveException(enclosingNode, e));
        }
    }

    /**
     * Command-line entry point taking two or three arguments: the source XML, the stylesheet, and
     * an optional output file.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args.length > 3 || args[0] == null || args[0].length() == 0 || args[1] == null || args[1].length() == 0) {
            throw new Exception(XslParser.class.getSimpleName() + " expects <src> <xsl> or <src> <xsl> <dest> as arguments");
        }
        File srcFile = new File(args[0]);
        if (!(srcFile.isFile() && srcFile.canRead())) {
            throw new Exception("Cannot read: " + srcFile.getAbsolutePath());
        }
        File xslFile = new File(args[1]);
        if (!(xslFile.isFile() && xslFile.canRead())) {
            throw new Exception("Cannot read: " + xslFile.getAbsolutePath());
        }

        AXml srcXml = CXmlUtil.parse(srcFile);
        AXml xsl = CXmlUtil.parse(xslFile);
        // The source document node is the initial context, and messages written through the
        // context go to standard error.
        XPathContext context = new XPathContext(srcXml.getDocumentNode());
        context.messageWriter = new OutputStreamWriter(System.err);
        XslExprImpl.XslStylesheet expr = new XslParser().parseLazy(xsl);
        // Every collected parse error is printed with its stack trace, and nothing is evaluated.
        if (expr.getParseErrors() != null) {
            for (XPathException e : expr.getParseErrors()) {
                System.err.println("error: " + e);
                e.printStackTrace();
            }
            return;
        }
        context.rootStylesheet = expr;
        Object obj = null;
        // Evaluation is repeated LOOPS times and the reported time is the average per run; with a
        // value of 1 it is a single run.
        int LOOPS = 1;
        double t = System.currentTimeMillis();
        for (int i = 0; i < LOOPS; i++) {
            obj = expr.eval(context);
        }
        t = System.currentTimeMillis() - t;
        // Flushed before the timing line so that pending messages appear first.
        context.messageWriter.flush();
        System.err.println("eval in " + (t / LOOPS) + "ms");
        // A tree result is serialized with the stylesheet's serializer, either to standard output
        // or to the file named by the third argument. Any other result is printed with toString to
        // standard error.
        if (obj instanceof AXml) {
            XslSerializer xslSerializer = expr.getXslSerializer();
            if (args.length < 3) {
                System.out.println(xslSerializer.toString((AXml) obj));
            } else {
                xslSerializer.write(new File(args[2]), (AXml) obj);
            }

        } else {
            System.err.println("result: " + obj);
        }
    }
}
