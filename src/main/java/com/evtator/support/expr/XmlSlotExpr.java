/*
 * Evaluates to the XML array stored in the evaluator under the slot's name; an unknown slot is an
 * error reported with its position, while an empty array is returned unchanged.
 */
package com.evtator.support.expr;

import com.evtator.support.xml.AXml;

public class XmlSlotExpr extends Expr {

    public final Ident slot;

    public XmlSlotExpr(Ident slot) {
        this.slot = slot;
    }

    @Override
    public Object eval(ExprEvaluator evaluator) {
        AXml[] xmls = evaluator.getXmls(slot.name);
        if (xmls == null) {
            throw new RuntimeException("No such XML slot '" + slot.name + "' (" + slot.line + "/" + slot.column + ")");
        }
        return xmls;
    }

    @Override
    public void apply(ExprVisitor visitor) {
        visitor.visit(this);
    }
    
    @Override
    public void applyToChildren(ExprVisitor visitor) {        
    }
}
