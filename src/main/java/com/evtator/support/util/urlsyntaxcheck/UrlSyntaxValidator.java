package com.evtator.support.util.urlsyntaxcheck;

import java.util.regex.Matcher;

/**
 * Static entry point that walks a URL segment by segment down the tree, starting at RestSyntax's
 * root node.
 */
public class UrlSyntaxValidator
{
    private UrlSyntaxValidator()
    {} // CTOR not used

    /**
     * UrlMatcher returns UrlMatcher object based on an URL string.
     * Use object to find matching groups or match if the given pattern matches.
     *
     * @param url is the URL to get the UrlMatcher for
     * @return the UrlMatcher object for the pattern. If pattern is null also the
     *         returned sequence will be null.
     */
    public static UrlSyntaxMatcher matcher(String url)
    {
        return matcher(url, (UrlSyntaxMatcher)null);
    }

    /**
     * matcher returns matches for a given request URL and the UrlMatch which requested the URL
     * This allows the usage of automatically created URL's which are all based on a given
     * masterSyntax. So the returned AssetPath can be checked to correct automatically.
     *
     * @param url is the URL to get the UrlMatcher for
     * @param baseUrl the matcher the url is relative to, or null
     * @return the UrlMatcher object for the pattern. If pattern is null also the
     *         returned sequence will be null.
     */
    public static UrlSyntaxMatcher matcher(String url, UrlSyntaxMatcher baseUrl)
    {
        // A null URL gives null, not a non-matching matcher.
        if (url == null)
            return null;
        // The loop starts at index 1, so the leading '/' must be present. Adding it before the
        // matcher is built keeps failedPos an index into getRequestedUrl().
        if (!url.startsWith("/"))
            url = "/" + url;

        // create the UrlMatcher (reset all needed properties)
        // get the first Syntax block and set the Node to it.
        final UrlSyntaxMatcher  urlChecker;
        UrlSyntaxNode currentNode;

        // Do the First Match (if this is not given)
        if (baseUrl == null)
        {
            urlChecker = new UrlSyntaxMatcher(url);
            currentNode = RestSyntax.getInstance().getRootNode();
            urlChecker.addPath(currentNode);
        } else
        {
            // Check if the Base-URL matches the Set Syntax and add if Path to the matcher
            if (!baseUrl.matches())
                return null;

            urlChecker = new UrlSyntaxMatcher(url, baseUrl);
            // The copied path ends with the base's last matched node, so matching resumes where
            // the base stopped.
            currentNode = urlChecker.getSyntaxNodes().getLast();
        }

        // Terminates the last segment so indexOf finds its end. This happens after construction,
        // so getRequestedUrl() keeps the caller's ending.
        if (!url.endsWith("/"))
            url += "/";

        int startPos = 1;
        int pos = url.indexOf('/', startPos);
        while (pos > -1)
        {
            final String part = url.substring(startPos, pos);
            // An empty segment, as in "//", ends the walk and the result is still set to matching.
            // Nothing after it is checked. "/" alone never enters the loop and matches with only
            // the root node in the path.
            if (part.isEmpty())
                break;

            // check if the given part matches one of the possible End's
            currentNode = currentNode.getMatchingChildNode(part);
            if (currentNode == null)
            {
                urlChecker.setMatches(false);
                // startPos is the first character of the rejected segment. For "/service/xyz"
                // failing on "xyz", this gives 9.
                urlChecker.setFailedPos(startPos);
                return (urlChecker);
            }

            // It matches, save it in the Path and get the children and store all found groups!
            final int ref = urlChecker.addPath(currentNode);

            if (currentNode.hasNamedPatterns())
            {
                final Matcher m = currentNode.getMatcher(part);
                // Running the regex again is what fills the groups; getMatchingChildNode only
                // reports whether a child matched.
                if (m.matches())
                {
                    // The names were cut out of the pattern, so its groups are numbered from 1 in
                    // the order of the names; group 0 is the whole segment.
                    int i = 0;
                    for (String groupName : currentNode.getPatternNames())
                    {
                        urlChecker.addGroup(groupName, m.group(++i), ref);
                    }
                }
            }
            // Skip past the '/' to the start of the next segment.
            startPos = pos+1;
            pos = url.indexOf('/', startPos);
        }

        // The first-match worked so set matchers to full-url
        urlChecker.setMatches(true);
        return (urlChecker);
    }

    public static void main(String[] args)
    {
    	UrlSyntaxMatcher test = matcher("/service/assets/asset/id/1234/storage");
        if (test.matches())
        {
            System.out.println("The URL " + test.getRequestedUrl() + " is valid");
            System.out.println("   The asset-id is: " + test.getGroupValue("id"));
            System.out.println("    You can continue the URL with: ");
            UrlSyntaxNode lastNode = test.getSyntaxNodes().getLast();
            for (UrlSyntaxNode n : lastNode.getChildNodes())
                System.out.println("        " + n.getPattern());
        } else
            System.out.println("The URL " + test.getRequestedUrl() + " is invalid. Error @pos" + test.failedPos());
        UrlSyntaxMatcher test2 = matcher("master/thisIsAnError", test);
        if (test2.matches())
            System.out.println("The URL " + test2.getRequestedUrl() + " is valid");
        else
            System.out.println("The URL " + test2.getRequestedUrl() + " is invalid. Error @pos" + test2.failedPos());
 String[] requests =
 	{
 			"/",
 			"/service/assets/asset/id/1",
 			"/service",
 			"assets",
 			"asset",
 			"wrongSyntax",
 			"/service/assets/asset/id/123/transform/myTransformation/myParam/myValue/",
 			"/service/assets/assetIrgendwas",
 			"/service/assets/asset/id/670614/transform;key=xml2icml;format=icml;mimetype=application%2Fvnd.adobe.incopy-icml;target-asset-id=670606/file/D Apple iPhone 4.icml",
 			"/service/assets/asset/id/10000/storage/master/file;container=zip",
 			"/service/assets/asset/id/10000/storage/master/file/fileName.zip;container=zip",
 			"/service/filesystem/temp/folder/fileName.zip;container=zip",
 			"/service/assets/asset/id/10000/storage/master/file;container=zip/zipRoot/image.jpg",
 			"/service/assets/asset/id/10000/storage/master/file/fileName.zip;container=zip/zipRoot/image.jpg",
 			"/service/filesystem/temp/folder/fileName.zip;container=zip/zipRoot/image.jpg"
 	};

UrlSyntaxMatcher m = null;
   for (String req: requests)
   {
	   long start, end;

	   // Entries without a leading '/' are resolved relative to the previous result, so the order
	   // of the list matters.
	   if (req.startsWith("/"))
	   {
		   start = System.currentTimeMillis();
		   m = matcher(req);
		   end = System.currentTimeMillis();
	   }
	   else if (m == null)
	   {
		   // m is null when no absolute entry has run yet, or when an earlier relative entry got
		   // null back because its base did not match.
		   System.out.println(req + " -> is invalid");
		   continue;
	   }
	   else
	   {
		   start = System.currentTimeMillis();
		   m = matcher(req, m);
	       end = System.currentTimeMillis();
	   }
	   System.out.println((end-start)  + ": " + m);
   }

    }
}
