/*
 * Builds the behaviour shared by XSL instruction expressions, each tied to the stylesheet element
 * (AXml) it was made from. Namespace declarations and exclude-result-prefixes are worked out once
 * per expression, starting from a copy of the parent expression's maps, so lookups follow the
 * expression tree upward. XPath text, XSL patterns and attribute value templates are all parsed
 * with the parser held by the root stylesheet, with this expression as the function resolver. At
 * run time the static helpers turn evaluation results either into nodes appended to a result tree
 * or into strings.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Evaluation is left to the concrete expressions. Because this class is also the parser's function
 * resolver, prefixed function calls inside its own XPath attributes come back to resolveFunction.
 */
public abstract class XslExpr extends XPathExpr.XPathExprNary implements XPathParser.FunctionResolver {
    /**
     * The stylesheet element this expression stands for. It is the source of its attributes and
     * namespace declarations, and it locates error messages.
     */
    protected AXml xml;
    /**
     * Lazily built by getInScopeNamespaceDefs. Keys are full declaration attribute names such as
     * "xmlns:p" or "xmlns", and values are URIs.
     */
    private Map<String, String> inScopeNamespaces;
    /**
     * Filled by the constructor, keyed the same way as inScopeNamespaces.
     */
    private Map<String, String> excludedNamespaces;

    public XslExpr(AXml xml, int exprType, XPathExpr parentExpr) {
        super(null, exprType, parentExpr);
        this.xml = xml;
        // Computed eagerly, so an undeclared prefix in exclude-result-prefixes throws while the
        // expression tree is being built. This call also fills inScopeNamespaces as a side effect.
        this.excludedNamespaces = getExcludedNamespaces();
    }

    @Override
    public Object evalImpl(XPathContext context) {
        // Reaching this always throws, because only concrete subclasses know how to evaluate.
        throw new XPathException(this.xml, "cannot be evaluted here (internal error)");
    }

    /**
     * get namespace of qualified attribute name, empty if namespace is undetermined (not declared etc.)
     * @param qName
     * @return empty if namespace is undetermined for not matched prefix
     */
    @Override
    public String getAttributeNamespaceURI(String qName) {
        String nsUri;
        nsUri = xml.getAttributeNamespaceURI(qName);
        // Fallback: an unprefixed name stays "", while a prefixed one is looked up in the parser's
        // static prefix table, e.g. "xs:foo" not bound on the element falls back to the static
        // entry for "xs", if any.
        if (nsUri.equals("")) { // not determined for already declared attribute -> check if explicitly declared prefix
            String prefix = AXml.getPrefixName(qName);
            if (prefix.length() > 0) {
                nsUri = XPathParser.getStaticNamespaceUri(prefix);
            }
        }
        return nsUri;
    }

    /**
     * Callers treat a null result as an absent attribute and then inherit from the parent.
     */
    public String getStandardAttributeValue(String standardAttributeName) {
        return xml.getAttr(standardAttributeName);
    }

    @Override
    public String getXPathDefaultNamespaceUri() {
        String xPathDefaultNamespaceUri = getStandardAttributeValue("xpath-default-namespace"); //$NON-NLS-1$
        // An attribute present with an empty value stops inheritance and yields "", while an
        // absent one defers to the parent. At the root, the default is "".
        if (xPathDefaultNamespaceUri == null) {
            if (this.parentExpr != null) {
                xPathDefaultNamespaceUri = parentExpr.getXPathDefaultNamespaceUri();
            } else {
                xPathDefaultNamespaceUri = ""; //$NON-NLS-1$
            }
        }
        return xPathDefaultNamespaceUri;
    }

    /**
     * get namespace of qualified element name, empty if namespace is undetermined (not declared etc.)
     * @param qName
     * @return empty if namespace is undetermined for not matched prefix
     */
    public String getElementNamespaceURI(String qName) {
        String nsUri;
        nsUri = xml.getElementNamespaceURI(qName);
        // Same fallback as for attributes: only a prefixed name gets a second lookup in the
        // parser's static prefix table.
        if (nsUri.equals("")) { // not determined for already declared element -> check if explicitly declared prefix
            String prefix = AXml.getPrefixName(qName);
            if (prefix.length() > 0) {
                nsUri = XPathParser.getStaticNamespaceUri(prefix);
            }
        }
        return nsUri;
    }

