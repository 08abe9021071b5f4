/*
 * Exposes a RemotableCollection as a service registered in ServiceRegistry at construction, so a
 * client can pull its elements one at a time or in blocks. When hasNext reports FALSE, or on
 * cancel, the collection reference is dropped and the service is unregistered. After that, size
 * reports 0 and hasNext reports FALSE.
 */
package com.evtator.support.service.iterable;

import com.evtator.support.service.ServiceRef;
import com.evtator.support.service.ServiceRegistry;

import java.util.logging.Level;
import java.util.logging.Logger;

/** This is an extension to Iterator for retrieving optimized Collection elements in blocks.
  * Particularly useful for remote service invocation.
  *
  * NOTE: the methods are exposed for system consumers as IteratorService.
  */
public class IteratorServiceImpl implements IteratorService {

    private static final Logger logger = Logger.getLogger(IteratorServiceImpl.class.getName());

    private final ServiceRef serviceRef;
    private RemotableCollection<?> collection;

    /*package*/ IteratorServiceImpl(RemotableCollection collection) {
        this.collection = collection;
        this.serviceRef = ServiceRegistry.registerLocal(IteratorService.class, this, "IteratorService for " + collection.getClass().getName());
        // A zero timeout keeps the registry's session timeout unchanged.
        if (collection.getTimeout() != 0) {
            serviceRef.setSessionTimeout(collection.getTimeout());
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("New service instance " + serviceRef);
        }
    }

    @Override
    public RemotableCollection.HasNext hasNext() {
        // After close the collection is null and the answer is FALSE; PENDING does not close the
        // service.
        RemotableCollection.HasNext next = collection != null ? collection.hasNext() : RemotableCollection.HasNext.FALSE;

        // unregister if no more elements
        if (next.equals(RemotableCollection.HasNext.FALSE)) {
            close();
        }
        return next;
    }

    @Override
    public Object next() {
        return collection.next();
    }

    @Override
    public Object[] nextBlock(int blockSize) {
        return collection.nextBlock(blockSize);
    }

    @Override
    public int size() {
        if (collection != null) {
            return collection.size();
        } else {
            return 0;
        }
    }

    @Override
    public boolean isDone() {
        // Goes through hasNext, so it may block as long as the collection does and may close and
        // unregister the service as a side effect.
        return hasNext().equals(RemotableCollection.HasNext.FALSE);
    }

    @Override
    public void cancel() throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("cancel and unregister " + serviceRef);
        }
        if (collection != null) {
            // The collection is destroyed before the reference is dropped, so its contents are
            // released as well.
            collection.destroy();
        }
        close();
    }

    private void close() {
        collection = null;
        ServiceRegistry.unregister(this);
    }

    @Override
    public ServiceRef getServiceRef() {
        return serviceRef;
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs cancel when the object is garbage-collected.
        cancel();
    }
}
