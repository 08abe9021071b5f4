/*
 * Prefetches elements of a source iterator into a blocking queue on ThreadPoolExecutor threads,
 * and the consumer drains that queue. Each iterator() call builds a ThreadIterator that submits a
 * fill task at once, and findNext() calls fill() again after each normal element. A
 * compare-and-set from IDLE to FILLING keeps a new task from starting while one is filling. Null
 * elements, the end of the source and failures travel through the queue as marker objects. The end
 * and failure markers are put back after being taken, so later calls see them again.
 */
package com.evtator.support.fj;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

class ThreadIterable<A> extends IterableFj<A> {

  ThreadPoolExecutor tpe;
  int prefetchSize;

  public ThreadIterable(Iterable<A> iterable, ThreadPoolExecutor tpe, int prefetchSize) {
    super(iterable);
    this.tpe = tpe;
    this.prefetchSize = prefetchSize;
  }

  public Iterator<A> iterator() {
    return new ThreadIterator<A>(a.iterator(), tpe, prefetchSize);
  }

  static private class ThreadIterator<A> implements Iterator<A> {

    Iterator<A> source;
    ThreadPoolExecutor tpe;
    int prefetchSize;
    ArrayBlockingQueue<A> queue;
    A next;

    static final int IDLE = 0;
    static final int FILLING = 1;
    AtomicInteger state = new AtomicInteger(IDLE);
    volatile boolean canceled = false;

    static final Object nullToken = new Object();
    static final Object endToken = new Object();
    final ExceptionToken exceptionToken = new ExceptionToken();

    public ThreadIterator(Iterator<A> source, ThreadPoolExecutor tpe, int prefetchSize) {
      this.source = source;
      this.tpe = tpe;
      this.prefetchSize = prefetchSize;
      // Capacity is prefetchSize plus the pool's maximum size; add() throws IllegalStateException
      // if it is called while the queue is full.
      queue = new ArrayBlockingQueue<A>(prefetchSize + tpe.getMaximumPoolSize());
      fill();
    }

    /**
     * The taken element is cached in next. The markers are non-null, so a null source element
     * still counts as present.
     */
    public boolean hasNext() {
      if (next == null) {
        next = findNext();
      }
      return next != null;
    }

    public A next() {
      if (next == null) {
        next = findNext();
      }
      if (next == null) {
        throw new NoSuchElementException();
      }
      A result = next;
      next = null;
      if (result == nullToken) return null;
      return result;
    }

    private A findNext() {
      if (canceled) return null;
      A next;
      try {
        next = queue.take();
      }
      catch (InterruptedException e) {
        // After an interrupt, canceled makes each later findNext() report the end without
        // blocking.
        canceled = true;
        throw new RuntimeException(e);
      }
      if (next == exceptionToken) {
        queue.add(next);
        throw exceptionToken.exception;
      }
      if (next == endToken) {
        queue.add(next);
        return null;
      }
      else {
        fill();
        return next;
      }
    }

    private void fill() {
      if (!state.compareAndSet(IDLE, FILLING)) {
        // we are already filling
        // so we want out...
        return;
      }
      tpe.execute(new Runnable() {
        public void run() {
          try {
            while (true) {
              // Once the queue holds prefetchSize - 1 elements, the task pulls one more, marks the
              // state IDLE and queues it inside the source lock, then exits. With prefetchSize 4
              // and no concurrent takes, it stops after the fourth queued element.
              if (queue.size() >= prefetchSize - 1) {
                A next = (A)endToken;
                synchronized (source) {
                  if (source.hasNext()) {
                    next = source.next();
                    if (next == null) next = (A) nullToken;
                  }
                  state.set(IDLE);
                  queue.add(next);
                }
                break;
              }
              if (canceled) break;
              A next = (A)endToken;
              synchronized (source) {
                if (source.hasNext()) {
                  next = source.next();
                  if (next == null) next = (A) nullToken;
                }
              }
              queue.add(next);
              if (next == endToken) break;
            }
          }
          catch (RuntimeException e) {
            // Failures are stored in this iterator's own token and rethrown by findNext() on the
            // consumer thread; throwables that are not RuntimeExceptions are wrapped in one.
            exceptionToken.exception = e;
            queue.add((A)exceptionToken);
          }
          catch (Throwable e) {
            exceptionToken.exception = new RuntimeException(e);
            queue.add((A)exceptionToken);
          }
        }
      });

    }


    public void remove() {
      throw new UnsupportedOperationException("remove not supported");
    }

  }

  private static class ExceptionToken {
    public RuntimeException exception;
  }
}
