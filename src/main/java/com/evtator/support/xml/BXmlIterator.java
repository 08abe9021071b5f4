/*
 * Adapts XmlIterator to BXml elements. Each constructor passes its element, name filter and
 * revalidation flag straight to the superclass.
 */
package com.evtator.support.xml;

public class BXmlIterator extends XmlIterator<AXml> {
    public BXmlIterator(BXml elem) {
        super(elem);
    }

    public BXmlIterator(BXml elem, String qName) {
        super(elem, qName);
    }

    public BXmlIterator(BXml elem, boolean noRevalidate) {
        super(elem, noRevalidate);
    }

    public BXmlIterator(BXml elem, String qName, boolean noRevalidate) {
        super(elem, qName, noRevalidate);
    }

    @Override
    public void add(AXml xmlNode) {
        // Adding nodes through this iterator is always refused.
        throw new UnsupportedOperationException();
    }
}
