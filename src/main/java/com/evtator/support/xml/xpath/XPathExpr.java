/*
 * Builds and evaluates the expression tree of an XPath engine: each node subclass holds its
 * operands, links them back to itself as parent, and computes a value from an XPathContext in
 * evalImpl. Scope questions such as variable declarations and namespace URIs climb the parentExpr
 * chain until some node answers or the root supplies a default. Evaluation recurses through
 * evalImpl, while the final eval entry point and several operators wrap exceptions with
 * XPathException.resolveException so errors carry a node's source position. Path steps, node tests
 * and predicates create child contexts that carry each item together with a position and last
 * source, and a separate push/evalImpl pair lets an XPathInterpreter drive evaluation step by
 * step. Binary nodes get their second operand later through addArgument, so a tree must be fully
 * assembled before it is evaluated.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.fj.FunctionalJava.F;
import com.evtator.support.fj.FunctionalJava.FFactory;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;
import com.evtator.support.xml.XsDateTime;
import com.evtator.support.xml.XsDuration;
import com.evtator.support.xml.xpath.XPathAxis.Axis;
import com.evtator.support.xml.xpath.XPathContext.GetPosition;
import com.evtator.support.xml.xpath.XPathException.XPathErrorInfo;
import com.evtator.support.xml.xpath.XPathFunct.XPathFunction;
import com.evtator.support.xml.xpath.XPathLexer.TestInfo;
import com.evtator.support.xml.xpath.XPathLexer.Token;
import com.evtator.support.xml.xpath.XPathType.UntypedAtomic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the expression nodes in this file: holds the type code, the parent link used for scope
 * lookups, an optional local variable map and the source position used in error messages.
 */
public abstract class XPathExpr implements XPathErrorInfo
{
    /**
     * Lets one object act both as the mapping or filtering function and as the GetPosition source
     * handed to child contexts, so position and last inside a step or predicate read that
     * function's own counters.
     */
    public static interface FWithPosition<A, B> extends F<A, B>, GetPosition {};

    /**
     * The expression types.
     */
    @Deprecated
    public static class ExprType
    {
        /**
         * Numeric codes stored in exprType and returned by getExprType; each node class in this
         * file passes one of them to the base constructor. XPathExprParenthesized reuses VALUE, so
         * the type code alone cannot tell a parenthesized expression from a literal.
         */
        public static final int AND = 1;
        public static final int CAST_AS = 2;
        public static final int CASTABLE_AS = 3;
        public static final int CONTEXT = 4;
        public static final int DIV = 5;
        public static final int EVERY = 6;
        public static final int EXCEPT = 7;
        public static final int EXPR_STEP = 8;
        public static final int FUNCTION = 9;
        public static final int GEN_COMP = 10;
        public static final int FOR = 11;
        public static final int IDIV = 12;
        public static final int IF = 13;
        public static final int INSTANCE_OF = 14;
        public static final int INTERSECT = 15;
        public static final int MINUS = 16;
        public static final int MOD = 17;
        public static final int MUL = 18;
        public static final int NODE_TEST = 19;
        public static final int OR = 20;
        public static final int PLUS = 21;
        public static final int PREDICATE = 22;
        public static final int SEQUENCE = 23;
        public static final int SOME = 24;
        public static final int TO = 25;
        public static final int TREAT_AS = 26;
        public static final int UNARY_MINUS = 27;
        public static final int UNARY_PLUS = 28;
        public static final int UNION = 29;
        public static final int VALUE = 30;
        public static final int VALUE_COMP = 31;
        public static final int VAR = 32;
        public static final int VAR_REF = 33;
        public static final int DOCUMENT_ORDER = 34;
        public static final int JAVA_INVOCATION = 40;
        public static final int GENERATOR = 41;
    }

    /**
     * The expression type.
     */
    public int exprType;

    /**
     * The (optional) variable map.
     */
    protected HashMap<String, XPathExpr> variableMap;

    /**
     * The parent expression.
     */
    protected XPathExpr parentExpr;

    /**
     * The error info, if any.
     */
    public String errorInfoStrings;
    /**
     * Source position copied from the token or node given to the constructor; with a null error
     * info these stay 0 and errorInfoStrings stays null, as for variable references and Java
     * invocations. They back the XPathErrorInfo getters below, which resolveException uses to
     * point at the offending text.
     */
    public int errorInfoBeginIndex, errorInfoEndIndex;

    /**
     * Constructor.
     *
     * @param errorInfo the underlying token or expression node (for getting error information)
     * @param exprType the expression type
     * @param parentExpr the parent expression (may be null)
     */
    public XPathExpr(XPathErrorInfo errorInfo, int exprType, XPathExpr parentExpr) {
        this.exprType = exprType;
        this.parentExpr = parentExpr;
        if (errorInfo != null) {
            this.errorInfoStrings = errorInfo.errorInfoString();
            this.errorInfoBeginIndex = errorInfo.errorInfoBeginIndex();
            this.errorInfoEndIndex = errorInfo.errorInfoEndIndex();
        }
    }

    /**
     * The three XPathErrorInfo getters only return the copied fields, so a node can itself serve
     * as the error info for another node built from it.
     */
    @Override
    public String errorInfoString() {
        return errorInfoStrings;
    }

    @Override
    public int errorInfoBeginIndex() {
        return errorInfoBeginIndex;
    }

    @Override
    public int errorInfoEndIndex() {
        return errorInfoEndIndex;
    }

    /**
     * Put an expression into the variable map.
     *
     * @see #getVariable
     */
    public XPathExpr putVariable(String name, XPathExpr expr) {
        // The map is created lazily, so nodes that declare nothing keep variableMap null, which
        // getVariable and getLocalParameter treat as having no entries. The return value is
        // whatever was previously bound to the same name, or null, as HashMap.put gives it.
        if (variableMap == null) {
            variableMap = new HashMap<String, XPathExpr>();
        }
        return variableMap.put(name, expr);
    }

    /**
     * Get an expression from the variable map.
     *
     * @see #putVariable
     */
    public XPathExpr getVariable(String name)
    {
        // Walks from this node up the parentExpr chain and returns the first binding found, so an
        // inner declaration shadows an outer one of the same name. Example: if both this node and
        // its grandparent map "x", the local entry wins; if no node maps it, the result is null. A
        // name mapped to null counts as missing and the search goes on upward.
        XPathExpr e = this;
        while (e != null) {
            if (e.variableMap != null) {
                XPathExpr var = e.variableMap.get(name);
                if (var != null) {
                    return var;
                }
            }
            e = e.parentExpr;
        }
        return null;
    }

    /**
     * Unlike getVariable, only this node's own map is consulted; bindings held by ancestors are
     * not seen.
     */
    public XPathExpr getLocalParameter(String name)
    {
        if (variableMap != null) {
            return variableMap.get(name);
        }
        return null;
    }

    /**
     * Each node defers to its parent and the root returns an immutable empty map; since the method
     * is public and not final, a subclass that holds declarations can answer at its own level.
     */
    public Map<String, String> getInScopeNamespaceDefs()
    {
        if (parentExpr != null) {
            return parentExpr.getInScopeNamespaceDefs();
        }
        else {
            return Collections.emptyMap();
        }
    }

    /**
     * Get the namespace URI for the specified qualified name.
     * @return namespace URI or empty string
     */
    public static String getNamespaceURI(XPathExpr expr, String qName)
    {
        // Resolution order: the expression's own lookup, then the empty string for no namespace,
        // then the built-in fn, cs and xs prefixes. The built-ins apply only while the URI is
        // still empty, so an explicit declaration of one of those prefixes takes precedence.
        // Example: "xs:string" with nothing declared resolves to the XML Schema namespace; a null
        // expr skips the first step.
        String nsUri = null;
        // Try using the expression as parent if possible.
        if (expr != null) {
            nsUri = expr.getAttributeNamespaceURI(qName);
        }
        // Use empty string for default namespace.
        if (nsUri == null) {
            nsUri = "";
        }
        // Undeclared well-known prefixes
        String prefix = AXml.getPrefixName(qName);
        if (prefix.equals("fn") && nsUri.equals("")) {
            nsUri = "http://www.w3.org/2005/xpath-functions";
        }
        else if (prefix.equals("cs") && nsUri.equals("")) {
            nsUri = "http://www.evtator.com/xml/3.0.0/xpath-functions";
        }
        else if (prefix.equals("xs") && nsUri.equals("")) {
            nsUri = "http://www.w3.org/2001/XMLSchema";
        }
        return nsUri;
    }

    /**
     * Delegates up to the root of the chain; there a prefixed name is resolved from the parser's
     * static prefix table and an unprefixed name yields the empty string, so unprefixed attribute
     * names end up in no namespace.
     */
    public String getAttributeNamespaceURI(String qName)
    {
        if (parentExpr != null) {
            return parentExpr.getAttributeNamespaceURI(qName);
        }
        else {
            String prefix = AXml.getPrefixName(qName);
            if (prefix.length() > 0) {
                return XPathParser.getStaticNamespaceUri(prefix);
            }
            else {
                return "";
            }
        }
    }

    /**
     * The root answers with the empty string, so unprefixed element names fall into no namespace
     * unless an overriding ancestor supplies one.
     */
    public String getXPathDefaultNamespaceUri()
    {
        if (parentExpr != null) {
            return parentExpr.getXPathDefaultNamespaceUri();
        }
        else {
            return "";
        }
    }

    /**
     * The root returns a new HashMap on each call, so a caller may change the result without
     * affecting later calls.
     */
    public Map<String, String> getExcludedNamespaces()
    {
        if (parentExpr != null) {
            return parentExpr.getExcludedNamespaces();
        }
        else {
            return new HashMap<String, String>();
        }
    }

    /**
     * Get a variable reference.
     */
    public XPathExpr getVariableRef(XPathExpr parent, String name) {
        // Wraps the declaration found in scope in a fresh XPathExprVarRef attached to the given
        // parent; an unknown name returns null instead of throwing, leaving the caller to report
        // it.
        XPathExpr var = getVariable(name);
        if (var != null) {
            var = new XPathExprVarRef(parent, name, var);
        }
        return var;
    }

