/*
 * Evaluates a list literal to a lazy iterable: element expressions are evaluated only when an
 * iterator reaches them, in order, and each value is cached in a list shared by every iterator of
 * that iterable. Each element is thus evaluated at most once per iterable, and later iterators
 * read the cached values.
 */
package com.evtator.support.expr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListExpr extends Expr {

    public final Expr[] exprs;

    public ListExpr(Expr[] exprs) {
        this.exprs = exprs;
    }

    @Override
    public Object eval(ExprEvaluator evaluator) {
        return new ResultIterable(evaluator);
    }

    private class ResultIterable implements Iterable<Object> {

        final ExprEvaluator evaluator;
        List<Object> cachedValues = new ArrayList<Object>(); // for speed-up

        public ResultIterable(ExprEvaluator evaluator) {
            this.evaluator = evaluator;
        }

        @Override
        public Iterator<Object> iterator() {
            return new ResultIterator(evaluator, cachedValues);
        }
    }

    private class ResultIterator implements Iterator<Object> {

        ExprEvaluator evaluator;
        List<Object> cachedValues;
        int currentIndex = 0;

        public ResultIterator(ExprEvaluator evaluator, List<Object> cachedValues) {
            this.evaluator = evaluator;
            this.cachedValues = cachedValues;
        }

        @Override
        public boolean hasNext() {
            // Depends only on the number of element expressions, not on the cache.
            return currentIndex < exprs.length;
        }

        @Override
        public Object next() {
            // For example, with elements a and b, a first iterator that has read only a leaves one
            // cached value; a second iterator returns it from the cache, then evaluates b itself
            // and adds it for all iterators.
            if (currentIndex < cachedValues.size()) {
                return cachedValues.get(currentIndex++);
            } else if (currentIndex == cachedValues.size()) { // otherwise cache incorrect
                Object value = exprs[currentIndex++].eval(evaluator);
                cachedValues.add(value);
                return value;
            }
            throw new IllegalStateException("Internal error: cached list values not managed correctly!");
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void apply(ExprVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void applyToChildren(ExprVisitor visitor) {
        for (int i = 0; i < exprs.length; i++) {
            exprs[i].apply(visitor);
        }
    }
}
