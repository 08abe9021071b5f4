/*
 * Applies a function lazily to each element of a source iterable. super(null) leaves the inherited
 * source unset, so the source lives in its own field and iterator() is overridden. Each iterator()
 * call wraps a fresh source iterator with either the fixed function or a new one from the factory.
 */
package com.evtator.support.fj;

import java.util.Iterator;

class MappingIterable<A, B> extends IterableFj<B> {

  Iterable<A> iterable;
  FunctionalJava.F<A, B> f;
  FunctionalJava.FFactory<A, B> fFactory;

  public MappingIterable(Iterable<A> iterable, FunctionalJava.F<A, B> f) {
    super(null);
    this.iterable = iterable;
    this.f = f;
  }

  public MappingIterable(Iterable<A> iterable, FunctionalJava.FFactory<A, B> fFactory) {
    super(null);
    this.iterable = iterable;
    this.fFactory = fFactory;
  }

  public Iterator<B> iterator() {
    if (f != null) {
      return new MappingIterator<A, B>(iterable.iterator(), f);
    }
    else {
      return new MappingIterator<A, B>(iterable.iterator(), fFactory.newF());
    }
  }

  static private class MappingIterator<A, B> implements Iterator<B> {

    Iterator<A> source;
    FunctionalJava.F<A, B> f;

    public MappingIterator(Iterator<A> source, FunctionalJava.F<A, B> f) {
      this.source = source;
      this.f = f;
    }

    public boolean hasNext() {
      return source.hasNext();
    }

    public B next() {
      return f.f(source.next());
    }

    /**
     * Removal goes straight to the source iterator, dropping the source element that produced the
     * last mapped value.
     */
    public void remove() {
      source.remove();
    }

  }

}
