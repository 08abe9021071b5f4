package com.evtator.support.util;

import com.evtator.support.xml.Xml;
import com.evtator.support.xml.XmlElementFactory;

import java.util.Locale;

/**
 * Helper to create an asset query XML.
 */
public class XMLAssetQueryBase implements Cloneable {

    public enum QueryMode {
        CURRENT, HISTORY, CHECKEDOUT
    }

    /**
     * String values for the condition "op" attribute. ISNULL and NOTNULL are the unary operators
     * recognised by isUnaryOperator, and they need no value.
     */
    public static class Op {

        public static final String IN = "IN";
        public static final String LIKE = "LIKE";

        public static final String NOTLIKE = "NOT LIKE";

        public static final String ISNULL = "ISNULL";
        public static final String NOTNULL = "NOTNULL";
    }

    /**
     * Query the tree spanned by asset relations, added as a "tree-query" element to the search XML.
     */
    public final class TreeQuery {

        private final Xml treeQueryNd;

        /**
         * This is an inner class, not a static one: it writes into the enclosing query's
         * searchXml, so it is obtained through createParentTreeQuery, createChildTreeQuery or
         * createParentAndChildQuery. Only true flags are written; a false flag leaves the
         * attribute out.
         */
        TreeQuery(boolean parent, boolean child) {
            treeQueryNd = searchXml.create("tree-query");
            if (parent) {
                treeQueryNd.setAttr("parent", true);
            }
            if (child) {
                treeQueryNd.setAttr("child", true);
            }
        }

        public Xml getXml() {
            return treeQueryNd;
        }

        /**
         * Sets the "recursive" attribute of the tree query.
         *
         * @param recursive
         */
        public void setRecursive(boolean recursive) {
            treeQueryNd.setAttr("recursive", recursive);
        }

        public void addStartAsset(long assetId) {
            addStartAsset(assetId, -1);
        }

        /**
         * Only a positive version is written. The one-argument overload passes -1, so that start
         * asset gets no version attribute, and 0 behaves the same way.
         */
        public void addStartAsset(long assetId, int version) {
            Xml assetNd = treeQueryNd.create("asset<*>");
            assetNd.setAttr("id", assetId);
            if (version > 0) {
                assetNd.setAttr("version", version);
            }
        }

        public void addRelFilter(String relType) {
            addRelFilter(relType, true);
        }

        public void addRelFilter(String relType, boolean includeSubTypes) {
            // Each call adds one rel-filter element. Subtypes of relType are included unless
            // includeSubTypes is false.
            Xml relFilterNd = treeQueryNd.create("rel-filter.asset-rel<*>");
            relFilterNd.setAttr("key", relType);
            relFilterNd.setAttr("include-subtypes", includeSubTypes);
        }

        public void setIncludeStartAsset(boolean v) {
            treeQueryNd.setAttr("include-start-asset", v);
        }
    }

    /**
     * -1 marks a query without an ID. For an unnamed query toString then returns "-1".
     */
    private int id = -1;

    private volatile String name;
    protected Xml searchXml;

    private Xml xslStylesheet;

    /**
     * Starts a new "query" element with type="asset" and no name.
     */
    public XMLAssetQueryBase() {
        this((String) null);
    }

    /**
     * The given XML is deep-cloned. Use the constructor taking cloneXml=false to share it instead.
     */
    public XMLAssetQueryBase(Xml searchXml) {
        this(-1, null, searchXml);
    }

    /**
     * @param query The query to copy
     */
    public XMLAssetQueryBase(XMLAssetQueryBase query) {
        this.id = query.getId();
        this.name = query.getName();
        this.searchXml = query.searchXml.cloneMutableDeep();
        this.xslStylesheet = query.getXslStylesheet();
    }

    /**
     * With cloneXml false the given XML becomes this query's searchXml, so changes made through
     * this object show up in the caller's XML.
     */
    public XMLAssetQueryBase(Xml searchXml, boolean cloneXml) {
        this(-1, null, searchXml, cloneXml);
    }

    public XMLAssetQueryBase(String searchName) {
        this.name = searchName;
        this.searchXml = XmlElementFactory.instance().createElement("query");
        this.searchXml.setAttr("type", "asset");
    }

