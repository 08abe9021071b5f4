package com.evtator.support.util.urlsyntaxcheck.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtator.support.util.urlsyntaxcheck.UrlSyntaxMatcher;
import com.evtator.support.util.urlsyntaxcheck.UrlSyntaxValidator;

import org.junit.Test;

public class UrlSyntaxValidatorTest
{
    @Test
    public void testGoodUrlsAndGroups()
    {
        UrlSyntaxMatcher m = UrlSyntaxValidator.matcher("/service/assets/asset/id/1234/storage");
        assertTrue(m.matches());
        assertEquals("1234", m.getGroupValue("id"));

        UrlSyntaxMatcher relative = UrlSyntaxValidator.matcher("master/file", m);
        assertTrue(relative.matches());
        assertEquals("master", relative.getGroupValue("key"));
        assertEquals("file", relative.getGroupValue("param"));

        m = UrlSyntaxValidator.matcher("/service/assets/asset;id=5");
        assertTrue(m.matches());
        assertEquals(";id=5", m.getGroupValue("matrix"));
        m = UrlSyntaxValidator.matcher("/service/filesystem/temp/a.zip;container=zip");
        assertTrue(m.matches());
        assertEquals("temp", m.getGroupValue("filesystem"));
        assertEquals("a.zip", m.getGroupValue("path"));
        assertEquals(";container=zip", m.getGroupValue("matrix"));
        assertTrue(UrlSyntaxValidator.matcher("/service/resources/xmlschema/doc.xsd").matches());
    }

    @Test
    public void testBadUrls()
    {
        UrlSyntaxMatcher m = UrlSyntaxValidator.matcher("/service/assets/asset/wrongSyntax");
        assertFalse(m.matches());
        assertEquals(22, m.failedPos());
        assertFalse(UrlSyntaxValidator.matcher("/service/resources/xmlschema/doc.xml").matches());
        assertFalse(UrlSyntaxValidator.matcher("/service/assets/asset/id/12x").matches());
        assertNull(UrlSyntaxValidator.matcher("id/1", m));
        assertNull(UrlSyntaxValidator.matcher(null));
    }
}
