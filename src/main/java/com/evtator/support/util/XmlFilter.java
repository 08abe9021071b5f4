package com.evtator.support.util;

import com.evtator.support.xml.Xml;
import com.evtator.support.xml.XmlFilterUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Matching filter for a QBE description. Matches selection nodes with filter nodes.
 */
@Deprecated
public final class XmlFilter {

    private Xml[] filterXmls;
    private boolean multiSelectionAllowed;
    /**
     * Node names of the top-level filter elements. Elements with any other node name are not
     * filtered.
     */
    private Set<String> nodeNameSet = new HashSet<String>();

    /**
     * @param filterDef Filter definition. Contains the elements to construct filters out of, and possibly children within those elements.
     * @param multiSelectionAllowed See multiSelectionAllowed().
     */
    public XmlFilter(Xml filterDef, boolean multiSelectionAllowed) {
        this.multiSelectionAllowed = multiSelectionAllowed;
        // The array is sized by countChildElements and filled by walking the same children. Each
        // child is deep-cloned, so later edits to filterDef do not change the filter.
        filterXmls = new Xml[filterDef.countChildElements()];
        int ii = 0;
        for (Xml filterXml = filterDef.getFirstChildElement(); filterXml != null; filterXml = filterXml.getNextSiblingElement()) {
            filterXmls[ii++] = filterXml.cloneMutableDeep();
            nodeNameSet.add(filterXml.getNodeName());
        }
    }

    /**
     * @return Whether multiple active selections of object types are allowed.
     */
    public boolean multiSelectionAllowed() {
        return multiSelectionAllowed;
    }

    public Set<String> getNodeNameSet() {
        return nodeNameSet;
    }

    /**
     * @return Whether every selected object with a filtered node name matches at least one filter.
     */
    public <T extends Xml> boolean matches(Collection<Collection<T>> selections) {
        // An empty filter definition accepts everything. Otherwise every element whose node name
        // is filtered must match at least one filter, and all other elements pass.
        if (filterXmls.length == 0) {
            return true; // no filters -> matches
        }

        // each object with a filtered node name has to match at least one filter
        for (Collection<T> selectionXmls : selections) {
            for (Xml selectionXml : selectionXmls) {
                if (nodeNameSet.contains(selectionXml.getNodeName())) {
                    // test filter match
                    boolean matches = false;
                    for (Xml filterXml : filterXmls) {
                        // Each check wraps a fresh clone in a new "filter" element that declares
                        // the corpus and new-fct prefixes. The stored filter is therefore never
                        // attached elsewhere, and prefixed names inside it can resolve.
                        Xml f = filterXml.newElement("filter");
                        f.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/corpus", "corpus");
                        f.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/new-fct", "new-fct");
                        f.appendChild(filterXml.cloneMutableDeep());
                        if (XmlFilterUtil.checkFilter(selectionXml, f)) {
                            matches = true;
                            break;
                        }
                    }
                    if (!matches) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Check whether the provided XML matches the filter definition.
     *
     * @param checkXml XML to check, see {@link XmlFilterUtil#checkFilter(Xml, Xml)}.
     * @return Whether the checkXml matches the filter definition; {@code true} if its node name is not filtered.
     */
    public boolean matches(Xml checkXml) {
        if (filterXmls.length == 0) {
            return true; // no filters -> matches
        }
        // An element whose node name has no filter passes without being checked.
        if (nodeNameSet.contains(checkXml.getNodeName())) {
            // test filter match
            boolean matches = false;
            for (Xml filterXml : filterXmls) {
                Xml f = filterXml.newElement("filter");
                f.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/corpus", "corpus");
                f.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/new-fct", "new-fct");
                f.appendChild(filterXml.cloneMutableDeep());
                if (XmlFilterUtil.checkFilter(checkXml, f)) {
                    matches = true;
                    break;
                }
            }
            if (!matches) {
                return false;
            }
        }
        return true;
    }


}
