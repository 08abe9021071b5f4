/*
 * Walks a nested structure depth first. Any element that is itself an Iterable is opened in place
 * and its contents are yielded, null elements are skipped, and the enclosing level resumes after a
 * nested one ends. A chain of NestedIterator nodes, each linked to its parent, forms the stack.
 * The next element is found ahead of time, in the constructor and after every next, so hasNext
 * only checks that buffer.
 */
package com.evtator.support.fj;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Provides a flattening iterable. Elements that are iterables themselves are iterated recursively,
 * after a nested iterable is exhausted the enclosing iterator is continued where it left off.
 * Null elements are skipped.
 *
 */
class FlatteningIterable<A> extends IterableFj<A>
{
    public FlatteningIterable(Iterable<A> a)
    {
        super(a);
    }

    @Override
    public Iterator<A> iterator()
    {
        return new FlatteningIterator<A>(a.iterator());
    }



    // ======================================================================================================================
    // Inner classes

    private static class FlatteningIterator<A> implements Iterator<A>
    {
        NestedIterator<A> current;
        A next;

        public FlatteningIterator(Iterator<A> a)
        {
            // The root node has no parent, so popping past it ends findNext's loop. The source is
            // already read when the iterator is created.
            this.current = new NestedIterator<A>(null, a);
            findNext();
        }

        /**
         * checks whether next is already found
         */
        @Override
        public boolean hasNext()
        {
            // Because nulls are skipped, an empty buffer means the end.
            return next != null;
        }

        @Override
        public A next()
        {
            if (next == null)
                throw new NoSuchElementException();
            else
            {
                A r = next;
                findNext();
                return r;
            }
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("remove not supported");
        }

        /**
         * find next non null element
         */
        private void findNext()
        {
            while (this.current != null)
            {
                if (this.current.hasNext())
                {
                    this.next = this.current.next();
                    // A null element just loops on to the next one.
                    if (this.next == null)
                    {
                        // nothing to do
                    }
                    else if (this.next instanceof Iterable)
                    {
                        // The Iterable element itself is never returned. Its contents are cast to
                        // A unchecked, and an empty one adds nothing. Example: 1, [2, [3]], null,
                        // 4 yields 1, 2, 3, 4.
                        this.current = new NestedIterator<A>(this.current, ((Iterable<A>)this.next).iterator());
                    }
                    else
                    {
                        return;
                    }
                }
                else
                {
                    // Popping to the parent resumes the outer level right after the nested
                    // element.
                    this.current = this.current.parent;
                }
            }
            // Needed because the loop can end with next still holding a null element or an empty
            // nested Iterable.
            this.next = null;
        }

    }

    /**
     * Delegates to the wrapped iterator and only adds the parent link. Its remove is never
     * reached, since FlatteningIterator refuses remove.
     */
    private static class NestedIterator<A> implements Iterator<A>
    {
        NestedIterator<A> parent;
        Iterator<A> a;

        public NestedIterator(NestedIterator<A> parent, Iterator<A> a)
        {
            this.parent = parent;
            this.a = a;
        }

        @Override
        public boolean hasNext()
        {
            return this.a.hasNext();
        }

        @Override
        public A next()
        {
            return this.a.next();
        }

        @Override
        public void remove()
        {
            this.a.remove();
        }

    }
}
