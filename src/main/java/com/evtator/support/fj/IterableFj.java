/*
 * Wraps any Iterable in a chainable facade. Static helpers take a plain Iterable, and the instance
 * methods pass this to them or wrap it in decorator subclasses; the mapping, sorting and threaded
 * decorators shown here do their work only when iterator() is called. A chain such as
 * map(f).sort(c).toList() therefore walks the source only at the terminal call. Terminal
 * operations such as exists, first, forall, toList and toString start a fresh iterator on each
 * call, so a source that can be iterated only once supports only one of them.
 */
package com.evtator.support.fj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.IntFunction;

/**
 * Mitigates some of the awkwardness of working with {@link Iterable iterables} of all kinds and encourages
 * using {@link FunctionalJava.F}.
 *
 * @param <A> the data type we iterate over
 */
public class IterableFj<A> implements Iterable<A> {

  /**
   * Shared raw-typed empty instance. Its wrapped source stays null, so iterator(), exists() and
   * first() are overridden rather than delegating to it.
   */
  public static final IterableFj EMPTY_ITERABLE = new IterableFj() {
    @Override
    public Iterator iterator() {
      return Collections.emptySet().iterator();
    }

    @Override
    public boolean exists() {
      return false;
    }

    @Override
    public Object first() {
      return null;
    }
  };

  /**
   * Hands out the single shared EMPTY_ITERABLE for any element type; the unchecked conversion
   * holds because it never yields an element.
   */
  @SuppressWarnings("unchecked")
  public static <A> IterableFj<A> empty() {
    return EMPTY_ITERABLE;
  }

  /**
   * Short-circuits on the first element the predicate accepts, and an empty iterable gives false.
   * A null iterable throws from the for-each loop, unlike exists(Iterable).
   */
  public static <A> boolean exists(Iterable<A> iter, FunctionalJava.F<A, Boolean> pred) {
    for (A o : iter) {
      if (pred.f(o)) return true;
    }
    return false;
  }

  /**
   * Collections answer through isEmpty() without creating an iterator, and other iterables check a
   * single hasNext(). A null argument fails the instanceof test and yields false.
   */
  public static boolean exists(Iterable<?> iter) {
    if (iter instanceof Collection<?>) {
      Collection<?> coll = (Collection<?>) iter;
      return !coll.isEmpty();
    }
    return iter != null && iter.iterator().hasNext();
  }

  /**
   * Collections report size() directly and null counts as 0. Any other iterable is walked to the
   * end, which uses up a single-pass source.
   */
  public static int count(Iterable<?> iter) {
    if (iter instanceof Collection<?>) {
      Collection<?> coll = (Collection<?>) iter;
      return coll.size();
    }
    else if (iter == null) {
      return 0;
    }
    else {
      int c = 0;
      //noinspection UnusedDeclaration
      for (Object o : iter) {
        c++;
      }
      return c;
    }
  }

  /**
   * Stops at the first rejected element; an empty iterable yields true, since no element fails.
   */
  public static <A> boolean forall(Iterable<A> iter, FunctionalJava.F<A, Boolean> pred) {
    for (A o : iter) {
      if (!pred.f(o))
        return false;
    }
    return true;
  }

  /**
   * Returns the first accepted element, or null when none is accepted, so a matching null element
   * looks the same as no match.
   */
  public static <A> A first(Iterable<A> iter, FunctionalJava.F<A, Boolean> pred) {
    for (A o : iter) {
      if (pred.f(o))
        return o;
    }
    return null;
  }

  /**
   * Lists are read with get(0) instead of an iterator; null or empty input yields null.
   */
  public static <A> A first(Iterable<A> iter) {
    if (iter == null) {
      return null;
    }
    else if (iter instanceof List<A>) {
      List<A> list = (List<A>) iter;
      return (list.isEmpty()) ? null : list.get(0);
    }
    else {
      Iterator<A> it = iter.iterator();
      if (it.hasNext())
        return it.next();
      else
        return null;
    }
  }