    @Override
    public Map<String, String> getInScopeNamespaceDefs() {
        // Built once per expression. The parent's map is copied, so this element's own
        // declarations never leak into the parent, and they replace inherited entries that have
        // the same key.
        if (this.inScopeNamespaces == null) {
            if (this.parentExpr != null) {
                this.inScopeNamespaces = new HashMap<String, String>(this.parentExpr.getInScopeNamespaceDefs());
            } else {
                this.inScopeNamespaces = new HashMap<String, String>();
            }
            if (this.xml != null) {
                for (Node node : this.xml.getAttributes()) {
                    String nodeName = node.getNodeName();
                    // Both prefixed declarations and the default "xmlns" declaration are kept,
                    // under their full attribute name.
                    if (nodeName.startsWith("xmlns:") || nodeName.equals("xmlns")) {
                        String nodeValue = node.getNodeValue();
                        this.inScopeNamespaces.put(nodeName, nodeValue);
                    }
                }
            }
        }
        return this.inScopeNamespaces;
    }

    @Override
    public Map<String, String> getExcludedNamespaces() {
        // The constructor has already called this, so later calls return the cached map. A copy of
        // the parent's exclusions is taken first, so exclusions are inherited down the tree.
        if (this.excludedNamespaces == null) {
            if (this.parentExpr != null) {
                this.excludedNamespaces = new HashMap<String, String>(this.parentExpr.getExcludedNamespaces());
            } else {
                this.excludedNamespaces = new HashMap<String, String>();
            }
            if (this.xml != null) {
                String attrPrefixes = getStandardAttributeValue("exclude-result-prefixes"); //$NON-NLS-1$
                if (attrPrefixes != null) {
                    // Tokens are checked against the in-scope declarations, which include the ones
                    // inherited from ancestors.
                    Map<String, String> inScopeNamespaces = getInScopeNamespaceDefs();
                    // Tokens are split on single spaces, e.g. "a b" gives "a" and "b".
                    String[] prefixes = attrPrefixes.split(" "); //$NON-NLS-1$
                    for (String prefix : prefixes) {
                        // "#all" copies every in-scope declaration, the default one included, and
                        // ignores any remaining tokens.
                        if ("#all".equals(prefix)) { //$NON-NLS-1$
                            Set<Map.Entry<String, String>> inScopeEntrySet = inScopeNamespaces.entrySet();
                            for (Map.Entry<String, String> entry : inScopeEntrySet) {
                                this.excludedNamespaces.put(entry.getKey(), entry.getValue());
                            }
                            break;
                        } else if ("#default".equals(prefix)) { //$NON-NLS-1$
                            String nsName = "xmlns";
                            String nsValue = inScopeNamespaces.get(nsName);
                            if (nsValue == null) {
                                throw new XPathException("Default namespace prefix is not declared."); //$NON-NLS-1$
                            } else {
                                this.excludedNamespaces.put(nsName, nsValue);
                            }
                        } else {
                            // Any other token is a prefix that must be declared in scope as
                            // "xmlns:" plus the prefix, or this throws.
                            String nsName = "xmlns:" + prefix;
                            String nsValue = inScopeNamespaces.get(nsName);
                            if (nsValue == null) {
                                throw new XPathException("Namespace prefix " + prefix //$NON-NLS-1$
                                        + " is not declared."); //$NON-NLS-1$
                            } else {
                                this.excludedNamespaces.put(nsName, nsValue);
                            }
                        }
                    }
                }
            }
        }
        return this.excludedNamespaces;
    }

