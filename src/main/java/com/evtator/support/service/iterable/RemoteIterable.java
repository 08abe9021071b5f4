package com.evtator.support.service.iterable;

/** An {@link Iterable} that can be closed.
  */
public interface RemoteIterable<T> extends Iterable<T> {

    /**
     * Ends iteration. RemotableCollection declares the same method.
     */
    public void close();
}
