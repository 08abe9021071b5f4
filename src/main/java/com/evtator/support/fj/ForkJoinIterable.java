package com.evtator.support.fj;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Provides a multithreaded map.
 * This map is running the function in the configured number of threads and producing the results
 * as soon as possible.
 *
 */
public class ForkJoinIterable<A,B> extends IterableFj<B>
{
    Iterable<A> a;
    FunctionalJava.F<A, B> f;
    ThreadPoolExecutor tpe;
    int parallelExecutions;
    boolean keepOrder;

    public ForkJoinIterable(Iterable<A> a, FunctionalJava.F<A, B> f, ThreadPoolExecutor tpe, int parallelExecutions)
    {
        super(null);
        this.a = a;
        this.f = f;
        this.tpe = tpe;
        this.parallelExecutions = parallelExecutions;
        // Order is kept unless setKeepOrder(false) is called before iterator(), which copies the
        // flag.
        this.keepOrder = true;
    }

    /**
     * Sets keep order.
     * When set to true the order is kept in the result as in the source list. The source iterator
     * is then called in the iterating thread.
     * When set to false the source iterator is called inside the worker threads and the order in the
     * results is just dependent on the calculation time.
     *
     * @param keepOrder {@code true} when order should be kept, defaults to {@code true}
     * @return this
     */
    public ForkJoinIterable setKeepOrder(boolean keepOrder)
    {
        this.keepOrder = keepOrder;
        return this;
    }

    @Override
    public ForkJoinIterator<A, B> iterator()
    {
        return new ForkJoinIterator<A, B>(a.iterator(), f, tpe, parallelExecutions, keepOrder);
    }


    // ======================================================================================================================
    // Inner classes

    public static class ForkJoinIterator<A,B> implements Iterator<B>
    {
        Iterator<A> a;
        FunctionalJava.F<A, B> f;
        ThreadPoolExecutor tpe;
        int parallelExecutions;
        ArrayBlockingQueue<FutureTask<B>> queue;

        B next;
        volatile boolean canceled;
        /**
         * endToken is a per-iterator marker compared by identity. It is cast into A and B so that
         * it can pass through the source slot and the FutureTask<B> result.
         */
        Object endToken = new Object();
        boolean keepOrder;

        public ForkJoinIterator(Iterator<A> a, FunctionalJava.F<A,B> f, ThreadPoolExecutor tpe, int parallelExecutions, boolean keepOrder)
        {
            this.a = a;
            this.f = f;
            this.tpe = tpe;
            this.parallelExecutions = parallelExecutions;
            this.keepOrder = keepOrder;

            // Capacity bounds the tasks in flight to parallelExecutions, which must be at least 1
            // for ArrayBlockingQueue.
            this.queue = new ArrayBlockingQueue<>(parallelExecutions);

            // The first tasks start at construction, before any call to hasNext.
            fill();
        }

        public boolean hasNext()
        {
            try
            {
                while (queue.size() > 0)
                {
                    // Blocks on the head task. The loop is needed because without keepOrder a task
                    // that found no element can be queued ahead of one that did.
                    if (queue.peek().get() != endToken)
                    {
                        return true;
                    }
                    else
                    {
                        // An endToken head is removed without refilling, so once the source is
                        // done the queue shrinks to empty.
                        queue.take();
                    }
                }
                return false;
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
            catch (ExecutionException e)
            {
                // The cause thrown by f is rethrown wrapped. The failed task stays at the head, so
                // calling again throws again.
                if (e.getCause() != null)
                    throw new RuntimeException(e.getCause());
                else
                    throw new RuntimeException(e);
            }
        }

        @Override
        public B next()
        {
            // This relies on hasNext having removed endToken heads, because next does not skip
            // them.
            if (queue.size() == 0)
                throw new NoSuchElementException();
            try
            {
                FutureTask<B> nextFt  = queue.take();
                B next = nextFt.get();
                if (next == endToken)
                    throw new NoSuchElementException("unexpected endToken, hasNext() not called?");
                // Refilling after each taken result keeps parallelExecutions tasks queued. Tasks
                // started after the source ends just return endToken.
                fill();
                return next;
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
            catch (ExecutionException e)
            {
                if (e.getCause() != null)
                    throw new RuntimeException(e.getCause());
                else
                    throw new RuntimeException(e);
            }
        }

        /**
         * Waits for every queued task to finish without taking any result from the queue.
         */
        public void join()
        {
            for (FutureTask<B> task : queue)
            {
                try
                {
                    task.get();
                }
                catch (InterruptedException e)
                {
                    throw new RuntimeException(e);
                }
                catch (ExecutionException e)
                {
                    if (e.getCause() != null)
                        throw new RuntimeException(e.getCause());
                    else
                        throw new RuntimeException(e);
                }
            }
        }


        private void fill()
        {
            while (queue.size() < parallelExecutions)
            {
                FutureTask<B> ft;
                if (keepOrder)
                {
                    // synchronize source iteration call and start calculation
                    // if there are no more elements endToken is returned
                    A next = (A) endToken;
                    // The same lock guards the source in both modes, so a hasNext/next pair is
                    // never split between threads.
                    synchronized (a)
                    {
                        if (a.hasNext())
                            next = a.next();
                    }
                    // A final copy is needed for the anonymous Callable.
                    final A next2 = next;
                    ft = new FutureTask<B>(new Callable<B>()
                    {
                        @Override
                        public B call() throws Exception
                        {
                            if (next2 != endToken)
                                return f.f(next2);
                            else
                                return (B) endToken;
                        }
                    });
                }
                else
                {
                    // do iteration and start calculation inside thread
                    // if there are no more elements endToken is returned
                    ft = new FutureTask<B>(new Callable<B>()
                    {
                        @Override
                        public B call() throws Exception
                        {
                            A next = (A) endToken;
                            // Without keepOrder, several workers pull from the shared source. The
                            // element a task gets depends on timing, so result order follows the
                            // calculation time.
                            synchronized (a)
                            {
                                if (a.hasNext())
                                    next = a.next();
                            }
                            if (next != endToken)
                                return f.f(next);
                            else
                                return (B) endToken;
                        }
                    });
                }
                // The loop keeps the size below capacity, so add never hits a full queue. The task
                // is queued before it is executed.
                queue.add(ft);
                tpe.execute(ft);
            }
        }

        /**
         * not supported
         */
        public void remove()
        {
            throw new UnsupportedOperationException("remove not supported");
        }
    }
}
