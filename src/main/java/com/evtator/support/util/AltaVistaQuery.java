package com.evtator.support.util;

import java.util.Vector;

/**
 * A set of helper classes to query translators for AltaVista fulltext databases.
 */
public class AltaVistaQuery {
    /**
     * Word categories accepted by addWord. Any other value drops the word.
     */
    public static final int required = 1, optional = 2, notwanted = 3;
    // utility stuff
    Vector<WordData>	reqWords = new Vector<WordData>();
    Vector<WordData>	optWords = new Vector<WordData>();
    Vector<WordData>	notWords = new Vector<WordData>();
    // constructor
    public AltaVistaQuery() {}
    /**
     * Translates the plain query into a string the AltaVista can handle.
     * @param input String the plain query
     * @return String the AltaVista query text
     */
    public String translate(String input) {
        // processString resets all three lists, so each call is independent of earlier ones.
        processString(input);
        return getQuery();
    }
    /**
     * Attaches a database field to a bit of text.
     * FieldName may be empty, in which case the given text is applied to all fields.
     *
     * @param word String legal AltaVista query
     * @param wordType int a required, optional or not wanted indicator.
     * @param field String a valid field desscriptor as needed by AV.
     *
     */
    private void addWord(String word, int wordType, String field) {
        WordData wd = new WordData();

        wd.text = word;
        wd.fieldName = field;
        switch (wordType) {
            case required: reqWords.addElement(wd); break;
            case optional: optWords.addElement(wd); break;
            case notwanted: notWords.addElement(wd); break;
            default: break;
        }
    }
    private void processString(String input) {
        int startWord;
        int p = 0;

        reqWords = new Vector<WordData>();
        optWords = new Vector<WordData>();
        notWords = new Vector<WordData>();

        do {
            startWord = p;
            // Tokens end at a space, except inside double quotes. An unclosed quote runs to the
            // end of the input.
            while ((p < input.length())&& (input.charAt(p)!=' ')) {
                if (input.charAt(p)=='"') {
                    p++;
                    while ((p < input.length())&& (input.charAt(p)!='"'))
                        p++;
                    if (p < input.length()) {
                        p++;
                    }
                }
                else {
                    p++;
                }
            }
            String theWord = input.substring(startWord, p);
            // Consecutive spaces produce empty tokens, which are skipped.
            if (theWord.length() != 0) {
                // A word without a + or - prefix is required.
                int flag = required;
                String fieldName = "";
                if (theWord.charAt(0) == '+') {
                    flag = required;
                    theWord = theWord.substring(1);
                }
                else if (theWord.charAt(0) == '-') {
                    flag = notwanted;
                    theWord = theWord.substring(1);
                }
                int pp = theWord.indexOf(":");
                // pp must be above 0, so a leading colon is not taken as a field name.
                if (pp > 0) {	// has fieldname
                    fieldName = theWord.substring(0, pp);
                    theWord = theWord.substring(pp+1, theWord.length());
                }
                // escape special characters; a doubled character is reduced to a single unescaped one
                char[] escChar = { '\\', ',', '&', '(', ')', '{', '}', '[', ']', '-',
                ';', '~', '|', '$', '>', '%', '_' };
                StringBuilder bufWord = new StringBuilder(theWord);
                for (int ii=0; ii < escChar.length; ii++) {
                    // Scanning from the end keeps inserted backslashes from shifting positions not
                    // yet visited. E.g. "a;b" becomes "a\;b", while "a;;b" becomes "a;b".
                    int idx = bufWord.lastIndexOf(""+escChar[ii]);
                    while (idx >= 0) {
                        if ((idx > 0) && (bufWord.charAt(idx-1) == escChar[ii])) {	// remove double ones
                            bufWord.replace(idx-1, idx, "");
                            idx = bufWord.lastIndexOf(""+escChar[ii], idx-2);
                        }
                        else {	// escape it
                            bufWord.replace(idx, idx+1, "\\"+escChar[ii]);
                            idx = bufWord.lastIndexOf(""+escChar[ii], idx-1);
                        }
                    }
                }
                theWord = bufWord.toString();
                // count parenthesis, checks if they match:
                int openParenthesis = 0;
                // Counts parentheses after escaping. Any imbalance aborts the whole query with a
                // RuntimeException.
                int idx = theWord.indexOf('(');
                while (idx != -1) {
                    openParenthesis++;
                    idx = theWord.indexOf('(', idx+1);
                }
                idx = theWord.indexOf(')');
                while (idx != -1) {
                    openParenthesis--;
                    idx = theWord.indexOf(')', idx+1);
                }
                if (openParenthesis != 0) {
                    // this is a guaranteed error, so we throw an exception
                    throw new RuntimeException("Text query parser syntax error: non matching parenthesis: "+theWord);
                }
                // escape the vital words that could crash query:
                String[] escStr = { "ABOUT", "ACCUM", "AND", "BT", "BTG", "BTI", "BTP",
                "MINUS", "NEAR", "NOT", "NT", "NTG", "NTI", "NTP", "OR", "PT", "RT", "SQE",
                "SYN", "TR", "TRSYN", "TT", "WITHIN" };
                // Only a whole-word, case-insensitive match is braced. The braces are added after
                // escaping, so they stay unescaped.
                for (int ii=0; ii < escStr.length; ii++) if (escStr[ii].equalsIgnoreCase(theWord)) {
                    // escape the word by using braces if it was found in this array
                    theWord = "{"+theWord+"}";
                    break;
                }
                // replace the wildcards * and ? by % and _
                theWord=theWord.replace('*', '%');
                theWord=theWord.replace('?', '_');
                addWord(theWord, flag, fieldName);
                // Steps over the space that ended the token.
                p++;
            }
            else
                p++;
        } while (p < input.length());
    }

