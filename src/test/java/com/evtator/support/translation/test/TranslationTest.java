package com.evtator.support.translation.test;

import com.evtator.model.corpus.impl.Translation;
import com.evtator.support.io.FileLocator;
import com.evtator.support.translation.ConfigurationParam;
import com.evtator.support.translation.LanguageCombination;
import com.evtator.support.translation.QueryResultBuilder;
import com.evtator.support.translation.TranslationBuilder;
import com.evtator.support.translation.WordCountReport;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

public class TranslationTest {

	private static String row(String label, String words, String chars) {
		return "<tr><td><p>" + label + "</p></td><td><p>" + words + " words</p></td><td><p>" + chars + " characters</p></td></tr>";
	}

	/** An Okapi word count report as rendered with the report template. */
	private static final String REPORT = "<html><body><h3>Word count ${LANGUAGE_COMBINATION}</h3><div><table>"
			+ row("", "", "") + row("", "", "") + row("Total:", "1000", "6000")
			+ row("To be translated:", "${TO_BE_TRANSLATED_WORD_COUNT}", "${TO_BE_TRANSLATED_CHARACTER_COUNT}")
			+ row("Pretranslated:", "500", "3000") + row("Auto-confirmed:", "200", "1200") + row("Confirmed:", "100", "600")
			+ row("Exact Match:", "300", "1800") + row("Fuzzy Match:", "200", "1200") + "</table></div></body></html>";

	@Test
	public void wordCountReportRewritesCounts() throws Exception {
		FileLocator report = new FileLocator("localhost", "temp", null, "report.html", FileLocator.STANDARD_FILE) {
			@Override
			public InputStream getInputStream(int streamType, int compressionLevel) {
				return new ByteArrayInputStream(REPORT.getBytes(StandardCharsets.UTF_8));
			}
		};
		WordCountReport wcr = new WordCountReport(new LanguageCombination("de", "de_DE", "en", "en_US"), report,
				Collections.singletonMap(42L, "Article"), true);

		AXml xml = wcr.xml();
		Assert.assertEquals("Word count de > en", xml.find("body.h3").getTextValue());
		StringBuilder rows = new StringBuilder();
		for (AXml tr : xml.findAll("body.div.table.tr")) {
			rows.append(tr.find("td").findNext("td").find("p").getTextValue()).append('|');
		}
		// asset row, total, to be translated, pretranslated less confirmed, confirmed, exact, fuzzy, no match
		Assert.assertEquals(" words|42|1000 words|500 words|300 words|200 words|300 words|200 words|500 words|", rows.toString());
	}

	@Test
	public void configurationThresholdsAreBoundByMatchingThreshold() throws Exception {
		AXml prefs = CXmlUtil.parse("<prefs><preference id='com_evtator_Translation_matchingThreshold'><value>80</value></preference>"
				+ "<preference id='com_evtator_Translation_doAutoConfirm'><value>true</value></preference></prefs>");
		try {
			new ConfigurationParam(prefs);
			Assert.fail("preTransThreshold 70 is below the matching threshold");
		} catch (IllegalArgumentException e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("preTransThreshold"));
		}
		prefs.appendChild(CXmlUtil.parse("<preference id='com_evtator_Translation_preTransThreshold'><value>85</value></preference>"));
		ConfigurationParam param = new ConfigurationParam(prefs);
		Assert.assertEquals("80", param.toMap().get("${threshold}"));
		Assert.assertTrue(param.doAutoConfirm);
	}

	@Test
	public void translationBuilderCopiesEntry() {
		Translation entry = new TranslationBuilder().segmentId(7L).segment("Hallo").locale("de").userId(141).tcn(3).build();
		Translation copy = new TranslationBuilder().fromEntry(entry).build();
		Assert.assertEquals(Long.valueOf(7), copy.getSegmentId());
		Assert.assertEquals("Hallo", copy.getSegment());
		Assert.assertEquals(141, copy.getModifiedBy());
		Assert.assertEquals(Integer.valueOf(3), copy.getTcn());
	}

	@Test
	public void queryResultScoreIsRoundedPercentage() {
		Assert.assertEquals(53, new QueryResultBuilder().setSource("a").setTarget("b").setEntryId("7").setFuzzyScore(0.53f).build().getFuzzyScore());
	}
}
