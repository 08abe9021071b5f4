package com.evtator.support.util.urlsyntaxcheck;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Result of walking one URL down the syntax tree: the nodes matched so far, the named group
 * values, and where matching stopped. Only UrlSyntaxValidator in this package creates and fills
 * it.
 */
public class UrlSyntaxMatcher
{

    /**
     * class GroupEntry
     *  - used to hold a Group with relative endPosition of the Node
     */
    private class GroupEntry
    {
        int ref; // ref is a relative reference to an entry inside the path LinkedList with 0=first Entry
        String value;

        GroupEntry(int ref, String value)
        {
            this.ref = ref;
            this.value = value;
        }
    }

    private boolean matches = false; // true if requested URL matches the Path, otherwise false
    private String requestedUrl; // the requested URL, used to match against Syntax
    private int baseLength = 0; // defines the position of the relative offset in BaseUrl
    private int failedPos = -1; // The relative position in requestedUrl where the First-Match failed

    // List if the SyntaxNodes which matches the requests
    private LinkedList<UrlSyntaxNode> path = new LinkedList<UrlSyntaxNode>(); // all nodes till the last matching node.

    // Groups needed to build the UrlMatchers instead of using the REGEX Group()
    private LinkedHashMap<String, GroupEntry> groups = new LinkedHashMap<String, GroupEntry>();

    /**
     * getGroupValue: returns the value of the Pattern-Group with the given name
     *
     * @param groupName the name of the group
     * @return the value matched, or null if groupName not found
     */
    public String getGroupValue(String groupName)
    {
        GroupEntry e = groups.get(groupName);
        return (e == null) ? null : e.value;
    }

    /**
     * getGroupNames: returns the names of all Pattern-Groups which matches the requested URL
     *
     * @return the group names
     */
    public Set<String> getGroupNames()
    {
        // Returns the map's live key view in insertion order, not a copy, so removing a name
        // through it also drops that group.
        return groups.keySet();
    }

    /**
     * getGroupNode: returns the UrlSyntaxNode which matches the given groupName
     * @param groupName returns the Node containing the given groupName
     * @return an iterator<UrlSyntaxNode> with the 'current' position pointing at the UrlSyntaxNode.
     *         returns null if groupName not found
     */
    public ListIterator<UrlSyntaxNode> getGroupNode(String groupName)
    {
        GroupEntry e =groups.get(groupName);
        if (e == null)
            return null;
        // The iterator's first next() returns the node at ref. Refs are indexes into path, so they
        // stay valid only while the list's leading entries are unchanged.
        return path.listIterator(e.ref);
    }

    /**
     * Returns the groupCount.
     *
     * @return the groupCount
     */
    public int groupCount()
    {
        return groups.size();
    }

    /**
     * Returns the matches.
     *
     * @return true if String matches the Path-Syntax
     */
    public boolean matches()
    {
        return matches;
    }

    /**
     * Returns the url that was requested to match.
     *
     * @return the String originally passed to the compiled UrlSyntaxMatcher.matcher(String)
     */
    public String getRequestedUrl()
    {
        return requestedUrl;
    }

    /**
     * Returns the list of the matching UrlSyntaxNode pattern [all of it or up for the first
     * Matching pattern.
     *
     * @return a List of the UrlSyntaxNode that matches the request Row
     */
    public LinkedList<UrlSyntaxNode> getSyntaxNodes()
    {
        // Returns the internal list itself. The validator continues from its last element and
        // group refs index into it, so changing it shifts what getGroupNode returns.
        return path;
    }

    /**
     * Returns the failed position.
     *
     * @return the position in the String where the match failed. If -1 is there,
     * the String matches the pattern.
     */
    public int failedPos()
    {
        // Indexes into getRequestedUrl(). For relative matchers, that includes the prefixed base
        // URL.
        return failedPos;
    }

    /** the toString() method is intended to ease debugging, it's not a prober toString();
     * but a dumpLog of the current internal state for debugging
     */
    public String toString()
    {
        String url = "UrlSyntaxMatcher [requestedUrl=\"" + requestedUrl + "\", matches=" + matches + ", failedPos=" + failedPos + ",\n";
        url += "                  path=[";
        for (UrlSyntaxNode n : path)
            url += "(" + n.getPattern() + ")";
        url += "],\n";
        
        url += "                  groups=[";
        Iterator it = groups.entrySet().iterator();
        boolean addSeparator = false;
        while (it.hasNext())
        {
            if (addSeparator)
                url += ", ";
            
            Map.Entry pair = (Map.Entry)it.next();
            url += "(ref=" + ((GroupEntry)pair.getValue()).ref + " " + pair.getKey() + "=" + ((GroupEntry)pair.getValue()).value + ")";
            addSeparator = true;
        }
        url += "]\n";

        url += "                 ]";
        return (url);
    }

    /**
     * Constructs an UrlSyntaxMatcher.Matcher instance for the given Url.
     *
     * @param url the url to match against the Syntax
     */
    UrlSyntaxMatcher(String url)
    {
        this.requestedUrl = url;
    }

    /**
     * Constructs an UrlSyntaxMatcher.Matcher instance for the given Url.
     *
     * @param url the url to match against the Syntax
     * @param baseMatcher the matcher whose URL and path the given url is relative to
     */
    UrlSyntaxMatcher(String url, UrlSyntaxMatcher baseMatcher)
    {
        // A separator is added only when the base lacks one, and the url's leading '/' is stripped
        // next, so exactly one '/' joins them. For example, "/service" plus "/master" gives
        // "/service/master".
        final String trailingSlash = (baseMatcher.requestedUrl.endsWith("/") ? "" : "/");
        if (url.startsWith("/"))
            url = url.substring(1);
        final String baseUrl = baseMatcher.requestedUrl + trailingSlash;
        // The validator's url keeps a leading '/' and its positions start at 1, one past where url
        // begins here. Subtracting one maps them onto requestedUrl: baseUrl "/service/" gives 8,
        // and validator position 1 becomes 9, the 'm' of "/service/master".
        this.baseLength = baseUrl.length() - 1;
        this.requestedUrl = baseUrl + url;
        // Copied so addPath here leaves the base's list unchanged. Groups are not carried over,
        // only the path.
        this.path  = new LinkedList<UrlSyntaxNode>(baseMatcher.path);
    }

    /**
     * addPath add an additional UrlSyntaxNode to the Path
     * @param node the node to add
     * @return the numeric reference added
     */
    int addPath(UrlSyntaxNode node)
    {
        path.add(node);
        // This is the index of the node just added, stored as GroupEntry.ref.
        return path.size()-1;
    }

    /**
     * addGroup()
     *  add an additional matching group
     * @param name name of the group (match Name)
     * @param val  value found
     * @param nodeRef refeance to the path list (relative 0 position)
     */
    void addGroup(String name, String val, int nodeRef)
    {
        // put replaces an entry with the same name, so a later node's value and ref win. The name
        // keeps its first position in getGroupNames().
        groups.put(name, new GroupEntry(nodeRef, val));
    }


    /**
     * setMatches()
     *  set the matches class (matches the URL or not)
     * @param matches true if URL matches the Syntax, otherwise false
     */
    void setMatches(boolean matches)
    {
        this.matches = matches;
    }

    /**
     * setFailedPos()
     *  sets the Relative Position within the URL when the Syntax failed
     * @param pos the position relative to the requested part of the URL
     */
    void setFailedPos(int pos)
    {
    	// baseLength is 0 for absolute matchers, so pos is used unchanged.
    	failedPos = baseLength + pos;
    }

}
