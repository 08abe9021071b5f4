package com.evtator.support.util;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.model.corpus.impl.Party;
import com.evtator.model.corpus.impl.PartyRole;
import com.evtator.model.corpus.impl.PermissionKey;
import com.evtator.model.corpus.impl.RolePermission;
import com.evtator.support.cache.CacheService;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.service.ServiceLocator;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

/**
 * Static helpers only. The sole shared state is the two entity maps, built once in the static
 * initializers.
 */
public final class MiscUtilities
{
	//-Members----------------------------------------------------------------

	/** transfer buffer size */
	private static final int BUFFER_SIZE = 65536;

	/** ALL locale. */
	public static final Locale LOCALE_ALL = new Locale("", "", "ALL"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/** ALL locale string. */
	public static final String LOCALE_ALL_STR = "__ALL"; //$NON-NLS-1$
	
	/**
	 * Hash algorithm used by {@link #computeHashCodeForFile(InputStream)}.
	 */
	public static final String HASH_CODE_ALGORITHM = "SHA-1"; //$NON-NLS-1$

	/** Prefix of the cache service table names. */
	private static final String CACHE = "cache/"; //$NON-NLS-1$
	
	//-Interface--------------------------------------------------------------

	/**
	 * Converts shell file glob.
	 * 
	 * @param glob file glob pattern as used in filter tasks
	 * 
	 * @return the glob as regex pattern that can be used by java.util.regex
	 */
	public static final String globToRegex(String glob)
	{
		// The regex is not anchored, and chars other than * ? . \ { } , pass through unchanged, so
		// regex characters such as '[' or '+' keep their regex meaning. "*.xml" gives ".*\.xml",
		// and "{*.txt,bui*}" gives "(.*\.txt|bui.*)".
		StringBuffer buf = new StringBuffer();
		boolean backslash = false;
		boolean insideGroup = false;
		boolean insideNegativeLookahead = false;
		for (int index = 0; index < glob.length(); index++)
		{
			char ch = glob.charAt(index);
			if (backslash)
			{
				// A backslash makes the next char literal in the regex, e.g. "\[" stays "\[". A
				// trailing backslash is dropped.
				buf.append('\\');
				buf.append(ch);
				backslash = false;
			}
			else
			{
				switch (ch)
				{
					case '*':
						buf.append(".*"); //$NON-NLS-1$
						break;
					case '?':
						buf.append('.');
						break;
					case '.':
						buf.append("\\."); //$NON-NLS-1$
						break;
					case '\\':
						backslash = true;
						break;
					case '{':
						buf.append('(');
						
						// check for {!,*.xml} feature
						if (index + 1 != glob.length() && glob.charAt(index +1) == '!')
						{
							// "(?" plus the following '!', which the default branch copies, opens
							// a negative lookahead "(?!".
							buf.append('?');
							insideNegativeLookahead = true;
						}
						else
						{
							insideGroup = true;
						}
						break;
					case '}':
						if (insideNegativeLookahead)
						{
							// The ".*" after the lookahead lets the match go on through the rest
							// of the name.
							buf.append(").*"); //$NON-NLS-1$
							insideNegativeLookahead = false;
						}
						else if (insideGroup)
						{
							buf.append(')');
							insideGroup = false;
						}
						else
						{
							// wrong glob pattern, but we allow it
							buf.append('}');
						}
						break;
					case ',':
						if (insideGroup)
						{
							if (insideNegativeLookahead)
							{
								buf.append(").*"); //$NON-NLS-1$
								insideNegativeLookahead = false;
							}
							buf.append('|');
						}
						else
						{
							// wrong glob pattern, but we allow it
							buf.append(',');
						}
						break;
					default:
						buf.append(ch);
						break;
				}
			}
		}
		return buf.toString();
	}

	/**
	 * Gets all path names from a specified complete path name.
	 * 
	 * @param path the complete path.
	 * @param reverseOrder <code>true</code> if the order of the path names should be reverted.
	 * 
	 * @return list of path names
	 */
	public static List<String> getAllPathSections(String path, boolean reverseOrder)
	{
		List<String> pathNames = new ArrayList<String>();
		if (path == null)
		{
			return pathNames;
		}
		String[] pathComponents = path.split("\\."); //$NON-NLS-1$
		StringBuffer buffer = new StringBuffer();
		for (String component : pathComponents)
		{
			for (String inner : pathComponents)
			{
				buffer.append(inner);
				buffer.append("."); //$NON-NLS-1$
				// Reference comparison stops at the array element the outer loop is on, as long as
				// the elements are distinct objects. An equals check would stop at the first equal
				// name in a path like "a.a". Each pass rebuilds the prefix from the start, so
				// "a.b.c" yields "a.", "a.b.", "a.b.c.", and every entry ends with a dot.
				if (inner == component)
				{
					pathNames.add(buffer.toString());
					buffer.setLength(0);
					break;
				}
			}
		}
		if (reverseOrder)
		{
			Collections.reverse(pathNames);
		}
		return pathNames;
	}

	/**
	 * Return the {@link Locale} associated with the specified string.
	 * 
	 * @param localeString locale as string, like 'de', 'de_CH', 'en_US_WIN' ...
	 * 
	 * @see #localeToString(Locale)
	 * 
	 * @return the Locale
	 */
	public static final Locale stringToLocale(String localeString)
	{
		if (localeString == null)
		{
			return Locale.ROOT;
		}
		
		if (localeString.equals(LOCALE_ALL_STR))
		{
			return LOCALE_ALL;
		}
		String language = null;		// might not be null
		String country = null;		// might be null
		String variant = null;		// might be null		
		int languageIndex = localeString.indexOf('_');
		if (languageIndex == -1)
		{
			return new Locale(localeString);
		}
		language = localeString.substring(0, languageIndex);

		// find country 
		int countryIndex = localeString.indexOf('_', languageIndex + 1);
		if (countryIndex == -1)
		{
			country = localeString.substring(languageIndex + 1);
			return new Locale(language, country);
		}
		country = localeString.substring(languageIndex + 1, countryIndex);
		
		// take the rest as variant 
		variant = localeString.substring(countryIndex + 1);
		return new Locale(language, country, variant);
	}
	
	/**
	 * @return The candidate in <code>candidateLocales</code> that best matches <code>locale</code>.
	 * 		Return <code>defaultLocale</code> if no candidate matches or if <code>locale</code> or
	 * 		<code>candidateLocales</code> is null.
	 */
	public static final Locale getBestMatchingLocale(
		Locale locale, Iterable<Locale> candidateLocales, Locale defaultLocale)
	{
		if (locale == null	|| candidateLocales == null)
		{			
			return defaultLocale;
		}

		// Own lookup to avoid mismatch of en_ with fr / de
		Locale bestMatchingCandidate = defaultLocale;
		// Starting at 0 means a candidate must score at least 1 to replace defaultLocale, and on
		// equal scores the earlier candidate wins. For en_US, candidates [en, en_US, en_GB] score
		// 1, 2 and 0, so en_US is returned.
		int bestMatchQuality = 0;

		for (Locale candidate : candidateLocales)
		{
			int matchQuality = matches(candidate, locale);
			if (matchQuality > bestMatchQuality)
			{
				bestMatchQuality = matchQuality;
				bestMatchingCandidate = candidate;
			}
		}
		return bestMatchingCandidate;
	}
	
	/**
	 * @return The candidate in <code>candidateLocales</code> that best matches <code>locale</code>.
	 * @see #getBestMatchingLocale(Locale, Iterable, Locale)
	 */
	public static Locale getBestMatchingLocale(Locale locale, Locale[] candidateLocales, Locale defaultLocale)
	{
		if (locale == null || candidateLocales == null)
		{			
			return defaultLocale;
		}

		// Own lookup to avoid mismatch of en_ with fr / de
		Locale bestMatchingCandidate = defaultLocale;
		// Same scoring as the Iterable form: at least 1 is needed to beat defaultLocale, and ties
		// keep the earlier candidate.
		int bestMatchQuality = 0;

		for (Locale candidate : candidateLocales)
		{
			int matchQuality = matches(candidate, locale);
			if (matchQuality > bestMatchQuality)
			{
				bestMatchQuality = matchQuality;
				bestMatchingCandidate = candidate;
			}
		}
		return bestMatchingCandidate;
	}
	
	/**
	 * Calc quality of locale {@code candidate} to match locale {@code locale}.
	 * 
	 * @return 0 if <code>candidate</code> does not matches <code>locale</code>.
	 * 		Otherwise the number of matching languages, countries and variants, beginning with the language
	 */
	private static int matches(Locale candidate, Locale locale)
	{
		int result = 0;

		if (candidate.getLanguage().equals(locale.getLanguage()))
		{
			String country = candidate.getCountry();
			String variant = candidate.getVariant();

			result++;
			
			// An empty candidate country or variant acts as a wildcard, but a set one must equal
			// the locale's, or the whole candidate scores 0. So "en" matches "en_US" with 1, while
			// "en_GB" scores 0 rather than 1.
			if (!country.isEmpty())
			{
				if (!country.equals(locale.getCountry()))
				{
					return 0;
				}
				
				result++;
			}
			
			if (!variant.isEmpty())
			{
				if (!variant.equals(locale.getVariant()))
				{
					return 0;
				}
				
				result++;
			}
		}
		
		return result;
	}
	
	/**
	 * Parses a locale expression like 'de', 'de_CH' or 'en_US_WIN'.
	 * Falls back to the default locale for unsupported expressions without separator.
	 */
	@Deprecated
	public static final Locale getLocaleFromStringX(String localeExpr)
	{
		// The JVM default locale is returned for any expression without '_' or '-' that is not
		// exactly two chars long, e.g. "deu" or "".
		Locale result = Locale.getDefault();
		
		// Check for old locale as en
		if (localeExpr.indexOf("_") == -1 && localeExpr.indexOf("-") == -1)  //$NON-NLS-1$//$NON-NLS-2$
		{
			if (localeExpr.length() == 2)
			{
				result = new Locale(localeExpr, "");	// no country //$NON-NLS-1$
			}
		}
		else
		{			
			// Fast path for the "de_CH" shape: two-letter language, '_' at index 2, and the rest
			// as country.
			if (localeExpr.length() == 5 && localeExpr.charAt(2) == '_')
			{
				String language = localeExpr.substring(0,2);
				String country = localeExpr.substring(3,  localeExpr.length());
				result = new Locale(language, country);
			}
			else
			{
				// With '-' but no '_', idx1 is -1 and the whole expression, e.g. "de-CH", becomes
				// the language. With a single '_' outside the fast path, idx2 is -1 and the
				// country stays empty: "gsw_CH" gives language "gsw" only.
				int idx1 = localeExpr.indexOf('_');
				int idx2 = localeExpr.indexOf('_', idx1+1);
				String language;
				
				if (idx1 != -1)
				{
					language = localeExpr.substring(0, idx1);
				}
				else
				{
					language = localeExpr;							
				}
				
				String country = ""; //$NON-NLS-1$
				
				if (idx2 != -1)
				{
					country = localeExpr.substring(idx1+1, idx2);
				}
	
				String variant = ""; //$NON-NLS-1$
				
				// Text after the second '_' is the variant, e.g. "en_US_WIN" gives variant "WIN".
				if (idx2 != -1 && idx2 < localeExpr.length())
				{
					variant = localeExpr.substring(idx2+1,localeExpr.length());
				}
				result = new Locale(language, country, variant);			
			}
		}
		
		return result;
	}
	
	/**
	 * Return the {@link String} associated with the specified locale.
	 * 
	 * @param locale locale
	 * 
	 * @see #stringToLocale(String)
	 * 
	 * @return The string representation of the locale formatted as language_country_variant.
	 */
	public static final String localeToString(Locale locale)
	{
		if (locale == null)
		{
			return ""; //$NON-NLS-1$
		}

		// Locale.toString() returns the empty string when language and country are both empty,
		// even with a variant set. Without this mapping LOCALE_ALL would become "" instead of
		// "__ALL".
		if (locale.equals(LOCALE_ALL))
		{
			return LOCALE_ALL_STR;
		}
		
		// Gives language_COUNTRY_variant, e.g. "de_CH" or "en_US_WIN", which stringToLocale parses
		// back.
		return locale.toString();
	}

	/**
	 * Calculate the MD5 digest for the input stream.
	 * @param in input stream
	 * @param fileLength file length
	 * @return bytes of the Message Digest
	 * @throws IOException
	 * @deprecated <code>fileLength</code> is not used, use {@link #getMD5Hash(InputStream)}
	 */
	@Deprecated
	public static final byte[] getMD5Hash(InputStream in, int fileLength) throws IOException
	{
		// fileLength is ignored, and the whole stream is read.
		return getMD5Hash(in);
	}

	/**
	 * Calculate the MD5 digest for the given string.
	 * 
	 * @param string The string for which the digest is needed
	 * 
	 * @return The String containing the hex representation of the MD5 digest
	 * 
	 * @throws NoSuchAlgorithmException MD5 algorithm is not available
	 */
	public static String getMD5Hash(String string) throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
		// getBytes() uses the JVM default charset, so for non-ASCII text the digest depends on
		// that setting. getSHA1HashCodeForUTF8String always uses UTF-8.
		md.update(string.getBytes());
		byte[] digest = md.digest();
		
		StringBuffer sb = new StringBuffer();
		for (byte b : digest)
		{
		    // Masking gives the unsigned value, so byte -1 becomes "ff". The 16 MD5 bytes give 32
		    // lowercase hex digits.
		    sb.append(String.format("%02x", b&0xff)); //$NON-NLS-1$
		}
		return sb.toString();
	}

