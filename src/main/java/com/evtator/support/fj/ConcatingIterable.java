/*
 * Yields every element of the first iterable, then every element of the second, with a fresh pair
 * of source iterators for each iterator call. The first is kept in the inherited field a set
 * through super, the second in b. The iterator drops each source once it reports no more elements.
 * It also remembers which source produced the last element, so remove can go back to it.
 */
package com.evtator.support.fj;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Provides a concatenated iterator of two iterables.
 *
 */
class ConcatingIterable<A> extends IterableFj<A>
{
    Iterable<A> b;

    public ConcatingIterable(Iterable<A> a, Iterable<A> b)
    {
        super(a);
        this.b = b;
    }

    @Override
    public Iterator<A> iterator()
    {
        return new ConcatingIterator<>(a.iterator(), b.iterator());
    }



    // ======================================================================================================================
    // Inner classes

    private static class ConcatingIterator<A> implements Iterator<A>
    {
        Iterator<A> a;
        Iterator<A> b;
        Iterator<A> last;

        public ConcatingIterator(Iterator<A> a, Iterator<A> b)
        {
            this.a = a;
            this.b = b;
        }

        @Override
        public boolean hasNext()
        {
            // An exhausted source is set to null, so later calls skip straight to b.
            if (a != null)
            {
                if (a.hasNext())
                {
                    return true;
                }
                else
                {
                    a = null;
                }
            }
            if (b != null)
            {
                if (b.hasNext())
                {
                    return true;
                }
                else
                {
                    b = null;
                }
            }
            return false;
        }

        @Override
        public A next()
        {
            if (a != null)
            {
                last = a;
                A r = a.next();
                // Checking right after taking an element lets next switch to b without a prior
                // hasNext call.
                if (!a.hasNext())
                {
                    a = null;
                }
                return r;
            }
            else if (b != null)
            {
                last = b;
                A r = b.next();
                if (!b.hasNext())
                {
                    b = null;
                }
                return r;
            }
            else
            {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove()
        {
            // last still points at a source even after that source is nulled, so removing its
            // final element works. Clearing it afterwards makes a second remove in a row throw
            // IllegalStateException.
            if (last == null)
                throw new IllegalStateException();
            last.remove();
            last = null;
        }

    }
}
