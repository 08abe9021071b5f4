/*
 * Implements a comprehension: the range expression is evaluated once when the generator is
 * evaluated, and the result is a lazy iterable. Each iteration binds the identifier to the next
 * range item, checks the conditions, and yields the body's value for items that pass, restoring
 * the identifier's previous value afterwards. Results are cached in a list shared by all iterators
 * of the same iterable, together with how many range items each one consumed, so later iterators
 * replay the cache instead of re-evaluating conditions and body.
 */
package com.evtator.support.expr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class Generator extends Expr {

    public final Expr bodyExpr;
    public final Ident ident;
    public final Expr rangeExpr;
    public final Expr[] conditions;
    public final int line, column;

    public Generator(Expr bodyExpr, Ident ident, Expr rangeExpr, Expr[] conditions, int line, int column) {
        this.bodyExpr = bodyExpr;
        this.ident = ident;
        this.rangeExpr = rangeExpr;
        this.conditions = conditions;
        this.line = line;
        this.column = column;
    }

    @Override
    public Object eval(ExprEvaluator evaluator) {
        Object range = rangeExpr.eval(evaluator);
        return new ResultIterable(evaluator, range, conditions);
    }

    @Override
    public void apply(ExprVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void applyToChildren(ExprVisitor visitor) {
        bodyExpr.apply(visitor);
        rangeExpr.apply(visitor);
        for (Expr condition : conditions)
            condition.apply(visitor);
    }

    /**
     * One instance per evaluation; its cache outlives individual iterators, so iterating the same
     * result again does not re-evaluate body or conditions for elements already cached.
     */
    private class ResultIterable implements Iterable<Object> {

        final ExprEvaluator evaluator;
        final Object range;
        List<CachedValue> cachedValues = new ArrayList<CachedValue>(); // for speed-up

        public ResultIterable(ExprEvaluator evaluator, Object range, Expr[] conditions) {
            this.evaluator = evaluator;
            this.range = range;
        }

        @Override
        public Iterator<Object> iterator() {
            // Each iterator walks its own fresh iterator over the range, which must yield the same
            // items every time for the cached counts to line up.
            Iterator<?> rangeIterator = ExprEvaluatorUtil.createListIterator(range);
            return new ResultIterator(rangeIterator, cachedValues, evaluator);
        }
    }

    private class ResultIterator implements Iterator<Object> {

        Iterator<?> rangeIterator; // assumes the iterator is not used from different threads simultaneously
        List<CachedValue> cachedValues;
        ExprEvaluator evaluator;
        int index = 0;
        /**
         * Lookahead filled by hasNext, so that a following next() does not advance again; null
         * means not yet computed.
         */
        NextInfo next;

        public ResultIterator(Iterator<?> rangeIterator, List<CachedValue> cachedValues, ExprEvaluator evaluator) {
            this.rangeIterator = rangeIterator;
            this.cachedValues = cachedValues;
            this.evaluator = evaluator;
        }

        @Override
        public boolean hasNext() {
            if (next == null)
                next = nextInfo();
            return next.hasNext;
        }

        @Override
        public Object next() {
            if (next == null)
                next = nextInfo();
            if (!next.hasNext)
                throw new NoSuchElementException();
            Object obj = next.obj;
            next = null;
            return obj;
        }

        public NextInfo nextInfo() {
            if (index < cachedValues.size()) {
                // Replay: skip exactly the range items the cached element consumed, keeping this
                // iterator's range position in step with the cache. For example, with range
                // 1,2,3,4 and condition x > 2, the first cached entry records 3 items.
                for (int i = 0; i < cachedValues.get(index).inputRangeItemCount; i++)
                    rangeIterator.next();
                return new NextInfo(true, cachedValues.get(index++).value);
            } else if (index == cachedValues.size()) { // otherwise cache incorrect
                // Incremented before computing, so once the range is exhausted the index is past
                // the cache size and the lookahead stays at hasNext false.
                index++;
                Object savedValue = evaluator.getValue(ident.name);
                int inputRangeItemCount = 0;
                while (rangeIterator.hasNext()) {
                    Object nextRangeValue = rangeIterator.next();
                    inputRangeItemCount++;
                    evaluator.setValue(ident.name, nextRangeValue);
                    try {
                        boolean conditionsSatisfied = true;
                        for (Expr condition : Generator.this.conditions) {
                            Object conditionVal = condition.eval(evaluator);
                            // Only a Boolean false rejects an item; null or any non-Boolean
                            // condition value counts as satisfied.
                            if (conditionVal instanceof Boolean && !((Boolean) conditionVal)) {
                                conditionsSatisfied = false;
                                break;
                            }
                        }
                        if (conditionsSatisfied) {
                            Object nextValue = Generator.this.bodyExpr.eval(evaluator);
                            // The count includes the rejected items before this one, so a replay
                            // advances past them too.
                            cachedValues.add(new CachedValue(inputRangeItemCount, nextValue));
                            return new NextInfo(true, nextValue);
                        }
                    } finally { // restore value in evaluator
                        evaluator.setValue(ident.name, savedValue);
                    }
                }
                return new NextInfo(false, null);
            }
            throw new IllegalStateException("Internal error: cached list values not managed correctly!");
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    private static class NextInfo {

        public final boolean hasNext;
        public final Object obj;

        public NextInfo(boolean hasNext, Object obj) {
            this.hasNext = hasNext;
            this.obj = obj;
        }
    }

    private static class CachedValue {

        /**
         * Range items read to produce this value, counted from the previous result.
         */
        public final int inputRangeItemCount;
        public final Object value;

        public CachedValue(int inputRangeItemCount, Object value) {
            this.inputRangeItemCount = inputRangeItemCount;
            this.value = value;
        }
    }
}
