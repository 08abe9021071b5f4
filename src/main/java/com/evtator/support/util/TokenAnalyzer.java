/*
 * Finds and substitutes placeholders written ${name} and script placeholders written ${%...%}.
 * getTokens scans left to right and wraps each body in a Token, which recognises script bodies and
 * turns them into script source. replaceTokens scans right to left and swaps each body found in a
 * map for its value. Both use getTokenEndPos, which returns the index of the closing brace for
 * either form.
 */
package com.evtator.support.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class TokenAnalyzer {
	
    public static final String TOKEN_PREFIX = "${";
    public static final String TOKEN_POSTFIX = "}";
    public static final char TOKEN_JS_MARKER = '%';
    public static final char TOKEN_JS_EXPRESSION_MARKER = '=';
    public static final String TOKEN_JS_PREFIX = "${%";
    public static final String TOKEN_JS_POSTFIX = "%}";

	
    public static class Token
    {    	
    	private boolean isJavaScriptToken;
    	private String body;
    	
    	public Token( String tokenStr)
    	{
    		if ( tokenStr == null)
    		{
    			return;
    		}
    		// A script body keeps both % markers, so "%=a%" is script while "%" and "%%" are not.
    		if ( tokenStr.length() > 2 && tokenStr.charAt( 0) == TOKEN_JS_MARKER && tokenStr.charAt( tokenStr.length() - 1) == TOKEN_JS_MARKER)
    		{
    			isJavaScriptToken = true;
    		}
    		if ( tokenStr.length() == 0)
    		{
    			return;
    		}
    		body = tokenStr;    		
    	}
    	
    	public String getTokenBody()
    	{
    		return body;
    	}
    	
    	public String getScript()
    	{
    		if ( body == null || body.length() < 2 || ! isJSToken())
    		{
    			return null;
    		}
    		String scriptBody = body.substring( 1, body.length() - 1);
    		if ( scriptBody == null)
    		{
    			return null;
    		}
			scriptBody = scriptBody.trim();
    		if ( scriptBody.length() > 0 && scriptBody.charAt( 0) == TOKEN_JS_EXPRESSION_MARKER)
    		{
    			// A leading = marks an expression: body "%=a%" gives the script "return a".
    			scriptBody = "return " + scriptBody.substring( 1);
    		}
    		return scriptBody;
    	}
    	
    	public boolean isJSToken()
    	{
    		return isJavaScriptToken;
    	}
    	
    	@Override
    	public boolean equals( Object o)
    	{
    	    if ( o == this)
    	    {
    	        return true;
    	    }
    	    if ( ! ( o instanceof Token ))
    	    {
    	        return false;
    	    }
    	    Token t = ( Token) o;
    	    if ( t.body == null && body == null)
    	    {
    	        return true;
    	    }
    	    else if ( body != null && body.equals( t.body))
    	    {
    	        return true;
    	    }
    	    return false;
    	}
    	
    	@Override
    	public int hashCode()
    	{
    	    return body == null ? 0 : body.hashCode();
    	}
    }
    
	public static Collection<String> getTokenNames( String contentStr)
	{
		Collection<String> list = new ArrayList<String>();
		Collection<Token> tokenList = getTokens( contentStr);
		if ( tokenList.size() == 0)
		{
			return list;
		}
	
		for ( Token token : tokenList)
		{
			// Bodies come in order of appearance with duplicates kept, and script bodies keep
			// their % markers.
			list.add( token.getTokenBody());
		}				
		return list;
	}
	
	public static Collection<Token> getTokens( String contentStr)
	{
		Collection<Token> list = new ArrayList<Token>();
		// "${a}", four characters, is the shortest possible token.
		if ( contentStr == null || contentStr.length() < TOKEN_PREFIX.length() + TOKEN_POSTFIX.length() + 1)
		{
			return list;
		}
		
		int len = contentStr.length();
		int prefixLen = TOKEN_PREFIX.length();
		
		int idx = 0, tokenStartPos;
		while ( idx < len)
		{
			tokenStartPos = contentStr.indexOf( TOKEN_PREFIX, idx);
			if ( tokenStartPos < idx || tokenStartPos >= len)
			{
				break;
			}
						
			int tokenEndPos = getTokenEndPos( contentStr, tokenStartPos);
			// An empty "${}" and a prefix with no closing brace are both skipped. Example: in "x
			// ${%=a%} y" the token starts at 2 and ends at 8, giving body "%=a%".
			if ( tokenEndPos > tokenStartPos + prefixLen && tokenEndPos < len)
			{
				list.add( new Token( contentStr.substring( tokenStartPos + prefixLen, tokenEndPos)));
			}
			// Scanning resumes right after the prefix, so a prefix inside a body is found too:
			// "${a${b}}" yields "a${b" and "b".
			idx = tokenStartPos + prefixLen;			
		}
			
		return list;
	}
	
	public static String replaceTokens( Map<String, String> keyValueList, String contentStr)
	{	
		int len = contentStr.length();
		int prefixLen = TOKEN_PREFIX.length();
		
		// Moving backwards keeps the start positions of tokens further left unchanged after a
		// replacement, and prefixes inside inserted values are not picked up. Example: {name=Bob}
		// turns "Hi ${name}!" into "Hi Bob!"; a name missing from the map leaves its token as it
		// is.
		int idx = len - TOKEN_PREFIX.length() - 1, tokenStartPos;
		
		while ( idx > -1)	{
			tokenStartPos = contentStr.lastIndexOf( TOKEN_PREFIX, idx);
			if ( tokenStartPos == -1)
			{
				break;
			}
				
			int tokenEndPos = getTokenEndPos( contentStr, tokenStartPos);
			if ( tokenEndPos > -1 && tokenEndPos < len){
			
				String tokenName = contentStr.substring( tokenStartPos + prefixLen, tokenEndPos);
				// Keys are the raw bodies, so a script token is looked up with its % markers, such
				// as "%=a%".
				String val = keyValueList.get( tokenName);
				if ( val != null)
				{
					contentStr = contentStr.substring( 0, tokenStartPos) + val + contentStr.substring( tokenEndPos + TOKEN_POSTFIX.length());
				}
			}	
			idx = tokenStartPos - TOKEN_PREFIX.length() - 1;									
		}
			
		return contentStr;
	}


	public static void replaceTokens( Map<String, String> keyValueList, StringBuilder buffer)
	{	
		int len = buffer.length();
		int prefixLen = TOKEN_PREFIX.length();
		
		int idx = len - TOKEN_PREFIX.length() - 1, tokenStartPos;
		
		while ( idx > -1)
		{
			tokenStartPos = buffer.lastIndexOf( TOKEN_PREFIX, idx);
			if ( tokenStartPos == -1)
			{
				break;
			}
				
			int tokenEndPos = getTokenEndPos( buffer.toString(), tokenStartPos);
			if ( tokenEndPos > -1 && tokenEndPos < len)
			{
				String tokenName = buffer.substring( tokenStartPos + prefixLen, tokenEndPos);
				String val = keyValueList.get( tokenName);
				if ( val != null)
				{
					buffer.replace( tokenStartPos, tokenEndPos + TOKEN_POSTFIX.length(), val);
				}
			}	
			idx = tokenStartPos - TOKEN_PREFIX.length() - 1;									
		}
	}

	private static int getTokenEndPos( String content, int tokenStart)
	{
		// the character after the prefix must exist to tell a JS token from a plain one
		if ( content == null || content.length() <= tokenStart + TOKEN_PREFIX.length())
		{
			return -1;
		}
		
		boolean isJSToken = ( content.charAt( tokenStart + TOKEN_PREFIX.length()) == TOKEN_JS_MARKER);
		// The search starts at the token start and takes the first match, so a plain token ends at
		// the first brace after it; for a script token, the index of "%}" is moved one place onto
		// its brace.
		int tokenEndPos = content.indexOf( isJSToken ? TOKEN_JS_POSTFIX : TOKEN_POSTFIX, tokenStart);
		if (isJSToken && tokenEndPos > -1)
		{
			tokenEndPos++;
		}
		return tokenEndPos;
	}	
}