    /**
     * A non-empty field name restricts the word with WITHIN.
     */
    private String getWord(Vector<WordData> words, int pos) {
        String ts = words.elementAt(pos).text;
        if (words.elementAt(pos).fieldName.length() > 0) {
            ts+= " WITHIN " + words.elementAt(pos).fieldName;
        }
        return ts;
    }

    /**
     * E.g. required a, b and optional c give "((a & b) | ((a & b)*10*10 & (a , b , c)) )".
     * Required a alone gives "((a)) ", optional c, d give "(c , d)", and no words give "()".
     */
    private String getQuery() {
        String tempString = "";

        String boolOp = "";
        int i;
        int reqCount = reqWords.size();
        int optCount = optWords.size();
        int notCount = notWords.size();
        if (reqWords.size() > 0) {
            tempString = "((";
            for (i = 0; i < reqCount; i++) {
                tempString += boolOp + getWord(reqWords, i);
                boolOp = " & ";
            }
            if ( (reqCount > 0) && (optCount > 0) ) {
                tempString += ") | ";
                tempString += "((";
                boolOp = "";
                for (i = 0; i < reqCount; i++) {
                    tempString += boolOp + getWord(reqWords, i);
                    boolOp = " & ";
                }

                tempString += ")*10*10"+" & (";
                boolOp = "";
                for (i = 0; i < reqCount; i++) {
                    tempString += boolOp + getWord(reqWords, i);
                    boolOp = " , ";
                }
            }
        }
        else {
            tempString = "(";
        }
        for (i = 0; i < optCount; i++) {
            tempString += boolOp + getWord(optWords, i);
            boolOp = " , ";
        }
        if (reqCount > 0) {
            if (optCount > 0)
                tempString += ")) )";
            else
                tempString += ")) ";
        }
        else {	// !if (reqCount > 0)
            tempString += ")";
        }
        // tempString is never empty here, so every not-wanted word is prefixed with NOT.
        if (tempString.length() > 0) {
            boolOp = " NOT ";
        }
        else {
            boolOp = "";
        }
        for (i = 0; i < notCount; i++) {
            tempString += boolOp + getWord(notWords, i);
            boolOp = " NOT ";
        }
        return tempString;
    }
}
