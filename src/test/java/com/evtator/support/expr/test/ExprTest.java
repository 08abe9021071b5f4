/*
 * Checks an expression evaluator with JUnit 3 test cases. Most tests make a fresh ExprEvaluator,
 * optionally register parsed XML documents or functions on it, then pass expression strings and
 * expected results to doEval. doEval parses each string with the static ExprEvaluator.parseExpr,
 * evaluates it with evalExprEx, and keeps any exception from either step as the result. It then
 * compares that result with assertEquals, or with an instance check when the expected value is a
 * Class. No test shares an evaluator with another, so XML or functions registered in one test are
 * not visible in the next.
 */
package com.evtator.support.expr.test;

import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.Function;
import com.evtator.support.util.DateFormatUtil;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import junit.framework.TestCase;

import org.xml.sax.SAXException;

/**
 * Testing of expression interpreter.
 */
public class ExprTest extends TestCase
{
    /** Test XML */
    private String testXmlStr = 
        "<a attr1=\"test1\" x=\"2\">" +
            "  <b attr2=\"test2\" x=\"4\">" +
                "    <c attr3=\"3\" x=\"3\"/>" +
            "  </b>" +
            "  <d attr4=\"true\"/>" +
            "  <b x=\"2\"/>" +
            "  <c-d x--y=\"1\"/>" +
        "</a>";
    /**
     * Same shape as testXmlStr but with a root x of 3, a first b whose attr2 is test1, a c whose x
     * is 2, and an extra e element, so some paths give different values in the two documents when
     * testMultivalue registers both.
     */
    private String testXmlStr2 =
        "<a attr1=\"test1\" x=\"3\">" +
            "  <b attr2=\"test1\" x=\"4\">" +
                "    <c attr3=\"3\" x=\"2\"/>" +
            "  </b>" +
            "  <d attr4=\"true\"/>" +
            "  <b x=\"2\"/>" +
            "  <c-d x--y=\"1\"/>" +
            "  <e>...</e>" +
        "</a>";
    /** multiline string of function definition tag */
    private static final String fctDefs =
        "<functions>" +
            "  <function name=\"f1\" parameters=\"a, b,c\">" +
                "    a * b + c" +
            "  </function>" +
            "  <function name=\"f2\" parameters=\"a, b\">" +
                "    case(a, 0, 'str1'," +
                           "            1, 'str2'," +
                           "            b)" +
            "  </function>" +
            "  <function name=\"contains\" parameters=\"a, b\">a +</function>" +
        "</functions>";

    /**
     * Tests expressions with basic operations.
     */
    public void testSimple()
    {
        this.header("testSimple");
        ExprEvaluator evaluator = new ExprEvaluator();

        // The expected values are Integer objects, so integer literal arithmetic must produce
        // Integer results; equals would reject the same number as a Long or Double.
        this.doEval(evaluator, "1+1", new Integer(2));
        this.doEval(evaluator, "1 + (4+5)", new Integer(10));
    }

    /**
     * Tests expressions using a user-defined function.
     */
    public void testUserDefFct()
    {
        this.header("testUserDefFct");
        ExprEvaluator evaluator = new ExprEvaluator();

        // The anonymous Function gets its evaluated arguments as an Object array and casts each
        // one to Integer, so a call with a decimal literal would throw ClassCastException.
        evaluator.putFunction("mod", new Function()
        {
            @Override
            public Object call(Object[] args)
            {
                int v1 = ((Integer) args[0]).intValue();
                int v2 = ((Integer) args[1]).intValue();

                return new Integer(v1 % v2);
            }
        });
        // mod(26, 8) gives 2, and adding 4 gives 6.
        this.doEval(evaluator, "mod(26, 8) + 4", 6);
    }

    /**
     * Tests basic arithmetic operations.
     */
    public void testArithmeticOps()
    {
        this.header("testArithmeticOps");
        ExprEvaluator evaluator = new ExprEvaluator();

        this.doEval(evaluator, "2 * 4 + 6 - 3", 11);
        // 11 * 2 is 22 and 22 / 20 truncates to 1, which shows that two integers use integer
        // division.
        this.doEval(evaluator, "11 * 2 / 20", 1);
        // The 11.0 literal makes the chain double: 22.0 / 20 is 1.1, and the boxed Double must
        // match exactly.
        this.doEval(evaluator, "11.0 * 2 / 20", 1.1);
    }