    public XMLAssetQueryBase(int queryId, String searchName, Xml searchXml) {
        this(queryId, searchName, searchXml, true);
    }

    public XMLAssetQueryBase(int queryId, String searchName, Xml searchXml, boolean cloneXml) {
        this.id = queryId;
        this.name = searchName;
        // A null searchXml stays null. isSQLMode and isMyTaskQuery handle that case, but most
        // other methods need searchXml to be set.
        this.searchXml = (searchXml != null && cloneXml) ? searchXml.cloneMutableDeep() : searchXml;
        // type="asset" is only forced when the root element is named "query"; other roots are left
        // as they are.
        if (searchXml != null && "query".equals(searchXml.getNodeName())) {
            this.searchXml.setAttr("type", "asset");
        }
    }

    public int getId() {
        return id;
    }

    /**
     * @param id the ID to set for the search; -1 by default.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The search definition XML. It is contained in this object; clone it
     * before modifying parts of it.
     */
    public Xml getSearchXml() {
        return searchXml;
    }

    /**
     * The query mode can be one of "current", "history", "checkedout". "current"
     * is also the default and removes the attribute.
     */
    public void setQueryMode(QueryMode mode) {
        // CURRENT is the default and is stored as no attribute, which getQueryMode maps back to
        // CURRENT. Other modes are stored as the lower-case enum name, e.g. CHECKEDOUT becomes
        // "checkedout".
        if (mode == QueryMode.CURRENT) {
            searchXml.setAttr("query-mode", null);
        } else {
            searchXml.setAttr("query-mode", mode.toString().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Returns the query mode, CURRENT if no query mode is defined, or NULL if the mode is unknown.
     * @see #setQueryMode(QueryMode)
     */
    public QueryMode getQueryMode() {
        // The comparison ignores case, so "History" and "HISTORY" both give HISTORY. Any
        // unrecognised value gives null, not CURRENT.
        String queryModeStr = searchXml.getAttr("query-mode");
        if (queryModeStr == null) {
            return QueryMode.CURRENT;
        } else if (queryModeStr.toLowerCase().equals(QueryMode.CURRENT.toString().toLowerCase())) {
            return QueryMode.CURRENT;
        } else if (queryModeStr.toLowerCase().equals(QueryMode.CHECKEDOUT.toString().toLowerCase())) {
            return QueryMode.CHECKEDOUT;
        } else if (queryModeStr.toLowerCase(Locale.ROOT).equals(QueryMode.HISTORY.toString().toLowerCase(Locale.ROOT))) {
            return QueryMode.HISTORY;
        }
        return null;
    }

    /**
     * Sets the "expand-only" attribute of the query.
     *
     * @param b false means no expand only
     */
    public void setExpandOnly(boolean b) {
        searchXml.setAttr("expand-only", b);
    }

    /**
     * Checks if the condition is considered an empty filter condition.
     *
     * @param condition For example &lt;condition name="Headline" op="LIKE" value="" /&gt;
     * @return If the condition is considered empty.
     */
    public static boolean isEmptyCondition(Xml condition) {
        /* is it a unary operator like ISNULL ?*/
        String op = condition.getAttr("op");
        // A unary operator makes the condition non-empty even without a value. Otherwise the
        // condition is non-empty if it has a child element, or if either value or value2 is
        // present.
        if (isUnaryOperator(op)) {
            return false;
        }
        /* does it have a query element?*/
        if (condition.getFirstChildElement() != null) {
            return false;
        }
        /* at least one value has to exist*/
        if (condition.getAttrObject("value") != null) {
            return false;
        }
        if (condition.getAttrObject("value2") != null) {
            return false;
        }
        return true;
    }

    /**
     * Checks if the operator requires only one operand i.e. the value is not required.
     * @param op operator like '<code>ISNULL</code>'
     * @return True is the operator requires only one operand
     */
    public static boolean isUnaryOperator(String op) {
        // The comparison is case-sensitive, so a null or lower-case operator is not unary.
        return Op.NOTNULL.equals(op) || Op.ISNULL.equals(op);
    }

    /**
     * Sets the sql attribute of the searchXml.
     *
     * @param enableSQL - Enables SQL if set to true or disables it if set to false
     */
    public void setSQLMode(boolean enableSQL) {
        searchXml.setAttr("sql", enableSQL);
    }

    /**
     * Returns {@code true} if Search Query should be handled as SQL Query i.e. the attribute sql="1"
     *
     * @return Returns {@code true} if the searchXml exists and has a sql attribute.
     */
    public boolean isSQLMode() {
        // A missing searchXml and a missing sql attribute both mean non-SQL mode.
        return (searchXml != null && searchXml.getAttrBoolean("sql", false));
    }

    /**
     * Returns the Name of a Search Query. If no Name is set the Id is returned as String.
     */
    @Override
    public String toString() {
        return name != null ? name : String.valueOf(id);
    }

    /**
     * @return True if the search is a my tasks search i.e. if any condition queries the my-tasks function
     */
    public boolean isMyTaskQuery() {
        if (searchXml == null) {
            return false;
        }
        for (Xml condition : searchXml.findAll("condition")) {
            // Stops at the first condition whose name is the my-tasks function.
            if ("evtator:function.my-tasks".equals(condition.getAttr("name"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add a condition without an operator.
     * @see #addCondition(String, String, Object)
     *
     * @param name node path
     * @param value matching value
     */
    public Xml addCondition(String name, Object value) {
        return addCondition(searchXml, name, null, value);
    }

    /**
     * Add a search condition with an operator.
     *
     * @param name node path
     * @param operator = != etc, see table op attribute
     * @param value matching value
     */
    public Xml addCondition(String name, String operator, Object value) {
        return addCondition(searchXml, name, operator, value);
    }

    /**
     * @see #addCondition(String, Object)
     * @param parentNode Node to attach the search task to.
     * @param name the node name relative to parentNode.
     * @param value the value to compare with
     */
    public Xml addCondition(Xml parentNode, String name, Object value) {
        return addCondition(parentNode, name, null, value);
    }

    /**
     * @see #addCondition(String, String, Object)
     * @param parentNode Node to attach the search task to.
     * @param name the node name relative to parentNode.
     * @param operator = != etc, see table op attribute
     * @param value the value to compare with
     */
    public Xml addCondition(Xml parentNode, String name, String operator, Object value) {

        Xml conditionNd = parentNode.create("condition<*>");
        conditionNd.setAttr("name", name);
        if (operator != null) {
            conditionNd.setAttr("op", operator);
        }
        conditionNd.setAttr("value", value);

        return conditionNd;
    }

    public Xml addInCondition(String name, Iterable<?> values, char sepChar) {
        return addInCondition(searchXml, name, values, sepChar);
    }

    /**
     * Make a fast test if an iterator contains exactly {@code n} entries. Does not iterate to the end of {@code iterable}
     * if the test fails.
     *
     * @param iterable
     * @param n
     * @return {@code true} if the number of elements is exactly {@code n} and {@code false} otherwise.
     */
    public static boolean containsExactlyNEntries(Iterable<?> iterable, int n) {

        // A null iterable counts as zero entries. Counting stops at the first element beyond n:
        // for n=1 and a list of 1000 entries, only two elements are visited.
        if (iterable == null) {
            return n == 0;
        }
        int i = 0;
        for (Object o : iterable) { //NOSONAR
            if (++i > n) {
                return false;
            }
        }
        return (i == n);
    }

    /**
     * A single value is added as an '=' condition.
     *
     * @param parentNode Node to attach the search task to.
     * @see #addCondition(String, String, Object)
     * @param name is the name of the field.
     * @param values the individual values are converted to strings and joined
     * @param sepChar defines which char separates the entries of values
     */
    public Xml addInCondition(Xml parentNode, String name, Iterable<?> values, char sepChar) {
        // A single value becomes an "=" condition rather than an IN condition.
        if (containsExactlyNEntries(values, 1)) {
            return addCondition(parentNode, name, "=", values.iterator().next());
        }
        // Values are joined with sepChar via String.valueOf. For example, [1, 2, 3] with ',' gives
        // value "1,2,3" and sepchar ",". A null entry becomes "null", and an empty iterable gives
        // an IN condition with an empty value.
        StringBuilder buf = new StringBuilder();
        for (Object o : values) { //NOSONAR
            if (buf.length() > 0) {
                buf.append(sepChar);
            }
            buf.append(String.valueOf(o));
        }
        Xml conditionNd = parentNode.create("condition<*>");
        conditionNd.setAttr("name", name);

        conditionNd.setAttr("op", Op.IN);
        conditionNd.setAttr("value", buf.toString());
        conditionNd.setAttr("sepchar", sepChar);

        return conditionNd;
    }

    /**
     * Add a simple IS NULL condition without the need for a value
     * @see #addCondition(String, String, Object)

     * @param name node path
     */
    public Xml addIsNullCondition(String name) {
        return addIsNullCondition(searchXml, name);
    }

    /**
     * Add a simple IS NULL condition without the need for a value
     * @see #addIsNullCondition(String)
     * @see #addCondition(Xml, String, String, Object)
     * @param parentNode Node to attach the search task to.
     * @param name the node name relative to parentNode.
     */
    public Xml addIsNullCondition(Xml parentNode, String name) {
        // No value attribute is written. isEmptyCondition still treats ISNULL conditions as
        // non-empty.
        Xml conditionNd = parentNode.create("condition<*>");
        conditionNd.setAttr("name", name);

        conditionNd.setAttr("op", Op.ISNULL);
        return conditionNd;
    }

    /**
     * Append an AND node to the search XML
     *
     * @return The Node
     */
    public Xml createAnd() {
        return createAnd(searchXml);
    }

    /**
     * @see #createAnd()

     * @param parentNd the parent
     * @return the AND
     */
    public Xml createAnd(Xml parentNd) {
        return parentNd.create("and<*>");
    }

    public Xml createOr() {
        return createOr(searchXml);
    }

    /**
     * @see #createOr()

     * @param parentNd the parent
     * @return the OR
     */
    public Xml createOr(Xml parentNd) {
        return parentNd.create("or<*>");
    }

    public Xml createNot() {
        return createNot(searchXml);
    }

    /**
     * @see #createNot()

     * @param parentNd the parent
     * @return the NOT
     */
    public Xml createNot(Xml parentNd) {
        return parentNd.create("not<*>");
    }

    /**
     * @param parentNd the parent
     * @return the relation
     */
    public Xml createRelation(Xml parentNd) {
        return parentNd.create("relation<*>");
    }

    /**
     * Add a sort element.
     * @param name node path
     * @param isAscending True if the sort order should be ascending
     * @return the created order element
     */
    public Xml addSorting(String name, boolean isAscending) {
        /* get sort orders element*/
        Xml sortOrders = searchXml.create("sortorders");
        /* add order*/
        Xml order = sortOrders.create("order<*>");
        order.setAttr("by", name);
        order.setAttr("ascending", isAscending);

        return order;
    }

    /**
     * Remove all old sorting information.
     */
    public void clearSorting() {
        // Removes the whole sortorders element, including every order added by addSorting.
        Xml sortingXml = searchXml.find("sortorders");

        if (sortingXml != null) {
            sortingXml.remove();
        }
    }

    /**
     * The returned TreeQuery writes into the tree-query element of this query's searchXml.
     */
    public TreeQuery createParentTreeQuery() {
        return new TreeQuery(true, false);
    }

    public TreeQuery createChildTreeQuery() {
        return new TreeQuery(false, true);
    }

    public TreeQuery createParentAndChildQuery() {
        return new TreeQuery(true, true);
    }

    /**
     * Stylesheet to apply to the result of this search query.
     *
     * @return Sytlesheet that may have been set or {@code null}
     */
    public Xml getXslStylesheet() {
        return xslStylesheet;
    }

    /**
     * @param xslStylesheet See {@link #getXslStylesheet()}
     */
    public void setXslStylesheet(Xml xslStylesheet) {
        this.xslStylesheet = xslStylesheet;
    }
}
