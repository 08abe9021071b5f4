package com.evtator.support.fj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides a block iterable. In every next call this iterable will ask the source iterator for
 * blockSize entries. Then it will call the function with the blocked source entries. It
 * will return one entry after the other, when the returned list is exhausted it will call the
 * source iterator and the function again.
 *
 */
class BlockIterable<A,B> extends IterableFj<B>
{
    Iterable<A> a;
    int blockSize;
    FunctionalJava.F<List<A>, List<B>> f;

    /**
     * The base iterable gets null; iteration uses this class's own source field.
     */
    public BlockIterable(Iterable<A> a, int blockSize, FunctionalJava.F<List<A>, List<B>> f)
    {
        super(null);
        this.a = a;
        this.blockSize = blockSize;
        this.f = f;
    }

    @Override
    public Iterator<B> iterator()
    {
        return new BlockIterator<A, B>(a.iterator(), blockSize, f);
    }



    // ======================================================================================================================
    // Inner classes

    private static class BlockIterator<A,B> implements Iterator<B>
    {
        Iterator<A> a;
        int blockSize;
        FunctionalJava.F<List<A>, List<B>> f;

        List<A> src;
        List<B> dst;
        int idx;

        public BlockIterator(Iterator<A> a, int blockSize, FunctionalJava.F<List<A>, List<B>> f)
        {
            this.a = a;
            this.blockSize = blockSize;
            this.f = f;

            // The same src list is cleared and refilled for every block, so f must not keep the
            // list it receives.
            this.src = new ArrayList<>(blockSize);
            this.dst = null;
        }

        @Override
        public boolean hasNext()
        {
            if (dst != null && idx < dst.size())
            {
                return true;
            }
            else
            {
                // f must return at least one element for each non-empty block. An empty result
                // makes next() fail in dst.get although hasNext was true.
                return a.hasNext();
            }
        }

        @Override
        public B next()
        {
            if (dst == null || idx >= dst.size())
            {
                idx = 0;
                src.clear();
                // Example: 10 source entries with blockSize 4 call f with blocks of 4, 4 and 2
                // entries.
                for (int i = 0; i < blockSize && a.hasNext(); i++)
                {
                    src.add(a.next());
                }
                dst = f.f(src);
            }
            return dst.get(idx++);
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("remove not supported");
        }

    }
}