    /**
     * Tests comparison operators.
     */
    public void testComparisonOps()
    {
        this.header("testComparisonOps");
        ExprEvaluator evaluator = new ExprEvaluator();

        this.doEval(evaluator, "2 * 4 <= 10", Boolean.TRUE);
        // 16 < 16 is false, which checks that < is strict while <= in the line above is not.
        this.doEval(evaluator, "4 * 4 < 2 * 8", Boolean.FALSE);
        this.doEval(evaluator, "10 >= 2 * 4", Boolean.TRUE);
        this.doEval(evaluator, "2 * 8 > 4 * 4", Boolean.FALSE);
        // String + concatenates before == compares, so 'ha' + 'llo' equals 'hallo'.
        this.doEval(evaluator, "'hallo' == 'ha' + 'llo'", Boolean.TRUE);
        this.doEval(evaluator, "'abc' <> 'acb'", Boolean.TRUE);
    }

    /**
     * Tests boolean operators of expressions.
     */
    public void testBooleanOps()
    {
        this.header("testBooleanOps");
        ExprEvaluator evaluator = new ExprEvaluator();

        this.doEval(evaluator, "true && false", false);
        this.doEval(evaluator, "(true || false) && true", true);
        // 'abc' < 'acb' holds because 'b' sorts before 'c'; a single = is accepted as equality
        // here alongside ==.
        this.doEval(evaluator, "'ab' + 'c' < 'acb' && 'ab' = 'ab'", true);
        
        this.doEval(evaluator, "or(true, false) && true", true);
        this.doEval(evaluator, "and(true, false) && true", false);
        // and, or and not also take the strings 'true' and 'false' as booleans, alone or mixed
        // with boolean literals.
        this.doEval(evaluator, "and('true', 'true')", true);
        this.doEval(evaluator, "and(true, 'true')", true);
        this.doEval(evaluator, "and(true, 'false')", false);
        this.doEval(evaluator, "or(true, 'true')", true);
        this.doEval(evaluator, "or(false, 'false')", false);

        this.doEval(evaluator, "not(false)", true);
        this.doEval(evaluator, "not('false')", true);
        this.doEval(evaluator, "not('true')", false);
    }

    /**
     * Tests XML built-in functions.
     */
    public void testXmlFunctions()
    {
        this.header("testXmlFunctions");
        ExprEvaluator evaluator = new ExprEvaluator();
        try {
            // The same document is registered under "key" and under the empty key; the empty key
            // is what lets $$, a leading dot and a bare @attr resolve below.
            AXml testXml = CXmlUtil.parse(this.testXmlStr);
            evaluator.putXml("key", testXml);
            evaluator.putXml("", testXml);
        }
        catch (Exception e) {
            e.printStackTrace();
            fail("Error parsing test Xml: " + e);
        }
        
        this.doEval(evaluator, "xml('key', '@attr1')", "test1");
        this.doEval(evaluator, "xml('key', 'b@attr2')", "test2");
        // The first b has no attr3, so the third argument 10 comes back unchanged as an Integer.
        this.doEval(evaluator, "xml('key', 'b@attr3', 10)", 10);
        // Unlike the xml calls, xmlInteger converts the attribute text "3" into the Integer 3.
        this.doEval(evaluator, "xmlInteger('key', 'c@attr3', '0', 'b@attr2', 'test2')", 3);
        this.doEval(evaluator, "xmlBoolean('key', 'd@attr4')", true);
        this.doEval(evaluator, "$key@attr1", "test1");
        this.doEval(evaluator, "($key.b)@attr2", "test2");
        // Path syntax returns attribute text, so the result here is the String "3", not a number.
        this.doEval(evaluator, "$key.b.c@attr3", "3");
        this.doEval(evaluator, "$$.b.c@attr3", "3");
        this.doEval(evaluator, ".b.c@attr3", "3");
        this.doEval(evaluator, "@attr1", "test1");
        // Quoted element and attribute names allow hyphens; the next line reaches the same node by
        // escaping each hyphen with a backslash.
        this.doEval(evaluator, ".'c-d'@'x--y'", "1");
        this.doEval(evaluator, ".c\\-d@x\\-\\-y", "1");
        // attr1 exists only on the root a, which is two levels above c, so the expected value
        // checks that ^^ climbs back up there.
        this.doEval(evaluator, "$$.b.c^^@attr1", "test1");
    }

