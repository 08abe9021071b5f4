package com.evtator.support.translation;

import com.evtator.support.io.FileLocator;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.logging.ContextLogger;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

/**
 * Class representing a word count report for a single language combination.
 *
 */
public class WordCountReport {
    private static final Logger logger = ContextLogger.getLogger(WordCountReport.class);
    private static final String LINE_SEPP = System.getProperty("line.separator");
    private static final String LANGUAGE_COMBINATION_PLACEHOLDER = "${LANGUAGE_COMBINATION}";
    private final boolean doAutoConfirm;
    private AXml wordCountReport;
    private List<LanguageCombination> languageCombinations = new ArrayList<>();

    /**
     * Creates a new word count report.
     *
     * @param combi                 {@code LanguageCombination}
     * @param wordCountReportFileLoc {@code FileLocator} providing an InputStream for an existing report
     * @param assetIDsAndNames      {@code Map<Long, String>} containing asset IDs and display names (user friendly names) of
     *                              the assets contained in the word count report
     * @param doAutoConfirm         {@code boolean} specifying how to manage confirmation
	 * @throws SAXException
	 * @throws IOException
     */
    public WordCountReport(LanguageCombination combi, FileLocator wordCountReportFileLoc, Map<Long, String> assetIDsAndNames,
            boolean doAutoConfirm) throws IOException, SAXException {
        languageCombinations.add(combi);
        this.doAutoConfirm = doAutoConfirm;

        try {
            String htmlString;
            try (InputStream inputStream = wordCountReportFileLoc.getInputStream(0, 0)) {
                htmlString = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            }
            wordCountReport = makeXHTML(htmlString, combi);
            // add language combination, computed counts and asset names to the report
            addLanguageCombination(combi);
            // Counts are read by row position from the first table row, so addCounts must run
            // before addAssetNames inserts rows after the second row.
            addCounts();
            // Asset rows are chained after the second row, which is then removed, so the assets
            // end up directly below the first row.
            addAssetNames(assetIDsAndNames);
            // remove the second row of the table
            wordCountReport.find("body.div.table.tr").findNext("tr").remove();
        }
        catch (Exception ex) {
            // Rethrowing the caught Exception compiles because the only checked types the try body
            // throws are IOException and SAXException. Runtime failures propagate after logging
            // too.
            logger.log(Level.WARNING, "Error while trying to generated word count report from html string.", ex);
            throw ex;
        }
    }