    // FLOW OPERATIONS

    public void addArgument(XPathExpr arg)
    {
        // Base nodes take no further operands; binary and n-ary subclasses override this, so a
        // call that reaches here means an operand was offered to a node kind that has no slot for
        // it.
        throw new IllegalArgumentException(getClass().getName() +".addArgument not supported");
    }

    /**
     * Called when all arguments have been added.
     */
    public void doneArguments()
    {
    }

    /**
     * Like addArgument, the operand accessors throw unless a subclass with matching operands
     * overrides them: unary and binary nodes provide getArg1, binary nodes getArg2, n-ary nodes
     * getArgs.
     */
    public XPathExpr getArg1()
    {
        throw new IllegalArgumentException(getClass().getName() +".getArg1 not supported");
    }

    public XPathExpr getArg2()
    {
        throw new IllegalArgumentException(getClass().getName() +".getArg2 not supported");
    }

    public List<XPathExpr> getArgs()
    {
        throw new IllegalArgumentException(getClass().getName() +".getArgs not supported");
    }

    /**
     * Evaluate the expression using the specified context.
     */
    @SuppressWarnings ("unchecked")
    public final Object eval(XPathContext context)
    {
        // Public entry point, final so subclasses cannot bypass it: any exception from the subtree
        // is converted by resolveException with this node as the location. Children are called
        // through evalImpl, so this wrapping happens only here and in operators that add their own
        // try block.
        try {
            return evalImpl(context);
        }
        catch (Exception e) {
            throw XPathException.resolveException(this, e);
        }
    }

    /**
     * Return the expression type.
     * @see ExprType
     */
    public int getExprType() {
        return exprType;
    }

    /**
     * Returns this node as the scope for its children by default; an override can hand children a
     * different parent.
     */
    public XPathExpr getParentExprForChildren()
    {
        return this;
    }

    /**
     * Evaluates origExpr and converts the result to a Number, or null for an empty result. Only
     * the conversion is guarded, so a conversion error is reported at this operator's position,
     * while errors raised inside origExpr propagate unchanged.
     */
    public Number evalNumericArgument(XPathExpr origExpr, XPathContext context)
    {
        Object object = origExpr.evalImpl(context);
        try {
            // could be a sequence
            return XPathFunct.assureNumericArgumentOrNull(context, object);
        }
        catch (Exception e) {
            throw XPathException.resolveException(this, e);
        }
    }

    /**
     * Same as evalNumericArgument but requires a value convertible to Long, as range bounds need.
     */
    public Long evalLongArgument(XPathExpr origExpr, XPathContext context)
    {
        Object object = origExpr.evalImpl(context);
        try {
            // could be a sequence
            return XPathFunct.assureLongArgumentOrNull(context, object);
        }
        catch (Exception e) {
            throw XPathException.resolveException(this, e);
        }
    }

    /**
     * Evaluate the expression using the specified context. Implements most of {@link #eval(XPathContext)}.
     */
    public abstract Object evalImpl(XPathContext context);

    /**
     * Push this expression onto the interpreter for evaluation.
     */
    public void push(XPathInterpreter intpr, XPathContext context)
    {
        // Default interpreter protocol: the node is pushed as one unit and later computed by
        // evalImpl(XPathInterpreter, XPathContext), which evaluates the whole subtree recursively.
        intpr.pushExpr(this, context);
    }

    /**
     * Pushes exactly one result per evaluated node; nodes that pop a fixed number of results, such
     * as XPathExprSequence, depend on that one-result rule.
     */
    public void evalImpl(XPathInterpreter intpr, XPathContext context)
    {
        intpr.pushResult(evalImpl(context));
    }