    /**
     * Tests branching functions.
     */
    public void testBranchingFunctions()
    {
        this.header("testBranchingFunctions");
        ExprEvaluator evaluator = new ExprEvaluator();

        // The condition compares a double with an int, 10.0 >= 9, which is true, so the first
        // branch is chosen.
        this.doEval(evaluator, "if (10.0 >= 9, 'yes', 'no')", "yes");
        this.doEval(evaluator, "if (false, 'yes', 'no')", "no");
        // After the selector come value/result pairs; 'c' matches the third pair, giving 3.
        this.doEval(evaluator, "case ('c', 'a', 1, 'b', 2, 'c', 3, 'd', 4)", 3);
        // No pair matches and no trailing default is given, so the result is null; the next line
        // adds an odd trailing argument that serves as the default.
        this.doEval(evaluator, "case ('e', 'a', 1, 'b', 2, 'c', 3, 'd', 4)", null);
        this.doEval(evaluator, "case ('e', 'a', 1, 'b', 2, 'c', 3, 'd', 4, 0)", 0);
    }

    /**
     * Tests format function.
     */
    public void testFormatFunction()
    {
        this.header("testFormatFunction");
        ExprEvaluator evaluator = new ExprEvaluator();
        double number1 = 2100221.0;
        double number2 = 2.1345;
        String pattern1 = "#,###";
        String pattern2 = "#,###.00";
        // The expected strings come from DecimalFormat in the default locale, so the test holds
        // whatever grouping and decimal symbols that locale uses.
        String result1 = new DecimalFormat(pattern1).format(number1);
        String result2 = new DecimalFormat(pattern2).format(number2);

        // The doubles are spliced into the expression through Double.toString, for example
        // "format(2100221.0, '#,###')".
        this.doEval(evaluator, "format(" + number1 + ", '" + pattern1 + "')", result1);
        this.doEval(evaluator, "format(" + number2 + ", '" + pattern2 + "')", result2);
        // Without a pattern, the result must match the default-locale NumberFormat number
        // instance.
        this.doEval(evaluator, "format(" + number2 + ")", NumberFormat.getNumberInstance().format(number2));
    }

    /**
     * Tests basic operator precedence rules.
     */
    public void testOperatorPrecedence()
    {
        this.header("testOperatorPrecedence");
        ExprEvaluator evaluator = new ExprEvaluator();

        // -(4+2) is -6, plus 6 gives 0.
        this.doEval(evaluator, "-(4+2) + 6", 0);
        // Unary minus binds only to the 4: -4 + 2 + 6 is 4. Applied to the whole sum it would give
        // -12.
        this.doEval(evaluator, "-4 + 2 + 6", 4);
        // && binds tighter than ||: true || (false && false) is true, while (true || 4 > 4) && 4 <
        // 4 would be false.
        this.doEval(evaluator, "true || 4 > 4 && 4 < 4", true);
    }

    /**
     * Tests user-defined functions.
     */
    public void testUserDefFunctions()
    {
        this.header("testUserDefFunctions");
        ExprEvaluator evaluator = new ExprEvaluator();
        try {
            AXml functionsXml = CXmlUtil.parse(fctDefs);
            // defFunctions reads each function element, its comma-separated parameters (spacing
            // varies, as in "a, b,c") and its body text as an expression.
            evaluator.defFunctions(functionsXml);
        }
        catch (Exception e) {
            e.printStackTrace();
            fail("Error parsing test Xml: " + e);
        }
        
        // f1 computes a * b + c, so 2 * 4 + 3 gives 11.
        this.doEval(evaluator, "f1(2, 4, 3)", 11);
        // f2 wraps case: 0 maps to 'str1', 1 to 'str2', and any other a falls through to b, as the
        // -1 call shows.
        this.doEval(evaluator, "f2(0, 'str3')", "str1");
        this.doEval(evaluator, "f2(1, 'str3')", "str2");
        this.doEval(evaluator, "f2(-1, 'str3')", "str3");
        // a body that does not parse leaves the built-in in place
        this.doEval(evaluator, "contains('hallo', 'ha')", Boolean.TRUE);
    }


