package com.evtator.support.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Vector;

/**
 * Pattern match utility class. This class implements a simple pattern
 * matcher for magic byte patterns.
 *
 *
 */
public class MagicBytes {

	/**
	 * One alternative from addPattern. Every term must match, so the terms are combined with AND.
	 */
	public class MimeTypePattern implements Comparable<MimeTypePattern> {
			Pattern[] pattern;
			String mimeType;

			public boolean match(byte[] bytes) {
				for (int i = 0; i < pattern.length; i++) {
					if (!pattern[i].match(bytes)) {
						return false;
					}
				}
				return true;
			}

			/**
			 * The mime type pattern with the longest patterns is preferable.
			 */
			@Override
			public int compareTo(MimeTypePattern o) {
				// Sums the raw term text, including the offset and quotes. For example, 0="EPS"
				// counts 7 characters.
				int pL = 0;
				int oL = 0;
				for (Pattern p : pattern) {
					pL += p.patternStr.length();
				}
				for (Pattern p : o.pattern) {
					oL += p.patternStr.length();
				}
				// return value swapped for longest first
				return pL < oL ? 1 : (pL == oL ? 0 : -1);
			}
	}

	public static final class Pattern {

		private int offset;
		private byte[] match;
		private String patternStr;

		/**
		 * pattern .. offset="string" OR offset=hexbytes
		 *         .. offset is decimal
		 *         .. string is ISO-8859-1
		 *
		 * @param pattern
		 */
		public Pattern(String pattern) {
			patternStr = pattern;
			// The limit of 2 keeps any '=' inside a quoted string as part of the match text.
			String[] v = pattern.split("=", 2);
			if (v.length < 2) {
				throw new IllegalArgumentException("illegal magic byte pattern: " + pattern);
			}
			try {
				offset = Integer.parseInt(v[0]);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("illegal magic byte pattern: " + pattern);
			}
			String s = v[1];
			// An empty value after '=' makes charAt throw StringIndexOutOfBoundsException.
			// isValidPattern still reports false because it catches RuntimeException.
			if (s.charAt(0) == '"') {
				// A lone quote character fails the length check.
				if (s.length() < 2 || s.charAt(s.length() - 1) != '"') {
					throw new IllegalArgumentException("illegal magic byte pattern: " + pattern);
				}
				s = s.substring(1, s.length() - 1);
				try {
					match = s.getBytes("ISO-8859-1");
				} catch (UnsupportedEncodingException ignored) {
				}
			} else {
				if (s.length() % 2 != 0) {
					throw new IllegalArgumentException("illegal magic byte pattern: " + pattern);
				}
				match = new byte[s.length() / 2];
				// Two hex digits form one byte. For example, "ff" gives 15*16+15 = 255, which is
				// stored as (byte) -1.
				for (int i = 0, j = 0; i < s.length(); i += 2, j++) {
					int c1 = Character.digit(s.charAt(i), 16);
					int c2 = Character.digit(s.charAt(i + 1), 16);
					if (c1 == -1 || c2 == -1) {
						throw new IllegalArgumentException("illegal magic byte pattern: " + pattern);
					}
					match[j] = (byte) (c1 * 16 + c2);
				}
			}
		}

		public boolean match(byte[] bytes) {
			// A term reaching past the end of the buffer fails instead of throwing.
			if (offset + match.length > bytes.length)
				return false;
			for (int i = 0; i < match.length; i++) {
				if (match[i] != bytes[i + offset])
					return false;
			}
			return true;
		}

	} // End of class Pattern

	/**
	 * Mimetype pattern vector. The list is contains all the magic byte patterns
	 * of one or more mime types sorted by preference (longest patterns first).
	 */
	private Vector<MimeTypePattern> mimeTypePatterns = new Vector<MimeTypePattern>();