    /**
     * Appends a multi-line dump of the subtree at the given indent; toString() starts it with an
     * empty indent.
     */
    public abstract void toString(StringBuilder sb, String indent);

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        toString(sb, "");
        return sb.toString();
    }

    /**
     * Adds two spaces on top of the two the caller already added, so children print four spaces
     * deeper than their parent; a null child prints as "[]". Example: a unary node at indent ""
     * prints its operand at indent "    ".
     */
    public void toString(XPathExpr e, StringBuilder sb, String indent)
    {
        if (e != null) {
            e.toString(sb, indent+"  ");
        }
        else {
            sb.append(indent +"  []\n");
        }
    }

    /**
     * Base for nodes with a single operand held in arg.
     */
    public abstract static class XPathExprUnary extends XPathExpr
    {
        protected XPathExpr arg;

        public XPathExprUnary(XPathErrorInfo errorInfo, int exprType, XPathExpr parentExpr, XPathExpr arg)
        {
            super(errorInfo, exprType, parentExpr);
            this.arg = arg;
            if (arg != null) {
                // Reparenting the operand makes scope lookups from inside it, for variables and
                // namespaces, pass through this node.
                arg.parentExpr = this;
            }
        }

        public XPathExpr getArg1()
        {
            return arg;
        }

        /**
         * Prints the class name, the operand one level deeper, then a closing parenthesis at this
         * node's own indent.
         */
        public void toString(StringBuilder sb, String indent) {
            sb.append(indent);
            sb.append(getClass().getSimpleName());
            sb.append(" (\n");
            toString(arg, sb, indent +"  ");
            sb.append(indent);
            sb.append(")\n");
        }
    }

    /**
     * Base for two-operand nodes. Only arg1 is known at construction; arg2 arrives through
     * addArgument and is null until then.
     */
    public abstract static class XPathExprBinary extends XPathExpr implements XPathTemplateTestFix
    {
        protected XPathExpr arg1;
        protected XPathExpr arg2;

        /**
         * arg1 may be null; only a non-null operand is reparented to this node.
         */
        public XPathExprBinary(XPathErrorInfo errorInfo, int exprType, XPathExpr parentExpr, XPathExpr arg1)
        {
            super(errorInfo, exprType, parentExpr);
            this.arg1 = arg1;
            if (arg1 != null) {
                arg1.parentExpr = this;
            }
        }

        /**
         * Passes the template-test adjustment down to both operands that support it, so a whole
         * pattern tree is adjusted from its root.
         */
        public void fixTemplateTest()
        {
            if (arg1 instanceof XPathTemplateTestFix) {
                ((XPathTemplateTestFix) arg1).fixTemplateTest();
            }
            if (arg2 instanceof XPathTemplateTestFix) {
                ((XPathTemplateTestFix) arg2).fixTemplateTest();
            }
        }

        /**
         * Each call replaces the previous second operand; the new one is reparented to this node
         * like arg1 in the constructor.
         */
        public void addArgument(XPathExpr arg2)
        {
            this.arg2 = arg2;
            if (arg2 != null) {
                arg2.parentExpr = this;
            }
        }

        public XPathExpr getArg1()
        {
            return arg1;
        }

        public XPathExpr getArg2()
        {
            return arg2;
        }

        @Override
        public void toString(StringBuilder sb, String indent) {
            sb.append(indent);
            sb.append(getClass().getSimpleName());
            sb.append(" (\n");
            toString(arg1, sb, indent +"  ");
            toString(arg2, sb, indent +"  ");
            sb.append(indent);
            sb.append(")\n");
        }
    }

    /**
     * Base for nodes with any number of operands, kept in order in args.
     */
    public abstract static class XPathExprNary extends XPathExpr
    {
        protected ArrayList<XPathExpr> args;

        /**
         * Constructor.
         *
         * @param errorInfo the underlying error information, may be null
         * @param exprType the expression type
         * @param parentExpr the parent expression
         */
        public XPathExprNary(XPathErrorInfo errorInfo, int exprType, XPathExpr parentExpr) {
            super(errorInfo, exprType, parentExpr);
            args = new ArrayList<XPathExpr>();
        }

        /**
         * Constructor.
         *
         * @param errorInfo the underlying error information, may be null
         * @param exprType the expression type
         * @param parentExpr the parent expression
         * @param args the arguments
         */
        public XPathExprNary(XPathErrorInfo errorInfo, int exprType, XPathExpr parentExpr, ArrayList<XPathExpr> args) {
            super(errorInfo, exprType, parentExpr);
            // The given list is kept as is, not copied, and each non-null element is reparented;
            // later changes to that list change this node's operands.
            this.args = args;
            for (XPathExpr arg : this.args) {
                if (arg != null) {
                    arg.parentExpr = this;
                }
            }
        }

        /**
         * Null operands are stored so positions stay aligned, but only non-null ones are
         * reparented.
         */
        @Override
        public void addArgument(XPathExpr arg) {
            args.add(arg);
            if (arg != null) {
                arg.parentExpr = this;
            }
        }

        /**
         * Returns the live list, so callers see and can alter the operands directly.
         */
        @Override
        public List<XPathExpr> getArgs() {
            return args;
        }

        @Override
        public void toString(StringBuilder sb, String indent) {
            sb.append(indent);
            sb.append(getClass().getSimpleName());
            sb.append(" (\n");
            for (XPathExpr arg : args) {
                toString(arg, sb, indent +"  ");
            }
            sb.append(indent);
            sb.append(")\n");
        }
    }

    /**
     * Evaluates the operand and lets opInstanceOf test it against the sequence type fixed at
     * construction.
     */
    public static class XPathExprInstanceOf extends XPathExprUnary
    {
        XPathParser.SequenceType sequenceType;

        public XPathExprInstanceOf(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg, XPathParser.SequenceType sequenceType)
        {
            super(errorInfo, ExprType.INSTANCE_OF, parentExpr, arg);
            this.sequenceType = sequenceType;
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            Object object = arg.evalImpl(context);
            return XPathFunct.opInstanceOf(object, sequenceType);
        }
    }

    public static class XPathExprTreat extends XPathExprUnary
    {
        public XPathExprTreat(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg, XPathParser.SequenceType sequenceType)
        {
            super(errorInfo, ExprType.TREAT_AS, parentExpr, arg);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            Object object = arg.evalImpl(context);
            // The value is passed through unchanged.
            return object;
        }
    }

    /**
     * Reports whether opCastable accepts the operand's value for the target type; no converted
     * value is kept.
     */
    public static class XPathExprCastable extends XPathExprUnary
    {
        XPathParser.SingleType singleType;

        public XPathExprCastable(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg, XPathParser.SingleType singleType)
        {
            super(errorInfo, ExprType.CASTABLE_AS, parentExpr, arg);
            this.singleType = singleType;
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            Object object = arg.evalImpl(context);
            return XPathFunct.opCastable(context, object, singleType);
        }
    }

    /**
     * Converts the operand's value to the target single type through opCast; conversion failures
     * come from there and are located by the enclosing eval.
     */
    public static class XPathExprCast extends XPathExprUnary
    {
        XPathParser.SingleType singleType;

        public XPathExprCast(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg, XPathParser.SingleType singleType)
        {
            super(errorInfo, ExprType.CAST_AS, parentExpr, arg);
            this.singleType = singleType;
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            Object object = arg.evalImpl(context);
            return XPathFunct.opCast(context, object, singleType);
        }
    }

    /**
     * Sequence of expressions whose results are flattened into one sequence.
     */
    public static class XPathExprSequence extends XPathExprNary
    {
        public XPathExprSequence(XPathErrorInfo errorInfo, XPathExpr parentExpr)
        {
            super(errorInfo, ExprType.SEQUENCE, parentExpr);
        }

        public XPathExprSequence(XPathErrorInfo errorInfo, XPathExpr parentExpr, ArrayList<XPathExpr> args)
        {
            super(errorInfo, ExprType.SEQUENCE, parentExpr, args);
        }

        @Override
        public Object evalImpl(final XPathContext context)
        {
            // Each operand is evaluated against the same context, and the per-operand results are
            // joined into one sequence by IterableFj.flatten.
            Iterable<Object> result = IterableFj.map(args, new F<XPathExpr, Object>() {
                @Override
                public Object f(XPathExpr e)
                {
                    return e.evalImpl(context); // potentially null
                }
            });

            return IterableFj.flatten(result);
        }

        /**
         * Pushes this node before its operands so that, by the time its own step runs, the operand
         * results are there to collect.
         */
        public void push(XPathInterpreter intpr, XPathContext context)
        {
            intpr.pushExpr(this, context);
            intpr.pushExprs(args, context);
        }

        public void evalImpl(XPathInterpreter intpr, XPathContext context)
        {
            // Pops args.size() results, which must be exactly those produced for the operands, and
            // flattens them into a single result.
            intpr.pushResult(IterableFj.flatten(intpr.popResults(args.size())));
        }
    }

    /**
     * Expression with axis access for an XPathExprNodeTest.
     *
     */
    public static class XPathExprStep extends XPathExprBinary
    {
        /**
         * When set, the flattened result is put into document order with duplicates removed, as a
         * path expression requires.
         */
        boolean documentOrder;

        public XPathExprStep(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg1, XPathExpr arg2)
        {
            super(errorInfo, ExprType.EXPR_STEP, parentExpr, arg1);
            this.arg2 = arg2;
            this.documentOrder = false;
        }

        /**
         * Returns this so the call can be chained onto construction.
         */
        public XPathExprStep setInDocumentOrder()
        {
            this.documentOrder = true;
            return this;
        }

        @Override
        @SuppressWarnings ("unchecked")
        public Object evalImpl(final XPathContext context)
        {
            // arg1 gives the items the step starts from; without it the current context item is
            // the single start item.
            final Object o1;
            // get context node
            if (arg1 != null) {
                o1 = arg1.evalImpl(context);
            }
            else {
                o1 = context.value;
            }

            // A null start means empty input, so the step yields nothing.
            if (o1 == null) {
                return null;
            }

            // A factory rather than one function so that each mapping pass gets fresh position and
            // last counters.
            FFactory<Object, Object> mapFactory = new FFactory<Object, Object>() {

                public F<Object,Object> newF() {

                    return new FWithPosition<Object, Object>() {
                        // position counts items passed to f so far; last is computed from the
                        // whole start value on first request and cached, with -1 meaning not yet
                        // counted.
                        int position = 0;
                        int last = -1;
                        Object o = o1;

                        /**
                         * Count the sequence objects.
                         */
                        public int count()
                        {
                            // Counts the non-null items of the start sequence; a single
                            // non-Iterable item counts as 1. Example: a list holding a, null and b
                            // gives 2.
                            if (o == null) {
                                return 0;
                            }
                            else if (o instanceof Iterable) {
                                int n = 0;
                                for (Object arg : (Iterable) o) {
                                    if (arg == null) {
                                        continue;
                                    }
                                    n++;
                                }
                                return n;
                            }
                            else {
                                return 1;
                            }
                        }

                        public int getPosition()
                        {
                            return position;
                        }

                        public int getLast()
                        {
                            if (last == -1) {
                                last = count();
                            }
                            return last;
                        }

                        public Object f(Object a)
                        {
                            // Position moves before arg2 runs, so the first item sees position 1.
                            position++;
                            // Each item becomes the context item of a new child context that also
                            // receives this function as its position source, so position and last
                            // inside arg2 refer to this step's input.
                            XPathContext localContext = new XPathContext(context, a, this);
                            return arg2.evalImpl(localContext);
                        }
                    };
                }
            };

            // A sequence start is mapped item by item; a single item gets one function from the
            // factory and is evaluated once.
            Object result;
            if (o1 instanceof Iterable) {
                result = IterableFj.map((Iterable) o1, mapFactory);
            }
            else {
                result = mapFactory.newF().f(o1);
            }

            // Only Iterable results are flattened and ordered; a single node returned for one
            // start item is passed back unchanged.
            if (result instanceof Iterable) {
                result = IterableFj.flatten((Iterable) result);
                if (documentOrder) {
                    result = XPathFunct.opOrderAndDistinctIfNodes((Iterable) result);
                }
            }

            return result;
        }
    }

    /**
     * Selects nodes along one axis from the context node and keeps those passing a kind or name
     * test; name tests compare expanded names whose namespace URI is resolved once, at
     * construction.
     */
    public static class XPathExprNodeTest extends XPathExpr implements XPathTemplateTestFix {

        /**
         * Changeable through setAxis; XPathExprPredicate switches it temporarily to count siblings
         * and sets it back to SELF.
         */
        private Axis axis;
        private TestInfo tokenValue;
        private String valueNsUri;
        private String valueLocalName;

        /**
         * When present, the prefix of the test name is always resolved through it, and
         * checkExpandedQName uses its presence to choose expanded-name comparison.
         */
        NameSpaceResolver nameSpaceResolver;

        public XPathExprNodeTest(XPathErrorInfo errorInfo, XPathExpr parentExpr, Axis axis, TestInfo tokenValue, NameSpaceResolver nsr)
        {
            super(errorInfo, ExprType.NODE_TEST, parentExpr);
            this.nameSpaceResolver = nsr;

            // The namespace of the test name is fixed here. With a resolver its prefix lookup
            // decides; without one, an unprefixed non-attribute name takes the XPath default
            // namespace and all other names, unprefixed attribute names included, go through
            // getAttributeNamespaceURI. Example: with no resolver and no overriding ancestors,
            // both "item" on the child axis and "@id" get "". A null name leaves both fields null.
            String valueQName = tokenValue.value;
            if (valueQName != null) {
                if (nsr != null) {
                    // Always use the NSR if available
                    this.valueNsUri = nsr.getNamespaceURI(AXml.getPrefixName(valueQName));
                }
                else if (AXml.getPrefixName(valueQName).length() == 0 && axis != XPathAxis.Axis.ATTRIBUTE) {
                    // Without a NSR, the XPath namespace URI is used.
                    this.valueNsUri = getXPathDefaultNamespaceUri();
                }
                else {
                    this.valueNsUri = getAttributeNamespaceURI(valueQName);
                }
                this.valueLocalName = AXml.getLocalName(valueQName);
            }
            this.axis = axis;
            this.tokenValue = tokenValue;
        }

        public XPathAxis.Axis getAxis()
        {
            return axis;
        }

        public void setAxis(XPathAxis.Axis axis)
        {
            this.axis = axis;
        }

        public TestInfo getTokenValue()
        {
            return tokenValue;
        }

        @Override
        public Object evalImpl(final XPathContext context) {

            try {
                final Object o = context.value;

                // Only Node context items can be navigated; any other value, null included, yields
                // no result.
                if (o == null) {
                    return null;
                }

                if (!(o instanceof Node)) {
                    return null;
                }

                Node node = (Node) o;
                // Named attribute tests scan the attribute list directly and return the first
                // match as a single node, not a sequence; null means no attribute matched.
                if (axis == XPathAxis.Axis.ATTRIBUTE && tokenValue.token == Token.NAMETEST) {
                    Node attr = node.getFirstAttrNode();
                    while (attr != null) {
                        if (checkExpandedQName(attr)) {
                            return attr;
                        }
                        attr = attr.getNextSibling();
                    }
                    return null;
                }

                // f is the kind or name test applied to each candidate node; the axis itself is
                // handled after this switch.
                F<Node, Boolean> f;
                switch (tokenValue.token)
                {
                    case NAMETEST:
                        f = new F<Node, Boolean>(){
                          public Boolean f(Node n){
                              return checkExpandedQName(n);
                          }
                        };
                        break;
                    // A wildcard on the attribute axis skips namespace declarations, both xmlns
                    // and xmlns:*; on every other axis it keeps element nodes only.
                    case WILDCARD:
                        if (axis == XPathAxis.Axis.ATTRIBUTE) {
                            f = new F<Node, Boolean>(){
                                public Boolean f(Node n)
                                {
                                    return ((n.getNodeName().startsWith("xmlns:") || "xmlns".equals(n.getNodeName())) ? false : true);
                                }
                            };
                        }
                        else {
                            f = new F<Node, Boolean>(){
                                public Boolean f(Node n)
                                {
                                    return n.getNodeType() == Node.ELEMENT_NODE;
                                }
                            };
                        }
                        break;
                    case WILDCARD_NS:
                        throw new XPathException("fnAxisStep: node test not implemented yet: " + tokenValue.token);
                    case WILDCARD_NAME:
                        throw new XPathException("fnAxisStep: node test not implemented yet: " + tokenValue.token);
                    case SCHEMA_ELEMENT:
                        throw new XPathException("fnAxisStep: node test not implemented yet: " + tokenValue.token);
                    case SCHEMA_ATTRIBUTE:
                        throw new XPathException("fnAxisStep: node test not implemented yet: " + tokenValue.token);
                    case DOCUMENT:
                        f = new F<Node, Boolean>(){
                            public Boolean f(Node n)
                            {
                                int type = n.getNodeType();
                                if (type != Node.DOCUMENT_NODE && type != Node.DOCUMENT_FRAGMENT_NODE) {
                                    return false;
                                }
                                // With a name, the first element child is checked against
                                // it. With no such child the test fails.
                                if (tokenValue.value == null) {
                                    return true;
                                }
                                else {
                                    Node nn = n.getFirstChild();
                                    while (nn != null) {
                                        if (nn.getNodeType() == Node.ELEMENT_NODE) {
                                            return checkExpandedQName(nn);
                                        }
                                        nn = nn.getNextSibling();
                                    }
                                    return false;
                                }
                            }
                        };
                        break;
                    case ELEMENT:
                        f = new F<Node, Boolean>() {
                            public Boolean f(Node n)
                            {
                                if (n.getNodeType() != Node.ELEMENT_NODE) {
                                    return false;
                                }
                                if (tokenValue.value == null) {
                                    return true;
                                }
                                else {
                                    return checkExpandedQName(n);
                                }
                            }
                        };
                        break;
                    case ATTRIBUTE:
                        f = new F<Node, Boolean>(){
                            public Boolean f(Node n)
                            {
                                if (n.getNodeType() != Node.ATTRIBUTE_NODE) {
                                    return false;
                                }
                                if (tokenValue.value == null) {
                                    String name = n.getNodeName();
                                    return !"xmlns".equals(name) && !n.getNodeName().startsWith("xmlns:");
                                }
                                else {
                                    return checkExpandedQName(n);
                                }
                            }
                        };
                        break;
                    case PI:
                        f = new F<Node, Boolean>(){
                            public Boolean f(Node n)
                            {
                                if (tokenValue.value == null) {
                                    return n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE;
                                }
                                else {
                                    // A named processing-instruction test compares against the
                                    // node name prefixed with "?"; a target of "xml-stylesheet"
                                    // must therefore appear as "?xml-stylesheet".
                                    return n.getNodeName().equals("?" + tokenValue.value);
                                }
                            }
                        };
                        break;
                    case COMMENT:
                        f = new F<Node, Boolean>(){
                            public Boolean f(Node n)
                            {
                                return n.getNodeType() == Node.COMMENT_NODE;
                            }
                        };
                        break;
                    case TEXT:
                        f = new F<Node, Boolean>(){
                           public Boolean f(Node n)
                           {
                              final int type = n.getNodeType();

                              // Text nodes are dropped only when a root stylesheet is
                              // present, its stripSpace accepts the node, and the value is empty
                              // after trim(). All other text nodes match, as do CDATA section
                              // nodes.
                              if (type == Node.TEXT_NODE) {
                                 if (context.rootStylesheet != null &&
                                    context.rootStylesheet.
                                    stripSpace(context,
                                               n)
                                    &&
                                    n.getNodeValue()
                                       .trim().length() == 0) {
                                    return false;
                                 }
                                 return true;
                              }
                              else if (type == Node.CDATA_SECTION_NODE) {
                                 return true;
                              }
                              else {
                                 return false;
                              }
                           }
                        };
                        break;
                    case ANY:
                        f = new F<Node, Boolean>(){
                            public Boolean f(Node n)
                            {
                                int type = n.getNodeType();

                                // Attribute nodes never match this test. Whitespace-only text
                                // nodes are dropped under the same strip-space rule as the text
                                // test.
                                if (type == Node.ATTRIBUTE_NODE) {
                                    // ignore
                                    return false;
                                }
                                else if (type == Node.TEXT_NODE) {
                                    if (context.rootStylesheet != null &&
                                        context.rootStylesheet.
                                        stripSpace(context,
                                                   n)
                                        &&
                                        n.getNodeValue()
                                           .trim().length() == 0) {
                                        return false;
                                    }
                                    return true;
                                }
                                else {
                                    return true;
                                }
                            }
                        };
                        break;
                    default:
                        throw new XPathException("fnAxisStep: wrong node test: " + tokenValue.token);
                }

                // SELF and PARENT yield at most one node and are answered without an axis
                // iterator; PARENT of a node without parent returns null.
                switch (axis)
                {
                    case SELF:
                        return (f.f(node) ? node : null);
                    case PARENT:
                        node = node.getParentNode();
                        if (node == null) {
                            return node;
                        }
                        else {
                            return (f.f(node) ? node : null);
                        }
                }

                // Axis navigator
                Iterable<Node> resultNodes = new XPathAxis(axis, node);

                // Filtering of our kind test at the end.
                resultNodes = IterableFj.filter(resultNodes, f);

                // Other axes return the XPathAxis node sequence filtered by f, so the result is an
                // Iterable even when no node matches.
                return resultNodes;
            }
            catch (Exception e) {
                // Any exception from the tests or the axis walk is located at this node before it
                // leaves.
                throw XPathException.resolveException(this, e);
            }
        }

        /**
         * One line per node: class name, axis and the raw test token, with no children.
         */
        @Override
        public void toString(StringBuilder sb, String indent) {
            sb.append(indent);
            sb.append(getClass().getSimpleName());
            sb.append(": ");
            sb.append(axis);
            sb.append(" ");
            sb.append(tokenValue);
            sb.append("\n");
        }

        /**
         * Decides whether a node's name satisfies the name test, using the namespace URI and local
         * name fixed by the constructor.
         */
        private Boolean checkExpandedQName(Node arg)
        {
            // always handle qualified QNames (which includes prefix
            // determination)
            String name = arg.getNodeName();

            // With neither a resolved URI nor a resolver, the raw node name must equal the test
            // text exactly, prefix included.
            if (valueNsUri == null && nameSpaceResolver == null) {
                return name.equals(tokenValue.value);
            }
            else {
                // Otherwise the local names must match first; only then is the namespace compared.
                String localName = AXml.getLocalName(name);

                if (localName.equals(valueLocalName)) {

                    // An unprefixed attribute is in no namespace, so its URI is taken as ""
                    // whatever the node reports.
                    String uri;
                    // check attribute without prefix
                    if (arg.getNodeType() == Node.ATTRIBUTE_NODE
                        && name.equals(localName)) {
                        uri = "";
                    }
                    else {
                        uri = arg.getNamespaceURI();
                    }
                    // A prefixed node name without a namespace URI falls back to comparing full
                    // qualified names; otherwise the node's URI must equal the URI resolved for
                    // the test. Example: a node named p:item in the same namespace as the test
                    // name q:item matches, since only local name and URI are compared. A colon at
                    // position 0 does not count as a prefix.
                    if ((name.indexOf(':') > 0 && uri.equals(""))) {
                        // Prefixed name without namespace URI: compare the qualified name.
                        return name.equals(tokenValue.value);
                    }
                    else {
                        return uri.equals(valueNsUri);
                    }
                }
                else {
                    return false;
                }
            }
        }

        /**
         * After the change only element nodes can satisfy the self test, because the ELEMENT case
         * checks the node type before the name.
         */
        public void fixTemplateTest()
        {
            if (axis == XPathAxis.Axis.SELF && tokenValue.token == Token.NAMETEST) {
                // A name test on the self axis is handled like an element test.
                tokenValue = new TestInfo(Token.ELEMENT, tokenValue.value);
            }
        }
    }

    /**
     * Filters the result of arg1 by arg2: a numeric arg2 value selects by position and any other
     * value is converted by fnBoolean. Position is normally the item's index in arg1's result,
     * counted backwards on reverse axes; for a self-axis node test or a nested predicate, an
     * alternative position taken from sibling counts or from the inner predicate's alternative
     * result is used instead.
     */
    public static class XPathExprPredicate extends XPathExprBinary
    {

        public XPathExprPredicate(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg1)
        {
            super(errorInfo, ExprType.PREDICATE, parentExpr, arg1);
        }

        @Override
        @SuppressWarnings ("unchecked")
        public Object evalImpl(final XPathContext context)
        {
            // Ordinary evaluation; useAltResult is true only for the recursive call made by an
            // enclosing predicate.
            return getResult(context, false);
        }

        /**
         * Returns either the filtered arg1 result or, when useAltResult is set, the filtered
         * alternative result as a list, or null when there is none.
         */
        public Object getResult(final XPathContext context, final boolean useAltResult)
        {
            // Factory whose alternative position handling can be switched off.
            abstract class MyFFactory<A, B> implements FFactory<A, B>
            {
                /**
                 * Read by every function this factory creates; setting it to false before
                 * filtering makes them compare against plain positions.
                 */
                boolean activateAltPos;

                MyFFactory()
                {
                    activateAltPos = true;
                }
            }

            // arg1 is evaluated first; a null result ends with null before any alternative
            // position is computed.
            Object o1 = arg1.evalImpl(context);
            if (o1 == null) {
                return null;
            }

            // last stays -1 until known; position is the counter start, 0 for forward and size+1
            // for reverse steps; altPosition -1 means no alternative position applies.
            boolean isReverseStep = false;
            int last = -1, position = 0, altPosition = -1;
            Object altResult = null;

            // For a self-axis node test, the axis is switched to preceding-sibling to count
            // matching earlier siblings and then set back to SELF. altPosition is that count plus
            // one, the context node's rank among matching siblings. Example: two matching
            // preceding siblings give altPosition 3. If that evaluation is not an Iterable,
            // altPosition stays -1.
            if (arg1 instanceof XPathExprNodeTest) {
                XPathExprNodeTest xpent = (XPathExprNodeTest) arg1;
                if (xpent.getAxis().equals(XPathAxis.Axis.SELF)) {
                    xpent.setAxis(XPathAxis.Axis.PRECEDING_SIBLING);
                    altResult = xpent.eval(context);
                    if (altResult instanceof Iterable) {
                        int i = 1;
                        for (Iterator resIter = ((Iterable) altResult).iterator(); resIter.hasNext(); i++) {
                            resIter.next();
                        }
                        altPosition = i;
                    }
                    xpent.setAxis(XPathAxis.Axis.SELF);
                }
            }

            // For a nested predicate, its alternative result is fetched and, when Iterable,
            // replaces altResult; altPosition becomes its size plus one. Example: an inner
            // alternative result of 2 items gives altPosition 3.
            if (arg1 instanceof XPathExprPredicate) {
                XPathExprPredicate xpep = (XPathExprPredicate) arg1;
                Object altOtherPositionResult = xpep.getResult(context, true);
                if (altOtherPositionResult != null && altOtherPositionResult instanceof Iterable<?>) {
                    altResult = altOtherPositionResult;
                    altPosition = 1;
                    for (Object dontCare : (Iterable) altResult) {
                        altPosition++;
                    }
                }
            }

            if (o1 instanceof Iterable && arg1 instanceof XPathExprNodeTest) {
                // Special case. The arg1 is an axis step, possibly a reverse
                // step.
                XPathAxis.Axis axis = ((XPathExprNodeTest) arg1).getAxis();

                // Signal for F factory
                isReverseStep = axis.isReverseAxis();

                // The items are copied so last is known up front and a reverse axis can be walked
                // from its far end. Example: 4 items on a reverse axis are reversed and position
                // starts at 5, so the first item visited gets position 4 and the last gets 1.
                ArrayList<Object> list = new ArrayList<Object>();
                for (Object o2 : (Iterable) o1) {
                    list.add(o2);
                }
                last = list.size();
                if (isReverseStep) {
                    Collections.reverse(list);
                    position = list.size() + 1;
                }

                o1 = list;
            }

            // Shortcut for a literal [1] on a forward sequence: the first item is returned
            // directly without building a filter. It applies only to a Long literal, so 1.0 takes
            // the general path.
            if (!isReverseStep && o1 instanceof Iterable
                && arg2 instanceof XPathExprValue) {

                // Special case: the predicate [1] selects the first item.
                XPathExprValue value = (XPathExprValue) arg2;

                if (value.value instanceof Long) {
                    long l = (Long)value.value;

                    if (l == 1) {
                        return IterableFj.first((Iterable) o1);
                    }
                }
            }

            // Final copies for use in the anonymous classes.
            final Object o1Final = o1;
            final boolean isReverseStepFinal = isReverseStep;
            final int lastFinal = last;
            final int positionFinal = position;
            final int altPositionFinal = altPosition;

            // Each function from this factory starts from positionFinal and lastFinal, so separate
            // filtering passes begin in the same state.
            MyFFactory<Object, Boolean> filterFactory = new MyFFactory<Object, Boolean>() {

                @Override
                public F<Object, Boolean> newF()
                {
                    return new FWithPosition<Object, Boolean>()
                    {
                        int position = positionFinal;
                        int last = lastFinal;

                        Object o = o1Final;

                        /**
                         * Count the sequence objects (expensive operation).
                         */
                        public int count()
                        {
                            // For a self-axis node test, last is the number of matching siblings:
                            // one for the context node plus the preceding and following counts,
                            // each taken by switching the axis, which is reset to SELF afterwards.
                            // Otherwise it counts the non-null items of arg1's result, or 1 for a
                            // single item.
                            if (o == null) {
                                return 0;
                            }
                            else if (arg1 instanceof XPathExprNodeTest) {
                                XPathExprNodeTest xpent = (XPathExprNodeTest) arg1;
                                if (xpent.getAxis().equals(XPathAxis.Axis.SELF)) {
                                    int n = 1;

                                    n += getSiblingCount(xpent, XPathAxis.Axis.PRECEDING_SIBLING);
                                    n += getSiblingCount(xpent, XPathAxis.Axis.FOLLOWING_SIBLING);
                                    xpent.setAxis(XPathAxis.Axis.SELF);
                                    return n;
                                }
                            }

                            if (o instanceof Iterable) {
                                int n = 0;
                                for (Object arg : (Iterable) o) {
                                    if (arg == null) {
                                        continue;
                                    }
                                    n++;
                                }
                                return n;
                            }
                            else {
                                return 1;
                            }
                        }

                        // Sets the shared node test to the given axis and counts what it returns;
                        // the axis is left changed, so the caller resets it.
                        private int getSiblingCount(XPathExprNodeTest xpent, XPathAxis.Axis axis)
                        {
                            int n = 0;
                            xpent.setAxis(axis);
                            Object result = xpent.eval(context);
                            if (result instanceof Iterable) {
                                for (Iterator iterator = ((Iterable) result).iterator(); iterator.hasNext(); ) {
                                    iterator.next();
                                    n++;
                                }
                            }
                            return n;
                        }

                        // While the alternative position is active and known, every item reports
                        // that same position; otherwise the running counter.
                        public int getPosition()
                        {
                            if (activateAltPos && altPositionFinal != -1) {
                                return altPositionFinal;
                            }
                            return position;
                        }

                        // Computed on first request only, since counting may evaluate the node
                        // test again; -1 marks it as not yet known.
                        public int getLast()
                        {
                            if (last == -1) {
                                last = count();
                            }
                            return last;
                        }

                        public Boolean f(Object a)
                        {
                            // The counter moves before arg2 runs: upward on forward steps,
                            // downward on reverse steps.
                            if (!isReverseStepFinal) {
                                position++;
                            }
                            else {
                                position--; // Consider the first element, which is the one
                                            // with last position
                            }
                            XPathContext localContext = new XPathContext(context, a, this);
                            Object result = arg2.evalImpl(localContext);

                            // A numeric predicate value is compared with the position as a double,
                            // so a fractional value such as 2.5 never matches. While the
                            // alternative position is active it takes the running position's place
                            // in the comparison.
                            if (result instanceof Number) {
                                double matchedPosition = ((Number) result).doubleValue();
                                if (activateAltPos && altPositionFinal != -1) {
                                    return altPositionFinal == matchedPosition;
                                }
                                return position == matchedPosition;
                            }
                            else {
                                return XPathFunct.fnBoolean(result);
                            }
                        }
                    };
                }
            };

            // For the alternative result, alternative positions are switched off so items are
            // matched by their order in that result, and the kept items are collected into a list.
            if (useAltResult) {
                if (altResult instanceof Iterable) {
                    filterFactory.activateAltPos = false;
                    return IterableFj.filter((Iterable) altResult, filterFactory).toList();
                }
                else {
                    return null;
                }
            }
            else {
                // A sequence is filtered through the factory; a single item is tested once and
                // either returned or dropped.
                if (o1 instanceof Iterable) {
                    return IterableFj.filter((Iterable) o1, filterFactory);
                }
                else {
                    // Return the scalar result
                    if (filterFactory.newF().f(o1)) {
                        return o1;
                    }
                    else {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * Applies only numeric conversion to its operand; the number keeps its Long or Double type and
     * an empty operand gives null.
     */
    public static class XPathExprUnaryPlus extends XPathExprUnary
    {
        public XPathExprUnaryPlus(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg)
        {
            super(errorInfo, ExprType.UNARY_PLUS, parentExpr, arg);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            // keeps track of the type
            return evalNumericArgument(arg, context);
        }
    }

    /**
     * Adds numbers, a duration to a dateTime, or two durations; an empty operand on either side
     * gives null.
     */
    public static class XPathExprPlus extends XPathExprBinary
    {
        public XPathExprPlus(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg1)
        {
            super(errorInfo, ExprType.PLUS, parentExpr, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            // Both operands pass through assureAnyTypeArgumentOrNull; arg2 is not evaluated at all
            // when arg1 is empty.
            Object o1 = arg1.evalImpl(context);
            o1 = XPathFunct.assureAnyTypeArgumentOrNull(context, o1);
            if (o1 == null) {
                return null;
            }

            Object o2 = arg2.evalImpl(context);
            o2 = XPathFunct.assureAnyTypeArgumentOrNull(context, o2);
            if (o2 == null) {
                return null;
            }

            // Check for untyped expressions for the arguments
            if (o1 instanceof UntypedAtomic) {
                o1 = TypeConversion.toDoubleEx(((UntypedAtomic)o1).o);
            }
            if (o2 instanceof UntypedAtomic) {
                o2 = TypeConversion.toDoubleEx(((UntypedAtomic)o2).o);
            }

            // Handling of standard arithmetic
            if (o1 instanceof Number || o2 instanceof Number) {
                // The result is Double when either operand is a Double and Long otherwise.
                // Example: 2 + 3 gives Long 5, 2 + 0.5 gives Double 2.5. Long addition wraps
                // around on overflow, as in Java.
                if (o1 instanceof Double || o2 instanceof Double) {
                    return ((Number)o1).doubleValue() + ((Number)o2).doubleValue();
                }
                else {
                    return ((Number)o1).longValue() + ((Number)o2).longValue();
                }
            }

            if (o1 instanceof XsDateTime && o2 instanceof XsDuration) {
                return ((XsDateTime) o1).add((XsDuration)o2);
            }
            else if (o1 instanceof XsDuration && o2 instanceof XsDuration) {
                // Durations add component by component: months with months, milliseconds with
                // milliseconds. Example: one month plus 36 hours and two months plus 12 hours give
                // three months and 48 hours.
                XsDuration d1 = (XsDuration) o1, d2 = (XsDuration) o2;

                return XsDuration.fromMonthsMillis(d1.yearMonthToMonths() + d2.yearMonthToMonths(),
                    d1.dayTimeToMilliseconds() + d2.dayTimeToMilliseconds());
            }

            // Any other combination, such as two dateTimes, is rejected with both operand classes
            // in the message.
            throw new XPathException("numeric or date/duration arguments expected: "+o1.getClass()+", "+o2.getClass());
        }
    }

    public static class XPathExprUnaryMinus extends XPathExprUnary
    {
        public XPathExprUnaryMinus(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg)
        {
            super(errorInfo, ExprType.UNARY_MINUS, parentExpr, arg);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            Number n = evalNumericArgument(arg, context);
            if (n == null) {
                return null;
            }
            // The type is kept: a Double is negated as double, anything else as long. Negating
            // Long.MIN_VALUE yields Long.MIN_VALUE again, as in Java.
            if (n instanceof Double) {
                return - n.doubleValue();
            }
            else {
                // as integer
                return - n.longValue();
            }
        }
    }

    /**
     * Same operand handling as XPathExprPlus, with dateTime minus dateTime added.
     */
    public static class XPathExprMinus extends XPathExprBinary
    {
        public XPathExprMinus(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg1)
        {
            super(errorInfo, ExprType.MINUS, parentExpr, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            Object o1 = arg1.evalImpl(context);
            o1 = XPathFunct.assureAnyTypeArgumentOrNull(context, o1);
            if (o1 == null) {
                return null;
            }

            Object o2 = arg2.evalImpl(context);
            o2 = XPathFunct.assureAnyTypeArgumentOrNull(context, o2);
            if (o2 == null) {
                return null;
            }

            // Check for untyped expressions for the arguments
            if (o1 instanceof UntypedAtomic) {
                o1 = TypeConversion.toDoubleEx(((UntypedAtomic)o1).o);
            }
            if (o2 instanceof UntypedAtomic) {
                o2 = TypeConversion.toDoubleEx(((UntypedAtomic)o2).o);
            }

            // Handling of standard arithmetic
            if (o1 instanceof Number || o2 instanceof Number) {
                if (o1 instanceof Double || o2 instanceof Double) {
                    return ((Number)o1).doubleValue() - ((Number)o2).doubleValue();
                }
                else {
                    return ((Number)o1).longValue() - ((Number)o2).longValue();
                }
            }

            // Subtracting a duration adds its negation.
            if (o1 instanceof XsDateTime && o2 instanceof XsDuration) {
                return ((XsDateTime) o1).add(((XsDuration)o2).negative());
            }
            else if (o1 instanceof XsDateTime && o2 instanceof XsDateTime) {
                // The difference of two dateTimes is a pure day-time duration: zero months and the
                // millisecond gap. Example: two instants one day apart give 86400000 milliseconds.
                return XsDuration.fromMonthsMillis(0, ((XsDateTime) o1).toMilliseconds() - ((XsDateTime) o2).toMilliseconds()); 
            }
            else if (o1 instanceof XsDuration && o2 instanceof XsDuration) {
                // Component-wise difference; the result may have negative components.
                XsDuration d1 = (XsDuration) o1, d2 = (XsDuration) o2;

                return XsDuration.fromMonthsMillis(d1.yearMonthToMonths() - d2.yearMonthToMonths(),
                    d1.dayTimeToMilliseconds() - d2.dayTimeToMilliseconds());
            }

            throw new XPathException("numeric or date/duration arguments expected: "+o1.getClass()+", "+o2.getClass());
        }
    }

    public static class XPathExprMul extends XPathExprBinary
    {
        public XPathExprMul(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg1)
        {
            super(errorInfo, ExprType.MUL, parentExpr, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            Object o1 = arg1.evalImpl(context);
            o1 = XPathFunct.assureAnyTypeArgumentOrNull(context, o1);
            if (o1 == null) {
                return null;
            }

            Object o2 = arg2.evalImpl(context);
            o2 = XPathFunct.assureAnyTypeArgumentOrNull(context, o2);
            if (o2 == null) {
                return null;
            }

            // Check for untyped expressions for the arguments
            if (o1 instanceof UntypedAtomic) {
                o1 = TypeConversion.toDoubleEx(((UntypedAtomic)o1).o);
            }
            if (o2 instanceof UntypedAtomic) {
                o2 = TypeConversion.toDoubleEx(((UntypedAtomic)o2).o);
            }

            // Handling of special case for duration and a number
            if (o1 instanceof Number && o2 instanceof XsDuration) {
                // Swapping puts the duration first so number times duration and duration times
                // number share one branch.
                Object t = o1;
                o1 = o2;
                o2 = t;
            }
            if (o1 instanceof XsDuration && o2 instanceof Number) {
            	XsDuration d1 = (XsDuration) o1;
            	Number n2 = (Number) o2;
                // Each component is scaled and rounded with Math.round. Example: 14 months times
                // 1.5 gives 21 months; 1000 ms times 0.3333 gives 333 ms.
                return XsDuration.fromMonthsMillis(Math.round(d1.yearMonthToMonths() * n2.doubleValue()),
                    Math.round(d1.dayTimeToMilliseconds() * n2.doubleValue()));
            }

            // Handling of standard arithmetic
            if (o1 instanceof Number || o2 instanceof Number) {
                // Double when either operand is a Double, otherwise long multiplication, which
                // wraps on overflow.
                if (o1 instanceof Double || o2 instanceof Double) {
                    return ((Number)o1).doubleValue() * ((Number)o2).doubleValue();
                }

                return ((Number)o1).longValue() * ((Number)o2).longValue();
            }

            throw new XPathException("numeric or date/duration arguments expected: "+o1.getClass()+", "+o2.getClass());
        }
    }

    public static class XPathExprDiv extends XPathExprBinary
    {
        public XPathExprDiv(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg1)
        {
            super(errorInfo, ExprType.DIV, parentExpr, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            Object o1 = arg1.evalImpl(context);
            o1 = XPathFunct.assureAnyTypeArgumentOrNull(context, o1);
            if (o1 == null) {
                return null;
            }

            Object o2 = arg2.evalImpl(context);
            o2 = XPathFunct.assureAnyTypeArgumentOrNull(context, o2);
            if (o2 == null) {
                return null;
            }

            // Check for untyped expressions for the arguments
            if (o1 instanceof UntypedAtomic) {
                o1 = TypeConversion.toDoubleEx(((UntypedAtomic)o1).o);
            }
            if (o2 instanceof UntypedAtomic) {
                o2 = TypeConversion.toDoubleEx(((UntypedAtomic)o2).o);
            }

            // Both duration components are divided and rounded separately. Example: 10 months div
            // 4 gives 2.5, which rounds to 3 months.
            if (o1 instanceof XsDuration && o2 instanceof Number) {
            	XsDuration d1 = (XsDuration) o1;
            	Number n2 = (Number) o2;
                return XsDuration.fromMonthsMillis(Math.round(d1.yearMonthToMonths() / n2.doubleValue()),
                    Math.round(d1.dayTimeToMilliseconds() / n2.doubleValue()));
            }
            else if (o1 instanceof XsDuration && o2 instanceof XsDuration) {
                XsDuration d1 = (XsDuration) o1, d2 = (XsDuration) o2;

                long d1Months = d1.yearMonthToMonths(), d1Milliseconds = d1.dayTimeToMilliseconds(), d2Months = d2.yearMonthToMonths(), d2Milliseconds = d2.dayTimeToMilliseconds();
                // A duration with both a month part and a millisecond part is refused, as is a
                // pair where one side has only months and the other only milliseconds.
                if ((d1Months != 0 && d1Milliseconds != 0) || (d2Months != 0 && d2Milliseconds != 0)) {
				    throw new XPathException("either xs:yearMonthDuration or xs:dayTimeDuration allowed, no xs:duration");
                }
                if ((d1Months != 0 && d2Milliseconds != 0) || (d2Months != 0 && d1Milliseconds != 0)) {
				    throw new XPathException("cannot mix xs:yearMonthDuration and xs:dayTimeDuration");
                }
                // The ratio is taken on whichever component the divisor has. Example: 18 months
                // div 12 months gives 1.5. A divisor that is zero in both parts falls to the
                // millisecond branch and gives a double infinity or NaN.
                if (d2Months != 0) {
                    return (double)d1Months / d2Months;
                }
                else {
                    return (double)d1Milliseconds / d2Milliseconds;
                }
            }

            if (o1 instanceof Number && o2 instanceof Number) {
                double i = ((Number)o1).doubleValue();
                double j = ((Number)o2).doubleValue();

                // Always divided as doubles; an exact whole quotient comes back as Long. Example:
                // 6 div 3 gives Long 2, 7 div 2 gives Double 3.5, and 1 div 0 gives Double
                // infinity because its long cast does not equal it.
                double r = i / j;

                long rr = (long) r;
                if (r == rr) {
                    // integer
                    return rr;
                }
                return r;
            }

            throw new XPathException("numeric or date/duration arguments expected: "+o1.getClass()+", "+o2.getClass());
        }
    }

    public static class XPathExprIDiv extends XPathExprBinary
    {
        public XPathExprIDiv(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg1)
        {
            super(errorInfo, ExprType.IDIV, parentExpr, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            // Both operands get numeric conversion; either one empty yields null.
            Number n1 = evalNumericArgument(arg1, context);
            if (n1 == null) {
                return null;
            }

            Number n2 = evalNumericArgument(arg2, context);
            if (n2 == null) {
                return null;
            }

            // With a double operand the quotient is computed in double and truncated toward zero,
            // so 7.9 idiv 2 gives 3 and 10 idiv 2.5 gives 4.
            if (n1 instanceof Double || n2 instanceof Double) {
                if (n2.doubleValue() == 0) {
                    throw new XPathException("division by zero");
                }
                return (long) (n1.doubleValue() / n2.doubleValue());
            }
            // Two integers use Java long division, truncating toward zero, so -7 idiv 2 gives -3.
            // A zero long divisor raises ArithmeticException, which the enclosing eval converts.
            return n1.longValue() / n2.longValue();
        }
    }

    public static class XPathExprMod extends XPathExprBinary
    {
        public XPathExprMod(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg1)
        {
            super(errorInfo, ExprType.MOD, parentExpr, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            Number n1 = evalNumericArgument(arg1, context);
            if (n1 == null) {
                return null;
            }

            Number n2 = evalNumericArgument(arg2, context);
            if (n2 == null) {
                return null;
            }

            // Uses Java %, whose result takes the sign of the dividend: -7 mod 2 gives -1 and 7
            // mod -2 gives 1. A double zero divisor gives NaN; a long zero divisor raises
            // ArithmeticException.
            if (n1 instanceof Double || n2 instanceof Double) {
                return n1.doubleValue() % n2.doubleValue();
            }
            else {
                return n1.longValue() % n2.longValue();
            }
        }
    }

    /**
     * Short-circuits: arg2 runs only when arg1's boolean value is false. Each half is wrapped
     * separately so failures are located at this node.
     */
    public static class XPathExprOr extends XPathExprBinary
    {
        public XPathExprOr(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg1)
        {
            super(errorInfo, ExprType.OR, parentExpr, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            try {
                boolean result = XPathFunct.fnBoolean(arg1.evalImpl(context));
                if (result) {
                    return true;
                }
            }
            catch (Exception e) {
                throw XPathException.resolveException(this, e);
            }

            try {
                return XPathFunct.fnBoolean(arg2.evalImpl(context));
            }
            catch (Exception e) {
                throw XPathException.resolveException(this, e);
            }
        }
    }

    /**
     * Short-circuits: arg2 runs only when arg1's boolean value is true, with each half wrapped so
     * failures are located at this node.
     */
    public static class XPathExprAnd extends XPathExprBinary
    {
        public XPathExprAnd(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg1)
        {
            super(errorInfo, ExprType.AND, parentExpr, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            try {
                boolean result = XPathFunct.fnBoolean(arg1.evalImpl(context));
                if (!result) {
                    return false;
                }
            }
            catch (Exception e) {
                throw XPathException.resolveException(this, e);
            }

            try {
                return XPathFunct.fnBoolean(arg2.evalImpl(context));
            }
            catch (Exception e) {
                throw XPathException.resolveException(this, e);
            }
        }
    }

    public static class XPathExprValueComp extends XPathExprBinary
    {
        private Token token;

        public XPathExprValueComp(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg1, Token token)
        {
            super(errorInfo, ExprType.VALUE_COMP, parentExpr, arg1);
            this.token = token;
        }

        public Token getToken()
        {
            return token;
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            Object o1 = arg1.evalImpl(context);

            try {
                // Each side must hold at most one item, checked by fnZeroOrOne, and is atomized by
                // fnDataItem; failures there are located at this node.
                o1 = XPathFunct.fnZeroOrOne(o1);
                o1 = XPathFunct.fnDataItem(context, o1);
            }
            catch (Exception e) {
                throw XPathException.resolveException(this, e);
            }
            // An empty operand makes the whole comparison empty (null) rather than false, and the
            // second operand is then not evaluated.
            if (XPathFunct.isComparisonObjectNull(o1)) {
                return null;
            }

            Object o2 = arg2.evalImpl(context);
            try {
                o2 = XPathFunct.fnZeroOrOne(o2);
                o2 = XPathFunct.fnDataItem(context, o2);
            }
            catch (Exception e) {
                throw XPathException.resolveException(this, e);
            }

            if (XPathFunct.isComparisonObjectNull(o2)) {
                return null;
            }

            try {
                return XPathFunct.opCompare(token, o1, o2);
            }
            catch (Exception e) {
                throw XPathException.resolveException(this, e);
            }
        }
    }

    public static class XPathExprGeneralComp extends XPathExprBinary
    {
        private Token token;

        public XPathExprGeneralComp(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg1, Token token)
        {
            super(errorInfo, ExprType.GEN_COMP, parentExpr, arg1);
            this.token = token;
        }

        public Token getToken()
        {
            return token;
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            Object o1 = this.arg1.evalImpl(context);

            // Operands are atomized with fnData; an empty side makes the result false, not empty.
            o1 = XPathFunct.fnData(context, o1);
            if (XPathFunct.isComparisonObjectNull(o1)) {
                return false;
            }

            Object o2 = this.arg2.evalImpl(context);
            o2 = XPathFunct.fnData(context, o2);
            if (XPathFunct.isComparisonObjectNull(o2)) {
                return false;
            }

            try {
                // Existential comparison: true as soon as any pair of items satisfies the
                // operator, with pairs flagged by the null check skipped. Example: (1, 2) = (2, 3)
                // is true on the pair 2 and 2.
                if (o1 instanceof Iterable) {
                    if (o2 instanceof Iterable) {
                        // do a cartesian product test
                        for (Object arg1 : (Iterable) o1) {
                            for (Object arg2 : (Iterable) o2) {

                                if (XPathFunct.isAnyComparisonObjectNull(arg1, arg2)) {
                                    // try the next
                                    continue;
                                }
                                if (XPathFunct.opCompare(token, arg1, arg2)) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                    else {
                        // test arg1 elements with o2
                        for (Object arg1 : (Iterable) o1) {
                            if (XPathFunct.isAnyComparisonObjectNull(arg1, o2)) {
                                // try the next
                                continue;
                            }
                            if (XPathFunct.opCompare(token, arg1, o2)) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
                else if (o2 instanceof Iterable) {

                    for (Object arg2 : (Iterable) o2) {
                        if (XPathFunct.isAnyComparisonObjectNull(o1, arg2)) {
                            // try the next
                            continue;
                        }
                        if (XPathFunct.opCompare(token, o1, arg2)) {
                            return true;
                        }
                    }
                    return false;
                }
                else {
                    return XPathFunct.opCompare(token, o1, o2);
                }
            }
            catch (Exception e) {
                throw XPathException.resolveException(this, e);
            }
        }
    }

    public static class XPathExprUnion extends XPathExprBinary
    {
        public XPathExprUnion(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg1)
        {
            super(errorInfo, ExprType.UNION, parentExpr, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            // Both operands are always evaluated; combining them is left to opUnion.
            Object o1 = arg1.evalImpl(context);
            Object o2 = arg2.evalImpl(context);
            return XPathFunct.opUnion(o1, o2);
        }
    }

    public static class XPathExprIntersect extends XPathExprBinary
    {
        public XPathExprIntersect(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg1)
        {
            super(errorInfo, ExprType.INTERSECT, parentExpr, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            // Both operands are always evaluated; opIntersect forms the common part.
            Object o1 = arg1.evalImpl(context);
            Object o2 = arg2.evalImpl(context);
            return XPathFunct.opIntersect(o1, o2);
        }
    }

    public static class XPathExprExcept extends XPathExprBinary
    {
        public XPathExprExcept(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg1)
        {
            super(errorInfo, ExprType.EXCEPT, parentExpr, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            // Both operands are always evaluated; opExcept removes the second from the first.
            Object o1 = arg1.evalImpl(context);
            Object o2 = arg2.evalImpl(context);
            return XPathFunct.opExcept(o1, o2);
        }
    }

    /**
     * A literal whose fixed value is returned for any context.
     */
    public static class XPathExprValue extends XPathExpr
    {
        /**
         * Read directly by XPathExprPredicate to detect a literal [1].
         */
        Object value;

        public XPathExprValue(XPathErrorInfo errorInfo, XPathExpr parentExpr, Object value)
        {
            super(errorInfo, ExprType.VALUE, parentExpr);
            this.value = value;
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            return value;
        }

        @Override
        public void toString(StringBuilder sb, String indent) {
            sb.append(indent);
            sb.append(value);
            sb.append("\n");
        }
    }

    /**
     * Expression for parenthesized expression.
     */
    public static class XPathExprParenthesized extends XPathExprUnary
    {
        /**
         * Evaluates to its inner expression unchanged, keeping the parenthesized node and its
         * error position in the tree.
         */
        public XPathExprParenthesized(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr expr)
        {
            super(errorInfo, ExprType.VALUE, parentExpr, expr);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            return arg.evalImpl(context);
        }
    }

    /**
     * Refers to a variable declaration node; values are looked up in the context with that node as
     * the key.
     */
    public static class XPathExprVarRef extends XPathExpr
    {
        String name;
        XPathExpr referencedExpr;

        public XPathExprVarRef(XPathExpr parentExpr, String name, XPathExpr referencedExpr)
        {
            super(null, ExprType.VAR_REF, parentExpr);
            this.name = name;
            this.referencedExpr = referencedExpr;
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            Object o;

            // A value the context already holds for the declaration is used as it is.
            if (context.containsVariable(referencedExpr)) {
                o = context.getVariable(referencedExpr);
            }
            else {
                // Evaluate the declaration in the root context first.
                XPathContext rootContext = context.getRootContext();
                // Otherwise the declaration is evaluated against the root context; the value it
                // returns is ignored and the variable is read back from that root context
                // afterwards.
                referencedExpr.evalImpl(rootContext);
                o = rootContext.getVariable(referencedExpr);
            }

            return o;
        }

        @Override
        public void toString(StringBuilder sb, String indent) {
            sb.append(indent);
            sb.append(getClass().getSimpleName());
            sb.append(" ");
            sb.append(name);
            sb.append("\n");
        }
    }

    /**
     * Names a variable; construction also registers the node in the parent's variable map, so
     * getVariable finds it by name from within the parent's subtree.
     */
    public static class XPathExprVar extends XPathExpr
    {
        String name;

        public XPathExprVar(XPathErrorInfo errorInfo, XPathExpr parentExpr, String name)
        {
            super(errorInfo, ExprType.VAR, parentExpr);
            this.name = name;
            if (parentExpr != null) {
                parentExpr.putVariable(name, this);
            }
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            // The value is looked up in the context by name.
            return context.getVariable(name);
        }

        @Override
        public void toString(StringBuilder sb, String indent) {
            sb.append(indent);
            sb.append(getClass().getSimpleName());
            sb.append(" ");
            sb.append(name);
            sb.append("\n");
        }
    }

    public static class XPathExprFunction extends XPathExprNary
    {
        /**
         * s is the text printed by toString; f is the function called with this node, the context
         * and the evaluated arguments.
         */
        String s;
        XPathFunction f;

        public XPathExprFunction(XPathErrorInfo errorInfo, XPathExpr parentExpr, String s, XPathFunction f)
        {
            super(errorInfo, ExprType.FUNCTION, parentExpr);
            this.s = s;
            this.f = f;
            // A null function is rejected while the node is built rather than at evaluation.
            if (f == null) {
                throw new NullPointerException("function is null");
            }
        }

        public XPathExprFunction(XPathErrorInfo errorInfo, XPathExpr parentExpr, String s, XPathFunction f, ArrayList<XPathExpr> args)
        {
            super(errorInfo, ExprType.FUNCTION, parentExpr, args);
            this.s = s;
            this.f = f;
            if (f == null) {
                throw new NullPointerException("function is null");
            }
        }

        public XPathFunction getF()
        {
            return f;
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            // evaluate the args...

            Object[] evaluatedArgs = new Object[args.size()];
            // All arguments are evaluated eagerly, in list order and against the caller's context,
            // before the function runs; errors there are not wrapped here, while errors thrown by
            // the function are located at this node.
            for (int i=0; i<args.size(); i++) {

                evaluatedArgs[i] = args.get(i).evalImpl(context);
            }

            try {
                return f.f(this, context, evaluatedArgs);
            }
            catch (Exception e) {
                throw XPathException.resolveException(this, e);
            }
        }

        /**
         * Unlike the other dumps, each argument prints just two spaces deeper.
         */
        @Override
        public void toString(StringBuilder sb, String indent) {
            sb.append(indent);
            sb.append(getClass().getSimpleName());
            sb.append(": ");
            sb.append(s);
            sb.append(" (\n");
            for (XPathExpr arg : args) {
                arg.toString(sb, indent +"  ");
            }
            sb.append(indent);
            sb.append(")\n");
        }
    }

    public static class XPathExprContext extends XPathExpr
    {
        public XPathExprContext(XPathErrorInfo errorInfo, XPathExpr parentExpr)
        {
            super(errorInfo, ExprType.CONTEXT, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            // Evaluates to the current context item, which may be null.
            return context.value;
        }

        @Override
        public void toString(StringBuilder sb, String indent) {
            sb.append(indent);
            sb.append("context");
            sb.append("\n");
        }
    }

    public static class XPathExprIf extends XPathExprNary
    {
        public XPathExprIf(XPathErrorInfo errorInfo, XPathExpr parentExpr)
        {
            super(errorInfo, ExprType.IF, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            try {
                // args holds condition, then-branch and else-branch in that order; only the chosen
                // branch is evaluated.
                boolean result = XPathFunct.fnBoolean(args.get(0).evalImpl(context));

                if (result) {
                    return args.get(1).evalImpl(context);
                }
                else {
                    return args.get(2).evalImpl(context);
                }
            }
            catch (Exception e) {
                throw XPathException.resolveException(this, e);
            }
        }
    }

    public static class XPathExprFor extends XPathExprNary
    {
        public XPathExprFor(XPathErrorInfo errorInfo, XPathExpr parentExpr)
        {
            super(errorInfo, ExprType.FOR, parentExpr);
        }

        @Override
        public Object evalImpl(final XPathContext context)
        {
            // args holds the range variable, the input sequence and the return expression. An
            // empty input yields null without binding anything.
            Object arg2 = args.get(1).evalImpl(context);
            if (arg2 == null) {
                return null;
            }

            final XPathExprVar arg1 = (XPathExprVar) args.get(0);
            final XPathExpr arg3 = args.get(2);

            // One child context, keeping the current context item and no position source, is
            // shared by all iterations; each item rebinds the variable in it before the return
            // expression runs.
            final XPathContext localContext = new XPathContext(context, context.value, null);

            F<Object, Object> map = new F<Object, Object>() {

                @Override
                public Object f(Object a)
                {
                    localContext.setVariable(arg1, a);
                    return arg3.evalImpl(localContext);
                }
            };

            // Per-item results are flattened into one sequence; a single input item gives the
            // return expression's result as is.
            if (arg2 instanceof Iterable) {
                return IterableFj.flatten(IterableFj.map((Iterable) arg2, map));
            }
            else {
                return map.f(arg2);
            }
        }
    }

    public static class XPathExprSome extends XPathExprNary
    {
        public XPathExprSome(XPathErrorInfo errorInfo, XPathExpr parentExpr)
        {
            super(errorInfo, ExprType.SOME, parentExpr);
        }

        @Override
        public Object evalImpl(final XPathContext context)
        {
            // Same argument layout as the for node; it stops at the first item whose test is true,
            // and an empty Iterable input gives false.
            final XPathExprVar arg1 = (XPathExprVar) args.get(0);
            final Object arg2 = args.get(1).evalImpl(context);
            final XPathExpr arg3 = args.get(2);

            final XPathContext localContext = new XPathContext(context, context.value, null);

            F<Object, Object> map = new F<Object, Object>() {

                @Override
                public Object f(Object a)
                {
                    localContext.setVariable(arg1, a);
                    return arg3.evalImpl(localContext);
                }
            };

            // A non-Iterable input, including null, is bound and tested once as a single item.
            if (arg2 instanceof Iterable) {
                for (Object a : (Iterable) arg2) {
                    if (XPathFunct.fnBoolean(map.f(a))) {
                        return true;
                    }
                }
                return false;
            }
            else {
                return XPathFunct.fnBoolean(map.f(arg2));
            }
        }
    }

    public static class XPathExprEvery extends XPathExprNary
    {
        public XPathExprEvery(XPathErrorInfo errorInfo, XPathExpr parentExpr)
        {
            super(errorInfo, ExprType.EVERY, parentExpr);
        }

        @Override
        public Object evalImpl(final XPathContext context)
        {
            // Same argument layout as the for node; it stops at the first item whose test is
            // false, and an empty Iterable input gives true.
            final XPathExprVar arg1 = (XPathExprVar) args.get(0);
            final Object arg2 = args.get(1).evalImpl(context);
            final XPathExpr arg3 = args.get(2);

            final XPathContext localContext = new XPathContext(context, context.value, null);

            F<Object, Object> map = new F<Object, Object>() {

                @Override
                public Object f(Object a)
                {
                    localContext.setVariable(arg1, a);
                    return arg3.evalImpl(localContext);
                }
            };

            if (arg2 instanceof Iterable) {
                for (Object a : (Iterable) arg2) {
                    if (! XPathFunct.fnBoolean(map.f(a))) {
                        return false;
                    }
                }
                return true;
            }
            else {
                return XPathFunct.fnBoolean(map.f(arg2));
            }
        }
    }

    public static class XPathExprTo extends XPathExprBinary
    {
        public XPathExprTo(XPathErrorInfo errorInfo, XPathExpr parentExpr, XPathExpr arg1)
        {
            super(errorInfo, ExprType.TO, parentExpr, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            // Both bounds must convert to Long; either one empty yields null.
            Long n1 = evalLongArgument(arg1, context);
            if (n1 == null) {
                return null;
            }

            Long n2 = evalLongArgument(arg2, context);
            if (n2 == null) {
                return null;
            }

            // Returns a range that produces its numbers during iteration rather than a filled
            // list. Example: 2 to 4 yields 2, 3 and 4; 5 to 3 yields nothing.
            return new SequenceIterable(n1.longValue(), n2.longValue());
        }

        /**
         * Each iterator() call starts a fresh iterator, so the range can be traversed repeatedly.
         */
        private static class SequenceIterable implements Iterable {

            long from;
            long to;

            public SequenceIterable(long from, long to)
            {
                this.from = from;
                this.to = to;
            }

            public Iterator iterator()
            {
                return new SequenceIterator(from, to);
            }
        }

        private static class SequenceIterator implements Iterator
        {
            long current;
            long to;

            public SequenceIterator(long from, long to)
            {
                super();
                this.current = from;
                this.to = to;
            }

            /**
             * The upper bound is inclusive.
             */
            public boolean hasNext()
            {
                return current <= to;
            }

            public Object next()
            {
                long result = current;
                current++;
                return result;
            }

            public void remove()
            {
                throw new UnsupportedOperationException("remove not supported");
            }
        }
    }

    /**
     * N-ary node whose subclasses may absorb neighbouring expressions; both hooks decline by
     * default.
     */
    public static abstract class XPathGenerator extends XPathExprNary
    {
        public XPathGenerator(XPathErrorInfo errorInfo, int exprType, XPathExpr parentExpr, ArrayList<XPathExpr> args) {
            super(errorInfo, exprType, parentExpr, args);
        }

        /**
         * Whether this generator takes over the evaluation of the given expression.
         */
        public boolean incorporatePrevious(XPathExpr expr)
        {
            return false;
        }
        
        public boolean incorporateNext(XPathExpr expr)
        {
            return false;
        }
    }

    public static class XPathJavaInvocation extends XPathExprNary
    {
        XPathJavaInvoker invoker;

        public XPathJavaInvocation(XPathExpr parentExpr, String className, String methodName, ArrayList<XPathExpr> args)
        {
            super(null, ExprType.JAVA_INVOCATION, parentExpr, args);
            // The invoker is set up once from the class name, method name and argument count.
            invoker = new XPathJavaInvoker(className, methodName, args.size());
        }

        @Override
        public Object evalImpl(XPathContext context)
        {
            // Arguments are evaluated in order on each call and handed to the invoker; the null
            // error info given to the base constructor leaves no source position for errors.
            Object[] evalArgs = new Object[args.size()];
            for (int i=0; i<args.size(); i++) {
                evalArgs[i] = args.get(i).evalImpl(context);
            }
            return invoker.invoke(context, evalArgs);
        }
    }


    /**
     * Supplies a generator node for a name and its argument expressions.
     */
    public static interface XPathGeneratorFactory
    {
        XPathGenerator getGenerator(XPathExpr parent, String name, ArrayList<XPathExpr> args);
    }
}