    /**
     * Tests temp var definitions using where expression.
     */
    public void testWhereExpr()
    {
        this.header("testWhereExpr");
        ExprEvaluator evaluator = new ExprEvaluator();

        // where binds temporary names before the main expression is evaluated: 5 + 6 is 11.
        this.doEval(evaluator, "x + y where x = 5, y = 6", 11);
        // A where nested in parentheses binds z only inside them; y becomes 7, giving 12.
        this.doEval(evaluator, "x + y where x = 5, y = (z where z = 7)", 12);
    }

    /**
     * Tests branching expression.
     */
    public void testBranchingExpr()
    {
        this.header("testBranchingExpr");
        ExprEvaluator evaluator = new ExprEvaluator();

        // No case matches 5, so default supplies 'D'; without a default, as two lines below, the
        // result is null.
        this.doEval(evaluator, "select 5 case 0: 'A' case 1: 'B' case 2: 'C' default: 'D' end", "D");
        this.doEval(evaluator, "select 5 case 0: 'A' case 5: 'B' case 2: 'C' default: 'D' end", "B");
        this.doEval(evaluator, "select 5 case 0: 'A' case 1: 'B' case 2: 'C' end", null);
        this.doEval(evaluator, "select 5 case 0: 'A' case 1: 'B' case 5: 'C' end", "C");

        // This is the keyword form if-then-else, separate from the if(...) function tested
        // earlier.
        this.doEval(evaluator, "if false then 'A' else 'B'", "B");
        this.doEval(evaluator, "if true then 'A' else 'B'", "A");
    }

    /**
     * Tests dflt and + with missing XML values during evaluation.
     */
    public void testNullHandling()
    {
        this.header("testNullHandling");
        ExprEvaluator evaluator = new ExprEvaluator();
        this.setupTextXml(evaluator);

        // The attribute is missing, so dflt supplies its right-hand value.
        this.doEval(evaluator, "xml('key', '@nonexistent_attr') dflt 'default result'", "default result");
        // A missing XML value adds as nothing: with an Integer the result is 2, and with a string
        // the result is 'test'.
        this.doEval(evaluator, "xml('key', '@nonexistent_attr') + 2", new Integer(2));
        this.doEval(evaluator, "xml('key', '@nonexistent_attr') + 'test'", "test");
    }

    /**
     * Tests list generators.
     */
    public void testGenerators()
    {
        this.header("testGenerators");
        ExprEvaluator evaluator = new ExprEvaluator();

        // +(list) sums the list; squares of 1, 2 and 3 give 1 + 4 + 9 = 14.
        this.doEval(evaluator, "+([x * x | x in [1, 2, 3]])", new Integer(14));
        // Conditions after the source filter it: x != 4 and x > 1 keep 2 and 3, so 4 + 9 = 13.
        this.doEval(evaluator, "+([x * x | x in [1, 2, 3, 4], x != 4, x > 1])", new Integer(13));
        // l is bound once and read twice: 14 + 14 = 28. The plain list gives 6 + 6 = 12 on the
        // next line, and the filtered one 13 + 13 = 26.
        this.doEval(evaluator, "+(l) + +(l) where l = [x * x | x in [1, 2, 3]]", new Integer(28));
        this.doEval(evaluator, "+(l) + +(l) where l = [1, 2, 3]", new Integer(12));
        this.doEval(evaluator, "+(l) + +(l) where l = [x * x | x in [1, 2, 3, 4], x != 4, x > 1]", new Integer(26));
        this.doEval(evaluator, "and(l) && and(l) where l = [true, true, true]", Boolean.TRUE);

        this.setupTextXml(evaluator);
        // $key.b selects both b elements, with x values "4" and "2"; the values are strings, so +
        // concatenates them into "42".
        this.doEval(evaluator, "+([xml @ x | xml in $key.b])", "42");
    }

