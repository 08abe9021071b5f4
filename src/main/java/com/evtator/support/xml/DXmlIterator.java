/*
 * Wraps an XmlIterator over AXml nodes and yields each node's data interface as a DXml; add marks
 * new nodes and remove notifies the source DXml.
 */
package com.evtator.support.xml;

import java.util.Iterator;
import java.util.ListIterator;

/**
 * Implementation iterator of DXml.
 */
public class DXmlIterator<T extends AXml> implements ListIterator<DXml>, Iterable<DXml> {
    
    protected DXml source;
    protected XmlIterator<T> delegate;
    protected AXml last = null;
    
    public DXmlIterator(DXml source, XmlIterator<T> iterator) {
        this.source = source;
        this.delegate = iterator;
    }
    
    public void add(DXml o) {
        throw new UnsupportedOperationException();
    }

    public void add(T o) {
        delegate.add(o);
        // The node is inserted first, then flagged as new.
        DXml.setNew(o, true);
    }

    public boolean hasNext() {
        return delegate.hasNext();
    }

    public boolean hasPrevious() {
        return delegate.hasPrevious();
    }

    @SuppressWarnings("unchecked")
    public DXml next() {
        // last is kept so that remove can tell source which node went.
        this.last = delegate.next();
        return (DXml)((T)last).getDataInterface();
    }

    public int nextIndex() {
        return delegate.nextIndex();
    }

    @SuppressWarnings("unchecked")
    public DXml previous() {
        this.last = delegate.previous();
        return (DXml)((T)last).getDataInterface();
    }

    public int previousIndex() {
        return delegate.previousIndex();
    }

    /**
     * If next or previous was never called, the delegate still removes but source is not notified.
     */
    public void remove() {
        delegate.remove();
        if (last != null) {
            source.childNodeRemoved(last);
        }
    }

    public void set(DXml o) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns this, so a for-each loop continues from the current position rather than restarting.
     */
    public Iterator<DXml> iterator() {
        return this;
    }

}
