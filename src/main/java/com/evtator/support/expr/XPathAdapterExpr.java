/*
 * Adapts a parsed XPath expression to the expression evaluator. Before each evaluation it builds
 * an XPathContext from the evaluator: the XMLs of the slot with the empty name become the context
 * nodes, the locale is copied, every non-null reference value becomes a variable, and every other
 * slot holding XMLs becomes a variable with its nodes. Synchronous evaluation unwraps empty and
 * single-item iterable results, while the callable form returns the raw result.
 */
package com.evtator.support.expr;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XPathNodes;
import com.evtator.support.xml.xpath.XPathParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

public class XPathAdapterExpr extends Expr implements AsyncEvalExpr {

    XPathExpr expr;

    /**
     * Leaves expr unset, so parse must be called before any evaluation.
     */
    public XPathAdapterExpr() {
    }
    
    public XPathAdapterExpr(XPathExpr expr) {
        this.expr = expr;
    }

    public void parse(String s) {
        XPathParser parser = new XPathParser();
        expr = parser.parse(s);
    }
    
    private Object convertArgs(AXml[] xmls) {
        if (xmls == null) {
            // A missing slot stays null rather than becoming an empty node list.
            return xmls;
        }
        ArrayList<AXml> list = new ArrayList<>(xmls.length);
        for (AXml xml : xmls) {
            list.add(xml);
        }
        return new XPathNodes(list);
    }

    @Override
    public Object eval(ExprEvaluator evaluator) {
        XPathContext context = createEvalContext(evaluator);
        
        Object result = expr.eval(context);
        if (result instanceof Iterable) {
            Iterator iter = ((Iterable) result).iterator();
            // An iterable result with no items yields null, one with exactly one item yields that
            // item, and one with two or more items is returned as is.
            if (!iter.hasNext()) {
                return null;
            }
            Object v = iter.next();
            if (!iter.hasNext()) {
                return v;
            }
        }
        return result;
    }

    private XPathContext createEvalContext(ExprEvaluator evaluator) {
        XPathContext context = new XPathContext(convertArgs(evaluator.getXmls("")));

        context.setLocale(evaluator.getLocale());
        for (Map.Entry<String, Object> entry : evaluator.refValueMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            context.setVariable(entry.getKey(), entry.getValue());
        }
        for (String slotName : evaluator.getSlotNames()) {
            AXml[] xmls = evaluator.getXmls(slotName);
            if (xmls != null && !"".equals(slotName)) {
                context.setVariable(slotName, convertArgs(xmls));
            }
        }
        return context;
    }

    @Override
    public Callable<Object> createEvalCallable(final ExprEvaluator evaluator) {
        // The context is built when the callable is created, not when it runs.
        final XPathContext context = createEvalContext(evaluator);
        return new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return expr.eval(context);
            }
        };
    }

    @Override
    public void apply(ExprVisitor visitor) {
        // Visitors cannot traverse this node, so a visitor walk over a tree that contains it
        // throws.
        throw new IllegalArgumentException("apply visitor not supported");
    }

    @Override
    public void applyToChildren(ExprVisitor visitor) {
        throw new IllegalArgumentException("apply visitor not supported");
    }
}
