/*
 * Checks that TokenAnalyzer pulls names out of ${...} markers inside markup, treats ${% ... %} as
 * a script token, and substitutes map values for tokens.
 */
package com.evtator.support.util.test;

import com.evtator.support.util.TokenAnalyzer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import junit.framework.TestCase;

public class TokenAnalyzerTest extends TestCase {

    public void testAnalyze() {

        Collection<String> list = null;

        // =====  test simple expression e.g. ${all}
        list = TokenAnalyzer.getTokenNames("${all}");
        assertTrue(list.size() == 1);
        assertTrue(list.contains("all"));

        // =====  test with some more than only a token
        list = TokenAnalyzer.getTokenNames("<div>Hello,${world}<p>${more...}</p>${}</div>");
        // The empty ${} yields no name, so only two of the three markers count, and dots stay in
        // the name.
        assertTrue(list.size() == 2);
        assertTrue(list.contains("world"));
        assertTrue(list.contains("more..."));

        // =====  test script token
        Collection<TokenAnalyzer.Token> tokenList = TokenAnalyzer.getTokens("<div>${% if(1==1) { return 1 } %}</div>");
        assertTrue(tokenList.size() == 1);

        Iterator<TokenAnalyzer.Token> i = tokenList.iterator();
        if (i.hasNext()) {
            TokenAnalyzer.Token t = i.next();
            assertTrue(t.isJSToken());
            // The script drops the percent delimiters and their padding spaces, while the body
            // keeps everything between the braces.
            assertEquals(t.getScript(), "if(1==1) { return 1 }");
            assertEquals(t.getTokenBody(), "% if(1==1) { return 1 } %");
        }
    }

    public void testReplace() {

        // test replacement of simple token ${mehr}
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("mehr", "more");
        map.put("hello_world", "Hallo, Welt");

        // Only ${mehr} appears, so the hello_world entry adds nothing to the result.
        String tmp = TokenAnalyzer.replaceTokens(map, "${mehr}");

        assertEquals("more", tmp);
    }

}
