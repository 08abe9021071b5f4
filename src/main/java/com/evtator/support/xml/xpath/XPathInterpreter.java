package com.evtator.support.xml.xpath;

import com.evtator.support.fj.IterableFj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Interpreter class for {@link XPathExpr} to evaluate a parsed xpath step by step
 */
public class XPathInterpreter {

    /**
     * An XPath expression with the evaluation context
     */
    public static class StackFrame {
        public XPathExpr expr;
        public XPathContext context;

        /**
         * Creates a new stack frame
         * @param expr the next expression to evaluate
         * @param ctxt the evaluation context
         */
        public StackFrame(XPathExpr expr, XPathContext ctxt) {
            this.expr = expr;
            this.context = ctxt;
        }
    }

    /** the expression stack */
    public Stack<StackFrame> stack;
    /** the result stack */
    public Stack<Object> results;

    /**
     * Creates a new interpreter
     * @param expr the top xpath expression to evaluate
     * @param ctxt the initial evaluation context
     */
    public XPathInterpreter(XPathExpr expr, XPathContext ctxt) {
        stack = new Stack<StackFrame>();
        results = new Stack<Object>();
        expr.push(this, ctxt);
    }

    /**
     * Adds an expression on top of the expression stack
     * @param expr the next expression to evaluate
     * @param ctxt the evaluation context
     */
    public void pushExpr(XPathExpr expr, XPathContext ctxt) {
        stack.push(new StackFrame(expr, ctxt));
    }

    /**
     * Adds a list of expressions on top of the expression stack
     * @param exprs the exptessions to evaluate
     * @param ctxt the evaluation context for all the expressions
     */
    public void pushExprs(List<XPathExpr> exprs, XPathContext ctxt) {
        for (int i = exprs.size() - 1; i >= 0; i--) {
            exprs.get(i).push(this, ctxt);
        }
    }

    /**
     * Adds a result on the result stack
     * @param o the result to add
     */
    public void pushResult(Object o) {
        results.push(o);
    }

    /**
     * Returns and removes the top result from the result stack
     * @return the result object
     */
    public Object popResult() {
        return results.pop();
    }

    /**
     * Returns and removes a list of results from the result stack
     * @param count the number of results to pop
     * @return the list of results
     */
    public ArrayList<Object> popResults(int count) {
        ArrayList<Object> list = new ArrayList<Object>(count);
        for (int i = 0; i < count; i++) {
            list.add(results.pop());
        }
        Collections.reverse(list);
        return list;
    }

    /**
     * Performs a Evaluation step on the top expression of the expression stack
     * @return the evaluated expression
     */
    public XPathExpr evalStep() {
        if (stack.size() > 0) {
            StackFrame stackFrame = stack.pop();
            stackFrame.expr.evalImpl(this, stackFrame.context);
            return stackFrame.expr;
        }
        return null;
    }

    /**
     * Checks whether evaluation has finished
     *
     * @return true, if evaluation has finished
     */
    public boolean finished() {
        return stack.size() == 0;
    }

    /**
     * Returns the xpath result.
     *
     * @return an iterable of all the result elements
     */
    public Iterable getResult() {
        return IterableFj.flatten(results);
    }
}