    @Override
    public XPathExpr resolveFunction(XPathException.XPathErrorInfo errorInfo, XPathExpr parentExpr, String functionName, ArrayList<XPathExpr> args) {
        // Only prefixed names are handled. A null return means this resolver supplies no function.
        if (functionName.indexOf(':') < 0) {
            return null;
        }
        // The prefix is resolved against the element's namespaces; an unbound prefix gives "" and
        // thus null.
        String namespaceURI = this.xml.getElementNamespaceURI(functionName);
        if (namespaceURI.length() == 0) {
            return null;
        }
        // The Java class name is the part of the URI after its last '/', or failing that after its
        // last ':', e.g. "java:java.lang.Math" gives "java.lang.Math" and "urn:x/my.pkg.Util"
        // gives "my.pkg.Util". With neither character the whole URI is used.
        int idx = namespaceURI.lastIndexOf('/');
        if (idx < 0) {
            idx = namespaceURI.lastIndexOf(':');
        }
        if (idx < 0) {
            idx = 0;
        } else {
            idx++;
        }
        String className = namespaceURI.substring(idx);
        // The method name is the local part of the call, e.g. "m:max" gives "max".
        String methodName = AXml.getLocalName(functionName);
        try {
            return new XPathExpr.XPathJavaInvocation(parentExpr, className, methodName, args);
        } catch (Exception e) {
            // Any exception while building the invocation is turned into a null return, which
            // reports the function as unresolved.
            return null; // actually: unknown function, CHECKME
        }
    }

    /**
     * Parse as XSL pattern.
     * 
     * @param name
     *            attribute name for error message.
     * @param select
     *            XPath to parse.
     * @return parsed XPath expression.
     */
    protected XPathExpr parseXslPattern(final String name, String select) {
        try {
            // The parse runs against this.parentExpr, not this. Any parse error is rethrown with
            // the element and the attribute name attached.
            return getXPathParser().setFunctionResolver(this).setDeclaredVarsOnly(true).parseXslPattern(this.parentExpr, select);
        } catch (Exception e) {
            throw XPathException.resolveException(this.xml, e).setAttrName(name);
        }
    }

    /**
     * Parse as XPath.
     * 
     * @param attrName
     *            attribute name for error message.
     * @param select
     *            XPath to parse.
     * @return parsed XPath expression.
     */
    protected XPathExpr parseXPath(final String attrName, String select) {
        try {
            // Parsed with the same parser settings as parseXslPattern, then wrapped so that
            // evaluation errors also carry the attribute name.
            XPathExpr xpathExpr = getXPathParser().setFunctionResolver(this).setDeclaredVarsOnly(true).parse(this.parentExpr, select);
            // The wrapper has no arguments of its own; it only adds a fresh context and error
            // mapping around the parsed expression.
            return new XPathExpr(null, this.exprType, xpathExpr) {
                @Override
                public Object evalImpl(XPathContext context) {
                    // The new context keeps the caller's value and position, and currentContext
                    // links back to the caller's context.
                    XPathContext localContext = new XPathContext(context, context.value, context.getPosition);
                    localContext.currentContext = context;
                    try {
                        return xpathExpr.evalImpl(localContext);
                    } catch (Exception e) {
                        // Run-time failures are rethrown with the stylesheet element and the
                        // attribute name attached.
                        throw XPathException.resolveException(XslExpr.this.xml, e).setAttrName(attrName);
                    }
                }

                @Override
                public void toString(StringBuilder sb, String indent) {
                    // Printing delegates to the wrapped expression, so the wrapper does not show
                    // up in dumps.
                    xpathExpr.toString(sb, indent);
                }
            };
        } catch (Exception e) {
            throw XPathException.resolveException(this.xml, e).setAttrName(attrName);
        }
    }

    protected XslExprImpl.XslStylesheet getEffectiveStylesheet() {
        return getEffectiveStylesheet(this);
    }

    protected static XslExprImpl.XslStylesheet getEffectiveStylesheet(XPathExpr expr) {
        // Walks up to the nearest stylesheet that is not the direct child of an XslInclude, so
        // code from an included stylesheet resolves to the stylesheet that includes it. With none
        // on the path, this throws.
        do {
            if ((expr instanceof XslExprImpl.XslStylesheet) && !(expr.parentExpr instanceof XslExprImpl.XslInclude)) {
                return (XslExprImpl.XslStylesheet) expr;
            }
            expr = expr.parentExpr;
        } while (expr != null);
        throw new NullPointerException("no XslStylesheet parent expression"); //$NON-NLS-1$
    }

    protected XslExprImpl.XslStylesheet getRootStylesheet() {
        return getRootStylesheet(this);
    }

    protected static XslExprImpl.XslStylesheet getRootStylesheet(XPathExpr expr) {
        // The topmost ancestor must be a stylesheet, otherwise this throws.
        while (expr.parentExpr != null) {
            expr = expr.parentExpr;
        }
        if (!(expr instanceof XslExprImpl.XslStylesheet)) {
            throw new NullPointerException("no root XslStylesheet parent expression"); //$NON-NLS-1$
        }
        return (XslExprImpl.XslStylesheet) expr;
    }