	/**
	 * Calculate the MD5 digest for the input stream.
	 * 
	 * @param in input stream
	 * 
	 * @return bytes of the Message Digest
	 * 
	 * @throws IOException
	 */
	public static final byte[] getMD5Hash(InputStream in) throws IOException
	{
		MessageDigest md5;
		try
		{
			md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
		}
		catch (NoSuchAlgorithmException e)
		{
			// Converted so that callers deal with IOException only; just the message is carried
			// over.
			throw new IOException(e.getMessage());
		}
		return digestStream(md5, in);
	}
	
	/**
	 * Calculate the SHA1 hash code for given string.
	 * 
	 * @param text string to hash
	 * 
	 * @return has code as hex string
	 */
	public static String getSHA1HashCodeForUTF8String(String text) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
		digest.update(text.getBytes("utf8"));  //$NON-NLS-1$
		byte[] digestBytes = digest.digest();
		
		// printHexBinary writes uppercase, so the 20 SHA-1 bytes give 40 digits such as "A9...".
		// This differs in case from getMD5Hash(String).
		String digestStr = DatatypeConverter.printHexBinary(digestBytes);
		
		return digestStr;
	}
	
	/**
	 * Compute hash code for given file.
	 * 
	 * @param in file to hash
	 * 
	 * @return has code as hex string
	 */
	public static String computeHashCodeForFile(InputStream in) throws IOException
	{
		MessageDigest md;
		
		try
		{
			md = MessageDigest.getInstance(HASH_CODE_ALGORITHM);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
		
		byte[] bytes = digestStream(md, in);
		// This method closes the stream after digesting, while getMD5Hash(InputStream) leaves it
		// open for the caller.
		in.close();

		StringBuilder buf = new StringBuilder(bytes.length);
		for (byte by : bytes)
		{
			// Formatter prints a negative Byte as unsigned, so -1 becomes "FF". The 20 SHA-1 bytes
			// give 40 uppercase hex digits.
			buf.append(String.format("%02X", by));	 //$NON-NLS-1$
		}
		String hashCode = buf.toString();		
		
		return hashCode;
	}

	/**
	 * Calculate the hash code with the <code>MessageDigest</code> <code>md</code>.
	 */
	private static byte[] digestStream(MessageDigest md, InputStream in) throws IOException
	{
		byte[] buffer = new byte[BUFFER_SIZE];
		int len;
		
		// Reads to the end of the stream. read returns -1 there, and 0 cannot occur with a
		// non-empty buffer. The stream is not closed here.
		while ((len = in.read(buffer)) > 0)
		{
			md.update(buffer, 0, len);
		}
	
		return md.digest();
	}
	
	/**
	 * Replace tokens inside <code>value</code>. The tokens are identified by <code>prefix</code>
	 * and <code>postfix</code>. Replacements may contain tokens again, which are replaced as well.
	 * 
	 * @param value token replacement string
 	 * @param replacements map of replacements
 	 * @param prefix prefix string
 	 * @param postfix postfix string
	 */
	public static final String replaceTokens(String value, Map<String, String> replacements, String prefix, String postfix)
	{
		// replace until no input token any longer, at most 10 times
		String result = value;
		for (int count = 10; count > 0; --count)
		{
			result = replaceTokens2(value, replacements, prefix, postfix);
			// The loop ends early only when replaceTokens2 returns the very same instance, which
			// happens only when value holds no prefix at all. A value with an unknown or
			// unterminated token comes back as a new, equal string and so runs all 10 passes.
			if (result == value)
			{
				break;
			}
			value = result;
		}
		return result;
	}
	
	/** 
	 * Token replaces implemented string based (not regex based).
	 * @see #replaceTokens(String, Map, String, String)
	 */
	public static final String replaceTokens2(String value, Map<String, String> replacements, String prefix, String postfix)
	{
		// The first search runs on value. If no prefix is present, value itself is returned, which
		// replaceTokens relies on to stop.
		int tokenStart = value.indexOf(prefix);
		if (tokenStart < 0)
		{
			return value;
		}
		StringBuilder result = new StringBuilder(value);
		int prefixLen = prefix.length();
		int postfixLen = postfix.length();
		
		for (int start = 0; tokenStart >= 0; tokenStart = result.indexOf(prefix, start))
		{
			// With prefix "<<", postfix "@" and x mapped to "1", "a <<x@ b" becomes "a 1 b".
			int tokenEnd = result.indexOf(postfix, tokenStart + prefixLen);
			if (tokenEnd < 0)
			{
				// An unterminated token ends the scan, and later text is left untouched.
				break;
			}
			tokenEnd += postfixLen;
			// The token runs to the first postfix after the prefix, so "<<a<<b@" gives the key
			// "a<<b".
			String token = result.substring(tokenStart + prefixLen, tokenEnd - postfixLen);
			String mappedValue = replacements.get(token);
			if (mappedValue != null)
			{
				result.replace(tokenStart, tokenEnd, mappedValue);
				// Scanning resumes after the inserted text, so a replacement containing its own
				// token is expanded only once per pass. The nesting is bounded by the 10 passes of
				// replaceTokens.
				start = tokenStart + mappedValue.length();
			}
			else
			{
				// continue with next token
				start = tokenEnd;
			}
		}
		return result.toString();
	}


	/**
	 * Replaces the characters that are forbidden in file names by '_'.
	 * 
	 * @see #replaceCharsForbiddenInFileNames(String, boolean)
	 */
	public static String replaceCharsForbiddenInFileNames(String fileNameInSpe)
	{
		// This form does no Unicode normalization and always applies the Windows setting, unlike
		// the two-argument form, which normalizes.
		return replaceCharsForbiddenInFileNames(fileNameInSpe, true/*isWindows*/, false/*doDiacriticalMarkReplacment*/);		
	}

	/**
	 * Replaces the characters that are forbidden in file names by '_'.
	 * 
	 * @param fileNameInSpe filename as specified
	 * @param isWindows operating system family, here, weather it is Windows or not
	 */
	public static String replaceCharsForbiddenInFileNames(String fileNameInSpe, boolean isWindows)
	{
		return replaceCharsForbiddenInFileNames(fileNameInSpe, isWindows, true/*doDiacriticalMarkReplacment*/);		
	}
	
	/**
	 * Replaces the characters that are forbidden in file names by '_'.
	 * 
	 * @param fileNameInSpe filename as specified
	 * @param isWindows operating system family, here, weather it is Windows or not
	 * @param doDiacriticalMarkReplacment if the name shall be Unicode normalized first
	 */
	private static String replaceCharsForbiddenInFileNames(String fileNameInSpe, 
														   boolean isWindows,
														   boolean doDiacriticalMarkReplacment)
	{
		// Normalize the name: composed form (NFKC) on Windows, decomposed form (NFKD) otherwise.
		if (doDiacriticalMarkReplacment)
		{
			// NFKC composes, e.g. 'e' plus a combining acute becomes one char; NFKD splits it into
			// two. Both also fold compatibility forms such as ligatures into plain letters.
			if (isWindows)
			{
				fileNameInSpe = Normalizer.normalize(fileNameInSpe, Normalizer.Form.NFKC);
			}
			else
			{
				fileNameInSpe = Normalizer.normalize(fileNameInSpe, Normalizer.Form.NFKD);
			}
		}
		
		// Everything is OK already?
		if (!containsInvalidFileNameChars(fileNameInSpe, true))
		{
			// Returns here only when even the strict rules find nothing, so valid names come back
			// unchanged apart from normalization.
			return fileNameInSpe;
		}
		
		// "Lenient" version also replaces characters that does not strictly hurt, like slash, leading/trailing whitespace etc:
		fileNameInSpe = replaceCharsForbiddenInFileNamesLenient(fileNameInSpe);

		// After the lenient pass only the strict extras remain to be handled: U+2000 to U+2FFF,
		// '~' and U+00AB/U+00BB become '_'.
		StringBuilder result = new StringBuilder();
		// Check other characters: 
		for (int i = 0; i < fileNameInSpe.length(); ++i)
		{
			char c = fileNameInSpe.charAt(i);

			// Replace special characters that are unsure in border cases: 
			if (c >= 0x2000 && c <= 0x2FFF // general punctuation
				|| c == '~'
				|| c == 0xAB || c == 0xBB)
			{
				c = '_';
			}
			result.append(c);
		}
		
		return result.toString();
	}

	/**
	 * Returns true if <code>fileNameInSpe</code> contains object names that may lead to problems while importing 
	 * or exporting.
	 * 
	 * @param fileNameInSpe filename as specified
	 * @param strict if characters that are only unsure in border cases are treated as invalid too
	 * 
	 * @return <code>true</code> if <code>fileNameInSpe</code> contains object names that may lead to problems while importing 
	 * 		or exporting, <code>false</code> otherwise.
	 */
	private static boolean containsInvalidFileNameChars(String fileNameInSpe, boolean strict)
	{
		boolean invalid = false;

		// An empty name counts as invalid, so the replacers turn "" into "_".
		if (fileNameInSpe.isEmpty())
		{
			invalid = true;
		}
		else
		{
			// Check whitespace at begin and end:
			if (!Character.isWhitespace(fileNameInSpe.charAt(0)) && !Character.isWhitespace(fileNameInSpe.charAt(fileNameInSpe.length() - 1)))
			{
				// handle dot at end
				if ('.' == fileNameInSpe.charAt(fileNameInSpe.length() - 1))
				{
					invalid = true;
				}
				else
				{
					// Check other characters: 
					for (int i = 0; i < fileNameInSpe.length(); ++i)
					{
						char c = fileNameInSpe.charAt(i);
		
						// General: 
						invalid = Character.isISOControl(c) || !Character.isDefined(c) || c == 0xFEFF || c >= 0xFFF0;
		
						// Path separator on all systems strictly forbidden
						invalid = invalid || (c == '\\' || c == '/');
		
						// Forbidden characters on windows systems:
						invalid = invalid || (c == ':' || c== '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|');
						
						// Strictly hurtful:
						// Whitespace chars other than blank hurt on all systems:
						invalid = invalid || (Character.isWhitespace(c) && c != ' ');

						// File name vars: 
						if (strict)
						{
							// Chars that should be replaced to be sure:
							invalid = invalid || (c >= 0x2000 && c <= 0x2FFF // General Punctuation
		               			|| c == '~'
		            			|| c == 0xAB || c == 0xBB); // «»
							
							// Double spaces:
							invalid = invalid || (i > 0 && c == ' ' && fileNameInSpe.charAt(i -1) == ' ');
						}
						
						// Needed because invalid is reassigned for every char; without the break a
						// later valid char would clear the flag again.
						if (invalid)
						{
							break;
						}
					}
				}
			}
			else
			{
				invalid = true;
			}
		}

		return invalid;
	}

	/**
	 * Replaces the characters that are forbidden in file names by '_', with lenient rule set.
	 * See {@link #replaceCharsForbiddenInFileNames(String, boolean)} for more information on file name rules.
	 * 
	 * @param fileNameInSpe filename as specified
	 * @return new file name string with replacements in place, trimmed
	 */
	public static String replaceCharsForbiddenInFileNamesLenient(String fileNameInSpe)
	{
		// Everything is OK already?
		if (!containsInvalidFileNameChars(fileNameInSpe, false))
		{
			// Names that pass the lenient rules are returned as they are, even if the strict rules
			// would flag them.
			return fileNameInSpe;
		}

		// Remove whitespace begin and end: 
		fileNameInSpe = fileNameInSpe.trim();
		
		// Remove a trailing dot
		if (fileNameInSpe.endsWith("."))
		{
			// Only one trailing dot is removed: "a.." becomes "a.".
			fileNameInSpe = fileNameInSpe.substring(0, fileNameInSpe.length() - 1);
		}
		
		StringBuilder result = new StringBuilder();
		// Check other characters: 
		for (int i = 0; i < fileNameInSpe.length(); ++i)
		{
			char c = fileNameInSpe.charAt(i);

			// Drop control characters, except whitespace ones like CR/LF,
			if ((!Character.isISOControl(c) || Character.isWhitespace(c))
				// undefined / not-Unicode entities [-].
				&& Character.isDefined(c) && c != 0xFEFF && c < 0xFFF0)
			{
				// Path separator on all systems strictly forbidden
				if (c == '\\' || c == '/'
						// Forbidden characters on windows systems:
						|| c == ':' || c== '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|')
				{
					// For example, "a/b:c.txt." becomes "a_b_c.txt".
					result.append('_');
				}
				// Whitespace: Replace any whitespace but ' ' by a blank:
				else if (Character.isWhitespace(c) && c != ' ')
				{
					result.append(' ');
				}
				// Add the char:
				else
				{
					result.append(c);
				}
			}
		}

		// Avoid empty filenames:
		if (result.length() == 0)
		{
			// A name made only of dropped chars, such as control chars, would otherwise come out
			// empty.
			result.append("_"); //$NON-NLS-1$
		}

		return result.toString();
	}
	
	/**
	 * Cleans an asset name: trims it, collapses multiple open curly brackets, drops control and
	 * undefined characters and replaces whitespace other than ' ' by '_'.
	 * 
	 * @param assetName asset name as specified
	 */
	public static String replaceCharsForbiddenInAssetNames(String assetName)
	{
		// null passes through, and an empty or blank name becomes "_".
		if (assetName == null)
		{
			return null;
		}

		// Remove whitespace begin and end: 
		assetName = filterXSS(assetName.trim());
		
		StringBuilder result = new StringBuilder();
		// Check other characters: 
		for (int i = 0; i < assetName.length(); ++i)
		{
			char c = assetName.charAt(i);

			// Drop control characters,
			if (!Character.isISOControl(c)
				// undefined / not-Unicode entities [-].
				&& Character.isDefined(c) && c != 0xFEFF && c < 0xFFF0)
			{
				// Any whitespace but ' ':
				if (Character.isWhitespace(c) && c != ' ')
				{
					result.append('_');
				}
				else
				{
					result.append(c);
				}
			}
		}

		// Avoid empty names:
		if (result.length() == 0)
		{
			result.append("_"); //$NON-NLS-1$
		}

		return result.toString();
	}
	
	/** Minimal XSS filter, basically removes multi open curly brackets {{ ... */
	public static String filterXSS(String text)
	{
		if (text == null)
		{
			return null;
		}
		
		// Any run of '{' collapses to one, and closing brackets stay: "a{{{b}}" gives "a{b}}".
		return text.replaceAll("\\{+", "{"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns <code>value</code> when all characters in <code>value</code> are valid, otherwise
	 * it substitutes the invalid characters by an '_'.
	 * 
	 * @see #replaceCharsForbiddenInFileNames(String)
	 */
	public static String replaceCharsForbiddenInValueKeys(String value)
	{
		if (value == null)
		{
			return null;
		}

		// Remove whitespace begin and end: 
		value = value.trim();
		
		StringBuilder result = new StringBuilder();
		// Check other characters: 
		for (int i = 0; i < value.length(); ++i)
		{
			char c = value.charAt(i);

			// Drop control characters,
			if (!Character.isISOControl(c)
				// undefined / not-Unicode entities [-].
				&& Character.isDefined(c) && c != 0xFEFF && c < 0xFFF0)
			{
				// '.' reserved for key separators
				// '*' and '?' reserved for wildcards
				if (Character.isWhitespace(c) || c == '.' || c == '*' || c == '?')
				{
					result.append('_');
				}
				else
				{
					result.append(c);
				}
			}
		}

		// Avoid empty keys:
		if (result.length() == 0)
		{
			result.append("_"); //$NON-NLS-1$
		}

		return result.toString();
	}

	/** For testing only. */
	public static void main(String[] args)
	{
		String glob = "*.xml"; //$NON-NLS-1$
		System.out.println("globToRegex()=" + globToRegex(glob)); //$NON-NLS-1$
		
		glob = "{*.txt,bui*}"; //$NON-NLS-1$
		System.out.println("globToRegex()=" + globToRegex(glob)); //$NON-NLS-1$
		
		System.out.println("locale 'de' --> " + stringToLocale("de")); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("locale 'de_CH' --> " + stringToLocale("de_CH")); //$NON-NLS-1$ //$NON-NLS-2$
		
		Hashtable<String, String> replacements = new Hashtable<>();
		replacements.put("token1", "replaced1"); //$NON-NLS-1$ //$NON-NLS-2$
		// token with replacement inside, replace multiple times
		replacements.put("token3", "replaced3(<<token3@)"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Because token3 maps to text containing itself, every pass adds one level. The output
		// holds ten nested "replaced3(" groups around a last unexpanded "<<token3@", and
		// "<<token2@" is kept as it is.
		System.out.println(replaceTokens("token1: <<token1@ token2 (not in map): <<token2@ token3: <<token3@", replacements, "<<", "@")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Static map that holds the xml special chars.
	 * The key refers to the special char's xml entity string and the value refers to their unicode character.
	 */
	public static Map<String, Character> xmlCharacterEntities;

	static
	{
		xmlCharacterEntities = new HashMap<String, Character>();
		
		Map<String, Character> tempMap = new HashMap<String, Character>();
		
		// General
		tempMap.put("amp",		'&');
		tempMap.put("quot",		'"');
		tempMap.put("lt",		'<');
		tempMap.put("gt",		'>');
		
		// Exposed as an unmodifiable view, so put() through this field throws
		// UnsupportedOperationException.
		xmlCharacterEntities = Collections.unmodifiableMap(tempMap);
	}

	/**
	 * Static Map that holds the HTML special chars in a HashMap.
	 * The key refers to the special char's HTML entity string and the value refers to their unicode character.
	 */
	public static Map<String, Character> htmlCharacterEntities;

	static
	{
		htmlCharacterEntities = new HashMap<String, Character>();
		Map<String, Character> htmlTempMap = new HashMap<String, Character>();

		// Table A2-4 : ISO Latin 1 - Unicode
		htmlTempMap.put("nbsp", 	'\u00A0' );
		htmlTempMap.put("iexcl", 	'\u00A1' ); 
		htmlTempMap.put("cent", 	'\u00A2' ); 
		htmlTempMap.put("pound", 	'\u00A3' ); 
		htmlTempMap.put("curren", 	'\u00A4' ); 
		htmlTempMap.put("yen", 		'\u00A5' ); 
		htmlTempMap.put("brvbar", 	'\u00A6' ); 
		htmlTempMap.put("sect", 	'\u00A7' ); 
		htmlTempMap.put("uml", 		'\u00A8' ); 
		htmlTempMap.put("copy", 	'\u00A9' ); 
		htmlTempMap.put("ordf", 	'\u00AA' ); 
		htmlTempMap.put("laquo", 	'\u00AB' ); 
		htmlTempMap.put("not", 		'\u00AC' ); 
		htmlTempMap.put("shy", 		'\u00AD' ); 
		htmlTempMap.put("reg", 		'\u00AE' ); 
		htmlTempMap.put("macr", 	'\u00AF' ); 
		htmlTempMap.put("deg", 		'\u00B0' ); 
		htmlTempMap.put("plusmn", 	'\u00B1' );
		htmlTempMap.put("sup2", 	'\u00B2' ); 
		htmlTempMap.put("sup3", 	'\u00B3' );
		htmlTempMap.put("acute", 	'\u00B4' ); 
		htmlTempMap.put("micro", 	'\u00B5' );
		htmlTempMap.put("para", 	'\u00B6' );
		htmlTempMap.put("middot", 	'\u00B7' ); 
		htmlTempMap.put("cedil", 	'\u00B8' ); 
		htmlTempMap.put("sup1", 	'\u00B9' ); 
		htmlTempMap.put("ordm", 	'\u00BA' ); 
		htmlTempMap.put("raquo", 	'\u00BB' ); 
		htmlTempMap.put("frac14",	'\u00BC' );
		htmlTempMap.put("frac12", 	'\u00BD' );
		htmlTempMap.put("frac34", 	'\u00BE' );
		htmlTempMap.put("iquest", 	'\u00BF' );
		htmlTempMap.put("Agrave", 	'\u00C0' );
		htmlTempMap.put("Aacute", 	'\u00C1' );
		htmlTempMap.put("Acirc", 	'\u00C2' );
		htmlTempMap.put("Atilde", 	'\u00C3' );
		htmlTempMap.put("Auml", 	'\u00C4' );
		htmlTempMap.put("Aring", 	'\u00C5' );
		htmlTempMap.put("AElig", 	'\u00C6' );
		htmlTempMap.put("Ccedil", 	'\u00C7' );
		htmlTempMap.put("Egrave", 	'\u00C8' );
		htmlTempMap.put("Eacute", 	'\u00C9' );
		htmlTempMap.put("Ecirc", 	'\u00CA' );
		htmlTempMap.put("Euml", 	'\u00CB' );
		htmlTempMap.put("Igrave", 	'\u00CC' );
		htmlTempMap.put("Iacute", 	'\u00CD' );
		htmlTempMap.put("Icirc", 	'\u00CE' );
		htmlTempMap.put("Iuml", 	'\u00CF' );
		htmlTempMap.put("ETH", 		'\u00D0' );
		htmlTempMap.put("Ntilde", 	'\u00D1' );
		htmlTempMap.put("Ograve", 	'\u00D2' );
		htmlTempMap.put("Oacute", 	'\u00D3' );
		htmlTempMap.put("Ocirc", 	'\u00D4' );
		htmlTempMap.put("Otilde", 	'\u00D5' );
		htmlTempMap.put("Ouml", 	'\u00D6' );
		htmlTempMap.put("times", 	'\u00D7' );
		htmlTempMap.put("Oslash", 	'\u00D8' );
		htmlTempMap.put("Ugrave", 	'\u00D9' );
		htmlTempMap.put("Uacute", 	'\u00DA' );
		htmlTempMap.put("Ucirc", 	'\u00DB' );
		htmlTempMap.put("Uuml", 	'\u00DC' );
		htmlTempMap.put("Yacute", 	'\u00DD' );
		htmlTempMap.put("THORN", 	'\u00DE' );
		htmlTempMap.put("szlig", 	'\u00DF' );
		htmlTempMap.put("agrave", 	'\u00E0' );
		htmlTempMap.put("aacute", 	'\u00E1' );
		htmlTempMap.put("acirc", 	'\u00E2' );
		htmlTempMap.put("atilde", 	'\u00E3' );
		htmlTempMap.put("auml", 	'\u00E4' );
		htmlTempMap.put("aring", 	'\u00E5' );
		htmlTempMap.put("aelig", 	'\u00E6' );
		htmlTempMap.put("ccedil", 	'\u00E7' );
		htmlTempMap.put("egrave", 	'\u00E8' );
		htmlTempMap.put("eacute", 	'\u00E9' );
		htmlTempMap.put("ecirc", 	'\u00EA' );
		htmlTempMap.put("euml", 	'\u00EB' );
		htmlTempMap.put("igrave", 	'\u00EC' );
		htmlTempMap.put("iacute", 	'\u00ED' );
		htmlTempMap.put("icirc", 	'\u00EE' );
		htmlTempMap.put("iuml", 	'\u00EF' );
		htmlTempMap.put("eth", 		'\u00F0' );
		htmlTempMap.put("ntilde", 	'\u00F1' );
		htmlTempMap.put("ograve", 	'\u00F2' );
		htmlTempMap.put("oacute", 	'\u00F3' );
		htmlTempMap.put("ocirc", 	'\u00F4' );
		htmlTempMap.put("otilde", 	'\u00F5' );
		htmlTempMap.put("ouml", 	'\u00F6' );
		htmlTempMap.put("divide", 	'\u00F7' );
		htmlTempMap.put("oslash", 	'\u00F8' );
		htmlTempMap.put("ugrave", 	'\u00F9' );
		htmlTempMap.put("uacute", 	'\u00FA' );
		htmlTempMap.put("ucirc", 	'\u00FB' );
		htmlTempMap.put("uuml", 	'\u00FC' );
		htmlTempMap.put("yacute", 	'\u00FD' );
		htmlTempMap.put("thorn", 	'\u00FE' );
		htmlTempMap.put("yuml", 	'\u00FF' );

		// Table A2-5 : Symbol Characters - Unicode
		// Latin Extended-B
		htmlTempMap.put("OElig", 	'\u0152');    
		htmlTempMap.put("oelig", 	'\u0153');    
		htmlTempMap.put("Scaron", 	'\u0160');    
		htmlTempMap.put("scaron", 	'\u0161');    
		htmlTempMap.put("Yuml", 	'\u0178');
		// Spacing Modifier Letters
		htmlTempMap.put("circ", 	'\u02C6');    
		htmlTempMap.put("tilde", 	'\u02DC');    
		// General Punctuation
		htmlTempMap.put("ensp", 	'\u2002');    
		htmlTempMap.put("emsp", 	'\u2003');    
		htmlTempMap.put("thinsp", 	'\u2009');    
		htmlTempMap.put("zwnj", 	'\u200C');    
		htmlTempMap.put("zwj", 		'\u200D');    
		htmlTempMap.put("lrm", 		'\u200E');    
		htmlTempMap.put("rlm", 		'\u200F');    
		htmlTempMap.put("ndash", 	'\u2013');    
		htmlTempMap.put("mdash", 	'\u2014');    
		htmlTempMap.put("lsquo", 	'\u2018');    
		htmlTempMap.put("rsquo", 	'\u2019');    
		htmlTempMap.put("sbquo", 	'\u201A');    
		htmlTempMap.put("ldquo", 	'\u201C');    
		htmlTempMap.put("rdquo", 	'\u201D');    
		htmlTempMap.put("bdquo", 	'\u201E');    
		htmlTempMap.put("dagger", 	'\u2020');    
		htmlTempMap.put("Dagger", 	'\u2021');    
		htmlTempMap.put("permil", 	'\u2030');    
		htmlTempMap.put("lsaquo", 	'\u2039');    
		htmlTempMap.put("rsaquo", 	'\u203A');    
		htmlTempMap.put("euro", 	'\u20AC');
		// Latin Extended-B
		htmlTempMap.put("fnof", 	'\u0192');    
		// Greek
		htmlTempMap.put("Alpha", 	'\u0391');    
		htmlTempMap.put("Beta", 	'\u0392');    
		htmlTempMap.put("Gamma", 	'\u0393');    
		htmlTempMap.put("Delta", 	'\u0394');    
		htmlTempMap.put("Epsilon", 	'\u0395');    
		htmlTempMap.put("Zeta", 	'\u0396');    
		htmlTempMap.put("Eta", 		'\u0397');    
		htmlTempMap.put("Theta", 	'\u0398');    
		htmlTempMap.put("Iota", 	'\u0399');    
		htmlTempMap.put("Kappa", 	'\u039A');    
		htmlTempMap.put("Lambda", 	'\u039B');    
		htmlTempMap.put("Mu", 		'\u039C');    
		htmlTempMap.put("Nu", 		'\u039D');    
		htmlTempMap.put("Xi", 		'\u039E');    
		htmlTempMap.put("Omicron", 	'\u039F');    
		htmlTempMap.put("Pi", 		'\u03A0');    
		htmlTempMap.put("Rho", 		'\u03A1');    
		htmlTempMap.put("Sigma", 	'\u03A3');    
		htmlTempMap.put("Tau", 		'\u03A4');    
		htmlTempMap.put("Upsilon", 	'\u03A5');    
		htmlTempMap.put("Phi", 		'\u03A6');    
		htmlTempMap.put("Chi", 		'\u03A7');    
		htmlTempMap.put("Psi", 		'\u03A8');    
		htmlTempMap.put("Omega", 	'\u03A9');    
		htmlTempMap.put("alpha", 	'\u03B1');    
		htmlTempMap.put("beta", 	'\u03B2');    
		htmlTempMap.put("gamma", 	'\u03B3');    
		htmlTempMap.put("delta", 	'\u03B4');    
		htmlTempMap.put("epsilon", 	'\u03B5');    
		htmlTempMap.put("zeta", 	'\u03B6');    
		htmlTempMap.put("eta", 		'\u03B7');    
		htmlTempMap.put("theta", 	'\u03B8');    
		htmlTempMap.put("iota", 	'\u03B9');    
		htmlTempMap.put("kappa", 	'\u03BA');    
		htmlTempMap.put("lambda", 	'\u03BB');    
		htmlTempMap.put("mu", 		'\u03BC');    
		htmlTempMap.put("nu", 		'\u03BD');    
		htmlTempMap.put("xi", 		'\u03BE');    
		htmlTempMap.put("omicron", 	'\u03BF');    
		htmlTempMap.put("pi", 		'\u03C0');    
		htmlTempMap.put("rho", 		'\u03C1');    
		htmlTempMap.put("sigmaf", 	'\u03C2');    
		htmlTempMap.put("sigma", 	'\u03C3');    
		htmlTempMap.put("tau", 		'\u03C4');    
		htmlTempMap.put("upsilon", 	'\u03C5');    
		htmlTempMap.put("phi", 		'\u03C6');    
		htmlTempMap.put("chi", 		'\u03C7');    
		htmlTempMap.put("psi", 		'\u03C8');    
		htmlTempMap.put("omega", 	'\u03C9');    
		htmlTempMap.put("thetasym", '\u03D1');    
		htmlTempMap.put("upsih", 	'\u03D2');    
		htmlTempMap.put("piv", 		'\u03D6');
		// General Punctuation
		htmlTempMap.put("bull", 	'\u2022');    
		htmlTempMap.put("hellip", 	'\u2026');    
		htmlTempMap.put("prime", 	'\u2032');    
		htmlTempMap.put("Prime", 	'\u2033');    
		htmlTempMap.put("oline", 	'\u203E');    
		htmlTempMap.put("frasl", 	'\u2044');    
		// Letterlike Symbols
		htmlTempMap.put("weierp", 	'\u2118');    
		htmlTempMap.put("image", 	'\u2111');    
		htmlTempMap.put("real", 	'\u211C');    
		htmlTempMap.put("trade", 	'\u2122');    
		htmlTempMap.put("alefsym", 	'\u2135');    
		// Arrows
		htmlTempMap.put("larr", 	'\u2190');    
		htmlTempMap.put("uarr", 	'\u2191');   
		htmlTempMap.put("rarr", 	'\u2192');    
		htmlTempMap.put("darr", 	'\u2193');    
		htmlTempMap.put("harr", 	'\u2194');    
		htmlTempMap.put("crarr", 	'\u21B5');    
		htmlTempMap.put("lArr", 	'\u21D0');
		htmlTempMap.put("uArr", 	'\u21D1');    
		htmlTempMap.put("rArr", 	'\u21D2');
		htmlTempMap.put("dArr", 	'\u21D3');    
		htmlTempMap.put("hArr", 	'\u21D4');    
		// Mathematical Operators
		htmlTempMap.put("forall", 	'\u2200');    
		htmlTempMap.put("part", 	'\u2202');    
		htmlTempMap.put("exist", 	'\u2203');    
		htmlTempMap.put("empty", 	'\u2205');    
		htmlTempMap.put("nabla", 	'\u2207');    
		htmlTempMap.put("isin", 	'\u2208');
		htmlTempMap.put("notin", 	'\u2209');
		htmlTempMap.put("ni", 		'\u220B');
		htmlTempMap.put("prod", 	'\u220F');
		htmlTempMap.put("sum", 		'\u2211');
		htmlTempMap.put("minus", 	'\u2212');
		htmlTempMap.put("lowast", 	'\u2217');    
		htmlTempMap.put("radic", 	'\u221A');    
		htmlTempMap.put("prop", 	'\u221D');    
		htmlTempMap.put("infin", 	'\u221E');    
		htmlTempMap.put("ang", 		'\u2220');
		htmlTempMap.put("and", 		'\u2227');
		htmlTempMap.put("or", 		'\u2228');
		htmlTempMap.put("cap", 		'\u2229');
		htmlTempMap.put("cup", 		'\u222A');
		htmlTempMap.put("int", 		'\u222B');
		htmlTempMap.put("there4", 	'\u2234');
		htmlTempMap.put("sim", 		'\u223C');
		htmlTempMap.put("cong", 	'\u2245');
		htmlTempMap.put("asymp", 	'\u2248');
		htmlTempMap.put("ne", 		'\u2260');
		htmlTempMap.put("equiv", 	'\u2261');
		htmlTempMap.put("le", 		'\u2264');
		htmlTempMap.put("ge", 		'\u2265');
		htmlTempMap.put("sub", 		'\u2282');
		htmlTempMap.put("sup", 		'\u2283');
		htmlTempMap.put("nsub", 	'\u2284');
		htmlTempMap.put("sube", 	'\u2286');
		htmlTempMap.put("supe", 	'\u2287');
		htmlTempMap.put("oplus", 	'\u2295');
		htmlTempMap.put("otimes", 	'\u2297');
		htmlTempMap.put("perp", 	'\u22A5');
		htmlTempMap.put("sdot", 	'\u22C5');
		// Miscellaneous Technical
		htmlTempMap.put("lceil", 	'\u2308');    
		htmlTempMap.put("rceil", 	'\u2309');    
		htmlTempMap.put("lfloor", 	'\u230A');    
		htmlTempMap.put("rfloor", 	'\u230B');    
		htmlTempMap.put("lang", 	'\u2329');    
		htmlTempMap.put("rang", 	'\u232A');    
		// Geometric Shapes
		htmlTempMap.put("loz", 		'\u25CA');
		// Miscellaneous Symbols
		htmlTempMap.put("spades", 	'\u2660');    
		htmlTempMap.put("clubs", 	'\u2663');    
		htmlTempMap.put("hearts", 	'\u2665');    
		htmlTempMap.put("diams", 	'\u2666');    
		
		// Unmodifiable like xmlCharacterEntities, and each entity name maps to exactly one char.
		htmlCharacterEntities = Collections.unmodifiableMap(htmlTempMap);
	}

	/**
	 * Escapes characters for text written to files that will be formated as XML.
	 * <p>
	 * The markup characters &amp;, &quot;, &lt; and &gt; are replaced by their entities.
	 * NUL and unit separator chars are dropped, vertical tabs are replaced with <i>&lt;br/&gt;</i>.
	 * 
	 * @param string The incoming String
	 * 
	 * @return The converted string.
	 */
	public static String escapeXml(String string)
	{
		// null and "" are returned as they are, whereas the prefix/suffix forms would add prefix
		// and suffix.
		if (string == null || string.length() == 0)
		{
			return string;
		}
		
		
		return escapeXmlOrHtml("", string, "", false, false);
	}

	/**
	 * Analogous to escapeXml(String) but wraps the escaped String with a prefix
	 * and a suffix String.
	 * 
	 * @param string String to be escaped.
	 * @param prefix Prefix String added.
	 * @param suffix Suffix String added.
	 * 
	 * @see #escapeXml(String)
	 */
	public static String escapeXml(String string, String prefix, String suffix)
	{
		return escapeXmlOrHtml(prefix, string, suffix, false, false);
	}

	
	/**
	 * Replaces characters for text written to
	 * files that will be formated as HTML, 
	 * besides the protections described at  {@link #escapeXml(String)}:
	 * <ul>
	 * 	<li>Every second blank in a sequence is replaced by &amp;nbsp;</li>
	 * 	<li>CR and LF are replaced with <i>&lt;br/&gt;</i></li>
	 * 	<li>Chars from #xA0 upwards are replaced by numeric character references</li>
	 *</ul>
	 * 
	 * @param string The incoming String
	 * 
	 * @return The converted string.
	 */
	public static String escapeHtml(String string)
	{
		if (string == null || string.length() == 0)
		{
			return string;
		}
		
		return escapeXmlOrHtml("", string, "", true, true);
	}
	
	

	/**
	 * Analogous to escapeHtml(String) but wraps the escaped String with a prefix
	 * and a suffix String.
	 * 
	 * @param string String to be escaped.
	 * @param prefix Prefix String added.
	 * @param suffix Suffix String added.
	 * 
	 * @see #escapeHtml(String)
	 */
	public static String escapeHtml(String prefix, String string, String suffix)
	{
		return escapeXmlOrHtml(prefix, string, suffix, true, true);
	}

	/**
	 * Analogous to {@link #escapeHtml(String, String, String)} but chars from #xA0 upwards
	 * are not replaced by numeric character references like <tt>&amp;#160;</tt>.
	 * 
	 * @see #escapeHtml(String, String, String)
	 * @see #escapeHtml(String)
	 */
	public static String escapeXhtml(String prefix, String string, String suffix)
	{
		return escapeXmlOrHtml(prefix, string, suffix, true, false);
	}

	/**
	 * Replaces characters for text written to
	 * files that will be formated as XML or HTML, by replacing certain special
	 * characters with escapes sequences.
	 * <p>
	 * Besides protecting markup identifiers, this routine also replaces a number of
	 * special characters that would be lost or dropped if simply sent as bytes.
	 * <ul>
	 *		<li>CR and LF are replaced with <i>&lt;br/&gt;</i> if <code>isHtml == true</code>, to protect formating.</li>
	 *		<li>Blank chars are escaped if <code>isHtml == true</code>,
	 *			by replacing every second blank with &amp;nbsp;</li>
	 *		<li>If an extended character (from #xA0 upwards) is encountered,
	 *			it is replaced with the numeric escape sequence for that character number
	 *			if <code>htmlEntities == true</code>.</li>
	 * </ul>
	 * 
	 * @param prefix Prepended to the converted string (not escaped)
	 * @param string String to be escaped
	 * @param suffix Appended to the converted string (not escaped)
	 * @param isHtml if <code>true</code> blanks and line breaks are escaped too
	 * @param htmlEntities if <code>true</code> chars from #xA0 upwards are written as numeric references (as <code>&amp;#160;</code>), if <code>false</code> they are written as is.
	 * 
	 * @return The converted string.
	 */
	private static String escapeXmlOrHtml(String prefix, String string, String suffix, boolean isHtml, boolean htmlEntities)
	{
		// A null string reaching here from the prefix/suffix forms yields just prefix + suffix.
		if (string == null)
		{
			string = ""; //$NON-NLS-1$
		}
		
		if (prefix == null)
		{
			prefix = ""; //$NON-NLS-1$
		}

		if (suffix == null)
		{
			suffix = ""; //$NON-NLS-1$
		}
		
		StringBuffer sb = new StringBuffer(string.length() + prefix.length() + suffix.length());
		
		sb.append(prefix);
		
		// Parse string for escape-chars or non-printables (except of > space char!) 
		// and build a new, escaped string:
		boolean lastWasBlankChar = false; 
		for (int i = 0, len = string.length(); i < len; i++)
		{
			char c = string.charAt(i);
			// In XML mode blanks take the else branch below and are written as they are.
			if (c == ' ' && isHtml) // only html is interested in multiple blanks ...
			{
				// Make every second space, no matter which, a nbsp, because html otherwise eats the spaces,
				// but take nbsp's only if absolutely needed:
				if (lastWasBlankChar)
				{
					// 2nd space in sequence: 
					lastWasBlankChar = false;
					sb.append("&nbsp;");  // no html warnings (&#160;)
				}
				else
				{
					// space # 1:
					lastWasBlankChar = true;
					sb.append(' ');
				}
			}
			else
			{
				lastWasBlankChar = false;
						
				// Look-ahead: only *one* symbol look-ahead supported at the moment.
				char nextChar = 'X';
				if (i + 1 < len)
				{
					nextChar = string.charAt(i + 1);
				}

				// Main part:
				if (c == '"')
				{
					sb.append("&quot;"); // 6 chars //$NON-NLS-1$
				}
				else if (c == '&')
				{
					sb.append("&amp;"); // 5 chars //$NON-NLS-1$
				}
				else if (c == '<')
				{
					sb.append("&lt;"); // 4 chars //$NON-NLS-1$
				}
				else if (c == '>')
				{
					sb.append("&gt;"); // 4 chars //$NON-NLS-1$
				}
				else if (isHtml && c == '\r' && nextChar == '\n')
				{
					// CR+LF
					sb.append("<br/>\n"); //$NON-NLS-1$
					// Skips the LF so that the pair yields a single <br/>.
					i++;
				}
				else if (isHtml && c == ('\n'))
				{
					// LF
					sb.append("<br/>\n"); //$NON-NLS-1$
				}
				else if (isHtml && c == '\r')
				{
					// CR
					sb.append("<br/>\n"); //$NON-NLS-1$
				}
				else
				{
					int charCode = 0xFFFF & c; // Cast from sign like numbers to "real" integer numbers for printing

					// Do not create broken XML!
					
					if (charCode == 0)
					{
						// Drop NUL chars
					}
					else if (charCode == 11)
					{
						// VT
						// Used in Word to mark manual lines
						sb.append("<br/>\n"); //$NON-NLS-1$
					}
					else if (charCode == 31)
					{
						// Unit separator
						// Does not to be preseverd, just ignore
					}
					else if (charCode < 160)  // 160-256: extended latin-1
					{
						// If it is a "normal Latin-1 char" just send the char
						sb.append(c);
					}
					else
					{
						// Code the char as an escape sequence if requested.
						if (htmlEntities)
						{
							// Decimal reference, e.g. 'é' (U+00E9) becomes "&#233;".
							if (Character.isHighSurrogate(c) && Character.isLowSurrogate(nextChar))
							{
								charCode = Character.toCodePoint(c, nextChar);
								i++;
							}
							sb.append("&#"); //$NON-NLS-1$
							sb.append(Integer.toString(charCode));
							sb.append(';');
						}
						else
						{
							sb.append(c);
						}
					}
				}
			}
		}
		
		// last: 
		sb.append(suffix);
		return sb.toString();
	}

	/**
	 * Joins the toString results of a collection of objects, using a delimiter.
	 * 
	 * @param objs The objects to join.
	 * @param delimiter The delimiting String, e.g.: " "
	 * 
	 * @return The joined String.
	 */
	public static <T> String join(Collection<T> objs, String delimiter)
	{
		if (objs == null || objs.isEmpty())
		{
			return ""; //$NON-NLS-1$
		}
		
		Iterator<T> iter = objs.iterator();
		// The first element gets no delimiter before it. Every element must be non-null because
		// toString() is called on it. [a, b, c] with ", " gives "a, b, c".
		StringBuffer buffer = new StringBuffer(iter.next().toString());
		
		while (iter.hasNext())
		{
			buffer.append(delimiter).append(iter.next().toString());
		}
		
		return buffer.toString();
	}
	
	/**
	 * @return For <code>index == 3</code> and <code>path == "palim.palim.palim.papalaaapalaaa.das"</code>
	 * 		returns "papalaaapalaaa". 
	 * @see #getHierarchicalPathItem(int, String, int)
	 */
	public static String getHierarchicalPathItem(int index, String path)
	{
		return getHierarchicalPathItem(index, path, '.');
	}
	
	/**
	 * @return For <code>index == 2</code> and <code>path == "palim.palim.palim.papalaaapalaaa.das"</code>
	 * 		returns "palim.palim.palim." 
	 * @see #getHierarchicalPathPrefix(int, String, int)
	 */
	public static String getHierarchicalPathPrefix(int index, String path)
	{
		return getHierarchicalPathPrefix(index, path, '.');
	}
	
	/**
	 * Returns the segment with the given index of a path, where each segment is terminated by a separator.
	 * For example <code>getHierarchicalPathItem(1, "a.bac.c.", '.')</code> returns "bac".
	 * 
	 * @return The requested item of the hierarchical path, or <code>null</code> in case that too few
	 * 		terminated segments are in <code>path</code> or <code>path == null</code>
	 *
	 * @param index Zero basis index 
	 * @param path tokenized final path <br>
	 * @param separator a sparator character used in <code>path</code>
	 * 
	 * @exception IndexOutOfBoundsException if <code>index</code> is negative
	 */
	public static String getHierarchicalPathItem(int index, String path, int separator)
	{
		if (index < 0)
		{
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
		if (path == null)
		{
			return null;
		}
		int segment = 0;
		for (int startIndex = 0;;)
		{
			int seperatorIndex = path.indexOf(separator, startIndex);
			// Only segments ended by a separator count. For "a.bac.c", index 1 gives "bac", but
			// index 2 gives null because "c" has no trailing '.'.
			if (seperatorIndex < 0)
			{
				// too few segments
				return null;
			}
			if (segment == index)
			{
				return path.substring(startIndex, seperatorIndex);
			}
			startIndex = seperatorIndex + 1;
			segment++;
		}
	}
	

	/**
	 * Returns the path prefix up to and including the separator with the given index.
	 * For example <code>getHierarchicalPathPrefix(1, "a.bac.c.", '.')</code> returns "a.bac.".
	 * 
	 * @return prefix till the nth separator, or the complete path in case that <code>index</code> is too high. <code>null</code> iff
	 * 		<code>path == null</code>
	 * 
	 * @param index zero based index 
	 * @param path tokenized relative path <br>
	 * @param separator a sparator character used in  <code>path</code>
	 *  
	 * @exception IndexOutOfBoundsException if <code>index</code> is negative
	 */
	public static String getHierarchicalPathPrefix(int index, String path, int separator)
	{
		if (index < 0)
		{
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
		if (path == null)
		{
			return null;
		}
		
		for (int seperatorIndex = -1, segment = 0;;segment++)
		{
			// Starting at -1 makes the first search begin at index 0.
			seperatorIndex = path.indexOf(separator, seperatorIndex + 1);
			// An index past the last separator returns the whole path, e.g. index 5 on "a.b" gives
			// "a.b".
			if (seperatorIndex < 0)
			{
				// too less segments, return complete
				return path;
			}
			if (segment == index)
			{
				return path.substring(0, seperatorIndex + 1);
			}
		}
	}
	
	
    /**
     * If path ends with * the star is cut, otherwise it returns the original param.
     */
    public static String stripJoker(String path)
    {
    	if (path == null)
    	{
    		return path;
    	}
        if (path.endsWith("*")) //$NON-NLS-1$
        {
            // Only one trailing star is removed: "a.**" gives "a.*".
            return path.substring(0, path.length()-1);
        }
        else
        {
            return path;
        }
    }
	

	/**
	 * Path with separators: root itself no separator, first level begins with dot:
	 * "a.bac.c."
	 * 
	 * Return array of path prefix items, from first to last:
	 * 		 e.g: ["a.", "a.bac.", "a.bac.c."]
	 *
	 * @return A String array, non null.  
	 *
	 * @param path tokenized relative path <br>
	 */
	public static String[] getHierarchicalPathPrefixes(String path)
	{
		return getHierarchicalPathPrefixes(path, '.');
	}
	
	/**
	 * Same as {@link #getHierarchicalPathPrefixes(String)}, but with different path separator
	 */
	public static String[] getHierarchicalPathPrefixes(String path, int separator)
	{
		if (path == null)
			return new String[0];
		
        // One entry per separator, and text after the last separator yields none. So "a.b" gives
        // ["a."], and "" gives an empty array.
        int size = countSeparators(path, separator);
        String[] result = new String[size];
        int seperatorIndex = -1;
        for (int i = 0;i < size;i++)
        {
			seperatorIndex = path.indexOf(separator, seperatorIndex + 1);
			assert seperatorIndex >= 0;
			result[i] = path.substring(0, seperatorIndex + 1);
        }
        return result;
	}
	
	private static int countSeparators(String path, int separator)
	{
		int offset = 0;
		int count = 0;
		for (;;)
		{
			// indexOf returns -1 when nothing is found, so offset becomes 0 exactly then;
			// otherwise it moves just past the separator found.
			offset = path.indexOf(separator, offset) + 1;
			if (offset == 0)
				return count;
			count++;
		}
	}

	/**
	 * Checks Server locale. Returns the schema locale that best matches <code>locale</code>,
	 * or the schema default locale if none matches. Returns <code>null</code> if <code>locale</code> is null.
	 */
	public static Locale checkServerLocale (Locale locale)
	{
		Locale check = locale;
		if (locale != null)
		{
			// The schema default locale is used when no schema locale shares the language, and a
			// null locale stays null.
			Locale[] schemaLocales = QSchemaDef.SCHEMA_DEF.getLocales();
			Locale serverLocale = getBestMatchingLocale (locale, schemaLocales, QSchemaDef.SCHEMA_DEF.getDefaultLocale());
			check = serverLocale;
		}
		return check;
	}

	/**
	 * Value typeFilter has to match exactly or end with ".*", to mean all sub-types.
	 * 
	 * @param type Type to test for compatibility
	 * @param typeFilter Type filter used for the test
	 * 
	 * @return true if the type supports the type filter
	 */
	public static boolean isTypeFilter(String type, String typeFilter)
	{
		boolean retValue = true;
		// A null filter accepts every type, and an exact match accepts as well.
		if (typeFilter != null)
		{
			if (!typeFilter.equals(type))
			{
				// filter like <prefix>.* matches all sub-types
				if (typeFilter.endsWith(".*")) //$NON-NLS-1$
				{	
					StringBuilder regexBuf = new StringBuilder();
					int posWildCard = typeFilter.lastIndexOf('*');
					
					// For "picture.*" the pattern is "^picture..*+$". The text before the star,
					// dot included, is inserted as regex text without quoting, so regex characters
					// in the prefix keep their regex meaning. "picture.jpeg" and "picture." both
					// match.
					regexBuf.append("^").append(typeFilter.substring(0, posWildCard)).append(".*+").append('$'); //$NON-NLS-1$ //$NON-NLS-2$
					Pattern pattern = Pattern.compile(regexBuf.toString());
					Matcher matcher = pattern.matcher(type);
					retValue = matcher.matches();
				}
				else
				{
					retValue = false;
				}
			}
		}
		return retValue;
	}
	
    /**
     * Creates the key set with the permission keys allowed in admin execution mode.
     * 
     * @return the permission keys allowed in admin execution mode.
     */
	public static Set<String> getAdminModeAllowedKeySet()
	{
	    // A new mutable set on every call, so callers may change it without affecting other
	    // callers.
	    Set<String> set = new HashSet<String>();
	    set.add("all"); //$NON-NLS-1$
	    set.add("app_admin_enter_mode"); //$NON-NLS-1$
	    return set;
	}
	
	/**
	 * Checks whether the user has, through the role <code>mainRole</code>, an enabled permission key
	 * contained in <code>allowedKeys</code>.
	 * 
	 * @return <code>false</code> if no cache service is available or no allowed key was found
	 */
	public static boolean checkPermissionKeys(int userId, Locale locale, Set<String> allowedKeys, String mainRole)
	{
	    // Without a cache service no permission can be found, and the result is false.
	    CacheService service = ServiceLocator.getStaticServiceNoEx(CacheService.class);
	    if (service == null)
	    {
	        return false;
	    }

	    // get Party with userId
	    DataObjectKey<Party> partyKey = Party.newPk(userId);
	    Party party = service.getEntry(partyKey);

	    // get rows from PartyRole where Party_id = userId
	    CacheService.CachedTable partyRoleTable = service.getCachedTable("party_role", locale); //$NON-NLS-1$
	    Set<String> permissionSets = new HashSet<String>();
	    for (DataObject<?> dto : partyRoleTable.getEntries("party_id", party.getId())) //$NON-NLS-1$
	    {
	        PartyRole partyRole = (PartyRole)dto;
	        String source = partyRole.getRole();
	        
	        // Only party roles whose role equals mainRole contribute permission sets. Repeated
	        // sets are kept once by the set.
	        if(mainRole.equals(source))
	            collectPermissionSets (service, partyRole, locale, permissionSets);
	    }

	    // get rows from permission_key where permission_set = xyz
	    CacheService.CachedTable permissionKeyTable = service.getCachedTable("permission_key", locale); //$NON-NLS-1$
	    for (String permSet : permissionSets.toArray(new String[permissionSets.size()]))
	    {
	        for (DataObject<?> dto : permissionKeyTable.getEntries("permission_set", permSet)) //$NON-NLS-1$
	        {
	            PermissionKey permissionKey = (PermissionKey)dto;
	            // The first enabled key found in allowedKeys decides, and disabled keys are
	            // ignored even when allowed.
	            if(permissionKey.isEnabled() && allowedKeys.contains(permissionKey.getKey()))
                    return true;
	        }
	    }
	    return false;
	}


    private static void collectPermissionSets(CacheService service, PartyRole partyRole, Locale locale, Set<String> set)
    {
        // get rows from Role_permission with role_Id = partyRole.role
        CacheService.CachedTable rolePermissionTable = service.getCachedTable("role_permission", locale); //$NON-NLS-1$
        // Rows are looked up by the role name of the party role, and each one adds its permission
        // set name.
        for (DataObject<?> dto : rolePermissionTable.getEntries("role", partyRole.getRole())) //$NON-NLS-1$
        {
            RolePermission rolePermission = (RolePermission)dto;
            set.add(rolePermission.getPermissionSet());
        }
    }
	 

	
	/**
	 * Replace html character entities with their corresponding unicode character.
	 * 
	 * @param text	The text.
	 * 
	 * @return	The decoded text.
	 */
	public static String unescapeHtmlCharacterEntities(String text)
	{
		String newText = text;
		
		for (String entityName : htmlCharacterEntities.keySet())
		{
			String unicodeChar = htmlCharacterEntities.get(entityName).toString();
			String entity = "&" + entityName + ";"; //$NON-NLS-1$ //$NON-NLS-2$
			
			// replaceAll takes a regex, but entity names are only letters and digits, and no
			// mapped char is '$' or '\', so both pattern and replacement act literally. No mapped
			// char is '&', so the unordered key set does not affect the result. &amp;, &lt;, &gt;
			// and &quot; are not in this map and stay as they are.
			newText = newText.replaceAll(entity, unicodeChar);
		}
		
		return newText;
	}
	
	/**
	 * Replace xml character entities with their corresponding unicode character.
	 * 
	 * @param text	The text.
	 * 
	 * @return	The decoded text.
	 */
	public static String unescapeXml(String text)
	{
		String newText = text;
		
		for (String entityName : xmlCharacterEntities.keySet())
		{
			// '&' is resolved last, so that escaped entities like "&amp;lt;" are not unescaped twice
			if ("amp".equals(entityName)) //$NON-NLS-1$
			{
				continue;
			}
			String unicodeChar = xmlCharacterEntities.get(entityName).toString();
			String entity = "&" + entityName + ";"; //$NON-NLS-1$ //$NON-NLS-2$
			
			newText = newText.replaceAll(entity, unicodeChar);
		}
		// &apos; and numeric references such as "&#233;" are left as they are.
		newText = newText.replaceAll("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$
		
		return newText;
	}
	
	
	/**
	 * Maps the table to its cache service table name.
	 */
	public static String getCacheServiceTableName(String table)
	{
		// Both relation directions share one cached table: "child_partyrel" gives
		// "cache/partyrel". Other names just get the prefix, e.g. "asset" gives "cache/asset".
		if (table.equals("parent_partyrel") || table.equals("child_partyrel"))
		{
			table = "partyrel"; //$NON-NLS-1$
		}
		return CACHE + table;
	}
}