    /**
     * Tests foreach function.
     */
    public void testForeachFunction()
    {
        this.header("testForeach");
        String xmlStr =
            "<root>" +
                "<dict>" +
                    "<elem id=\"1\" value=\"val1\"/>" +
                    "<abc id=\"1\"/>" +
                    "<def id=\"2\"/>" +
                    "<elem id=\"2\"/>" +
                    "<elem id=\"3\"/>" +
                 "</dict>" +
            "</root>";
        
        ExprEvaluator evaluator = new ExprEvaluator();
        try {
            AXml xml = CXmlUtil.parse(xmlStr);
            evaluator.putXml("", xml);
        }
        catch (IOException e) {
            fail("IOExcpetion when parsing script");
        }
        catch (SAXException se) {
            fail("SAXException when parsing script");
        }

        // Only elem children are visited, not abc or def, and each is read as $elem in the body.
        // The third argument goes between items, so with '' the body's own ':' ends every item.
        this.doEval(evaluator, "foreach($$.dict.elem,'D=' + $elem@id + ':','')", "D=1:D=2:D=3:");
        // The separator goes only between items, so no ':' follows the last one.
        this.doEval(evaluator, "foreach($$.dict.elem,'D=' + $elem@id,':')", "D=1:D=2:D=3");
        // A fourth argument filters elements; only id 1 passes.
        this.doEval(evaluator, "foreach($$.dict.elem,'D=' + $elem@id, '', $elem@id == 1)", "D=1");
        
        // Only the first elem has a value attribute, so the others give 'V='; a null separator
        // behaves like ''.
        this.doEval(evaluator, "foreach($$.dict.elem,'V=' + $elem@value, null)", "V=val1V=V=");
        this.doEval(evaluator, "foreach($$.dict.elem,'V=' + $elem@value, '')", "V=val1V=V=");

        this.doEval(evaluator, "foreach($$.dict.elem,'D=' + $elem@id, '', $elem@id == 2)", "D=2");
        this.doEval(evaluator, "foreach($$.dict.elem,'D=' + $elem@id, '+', $elem@id == 1 || $elem@id == 2)", "D=1+D=2");
        // A body that yields null drops that element together with its separator, giving "1:3"
        // rather than "1::3"; here id is compared with the string '2', while earlier lines compare
        // with numbers.
        this.doEval(evaluator, "foreach($$.dict.elem,if $elem@id == '2' then null else $elem@id,':')", "1:3");
    }

    /**
     * Tests error handling.
     */
    public void testErrorHandling()
    {
        this.header("testErrorHandling");
    }

	/**
	 * Tests multi-value item handling.
	 */
	public void testMultivalue()
	{
		this.header("testMultivalue");
		ExprEvaluator evaluator = new ExprEvaluator();
		try
		{
			final AXml testXml1 = CXmlUtil.parse(this.testXmlStr);
			final AXml testXml2 = CXmlUtil.parse(this.testXmlStr2);
			// putXmls registers both documents under one key, so each lookup looks at both.
			evaluator.putXmls("key", new AXml[]{ testXml1, testXml2 });
			evaluator.putXmls("", new AXml[]{ testXml1, testXml2 });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			fail("Error parsing test Xml: " + e);
		}
		
		// @y is missing in both documents, giving null.
		this.doEval(evaluator, "xml('key', '@y')", null);
		// Both roots have attr1 test1, so the single common value is returned.
		this.doEval(evaluator, "xml('key', '@attr1')", "test1");
		// The roots' x values differ (2 and 3), so the marker string is returned in place of a
		// value; b@attr2 below differs the same way.
		this.doEval(evaluator, "xml('key', '@x')", "+++ multiple values +++");
		this.doEval(evaluator, "xml('key', 'b@attr2')", "+++ multiple values +++");
		// The first b has x 4 in both documents, so the value agrees.
		this.doEval(evaluator, "xml('key', 'b@x')", "4");
		this.doEval(evaluator, "xml('key', 'b@attr3', 10)", 10);
		this.doEval(evaluator, "xmlBoolean('key', 'd@attr4')", true);
		this.doEval(evaluator, "$key@attr1", "test1");
		this.doEval(evaluator, "($key.b)@attr2", "+++ multiple values +++");
		this.doEval(evaluator, "$key.b.c@attr3", "3");
		// countXmls reports how many documents are registered under the key, here 2.
		this.doEval(evaluator, "countXmls('key')", 2);
		this.doEval(evaluator, "xmlExists($key)", Boolean.TRUE);
		this.doEval(evaluator, "xmlExists($key.b)", Boolean.TRUE);
		this.doEval(evaluator, "xmlExists($key.e)", Boolean.FALSE);
	}

