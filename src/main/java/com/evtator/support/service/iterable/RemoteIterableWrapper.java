/*
 * Client side of a remote iterable that takes the service key and block size carried by a proxy,
 * looks up the iterator service and exposes it as a plain Iterator. With a block size above 1,
 * items are fetched through nextBlock and served from a local buffer; otherwise each hasNext and
 * next call goes to the service.
 */
package com.evtator.support.service.iterable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client helper for {@link RemoteIterableProxy}.
 */
public class RemoteIterableWrapper implements RemoteIterable {
	
	private static final Logger logger = Logger.getLogger(RemoteIterableWrapper.class.getName());
	protected IteratorService service;
	protected int blockSize;
	private Iterator iterator;

	/**
	 * Factory method.
	 * 
	 * @param proxy
	 *                    a proxy that provides a {@link IteratorService}
	 */
	public static RemoteIterableWrapper createWrapper(RemoteIterableProxy proxy) {
		return new RemoteIterableWrapper(proxy.getIteratorService(), proxy.blockSize);
	}

	private RemoteIterableWrapper(IteratorService service, int blockSize) {
		this.service = service;
		this.blockSize = blockSize;
	}

	public Iterator iterator() {
		// The iterator is built on the first call and returned by every later call, so all callers
		// share one position.
		if (this.iterator == null) {
			if (this.blockSize > 1) {
				this.iterator = new BlockIterator();
			} else {
				this.iterator = new SimpleIterator();
			}
		}
		return this.iterator;
	}
	
	@Override
	public void close() {
		try {
			service.cancel();
		} catch (Exception e) {
			// A failed cancel is only logged, so close can be called on a service that has already
			// ended.
			logger.info("canceling the service failed, might be already closed. Cause: " + e.getMessage());
		}
	}

	private class SimpleIterator implements Iterator {
		
		public boolean hasNext() {
			return serviceHasNext();
		}
		
		public Object next() {
			return service.next();
		}
		
		public void remove() {
			throw new UnsupportedOperationException("remove method is not eligible for this class");
		}

		protected boolean serviceHasNext() {
			RemotableCollection.HasNext x;
			// poll until the service has a definite answer
			for (;;) {
				x = service.hasNext();
				if (!x.equals(RemotableCollection.HasNext.PENDING)) break;
			}
			return x.equals(RemotableCollection.HasNext.TRUE);
		}
	}
	
	private final class BlockIterator extends SimpleIterator {
        
        private final List buffer = new ArrayList(RemoteIterableWrapper.this.blockSize);
        
        private int idx;

        public boolean hasNext() {
        	boolean hasNext = false;
        	try {            
            	// Unread buffered items answer true without a remote call. Any exception from the
            	// service is logged and reported as false.
            	hasNext = this.idx < this.buffer.size() 
            			|| serviceHasNext();
        	} catch (Exception e) {
        		logger.log(Level.WARNING, "calling service.hasNext() failed -> abort", e);
        	}
        	return hasNext;
        }

        public Object next() {            
            
            // The buffer is refilled only once idx has passed every buffered item. For example,
            // with blocks of 10 items the service is called on the 1st, 11th and 21st next call.
            if (this.idx >= this.buffer.size()) {                
                
                this.idx = 0;
                this.buffer.clear();
                Object block[] = RemoteIterableWrapper.this.service.nextBlock(RemoteIterableWrapper.this.blockSize);                
                for (Object obj : block) {
                    // Null slots are skipped, and a Throwable is rethrown wrapped in a
                    // RuntimeException. A CloseToken stops reading the rest of the block.
                    if (obj == null) {
                        // skip empty slots
                    } else if (obj instanceof Throwable) {
                        throw new RuntimeException((Throwable)obj);
                    } else if (obj instanceof RemotableCollection.CloseToken) {
                        break;
                    } else {
                        this.buffer.add(obj);
                    }
                }
            }
            
            // If the block held no data items, the buffer is empty and get throws
            // IndexOutOfBoundsException.
            return this.buffer.get(this.idx++);
        }
    }
}
