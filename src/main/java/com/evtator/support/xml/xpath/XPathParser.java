/*
 * Parses XPath 2.0 expression strings, and XSLT match patterns, into trees of XPathExpr nodes by
 * recursive descent over tokens from an XPathLexer. Each grammar rule has its own method. parse
 * and parseXslPattern create a fresh lexer, store it in a field, call the top rule and then
 * require the END token; every rule method reads that shared lexer, so none may run before one of
 * those entry points (or parseSequenceType) has set it. Looser-binding rules call tighter ones and
 * wrap their results as left-leaning nodes, and each method returns as soon as the peeked token is
 * not one it owns. A function call is looked up first in this parser's custom table, then in a
 * static table filled once at class load, and then handed to optional resolvers; a namespace
 * prefix is looked up in a static map before an optional instance resolver.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.xpath.XPathAxis.Axis;
import com.evtator.support.xml.xpath.XPathException.XPathErrorInfo;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprAnd;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprCast;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprCastable;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprContext;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprDiv;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprEvery;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprExcept;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprFor;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprFunction;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprGeneralComp;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprIDiv;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprIf;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprInstanceOf;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprIntersect;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprMinus;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprMod;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprMul;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprNodeTest;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprOr;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprParenthesized;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprPlus;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprPredicate;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprSequence;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprSome;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprStep;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprTo;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprTreat;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprUnaryMinus;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprUnaryPlus;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprUnion;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprValue;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprValueComp;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprVar;
import com.evtator.support.xml.xpath.XPathExpr.XPathGenerator;
import com.evtator.support.xml.xpath.XPathExpr.XPathGeneratorFactory;
import com.evtator.support.xml.xpath.XPathFunct.FnRoot;
import com.evtator.support.xml.xpath.XPathFunct.OpIsSameNode;
import com.evtator.support.xml.xpath.XPathFunct.OpNodeAfter;
import com.evtator.support.xml.xpath.XPathFunct.OpNodeBefore;
import com.evtator.support.xml.xpath.XPathFunct.XPathFunction;
import com.evtator.support.xml.xpath.XPathFunct.XPathFunctionKey;
import com.evtator.support.xml.xpath.XPathLexer.TestInfo;
import com.evtator.support.xml.xpath.XPathLexer.Token;
import com.evtator.support.xml.xpath.XPathType.XmlType;

import static com.evtator.support.xml.xpath.XPathLexer.Token.*;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

//
// XPathParser
//
public class XPathParser {

    //
    // FunctionResolver interface
    //
    public interface FunctionResolver {
        /**
         * Called from primaryExpr only for a function that neither the custom table nor the static
         * table holds. The lexer is passed as the error info, and a null return makes the parser
         * report the function as unknown.
         */
        public XPathExpr resolveFunction(XPathErrorInfo errorInfo, XPathExpr parentExpr, String functionName, ArrayList<XPathExpr> args);
    }

    //
    //
    private static HashMap<XPathFunctionKey, XPathFunction> staticFunctions = new HashMap<XPathFunctionKey, XPathFunction>();
    /**
     * Per-parser table that primaryExpr searches before the static one, so a function put here
     * under the same key shadows a standard function for this parser only.
     */
    private HashMap<XPathFunctionKey, XPathFunction> customFunctions = new HashMap<XPathFunctionKey, XPathFunction>();

    /** Cached functionsNames  - only for functionAvailable() */
    private static HashSet<String> functionNames = new HashSet<String>();
    /** Cached static namespacePrefix(es) to namespaceURI(s) (document, corpus) - only for getStaticNamespaceUri(...) */
    private static Map<String, String> staticNamespaces = new HashMap<>();

    //
    private XPathLexer lexer;
    /**
     * Fallback for unknown functions in any namespace. While it stays null, an unknown function
     * ends in an XPathException.
     */
    private FunctionResolver functionResolver;
    /**
     * Used instead of functionResolver, but only for functions whose namespace URI starts with
     * "script:". When it is set, such functions never reach functionResolver, even if this
     * resolver returns null.
     */
    private FunctionResolver scriptFunctionResolver = null;

    /** External NameSpace resolver */
    private NameSpaceResolver instanceNameSpace = null;

    /** Variables are only allowed if they are declared first */
    private boolean declaredVarsOnly;


    //
    // All static standard functions are listed here
    //
    static {
        // Runs once when the class loads. Each function is stored under every key its getKeys
        // returns, so a later registration under an equal key replaces the earlier entry in the
        // map.
        putStaticFunction(new XPathFunct.FnAbs());
        putStaticFunction(new XPathFunct.FnAdjustDateTimeToTimezone());
        putStaticFunction(new XPathFunct.FnAdjustDateToTimezone());
        putStaticFunction(new XPathFunct.FnAdjustTimeToTimezone());
        putStaticFunction(new XPathFunct.FnAvg());
        putStaticFunction(new XPathFunct.FnBaseURI());
        putStaticFunction(new XPathFunct.FnBoolean());
        putStaticFunction(new XPathFunct.FnCeiling());
        putStaticFunction(new XPathFunct.FnCodepointEqual());
        putStaticFunction(new XPathFunct.FnCodepointsToString());
        putStaticFunction(new XPathFunct.FnCollection());
        putStaticFunction(new XPathFunct.FnCompare());
        putStaticFunction(new XPathFunct.FnConcat());
        putStaticFunction(new XPathFunct.FnContains());
        putStaticFunction(new XPathFunct.FnCount());
        putStaticFunction(new XPathFunct.FnCurrentDate());
        putStaticFunction(new XPathFunct.FnCurrentDateTime());
        putStaticFunction(new XPathFunct.FnCurrentTime());
        putStaticFunction(new XPathFunct.FnData());
        putStaticFunction(new XPathFunct.FnDateTime());
        putStaticFunction(new XPathFunct.FnDayFromDate());
        putStaticFunction(new XPathFunct.FnDayFromDateTime());
        putStaticFunction(new XPathFunct.FnDaysFromDuration());
        putStaticFunction(new XPathFunct.FnDeepEqual());
        putStaticFunction(new XPathFunct.FnDefaultCollation());
        putStaticFunction(new XPathFunct.FnDistinctValues());
        putStaticFunction(new XPathFunct.FnDoc());
        putStaticFunction(new XPathFunct.FnDocAvailable());
        putStaticFunction(new XPathFunct.FnDocumentURI());
        putStaticFunction(new XPathFunct.FnElementWithId());
        putStaticFunction(new XPathFunct.FnEmpty());
        putStaticFunction(new XPathFunct.FnEncodeForRUI());
        putStaticFunction(new XPathFunct.FnEndsWith());
        putStaticFunction(new XPathFunct.FnError());
        putStaticFunction(new XPathFunct.FnEscapeHTML());
        putStaticFunction(new XPathFunct.FnExactlyOne());
        putStaticFunction(new XPathFunct.FnExists());
        putStaticFunction(new XPathFunct.FnFalse());
        putStaticFunction(new XPathFunct.FnFloor());
        putStaticFunction(new XslFunct.FnFunctionAvailable());
        putStaticFunction(new XPathFunct.FnHoursFromDateTime());
        putStaticFunction(new XPathFunct.FnHoursFromDuration());
        putStaticFunction(new XPathFunct.FnHoursFromTime());
        putStaticFunction(new XPathFunct.FnId());
        putStaticFunction(new XPathFunct.FnIdref());
        putStaticFunction(new XPathFunct.FnImplicitTimezone());
        putStaticFunction(new XPathFunct.FnIndexOf());
        putStaticFunction(new XPathFunct.FnInsertBefore());
        putStaticFunction(new XPathFunct.FnIRIToURI());
        putStaticFunction(new XPathFunct.FnLang());
        putStaticFunction(new XPathFunct.FnLast());
        putStaticFunction(new XPathFunct.FnLocalName());
        putStaticFunction(new XPathFunct.FnLowerCase());
        putStaticFunction(new XPathFunct.FnMatches());
        putStaticFunction(new XPathFunct.FnMax());
        putStaticFunction(new XPathFunct.FnMin());
        putStaticFunction(new XPathFunct.FnMinutesFromDateTime());
        putStaticFunction(new XPathFunct.FnMinutesFromDuration());
        putStaticFunction(new XPathFunct.FnMinutesFromTime());
        putStaticFunction(new XPathFunct.FnMonthFromDate());
        putStaticFunction(new XPathFunct.FnMonthFromDateTime());
        putStaticFunction(new XPathFunct.FnMonthsFromDuration());
        putStaticFunction(new XPathFunct.FnName());
        putStaticFunction(new XPathFunct.FnNamespaceURI());
        putStaticFunction(new XPathFunct.FnNilled());
        putStaticFunction(new XPathFunct.FnNodeName());
        putStaticFunction(new XPathFunct.FnNormalizeSpace());
        putStaticFunction(new XPathFunct.FnNormalizeUnicode());
        putStaticFunction(new XPathFunct.FnNot());
        putStaticFunction(new XPathFunct.FnNumber());
        putStaticFunction(new XPathFunct.FnOneOrMore());
        putStaticFunction(new XPathFunct.FnPosition());
        putStaticFunction(new XPathFunct.FnQName());
        putStaticFunction(new XPathFunct.FnRemove());
        putStaticFunction(new XPathFunct.FnReplace());
        putStaticFunction(new XPathFunct.FnResolveQName());
        putStaticFunction(new XPathFunct.FnResolveURI());
        putStaticFunction(new XPathFunct.FnReverse());
        putStaticFunction(new XPathFunct.FnRoot());
        putStaticFunction(new XPathFunct.FnRound());
        putStaticFunction(new XPathFunct.FnRoundHalfToEven());
        putStaticFunction(new XPathFunct.FnSecondsFromDateTime());
        putStaticFunction(new XPathFunct.FnSecondsFromDuration());
        putStaticFunction(new XPathFunct.FnSecondsFromTime());
        putStaticFunction(new XPathFunct.FnStartsWith());
        putStaticFunction(new XPathFunct.FnStaticBaseURI());
        putStaticFunction(new XPathFunct.FnString());
        putStaticFunction(new XPathFunct.FnStringJoin());
        putStaticFunction(new XPathFunct.FnStringLength());
        putStaticFunction(new XPathFunct.FnStringToCodepoints());
        putStaticFunction(new XPathFunct.FnSubsequence());
        putStaticFunction(new XPathFunct.FnSubstring());
        putStaticFunction(new XPathFunct.FnSubstringAfter());
        putStaticFunction(new XPathFunct.FnSubstringBefore());
        putStaticFunction(new XPathFunct.FnSum());
        putStaticFunction(new XPathFunct.FnTimezoneFromDate());
        putStaticFunction(new XPathFunct.FnTimezoneFromDateTime());
        putStaticFunction(new XPathFunct.FnTimezoneFromTime());
        putStaticFunction(new XPathFunct.FnTokenize());
        putStaticFunction(new XPathFunct.FnTrace());
        putStaticFunction(new XPathFunct.FnTranslate());
        putStaticFunction(new XPathFunct.FnTrue());
        putStaticFunction(new XPathFunct.FnUnordered());
        putStaticFunction(new XPathFunct.FnUpperCase());
        putStaticFunction(new XPathFunct.FnYearFromDate());
        putStaticFunction(new XPathFunct.FnYearFromDateTime());
        putStaticFunction(new XPathFunct.FnYearsFromDuration());
        putStaticFunction(new XPathFunct.FnZeroOrOne());

        // all XSL dafined constructors xs:string(.), etc.
        for (XmlType t : XmlType.values()) {
            // One constructor function per XmlType value, so a value added to that enum also
            // becomes callable as a constructor without touching this list.
            putStaticFunction(new XPathFunct.XsConstructor(t));
        }

        // XSL defined functions
        putStaticFunction(new XslFunct.FnCurrent());
        putStaticFunction(new XslFunct.FnCurrentGrouping());
        putStaticFunction(new XslFunct.FnCurrentGroupingKey());
        putStaticFunction(new XslFunct.FnFormatDate());
        putStaticFunction(new XslFunct.FnFormatDateTime());
        putStaticFunction(new XslFunct.FnFormatTime());
        putStaticFunction(new XslFunct.FnFormatNumber());
        putStaticFunction(new XslFunct.FnFunctionAvailable());
        putStaticFunction(new XslFunct.FnGenerateId());
        putStaticFunction(new XslFunct.FnRegexGroup());
        putStaticFunction(new XslFunct.FnUnparsedText());
        putStaticFunction(new XslFunct.FnUnparsedTextAvailable());

        // custom functions
        putStaticFunction(new XPathFunctCS.CsEqualValues());
        putStaticFunction(new XPathFunctCS.CsEscapeHtml());
        putStaticFunction(new XPathFunctCS.CsFormatNumber());
        putStaticFunction(new XPathFunctCS.CsLocalizedFormatNumber());
        putStaticFunction(new XPathFunctCS.CsFormatDate());
        putStaticFunction(new XPathFunctCS.CsLocalizedFormatDate());
        putStaticFunction(new XPathFunctCS.CsHash());
        putStaticFunction(new XPathFunctCS.CsEncodeBase64());
        putStaticFunction(new XPathFunctCS.CsDecodeBase64());
        putStaticFunction(new XPathFunctCS.CsEncodeBase64Url());
        putStaticFunction(new XPathFunctCS.CsParseDate());
        putStaticFunction(new XPathFunctCS.CsEvaluate());
        putStaticFunction(new XPathFunctCS.CsCurrentTimeMillis());
        putStaticFunction(new XPathFunctCS.CsNanoTime());
        putStaticFunction(new XPathFunctCS.CsMakeFilename());

        // all default namespaces
        putStaticNamespace("corpus", "http://www.evtator.com/xml/3.0.0/corpus");
        // These prefixes are checked in getInstanceNamespaceUri before any instance resolver is
        // asked, so an instance resolver cannot rebind them.
        putStaticNamespace("new-val", "http://www.evtator.com/xml/3.0.0/new-val");
        putStaticNamespace("new-fct", "http://www.evtator.com/xml/3.0.0/new-fct");
        putStaticNamespace("xe", "http://www.evtator.com/xml/3.0.0/xmleditor");
        putStaticNamespace("xlink", "http://www.w3.org/1999/xlink");
    }



    //
    // setFunctionResolver
    //
    public XPathParser setFunctionResolver(FunctionResolver functionResolver) {
        // Returns this so configuration calls can be chained. The resolver is read only while a
        // function call is parsed, so it must be set before parse to have any effect.
        this.functionResolver = functionResolver;
        return this;
    }

    //
    // setScriptFunctionResolver
    //
    public void setScriptFunctionResolver(FunctionResolver scriptFunctionResolver) {
        // Unlike the other setters, this one returns nothing and so cannot be chained.
        this.scriptFunctionResolver = scriptFunctionResolver;
    }

    //
    // setDeclaredVarsOnly
    //
    public XPathParser setDeclaredVarsOnly(boolean declaredVarsOnly) {
        // When true, a $name that finds no binding through parentExpr makes primaryExpr throw.
        // When false, the name becomes a variable with no scope, to be looked up later.
        this.declaredVarsOnly = declaredVarsOnly;
        return this;
    }

    //
    // getStaticNamespaceUri
    //
    public static String getStaticNamespaceUri(String namespacePrefix) {
        // Looks only at the static prefix table and returns null for any prefix not registered
        // there.
        return staticNamespaces.get(namespacePrefix);
    }

    //
    // setInstanceNamespaceResolver
    //
    public void setInstanceNamespaceResolver(NameSpaceResolver nsr) {
        // The resolver is also passed into every XPathExprNodeTest built after this call, so it
        // must be set before parse for those node tests to receive it.
        this.instanceNameSpace = nsr;
    }

    //
    // getInstanceNamespaceUri
    //
    public String getInstanceNamespaceUri(String namespacePrefix) {

        // Static prefixes take priority. The instance resolver is asked only when the static table
        // has no entry, and the result stays null if neither knows the prefix.
        String result = getStaticNamespaceUri(namespacePrefix);
        if (result == null) {
            if (instanceNameSpace != null) {
                result = instanceNameSpace.getNamespaceURI(namespacePrefix);
            }
        }
        return result;
    }

    //
    // putStaticNamespace
    //
    public static void putStaticNamespace(String namespacePrefix, String namespaceUri) {
        // Writes the shared static map. A new binding is seen by every parser in the process, and
        // it replaces any earlier URI for the same prefix.
        staticNamespaces.put(namespacePrefix, namespaceUri);
    }

    //
    // getStaticFunction
    //
    public static XPathFunction getStaticFunction(String namespaceURI, String localPart, int arity) {
        // A null or empty namespace stands for the standard XPath functions namespace, so an
        // unprefixed count(...) is looked up there.
        if ((namespaceURI==null) || (namespaceURI.length()==0)) {
            namespaceURI = "http://www.w3.org/2005/xpath-functions";
        }
        // The key carries the call's argument count as both its lowest and its highest arity. For
        // example, substring('abc', 2) builds a key with 2 and 2.
        return staticFunctions.get(new XPathFunctionKey(namespaceURI, localPart, arity, arity));
    }

    //
    // getStaticFunction
    //
    public static XPathFunction getStaticFunction(XPathFunctionKey key) {
        // Exact lookup by a prepared key. The empty-namespace default of the string overload is
        // not applied here.
        return staticFunctions.get(key);
    }

    //
    // putStaticFunction
    //
    public static void putStaticFunction(XPathFunction f) {
        // A function may return several keys. A null array and null entries are skipped, so such a
        // function is simply not registered under them.
        XPathFunctionKey[] keys = f.getKeys();
        if (keys!=null) {
            for (XPathFunctionKey key : keys) {
                if (key != null) {
                    staticFunctions.put(key, f);
                }
            }
        }
    }

    //
    // removeStaticFunction
    //
    public static void removeStaticFunction(XPathFunctionKey key) {
        // Removes only this key; any other keys of the same function stay registered.
        staticFunctions.remove(key);
    }

    //
    // getFunction
    //
    public XPathFunction getFunction(String namespaceURI, String localPart, int arity) {
        // Same empty-namespace default as getStaticFunction, applied before the custom table is
        // searched.
        if ((namespaceURI==null) || (namespaceURI.length()==0)) {
            namespaceURI = "http://www.w3.org/2005/xpath-functions";
        }
        // Searches only the per-instance table. primaryExpr calls getStaticFunction itself when
        // this returns null.
        return customFunctions.get(new XPathFunctionKey(namespaceURI, localPart, arity, arity));
    }

    //
    // getFunction
    //
    public XPathFunction getFunction(XPathFunctionKey key) {
        return customFunctions.get(key);
    }

    //
    // putFunction
    //
    public void putFunction(XPathFunction f) {

        // f.getKeys() must return a non-null array here. Each non-null key is stored in this
        // parser's table, and its local name goes into the shared static name set.
        for (XPathFunctionKey key : f.getKeys()) {
            if (key != null) {
                customFunctions.put(key, f);
                // The name set is static, so a name added by one parser is reported by
                // functionAvailable for every parser.
                functionNames.add(key.localPart);
            }
        }
    }

    //
    // removeFunction
    //
    public void removeFunction(XPathFunctionKey key) {
        customFunctions.remove(key);
        // The local name is dropped from the shared set whatever the key's arity, so
        // functionAvailable reports false for that name afterwards.
        functionNames.remove(key.localPart);
    }

    //
    // functionAvailable
    //
    public static boolean functionAvailable(String fN) {
        // Only names added through putFunction are in this set. Standard functions registered in
        // the static initializer are not, so functionAvailable("count") returns false unless some
        // parser has put a custom count.
        return functionNames.contains(fN);
    }

    //
    // parse
    //
    public XPathExpr parse(String s) {
        // With no enclosing expression, $variable references find no outer binding to resolve
        // against.
        return parse(null, s);
    }

    //
    // parse
    //
    public XPathExpr parse(XPathExpr parentExpr, String s) {
    	// Replaces the lexer of any earlier parse. One parser instance must therefore not parse
    	// two strings at the same time.
    	lexer = new XPathLexer(s);

        // Input whose first token is already END is rejected here instead of yielding an empty
        // sequence.
        XPathLexer.Token token = lexer.peekToken();
		if (token == XPathLexer.Token.END) {
			// error: end of expression => empty sequence
			throw new XPathException(lexer, "empty expression");
		}

        // statement -> expr
		XPathExpr expr = expr(parentExpr);

        // Once the top rule returns, any token left over means part of the input was not consumed.
        // For example, "1 2" stops after 1, and this check raises an error instead of ignoring the
        // rest.
        token = lexer.peekToken();
        if (token != XPathLexer.Token.END) {
            // close token not reached
            throw new XPathException(lexer, "unexpected token after end of expression: " + token + " '" + lexer.getToken() + "'");
        }
        return expr;
    }

    //
    // parseXslPattern
    //
    public XPathExpr parseXslPattern(String s) {
        // Parses a pattern with no enclosing expression.
        return parseXslPattern(null, s);
    }

    //
    // parseXslPattern
    //
    public XPathExpr parseXslPattern(XPathExpr parentExpr, String s) {
        // Same steps as parse, but the top rule is the XSLT pattern grammar. That grammar builds a
        // test that starts at the candidate node and checks upward through the parent and ancestor
        // axes.
        lexer = new XPathLexer(s);

        XPathLexer.Token token = lexer.peekToken();
        if (token == XPathLexer.Token.END) {
            // error: end of expression => empty sequence
            throw new XPathException(lexer, "empty expression");
        }

        // xslXslPattern
        XPathExpr expr = xslPattern(parentExpr);

        token = lexer.peekToken();
        if (token != XPathLexer.Token.END) {
            // close token not reached
            throw new XPathException(lexer, "unexpected token after end of expression: " + token + " '" + lexer.getToken() + "'");
        }
        return expr;
    }

    //
    // parseSequenceType
    //
    public SequenceType parseSequenceType(XPathExpr parentExpr, String s) {
        // Reads one sequence type with a new lexer and returns. No END check follows, so any
        // trailing tokens are left in the lexer.
        lexer = new XPathLexer(s);
        return sequenceTypeExpr(parentExpr);
    }

    //
    // expr: exprSingle ("," exprSingle)*
    //
    public XPathExpr expr(XPathExpr parentExpr) {
        // expr
        XPathExpr result = exprSingle(parentExpr);

        // Stays null for a single item, so a plain exprSingle result is returned without a
        // wrapper. Only the first comma creates the sequence node.
        XPathExprSequence sequence = null;
        while (lexer.peekToken() == COMMA) {
            lexer.getToken();
            if (sequence == null) {
                // create sequence
                sequence = new XPathExprSequence(lexer, parentExpr);
                // The item parsed before the first comma becomes the first argument, which keeps
                // the order: "1, 2, 3" gives a sequence holding 1, 2 and 3.
                sequence.addArgument(result);
                result = sequence;
            }
            // expr
            sequence.addArgument(exprSingle(parentExpr));
        }
        return result;
    }

    //
    // exprSingle: forExpr | someExpr | everyExpr | ifExpr | orExpr
    //
    public XPathExpr exprSingle(XPathExpr parentExpr) {
        // exprSingle
        switch (lexer.peekToken()) {
        // Each keyword branch consumes its own keyword. Any other token goes down the precedence
        // chain, starting at orExpr.
        case FOR: return forExpr(parentExpr);
        case SOME: return someExpr(parentExpr);
        case EVERY: return everyExpr(parentExpr);
        case IF: return ifExpr(parentExpr);
        default: return orExpr(parentExpr);
        }
    }

    //
    // forExpr: "for" "$" qName "in" exprSingle ("," "$" qName "in" exprSingle)* "return" exprSingle
    //
    public XPathExpr forExpr(XPathExpr parentExpr) {
        // "for"
        lexer.getToken();

        // Several bindings become nested for-nodes. "for $i in A, $j in B return R" yields for($i,
        // A, for($j, B, R)), and the outermost node is the one returned.
        XPathExprFor outer = new XPathExprFor(lexer, parentExpr);
        XPathExprFor expr = outer;
        while (true) {

            // "$" qName
            if (lexer.peekToken() != DOLLAR) {
                throw new XPathException(lexer, "variable expected");
            }

            lexer.getToken();
            lexer.qName();
            // The variable node is created with the current for-node as its parent, which ties the
            // name to that node.
            expr.addArgument(new XPathExprVar(lexer, expr, lexer.getToken()));

            // "in" exprSingle
            lexer.needToken(IN);
            // The binding sequence is parsed with the caller's parentExpr, not with the for-node.
            expr.addArgument(exprSingle(parentExpr));

            // ( "," exprSingle)*
            if (lexer.peekToken() != COMMA) {
                break;
            }
            lexer.getToken();

            // Each further binding gets its own for-node. It is created as a child of the current
            // one, added as that node's third argument, and parsing continues inside it.
            XPathExprFor inner = new XPathExprFor(lexer, expr);
            expr.addArgument(inner);
            expr = inner;
        }

        // "return" exprSingle
        lexer.needToken(RETURN);
        // The return clause is parsed with the innermost for-node as its parent. Variable lookups
        // inside it start there, so for "$i in (1, 2, 3), $j in (5, 6, 7) return concat($i, '-',
        // $j)" the search begins at the $j node.
        expr.addArgument(exprSingle(expr));
        return outer;
    }

    //
    // someExpr: "some" "$" qName "in" exprSingle ("," "$" qName "in" exprSingle)* "satisfies" exprSingle
    //
    public XPathExpr someExpr(XPathExpr parentExpr) {
        // "some"
        lexer.getToken();

        // Uses the same nesting scheme as forExpr, with satisfies in place of return.
        XPathExprSome outer = new XPathExprSome(lexer, parentExpr);
        XPathExprSome expr = outer;
        while (true) {

            // "$" qName
            if (lexer.peekToken() != DOLLAR) {
                throw new XPathException(lexer, "variable expected");
            }

            lexer.getToken();
            lexer.qName();
            expr.addArgument(new XPathExprVar(lexer, expr, lexer.getToken()));

            // "in" exprSingle
            lexer.needToken(IN);
            // As in forExpr, the range expression is parsed with the caller's parentExpr.
            expr.addArgument(exprSingle(parentExpr));

            // ( "," exprSingle)*
            if (lexer.peekToken() != COMMA) {
                break;
            }
            lexer.getToken();

            XPathExprSome inner = new XPathExprSome(lexer, expr);
            expr.addArgument(inner);
            expr = inner;
        }

        // "satisfies" exprSingle
        lexer.needToken(SATISFIES);
        // The test expression gets the innermost quantifier node as its parent, so lookups of its
        // variables start there.
        expr.addArgument(exprSingle(expr));
        return outer;
    }

    //
    // everyExpr: "every" "$" qName "in" exprSingle ("," "$" qName "in" exprSingle)* "satisfies" exprSingle
    //
    public XPathExpr everyExpr(XPathExpr parentExpr) {
        // "every"
        lexer.getToken();

        // Mirrors someExpr but builds every-nodes.
        XPathExprEvery outer = new XPathExprEvery(lexer, parentExpr);
        XPathExprEvery expr = outer;
        while (true) {

            // "$" qName
            if (lexer.peekToken() != DOLLAR) {
                throw new XPathException(lexer, "variable expected");
            }
            lexer.getToken();
            lexer.qName();
            expr.addArgument(new XPathExprVar(lexer, expr, lexer.getToken()));

            // "in" exprSingle
            lexer.needToken(IN);
            expr.addArgument(exprSingle(parentExpr));

            // ( "," exprSingle )*
            if (lexer.peekToken() != COMMA) {
                break;
            }
            lexer.getToken();

            XPathExprEvery inner = new XPathExprEvery(lexer, expr);
            expr.addArgument(inner);
            expr = inner;
        }

        // "satisfies" exprSingle
        lexer.needToken(SATISFIES);
        expr.addArgument(exprSingle(expr));
        return outer;
    }

    //
    // ifExpr: "if" "(" expr ")" "then" exprSingle "else" exprSingle
    //
    public XPathExpr ifExpr(XPathExpr parentExpr) {
        // "if"
        lexer.getToken();

        // Arguments are added in the order condition, then-branch, else-branch. The condition may
        // be a full comma expression; each branch is a single exprSingle.
        XPathExprIf expr = new XPathExprIf(lexer, parentExpr);

        // "(" expr ")"
        lexer.needToken(LP);
        expr.addArgument(expr(parentExpr));
        lexer.needToken(RP);

        // "then" exprSingle
        lexer.needToken(THEN);
        expr.addArgument(exprSingle(parentExpr));

        // "else" exprSingle
        lexer.needToken(ELSE);
        expr.addArgument(exprSingle(parentExpr));

        return expr;
    }

    //
    // orExpr: andExpr ( "or" andExpr )*
    //
    public XPathExpr orExpr(XPathExpr parentExpr) {
        // andExpr
        XPathExpr expr = andExpr(parentExpr);

        // ( "or" andExpr )*
        while (lexer.peekToken() == OR) {
            lexer.getToken();

            // Left-associative: "a or b or c" becomes or(or(a, b), c), with the result so far
            // taken as the first argument.
            expr = new XPathExprOr(lexer, parentExpr, expr);
            expr.addArgument(andExpr(parentExpr));
        }
        return expr;
    }

    //
    // andExpr: comparisonExpr ( "and" comparisonExpr )*
    //
    public XPathExpr andExpr(XPathExpr parentExpr) {
        // comparisonExpr
        XPathExpr expr = comparisonExpr(parentExpr);

        // ( "and" comparisonExpr )*
        while (lexer.peekToken() == AND) {
            lexer.getToken();

            // Built the same left-leaning way as orExpr. "and" binds tighter because orExpr calls
            // andExpr for each of its operands.
            expr = new XPathExprAnd(lexer, parentExpr, expr);
            expr.addArgument(comparisonExpr(parentExpr));
        }
        return expr;
    }

    //
    // comparisonExpr: rangeExpr
    //                 ( ( " eq" | " ne" | " lt" | " le" | " gt" | " ge" ) rangeExpr
    //                 | ( '=' | '!=' | '<' | '<=' | '>' | '>=' ) rangeExpr
    //                 | 'is' rangeExpr
    //                 | '<<' rangeExpr
    //                 | '>>' rangeExpr
    //                 )?
    public XPathExpr comparisonExpr(XPathExpr parentExpr) {
        // rangeExpr
        XPathExpr expr = rangeExpr(parentExpr);

        // ( ( " eq" | " ne" | " lt" | " le" | " gt" | " ge" ) rangeExpr
        Token token = lexer.peekToken();
        // At most one comparison is parsed. In "a = b = c" parsing stops after b, and the second =
        // travels back up to parse, which fails at its END check.
        switch (token) {
        case VC_EQUAL:
        case VC_NOT_EQUAL:
        case VC_LESS_THAN:
        case VC_LESS_OR_EQUAL:
        case VC_GREATER_OR_EQUAL:
        case VC_GREATER_THAN:
            // The operator token is kept, so one node class serves all six value comparisons.
            expr = new XPathExprValueComp(lexer, parentExpr, expr, token);
            break;

        // | ('=' | '!=' | '<' | '<=' | '>' | '>=' | like)  rangeExpr
        case GC_EQUAL:
        case GC_NOT_EQUAL:
        case GC_LESS_THAN:
        case GC_LESS_OR_EQUAL:
        case GC_GREATER_OR_EQUAL:
        case GC_GREATER_THAN:
        // LIKE is treated as a general comparison, alongside = and the other symbols.
        case LIKE:
            expr = new XPathExprGeneralComp(lexer, parentExpr, expr, token);
            break;

        // | 'is' rangeExpr
        case IS: {
            // 'is', '<<' and '>>' become plain function nodes around node-identity and
            // document-order operators. The left operand is added now; the right one is added
            // after the shared token skip below.
            XPathExpr funct = new XPathExprFunction(lexer, parentExpr, Token.IS.toString(), new OpIsSameNode());
            funct.addArgument(expr);
            expr = funct;
            break;
        }

        // | '<<' rangeExpr
        case BEFORE: {
            XPathExpr funct = new XPathExprFunction(lexer, parentExpr, Token.BEFORE.toString(), new OpNodeBefore());
            funct.addArgument(expr);
            expr = funct;
            break;
        }

        // | '>>' rangeExpr
        case AFTER: {
            XPathExpr funct = new XPathExprFunction(lexer, parentExpr, Token.AFTER.toString(), new OpNodeAfter());
            funct.addArgument(expr);
            expr = funct;
            break;
        }

        // No comparison operator follows, so the rangeExpr result is returned unchanged and
        // nothing is consumed.
        default:
            return expr;
        }

        // force skip token
        lexer.getToken();
        // Every wrapping branch above falls through to here, where the operator token is consumed
        // and the right operand becomes the second argument.
        expr.addArgument(rangeExpr(parentExpr));
        return expr;
    }

    //
    // rangeExpr: additiveExpr ( ' to ' additiveExpr )?
    //
    public XPathExpr rangeExpr(XPathExpr parentExpr) {
        // additiveExpr
        XPathExpr expr = additiveExpr(parentExpr);

        // ( 'to' additiveExpr )?
        if (lexer.peekToken() == TO) {
            lexer.getToken();
            // Only one 'to' is taken: "1 to 3" becomes to(1, 3), and a second 'to' is left for the
            // caller.
            expr = new XPathExprTo(lexer, parentExpr, expr);
            expr.addArgument(additiveExpr(parentExpr));
        }
        return expr;
    }

    //
    // additiveExpr: multiplicativeExpr ( ( '+' | '-' ) multiplicativeExpr )*
    //
    public XPathExpr additiveExpr(XPathExpr parentExpr) {
        // multiplicativeExpr
        XPathExpr expr = multiplicativeExpr(parentExpr);

        // ( ( '+' | '-' ) multiplicativeExpr )*
        while (true) {
            // Each pass wraps the current result first, then consumes the operator and adds the
            // right operand. So "1 - 2 + 3" becomes plus(minus(1, 2), 3).
            switch (lexer.peekToken()) {
            case PLUS: expr = new XPathExprPlus(lexer, parentExpr, expr); break;
            case MINUS: expr = new XPathExprMinus(lexer, parentExpr, expr); break;
            default: return expr;
            }

            lexer.getToken();
            expr.addArgument(multiplicativeExpr(parentExpr));
        }
    }

    //
    // multiplicativeExpr: unionExpr ( ( '*' | ' div ' | ' idiv ' | 'mod' ) unionExpr )*
    //
    public XPathExpr multiplicativeExpr(XPathExpr parentExpr) {
        // unionExpr
        XPathExpr expr = unionExpr(parentExpr);

        // ( ( '*' | ' div ' | ' idiv ' | 'mod' ) unionExpr )*
        while (true) {
            // Same scheme one level tighter. In "1 + 2 * 3", the 2 * 3 is built here before
            // additiveExpr adds it to 1.
            switch (lexer.peekToken()) {
            case MUL: expr = new XPathExprMul(lexer, parentExpr, expr); break;
            case DIV: expr = new XPathExprDiv(lexer, parentExpr, expr); break;
            case IDIV: expr = new XPathExprIDiv(lexer, parentExpr, expr); break;
            case MOD: expr = new XPathExprMod(lexer, parentExpr, expr); break;
            default: return expr;
            }

            lexer.getToken();
            expr.addArgument(unionExpr(parentExpr));
        }
    }

    //
    // unionExpr: intersectExceptExpr ( ('union' | '|') intersectExceptExpr )*
    //
    public XPathExpr unionExpr(XPathExpr parentExpr) {
        // intersectExceptExpr
        XPathExpr expr = intersectExceptExpr(parentExpr);

        // ( ('union' | '|') intersectExceptExpr )*
        while (true) {
            switch (lexer.peekToken()) {
            // The keyword "union" and the | symbol build the same node.
            case UNION: case PIPE:
                expr = new XPathExprUnion(lexer, parentExpr, expr);
                break;
            default: return expr;
            }

            // next token, it's either a union or an |
            lexer.getToken();
            expr.addArgument(intersectExceptExpr(parentExpr));
        }
    }

    //
    // intersectExceptExpr: instanceOfExpr ( ('intersect' | 'except') instanceOfExpr )*
    //
    public XPathExpr intersectExceptExpr(XPathExpr parentExpr) {
        // instanceOfExpr
        XPathExpr expr = instanceOfExpr(parentExpr);

        // ( ('intersect' | 'except') instanceOfExpr )*
        while (true) {
            Token token = lexer.peekToken();
            switch (token) {
            // intersect and except share one precedence level and associate to the left, so "a
            // except b intersect c" becomes intersect(except(a, b), c).
            case INTERSECT: expr = new XPathExprIntersect(lexer, parentExpr, expr); break;
            case EXCEPT: expr = new XPathExprExcept(lexer, parentExpr, expr); break;
            default: return expr;
            }

            lexer.getToken();
            expr.addArgument(instanceOfExpr(parentExpr));
        }
    }

    //
    // instanceOfExpr: treatExpr ( 'instance' 'of' sequenceType )?
    //
    public XPathExpr instanceOfExpr(XPathExpr parentExpr) {
        // treatExpr
        XPathExpr expr = treatExpr(parentExpr);

        // ( 'instance' 'of' sequenceType )?
        Token token = lexer.peekToken();
        if (token == INSTANCE) {
            lexer.getToken();
            lexer.needToken(OF);
            // The type comes from sequenceTypeExpr, so occurrence indicators such as element()*
            // are accepted after instance of.
            return new XPathExprInstanceOf(lexer, parentExpr, expr, sequenceTypeExpr(parentExpr));
        }

        return expr;
    }

    //
    // treatExpr: castableExpr ( 'treat' 'as' sequenceType )?
    //
    public XPathExpr treatExpr(XPathExpr parentExpr) {
        // castableExpr
        XPathExpr expr = castableExpr(parentExpr);

        // ( 'treat' 'as' sequenceType )?
        Token token = lexer.peekToken();
        if (token == TREAT) {
            lexer.getToken();
            lexer.needToken(AS);
            // treat as takes a full sequence type, the same as instance of.
            return new XPathExprTreat(lexer, parentExpr, expr, sequenceTypeExpr(parentExpr));
        }

        return expr;
    }

    //
    // castableExpr: castExpr ( 'castable' 'as' singleType )?
    //
    public XPathExpr castableExpr(XPathExpr parentExpr) {
        // castExpr
        XPathExpr expr = castExpr(parentExpr);

        // ( 'castable' 'as' singleType )
        Token token = lexer.peekToken();
        if (token == CASTABLE) {
            lexer.getToken();
            lexer.needToken(AS);
            // castable as and cast as take a single atomic type with at most a '?', unlike
            // instance of and treat as.
            return new XPathExprCastable(lexer, parentExpr, expr, singleTypeExpr(parentExpr));
        }

        return expr;
    }

    //
    // castExpr: unaryExpr ( 'cast' 'as' singleType )?
    //
    public XPathExpr castExpr(XPathExpr parentExpr) {
        // unaryExpr
        XPathExpr expr = unaryExpr(parentExpr);

        // ( 'cast' 'as' singleType )?
        Token token = lexer.peekToken();
        // Cast is the innermost of these type operators, applied directly to the unary expression.
        if (token == CAST) {
            lexer.getToken();
            lexer.needToken(AS);
            return new XPathExprCast(lexer, parentExpr, expr, singleTypeExpr(parentExpr));
        }
        return expr;
    }

    //
    // SequenceType
    //
    public static class SequenceType {
        /**
         * The kind test, name test or atomic type that each item must pass.
         */
        TestInfo testInfo;
        /**
         * One of SINGLETON, QUESTION, PLUS or MUL, as set by sequenceTypeExpr.
         */
        Token occurrence;

        public SequenceType(TestInfo testInfo, Token occurrence) {
            this.testInfo = testInfo;
            this.occurrence = occurrence;
        }

        @Override
        public String toString() {
            return testInfo + " " + occurrence;
        }
    }

    //
    // sequenceTypeExpr: ( 'empty-sequence' '(' ')' ) | ( itemType occurrenceIndicator? )
    //
    public SequenceType sequenceTypeExpr(XPathExpr parentExpr) {
        // The first token is kept because the occurrence step below checks whether it was
        // empty-sequence.
        Token token = lexer.peekToken();
        TestInfo testInfo;
        switch (token) {

        // empty-sequence(), item()
        case EMPTY_SEQUENCE:
        case ITEM:
            lexer.getToken();
            lexer.needToken(LP);
            lexer.needToken(RP);
            // For these two the token alone is the whole test; no name goes with it.
            testInfo = new TestInfo(token);
            break;

        // atomic type
        case QNAME: {
            String s = lexer.getToken();
            // The prefix is resolved through the parent chain, and only the XML Schema namespace
            // is accepted. For example, xs:integer passes when xs is bound to that namespace.
            String namespaceURI = XPathExpr.getNamespaceURI(parentExpr, s);
            if (!namespaceURI.equals("http://www.w3.org/2001/XMLSchema")) {
                throw new XPathException(lexer, "unknown atomic type: " + s + ", expected namespace: http://www.w3.org/2001/XMLSchema");
            }
            // The local part must name an XmlType; any other name is reported as an unknown atomic
            // type.
            String localPart = AXml.getLocalName(s);
            XmlType xmlType = XmlType.byName(localPart);
            if (xmlType == null) {
                throw new XPathException(lexer, "unknown atomic type: " + s);
            }
            testInfo = new TestInfo(Token.ATOMICTYPE, xmlType);
            break;
        }

        default:
            // Any other token must start a kind test such as element(...) or node(); kindTestExpr
            // throws when it does not.
            testInfo = kindTestExpr();
            break;
        }

        // occurrence indicator: '?' | '*' | '+'
        Token occurrence = Token.SINGLETON;
        // When no indicator follows, the occurrence stays SINGLETON, meaning exactly one item.
        if (token != EMPTY_SEQUENCE) {
            token = lexer.peekToken();
            switch (token) {
            case PLUS: case MUL: case QUESTION:
                occurrence = token;
                lexer.getToken();
                break;

            default:
                break;
            }
        } else {
            // empty-sequence() takes no indicator and is recorded as QUESTION.
            occurrence = Token.QUESTION;
        }
        return new SequenceType(testInfo, occurrence);
    }

    //
    // SingleType
    //
    public static class SingleType {
        XmlType xmlType;
        Token occurrence;

        public SingleType(XmlType xmlType, Token occurrence) {
            this.xmlType = xmlType;
            this.occurrence = occurrence;
        }
    }

    //
    // singleTypeExpr: atomicType '?'?
    //
    public SingleType singleTypeExpr(XPathExpr parentExpr) {
        // Unlike sequenceTypeExpr, only a QName is accepted here, so kind tests such as element()
        // throw.
        Token token = lexer.peekToken();
        if (token != QNAME) {
            throw new XPathException(lexer, "AtomicType expected");
        }
        String s = lexer.getToken();
        String namespaceURI = XPathExpr.getNamespaceURI(parentExpr, s);
        if (!namespaceURI.equals("http://www.w3.org/2001/XMLSchema")) {
            throw new XPathException(lexer, "unknown atomic type: " + s + ", expected namespace: http://www.w3.org/2001/XMLSchema");
        }
        String localPart = AXml.getLocalName(s);
        XmlType xmlType = XmlType.byName(localPart);
        if (xmlType == null) {
            throw new XPathException(lexer, "unknown atomic type: " + s);
        }

        // '?'
        Token occurrence = Token.SINGLETON;
        token = lexer.peekToken();
        // Only '?' is consumed. Any other following token is left in the lexer for the caller.
        if (token == QUESTION) {
            occurrence = token;
            lexer.getToken();
        }
        return new SingleType(xmlType, occurrence);
    }

    //
    // unaryExpr: ( '-' | '+' )* - not fully implemented
    //
    public XPathExpr unaryExpr(XPathExpr parentExpr) {
        // ( '-' | '+' )*
        switch (lexer.peekToken()) {
        // The sign node wraps the path expression that follows. For example, "-()" wraps the empty
        // sequence.
        case PLUS: lexer.getToken(); return new XPathExprUnaryPlus(lexer, parentExpr, valueExpr(parentExpr));
        case MINUS: lexer.getToken(); return new XPathExprUnaryMinus(lexer, parentExpr, valueExpr(parentExpr));
        default: break;
        }
        return valueExpr(parentExpr);
    }

    //
    // valueExpr: pathExpr
    //
    public XPathExpr valueExpr(XPathExpr parentExpr) {
        // pathExpr
        return pathExpr(parentExpr);
    }

    //
    // pathExpr: ( "/" relativePathExpr? )
    //           | ( "//" relativePathExpr )
    //           | relativePathExpr
    //
    public XPathExpr pathExpr(XPathExpr parentExpr) {
        // Starts as null, so the first stepExpr call, given no previous step, returns its step
        // without joining it to anything.
        XPathExpr expr = null;

        switch (lexer.peekToken()) {
        case SLASH: {
            // "/" relativePathExpr?
            lexer.getToken();
            // A leading / starts from the document root. The previous expression is still null
            // here, so the step holds only the call to the root function.
            expr = new XPathExprStep(lexer, parentExpr, expr
                    , new XPathExprFunction(lexer, parentExpr, FnRoot.class.getSimpleName(), new FnRoot()));
            XPathExpr expr2 = stepExpr(parentExpr, expr);
            // A lone "/" has no step after it. stepExpr then returns null, and the root step alone
            // is the result.
            if (expr2 == null) {
                // only the document root
                return expr;
            }
            expr = expr2;
            break;
        }
        case DOUBLE_SLASH: {
            // "//" relativePathExpr
            lexer.getToken();
            // // expands to the root, then descendant-or-self::node(), then the following step. So
            // //item becomes root/descendant-or-self::node()/item, which stepExpr may then fold
            // together.
            expr = new XPathExprStep(lexer, parentExpr, expr
                    , new XPathExprFunction(lexer, parentExpr, FnRoot.class.getSimpleName(), new FnRoot()));
            expr = new XPathExprStep(lexer, parentExpr, expr
                    , new XPathExprNodeTest(lexer, parentExpr, Axis.DESCENDANT_OR_SELF, new TestInfo(Token.ANY), instanceNameSpace));
            expr = stepExpr(parentExpr, expr);
            break;
        }
        default: {
            // relativePathExpr
            expr = stepExpr(parentExpr, expr);
            // A lone step on a reverse axis yields the nearest node first; as a path it must
            // still give its nodes in document order.
            if (expr instanceof XPathExprNodeTest && ((XPathExprNodeTest) expr).getAxis().isReverseAxis()
                    && ((XPathExprNodeTest) expr).getAxis() != Axis.PARENT
                    && lexer.peekToken() != SLASH && lexer.peekToken() != DOUBLE_SLASH) {
                // For example, ancestor::item alone is wrapped, but ancestor::item/@name is not,
                // because a slash follows and the later steps set the order. parent is left out
                // because it gives at most one node.
                expr = new XPathExprStep(lexer, parentExpr, expr, new XPathExprContext(lexer, parentExpr)).setInDocumentOrder();
            }
            break;
        }}
        // A null here means the input began with a token that no step or primary expression
        // accepts, such as ")".
        if (expr == null) {
            throw new XPathException(lexer, "syntax error");
        }

        //
        loop:
        while (true) {
            // Each further / or // appends one step to the path built so far. The loop ends at the
            // first token that is neither.
            switch (lexer.peekToken()) {
            case SLASH: {
                // "/" relativePathExpr?
                lexer.getToken();
                // stepExpr receives the path so far and joins the new step onto it.
                expr = stepExpr(parentExpr, expr);
                break;
            }
            case DOUBLE_SLASH: {
                // "//" relativePathExpr
                lexer.getToken();
                expr = new XPathExprStep(lexer, parentExpr, expr
                        , new XPathExprNodeTest(lexer, parentExpr, Axis.DESCENDANT_OR_SELF, new TestInfo(Token.ANY), instanceNameSpace));
                expr = stepExpr(parentExpr, expr);
                break;
            }
            default: {
                break loop;
            }}
            // stepExpr returns null when nothing step-like follows a slash, as in "a/" or "a/)".
            // That null is turned into an error here.
            if (expr == null) {
                throw new XPathException(lexer, "syntax error");
            }
        }
        return expr;
    }

    //
    // relativePathExpr: stepExpr ( ('/' | '//') stepExpr )*
    //
    public XPathExpr stepExpr(XPathExpr parentExpr, XPathExpr expr) {
        XPathExpr expr2;

        // The token decides the axis. Names, wildcards and most kind tests use child; @ and
        // attribute(...) use attribute; .. uses parent; and a name followed by :: selects its axis
        // explicitly.
        switch (lexer.peekToken()) {

        //
        case QNAME: case WILDCARD: case WILDCARD_NAME: case WILDCARD_NS: case ELEMENT: case PI:
        case COMMENT: case TEXT:
            // QName     => child axis
            // child::
            // element() => child axis
            expr2 = predicateListExpr(parentExpr, new XPathExprNodeTest(lexer, parentExpr, Axis.CHILD, nodeTestExpr(), instanceNameSpace));
            break;

        // The DOUBLE_COLON token carries the axis name as its text. getToken consumes it, Axis.get
        // maps it to an axis, and the node test after it is read next.
        case DOUBLE_COLON: {
            // axisName
            // | "@" nodeTest
            expr2 = predicateListExpr(parentExpr, new XPathExprNodeTest(lexer, parentExpr
                    , Axis.get(lexer, lexer.getToken()), nodeTestExpr(), instanceNameSpace));
            break;
        }

        case AT: {
            // "@" nodeTest
            lexer.getToken();
            expr2 = predicateListExpr(parentExpr, new XPathExprNodeTest(lexer, parentExpr
                    , Axis.ATTRIBUTE, nodeTestExpr(), instanceNameSpace));
            break;
        }

        // schema aware
        case SCHEMA_ELEMENT:
        case SCHEMA_ATTRIBUTE:
            // schema-element and schema-attribute tests are rejected with an XPathException.
            throw new XPathException(lexer, "not supported: " + lexer.peekToken());

        // special QNames: attribute(...)
        case ATTRIBUTE:
            // attribute(...) with no axis is read as an attribute-axis step, so
            // "//attribute(name)" selects attributes called name.
            expr2 = predicateListExpr(parentExpr, new XPathExprNodeTest(lexer, parentExpr
                    , Axis.ATTRIBUTE, nodeTestExpr(), instanceNameSpace));
            break;

        // document node attention document() also
        case DOCUMENT:
            // document-node(...) stays on the child axis, like the other kind tests.
            expr2 = predicateListExpr(parentExpr, new XPathExprNodeTest(lexer, parentExpr
                    , Axis.CHILD, nodeTestExpr(), instanceNameSpace));
            break;

        // special QNames node(...)
        case ANY:
            expr2 = predicateListExpr(parentExpr, new XPathExprNodeTest(lexer, parentExpr
                    , Axis.CHILD, nodeTestExpr(), instanceNameSpace));
            break;

        // abbrev. axis step: ParentSelector
        case DOUBLE_DOT:
            // '..' has no node test of its own; it becomes parent::node() and may still take
            // predicates.
            lexer.getToken();
            expr2 = predicateListExpr(parentExpr, new XPathExprNodeTest(lexer, parentExpr
                    , Axis.PARENT, new TestInfo(Token.ANY), instanceNameSpace));
            break;

        // no NodeTest found, we have to expect a primary expression
        default: {
            // Not a node test, so this is a literal, variable, parenthesized group, '.' or
            // function call, each with optional predicates. The result is null if none of these
            // starts here.
            expr2 = filterExpr(parentExpr);
            break;
        }}

        // no step
        if ((expr == null) || (expr2 == null)) {
            // With no previous step, the new one is returned as it is. A null expr2 is passed
            // through so that callers can detect a missing step.
            return expr2;
        }

        //
        // multi steps (e.g. //book//title ...)
        //
        if ((expr2 instanceof XPathGenerator) && ((XPathGenerator) expr2).incorporatePrevious(expr)) {
            // The new step took the previous path into itself, so it alone now stands for both, as
            // with the steps of //book//title.
            return expr2;
        }

        // Otherwise the previous generator may take in the new step as its next stage. The new
        // step is offered first, and the first one that accepts wins.
        if ((expr instanceof XPathGenerator) && ((XPathGenerator) expr).incorporateNext(expr2)) {
            return expr;
        }

        // Neither side merged the other, so a generic two-part step is built and marked to return
        // its nodes in document order.
        return new XPathExprStep(lexer, parentExpr, expr, expr2).setInDocumentOrder();
    }

    //
    // nodeTestExpr
    //
    public TestInfo nodeTestExpr() {
        // nodeTest:
        //   Names => atomic NameTest
        //   KindTest

        Token token = lexer.peekToken();
        // Plain names and wildcards are name tests; any other token must start a kind test.
        switch (token) {

        // NameTest: QName,    s.o.
        case QNAME:
            String s = lexer.getToken();
            // The QName text is kept as written, prefix included, as a NAMETEST.
            return new TestInfo(Token.NAMETEST, s);

        case WILDCARD:
        case WILDCARD_NAME:
        case WILDCARD_NS:
            s = lexer.getToken();
            // The wildcard token kind records which part is wild, and the raw text is kept with
            // it.
            return new TestInfo(token, s);

        default: break;
        }
        return kindTestExpr();
    }

    //
    // kindTestExpr: s. http://www.w3.org/TR/xpath20
    //
    public TestInfo kindTestExpr() {
        // KindTest

        String s;
        Token token = lexer.peekToken();
        switch (token) {

        // schema aware
        case SCHEMA_ELEMENT:
        case SCHEMA_ATTRIBUTE:
            throw new XPathException(lexer, "not supported: " + token);

        // kindfunction() - element() or name or *
        case ELEMENT:
        case ATTRIBUTE:
            // element(...) and attribute(...) accept an optional name or *. Empty parentheses
            // leave the name null.
            lexer.getToken();
            lexer.needToken(LP);

            s = null;
            switch (lexer.peekToken()) {
            case QNAME:
            case WILDCARD:
                // qname, *
                s = lexer.getToken();
                break;

            default:
                break;
            }
            TestInfo testInfo = new TestInfo(token, s);
            // A second argument, such as the type name in element(a, xs:string), is rejected.
            if (lexer.peekToken() == COMMA) {
                // TypeName
                throw new XPathException(lexer, "TypeName not supported");
            }
            lexer.needToken(RP);
            return testInfo;

        // Others (DocumentTest, PITest)
        case DOCUMENT:
            // document-node() may wrap element() or element(name), and only that element name is
            // kept. document-node(schema-element(...)) is rejected.
            lexer.getToken();
            lexer.needToken(LP);

            s = null;
            switch (lexer.peekToken()) {
            case SCHEMA_ELEMENT: throw new XPathException(lexer, "SchemaElementTest not supported");

            case ELEMENT:
                lexer.getToken();
                lexer.needToken(LP);

                switch (lexer.peekToken()) {
                // qname
                case QNAME: s = lexer.getToken(); break;
                default: break;
                }

                lexer.needToken(RP);
                break;
            default:
                break;
            }
            testInfo = new TestInfo(token, s);

            lexer.needToken(RP);
            return testInfo;

        // processing-instruction(...) accepts a target given as a string or a name. The target is
        // consumed and dropped, so the resulting test carries no name.
        case PI:
            lexer.getToken();
            lexer.needToken(LP);

            switch (lexer.peekToken()) {
            // stringliteral
            case STRING_APOS: case STRING_QUOT: case QNAME:
                lexer.getToken();
                break;

            default:
                break;
            }

            s = null;
            lexer.needToken(RP);
            return new TestInfo(token, s);

        case COMMENT:
        case TEXT:
        case ANY:
            // comment(), text() and node() take no arguments, so their parentheses must be empty.
            lexer.getToken();
            lexer.needToken(LP);
            lexer.needToken(RP);
            return new TestInfo(token);

        // Reached, for example, by "x instance of 5", where neither a type name nor a kind test
        // follows.
        default: throw new XPathException(lexer, "unknown KindTest: " + token);
        }
    }

    //
    // filterExpr
    //
    public XPathExpr filterExpr(XPathExpr parentExpr) {
        // A null primary means nothing here starts an expression. It is returned at once, without
        // looking for predicates.
        XPathExpr expr = primaryExpr(parentExpr);
        if (expr == null) {
            return null;
        }
        return predicateListExpr(parentExpr, expr);
    }

    //
    // predicateListExpr
    //
    public XPathExpr predicateListExpr(XPathExpr parentExpr, XPathExpr expr) {
        // predicateListExpr: ( '[' expr ']' )*

        while (lexer.peekToken() == LB) {
            lexer.getToken();

            // filterPredicate: see predicate, ':' for NodeTest is forbidden
            XPathExpr predicate = expr(parentExpr);

            // normal predicate
            XPathGenerator gen = null;
            // The predicate is parsed before deciding how to attach it. A generator may fold it
            // into itself; otherwise a predicate node wraps the current result, so "a[1][2]" nests
            // as pred(pred(a, 1), 2) when nothing folds.
            if (expr instanceof XPathGenerator) {
                gen = (XPathGenerator) expr;
            }

            if ((gen==null) || !gen.incorporateNext(predicate)) {
                expr = new XPathExprPredicate(lexer, parentExpr, expr);
                expr.addArgument(predicate);
            }

            // The closing ] is required after each predicate, however the predicate was attached.
            lexer.needToken(RB);
        }
        return expr;
    }


    //
    // primaryExpr
    //
    public XPathExpr primaryExpr(XPathExpr parentExpr) {
        Token token = lexer.peekToken();

        String s;
        switch (token) {
        // string literal
        case STRING_APOS: case STRING_QUOT:
            s = lexer.getToken();
            return new XPathExprValue(lexer, parentExpr, s);

        // integer literal
        case LONG:
            s = lexer.getToken();
            // Integer literals go through Long.parseLong, so a literal beyond the long range
            // throws NumberFormatException rather than XPathException.
            return new XPathExprValue(lexer, parentExpr, Long.parseLong(s));

        // decimal, double literal
        case DOUBLE:
            s = lexer.getToken();
            // Decimal and double literals both become Java doubles.
            return new XPathExprValue(lexer, parentExpr, Double.parseDouble(s));

        // var ref
        case DOLLAR: {
            lexer.getToken();
            lexer.qName();
            s = lexer.getToken();

            // The name is looked up starting from the enclosing expression. With no parent, as in
            // a top-level parse, there is nothing to search.
            XPathExpr x = null;
            if (parentExpr!=null) {
                // search variable
                x = parentExpr.getVariableRef(parentExpr, s);
            }

            //
            if (x == null) {
                // When declared variables are required, a name found in no enclosing scope is a
                // parse error. Otherwise it is parsed as a free variable.
                if (declaredVarsOnly) {
                    throw new XPathException(lexer, "unknown variable name: " + s);
                }

                // undeclared variable without scope
                x = new XPathExprVar(lexer, null, s);
            }
            // The result is either the binding found in scope or a free variable with a null
            // parent, left to be resolved at evaluation.
            return x;
        }

        case LP:
            // An opening parenthesis starts either a grouped expression or the empty sequence ().
            return parenthesizedExpr(parentExpr);

        case DOT:
            // Context
            lexer.getToken();
            // '.' is the context item; filterExpr may still add predicates to it.
            return new XPathExprContext(lexer, parentExpr);

        // functiaonCall
        case FUNCTION: {
            // The function name token comes first, and the opening parenthesis is required right
            // after it.
            s = lexer.getToken();
            lexer.needToken(LP);

            XPathExpr argument;
            ArrayList<XPathExpr> args = new ArrayList<XPathExpr>();

            // argument list: *empty*
            lexer.getToken();
            if (lexer.peekToken() != RP) {

                // argument: exprSingle
                argument = exprSingle(parentExpr);
                // Each argument is a single exprSingle, so commas between arguments separate them
                // instead of building a sequence.
                args.add(argument);

                // argument list: ( exprSingle ( "," exprSingle )* )?
                while (true) {
                    if (lexer.peekToken() != COMMA) {
                        break;
                    }
                    lexer.getToken();

                    // argument: exprSingle
                    argument = exprSingle(parentExpr);
                    args.add(argument);
                }
            }
            lexer.needToken(RP);

            // The prefix is resolved only after the arguments are parsed. An unprefixed name
            // yields "" here, which is mapped to the standard functions namespace.
            String namespaceURI = XPathExpr.getNamespaceURI(parentExpr, s);
            if (namespaceURI.equals("")) {
                namespaceURI = "http://www.w3.org/2005/xpath-functions";
            }
            String localPart = AXml.getLocalName(s);
            // The arity is the argument count, so concat('a', 'b', 'c') is looked up as a
            // three-argument concat.
            int arity = args.size();

            // find function
            XPathExpr exprFunction = null;
            // Custom functions of this parser shadow static ones registered under the same key.
            XPathFunction f = getFunction(namespaceURI, localPart, arity);
            if (f == null) {
                f = getStaticFunction(namespaceURI, localPart, arity);
            }
            if (f != null) {
                // function found or function with variable args found
                if (f instanceof XPathGeneratorFactory) {
                    // optimized parallelizing function
                    exprFunction = ((XPathGeneratorFactory) f).getGenerator(parentExpr, s, args);
                }
                // A generator factory may still return null, in which case a plain function node
                // is built instead.
                if (exprFunction == null) {
                    // simple function
                    exprFunction = new XPathExprFunction(lexer, parentExpr, s, f, args);
                }
            }

            // try internal function resolver
            if ((exprFunction == null) && (scriptFunctionResolver!=null) && namespaceURI.startsWith("script:")) {
                // Only reached when no registered function matched. A "script:" namespace goes
                // only to the script resolver when one is set.
                exprFunction = scriptFunctionResolver.resolveFunction(lexer, parentExpr, s, args);
            } else if ((exprFunction == null) && (functionResolver != null)) {
                exprFunction = functionResolver.resolveFunction(lexer, parentExpr, s, args);
            }

            // check
            if (exprFunction == null) {
                // The message names the arity, because a name known only with other argument
                // counts also ends up here.
                throw new XPathException(lexer, "function: " + s + " with " + arity + " argument(s) unknown, using namespace: " + namespaceURI);
            }

            //
            return exprFunction;
        }
        default: break;
        }
        // null tells filterExpr and stepExpr that no primary expression starts at this token;
        // nothing has been consumed.
        return null;
    }

    //
    // parenthesizedExpr
    //
    public XPathExpr parenthesizedExpr(XPathExpr parentExpr) {
        // symbol '(' expr ')'
        // empty: '()'

        XPathExprParenthesized expr;
        lexer.getToken();

        // ')'
        if (lexer.peekToken() == RP) {
            lexer.getToken();
            // '()' becomes a value node holding null, which stands for the empty sequence.
            return new XPathExprValue(lexer, parentExpr, null); // create empty
        }

        // A non-empty group is kept as its own node around the full comma expression inside the
        // parentheses.
        expr = new XPathExprParenthesized(lexer, parentExpr, expr(parentExpr));
        lexer.needToken(RP);
        return expr;
    }


    //
    //////////////////////////////////////////////////////////////////////////////////
    //
    // http://www.w3.org/TR/xslt20/grammar
    //
    //////////////////////////////////////////////////////////////////////////////////
    //


    //
    // xslPattern: pathPattern ( '|' pathPattern )*
    //
    public XPathExpr xslPattern(XPathExpr parentExpr) {

        // Alternatives are joined from left to right with union nodes, so "a | b | c" becomes
        // union(union(a, b), c).
        XPathExpr expr = xslPathPattern(parentExpr);
        while (lexer.peekToken() == PIPE) {
            lexer.getToken();

            // build union
            expr = new XPathExprUnion(lexer, parentExpr, expr);
            expr.addArgument(xslPathPattern(parentExpr));
        }
        return expr;
    }


    //
    // xslPathPattern: ( '/'          relativePathPattern )?
    //               | ( '//'         relativePathPattern )
    //               | ( 'id' '(' literal ')'   ( ('/'|'//') relativePathPattern )? )
    //               | ( 'key' '(' literal ',' literal ')' ( ('/'|'//') relativePathPattern )? )
    //               | relativePathPattern
    //
    public XPathExpr xslPathPattern(XPathExpr parentExpr) {

        Token token = lexer.peekToken();
        switch (token) {
        // ( '/' relativePathPattern )?
        case SLASH: {
            lexer.getToken();

            // Patterns are built from the candidate node upward. "/a" becomes a test of a,
            // combined with a check that its parent is a document node.
            XPathExpr nextExpr = xslRelativePathPattern(parentExpr);
            // A lone "/" matches only a document node, which is tested on the self axis.
            if (nextExpr == null) {
                // document root
                return new XPathExprNodeTest(lexer, parentExpr, Axis.SELF, new TestInfo(Token.DOCUMENT), instanceNameSpace);
            }
            token = Token.DOCUMENT;

            XPathExpr result = new XPathExprStep(lexer, parentExpr, nextExpr
                    , new XPathExprNodeTest(lexer, parentExpr, Axis.PARENT, new TestInfo(token), instanceNameSpace));
            return result;
        }
        // '//' relativePathPattern
        case DOUBLE_SLASH: {
            lexer.getToken();

            // RECURSION
            XPathExpr nextExpr = xslRelativePathPattern(parentExpr);
            // '//' must be followed by a step. "//a" becomes a test of a whose parent may be any
            // node.
            if (nextExpr == null) {
                throw new XPathException(lexer, "syntax error, unexpected token: " + token);
            }
            token = Token.ANY;

            XPathExpr result = new XPathExprStep(lexer, parentExpr, nextExpr
                    , new XPathExprNodeTest(lexer, parentExpr, Axis.PARENT, new TestInfo(token), instanceNameSpace));
            return result;
        }
        case ID: {
            // ( 'id' '(' literal ')' ( ('/'|'//') relativePathPattern )? )
            throw new XPathException(lexer, "id not implemented yet");

        }
        case KEY: {
            // ( 'key' '(' literal ',' literal ')' ( ('/'|'//') relativePathPattern )? )
            throw new XPathException(lexer, "key not implemented yet");
        }
        default: {
            // A pattern without a leading slash starts directly with its steps; if no step can be
            // read, the token is reported as unexpected.
            XPathExpr result = xslRelativePathPattern(parentExpr);
            if (result == null) {
                throw new XPathException(lexer, "syntax error, unexpected token: " + token);
            }
            return result;
        }
        }
    }


    //
    // xslRelativePathPattern
    //
    private XPathExpr xslRelativePathPattern(XPathExpr parentExpr) {

        // The initial PARENT axis is always overwritten by one of the three branches below, once
        // the next token shows the step's role.
        XPathExprNodeTest nodeTest = xslPatternStep(parentExpr, Axis.PARENT);
        if (nodeTest == null) {
            return null;
        }
        XPathExpr expr = predicateListExpr(parentExpr, nodeTest);

        Token token = lexer.peekToken();
        switch (token) {

        case SLASH:
            // In "a/b" the step read first is a. Its axis becomes parent, and the rest, b, is
            // parsed recursively and becomes the step's first part, so matching starts at b and
            // then checks a on b's parent.
            lexer.getToken();

            // RECURSIVE
            nodeTest.setAxis(Axis.PARENT);

            XPathExpr nextExpr = xslRelativePathPattern(parentExpr);
            expr = new XPathExprStep(lexer, parentExpr, nextExpr, expr);
            break;

        case DOUBLE_SLASH:
            lexer.getToken();

            // RECURSIVE
            nodeTest.setAxis(Axis.ANCESTOR);

            // With //, a is searched on the ancestor axis instead, so "a//b" matches a b that has
            // some ancestor a.
            nextExpr = xslRelativePathPattern(parentExpr);
            expr = new XPathExprStep(lexer, parentExpr, nextExpr, expr);
            break;

        default:
            // The last step of a pattern is the candidate node itself, hence the self axis.
            nodeTest.setAxis(Axis.SELF);
            break;
        }
        return expr;
    }


    //
    // xslPatternStep
    //
    public XPathExprNodeTest xslPatternStep(XPathExpr parentExpr, Axis axis) {

        if (axis == null) {
            throw new NullPointerException();
        }

        // Mirrors the node-test cases of stepExpr but returns a bare node test on the given axis;
        // predicates are added by the caller.
        Token token = lexer.peekToken();
        switch (token) {

        // special serialize
        case QNAME: case WILDCARD: case WILDCARD_NAME: case WILDCARD_NS: case ELEMENT: case PI:
        case COMMENT: case TEXT:
            return new XPathExprNodeTest(lexer, parentExpr, axis, nodeTestExpr(), instanceNameSpace);

        case DOUBLE_COLON: {
            // name DoubleColon NodeTest
            // only ChildAxis(.) or AttributeAxis(@)
            Axis axis2 = Axis.get(lexer, lexer.getToken());
            TestInfo testInfo;

            // name = childAxis
            if (axis2 == Axis.CHILD) {
                // child:: adds nothing, since the pattern code sets the axis afterwards.
                testInfo = nodeTestExpr();
                return new XPathExprNodeTest(lexer, parentExpr, axis, testInfo, instanceNameSpace);
            }

            // name = attrAxis
            if (axis2 == Axis.ATTRIBUTE) {
                testInfo = nodeTestExpr();
                // attribute:: marks the test as an attribute test through its token, because the
                // axis field is set later by the pattern code.
                testInfo.token = ATTRIBUTE;
                return new XPathExprNodeTest(lexer, parentExpr, axis, testInfo, instanceNameSpace);
            }
            // Any axis other than child or attribute is rejected inside a pattern step.
            throw new XPathException(lexer, "only child or attribute axsis allowes, got: " + axis2);
        }

        case AT: {
            // "@" nodeTest
            TestInfo testInfo;
            lexer.getToken();

            testInfo = nodeTestExpr();
            // @name gets the same attribute marking as attribute::name.
            testInfo.token = ATTRIBUTE;
            return new XPathExprNodeTest(lexer, parentExpr, axis, testInfo, instanceNameSpace);
        }

        // schema aware
        case SCHEMA_ELEMENT:
        case SCHEMA_ATTRIBUTE:
            throw new XPathException(lexer, "not supported: " + lexer.peekToken());

        case ATTRIBUTE: {
            // one or two arguments
            TestInfo testInfo = nodeTestExpr();
            // attribute(...) is read by nodeTestExpr and then marked like @name.
            testInfo.token = ATTRIBUTE;
            return new XPathExprNodeTest(lexer, parentExpr, axis, testInfo, instanceNameSpace);
        }

        case DOCUMENT:
            return new XPathExprNodeTest(lexer, parentExpr, axis, nodeTestExpr(), instanceNameSpace);

        // special QNames node(...)
        case ANY:
            return new XPathExprNodeTest(lexer, parentExpr, axis, nodeTestExpr(), instanceNameSpace);

        default: break;
        }
        // null tells xslRelativePathPattern that no step starts at this token.
        return null;
    }



    //
    // for testing...
    //
    public static void main(String[] args) throws Exception {
        // Parses a list of sample expressions, each overwriting the one before. Only the last one
        // is printed and evaluated against the loaded document.
        XPathParser parser = new XPathParser();

        // The path is relative, so it is resolved against the working directory.
        AXml xml = CXmlUtil.parse(new File("java/eclipse-class/xpath-saxon.xml"));

        XPathExpr expr = parser.parse("if (starts-with(//feature[@name='FeatureA']/@value, 'abc')) then 'Value A' else 'Value B'");
        expr = parser.parse("if (//feature[@name='FeatureA']) then 'Value A' else 'Value B'");
        expr = parser.parse("if (exists(//feature[@name='FeatureA'])) then 'Value A' else 'Value B'");
        expr = parser.parse("if (not(//feature[@name='FeatureA'])) then 'Value A' else 'Value B'");
        expr = parser.parse("if (//feature[@name='FeatureA']/@value = 'A') then 'Value A' else 'Value B'");
        expr = parser.parse("/root[6]/child::test[@a=5 or @b=5]");
        expr = parser.parse("/root[6]/child::test[@a=5 or @b=-5]");
        expr = parser.parse("//test//hallo/@a[5]");
        expr = parser.parse("/item/item[3]");
        expr = parser.parse("/item/item[@name='To']");
        expr = parser.parse("/asset//asset");
        expr = parser.parse("/child::attribute(sss)");
        expr = parser.parse("//item[@name='say']");
        expr = parser.parse("//item[./attribute::name='Say' or .//item[@name='sub3']]");
        expr = parser.parse("/descendant-or-self::element(item)[2]");
        expr = parser.parse("/descendant-or-self::text()");
        expr = parser.parse("//item/(2, 3)");
        expr = parser.parse("//processing-instruction(test)");
        expr = parser.parse("(1,2,3)[2]");
        expr = parser.parse("//item[1=2 or '11']");
        expr = parser.parse("concat('Hello', concat('small', 'big'), //xx, 'World')");
        expr = parser.parse("count((1, (3, 5, (7, xxx)), 8, 9))");
        expr = parser.parse("//item/@id");
        expr = parser.parse("//item[5]/@name");
        expr = parser.parse("//item[@name eq 'Hello']/@name + (1)");
        expr = parser.parse("-()");
        expr = parser.parse("avg((1, 2, 3, (1, 1)))");
        expr = parser.parse("avg(())");
        expr = parser.parse("//item[@name eq 'Hello']/@name = 'Hello'");
        expr = parser.parse("('hello', 'peter') > ('aena')");
        expr = parser.parse("string-join(//item[@name = 'sub3']/ancestor-or-self::item/@name, ',')");
        expr = parser.parse("concat(1, 'aa', (), 'xx', 'yy')");
        expr = parser.parse("string-join((null, //item/@name, 'xx', 'yy'), ' ')");
        expr = parser.parse("(//item, //item[2])//item//item");
        expr = parser.parse("//item/(1, 2)");
        expr = parser.parse("upper-case(' Test ')");
        expr = parser.parse("string-join(('test', 'test', 1), ', ')");
        expr = parser.parse("(//item[@name='sub3'], //item)/@name");
        expr = parser.parse("//item[@name='sub2'] << //item[@name='sub']");
        expr = parser.parse("//item/processing-instruction()");
        expr = parser.parse("//attribute(name)");
        expr = parser.parse("1 + 2");
        expr = parser.parse("node()/@name");
        expr = parser.parse("concat('<html>', 'Names: ', string-join(//@name, ', '), '</html>')");
        expr = parser.parse("self::document-node()");
        expr = parser.parse("distinct-values((1, 1, //item/@name))");
        expr = parser.parse("cs:equal-values((1, 1, //item/@namex), 'Hello')");
        expr = parser.parse("for $i in (1, 2, 3) return $i");
        expr = parser.parse("for $i in //item/@name return $i/ancestor::node()/@name");
        expr = parser.parse("for $i in (1, 2, 3), $j in (5, 6, 7) return concat($i, '-', $j)");
        expr = parser.parse("some $i in (1, 2, 3) satisfies $i = 1");
        expr = parser.parse("cs:format-date(xs:dateTime('31.05.2010-17:59:08 +0200'), 'relative-long', 'long')");
        expr = parser.parse("sum(/message/assets/asset[@id != 12]/storage_item/@filelength)");
        expr = parser.parse("every $x in (1, 1, 1) satisfies $x eq 1");

        expr = parser.parse("(1, (3, 5, (6, 7, ())), 8, 9)");
        expr = parser.parse("sum((1, 2, 3, (7, 8), 9))");
        expr = parser.parse("index-of ((30, 50, (30, 40, (30, 40))), 30)");
        expr = parser.parse("empty(((), ()))");
        expr = parser.parse("insert-before((10, 20, 30, 40), 2, (1, 2, 3, 4))");

        expr = parser.parse("xs:dateTime('2011-09-14T13:36:00') + xs:duration('P1DT2H')");
        expr = parser.parse("if (xs:dateTime('2011-10-14T13:36:00') > xs:dateTime('2011-09-14T13:36:00')) then 'yes' else 'no'");
        expr = parser.parse("if (xs:duration('P364D') < xs:duration('P1Y')) then 'yes' else 'no'");
        expr = parser.parse("xs:dateTime('2011-09-14T13:36:00') - xs:dateTime('2011-08-13T16:35:00')");
        expr = parser.parse("xs:time('13:36:00') - xs:time('16:35:00')");
        expr = parser.parse("string(/asset/item/@name)");
        expr = parser.parse("avg(/asset/storage_item/@filelength)");

        // xsl related testing
        expr = parser.parse("codepoints-to-string(string-to-codepoints('abc\u00e4\u00f6\u00fc\u00df'))");
        expr = parser.parse("for $x in (1) return ($y, $x, $a, $y)");
        expr = parser.parse("cs:evaluate('1 + $p1 + $p2', 2, 3)");
        expr = parser.parse("//B3/(preceding-sibling::element())[1]/node-name(.)");
        expr = parser.parse("cs:make-filename('    test\r\rtest   ', 10)");

        //
        // engine setup
        //
        Object node = xml;

        // The loaded document is the context item, and two variables are set that free $names in
        // the expression can resolve to.
        XPathContext context = new XPathContext(node);
        context.setVariable("var1", "Hello World");
        context.setVariable("y", 25);

        System.out.println(expr);

        //
        // execute test
        //
        long t;

        Object result = 1;
        t = System.currentTimeMillis();
        // A single evaluation; the time shown is its wall-clock duration in milliseconds.
        for (int i = 0; i < 1; i++) {
            result = expr.eval(context);
        }
        t = System.currentTimeMillis() - t;

        System.out.println("result: " + result + ", " + (result!=null ? result.getClass() : "null") + ", time: " + t + "ms");

        //
        // iteratable test
        //
        if (result instanceof Iterable) {
            // A sequence result is copied into a list so that its items are printed.
            ArrayList<Object> x = new ArrayList<Object>();
            for (Object y : ((Iterable<?>) result)) {
                x.add(y);
            }
            System.out.println(x);
        }
    }
}
