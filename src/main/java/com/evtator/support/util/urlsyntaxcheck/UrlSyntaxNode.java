package com.evtator.support.util.urlsyntaxcheck;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One node of the URL syntax tree: a regex that a single path segment must match in full, its
 * possible next segments, and produce/consume names per HTTP request type.
 */
public class UrlSyntaxNode
{
    /**
     * ANY acts as a wildcard in isProducer/isConsumer and makes
     * getProducedResult/getConsumedResult return null.
     */
    public static enum HttpRequestType
    {
        ANY, POST, GET, HEAD;
    }

    private Pattern pattern; // the pattern to match
    /**
     * Declared as HashSet but always created as LinkedHashSet in appendNode, so children are tried
     * in the order they were appended.
     */
    private HashSet<UrlSyntaxNode> childNodes; // list of child-Nodes if the match is successful; (null if no subPath are defined)

    // produces - Is it the end of the Path, which (HTTP-HEADER) may be used to return data
    private HashMap<HttpRequestType, String[]> produces; // produced names per request type; (null if none are defined)

    // consumes - Is it the end of the Path, which (HTTP-HEADER) may be used to Send data
    private HashMap<HttpRequestType, String[]> consumes; // consumed names per request type; (null if none are defined)

    // this is needed to verify if the given pattern is used within UrlSyntaxNode.Groups
    private String patternNames; // comma separated group names; (null if the pattern has no named groups)

    /**
     * getPattern: return the Regular-Expression Pattern of the Node;
     *
     * @return returns a String any valid Java REGEX value.
     */
    public String getPattern()
    {
        return pattern.pattern();
    }

    /**
     * check: checks a given String to match the current UrlNode
     *
     * @param s           URL, String that should match the pattern
     * @return is the Url a sub path of the current UrlSyntaxNode
     */
    public boolean check(String s)
    {
        if (s == null)
            return false;
        // matches() requires the whole segment to match, not a substring, so a pattern "asset"
        // does not accept "assetX".
        return (pattern.matcher(s).matches());
    }

    /**
     * getMatcher returns the internal Matcher to the Caller who can use it for.
     *
     * @param s           URL, String that should match the pattern
     * @return returns the Matcher which was used to match the URL
     */
    public Matcher getMatcher(String s)
    {
        // Returns a fresh Matcher that has not been run. Call matches() before reading groups.
        return (pattern.matcher(s));
    }

    /**
     * hasNamedPatterns: if true the get..() methods return a Group[]
     *                   true if pattern supports GROUPS()
     * @return return true if the pattern Supports grouping
     */
    public boolean hasNamedPatterns()
    {
        return (patternNames != null);
    }

    /**
     * getPatternNames: return the Names of all Pattern-Groups which are used within the pattern String
     *
     * @return returns the group Names list or (null if there's none)
     */
    public String[] getPatternNames()
    {
        if (patternNames == null)
            return null;
        // The split does not trim, so "a, b" yields "a" and " b" with a leading space.
        return patternNames.split(",");
    }

    /**
     * getMatchingChildNode: returns the matching Node if the given pattern matches to a node
     * @param s the requested Url
     * @return the UrlSyntaxNode or null if not found
     */
    public UrlSyntaxNode getMatchingChildNode(String s)
    {
        if ((childNodes == null) || (s == null))
            return null;
        Iterator<UrlSyntaxNode> iter = childNodes.iterator();
        while (iter.hasNext())
        {
            UrlSyntaxNode node = iter.next();
            // The first hit wins. When child patterns overlap, the child appended earlier takes
            // the segment.
            if (node.check(s))
                return node;
        }
        return null;
    }

    /**
     * hasChildNodes()
     * @return if true, the current node has child-nodes to check
     *         if false, the current node is the last valid syntax
     */
    public boolean hasChildNodes()
    {
        // appendNode never leaves an empty set, but an empty set is treated the same as none.
        return ((childNodes == null) ? false : !childNodes.isEmpty());
    }

