package com.evtator.support.flatplan;

import com.evtator.model.corpus.generated.AssetElementBase;

import java.text.DecimalFormat;

/**
 * Renders page numbers as plain, zero-padded, letter or roman text. Inputs the converters reject
 * fall back to the plain number.
 */
public class PageNumberFormatter
{

    /**
     * DecimalFormat is not thread-safe, so each thread lazily creates and keeps its own instance.
     */
    private static final ThreadLocal<DecimalFormat> FORMAT_NUMERIC_01 = new ThreadLocal<DecimalFormat>();
    private static final ThreadLocal<DecimalFormat> FORMAT_NUMERIC_001 = new ThreadLocal<DecimalFormat>();
    private static final ThreadLocal<DecimalFormat> FORMAT_NUMERIC_0001 = new ThreadLocal<DecimalFormat>();

    public PageNumberFormatter()
    {
    }

    /**
     * Formats the pageNumber (format 1..n) to the given PageNumberFormat
     * @param pageNumber page number starting at 1
     * @param format format
     * @return formatted page number, undefined and NUMERIC will return String.valueOf(pageNumber)
     */
    public static String formatPageNumber(int pageNumber, AssetElementBase.PageNumberFormat format)
    {
        // The letter and roman converters throw IllegalArgumentException for non-positive or
        // over-long results. That is caught here and the plain number is returned, so ROMAN_UPPER
        // with 0 gives "0".
        try
        {
            // The format must not be null, because switching on a null enum throws
            // NullPointerException.
            switch (format)
            {
                case UNDEFINED:
                case NUMERIC:
                {
                    return String.valueOf(pageNumber);
                }
                case LETTERS_LOWER:
                {
                    return NumberFormats.toLettersLowerCase(pageNumber);
                }
                case LETTERS_UPPER:
                {
                    return NumberFormats.toLettersUpperCase(pageNumber);
                }
                case ROMAN_LOWER:
                {
                    // Eight characters allows 138 = cxxxviii but not 288 = cclxxxviii (10
                    // characters), which falls back to "288".
                    return NumberFormats.toRomanLowerCase(pageNumber, 8);
                }
                case ROMAN_UPPER:
                {
                    return NumberFormats.toRomanUpperCase(pageNumber, 8);
                }
                case NUMERIC_01:
                {
                    // The "00" pattern pads to at least two digits without truncating: 7 gives
                    // "07" and 123 gives "123".
                    DecimalFormat f = FORMAT_NUMERIC_01.get();
                    if (f == null)
                    {
                        // cached per thread
                        f = new DecimalFormat("00");
                        FORMAT_NUMERIC_01.set(f);
                    }
                    return f.format(pageNumber);
                }
                case NUMERIC_001:
                {
                    DecimalFormat f = FORMAT_NUMERIC_001.get();
                    if (f == null)
                    {
                        // cached per thread
                        f = new DecimalFormat("000");
                        FORMAT_NUMERIC_001.set(f);
                    }
                    return f.format(pageNumber);
                }
                case NUMERIC_0001:
                {
                    DecimalFormat f = FORMAT_NUMERIC_0001.get();
                    if (f == null)
                    {
                        // cached per thread
                        f = new DecimalFormat("0000");
                        FORMAT_NUMERIC_0001.set(f);
                    }
                    return f.format(pageNumber);
                }
                default:
                    break;
            }
        }
        catch (IllegalArgumentException e)
        {
            // fall back to the plain number
        }
        return String.valueOf(pageNumber);
    }

    public static String formatPageNumber(int pageNumber, String formatString)
    {
        return formatPageNumber(pageNumber, AssetElementBase.PageNumberFormat.dbValueOf(formatString));
    }

    /**
     * Special variant with support for pagingMode
     * @param pageNumber page number starting at 1
     * @param pageNumberFormat page number format
     * @param pagingPrefix optional prefix (might be null => will lead to no prefix)
     * @param pagingMode optional status information => for start pages: sequence started, for end pages: sequence ended
     * @return formatted page number with optional prefix and start/end parenthesis
     */
    public static String formatPageNumber(int pageNumber,
        AssetElementBase.PageNumberFormat pageNumberFormat, String pagingPrefix,
        AssetElementBase.IsPagingStartMode pagingMode)
    {
        // Non-positive pages yield null here, unlike the two-argument variant, which returns the
        // plain number.
        if (pageNumber < 1)
        {
            return null;
        }

        String formattedPageNumber = PageNumberFormatter.formatPageNumber(pageNumber, pageNumberFormat);

        String pagingStr = null;
        // A null prefix is treated as empty so the text "null" never appears.
        if (pagingPrefix == null)
        {
            pagingPrefix = "";
        }
        // The paging mode must not be null for the same reason as the format switch.
        switch (pagingMode)
        {
            case START_PAGE_SEQUENCE_ASCENDING:
            case START_PAGE_SEQUENCE_DESCENDING:
                // The parenthesis goes before the prefix: prefix "A", page 3 gives "(A3" for a
                // start page and "A3)" for an end page.
                pagingStr = "(" + pagingPrefix + formattedPageNumber; //$NON-NLS-1$
                break;
            case END_PAGE_SEQUENCE:
                pagingStr = pagingPrefix + formattedPageNumber + ")"; //$NON-NLS-1$
                break;
            default:
                pagingStr = pagingPrefix + formattedPageNumber;
                break;
        }

        return pagingStr;
    }

