package com.evtator.support.expr.test;

import com.evtator.support.expr.AsyncEvalExpr;
import com.evtator.support.expr.CustomFunction;
import com.evtator.support.expr.Evaluator;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.expr.Function;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;

/**
 * The entries of the expression language not covered by ExprTest: error reporting while parsing,
 * the Evaluator facade, variables with a locale, lookup, and ':'-prefixed XPath.
 */
public class ExprEvaluatorTest {

    private static final String ITEMS = "<items><item id=\"1\" name=\"one\"/><item id=\"2\" name=\"two\"/></items>";

    @Test
    public void testParseErrors() {
        final List<String> reported = new ArrayList<String>();
        ExprParseErrorHandler handler = new ExprParseErrorHandler() {
            @Override
            public void handleExprParseError(String expr, Exception e) {
                reported.add(expr);
            }
        };
        Assert.assertNull(ExprEvaluator.parseExpr("1 + (2", handler));
        Assert.assertNull(ExprEvaluator.parseExpr("1 # 2", handler));
        Assert.assertEquals(2, reported.size());
        Assert.assertNotNull(ExprEvaluator.parseExpr("1 + (2)", handler));
        // A generator's conditions see its variable; any other name in them is reported.
        Assert.assertNotNull(ExprEvaluator.parseExpr("[x | x in [1, 2], x > 1]", handler));
        Assert.assertNotNull(ExprEvaluator.parseExpr("[x | x in [1, 2], y > 1]", handler));
        Assert.assertEquals(3, reported.size());
        try {
            ExprEvaluator.parseExpr("f(1,");
            Assert.fail("syntax error not thrown");
        } catch (Exception e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().startsWith("Syntax error"));
        }
        try {
            ExprEvaluator.parseExpr("1 + 3000000000");
            Assert.fail("too large a constant not reported");
        } catch (Exception e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().endsWith("at line 1, column 5"));
        }
    }

    @Test
    public void testEvaluatorFacade() throws Exception {
        Evaluator evaluator = new Evaluator("twice(int($src@x)) + 1");
        evaluator.setSlot("src", CXmlUtil.parse("<r x=\"20\"/>"));
        evaluator.setFunction("twice", new Function() {
            @Override
            public Object call(Object[] args) {
                return 2 * (Integer) args[0];
            }
        });
        Assert.assertEquals(41, evaluator.evaluate());
        Assert.assertEquals("20!", evaluator.evaluate("$src@x + '!'"));
    }

    @Test
    public void testVariablesLocaleAndLookup() throws Exception {
        ExprEvaluator evaluator = new ExprEvaluator();
        evaluator.setValue("amount", 1234.5);
        evaluator.setLocale(Locale.GERMANY);
        Assert.assertEquals("1.234,50", evaluator.evalExpr(ExprEvaluator.parseExpr("format(amount, '#,##0.00')")));

        AXml items = CXmlUtil.parse(ITEMS);
        evaluator.putXml("", items);
        AXml found = (AXml) evaluator.evalExpr(ExprEvaluator.parseExpr("lookup('$.item', '@id', '2')"));
        Assert.assertEquals("two", found.getAttr("name"));
        // an unknown function is an error: evalExpr gives null, evalExprEx throws
        Expr unknown = ExprEvaluator.parseExpr("nosuchfunction(1)");
        Assert.assertNull(evaluator.evalExpr(unknown));
        try {
            evaluator.evalExprEx(unknown);
            Assert.fail("no exception for an unknown function");
        } catch (RuntimeException e) {
            // expected
        }
    }

    /** A global plug-in function: each evaluator gets its own instance, bound to it. */
    public static class SlotSize implements CustomFunction {
        private ExprEvaluator evaluator;

        @Override
        public void setEvaluatorContext(ExprEvaluator eval) {
            evaluator = eval;
        }

        @Override
        public Object call(Object[] args) {
            return evaluator.getXmls((String) args[0]).length;
        }
    }

    @Test
    public void testGlobalFunction() throws Exception {
        ExprEvaluator.addGlobalFunction("slotSize", SlotSize.class);
        ExprEvaluator evaluator = new ExprEvaluator();
        evaluator.putXmls("k", new AXml[] { CXmlUtil.parse(ITEMS), CXmlUtil.parse(ITEMS) });
        Assert.assertEquals(2, eval(evaluator, "slotSize('k')"));
    }

    @Test
    public void testXPathExpression() throws Exception {
        ExprEvaluator evaluator = new ExprEvaluator();
        evaluator.putXml("", CXmlUtil.parse(ITEMS));
        evaluator.setValue("wanted", "2");
        Expr expr = ExprEvaluator.parseExpr(":string(/items/item[@id = $wanted]/@name)");
        Assert.assertEquals(":string(/items/item[@id = $wanted]/@name)", expr.getText());
        Assert.assertEquals("two", evaluator.evalExprEx(expr));
        Assert.assertEquals("two", ((AsyncEvalExpr) expr).createEvalCallable(evaluator).call());
    }

    private static Object eval(ExprEvaluator evaluator, String expr) throws Exception {
        return evaluator.evalExprEx(ExprEvaluator.parseExpr(expr));
    }

    @Test
    public void testSyntax() throws Exception {
        ExprEvaluator evaluator = new ExprEvaluator();
        // word operators, the call form of operators and of dflt, and unary not
        Assert.assertEquals(true, eval(evaluator, "1 < 2 and not 2 > 3 or false"));
        Assert.assertEquals(false, eval(evaluator, "!! (1 != 2)"));
        Assert.assertEquals(6, eval(evaluator, "+([1, 2, 3])"));
        Assert.assertEquals(5, eval(evaluator, "dflt(null, 5) + (null dflt 0)"));
        Assert.assertNull(eval(evaluator, "+([])"));
        // escapes in strings, double and exponent constants, apply by '@(', multi-line text
        Assert.assertEquals("it's \\ ok", eval(evaluator, "'it\\'s \\\\ ok'"));
        Assert.assertEquals(250.0, eval(evaluator, "2.5e2"));
        Assert.assertEquals(7, eval(evaluator, "f@(3, 4) where f = fct (a, b) ->\n a + b"));
        // positions are 1-based line/column of the token
        try {
            eval(evaluator, "1 +\n  $missing@x");
            Assert.fail("missing slot not reported");
        } catch (RuntimeException e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().endsWith("(2/4)"));
        }
    }
}