    /**
     * Adds the computed counts of words and characters to the word count report.
     */
    private void addCounts() {
        try {
            // Fixed table layout by position: header, a row removed later, total,
            // to-be-translated, pretranslated, auto-confirmed, target-text-confirmed, exact match,
            // fuzzy match.
            AXml totalRow = wordCountReport.find("body.div.table.tr").findNext("tr").findNext("tr");
            int totalWordCount = getWordCount(totalRow);
            int totalCharCount = getCharCount(totalRow);

            // Three rows after total, skipping the to-be-translated and pretranslated rows.
            AXml autoConfirmedRow = totalRow.findNext("tr").findNext("tr").findNext("tr");
            int wordCountAutoConfirmed = getWordCount(autoConfirmedRow);
            int charCountAutoConfirmed = getCharCount(autoConfirmedRow);

            AXml targetTextConfirmedRow = autoConfirmedRow.findNext("tr");
            int wordCountTargetTextConfirmed = getWordCount(targetTextConfirmedRow);
            int charCountTargetTextConfirmed = getCharCount(targetTextConfirmedRow);

            int wordCountConfirmed;
            int charCountConfirmed;
            // Only one of the two confirmed rows counts as confirmed. The other is discarded when
            // both are replaced by a single Confirmed row.
            if (doAutoConfirm) {
                wordCountConfirmed = wordCountAutoConfirmed;
                charCountConfirmed = charCountAutoConfirmed;
            } else {
                wordCountConfirmed = wordCountTargetTextConfirmed;
                charCountConfirmed = charCountTargetTextConfirmed;
            }

            // get & modify elements for Pretranslated:
            AXml pretranslatedRow = totalRow.findNext("tr").findNext("tr");
            // The template's pretranslated figure includes the confirmed units. Subtracting
            // confirmed keeps the rows disjoint, e.g. 500 pretranslated and 200 confirmed shows
            // 300.
            int wordCountPretranslated = getWordCount(pretranslatedRow);
            int charCountPretranslated = getCharCount(pretranslatedRow);
            // adjust pretranslated counts
            wordCountPretranslated -= wordCountConfirmed;
            charCountPretranslated -= charCountConfirmed;
            pretranslatedRow.find("td").findNext("td").find("p").setTextValue(wordCountPretranslated + " words");
            pretranslatedRow.find("td").findNext("td").findNext("td").find("p")
                    .setTextValue(charCountPretranslated + " characters");

            // get elements for Exact Match:
            AXml exactMatchRow = targetTextConfirmedRow.findNext("tr");
            int wordCountExactMatch = getWordCount(exactMatchRow);
            int charCountExactMatch = getCharCount(exactMatchRow);

            // get elements for Fuzzy Match:
            AXml fuzzyMatchRow = exactMatchRow.findNext("tr");
            int wordCountFuzzyMatch = getWordCount(fuzzyMatchRow);
            int charCountFuzzyMatch = getCharCount(fuzzyMatchRow);

            // insert to-be translated words
            String toBeTranslatedWords =
                    TypeConversion.toString(totalWordCount - wordCountPretranslated - wordCountConfirmed);
            // Uses the already reduced pretranslated count. E.g. total 1000, pretranslated 500 and
            // confirmed 200 give 1000 - 300 - 200 = 500.
            String toBeTranslatedChars =
                    TypeConversion.toString(totalCharCount - charCountPretranslated - charCountConfirmed);
            AXml toBeTranslatedRow = totalRow.findNext("tr");
            AXml p_elem_words =
            		toBeTranslatedRow.find("td").findNext("td").find("p");
            // Only the placeholder is replaced. A template cell without it keeps its text
            // unchanged.
            p_elem_words.setTextValue(p_elem_words.getTextValue()
                                              .replace("${TO_BE_TRANSLATED_WORD_COUNT}",
                                                       toBeTranslatedWords));
            AXml p_elem_chars =
            		toBeTranslatedRow.find("td").findNext("td").findNext("td").find("p");
            p_elem_chars.setTextValue(p_elem_chars.getTextValue()
                                              .replace("${TO_BE_TRANSLATED_CHARACTER_COUNT}",
                                                       toBeTranslatedChars));

            // Generated elements for Confirmed:
            AXml confirmedRow = CXmlUtil.parse(String.format("<tr>\n" +
                    "                    <td valign=\"top\"><p align=\"right\"><b>Confirmed:</b></p></td>\n" +
                    "                    <td valign=\"top\"><p>%d words</p></td>\n" +
                    "                    <td valign=\"top\"><p>%d characters</p></td>\n" +
                    "                </tr>", wordCountConfirmed, charCountConfirmed));

            // Every original row has been read before this point. exactMatchRow was also located
            // through targetTextConfirmedRow, so these removals must stay after all lookups.
            targetTextConfirmedRow.remove();
            autoConfirmedRow.replace(confirmedRow);

            // Counted against the total, independent of the confirmed split. E.g. total 1000,
            // exact 300 and fuzzy 200 give 500.
            int wordCountNoMatch = totalWordCount - wordCountExactMatch - wordCountFuzzyMatch;
            int charCountNoMatch = totalCharCount - charCountExactMatch - charCountFuzzyMatch;
            AXml noMatchRow = CXmlUtil.parse(String.format("<tr>\n" +
                    "                    <td valign=\"top\"><p align=\"right\"><b>No Match:</b></p></td>\n" +
                    "                    <td valign=\"top\"><p>%d words</p></td>\n" +
                    "                    <td valign=\"top\"><p>%d characters</p></td>\n" +
                    "                </tr>", wordCountNoMatch, charCountNoMatch));

            // The No Match row goes directly after the fuzzy match row.
            fuzzyMatchRow.insertAfter(noMatchRow);

        }
        catch (Exception ex) {
            // Failures are logged and not rethrown. The report keeps whatever changes were made
            // before the failure.
            logger.log(Level.WARNING, "Error while trying to add to-be-translated counts to report.", ex);
        }
    }

    /**
     * Reads the third cell, e.g. "1234 characters" gives 1234. Any missing cell or unparsable text
     * yields 0.
     */
    private int getCharCount(AXml row) {
        try {
            return TypeConversion
                    .toInteger(row.find("td").findNext("td").findNext("td").find("p").getTextValue()
                            .replace(" characters", ""));
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Error while trying to extract character count from row " + row, ex);
            return 0;
        }
    }

