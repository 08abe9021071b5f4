/*
 * Checks TextCounter.count against known character, word and line totals for plain-text, XML and
 * ICML samples. Each test names a resource file and MIME type, and the shared helper loads,
 * counts, prints and asserts each total separately.
 */
package com.evtator.support.util.test;

import com.evtator.support.util.TextCounter;
import com.evtator.support.util.TextCounter.TextCountResult;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Assert;
import org.junit.Test;

public class TextCounterTest {

    @Test
    public void testTextCount() throws Exception {
        testTextCount("text-count-data.txt", "text/plain", new TextCountResult(43, 6, 7));
    }
	    
    @Test
    public void testXmlTextCount() throws Exception {
        testTextCount("text-count-data.xml", "text/xml", new TextCountResult(2478, 400, 5));
        // text after inline markup counts too
        Assert.assertEquals(5, TextCounter.count("<a><content><p>Read the <b>new</b> rules today.</p></content></a>", "text/xml").wordCount);
    }
	    
    @Test
    public void testIcmlTextCount() throws Exception {
        testTextCount("text-count-data.icml", "application/vnd.adobe.incopy-icml", new TextCountResult(39, 8, 12));
    }

    private void testTextCount(String resourceName, String mimetype, TextCountResult expectedResult) throws Exception {
        // A relative name resolves under this class's package; a missing file gives null here and
        // a NullPointerException on the next line.
        URL url = TextCounterTest.class.getResource("resources/" + resourceName);
        Path path = Paths.get(url.toURI());
        // Decodes with the platform default charset, so non-ASCII samples can count differently on
        // another default.
        String text = new String(Files.readAllBytes(path));
        TextCountResult actualResult = TextCounter.count(text, mimetype);
        System.out.println("Result for " + resourceName + " is: " + actualResult);
        Assert.assertEquals("Char count is not correct", expectedResult.charCount, actualResult.charCount);
        Assert.assertEquals("Word count is not correct", expectedResult.wordCount, actualResult.wordCount);
        Assert.assertEquals("Line count is not correct", expectedResult.lineCount, actualResult.lineCount);
    }
}
