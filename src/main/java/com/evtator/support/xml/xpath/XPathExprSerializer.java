/*
 * Renders a parsed XPathExpr tree back into XPath source text by a recursive walk that appends to
 * one shared StringBuilder. The dispatcher switches on the expression type. It either writes
 * keywords and operators around recursive calls on the operands, or hands the node to a helper for
 * sequences, predicates, steps, function calls, literals and node tests. Each helper calls back
 * into the dispatcher, so the output nests as the tree does. Only the step helper renders its
 * operands into separate strings first, so it can decide whether a slash belongs between them.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.util.TypeConversion;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class XPathExprSerializer {

    /**
     * Compared by value against rendered operands in the step helper to detect a side that
     * produced no text; also stands in for a missing comparison token.
     */
    private static final String EMPTY = "";

    /**
     * Matches an optional minus sign, one or more digits and an optional fraction with at least
     * one digit after the dot. "-12" and "3.50" match, while ".5", "1." and "1e3" do not, so they
     * are quoted as strings.
     */
    private static final Pattern decimalPattern =
            Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * Returns the text for a whole tree; the step helper also calls it on single operands to get
     * their text on its own.
     */
    public static String toXPath(XPathExpr expr) {
        StringBuilder buf = new StringBuilder();
        toXPath(expr, buf);
        return buf.toString();
    }

    /**
     * Appends the text for one node to buf. Node kinds not listed fall to the default branch and
     * add nothing, so their subtrees are left out of the output.
     */
    private static void toXPath(XPathExpr expr, StringBuilder buf) {
        switch (expr.getExprType()) {
            case XPathExpr.ExprType.VAR: {
                XPathExpr.XPathExprVar varExpr = (XPathExpr.XPathExprVar) expr;
                buf.append(varExpr.name);
                break;
            }
            case XPathExpr.ExprType.VAR_REF: {
                XPathExpr.XPathExprVarRef varRef = (XPathExpr.XPathExprVarRef) expr;
                buf.append('$').append(varRef.name);
                break;
            }
            case XPathExpr.ExprType.FOR: {
                XPathExpr.XPathExprFor forExpr = (XPathExpr.XPathExprFor)expr;
                List<XPathExpr> args = forExpr.getArgs();
                // The bound variable is written after a literal "$", so it is expected to render
                // as a bare name (a VAR node) rather than a VAR_REF, which would add a second "$".
                // Example: args (x, $items, $x) give "for $x in $items return $x".
                buf.append("for $");
                toXPath(args.get(0), buf);
                buf.append(" in ");
                toXPath(args.get(1), buf);
                buf.append(" return ");
                toXPath(args.get(2), buf);
                break;
            }
            case XPathExpr.ExprType.IF: {
                List<XPathExpr> args = expr.getArgs();
                buf.append("if (");
                toXPath(args.get(0), buf);;
                buf.append(')').append(" then ");
                toXPath(args.get(1), buf);;
                // The else part is optional: with only two arguments the output is "if (c) then
                // a".
                if (args.size() > 2) {
                    buf.append(" else ");
                    toXPath(args.get(2), buf);
                }
                break;
            }
            case XPathExpr.ExprType.SEQUENCE: {
                seqPathExprToXPathStr((XPathExpr.XPathExprSequence) expr, buf);
                break;
            }
            case XPathExpr.ExprType.PREDICATE: {
                predicatePathExprToXPathStr((XPathExpr.XPathExprPredicate) expr, buf);
                break;
            }
            case XPathExpr.ExprType.EXPR_STEP: {
                stepPathExprToXPathStr((XPathExpr.XPathExprStep) expr, buf);
                break;
            }
            // VALUE covers both literals and explicit parentheses. The parenthesized subtype is
            // checked first because it wraps its single operand instead of being written as a
            // literal.
            case XPathExpr.ExprType.VALUE: {
                if (expr instanceof XPathExpr.XPathExprParenthesized) {
                    XPathExpr.XPathExprParenthesized parentizedExpr = (XPathExpr.XPathExprParenthesized) expr;
                    buf.append('(');
                    toXPath(parentizedExpr.getArg1(), buf);
                    buf.append(')');
                } else {
                    XPathExpr.XPathExprValue exprVal = (XPathExpr.XPathExprValue) expr;
                    // The value becomes a string before the numeric check, so a number and a
                    // string holding the same digits give the same output.
                    handleValue(TypeConversion.toString(exprVal.value), buf);
                }
                break;
            }
            case XPathExpr.ExprType.NODE_TEST: {
                exprNodeTestToXPathStr((XPathExpr.XPathExprNodeTest) expr, buf);
                break;
            }
            case XPathExpr.ExprType.FUNCTION: {
                funcExprToXPathStr((XPathExpr.XPathExprFunction) expr, buf);
                break;
            }
            // Binary operators are written infix with one space on each side and no brackets;
            // grouping in the output comes only from parenthesized VALUE nodes in the tree.
            case XPathExpr.ExprType.PLUS: {
                toXPath(expr.getArg1(), buf);
                buf.append(" + ");
                toXPath(expr.getArg2(), buf);
                break;
            }
            case XPathExpr.ExprType.MINUS: {
                toXPath(expr.getArg1(), buf);
                buf.append(" - ");
                toXPath(expr.getArg2(), buf);
                break;
            }
            case XPathExpr.ExprType.MUL: {
                toXPath(expr.getArg1(), buf);
                buf.append(" * ");
                toXPath(expr.getArg2(), buf);
                break;
            }
            case XPathExpr.ExprType.DIV: {
                toXPath(expr.getArg1(), buf);
                buf.append(" div ");
                toXPath(expr.getArg2(), buf);
                break;
            }
            case XPathExpr.ExprType.MOD: {
                toXPath(expr.getArg1(), buf);
                buf.append(" mod ");
                toXPath(expr.getArg2(), buf);
                break;
            }
            case XPathExpr.ExprType.UNARY_PLUS: {
                XPathExpr.XPathExprUnaryPlus unaryPlus = (XPathExpr.XPathExprUnaryPlus) expr;
                buf.append('+');
                toXPath(unaryPlus.getArg1(), buf);
                break;
            }
            case XPathExpr.ExprType.UNARY_MINUS: {
                XPathExpr.XPathExprUnaryMinus unaryMinus = (XPathExpr.XPathExprUnaryMinus) expr;
                buf.append('-');
                toXPath(unaryMinus.getArg1(), buf);
                break;
            }
            case XPathExpr.ExprType.GEN_COMP: {
                XPathExpr.XPathExprGeneralComp genComExpr = (XPathExpr.XPathExprGeneralComp)expr;
                // A null token leaves two spaces between the operands instead of an operator.
                String token =  genComExpr.getToken() == null ? EMPTY : genComExpr.getToken().toString();
                toXPath(expr.getArg1(), buf);
                buf.append(' ').append(token).append(' ');
                toXPath(expr.getArg2(), buf);
                break;
            }
            case XPathExpr.ExprType.VALUE_COMP: {
                XPathExpr.XPathExprValueComp valComp = (XPathExpr.XPathExprValueComp) expr;
                String token =  valComp.getToken() == null ? EMPTY : valComp.getToken().toString();
                toXPath(valComp.getArg1(), buf);
                buf.append(' ').append(token).append(' ');
                toXPath(valComp.getArg2(), buf);
                break;
            }
            case XPathExpr.ExprType.SOME: {
                XPathExpr.XPathExprSome someExpr = (XPathExpr.XPathExprSome)expr;
                List<XPathExpr> args = someExpr.getArgs();
                // Same layout as FOR, with "satisfies" in place of "return"; the args are
                // variable, range and condition, in that order.
                buf.append("some $");
                toXPath(args.get(0), buf);
                buf.append(" in ");
                toXPath(args.get(1), buf);
                buf.append(" satisfies ");
                toXPath(args.get(2), buf);
                break;
            }
            case XPathExpr.ExprType.EVERY: {
                XPathExpr.XPathExprEvery everyExpr = (XPathExpr.XPathExprEvery)expr;
                List<XPathExpr> args = everyExpr.getArgs();
                buf.append("every $");
                toXPath(args.get(0), buf);
                buf.append(" in ");
                toXPath(args.get(1), buf);
                buf.append(" satisfies ");
                toXPath(args.get(2), buf);
                break;
            }
            case XPathExpr.ExprType.AND: {
                XPathExpr.XPathExprAnd andExpr = (XPathExpr.XPathExprAnd) expr;
                toXPath(andExpr.getArg1(), buf);
                buf.append(" and ");
                toXPath(andExpr.getArg2(), buf);
                break;
            }
            case XPathExpr.ExprType.OR: {
                XPathExpr.XPathExprOr orExpr = (XPathExpr.XPathExprOr) expr;
                toXPath(orExpr.getArg1(), buf);
                buf.append(" or ");
                toXPath(orExpr.getArg2(), buf);
                break;
            }
            default: {
                break;
            }
        }
    }

    private static void seqPathExprToXPathStr(XPathExpr.XPathExprSequence seq, StringBuilder buf) {
        // Sequence members are joined with ", " and get no surrounding parentheses.
        narityExprToXPathStr(seq.getArgs(), buf);
    }

    private static void predicatePathExprToXPathStr(XPathExpr.XPathExprPredicate predicate, StringBuilder buf) {
        XPathExpr arg1 = predicate.getArg1();
        XPathExpr arg2 = predicate.getArg2();
        toXPath(arg1, buf);
        // Writes the filtered expression followed by the filter in square brackets, so "item" and
        // "@id = 3" give "item[@id = 3]".
        buf.append('[');
        toXPath(arg2, buf);
        buf.append(']');
    }

    /**
     * Joins two step operands with '/', dropping a null or empty side so no stray slash is
     * written. For example, when the first operand is a root() call, which renders as nothing,
     * only the second operand appears.
     */
    private static void stepPathExprToXPathStr(XPathExpr.XPathExprStep stepExpr, StringBuilder buf) {
        XPathExpr arg1 = stepExpr.getArg1();
        XPathExpr arg2 = stepExpr.getArg2();
        if (arg1 == null && arg2 == null) {
            return;
        }
        if (arg1 == null) {
            toXPath(arg2, buf);
            return;
        }
        if (arg2 == null) {
            toXPath(arg1, buf);
            return;
        }
        // Operands go into separate strings here, not into buf, because whether a slash is needed
        // depends on whether either comes out empty. Example: a descendant-or-self node test
        // rendering as "/" followed by child "b" gives "/" + "/" + "b" = "//b".
        String firstStr = toXPath(arg1);
        String secondStr = toXPath(arg2);
        if (EMPTY.equals(firstStr) && EMPTY.equals(secondStr)) {
            return;
        }
        if (EMPTY.equals(firstStr)) {
            buf.append(secondStr);
        } else if (EMPTY.equals(secondStr)) {
            buf.append(firstStr);
        } else {
            buf.append(firstStr).append('/').append(secondStr);
        }
    }

    /**
     * Needs a non-empty list, since the first element is read without a check. Writes the first
     * argument, then each later one preceded by ", ", so (a, b, c) gives "a, b, c".
     */
    private static void narityExprToXPathStr(List<XPathExpr> args, StringBuilder buf) {
        XPathExpr arg1 = args.get(0);
        toXPath(arg1, buf);
        if (args.size() >= 2) {
            for (int i = 0; i < args.size() - 1; i++) {
            buf.append(',').append(' ');
            toXPath(args.get(i + 1), buf);
            }
        }
    }

    private static void funcExprToXPathStr(XPathExpr.XPathExprFunction funcExpr, StringBuilder buf) {
        XPathFunct.XPathFunction f = funcExpr.f;
        // The name is the local part of the function's first key, so no prefix is written.
        String funcName = f.getKeys()[0].localPart;
        if ("root".equals(funcName)) { // root() is left out of the output
            return;
        }
        List<XPathExpr> args = funcExpr.getArgs();
        if (args == null || args.isEmpty()) {
            // A missing or empty argument list gives "name()".
            buf.append(funcName).append("()");
            return;
        }
        XPathExpr arg1 = args.get(0);
        if (arg1 == null) {
            // A null first argument drops the whole call, name included.
            return;
        }

        buf.append(funcName).append('(');
        narityExprToXPathStr(args, buf);
        buf.append(')');
    }

    private static void handleValue(String value, StringBuilder buf) {
        // Numeric-looking strings are written bare. Anything else becomes a single-quoted XPath
        // string literal with each embedded quote doubled, so it's becomes 'it''s'.
        if (isNumerical(value)) {
            buf.append(value);
        } else {
            buf.append("'").append(value.replace("'", "''")).append("'");
        }
    }

    public static boolean isNumerical(String strVal) {
        // The whole string must match, not just a prefix.
        return decimalPattern.matcher(strVal).matches();
    }

    /**
     * Builds the node test text from its axis and token. Child tests write the name alone, and
     * attribute tests prefix "@".
     */
    private static void exprNodeTestToXPathStr(XPathExpr.XPathExprNodeTest nodeTest, StringBuilder buf) {
        String res;
        switch (nodeTest.getAxis()) {
            case CHILD: {
                res = nodeTest.getTokenValue().value;
                break;
            }
            case ATTRIBUTE: {
                res = "@" + nodeTest.getTokenValue().value;
                break;
            }
            case DESCENDANT_OR_SELF: {
                XPathLexer.Token token = nodeTest.getTokenValue().token;
                // A descendant-or-self test on a name or wildcard becomes a single "/", which the
                // enclosing step joins with its own slash to form "//". Other tokens get the full
                // axis form.
                if (token == XPathLexer.Token.QNAME || token == XPathLexer.Token.ANY) {
                    res = "/";
                } else {
                    res = nodeTest.getAxis().name().toLowerCase(Locale.ROOT).replace('_', '-') + "::" + token.toString();
                }
                break;
            }
            case DESCENDANT:
            case FOLLOWING_SIBLING:
            case FOLLOWING:
            case PARENT:
            case ANCESTOR:
            case PRECEDING_SIBLING:
            case PRECEDING:
            case ANCESTOR_OR_SELF:
            case SELF: {
                // The enum name is lowercased and underscores become hyphens, so FOLLOWING_SIBLING
                // gives "following-sibling::". Names and name tests append the token's text value;
                // any other token is appended through its own toString.
                res = nodeTest.getAxis().name().toLowerCase(Locale.ROOT).replace('_', '-') +
                        (nodeTest.getTokenValue().token == XPathLexer.Token.QNAME || nodeTest.getTokenValue().token == XPathLexer.Token.NAMETEST ?
                                "::" + nodeTest.getTokenValue().value :
                                "::" + nodeTest.getTokenValue().token.toString());
                break;
            }
            default: {
                // Any other axis writes the token's text value alone.
                res = nodeTest.getTokenValue().value;
            }
        }
        buf.append(res);
    }
}
