/*
 * Yields the elements of a with all elements of b placed at a position set by idx, with fresh
 * source iterators for each iterator call. On each next, the iterator compares the count of
 * elements taken from a with idx to pick a source. hasNext is true while either source has
 * elements left, and remove is not supported.
 */
package com.evtator.support.fj;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Provides an iterator that inserts a list at a given position.
 *
 */
class InsertingIterable<A> extends IterableFj<A>
{
    int idx;
    Iterable<A> b;

    public InsertingIterable(Iterable<A> a, int idx, Iterable<A> b)
    {
        super(a);
        this.idx = idx;
        this.b = b;
    }

    @Override
    public Iterator<A> iterator()
    {
        return new InsertingIterator<A>(a.iterator(), idx, b.iterator());
    }



    // ======================================================================================================================
    // Inner classes

    private static class InsertingIterator<A> implements Iterator<A>
    {
        int idx;
        /**
         * Number of elements already taken from a, starting at 0.
         */
        int aPos;
        Iterator<A> a;
        Iterator<A> b;

        public InsertingIterator(Iterator<A> a, int idx, Iterator<A> b)
        {
            this.a = a;
            this.idx = idx;
            this.b = b;
        }

        public boolean hasNext()
        {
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

        public A next()
        {
            // && binds tighter than ||. a is used while idx is beyond aPos + 1 or once b is
            // exhausted. An empty b is dropped here before choosing.
            if (b != null && !b.hasNext())
            {
                // Dropping an empty b first makes every choice fall to a, so an empty insert
                // leaves a unchanged.
                b = null;
            }
            // Example with idx 2, a = x, y, z and b = p, q. First, 2 > 1 takes x. Then 2 > 2
            // fails, so p and q follow. Then b is null, and y and z finish, giving x, p, q, y, z.
            // With idx 0 or 1, b comes first; if a runs out before idx, b follows all of a.
            if (a != null && idx > aPos + 1 || b == null)
            {
                if (a != null)
                {
                    aPos++;
                    A r = a.next();
                    // Checking right after the element drops an exhausted a, so the next call goes
                    // to b without needing hasNext.
                    if (!a.hasNext())
                    {
                        a = null;
                    }
                    return r;
                }
                else
                {
                    throw new NoSuchElementException();
                }
            }
            else
            {
                A r = b.next();
                if (!b.hasNext())
                {
                    b = null;
                }
                return r;
            }
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

    }
}
