/*
 * Static string helpers for a regex replacement that leaves a prefix alone, trimming that also
 * strips three no-break space characters String.trim keeps, removal of single or repeated
 * characters, a split that can keep its separators, and a regex search. specialTrim strips each
 * special character through removeCharFromStart and removeCharFromEnd, and no method keeps state.
 */
package com.evtator.support.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil
{
	public static String replaceFirstAfterOffset( int offset, String str, String regex, String replacement)
	{
		if ( offset < 0)
		{
			throw new IllegalArgumentException( "offset must be greater than or equal to 0.");
		}
		if ( str == null)
		{
			throw new NullPointerException( "str must not be null");
		}
		// A null or empty regex or replacement returns str unchanged. Example: offset 2 on "aXbX"
		// with regex "X" and replacement "Y" keeps "aX" and yields "aXbY". An offset past the end
		// of str makes substring throw.
		if ( ! str.isEmpty() && regex != null && ! regex.isEmpty() && replacement != null && ! replacement.isEmpty())
		{
			StringBuilder result = new StringBuilder( str.substring(0, offset));
			str = str.substring( offset, str.length());
			// replaceFirst reads '$' and '\' in the replacement as group references and escapes.
			str = str.replaceFirst(regex, replacement);
			result.append( str);
			return result.toString();
		}
		else
		{
			return str;
		}
	}

	public static String removeCharsFromEnd(int n, String str)
	{
		if (str == null)
		{
			throw new IllegalArgumentException("The string parameter must not be null.");
		}
		if (n <= 0 || str.isEmpty())
		{
			return str;
		}
		// Example: n 2 on "hello" gives "hel"; an n greater than the length makes substring throw.
		return str.substring(0, str.length() - n);
	}
    public static String specialTrim( String str)
    {
    	/*
    	 * String.trim() does not work with all (character > 255)
    	 * For this case we remove some defined special cases and call trim() afterwards again.
    	 */
    	char[] CHARS_TO_REMOVE = { '\u00A0', '\u2007', '\u202F' };
    	String result = new String( str); 
    	result = result.trim();    
    	for ( char c : CHARS_TO_REMOVE)
    	{
    		result = removeCharFromStartAndEnd( result, c);
    	}
    	return result.trim();
    }
    public static String specialTrimAll( String str)
    {
    	/*
    	 * String.trim() does not work with all (character > 255)
    	 * For this case we remove also some defined special cases.
    	 */
    	char[] CHARS_TO_REMOVE = { '\u00A0', '\u2007', '\u202F' };
    	String result = new String( str); 
    	for ( char c : CHARS_TO_REMOVE)
    	{
    		result = result.replace( c, ' ');
    	}
    	return result.trim();
    }
    public static String removeCharAt(String s, int pos) 
    {
    	StringBuffer buf = new StringBuffer(s.length()-1);
    	buf.append(s.substring(0,pos)).append(s.substring(pos+1));
    	return buf.toString();
    }
    public static String removeCharFromStart( String str, char c)
    {
    	String charStr = String.valueOf( c);
		while ( str.startsWith( charStr))
		{
			str = str.substring( 1);
		}
    	return str;
    }
    public static String removeCharFromEnd( String str, char c)
    {
    	String charStr = String.valueOf( c);
		while ( str.endsWith( charStr))
		{
			str = str.substring( 0, ( str.length() - 1));
		}
    	return str;
    }
    private static String removeCharFromStartAndEnd( String str, char c)
    {
		str = removeCharFromStart( str, c);
		str = removeCharFromEnd( str, c);    	
		return str;
    }
	public static String[] split( String stringToSplit, String regex, boolean returnMatchedRegexes) {
		String[] result;
		if (!returnMatchedRegexes) {
			// String.split drops trailing empty parts, so "a,b," split on "," gives "a" and "b".
			result = stringToSplit.split(regex);
		} else {
			int endOffset = -1;
			List<String> resultList = new ArrayList<String>();
			// The regex is wrapped in its own group, so a top-level alternation in it stays inside
			// group 2. The text before a match may span line terminators; the regex itself keeps its flags.
			Pattern pattern = Pattern.compile("((?s:.*?))(" + regex + ")");
			Matcher m = pattern.matcher(stringToSplit);
			while (m.find()) {
				resultList.add(m.group(1));
				resultList.add(m.group(2));
				endOffset = m.end(2);		
			}
			// Each match added the text before it and the match itself. The rest after the last
			// match is added only if it is not empty, so "a,b" gives "a", ",", "b" and "a," gives
			// "a", ",".
			if (endOffset > 0 && endOffset < stringToSplit.length()) {
				resultList.add(stringToSplit.substring(endOffset)); 
			}
			result = resultList.toArray(new String[resultList.size()]);
		}
		// If nothing matched, or String.split produced no parts (as for "," split on ","), the
		// whole input is the only element.
		if (result.length == 0) {
			result = new String[1];
			result[0] = stringToSplit;
		}
		return result;
	}
	
	
	public static boolean containsRegEx( String text, String regex) 
	{
		// The pattern is compiled on every call, and find accepts a match anywhere in the text.
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher( text);
        if ( matcher.find())
        {
        	return true;
        }
        return false;
	}
}