    // ---------- utility functions ----------

    /**
     * Prepares Xml data for standard script evaluator.
     */
    private void setupTextXml(ExprEvaluator evaluator)
    {
        // Registers testXmlStr under "key" and under the empty key, as testXmlFunctions does; a
        // parse failure ends the calling test through fail.
        try
        {
            AXml testXml = CXmlUtil.parse(this.testXmlStr);
            evaluator.putXml("key", testXml);
            evaluator.putXml("", testXml);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            fail("Error parsing test Xml: " + e);
        }
    }

    /**
     * Tests xml escape function.
     */
    public void testXmlEscape()
    {
        this.header("testXmlEscape");
        ExprEvaluator evaluator = new ExprEvaluator();

        // Expects &, <, > and double quotes each replaced by their XML entity.
        this.doEval(evaluator, "xmlEscape('1 & 1 & <bla bla \"bla\"<xml>')",
            "1 &amp; 1 &amp; &lt;bla bla &quot;bla&quot;&lt;xml&gt;");
    }

    /**
     * Tests type conversions.
     */
    public void testConversion()
    {
        this.header("Type conversions");
        ExprEvaluator evaluator = new ExprEvaluator();
        Calendar cal = new GregorianCalendar();

        // clear() zeroes every field, including the time of day, so the Date is midnight on 1
        // April 2008 in the default time zone; Calendar months count from zero.
        cal.clear();
        cal.set(Calendar.YEAR, 2008);
        cal.set(Calendar.MONTH, Calendar.APRIL);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        
        // toDate parses the text with the given pattern, and the result must equal that Date.
        this.doEval(evaluator, "toDate('01.04.2008', 'dd.MM.yyyy')", cal.getTime());
        this.doEval(evaluator, "format(toDate('01.04.2008', 'dd.MM.yyyy'), 'yyyy-MM-dd HH:mm')", "2008-04-01 00:00");
        // Without a pattern, a date formats in the short date and short time style of the default
        // locale.
        this.doEval(evaluator, "format(toDate('01.04.2008', 'dd.MM.yyyy'))",
            DateFormatUtil.format(cal.getTime(), "short", "short", Locale.getDefault()));
        this.doEval(evaluator, "int('100')", new Integer(100));
        this.doEval(evaluator, "int(99)", new Integer(99));
        // int(true) yields 0, not 1; double(true) below likewise yields 0.0.
        this.doEval(evaluator, "int(true)", new Integer(0));
        this.doEval(evaluator, "double('100')", new Double(100.0));
        this.doEval(evaluator, "double(99)", new Double(99.0));
        this.doEval(evaluator, "double('100.2')", new Double(100.2));
        this.doEval(evaluator, "double(99.2)", new Double(99.2));
        this.doEval(evaluator, "double(true)", new Double(0.0));
    }

    /**
     * Tests try() function
     */
    public void testTry()
    {
        this.header("Try");
        ExprEvaluator evaluator = new ExprEvaluator();
        
        // try catches the division-by-zero failure and returns null, while a valid division passes
        // through.
        this.doEval(evaluator, "try(1/0)", null);
        this.doEval(evaluator, "try(10/2)", new Integer(5));
        
        this.setupTextXml(evaluator);
        this.doEval(evaluator, "try($$@attr1)", "test1");
        this.doEval(evaluator, "try($$@attr11)", null);
        
        this.doEval(evaluator, "try($a@x)", null);  // unfortunately, other exceptions in try are caught as well
        // Passing a Class makes doEval expect a thrown exception: no XML is registered under "a".
        this.doEval(evaluator, "$a@x", RuntimeException.class);
    }

