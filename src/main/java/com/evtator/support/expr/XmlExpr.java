/*
 * Evaluates a key access on an XML value: null gives null, and a single AXml gives the attribute
 * value for keys starting with @ or the found child otherwise. An array of AXml is handled element
 * by element, and any other value is an error reported with line and column.
 */
package com.evtator.support.expr;

import com.evtator.support.xml.AXml;

public class XmlExpr extends Expr {

    public final Expr expr;
    public final String key;
    public final int line, column;

    public XmlExpr(Expr expr, String key, int line, int column) {
        this.expr = expr;
        this.key = key;
        this.line = line;
        this.column = column;
    }

    @Override
    public Object eval(ExprEvaluator evaluator) {
        Object xml = expr.eval(evaluator);
        if (xml == null) {
            return null;
        } else if (xml instanceof AXml []) {
            AXml [] xmls = (AXml []) xml;
            if (xmls.length == 0) {
                return null;
            }
            if (key.startsWith("@")) { // attribute: unwrap and check equal
                // Reads the attribute from every element, with null elements giving null, passes
                // each later value together with the first to ExprEvaluator.testEqualMultivalue,
                // and returns the first element's value.
                Object value = getValue(xmls[0], key);
                for (int i = 1; i < xmls.length; i++) {
                    Object value2 = getValue(xmls[i], key);
                    ExprEvaluator.testEqualMultivalue(value, value2);
                }
                return value;
            } else {
                // The result array keeps the input's length and positions; null inputs stay null.
                AXml [] resultXmls = new AXml [xmls.length];
                for (int i = 0; i < xmls.length; i++) {
                    resultXmls[i] = xmls[i] != null ? xmls[i].find(key) : null;
                }
                return resultXmls;
            }
        } else if (!(xml instanceof AXml)) {
            throw new RuntimeException("Xml access non non-xml value (" + xml + ") (" + line + "/" + column + ")");
        } else if (key.startsWith("@")) { 
            return ((AXml) xml).getObject(key);
        } else {
            return ((AXml) xml).find(key);
        }
    }

    private Object getValue(AXml xml, String key) {
        return xml != null ? xml.getObject(key) : null;
    }

    @Override
    public void apply(ExprVisitor visitor) {
	visitor.visit(this);
    }
    
    @Override
    public void applyToChildren(ExprVisitor visitor) {
        expr.apply(visitor);
    }
}
