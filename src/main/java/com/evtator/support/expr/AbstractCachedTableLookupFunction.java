package com.evtator.support.expr;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XPathFunct;

/**
 * The 'cache-lookup' function performs a table lookup, for a given XML file.
 * <br/><br/>
 * Syntax of table lookup expressions is:<br/>
 * <code>cachelookup('&lt;tableName>' [, '&lt;key>', &lt;valueKey> ['&lt;key>', &lt;valueKey>' ... ]])</code><br/>
 * - the <code>keys</code> are strings
 * <br/><br/>
 * Example: <code>cachelookup('len', '$s1/key', "'hello'", '$t/name2', '@myScalar')->$s1/result</code>:
 * Lookup the element <code>$s1/result</code> inside the table <code>'len'</code>,
 * where <code>$s1/key</code> = <code>'hello'</code>
 * and <code>$t/name2</code> = <code>@myScalar</code>
 * <br/><br/>
 * Lookup values can represented by XPaths or given as a string value (enclosed in "'" chars).
 */
public abstract class AbstractCachedTableLookupFunction implements CustomFunction, XPathFunct.XPathFunction {

    /**
     * Set through setEvaluatorContext. call dereferences it only for values starting with "$" or
     * "@".
     */
    protected ExprEvaluator evaluator;


    /**
     * Sets the {@link ExprEvaluator} context.
     *
     * @param evaluator
     */
    public void setEvaluatorContext(ExprEvaluator evaluator) {
        this.evaluator = evaluator;
    }


    public Object call(Object[] args) {
        // Arguments are the table name followed by key/value pairs: one argument returns the whole
        // table, and three make one pair. Two arguments would be a key without a value.
        if (args.length % 2 == 0) {
            throw new RuntimeException("wrong syntax for function 'cachelookup' - must be: cachelookup('<tableName>', ['<key>', '<valueKey>', ['<key>', '<valueKey>' ...]])");
        }

        if (!(args[0] instanceof String)) {
            throw new RuntimeException("'cachelookup' function: first argument must be a string");
        }

        String tableName = (String) args[0];
        // A dot marks an XML source key, which is rejected here; only a bare table name is
        // allowed.
        if (tableName.indexOf(".") != -1) {
            throw new RuntimeException("'cachelookup' function: Wrong table name format, need <tableName> only, it's no xml source key!");
        }

        if (args.length == 1) {
            return lookup(tableName);
        }

        // Example: five arguments give (5 - 1) / 2 = 2 key/value pairs.
        String[] keys = new String[(args.length - 1) / 2];
        Object[] values = new Object[(args.length - 1) / 2];
        int i = 0;

        for (int ind = 1; ind < args.length; ind += 2) {
            if (!(args[ind] instanceof String)) {
                throw new RuntimeException("'cachelookup' function: all XML key arguments must be strings: " + args[ind]);
            }

            String key = (String) args[ind];
            // Keys are paths inside table elements, so slot-qualified keys are rejected.
            if (key.startsWith("$")) {
                throw new RuntimeException("'cachelookup' function: parameter <key> must not contain a slot name: " + key);
            }

            keys[i] = key;
            Object value = args[ind + 1];
            if (value instanceof String) {
                // Values starting with "$" or "@" are resolved through the evaluator's slots. Any
                // other string is used as a literal.
                if (((String) value).startsWith("$") || ((String) value).startsWith("@")) {
                    ExprEvaluator.KeyAndSlot valueKeyAndSlot = ExprEvaluator.getKeyAndSlot((String) value);
                    AXml[] xmls = evaluator.getXmls(valueKeyAndSlot.slot);
                    value = evaluator.getXMLValue(xmls, valueKeyAndSlot.key);
                }
            }
            if (value == "+++ multiple values +++") {
                throw new MultiValueException();
            }
            values[i] = value;
            i++;
        }

        return lookup(tableName, keys, values);
    }


    public abstract Object lookup(String tableName, String[] keys, Object[] values);


    public abstract AXml lookup(String tableName);


    /**
     * Every key must equal its value. With no keys, any element matches.
     */
    protected boolean matches(AXml lookupElement, String[] keys, Object[] values) {
        for (int i = 0; i < keys.length; i++) {
            Object v = lookupElement.getObject(keys[i]);
            if (!ExprEvaluator.isEqual(v, values[i])) {
                return false;
            }
        }
        return true;
    }


    /***************************************************************
     *  XPathFunction interface
     ***************************************************************/

    public XPathFunct.XPathFunctionKey[] getKeys() {
        // Registered for 1 up to Integer.MAX_VALUE arguments; the pairing rules are checked in
        // call.
        return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey("http://www.evtator.com/xml/3.0.0/xpath-functions", "cachelookup", 1, Integer.MAX_VALUE) };
    }


    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
        // First argument must be string
        args[0] = XPathFunct.assureStringArgument(context, args[0]);

        // Converts keys to strings and values to strings or null before call applies its checks.
        for (int i = 1; i + 1 < args.length; i += 2) {
            // Convert XML key argument to string
            args[i] = XPathFunct.assureStringArgument(context, args[i]);
            // Convert lookup value argument to string
            args[i + 1] = XPathFunct.assureStringArgumentOrNull(context, args[i+1]);
        }
        return call(args);
    }
}