  /**
   * Single-element iterable in which each iterator() call starts from value again. A null value
   * produces an empty iteration. After the one element, next() returns null instead of throwing.
   */
  public static <A> IterableFj<A> get(final A value) {
    return new IterableFj<A>() {
      public Iterator<A> iterator() {
        return new Iterator<A>() {
          A iV = value;

          public boolean hasNext() {
            return iV != null;
          }

          public A next() {
            A next = iV;
            iV = null;
            return next;
          }

          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  public static <A> FilteringIterable<A> filter(Iterable<A> iterable, FunctionalJava.F<A, Boolean> pred) {
    return new FilteringIterable<A>(iterable, pred);
  }

  public static <A> FilteringIterable<A> filter(Iterable<A> iterable, FunctionalJava.FFactory<A, Boolean> predFactory) {
    return new FilteringIterable<A>(iterable, predFactory);
  }

  /**
   * Nothing is sorted here; the whole source is copied and sorted on each iterator() call of the
   * result.
   */
  public static <A> IterableFj<A> sort(Iterable<A> iterable,  Comparator<A> comp) {
    return new SortingIterable<A>(iterable, comp);
  }

  public static <A, B> IterableFj<B> map(Iterable<A> iterable, FunctionalJava.F<A, B> f) {
    return new MappingIterable<A, B>(iterable, f);
  }

  /**
   * With a factory, MappingIterable calls newF() on every iterator() call, so a stateful function
   * is not shared between iterations.
   */
  public static <A, B> IterableFj<B> map(Iterable<A> iterable, FunctionalJava.FFactory<A, B> fFactory) {
    return new MappingIterable<A, B>(iterable, fFactory);
  }

  public static <A, B> IterableFj<B> mapAndFilter(Iterable<A> iterable, FunctionalJava.F<A, B> f) {
    return new FilteringMappingIterable<A, B>(iterable, f);
  }

  /**
   * Reinterprets the element type without converting any element. An IterableFj comes back as the
   * same instance, and anything else is wrapped. A wrong type shows up as ClassCastException only
   * where an element is used as B.
   */
  @SuppressWarnings("unchecked")
  public static <A, B> IterableFj<B> cast(Iterable<A> iterable) {
    if (iterable instanceof IterableFj) {
      return (IterableFj<B>) iterable;
    }
    else {
      return new IterableFj<B>((Iterable<B>) iterable);
    }
  }

  public static <A, B> IterableFj<B> mapInBlocks(final Iterable<A> iterable, final int blockSize, final FunctionalJava.F<List<A>, List<B>> f) {
    return new BlockIterable<A, B>(iterable, blockSize, f);
  }

  @SuppressWarnings("unchecked")
  public static <A, B> IterableFj<B> mapInBlocks(final Iterable<A> iterable, final Class<A> classA, final int blockSize, final FunctionalJava.F<A[], B[]> f) {
    return new BlockIterableA<A, B>(iterable, classA, blockSize, f);
  }

  public static <A> IterableFj<A> concat(final Iterable<A> a, final Iterable<A> b) {
    return new ConcatingIterable<A>(a, b);
  }

  /**
   * A null array yields null, no arguments yield an empty wrapper, and one argument yields its
   * iterable cast. Otherwise the loop folds from the right: for [a, b, c] it starts with c, builds
   * Concat(b, c), then Concat(a, Concat(b, c)), so iteration follows argument order.
   */
  @SafeVarargs
  public static <A> IterableFj<A> concat(final Iterable<A> ... i) {
    if (i == null) return null;
    if (i.length == 0) {
      Iterable<A> empty = Collections.emptySet();
      return new IterableFj<A>(empty);
    }

    if (i.length == 1) return IterableFj.cast(i[0]);

    Iterable<A> iter1 = i[i.length - 1];
    for (int x = i.length - 2;  x >= 0; x--) {
      Iterable<A> iter2 = i[x];
      iter1 = new ConcatingIterable<A>(iter2, iter1);
    }
    return IterableFj.cast(iter1);
  }

  /**
   * Just for a convenience.
   */
  @SuppressWarnings("unchecked")
  @SafeVarargs
  public static <A> IterableFj<A> concat(final A[] ... i) {
    if (i == null) return null;
    if (i.length == 0) {
      Iterable<A> empty = Collections.emptySet();
      return new IterableFj<A>(empty);
    }

    // A null inner array becomes an empty iterable, since arrayIterable gives it length 0 and
    // hasNext() is then false before any read.
    if (i.length == 1) return IterableFj.arrayIterable(i[0]);

    // Each array is wrapped, then handed to the Iterable varargs overload for the right-nested
    // chaining.
    final Iterable<A>[] iter = new Iterable[i.length];
    for (int x = 0; x < i.length; x++) {
      iter[x] = arrayIterable(i[x]);
    }
    return concat(iter);
  }

  public static <A> IterableFj<A> insert(final Iterable<A> a, final int idx, final Iterable<A> b) {
    return new InsertingIterable<A>(a, idx, b);
  }

  public static <A> IterableFj<A> flatten(final Iterable<A> iterable) {
    return new FlatteningIterable<A>(iterable);
  }

  /**
   * Source elements are pulled on pool threads into a bounded queue that runs up to about
   * prefetchSize elements ahead of the consumer.
   */
  public static <A> IterableFj<A> threaded(Iterable<A> iterable, ThreadPoolExecutor tpe, int prefetchSize) {
    return new ThreadIterable<A>(iterable, tpe, prefetchSize);
  }

  public static <A, B> ForkJoinIterable<A, B> forkJoin(Iterable<A> iterable, FunctionalJava.F<A, B> f, ThreadPoolExecutor tpe, int prefetchSize) {
    return new ForkJoinIterable<A, B>(iterable, f, tpe, prefetchSize);
  }

  public static <A> IterableFj<A> arrayIterable(final A[] ar) {
    return arrayIterable(ar, 0, (ar == null) ? 0 : ar.length);
  }

  /**
   * Iterates length elements starting at off, counting relative to off. For example, off 2 and
   * length 3 yield ar[2], ar[3], ar[4]. The array reference is captured, not copied, so later
   * writes to it show through.
   */
  public static <A> IterableFj<A> arrayIterable(final A[] ar, final int off, final int length) {
    return new IterableFj<A>() {
      public Iterator<A> iterator() {
        return new Iterator<A>() {
          int i = off;

          public boolean hasNext() {
            return (i - off) < length;
          }

          public A next() {
            return ar[i++];
          }

          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  /**
   * Same windowed iteration for a long[]; each element is boxed to Long on next().
   */
  public static IterableFj<Long> arrayIterable(final long[] ar, final int off, final int length) {
    return new IterableFj<Long>() {
      public Iterator<Long> iterator() {
        return new Iterator<Long>() {
          int i = off;

          public boolean hasNext() {
            return (i - off) < length;
          }

          public Long next() {
            return ar[i++];
          }

          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  /**
   * All methods are memory lean, so filter(m).forall(p) does not create intermediate collections but iterates the stack on demand,
   * like a function call. This pattern could be enabled for any iterable by simply wrapping the iterable into an {@link IterableFj}.
   */
  protected Iterable<A> a;

  /**
   * Leaves the source null, so a subclass using this constructor must override iterator().
   */
  public IterableFj() {
  }

  public IterableFj(Iterable<A> iterable) {
    super();
    this.a = iterable;
  }

  /**
   * Delegates to the wrapped source; decorators that keep their own source, such as
   * MappingIterable, override this.
   */
  public Iterator<A> iterator() {
    return a.iterator();
  }

  /**
   * Starts a new iterator on each call, so a lazy chain is evaluated only up to its first element.
   */
  public boolean exists() {
    return iterator().hasNext();
  }

  /**
   * Returns null both when there is no element and when the first element is null.
   */
  public A first() {
    Iterator<A> iterator = iterator();
    if (iterator.hasNext()) {
      return iterator.next();
    }
    return null;
  }

  public boolean exists(FunctionalJava.F<A, Boolean> pred) {
    return exists(this, pred);
  }

  public boolean forall(FunctionalJava.F<A, Boolean> pred) {
    return forall(this, pred);
  }

  public A first(FunctionalJava.F<A, Boolean> pred) {
    return first(this, pred);
  }

  public FilteringIterable<A> filter(FunctionalJava.F<A, Boolean> f) {
    return new FilteringIterable<A>(this, f);
  }

  public IterableFj<A> sort(Comparator<A> comp) {
    return new SortingIterable<A>(this, comp);
  }

  public <B> IterableFj<B> map(FunctionalJava.F<A, B> f) {
    return map(this, f);
  }

  public <B> IterableFj<B> mapInBlocks(final int blockSize, final FunctionalJava.F<List<A>, List<B>> f) {
    return new BlockIterable<A, B>(this, blockSize, f);
  }

  @SuppressWarnings("unchecked")
  public <B> IterableFj<B> mapInBlocks(final int blockSize, final Class<A> classA, final FunctionalJava.F<A[], B[]> f) {
    return new BlockIterableA<A, B>(this, classA, blockSize, f);
  }

  public IterableFj<A> concat(final Iterable<A> b) {
    return new ConcatingIterable<A>(this, b);
  }

  public IterableFj<A> insert(final int idx, final Iterable<A> b) {
    return new InsertingIterable<A>(this, idx, b);
  }

  public IterableFj<A> flatten() {
    return new FlatteningIterable<A>(this);
  }

  public IterableFj<A> threaded(ThreadPoolExecutor tpe, int prefetchSize) {
    return new ThreadIterable<A>(this, tpe, prefetchSize);
  }

  public <B> ForkJoinIterable<A, B> forkJoin(FunctionalJava.F<A, B> f, ThreadPoolExecutor tpe, int prefetchSize) {
    return new ForkJoinIterable<A, B>(this, f, tpe, prefetchSize);
  }

  /**
   * Gives a new ArrayList, so callers may modify it without touching the source.
   */
  public final List<A> toList() {
    return toList(this);
  }

  /**
   * A materialized snapshot: later changes to the source don't show in it, and it can be iterated
   * repeatedly even if the source cannot.
   */
  public final Iterable<A> copy() {
    return toList();
  }


  /**
   * Collections are copied into a presized list via addAll; other iterables are walked and
   * appended in iteration order.
   */
  public static <A> List<A> toList(Iterable<A> iterable) {
    ArrayList<A> resultList;
    if (iterable instanceof Collection<?>) {
      Collection<A> coll = (Collection<A>) iterable;
      resultList = new ArrayList<A>(coll.size());
      resultList.addAll(coll);
    }
    else {
      resultList = new ArrayList<A>();
      for (A o : iterable) {
        resultList.add(o);
      }
    }
    return resultList;
  }

  /**
   * Sorts the fresh copy and leaves the source order untouched; Collections.sort is stable, so
   * equal elements keep their iteration order.
   */
  public List<A> toListOrderBy(Comparator<A> comparator) {
    List<A> resultList = toList();
    Collections.sort(resultList, comparator);
    return resultList;
  }


  /**
   * Walks the whole iterable, so printing a lazy chain evaluates it. Output looks like [a, b],
   * with null elements shown as null.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    boolean first = true;
    for (A o : this) {
      if (!first) sb.append(", ");
      first = false;
      sb.append(String.valueOf(o));
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Buffers into a list first, then lets List.toArray obtain the array from the generator.
   */
  public <B> B[] toArray(IntFunction<B[]> generator) {
    return toList().toArray(generator);
  }

  /**
   * For implementation of {@link #toArray(IntFunction)}.
   */
  public long getExactSizeIfKnown() {
    // Non-Collection instances use Iterable's default spliterator, which has an unknown size and
    // gives -1 unless spliterator() is overridden.
    return this instanceof Collection ? ((Collection) this).size() : spliterator().getExactSizeIfKnown();
  }

}