    /**
     * Tests anonymous lambda functions
     */
    public void testAnonymousFunctions()
    {
        this.header("Anonymous functions");        
        ExprEvaluator evaluator = new ExprEvaluator();

        // fct (x) -> x * 2 builds a function value, and apply calls it with 21, giving 42.
        this.doEval(evaluator, "apply(fct (x) -> x * 2, 21)", new Integer(42));
        // A function value can be bound with where and passed by name.
        this.doEval(evaluator, "apply(dbl, 21) where dbl = fct (x) -> x * 2", new Integer(42));
    }

    public void testSortFunction()
    {
        this.header("Sorting function");        
        ExprEvaluator evaluator = new ExprEvaluator();

        // Without a comparator, sort orders ascending; reverse then flips that order.
        this.doEval(evaluator, "join(sort([3, 8, 1]), ', ')", "1, 3, 8");
        this.doEval(evaluator, "join(reverse(sort([3, 8, 1])), ', ')", "8, 3, 1");
        // The comparator returns 1 when x < y, which sorts larger values first.
        this.doEval(evaluator, "join(sort([3, 8, 1], fct (x,y) -> if x < y then 1 else if x > y then -1 else 0), ', ')", "8, 3, 1");
        
        this.doEval(evaluator, "join([1, 2, 3], '|')", "1|2|3");
    }

    public void testMiscFunctions()
    {
        this.header("Miscellaneous functions");        
        ExprEvaluator evaluator = new ExprEvaluator();

        // contains tests for a substring anywhere, at the start, the end or the middle.
        this.doEval(evaluator, "contains('hallo', 'ha')", Boolean.TRUE);
        this.doEval(evaluator, "contains('hallo', 'lo')", Boolean.TRUE);
        this.doEval(evaluator, "contains('hallo', 'al')", Boolean.TRUE);
        this.doEval(evaluator, "contains('hallo', 'alll')", Boolean.FALSE);
        // A number is matched through its text, so 1024 contains '02' but not '03'.
        this.doEval(evaluator, "contains(1024, '02')", Boolean.TRUE);
        this.doEval(evaluator, "contains(1024, '03')", Boolean.FALSE);

    }

    /**
     * Evaluates expression and tests for equality of result with expected result.
     * In case, the expected results is a class object, the evaluation result
     * (Throwable?) is tested for being an instance of that class.
     */
    private void doEval(ExprEvaluator evaluator, String exprStr, Object expectedResult)
    {
        System.out.println("Evaluate '" + exprStr + "' ...");
        Object result = null;

        Expr expr = null;
        try
        {
            // Parsing is a static step done before evaluation, so parse errors and evaluation
            // errors are caught separately.
            expr = ExprEvaluator.parseExpr(exprStr);
        }
        catch (Exception e)
        {
            // A parse exception becomes the result, so an expected Class can also match a parse
            // failure.
            result = e;
            System.out.println("Parse error: " + e.getMessage());
            e.printStackTrace();
            System.out.println("Result: " + result + " (expected: " + expectedResult + ")");
        }

        // Evaluation runs only when parsing produced an expression.
        if (expr != null)
        {
            try
            {
                result = evaluator.evalExprEx(expr);
            }
            catch (Exception e)
            {
                // Evaluation exceptions are kept as the result and not rethrown, so the comparison
                // below decides the outcome.
                result = e;
            }
            System.out.println("Result: " + result + " (expected: " + expectedResult + ")");
        }

        // isInstance is false for null, so a Class expectation fails when evaluation returns null
        // without throwing.
        if (expectedResult instanceof Class)
        {
            if (! ((Class) expectedResult).isInstance(result))
            {
                fail("Expected result of type " + expectedResult + ", got " + result);
            }
        }
        else
        {
            // A null expected value matches a null result. An exception kept as the result never
            // equals a non-Class expectation, so the test fails with the expression in its
            // message.
            this.assertEquals("Evaluation of '" + exprStr + "'", expectedResult, result);
        }
    }

    /**
     * Prints empty line + headline.
     */
    private void header(String text)
    {
        // The blank line and banner separate each test's output on the console.
        System.out.println();
        System.out.println("*** " + text + " ***");
    }
}
