package com.evtator.support.fj;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Provides a filtering iterable. Only these entries of the original iterable are produced
 * as a new iterable that are true of the given filter function.
 *
 */
public class FilteringIterable<A> extends IterableFj<A>
{
    /**
     * BREAK is compared by identity. Returning Boolean.FALSE only skips the element, while
     * returning BREAK ends the iteration.
     */
    public static final Boolean BREAK = new Boolean(false);

    FunctionalJava.F<A, Boolean> f;
    FunctionalJava.FFactory<A, Boolean> fFactory;

    public FilteringIterable(Iterable<A> a, FunctionalJava.F<A, Boolean> f)
    {
        super(a);
        this.f = f;
    }

    public FilteringIterable(Iterable<A> a, FunctionalJava.FFactory<A, Boolean> fFactory)
    {
        super(a);
        this.fFactory = fFactory;
    }

    @Override
    public Iterator<A> iterator()
    {
        // A factory yields a fresh function per iterator, so stateful filters are not shared
        // between iterations.
        FunctionalJava.F<A, Boolean> f2 = f != null ? f : fFactory.newF();
        return new FilteringIterator<A>(a.iterator(), f2);
    }


    // ======================================================================================================================
    // Inner classes

    private static class FilteringIterator<A> implements Iterator<A>
    {
        /**
         * Stands in for an accepted null element, because a null in next means "nothing found
         * yet".
         */
        static final Object nullToken = new Object();

        Iterator<A> a;
        FunctionalJava.F<A, Boolean> f;
        A next;
        /**
         * True when hasNext has moved the source past the element last returned by next.
         */
        boolean advanced;

        public FilteringIterator(Iterator<A> a, FunctionalJava.F<A, Boolean> f)
        {
            this.a = a;
            this.f = f;
        }

        @Override
        public boolean hasNext()
        {
            if (next == null)
            {
                next = findNext();
                advanced = true;
            }
            return next != null;
        }

        @Override
        public A next()
        {
            if (next == null)
            {
                next = findNext();
            }
            if (next == null)
                throw new NoSuchElementException();
            else
            {
                A r = next;
                next = null;
                advanced = false;
                if (r == nullToken)
                    return null;
                else
                    return r;
            }
        }

        @Override
        public void remove()
        {
            if (advanced)
                throw new IllegalStateException("remove is not supported after hasNext");
            a.remove();
        }

        /**
         * find next matching element, a null element is returned as nullToken
         */
        private A findNext()
        {
            while (a != null && a.hasNext())
            {
                A n = a.next();
                Boolean t = f.f(n);
                // The comparison unboxes t, so f must not return null.
                if (t == true)
                {
                    // n can be null, which would indicate the end
                    return n != null ? n : (A) nullToken;
                }
                else if (t == BREAK)
                {
                    // After BREAK the source is dropped, so every later search returns null and
                    // iteration ends.
                    a = null;
                }
            }
            return null;
        }

    }
}
