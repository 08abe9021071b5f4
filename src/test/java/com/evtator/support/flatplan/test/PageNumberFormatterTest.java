package com.evtator.support.flatplan.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evtator.model.corpus.generated.AssetElementBase.IsPagingStartMode;
import com.evtator.model.corpus.generated.AssetElementBase.PageNumberFormat;
import com.evtator.support.flatplan.PageNumberFormatter;

import org.junit.Test;

public class PageNumberFormatterTest
{
    @Test
    public void testFormats()
    {
        assertEquals("7", PageNumberFormatter.formatPageNumber(7, PageNumberFormat.NUMERIC));
        assertEquals("07", PageNumberFormatter.formatPageNumber(7, "01"));
        assertEquals("123", PageNumberFormatter.formatPageNumber(123, PageNumberFormat.NUMERIC_01));
        assertEquals("0042", PageNumberFormatter.formatPageNumber(42, "0001"));
        assertEquals("xix", PageNumberFormatter.formatPageNumber(19, "i"));
        assertEquals("MCMXCIV", PageNumberFormatter.formatPageNumber(1994, PageNumberFormat.ROMAN_UPPER));
        assertEquals("288", PageNumberFormatter.formatPageNumber(288, PageNumberFormat.ROMAN_LOWER));
        assertEquals("0", PageNumberFormatter.formatPageNumber(0, PageNumberFormat.ROMAN_UPPER));
        assertEquals("z", PageNumberFormatter.formatPageNumber(26, "a"));
        assertEquals("AA", PageNumberFormatter.formatPageNumber(27, PageNumberFormat.LETTERS_UPPER));
        assertEquals("ZZ", PageNumberFormatter.formatPageNumber(702, PageNumberFormat.LETTERS_UPPER));
        assertEquals("5", PageNumberFormatter.formatPageNumber(5, "unknown"));
    }

    @Test
    public void testPrefixesAndPagingModes()
    {
        assertEquals("(A3", PageNumberFormatter.formatPageNumber(3, PageNumberFormat.NUMERIC, "A",
                IsPagingStartMode.START_PAGE_SEQUENCE_ASCENDING));
        assertEquals("Aiv)", PageNumberFormatter.formatPageNumber(4, "i", "A", IsPagingStartMode.END_PAGE_SEQUENCE.getDBValue()));
        assertEquals("03", PageNumberFormatter.formatPageNumber(3, "01", null, IsPagingStartMode.NO_PAGING_START.getDBValue()));
        assertEquals("(c", PageNumberFormatter.formatPageNumber(3, "a", null, 2));
        assertNull(PageNumberFormatter.formatPageNumber(0, PageNumberFormat.NUMERIC, "A", IsPagingStartMode.UNDEFINED));
    }
}