	/**
	 * Adds a magic byte pattern for a given mimetype. The patterns are
	 * represented as string of magic byte pattern terms. A term consists of a
	 * seek offset, followed by a delimiter (=) and the test pattern. It can
	 * either be an ISO-8859-1 string enclosed in quotes or a HEX string of any
	 * length. The tests are separated by +. Alternative patterns can be
	 * separated by ;
	 *
	 * @param mimeType the content mimetype.
	 * @param pattern list of alternative magic byte patterns separated by ;.
	 */
	public void addPattern(String mimeType, String pattern) {
		// For example, 0="%!PS-Adobe-"+15="EPS";8=30313233 yields two alternatives, the first with
		// two terms.
		String[] altPatterns = pattern.split(";");
		for (int i = 0; i < altPatterns.length; i++) {
			String[] patterns = altPatterns[i].split("\\+");
			MimeTypePattern mp = new MimeTypePattern();
			mp.mimeType = mimeType;
			mp.pattern = new Pattern[patterns.length];
			for (int j = 0; j < patterns.length; j++) {
				mp.pattern[j] = new Pattern(patterns[j]);
			}
			mimeTypePatterns.add(mp);
		}
		// The list is re-sorted after every add so longer patterns are tried first.
		// Collections.sort is stable, so equal lengths keep insertion order.
		Collections.sort(mimeTypePatterns);
	}

	/**
	 * Estimates if a magic byte pattern is valid or not.
	 *
	 * @param pattern The magic byte string to test, see also
	 *        {@link #addPattern(String, String)}.
	 *
	 * @return true = pattern seems to be valid.
	 */
	public static boolean isValidPattern(String pattern) {
		try {
			String[] altPatterns = pattern.split(";");
			for (int i = 0; i < altPatterns.length; i++) {
				String[] patterns = altPatterns[i].split("\\+");
				for (String pat : patterns) {
					// The Pattern is built only so that its constructor validates the term.
					new Pattern(pat);
				}
			}
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Clears all magic byte pattern stored in this class.
	 */
	public void clear() {
		mimeTypePatterns.clear();
	}

	/**
	 * Returns a mimetype for a byte content array.
	 *
	 * @param b the content bytes to test.
	 * @return the mimetype for the given byte array. Null if the pattern does
	 *         not match any known magic byte pattern.
	 */
	public String getMimeType(byte[] b) {
		// The first match in sorted order wins.
		for (int i = 0; i < mimeTypePatterns.size(); i++) {
			MimeTypePattern mp = mimeTypePatterns.get(i);
			if (mp.match(b))
				return mp.mimeType;
		}
		return null;
	}

	/**
	 * Returns a mimetype for a given file.
	 *
	 * @param file the content file to test.
	 * @return the mimetype for the given file. Null if the pattern does not
	 *         match any known magic byte pattern.
	 * @throws IOException if an I/O exception has occurred.
	 */
	public String getMimeType(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		// Only the first 256 bytes are examined, so a term whose offset plus length exceeds 256
		// never matches.
		byte[] b;
		try {
			b = in.readNBytes(256);
		} finally {
			in.close();
		}
		return getMimeType(b);
	}

	/**
	 * A simple test for this class.
	 *
	 * @param args not used
	 * @throws Exception when some error occurred.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("MagicBytes.main()");
		MagicBytes mb = new MagicBytes();
		// The first and third strings test the quoted alternative; the third fails because "xPSF"
		// breaks the "EPS" term at offset 15. The second and fourth test the hex alternative.
		mb.addPattern("test1", "0=\"%!PS-Adobe-\"+15=\"EPS\";8=30313233");
		String t = "%!PS-Adobe-2.0 EPSF-2.0";
		System.out.println(mb.getMimeType(t.getBytes()));
		t = "........0123456";
		System.out.println(mb.getMimeType(t.getBytes()));
		t = "%!PS-Adobe-2.0 xPSF-2.0";
		System.out.println(mb.getMimeType(t.getBytes()));
		t = "........0x23456";
		System.out.println(mb.getMimeType(t.getBytes()));
	}

}