    protected XPathParser getXPathParser() {
        // Every expression in the tree parses with the same parser, the one owned by the root
        // stylesheet.
        return getRootStylesheet().xpathParser;
    }

    /**
     * Show current node with children by its XML.
     * 
     * @param sb
     * @param indent
     *            String used for indention.
     */
    @Override
    public void toString(StringBuilder sb, String indent) {
        // Dump format: indent, simple class name, the element's flat markup, then any arguments in
        // parentheses, each indented two more spaces.
        sb.append(indent);
        sb.append(getClass().getSimpleName());
        sb.append(" ");
        if (this.xml != null) {
            sb.append(this.xml.cloneMutableFlat().toString().trim());
        }
        if (this.args.size() == 0) {
            sb.append("\n");
        } else {
            sb.append(" (\n");
            for (XPathExpr arg : args) {
                toString(arg, sb, indent + "  ");
            }
            sb.append(indent);
            sb.append(")\n");
        }
    }

    protected Object parseAttributeValueTemplate(final String attrName, String select, XPathExpr parentExpr) {
        // Splits the attribute text into literal parts and braced expression parts.
        XslHelper.AVTScanner avtScanner = new XslHelper.AVTScanner(select);
        XslHelper.AVTScanner.Token token = avtScanner.peekToken();
        String text = avtScanner.getToken();
        // Single-token fast path: an empty template gives "", plain text gives a String, and a
        // lone expression such as "{@x}" gives its parsed XPath, so the template is parsed only
        // once.
        if (avtScanner.peekToken() == XslHelper.AVTScanner.Token.END) {
            switch (token) {
            case END:
                return ""; //$NON-NLS-1$
            case LITERAL:
                return text;
            case EXPRESSION:
                return parseXPath(attrName, text); // parse loop invariant AVT only once
            default:
                break;
            }
        }
        // A mixed template becomes a concat call over the parts in order, e.g. "a{@b}c" gives
        // concat("a", @b, "c"). The args list is filled after the call object is built and holds
        // it.
        ArrayList<XPathExpr> args = new ArrayList<XPathExpr>();
        XPathExpr concatExpr = new XPathExpr.XPathExprFunction(this, parentExpr, "concat", new XPathFunct.FnConcat(), args); //$NON-NLS-1$
        for (;;) {
            if (token == XslHelper.AVTScanner.Token.LITERAL) {
                args.add(new XPathExpr.XPathExprValue(null, concatExpr, text));
            } else if (token == XslHelper.AVTScanner.Token.EXPRESSION) {
                args.add(parseXPath(attrName, text));
            } else {
                // END is never returned here, because every getToken is preceded by a peek that
                // returned early on END.
                throw new IllegalArgumentException("internal error"); //$NON-NLS-1$
            }
            token = avtScanner.peekToken();
            if (token == XslHelper.AVTScanner.Token.END) {
                return concatExpr;
            }
            text = avtScanner.getToken();
        }
    }

    /**
     * Simple evaluation of Attribute Value Template (AVT).<br />
     * 
     * For dynamic results the template's XPath expression must be evaluated everytime the AVT
     * is resolved. Hence parameter input is either a String for constant results or the
     * parsed XPath expression of an AVT.
     * 
     * @param context
     * @param value
     *            String or already parsed XPathExpr.
     * @return
     */
    protected String resolveAttributeValueTemplate(XPathContext context, Object value) {
        // A String is returned unchanged. An expression is evaluated on every call and joined
        // without a separator, e.g. ("a","b") gives "ab". A null value gives null.
        if (value instanceof XPathExpr) {
            value = ((XPathExpr) value).evalImpl(context);
            value = simpleContent(context, value, null);
        }
        return (value != null ? value.toString() : null);
    }

    protected void applyAttributeSets(XPathContext context, AXml resultXml, Set<String> names) {
        // One visited set serves the whole recursion, so it can detect sets that use each other.
        Set<XslExprImpl.XslAttributeSet> visited = new HashSet<XslExprImpl.XslAttributeSet>();
        applyAttributeSets(context, resultXml, names, visited);
    }