    /**
     * getChildNodes() returns all possible nodes which may continue the Syntax pattern
     * @return null if no child nodes are defined, otherwise all following
     *       nodes which support a URL that may match
     */
    public HashSet<UrlSyntaxNode> getChildNodes()
    {
        // Returns the internal set itself, and null rather than an empty set for a leaf.
        return (childNodes);
    }

    /**
     * isProducer()
     *  checks if the current UrlSyntaxNode may be used to return a value
     * @return true if the current Node produces data
     */
    public boolean isProducer(HttpRequestType type)
    {
        return (isCheck(type, produces));
    }

    /**
     * Returns the producer http request types (key set)
     */
    public Set<HttpRequestType> getProducerRequestTypes()
    {
        // Live key view of the map, or null when no producer list was ever added.
        return (produces == null ? null : produces.keySet());
    }

    /**
     * getProducedResult()
     * Returns the name list of the returned HTTP Header, or null if the request type is Any
     * @return the name[] of the HTTP Header name (you need to name the StreamHandler)
     * Except if request if for Any --> return null, otherwise the List<String> of the which give you the name of the target Handler
     */
    public String[] getProducedResult(HttpRequestType type)
    {
        // Null covers both ANY and a type with no entry. Use isProducer(type) to tell them apart.
        return (getResult(type, produces));
    }

    /**
     * isConsumer()
     *  checks if the current UrlSyntaxNode may used to consume a value (POST)
     * @return true if the current Node can be sent data
     */
    public boolean isConsumer(HttpRequestType type)
    {
        return (isCheck(type, consumes));
    }

    /**
     * Returns the consumer http request types (key set)
     */
    public Set<HttpRequestType> getConsumerRequestTypes()
    {
        // Live key view, or null when no consumer list was ever added.
        return (consumes == null ? null : consumes.keySet());
    }

    /**
     * getConsumedResult()
     * Returns the name list of the returned HTTP Header, or null if the request type is Any
     * @return the List<String> of the which give you the name of the target Handler or return null if the request type is Any
     */
    public String[] getConsumedResult(HttpRequestType type)
    {
        // Null covers both ANY and a type with no entry. Use isConsumer(type) to tell them apart.
        return (getResult(type, consumes));
    }

    /** the toString() method is intended to ease debugging, it's not a prober toString();
     * but a dumpLog of the current internal state for debugging
     */
    public String toString()
    {
        String url = "UrlSyntaxNode [pattern=" + pattern + ", childNodes=";
        if (childNodes != null)
        {
            url += "{";
            boolean addComma = false;
            for (UrlSyntaxNode n : childNodes)
            {
                if (addComma)
                    url += ",";
                url += " " + n.pattern;
                addComma = true;
            }
            url += " }";
        }
        if (produces != null)
            url += ", " + storageToString(produces, "produces");

        if (consumes != null)
            url += ", " + storageToString(consumes, "consumes");

        url += "]";
        return (url);
    }

    /**
     * Constructs the node.
     *
     * @param pattern is the pattern for the node. The Pattern may contain REGEX constructs which can be
     *                accessed later on!
     */
    UrlSyntaxNode(String pattern)
    {
        this.pattern = Pattern.compile(pattern);
    }

    /**
     * Constructs the node.
     *
     * @param pattern     defines the pattern which match a URL-List element
     * @param patternName comma separated values of the REGEX contained within the 'pattern' i.e.myUrlName,otherRegEx
     *                    for the above pattern.
     */
    UrlSyntaxNode(String pattern, String patternName)
    {
        // Remove all (?<...
        int pos = pattern.indexOf("?<");
        // Each "?<name>" is cut out, so named groups become plain numbered groups: "(?<id>[0-9]+)"
        // compiles as "([0-9]+)". The names live only in patternNames. Lookbehind groups are kept,
        // and the search continues after the last position handled.
        while (pos >= 0)
        {
            final int eofPos = pattern.indexOf(">", pos);
            final boolean lookbehind = pattern.startsWith("?<=", pos) || pattern.startsWith("?<!", pos);
            if ((eofPos >= 0) && !lookbehind)
            {
                pattern = pattern.substring(0, pos) + pattern.substring(eofPos+1);
                pos = pattern.indexOf("?<", pos);
            }
            else
                pos = pattern.indexOf("?<", pos + 2);
        }

        this.pattern = Pattern.compile(pattern);
        // A null or empty name list leaves patternNames null, so hasNamedPatterns() is false and
        // the validator records no groups for this node.
        if ((patternName != null) && (!patternName.isEmpty()))
            this.patternNames = patternName;
    }

