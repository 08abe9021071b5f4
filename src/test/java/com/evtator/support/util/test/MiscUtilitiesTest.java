/*
 * Feeds fixed inputs to the static helpers of MiscUtilities and asserts the exact output. Most
 * tests cover replaceCharsForbiddenInFileNames, where each forbidden character becomes one
 * underscore, each tab or newline becomes one blank, and spaces are never squeezed, so in every
 * case shown the output keeps the input's length. The last two tests check brace filtering and
 * then a mix of glob, locale, hash, token and escaping helpers; no test shares state with another.
 */
package com.evtator.support.util.test;

import com.evtator.support.util.MiscUtilities;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class MiscUtilitiesTest {

	@Test
	public void replaceCharsForbiddenInFileNamesShouldReplaceSpecialCharacters() {
		// Each of \ : * ? " < > | and the non-ASCII ≠ becomes one underscore, so the length is
		// kept; the dots and the .jpg extension are left alone.
		final String fileName = "This\\file:name*is?not\"<valid>-|-≠-.jpg";
		Assert.assertEquals("Wrong filename", "This_file_name_is_not__valid_-_-_-.jpg", MiscUtilities.replaceCharsForbiddenInFileNames(fileName));
	}

	@Test
	public void replaceCharsForbiddenInFileNamesShouldKeepNormalCharacters() {
		// Not every non-ASCII character is replaced: umlauts, ß and accented letters pass through,
		// as do + = # and ;.
		final String fileName = "This+file=name#is;valid-öäüÖÄÜßàâá.jpg";
		Assert.assertEquals("Wrong filename", fileName, MiscUtilities.replaceCharsForbiddenInFileNames(fileName));
	}

	@Test
	public void replaceCharsForbiddenInFileNamesShouldReplaceTabByBlank() {
		final String fileName = "Filename\tWith\tSome\tTabs";
		// Each of the three tabs gives a single blank, so the words stay apart rather than being
		// joined.
		Assert.assertEquals("Wrong filename", "Filename With Some Tabs", MiscUtilities.replaceCharsForbiddenInFileNames(fileName));
	}
	
	@Test
	public void replaceCharsForbiddenInFileNamesShouldReplaceNewlinesByBlank() {
		final String fileName = "Filename\nWith\nSome\nNewlines";
		Assert.assertEquals("Wrong filename", "Filename With Some Newlines", MiscUtilities.replaceCharsForbiddenInFileNames(fileName));
	}
	
	@Test
	public void replaceCharsForbiddenInFileNamesShouldKeepSingleSpaces() {
		// Together with the double and triple space tests, this shows that runs of blanks come
		// back untouched rather than squeezed to one.
		final String fileName = "Filename with single spaces";
		Assert.assertEquals("Wrong filename", fileName, MiscUtilities.replaceCharsForbiddenInFileNames(fileName));
	}

	@Test
	public void replaceCharsForbiddenInFileNamesShouldKeepDoubleSpaces() {
		final String fileName = "Filename  with  double  spaces";
		Assert.assertEquals("Wrong filename", fileName, MiscUtilities.replaceCharsForbiddenInFileNames(fileName));
	}

	@Test
	public void replaceCharsForbiddenInFileNamesShouldKeepTripleSpaces() {
		final String fileName = "Filename   with   triple   spaces";
		Assert.assertEquals("Wrong filename", fileName, MiscUtilities.replaceCharsForbiddenInFileNames(fileName));
	}

	@Test
	public void replaceCharsForbiddenInFileNamesShouldReplaceWhitespaceByBlanks() {
		// Each whitespace character becomes exactly one blank and runs are never collapsed, e.g.
		// "\t\n" gives two blanks.
		final String fileName = "Filename\t\nWith\n\tSome\t\tWhitespace";
		Assert.assertEquals("Wrong filename", "Filename  With  Some  Whitespace", MiscUtilities.replaceCharsForbiddenInFileNames(fileName));
	}

	@Test
	public void replaceCharsForbiddenInFileNamesShouldReplaceWhitespaceByBlanks2() {
		// Each gap here holds four whitespace characters, so each becomes four blanks.
		final String fileName = "Filename\t\t\n\nWith\n\t\n\tSome\n\n\t\tWhitespace";
		Assert.assertEquals("Wrong filename", "Filename    With    Some    Whitespace", MiscUtilities.replaceCharsForbiddenInFileNames(fileName));
	}
	
	@Test
	public void replaceCharsForbiddenInFileNamesShouldReplaceWhitespaceByBlanks3() {
		// Blanks already present are kept and count alongside converted tabs and newlines: " \t\n"
		// gives three blanks.
		final String fileName = "Filename \t\nWith\n \tSome\t\t Whitespace";
		Assert.assertEquals("Wrong filename", "Filename   With   Some   Whitespace", MiscUtilities.replaceCharsForbiddenInFileNames(fileName));
	}

	@Test
	public void replaceCharsForbiddenInFileNamesShouldReplaceWhitespaceByBlanks4() {
		// " \t \n " is five characters and yields five blanks.
		final String fileName = "Filename \t \n With \n \t Some \t \t Whitespace";
		Assert.assertEquals("Wrong filename", "Filename     With     Some     Whitespace", MiscUtilities.replaceCharsForbiddenInFileNames(fileName));
	}

	@Test
	public void replaceCharsForbiddenInFileNamesShouldReplaceWhitespaceByBlanks5() {
		// Two existing blanks plus a tab and a newline give four blanks per gap.
		final String fileName = "Filename  \t\nWith\n  \tSome\t\t  Whitespace";
		Assert.assertEquals("Wrong filename", "Filename    With    Some    Whitespace", MiscUtilities.replaceCharsForbiddenInFileNames(fileName));
	}
	
	@Test
	public void replaceCharsForbiddenInAssetNamesWillFilterXssTest() {
		// Asset names get the same brace handling as filterXSS: every run of '{' shrinks to one,
		// so "{{{" becomes "{".
		Assert.assertEquals("aB{cD{e{  {", MiscUtilities.replaceCharsForbiddenInAssetNames("aB{cD{{e{{  {{{"));
	}
	
	@Test
	public void filterXssTest() {
		// A run of two or more '{' shrinks to one wherever it stands, while "}}" stays doubled.
		Assert.assertEquals("{abcd}}", MiscUtilities.filterXSS("{{abcd}}"));
		Assert.assertEquals("{abcd}}", MiscUtilities.filterXSS("{{{abcd}}"));
		Assert.assertEquals("{ {abcd}}", MiscUtilities.filterXSS("{{ {{abcd}}"));
		// "{{z{{{ab{cd}}" traces to "{" + "z" + "{" + "ab{cd}}": runs of two and three both
		// shrink, and the lone brace stays.
		Assert.assertEquals("{z{ab{cd}}", MiscUtilities.filterXSS("{{z{{{ab{cd}}"));
		Assert.assertEquals("ab{cd}}", MiscUtilities.filterXSS("ab{{cd}}"));
		Assert.assertEquals("{ {   {", MiscUtilities.filterXSS("{{ {{{   {{{{"));
		// With no repeated '{' the input comes back unchanged.
		Assert.assertEquals("{a{b{}}}", MiscUtilities.filterXSS("{a{b{}}}"));
	}

	@Test
	public void globLocalesDigestTokensAndEscaping() throws Exception {
		// Braces with commas become a regex alternation group, '*' becomes ".*" and the dot is
		// escaped so it matches only a literal dot.
		Assert.assertEquals("(.*\\.txt|bui.*)", MiscUtilities.globToRegex("{*.txt,bui*}"));
		// '?' stands for exactly one character, so "ab.xml" fails.
		Assert.assertTrue("a.xml".matches(MiscUtilities.globToRegex("?.xml")));
		Assert.assertFalse("ab.xml".matches(MiscUtilities.globToRegex("?.xml")));
		// A leading '!' inside braces negates the pattern, so any name not matching *.xml passes.
		Assert.assertTrue("b.txt".matches(MiscUtilities.globToRegex("{!*.xml}")));
		Assert.assertFalse("b.xml".matches(MiscUtilities.globToRegex("{!*.xml}")));

		// "en_US_WIN" is split at underscores into language, country and variant, and
		// localeToString joins them back the same way.
		Locale locale = MiscUtilities.stringToLocale("en_US_WIN");
		Assert.assertEquals("WIN", locale.getVariant());
		Assert.assertEquals("en_US_WIN", MiscUtilities.localeToString(locale));
		// LOCALE_ALL must survive a round trip through its string form and come back equal.
		Assert.assertEquals(MiscUtilities.LOCALE_ALL, MiscUtilities.stringToLocale(MiscUtilities.localeToString(MiscUtilities.LOCALE_ALL)));

		// The expected value is the standard MD5 digest of "abc" as 32 lower-case hex digits.
		Assert.assertEquals("900150983cd24fb0d6963f7d28e17f72", MiscUtilities.getMD5Hash("abc"));

		Map<String, String> tokens = new HashMap<String, String>();
		tokens.put("name", "${first} Smith");
		tokens.put("first", "John");
		// Replacement values are expanded again, so ${name} gives "${first} Smith" and then "John
		// Smith"; a token with no map entry stays in the text as written.
		Assert.assertEquals("Hello John Smith, ${unknown}", MiscUtilities.replaceTokens("Hello ${name}, ${unknown}", tokens, "${", "}"));

		// Only the absence of < and " is checked, then unescapeXml must restore the original
		// exactly.
		String escaped = MiscUtilities.escapeXml("<a href=\"x\">&</a>");
		Assert.assertFalse(escaped.contains("<") || escaped.contains("\""));
		Assert.assertEquals("<a href=\"x\">&</a>", MiscUtilities.unescapeXml(escaped));
		// Non-ASCII characters become decimal references; the surrogate pair for U+1F600 yields
		// one reference, 128512, not two.
		Assert.assertEquals("&#233; &#128512;", MiscUtilities.escapeHtml("\u00e9 \ud83d\ude00"));
	}
}
