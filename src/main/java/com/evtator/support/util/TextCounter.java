/*
 * Counts the characters, words and lines of a text, with rules chosen by its MIME type.
 * count(String, String) picks a plain, XML or ICML counter. The XML and ICML counters share the
 * parsing step, and the ICML counter overrides count(AXml) to walk content nodes instead of named
 * sections. The static word, line and text helpers are shared, and no counter keeps state.
 */
package com.evtator.support.util;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.SAXException;

abstract public class TextCounter {
	
	public static final class TextCountResult {
		public int charCount;
		public int wordCount;
		public int lineCount;

		public TextCountResult(int charCount, int wordCount, int lineCount) {
			this.charCount = charCount;
			this.wordCount = wordCount;
			this.lineCount = lineCount;
		}

		@Override
		public String toString() {
			return "TextCountResult [charCount=" + charCount + ", wordCount=" + wordCount + ", lineCount=" + lineCount + "]";
		}
	}
	
	public static TextCountResult count(String text, String mimetype) {
		TextCounter textCounter;
		// The MIME type is matched exactly, so null or any other value gets plain-text counting.
		if ("application/vnd.adobe.incopy-icml".equals(mimetype)) {
			textCounter = new IcmlTextCounter();
		} else if ("text/xml".equals(mimetype)) {
			textCounter = new XmlTextCounter();
		} else {
			textCounter = new DefaultTextCounter();
		}
		
		return textCounter.count(text);
	}

	abstract TextCountResult count(String text);

	private final static class DefaultTextCounter extends TextCounter {

		@Override
		public TextCountResult count(String text) {
			// Characters are UTF-16 units, line terminators included; only tokens that contain a
			// letter or digit count as words.
			return new TextCountResult(text == null ? 0 : text.length(), countWords(text, true), countLines(text));
		}
	}
	
	private static class XmlTextCounter extends TextCounter {

		@Override
		public TextCountResult count(String text) {
			if (text == null) {
				return new TextCountResult(0, 0, 0);
			}
			CXml xml;
			try {
				xml = CXmlUtil.parse(text);
			} catch (IOException | SAXException e) {
				throw new IllegalStateException("Text count result could not be calculated, because parsing as XML failed.", e);
			} 
			// The call resolves to count(AXml) and is dispatched virtually, so an IcmlTextCounter
			// runs its own override here.
			return count(xml);
		}
		
		TextCountResult count(AXml xml) {
			if (xml == null) {
				return new TextCountResult(0, 0, 0);
			}
			AXml contentXml = xml.find("content"); 
			String text = collectText(contentXml);
			int words = countWords(text, true);
			// The character count includes the space that collectText appends after each element's
			// text.
			int chars = text.length();
			int lines = countLines(text);
			
			AXml teaserXml = xml.find("website.teaser");
			text = collectText(teaserXml);
			words += countWords(text, true);
			chars += text.length();
			// Each non-empty teaser adds one line for itself plus its own lines: content of 3
			// lines and a one-line website teaser give 5.
			if (text.length() > 0) {
				lines++;
				lines += countLines(text);
			}
			
			teaserXml = xml.find("print.teaser");
			text = collectText(teaserXml);
			words += countWords(text, true);
			chars += text.length();
			if (text.length() > 0) {
				lines++;
				lines += countLines(text);
			}

			return new TextCountResult(chars, words, lines);
		}
	}
	
	private final static class IcmlTextCounter extends XmlTextCounter {

		private static final String CONTENT = "Content";
		private static final String BR = "Br";
		private static final char LINE_BREAK = '\n';
		private static final String FOOTNOTE = "Footnote";
		private static final char LETTER = 'a';
		private static final String TABLE = "Table";
		private static final String CHANGE = "Change";
		private static final String CHANGE_TYPE = "ChangeType";
		private static final String DELETED_TEXT = "DeletedText";

		@Override
		TextCountResult count(AXml xml) {
			if (xml == null) {
				return new TextCountResult(0, 0, 0);
			}
			
			StringBuilder sb = new StringBuilder();
			getAllContentText(xml, sb);
			String text = sb.toString();
			// Here every whitespace-separated token counts, even one made only of punctuation.
			int wordCount = countWords(text, false);
			int lineCount = 0;
			int charCount = 0;
			
			// readLine strips line terminators, so the breaks added for Br and Table split lines
			// without adding characters; a final break adds no line, and an empty text gives 0.
			try(BufferedReader br = new BufferedReader(new StringReader(text))) {
				String line;
				while ((line = br.readLine()) != null) {
					lineCount++;
					charCount += line.length();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
			return new TextCountResult(charCount, wordCount, lineCount);
		}

		private void getAllContentText(AXml node, StringBuilder sb) {
			String nodeName = node.getNodeName();
			// A footnote's placeholder letter can join the word before it: "Hello" followed by a
			// footnote reads "Helloa", one word of six characters.
			if (CONTENT.equals(nodeName)) {
				node.getAllTextValuesRec(sb, false);
			} else if (BR.equals(nodeName) || TABLE.equals(nodeName)) {
				// mind line breaks
				sb.append(LINE_BREAK);
			} else if (FOOTNOTE.equals(nodeName)) {
				// we have footnote so mind at least a single letter to be counted
				sb.append(LETTER);
			} else if (nodeName.equals(CHANGE) && DELETED_TEXT.equals(node.getAttr(CHANGE_TYPE))) {
				return;
			} else {
				for (AXml childNode : node.findAll()) {
					getAllContentText(childNode, sb);
				}
			}
		}
	}

	private static int countWords(String text, boolean checkTextPart) {
		if (text == null) {
			return 0;
		}

		String trimmedText = text.trim();

		if (trimmedText.isEmpty()) {
			return 0;
		}

		int count = 0;
		// After trim the split yields no empty first part: "  a, - b " gives "a,", "-", "b", which
		// counts 2 with checkTextPart and 3 without.
		for (String textPart : trimmedText.split("\\s+")) {
			if (!checkTextPart || isWord(textPart)) {
				count++;
			}
		}
		
		return count;
	}

	private static int countLines(String text) {
		if (text == null) {
			return 0;
		}
		try (BufferedReader br = new BufferedReader(new StringReader(text))) {
			// A final terminator starts no extra line: "a\nb" and "a\nb\n" both give 2, and ""
			// gives 0.
			return (int) br.lines().count();
		} catch (IOException e) {
			throw new IllegalStateException("Line count could not be calculated.", e);
		}
	}

	private static boolean isWord(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (Character.isLetterOrDigit(text.charAt(i))) {
				return true;
			}
		}
		
		return false;
	}

	private static String collectText(AXml xml) {
		if (xml == null) {
			return "";
		}

		StringBuilder textBuf = new StringBuilder();
		collectText(xml, textBuf);

		return textBuf.toString();
	}

	private static void collectText(AXml xml, StringBuilder textBuf) {
		// Descendant elements are visited depth-first, and each non-empty text is followed by one
		// space so that neighbouring texts stay separate words.
		for (AXml childElem = xml.getFirstChildElement(); childElem != null; childElem = childElem.getNextSiblingElement()) {
			String text = childElem.getAllTextValues();
			if (text != null && !"".equals(text)) {
				textBuf.append(text).append(' ');
			}
			collectText(childElem, textBuf);
		}
	}
}