    /**
     * appendNode: appends a node as child of the current one.
     * It extends the existing child set or creates it
     *
     * @param node  Another node which is appended as subNode to the current one.
     */
    void appendNode(UrlSyntaxNode node)
    {
        // Created lazily so a leaf keeps childNodes null. The LinkedHashSet keeps append order and
        // ignores a node that is already present.
        if (childNodes == null)
            childNodes = new LinkedHashSet<UrlSyntaxNode>();
        childNodes.add(node);
    }

    /**
     * addReturnType() - adds all possible return types (HTTP-Header fields)
     * @param produces List of Stream Names which this Method supports for Output
     * @param consumes List of Stream Names which this Method supports for Input
     */
    void addReturnType(HttpRequestType httpRequestType, String[] produces, String[] consumes)
    {
        // A null array leaves that map untouched, so produces and consumes for one type can be set
        // in separate calls. A non-null array replaces any earlier one for the same type.
        if (produces != null)
        {
            if (this.produces == null)
                this.produces = new HashMap<HttpRequestType, String[]>();
            this.produces.put(httpRequestType, produces);
        }

        if (consumes != null)
        {
            if (this.consumes == null)
                this.consumes = new HashMap<HttpRequestType, String[]>();
            this.consumes.put(httpRequestType, consumes);
        }
    }

    /**
     * isCheck() - checks if there's a value for the given tyoe in the storage
     * @param type the type to search for
     * @param storage the storage in which the check is performed
     * @return true if the request-ype has any return types or all HttpRequests are defined as Any
     */
    private boolean isCheck(HttpRequestType type, HashMap<HttpRequestType, String[]> storage)
    {
        if (storage == null)
            return false;
        // Maps are created only when an entry is put, so a non-null storage holds at least one
        // type, and ANY here means "some type is defined".
        if (type == HttpRequestType.ANY)
            return true;
        return (storage.containsKey(type));
    }

    /**
     * getResult() - returns the name list of the returned HTTP Header, or null if the request type is Any) or null if there are no values defined;
     * @param type the requested type value to return the values for
     * @param storage the HashMap<RequestType, name-List> to search for
     * @return the List<String> of the which give you the name of the target Handler; null if the request type is Any or no values for the given type are available
     */
    private String[] getResult(HttpRequestType type,  HashMap<HttpRequestType, String[]> storage)
    {
        if (storage == null)
            return null;
        // ANY never yields names, even when entries exist.
        if (type == HttpRequestType.ANY)
            return null;
        return (storage.get(type));
    }

    /**
     * storageToString() returns the String for output of the given Map
     * @param storage the Map to use
     * @param name the name which is used for isProduces and consumes
     * @return the text describing all entries of the storage
     */
    private String storageToString(HashMap<HttpRequestType, String[]> storage, String name)
    {
        String url = "";
        Iterator it = storage.entrySet().iterator();
        boolean addSpacer = false;
        while (it.hasNext())
        {
            Map.Entry pair = (Map.Entry)it.next();
            if (addSpacer)
                url += ", ";
            url += "HTTP " + pair.getKey() + " " + name + "=";
            url += "{";
            boolean addComma = false;
            for (String s : (String[])pair.getValue())
            {
                if (addComma)
                    url += ",";
                url += " " + s;
                addComma = true;
            }
            url += " }";
            addSpacer = true;
        }
        return (url);
    }
}
