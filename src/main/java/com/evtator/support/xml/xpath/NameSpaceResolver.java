package com.evtator.support.xml.xpath;

/**
 * Resolves the namespace prefixes used in name tests of an expression to namespace URIs, see
 * XPathParser.setInstanceNamespaceResolver.
 */
public interface NameSpaceResolver {

    /**
     * Returns the namespace URI bound to prefix ("" for the default namespace), or null if the
     * prefix is unknown.
     */
    String getNamespaceURI(String prefix);
}
