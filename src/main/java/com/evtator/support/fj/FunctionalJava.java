/*
 * Groups the function interfaces the iterables take: a one-argument consumer M, one- and
 * two-argument functions F and F2, their variants that may throw a checked exception E, and a
 * factory interface per function type. FilteringMappingIterable asks its factory once per iterator
 * call.
 */
package com.evtator.support.fj;

public class FunctionalJava
{
    // ======================================================================================================================
    // Interfaces

    public interface M<A>
    {
        public void m(A a);
    }


    public interface F<A,B>
    {
        public B f(A a);
    }
    public interface FFactory<A,B>
    {
        public F<A,B> newF();
    }


    public interface FEx<A,B, E extends Exception>
    {
        public B f(A a) throws E;
    }
    public interface FExFactory<A,B,E extends Exception>
    {
        public FEx<A,B,E> newFEx();
    }


    public interface F2<A,B,C>
    {
        public C f(A a, B b);
    }
    public interface F2Factory<A,B,C>
    {
        public F2<A,B,C> newF2();
    }


    public interface F2Ex<A,B,C, E extends Exception>
    {
        public C f(A a, B b) throws E;
    }
    public interface F2ExFactory<A,B,C, E extends Exception>
    {
        public F2Ex<A,B,C,E> newF2Ex();
    }
}
