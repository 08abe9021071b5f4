package com.evtator.support.fj;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Provides a block iterable. In every next call this iterable will ask the source iterator for
 * blockSize entries. Then it will call the function with the blocked source entries. It
 * will return one entry after the other, when the returned array is exhausted it will call the
 * source iterator and the function again.
 *
 */
class BlockIterableA<A,B> extends IterableFj<B>
{
    Iterable<A> a;
    Class<A> classA;
    int blockSize;
    FunctionalJava.F<A[], B[]> f;

    public BlockIterableA(Iterable<A> a, Class<A> classA, int blockSize, FunctionalJava.F<A[], B[]> f)
    {
        super(null);
        this.a = a;
        this.classA = classA;
        this.blockSize = blockSize;
        this.f = f;
    }

    @Override
    public Iterator<B> iterator()
    {
        return new BlockIterator<>(a.iterator(), classA, blockSize, f);
    }


    // ======================================================================================================================
    // Inner classes

    private static class BlockIterator<A, B> implements Iterator<B>
    {
        Iterator<A> a;
        int blockSize;
        FunctionalJava.F<A[], B[]> f;

        A[] src;
        B[] dst;
        int idx;
        int count;

        public BlockIterator(Iterator<A> a, Class<A> classA, int blockSize, FunctionalJava.F<A[], B[]> f)
        {
            this.a = a;
            this.blockSize = blockSize;
            this.f = f;

            // f always receives an array of exactly blockSize length, typed by classA.
            this.src = (A[])Array.newInstance(classA, blockSize);
            this.dst = null;
        }

        @Override
        public boolean hasNext()
        {
            // count is the number of source entries read for the block, not dst.length, so dst
            // must hold at least count entries.
            if (dst != null && idx < count)
            {
                return true;
            }
            else
            {
                return a.hasNext();
            }
        }

        @Override
        public B next()
        {
            if (dst == null || idx >= count)
            {
                idx = 0;
                // Clearing first means a short last block ends in nulls, not in leftovers.
                // Example: blockSize 4 with 6 entries gives f [e5, e6, null, null] on the second
                // call.
                Arrays.fill(src, null);
                count = 0;
                while (count < blockSize && a.hasNext())
                {
                    src[count] = a.next();
                    count++;
                }
                dst = f.f(src);
                // Returned entries are nulled below, so copying keeps that from altering an array
                // f may still hold.
                dst = Arrays.copyOf(dst, dst.length);     // work on a copy, returned entries are cleared
            }
            B r = dst[idx];
            // Drops the reference once handed out, so the block array does not keep consumed
            // results alive.
            dst[idx] = null;
            idx++;
            return r;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("remove not supported");
        }

    }
}
