package com.evtator.support.service.iterable;

import com.evtator.support.service.CancelableService;
import com.evtator.support.service.Service;
import com.evtator.support.service.ServiceRef;

/** This is an extension to Iterator for retrieving optimized Collection elements in blocks.
  * Particularly useful for remote service invocation.
  *
  * NOTE: the methods are exposed for system consumers as IteratorService.
  *
  */
@Service.ExecutionRange(access=Service.ServiceAccessor.SYSTEM)
public interface IteratorService extends CancelableService {

    /** Get the IteratorService ServiceRef.
      */
    public ServiceRef getServiceRef();

    /** returns true if underlying iterator has a next value.
     */
    public RemotableCollection.HasNext hasNext();

    /** Return next collection element
      */
    public Object next();

    /** Returns an array of next collection elements limited in maximum size.
      * Typically that method is much faster than removing a collection of elements one by one.
      */
    public Object[] nextBlock(int count);

    /** Returns the size.
     *
     * @return the size of the underlying collection, or 0 if iterator has been closed.
     */
    public int size();
}