    private void applyAttributeSets(XPathContext context, AXml resultXml, Set<String> names, Set<XslExprImpl.XslAttributeSet> visited) {
        XslExprImpl.XslStylesheet rootStylesheet = getRootStylesheet();
        for (String name : names) {
            // One name may map to several definitions; they are applied in list order, and an
            // unknown name throws.
            List<XslExprImpl.XslAttributeSet> exprs = rootStylesheet.namedAttributeSets.get(name);
            if (exprs == null) {
                throw new XPathException(this.xml, "unknown attribute-set name: " + name);
            }
            for (XslExprImpl.XslAttributeSet expr : exprs) {
                // Any set instance reached a second time within one call throws.
                if (!visited.add(expr)) {
                    throw new XPathException(this.xml, "circular attribute-set definition detected at: " + expr.name);
                }
                // The sets named in use-attribute-sets are applied before this set's own content,
                // so the set's own attributes are added after theirs.
                if (expr.useAttributeSets != null) {
                    applyAttributeSets(context, resultXml, expr.useAttributeSets, visited);
                }
                Object o = expr.evalImpl(context);
                complexContent(resultXml, o);
            }
        }
    }

    /**
     * Null adds nothing. An iterable is added item by item, and any other value counts as a single
     * item.
     */
    protected static void complexContent(AXml resultXml, Object o) {
        if (o == null) {
            return;
        }
        boolean lastIsStringValue = false;
        if (o instanceof Iterable) {
            for (Object x : (Iterable<?>) o) {
                // The flag carries over between items, so that adjacent atomic values are
                // separated by a space.
                lastIsStringValue = addResult(resultXml, x, lastIsStringValue);
            }
        } else {
            lastIsStringValue = addResult(resultXml, o, lastIsStringValue);
        }
    }

    /**
     * Returns true only when the item was added as text. Example: the values 1 then 2 give the
     * text nodes "1" and " 2"; a node between them resets the flag, so no space is added.
     */
    private static boolean addResult(AXml resultXml, Object o, boolean lastIsStringValue) {
        if (o == null) {
            return lastIsStringValue;
        }
        if (o instanceof AXml) {
            AXml node = (AXml) o;
            // A node that has siblings, or whose parent is not a document, is deep-cloned so that a
            // detached copy is appended.
            if (isDependentNode(node)) {
                node = node.cloneMutableDeep();
            }
            int nodeType = node.getNodeType();
            // Document fragments and documents contribute their children rather than themselves.
            if (nodeType == Node.DOCUMENT_NODE || nodeType == Node.DOCUMENT_FRAGMENT_NODE) {
                resultXml.appendChildren(node);
            } else {
                resultXml.appendChild(node);
            }
            return false;
        }
        // A plain Node, as opposed to an AXml, is always deep-copied before it is appended.
        if (o instanceof Node) {
            Node sourceNode = (Node) o;
            int nodeType = sourceNode.getNodeType();
            // An attribute node is set as an attribute. It must come before any child of the result,
            // and the result must be an element; otherwise this throws. An AttrNode's namespace
            // node is copied along with it.
            if (nodeType == Node.ATTRIBUTE_NODE) {
                if (resultXml.getFirstChild() != null) {
                    throw new XPathException("cannot add attribute after creating a child of the containing element\n" //$NON-NLS-1$
                            + resultXml);
                }
                if (resultXml.getNodeType() != Node.ELEMENT_NODE) {
                    throw new XPathException("cannot add attribute to non element node\n" + resultXml); //$NON-NLS-1$
                }
                resultXml.setAttr(sourceNode.getNodeName(), sourceNode.getNodeValueObject());
                if (sourceNode instanceof XslHelper.AttrNode) {
                    XslHelper.AttrNode namespaceNode = ((XslHelper.AttrNode) sourceNode).getNamespaceNode();
                    if (namespaceNode != null) {
                        resultXml.setAttr(namespaceNode.getNodeName(), namespaceNode.getNodeValueObject());
                    }
                }
                return false;
            }
            // Non-attribute nodes: a document or document fragment contributes its children, any
            // other node is appended itself.
            AXml copy = sourceNode.cloneMutableDeep();
            if (nodeType == Node.DOCUMENT_NODE || nodeType == Node.DOCUMENT_FRAGMENT_NODE) {
                resultXml.appendChildren(copy);
            } else {
                resultXml.appendChild(copy);
            }
            return false;
        }
        if (lastIsStringValue) {
            // Text after a previous atomic value gets a leading space.
            resultXml.appendChild(AXml.createTextNode(" " + o));
        } else {
            resultXml.appendChild(AXml.createTextNode(o));
        }
        return true;
    }