    /**
     * Reads the second cell, e.g. "850 words" gives 850. Any missing cell or unparsable text
     * yields 0.
     */
    private int getWordCount(AXml row) {
        try {
            return TypeConversion
                    .toInteger(row.find("td").findNext("td").find("p").getTextValue().replace(" words", ""));
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Error while trying to extract word count from row " + row, ex);
            return 0;
        }
    }

    /**
     * Adds the language combination to the report in the place of the placeholder, i.e. the text
     * {@link #LANGUAGE_COMBINATION_PLACEHOLDER}.
     *
     * @param combi {@code LanguageCombination}
     */
    private void addLanguageCombination(LanguageCombination combi) {
        AXml h3 = wordCountReport.find("body.h3");
        // Only the placeholder is replaced, and the rest of the heading text is kept.
        h3.setTextValue(h3.getTextValue().replace(LANGUAGE_COMBINATION_PLACEHOLDER, combi.toStringShort()));
    }

    /**
     * Adds {@code assetIDsAndNames} to the word count report.
     *
     * @param assetIDsAndNames {@code Map<Long, String>} of asset IDs and display names (user friendly names)
     */
    private void addAssetNames(Map<Long, String> assetIDsAndNames) {
        AXml appendTo;
        try {
            // Without a second row, no asset rows are added.
            appendTo = wordCountReport.find("body.div.table.tr").findNext("tr");
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Error while trying to find element to append asset IDs and names to.", e);
            return;
        }

        for (Map.Entry<Long, String> entry : assetIDsAndNames.entrySet()) {
            Long id = entry.getKey();
            String name = entry.getValue();

            try {
                // The name is escaped before it goes into the markup. An entry whose text does not
                // parse is logged and skipped.
                String xmlStr = String.format("<tr><td valign=\"top\"><p align=\"right\"><b>Asset:</b></p></td>\n" +
                        "<td valign=\"top\"><p>%s</p></td>\n" +
                        "<td valign=\"top\"><p>%s</p></td></tr>", id, MiscUtilities.escapeXml(name));
                CXml newNode = CXmlUtil.parse(xmlStr);
                appendTo.insertAfter(newNode);
                // Advancing the anchor keeps asset rows in map iteration order. After a skipped
                // entry, the chain continues from the last inserted row.
                appendTo = newNode;
            }
            catch (SAXException e) {
                logger.log(Level.WARNING, "Error while trying to add asset with ID " + id, e);
            }
            catch (IOException e) {
                logger.log(Level.WARNING, "Error while trying to add asset with ID " + id, e);
            }
        }
    }

    @Override
    public String toString() {
        return wordCountReport.toString();
    }

    /**
     * Create the first version of the wordCountReport (XHTML) from the given html. This report will
     * subsequently be updated with further information.
     *
     * @param htmlString          the html of the word count report
     * @param languageCombination the language combination of this wordcount report
     * @return {@code AXml} representing the text {@code htmlString} made conform to XHTML and with some lines
     * removed.
     */
    private static AXml makeXHTML(String htmlString,
            LanguageCombination languageCombination) throws IOException, SAXException {
        // remove the leading info in the <pre> tag up to the evtator-Server path
        String xhtmlString = htmlString.replaceAll("(<pre style=\"margin:0\">).*?/evtator-Server", "$1");
        // make valid HTML (well, at least for our tests)
        xhtmlString = xhtmlString.replaceAll("<br>", "<br/>");
        // remove evtator paths following line breaks
        xhtmlString = xhtmlString.replaceAll("(<br/>).*?/evtator-Server", "$1");
        // Convert HTML to XHTML
        return CXmlUtil.parse(xhtmlString);
    }

    public AXml xml() {
        return this.wordCountReport;
    }

    /**
     * Appends a deep copy of the other report's body as another child of this root, so the result
     * holds several body elements. Language combinations accumulate in order.
     */
    public void append(WordCountReport reportToAppend) {
        if (reportToAppend == null) {
            throw new IllegalArgumentException("report parameter must not be null");
        }
        AXml bodyToAppend = reportToAppend.xml().find("body");
        if (bodyToAppend == null) {
            throw new IllegalArgumentException("Report to append has no <body> element.");
        }
        wordCountReport.appendChild(bodyToAppend.cloneDeep());
        languageCombinations.addAll(reportToAppend.languageCombinations);
    }

    /**
     * Replaces only the document. The language combinations stay as they were.
     */
    public void setXml(AXml reportXml) {
        this.wordCountReport = reportXml;
    }
}