    /**
     * Special variant with support for pagingMode as string
     * @param pageNumber page number starting at 1
     * @param pageNumberFormatString page number format as string
     * @param pagingPrefix optional prefix (might be null => will lead to no prefix)
     * @param pagingModeId optional status information (as db id) => for start pages: sequence started, for end pages: sequence ended
     * @return formatted page number with optional prefix and start/end parenthesis
     */
    public static String formatPageNumber(int pageNumber,
        String pageNumberFormatString, String pagingPrefix, int pagingModeId)
    {
        AssetElementBase.PageNumberFormat pageNumberFormat = AssetElementBase.PageNumberFormat.dbValueOf(pageNumberFormatString);
        AssetElementBase.IsPagingStartMode pagingMode = AssetElementBase.IsPagingStartMode.dbValueOf(pagingModeId);
        return PageNumberFormatter.formatPageNumber(pageNumber, pageNumberFormat, pagingPrefix, pagingMode);
    }

    /**
     * Number formats for roman numerals and letter sequences.
     */
    public static class NumberFormats
    {

        /**
         * Declared in descending value order and including the subtractive pairs, which greedy
         * conversion relies on: 1994 gives M CM XC IV.
         */
        private enum Roman
        {
            M(1000), CM(900), D(500), CD(400), C(100), XC(90), L(50), XL(40), X(10), IX(9), V(5), IV(4), I(1);
            final int decimalValue;

            Roman(int decimalValue)
            {
                this.decimalValue = decimalValue;
            }
        }

        /**
         * Converts a number to lower case roman number: e.g. 1 => i, 19 => xix.
         *
         * @param n the number to convert
         * @param maxStringLength if length is bigger then exception is thrown
         * @return the roman number in lower case
         */
        public static String toRomanLowerCase(int n, int maxStringLength) throws IllegalArgumentException
        {
            return toRomanUpperCase(n, maxStringLength).toLowerCase();
        }

        /**
         * Converts a number into upper case roman number: e.g. 1 => I, 19 => XIX.
         *
         * @param n the number to convert
         * @param maxStringLength if length is bigger then exception is thrown
         * @return the roman number in upper case
         */
        public static String toRomanUpperCase(int n, int maxStringLength) throws IllegalArgumentException
        {
            if (n <= 0)
                throw new IllegalArgumentException("Not a positive number: " + n);
            int input = n;
            StringBuilder buf = new StringBuilder();
            for (Roman roman : Roman.values())
            {
                // Greedy step: take as many copies of the current symbol as fit, then carry the
                // remainder to smaller symbols.
                int d = n / roman.decimalValue;
                n = n % roman.decimalValue;
                for (int i = 0; i < d; i++)
                {
                    buf.append(roman.name());
                    // The length is checked after every symbol, so an over-long number fails as
                    // soon as it passes the limit.
                    if (buf.length() > maxStringLength)
                        throw new IllegalArgumentException("Maximum string length of roman number exceeded for input "
                            + input);
                }
            }
            return buf.toString();
        }

        /**
         * Converts a number into lower case letter number: e.g. 1 => a, 2 => b, 26 => z, 27 => aa.
         *
         * @param n the number to convert
         * @return the letter number in lower case
         */
        public static String toLettersLowerCase(int n) throws IllegalArgumentException
        {
            return toLettersUpperCase(n).toLowerCase();
        }

        /**
         * Converts a number into upper case letter number: e.g. 1 => A, 2 => B, 26 => Z, 27 => AA.
         *
         * @param n the number to convert
         * @return the letter number in upper case
         */
        public static String toLettersUpperCase(int n) throws IllegalArgumentException
        {
            if (n <= 0)
                throw new IllegalArgumentException("Not a positive number: " + n);

            // bijective base-26, filled from the end of the buffer
            char[] arr = new char[7];
            int i = arr.length - 1;
            do
            {
                // Decrementing first makes the base bijective, with no zero digit: 26 gives Z, and
                // 27 gives 26, which becomes A with carry 1, then A, so "AA".
                n--;
                arr[i--] = (char) ('A' + n % 26);
                n /= 26;
            }
            while (n > 0);

            // i ends one slot before the first written letter.
            return String.valueOf(arr, i + 1, arr.length - i - 1);
        }

    }

}