    /**
     * A node counts as dependent when it has a sibling or a parent other than a document. A
     * parentless node, or the sole child of a document, is appended as it is.
     */
    private static boolean isDependentNode(Node node) {
        if ((node.getPreviousSibling() != null) || (node.getNextSibling() != null)) {
            return true;
        }
        Node parent = node.getParentNode();
        if (parent == null) {
            return false;
        }
        return (parent.getNodeType() != Node.DOCUMENT_NODE);
    }

    protected static Object wrapVariableContent(XPathContext context, XPathExpr select, XPathExpr content, XPathParser.SequenceType as) {
        // With neither a select nor a body, the value is the empty string.
        if ((select == null) && (content == null)) {
            return ""; //$NON-NLS-1$
        }
        Object o;
        // When both are present, select wins over the body content.
        if (select != null) {
            o = select.evalImpl(context);
        } else {
            o = content.evalImpl(context);
        }
        // Iterables are copied into a list, so the result can be iterated again without re-running
        // the expression.
        if (o instanceof Iterable) {
            ArrayList<Object> result = new ArrayList<Object>();
            for (Object item : ((Iterable<?>) o)) {
                result.add(item);
            }
            o = result;
        }
        // A declared type converts the value through opAs. Without one, a non-null body result is
        // built into a new document, while a select result is returned as it is.
        if (as != null) { // determines resulting content for non string result values:
            o = XPathFunct.opAs(context, o, as);
        } else if ((o != null) && (content != null)) {
            AXml resultXml = AXml.createDocument();
            complexContent(resultXml, o);
            return resultXml;
        }
        return o;
    }

