/*
 * Maps each source element with a function and yields only the non-null results, so null acts as
 * the skip signal and can never be yielded. The function is either fixed or taken from a factory
 * that is asked once per iterator call. The iterator looks one result ahead and tracks whether
 * that look-ahead has moved the source past the element last returned.
 */
package com.evtator.support.fj;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Provides an iterable that maps every element with f and returns only the results that are not null.
 *
 */
public class FilteringMappingIterable<A,B> extends IterableFj<B>
{
    /**
     * Held in this class's own field, since null is passed to super.
     */
    Iterable<A> a;
    FunctionalJava.F<A, B> f;
    FunctionalJava.FFactory<A, B> fFactory;

    public FilteringMappingIterable(Iterable<A> a, FunctionalJava.F<A, B> f)
    {
        super(null);
        this.a = a;
        this.f = f;
    }

    public FilteringMappingIterable(Iterable<A> a, FunctionalJava.FFactory<A, B> fFactory)
    {
        super(null);
        this.a = a;
        this.fFactory = fFactory;
    }

    public Iterator<B> iterator()
    {
        if (f != null)
        {
            return new MappingIterator<A, B>(a.iterator(), f);
        }
        else
        {
            // The factory is asked for a function on every iterator call, not once per iterable.
            return new MappingIterator<A, B>(a.iterator(), fFactory.newF());
        }
    }



    // ======================================================================================================================
    // Inner classes

    private static class MappingIterator<A,B> implements Iterator<B>
    {
        private final Iterator<A> a;
        private final FunctionalJava.F<A, B> f;
        private B next;
        /**
         * True when hasNext has moved the source past the element last returned by next.
         */
        private boolean advanced;

        public MappingIterator(Iterator<A> a, FunctionalJava.F<A, B> f)
        {
            this.a = a;
            this.f = f;
        }

        public boolean hasNext()
        {
            if (this.next == null)
            {
                // After this look-ahead the source may already be past the element the last next
                // returned. remove is refused until next hands out the buffered result.
                this.next = findNext();
                advanced = true;
            }
            return this.next != null;
        }

        public B next()
        {
            if (this.next == null)
            {
                this.next = findNext();
            }
            if (this.next == null)
                throw new NoSuchElementException();
            else
            {
                B r = this.next;
                this.next = null;
                advanced = false;
                return r;
            }
        }

        public void remove()
        {
            // Removing from the source now would hit the element read ahead by hasNext, not the
            // one last returned, hence the IllegalStateException.
            if (advanced)
                throw new IllegalStateException();
            a.remove();
        }

        private B findNext()
        {
            // Example: source 1, 2, 3 with f returning null for 2 consumes all three over two
            // calls and yields f(1), then f(3).
            while (a.hasNext())
            {
                B n = f.f(a.next());
                if (n != null)
                    return n;
            }
            return null;
        }

    }
}
