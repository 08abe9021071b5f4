package com.evtator.support.fj;

/**
 * Immutable tuples.
 */
public final class Tuple {

  private Tuple() {}

  /**
   * A pair of two values.
   */
  public static class P2<A, B> {
    private final A a;
    private final B b;

    public P2(A a, B b) {
      this.a = a;
      this.b = b;
    }

    public A _1() {
      return a;
    }

    public B _2() {
      return b;
    }
  }

  public static <A, B> P2<A, B> p2(A a, B b) {
    return new P2<A, B>(a, b);
  }
}
