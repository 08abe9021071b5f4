/*
 * Defers sorting to iteration: each iterator() call copies the entire wrapped source into a new
 * list, sorts it with the comparator and iterates the copy.
 */
package com.evtator.support.fj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

class SortingIterable<A> extends IterableFj<A> {

  Comparator<A> comparator;

  public SortingIterable(Iterable<A> iterable, Comparator<A> comp) {
    super(iterable);
    this.comparator = comp;
  }

  public Iterator<A> iterator() {
    ArrayList<A> list = new ArrayList<A>();
    for (A x : a) {
      list.add(x);
    }
    Collections.sort(list, comparator);
    return list.iterator();
  }

}