    /**
     * The separator is placed between items, but never between two consecutive text nodes, and
     * never when it is null. For example ("a", "b") with " " gives "a b", and with null gives
     * "ab". Nodes with empty data and null items add nothing, but still clear "first". Infinities
     * become "INF" and "-INF"; other doubles use Double.toString.
     */
    protected static String simpleContent(XPathContext context, Object o, String separator) {
        if (o == null) {
            return ""; //$NON-NLS-1$
        }
        if (o instanceof Iterable) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            int lastNodeType = -1;
            for (Object item : ((Iterable<?>) o)) {
                if (item instanceof Node) {
                    Node node = (Node) item;
                    int nodeType = node.getNodeType();
                    // Each node is reduced to its typed value, and empty values are skipped.
                    item = XPathFunct.fnDataNode(context, node);
                    if (item != null) {
                        String text = item.toString();
                        if (text.length() > 0) {
                            // The separator is placed only after the first item, and only when it
                            // is non-null and the item is not a text node that follows another
                            // text node.
                            if (!(separator == null || first || (nodeType == Node.TEXT_NODE && lastNodeType == Node.TEXT_NODE))) {
                                sb.append(separator);
                            }
                            sb.append(text);
                        }
                    }
                    lastNodeType = nodeType;
                } else {
                    if (item != null) {
                        if (!(separator == null || first)) {
                            sb.append(separator);
                        }
                        sb.append(item.toString());
                    }
                    lastNodeType = -1;
                }
                first = false;
            }
            return sb.toString();
        }
        // A single node is reduced to its typed value; if that value is null, the result is "".
        if (o instanceof Node) {
            o = XPathFunct.fnDataNode(context, (Node) o);
            if (o == null) {
                return ""; //$NON-NLS-1$
            }
        }
        if (o instanceof Double) {
            double d = (Double) o;
            if (d == Double.POSITIVE_INFINITY) {
                o = "INF"; //$NON-NLS-1$
            } else if (d == Double.NEGATIVE_INFINITY) {
                o = "-INF"; //$NON-NLS-1$
            }
        }
        // Any other value becomes its toString form, e.g. Double 2.0 gives "2.0".
        return o.toString();
    }

    protected static Object simpleContentTyped(XPathContext context, Object o, String separator) {
        // Works like simpleContent but keeps the value's type where it can. A one-item sequence is
        // unwrapped first, so a list holding only the Double 2.0 returns the Double 2.0 rather
        // than the string "2.0". An empty sequence gives "", and only the infinities are turned
        // into strings.
        o = unwrapSingleElementIterable(o);
        if (o == null) {
            return ""; //$NON-NLS-1$
        }
        if (o instanceof Iterable) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            int lastNodeType = -1;
            for (Object item : ((Iterable<?>) o)) {
                if (item instanceof Node) {
                    Node node = (Node) item;
                    int nodeType = node.getNodeType();
                    item = XPathFunct.fnDataNode(context, node);
                    if (item != null) {
                        String text = item.toString();
                        if (text.length() > 0) {
                            if (!(separator == null || first || (nodeType == Node.TEXT_NODE && lastNodeType == Node.TEXT_NODE))) {
                                sb.append(separator);
                            }
                            sb.append(text);
                        }
                    }
                    lastNodeType = nodeType;
                } else {
                    if (item != null) {
                        if (!(separator == null || first)) {
                            sb.append(separator);
                        }
                        sb.append(item.toString());
                    }
                    lastNodeType = -1;
                }
                first = false;
            }
            return sb.toString();
        }
        if (o instanceof Node) {
            o = XPathFunct.fnDataNode(context, (Node) o);
            if (o == null) {
                return ""; //$NON-NLS-1$
            }
        }
        if (o instanceof Double) {
            double d = (Double) o;
            if (d == Double.POSITIVE_INFINITY) {
                o = "INF"; //$NON-NLS-1$
            } else if (d == Double.NEGATIVE_INFINITY) {
                o = "-INF"; //$NON-NLS-1$
            }
        }
        return o;
    }

    /**
     * An empty iterable gives null, a one-item iterable gives that item, and larger iterables or
     * non-iterables are returned unchanged.
     */
    private static Object unwrapSingleElementIterable(Object o) {
        if (o instanceof Iterable) {
            Iterator<?> iter = ((Iterable<?>) o).iterator();
            if (!iter.hasNext()) {
                return null;
            }
            Object obj = iter.next();
            if (!iter.hasNext()) {
                return obj;
            }
        }
        return o;
    }

    /**
     * Split a space separated list of values into its non-empty tokens.
     * 
     * @param value
     *            space separated values.
     * @return set of values, or null if there are none.
     */
    protected static LinkedHashSet<String> getWhitespaceSeparated(String value) {
        // Duplicates are dropped and first-seen order is kept, e.g. " a b  a " gives {a, b}, and
        // "" or "   " gives null.
        LinkedHashSet<String> tokens = new LinkedHashSet<String>();
        int start = 0;
        int end;
        while ((end = value.indexOf(' ', start)) >= 0) {
            String token = value.substring(start, end);
            if (token.length() > 0) {
                tokens.add(token);
            }
            start = end + 1;
        }
        String token = value.substring(start);
        if (token.length() > 0) {
            tokens.add(token);
        }
        if (tokens.size() > 0) {
            return tokens;
        }
        return null;
    }

    /**
     * Reads a whitespace-separated list of name tests such as "* p:x", which gives WILDCARD then
     * QNAME. Any other token throws with the lexer's position.
     */
    protected static List<XPathLexer.TestInfo> getNameTests(String text) {
        XPathLexer lexer = new XPathLexer(text);
        lexer.lastIsOperator = true; // name test list for e.g. xsl:strip-space is expected
        ArrayList<XPathLexer.TestInfo> tokens = new ArrayList<XPathLexer.TestInfo>();
        XPathLexer.Token token;
        while ((token = lexer.peekToken()) != XPathLexer.Token.END) {
            switch (token) {
            case WILDCARD: // fall through
            case WILDCARD_NS: // fall through
            case WILDCARD_NAME: // fall through
            case QNAME:
                tokens.add(new XPathLexer.TestInfo(token, lexer.getToken()));
                lexer.lastIsOperator = true; // ensure valid lexing of '*'
                continue;
            default:
                throw new XPathException(lexer, "expected name test, got: " + token + " '" + lexer.getToken() + "'");
            }
        }
        return tokens;
    }

    /**
     * A null list matches nothing. A QNAME test compares the whole name string, prefix included, a
     * WILDCARD matches anything, and any other test kind throws when it is reached before a match.
     */
    protected static boolean match(List<XPathLexer.TestInfo> tokens, String nodeName) {
        if (tokens == null) {
            return false;
        }
        for (XPathLexer.TestInfo token : tokens) {
            switch (token.token) {
            case QNAME:
                if (token.value.equals(nodeName)) {
                    return true;
                }
                continue;
            case WILDCARD:
                return true;
            default:
                throw new XPathException("nametest not supported (yet): " + token);
            }
        }
        return false;
    }

    /**
     * Holds one pattern expression and reports whether a context matches it, which names it is
     * limited to, and its default priority.
     */
    public static class MatchPart {
        protected XPathExpr partMatchExpr;

        public MatchPart(XPathExpr partMatchExpr) {
            this.partMatchExpr = partMatchExpr;
        }

        public boolean match(XPathContext context) {
            // A match is the effective boolean value of the pattern evaluated in the given
            // context.
            return XPathFunct.fnBoolean(this.partMatchExpr.evalImpl(context));
        }

        /**
         * Follows arg1 first through the step chain and then through the predicate chain to the
         * innermost node test. Returns true after adding the names that test can match, or false
         * with nothing added when no name can be determined.
         */
        public boolean getNodeNames(List<String> result) {
            XPathExpr expr = this.partMatchExpr;
            while ((expr instanceof XPathExpr.XPathExprStep) && (((XPathExpr.XPathExprStep)expr).arg1 != null)) {
                expr = ((XPathExpr.XPathExprStep)expr).arg1;
            }
            while ((expr instanceof XPathExpr.XPathExprPredicate) && (((XPathExpr.XPathExprPredicate)expr).arg1 != null)) {
                expr = ((XPathExpr.XPathExprPredicate)expr).arg1;
            }
            if ((expr instanceof XPathExpr.XPathExprNodeTest)) {
                XPathExpr.XPathExprNodeTest nodeTestExpr = (XPathExpr.XPathExprNodeTest) expr;
                if ((nodeTestExpr.getAxis() == XPathAxis.Axis.SELF) && ((nodeTestExpr.getTokenValue().token == XPathLexer.Token.NAMETEST) || (nodeTestExpr.getTokenValue().token == XPathLexer.Token.ELEMENT))) {
                    result.add(((XPathExpr.XPathExprNodeTest)expr).getTokenValue().value);
                    return true;
                } else if ((nodeTestExpr.getTokenValue().token == XPathLexer.Token.ATTRIBUTE) && (nodeTestExpr.getTokenValue().value != null)) {
                    result.add(nodeTestExpr.getTokenValue().value);
                    return true;
                } else if (nodeTestExpr.getTokenValue().token == XPathLexer.Token.TEXT) {
                    // A text() test is listed under both text and CDATA node names, so it covers
                    // both node kinds.
                    result.add("#text"); //$NON-NLS-1$
                    result.add("#cdata-section"); //$NON-NLS-1$
                    return true;
                }
            }
            return false;
        }

        /**
         * The priority comes from the given expression, not the field: a non-node-test gets 0.5, a
         * name test 0.0, a schema test 0.25, and element(), attribute() or document-node() get
         * -0.5 without a name and 0.0 with one. Every other node test gets -0.5.
         */
        protected double getExprPriority(XPathExpr expr) {
            double priority = 0.5;
            if (expr instanceof XPathExpr.XPathExprNodeTest) {
                XPathLexer.TestInfo tokenInfo = ((XPathExpr.XPathExprNodeTest)expr).getTokenValue();
                XPathLexer.Token token = tokenInfo.token;
                switch (token) {
                case QNAME: // fall through
                case NAMETEST: // fall through
                case PI:
                    priority = 0.0;
                    break;
                case DOCUMENT: // fall through
                case ELEMENT: // fall through
                case ATTRIBUTE:
                    if (tokenInfo.value == null) {
                        priority = -0.5;
                    } else {
                        priority = 0.0;
                    }
                    break;
                case SCHEMA_ELEMENT: // fall through
                case SCHEMA_ATTRIBUTE:
                    priority = 0.25;
                    break;
                default:
                    priority = -0.5;
                }
            } else {
                priority = 0.5;
            }
            return priority;
        }
    }
}
