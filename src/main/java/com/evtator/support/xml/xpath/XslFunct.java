/*
 * Implements the XSLT-specific XPath functions, each as a nested XPathFunction that advertises its
 * name and accepted argument counts through getKeys and does its work in f. The three date and
 * time formatters share one path: formatDateTime checks the arguments and picks the locale,
 * parseAndEvalDateTimePicture splits the picture into literal text and bracketed markers, and
 * evaluateDateTimeVariable turns each marker into one formatted component through a shared
 * SimpleDateFormat. The other functions read state carried by XPathContext, such as the current
 * item, the active grouping, the last regex match, the root stylesheet, or the per-root map of
 * document ids that generate-id fills lazily.
 */
package com.evtator.support.xml.xpath;

import static com.evtator.support.xml.xpath.XPathFunct.assureArgumentCount;
import static com.evtator.support.xml.xpath.XPathFunct.assureLongArgument;
import static com.evtator.support.xml.xpath.XPathFunct.assureNodeArgumentOrNull;
import static com.evtator.support.xml.xpath.XPathFunct.assureNumericArgumentOrNull;
import static com.evtator.support.xml.xpath.XPathFunct.assureStringArgument;
import static com.evtator.support.xml.xpath.XPathFunct.assureStringArgumentOrNull;
import static com.evtator.support.xml.xpath.XPathFunct.assureXsDateTimeArgumentOrNull;

import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;
import com.evtator.support.xml.XsDateTime;
import com.evtator.support.xml.xpath.XPathFunct.XPathFunction;
import com.evtator.support.xml.xpath.XPathFunct.XPathFunctionKey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Collection of XPath functions used by XSLT.
 */
public class XslFunct
{
    /**
     * Function <code>format-number</code> for formatting numbers (<code>format-number</code>)
     */
    public static class FnFormatNumber implements XPathFunction
    {
    	/**
    	 * Pinned symbols used when no named decimal-format applies, so the separators, signs and
    	 * pattern characters listed below do not follow the JVM's default locale; it is one static
    	 * instance shared by every call.
    	 */
    	public static DecimalFormatSymbols defaultSymbols = new DecimalFormatSymbols();
    	static 
    	{
    		defaultSymbols.setDecimalSeparator('.');
    		defaultSymbols.setGroupingSeparator(',');
    		defaultSymbols.setInfinity("Infinity");
    		defaultSymbols.setMinusSign('-');
    		defaultSymbols.setNaN("NaN");
    		defaultSymbols.setPercent('%');
    		defaultSymbols.setPerMill('\u2030');
    		defaultSymbols.setZeroDigit('0');
    		defaultSymbols.setDigit('#');
    		defaultSymbols.setPatternSeparator(';');
    	}
        
    	/**
    	 * One key for the name format-number, taking two or three arguments.
    	 */
    	public XPathFunctionKey[] getKeys()
        {
            return new XPathFunctionKey[]{new XPathFunctionKey("format-number", 2, 3)};
        }

        /**
         * Implements "format-number(number,picture [,decimal-format])" function.
         * We use regular Java DecimalFormats, so picture strings should be the same.
         * Regular default mapping is used in case of e.g. different language in format string.
         */
        @SuppressWarnings("deprecation")
        public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
        {
            // The optional third argument names an xsl:decimal-format declared in the root
            // stylesheet.
            assureArgumentCount(this, 2, 3, args);
            Number n = assureNumericArgumentOrNull(context, args[0]);
            // An empty or absent number formats to an empty string rather than raising an error.
            if (n == null)
                return "";
            String pattern = assureStringArgument(context, args[1]);
            DecimalFormatSymbols symbols = null;
            String name = "";
            if (args.length == 3)
                name = assureStringArgument(context, args[2]);
            // The lookup also runs when no name was given, so a stylesheet entry stored under the
            // empty name takes precedence over defaultSymbols; only a non-empty name that is not
            // found is an error.
            XslExprImpl.XslDecimalFormat xdf = context.rootStylesheet.namedDecimalFormats.get(name);
            if (xdf != null)
                symbols = xdf.getDecimalFormatSymbols();
            else if (name.length() > 0)
            	throw new XPathException("unknown decimal-format: " + name);
            else
                symbols=defaultSymbols;
            DecimalFormat format = new DecimalFormat();
            format.setDecimalFormatSymbols(symbols);
            // The pattern is read with the chosen symbols, so a format whose decimal separator is
            // ',' expects pictures written with ','; with the defaults, picture "#,##0.00" turns
            // 1234.5 into "1,234.50".
            format.applyLocalizedPattern(pattern);
            return format.format(n.doubleValue());
        }
    }

    /**
     * Function <code>format-date</code>
     */
    public static class FnFormatDate implements XPathFunction
    {
        public XPathFunctionKey[] getKeys()
        {
            return new XPathFunctionKey[]{new XPathFunctionKey("format-date", 2, 5)};
        }

        public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
        {
            // Shares the whole implementation with format-dateTime and format-time, passing only
            // the expected value type.
            return formatDateTime(args, context, this, XsDateTime.XsDateTimeType.DATE);
        }
    }

    /**
     * Function <code>format-dateTime</code>
     */
    public static class FnFormatDateTime implements XPathFunction
    {
        public XPathFunctionKey[] getKeys()
        {
            return new XPathFunctionKey[]{new XPathFunctionKey("format-dateTime", 2, 5)};
        }

        public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
        {
            return formatDateTime(args, context, this, XsDateTime.XsDateTimeType.DATE_TIME);
        }
    }

    /**
     * Function <code>format-time</code>
     */
    public static class FnFormatTime implements XPathFunction
    {
        public XPathFunctionKey[] getKeys()
        {
            return new XPathFunctionKey[]{new XPathFunctionKey("format-time", 2, 5)};
        }

        public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
        {
        	return formatDateTime(args,context,this, XsDateTime.XsDateTimeType.TIME);
        }
    }
    
    /**
     * Accepts value, picture, and optional language, calendar and country arguments; returns null
     * for an empty value, otherwise the formatted text, possibly with a calendar prefix.
     */
    private static Object formatDateTime(Object[] args, XPathContext context, XPathFunction function, XsDateTime.XsDateTimeType type)
    {
        XPathFunct.assureArgumentCount(function, 2, 5, args);
        XsDateTime value = assureXsDateTimeArgumentOrNull(context, type, args[0]);
        if (value == null)
        {
            return null;
        }
        String picture = assureStringArgument(context, args[1]);
        final int argsLength = args.length;
        Locale locale;
        // The context locale is preferred, and the JVM default is used only when the context has
        // none.
        if (context.getLocale() != null)
        {
            locale = context.getLocale();
        }
        else
        {
            locale = Locale.getDefault();
        }
        if (argsLength > 2)
        {
            String loc = assureStringArgumentOrNull(context, args[2]);
            if (loc != null)
            {
                // The language string is used as the Locale language only, with no country or
                // variant.
                locale = new Locale(loc);
            }
        }
        String calendarPrefix = null;
        if (argsLength > 3)
        {
            String calendar = assureStringArgumentOrNull(context, args[3]);
            // Only the AD calendar is available, so any other requested calendar is formatted as
            // AD and the result is prefixed with a marker saying so.
            if (calendar != null && !calendar.equals("AD"))
            {
                calendarPrefix = "[Calendar: AD]";
            }
        }
        // A null fifth argument is allowed; any other value is rejected.
        if (argsLength > 4 && args[4] != null)
        {
            throw new XPathException("The country argument is not supported yet");
        }
        String result = parseAndEvalDateTimePicture(value, picture, locale);
        if (calendarPrefix != null && result != null)
        {
            return calendarPrefix + result;
        }
        return result;
    }

    /**
     * Scans the picture once, keeping literal text in one buffer and the text of an open [marker]
     * in another, and appends each evaluated marker to the result in order; for example "[D]/[M]"
     * yields the day, a slash, then the month.
     */
    private static String parseAndEvalDateTimePicture(XsDateTime value, String picture, Locale locale)
    {
        StringBuilder result = new StringBuilder();
        // One SimpleDateFormat is reused for every marker in the picture; each marker re-applies
        // its own pattern before formatting.
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.setDateFormatSymbols(new DateFormatSymbols(locale));
        TypeConversion.setISO8601Defaults(dateFormat);
        String wrongSyntaxMessage = "Invalid syntax of picture string \"" + picture + "\"";
        final char openChar = '[';
        final char closeChar = ']';
        StringBuilder literal = new StringBuilder();
        StringBuilder variable = new StringBuilder();
        boolean variableOpened = false;
        char character;
        final int length = picture.length();
        for (int index = 0; index < length; index++)
        {
            character = picture.charAt(index);
            if (character == openChar)
            {
                // A '[' while a marker is already open, or as the last character, can start
                // neither a marker nor an escape.
                if (variableOpened || index == length - 1)  // wrong syntax
                {
                    throw new XPathException(wrongSyntaxMessage);
                }
                else
                {
                    char nextChar = picture.charAt(index + 1);
                    // Skipping the second bracket keeps it from being read as the start of a
                    // marker.
                    if (nextChar == openChar) // corner case 1: sequence [[ means single [
                    {
                        literal.append(openChar);
                        index++;
                    }
                    else if (nextChar == closeChar)  // corner case 2: empty variable marker
                    {
                        throw new XPathException(wrongSyntaxMessage);
                    }
                    else
                    {
                        variableOpened = true;
                        // Pending literal text is flushed before the marker opens so output keeps
                        // the picture's order.
                        if (literal.length() > 0) // add accumulated literal
                        {
                            result.append(literal);
                            literal = new StringBuilder();
                        }
                    }
                }
            }
            else if (character == closeChar)
            {
                if (variableOpened)
                {
                    variableOpened = false;
                    result.append(evaluateDateTimeVariable(value, variable.toString(), dateFormat, locale));
                    variable = new StringBuilder();
                }
                else // corner case 3: sequence ]] means single ]
                {
                    // Outside a marker a lone ']' is invalid; only a doubled "]]" is accepted, as
                    // a literal bracket.
                    if (index == length - 1 || picture.charAt(index + 1) != closeChar)
                    {
                        throw new XPathException(wrongSyntaxMessage);
                    }
                    else
                    {
                        literal.append(closeChar);
                        index++;
                    }
                }
            }
            else
            {
                if (variableOpened)
                {
                    variable.append(character);
                }
                else
                {
                    literal.append(character);
                }
            }
        }
        // A marker still open at the end of the picture is a syntax error.
        if (variableOpened)
        {
            throw new XPathException(wrongSyntaxMessage);
        }
        if (literal.length() > 0)
        {
            result.append(literal);
        }
        return result.toString();
    }

    /**
     * Evaluates one marker body such as "M01", "FNn" or "D,2-3": the first letter chooses the
     * component, the rest is the presentation modifier, and an optional part after a comma gives
     * the minimum and maximum width.
     */
    private static String evaluateDateTimeVariable(XsDateTime value,
            String variable, SimpleDateFormat dateFormat, Locale locale)
    {
        String variableMarker = "\"[" + variable + "]\""; // for error messages
        // cut out white spaces
        variable = variable.replaceAll("\\s", "");
        // get presentation modifiers
        int minWidth = 0;
        // MAX_VALUE stands for no upper limit; a minimum of 0 means no padding.
        int maxWidth = Integer.MAX_VALUE;
        String[] variableParts = variable.split(",");
        int numberOfParts = variableParts.length;
        boolean isModifier1Name;
        if (numberOfParts > 2)
        {
            throw new XPathException("Invalid variable marker " + variableMarker);
        }
        String variablePart1 = variable;
        if (numberOfParts == 2)
        {
            variablePart1 = variableParts[0];
            String variablePart2 = variableParts[1];
            String widthErrorMessage = "Wrong syntax of width modifier \"" + variablePart2 + "\" in variable marker " + variableMarker;
            // The width part is "min" or "min-max", where "*" leaves that bound open; for ",2-3"
            // minWidth is 2 and maxWidth is 3, and both must be positive integers.
            String[] widthVars = variablePart2.split("-", 2);
            if (!widthVars[0].equals("*"))
            {
                try
                {
                    minWidth = Integer.parseInt(widthVars[0]);
                }
                catch (Exception e)
                {
                    throw new XPathException(widthErrorMessage);
                }
                if (minWidth < 1)
                {
                    throw new XPathException(widthErrorMessage);
                }
            }
            if (widthVars.length > 1 && !widthVars[1].equals("*"))
            {
                try
                {
                    maxWidth = Integer.parseInt(widthVars[1]);
                }
                catch (Exception e)
                {
                    throw new XPathException(widthErrorMessage);
                }
                if (maxWidth < 1)
                {
                    throw new XPathException(widthErrorMessage);
                }
            }
        }
        // components
        String pattern = null;
        char componentSpecifier = variablePart1.charAt(0);
        boolean isResultName = false; // if true, the result is a name (e.g. MMMM or Thu) rather than a number
        // Maps each XSLT component letter to a SimpleDateFormat pattern letter; several swap case,
        // for example 'D' (day of month) becomes "d" and 'd' (day of year) becomes "D", and
        // likewise for W/w and Z/z.
        switch(componentSpecifier)
        {
            case 'Y':
            	pattern = "yyyy";
            	break;
            	
            case 'M':
            	pattern = "M";
            	break;
            	
            case 'D':
            	pattern = "d";
            	break;
            	
            case 'd':
            	pattern = "D";
            	break;
            	
            // Day of week defaults to the full weekday name, so it is flagged as a name.
            case 'F':
            {
                pattern = "EEEE";
                isResultName = true;
            	break;
            }
            
            case 'W':
            	pattern = "w";
            	break;
            	
            case 'w':
            	pattern = "W";
            	break;
            	
            case 'H':
            	pattern = "H";
            	break;
            	
            case 'h':
            	pattern = "h";
            	break;
            	
            case 'P':
                isResultName = true;
        		pattern = "a";
            	break;
            	
            case 'm':
            	pattern = "m";
            	break;
            	
            case 's':
            	pattern = "s";
            	break;
            	
            case 'f':
            	pattern = "S";
            	break;
            	
            case 'Z':
            	pattern = "z";
            	break;
            	
            case 'z':
            	pattern = "Z";
            	break;
            	
            // Era maps to the SimpleDateFormat era field and is treated as a name.
            case 'E':
                isResultName = true;
            	pattern = "G";
            	break;
            	
            // Calendar has no pattern; it is filled in with "AD" after formatting.
            case 'C':
                isResultName = true;
            	break;
        	
            default:
            {
            	throw new XPathException("Component specifier \"" + componentSpecifier + "\", used in variable marker " + variableMarker + ", is not valid");
            }
        }
        // presentation modifiers (only first partially supported)
        int part1Length = variablePart1.length();
        String modifier1 = null;
        isModifier1Name = false;
        String errorMessage;
        if (part1Length > 1)
        {
            // Modifiers ending in 't' or 'o' are rejected before the rest of the modifier is
            // examined.
            char modifier2 = variablePart1.charAt(part1Length - 1);
            if (modifier2 == 't' || modifier2 == 'o')
            {
                throw new XPathException("Presentation modifiers \"t\" and \"o\", used in variable marker " + variableMarker + ", are not supported for component specifier \"" + componentSpecifier + "\" yet");
            }
            modifier1 = variablePart1.substring(1);
            // n, N and Nn request a name in lower, upper or title case; the check is
            // case-insensitive for the single letter.
            isModifier1Name = modifier1.equalsIgnoreCase("n") || modifier1.equals("Nn"); // n, N or Nn modifier
            if (!isModifier1Name)
            {
                errorMessage = "Presentation modifier \"" + modifier1 + "\", used in variable marker " + variableMarker + ", is not supported.";
                char lastChar = modifier1.charAt(modifier1.length() - 1);
                // Any other modifier must be a digit picture made of zeros ending in '1', such as
                // "1", "01" or "001", whose length is the padded width.
                if (lastChar != '1')
                {
                    throw new XPathException(errorMessage);
                }
                else
                {
                    // can be either '1' or some zero(s) with '1' at end
                    for (int index = 0; index < modifier1.length() - 1; index++)
                    {
                        if (modifier1.charAt(index) != '0')
                        {
                            throw new XPathException(errorMessage);
                        }
                    }
                    // pattern is OK (one or more zeros and 1), so it will be evaluated for numbers
                }
            }
        }
        errorMessage = "Presentation modifier \"" + modifier1 + "\", used in variable marker " + variableMarker + ", is not supported for component specifier \"" + componentSpecifier + "\" yet";
        if (isModifier1Name)
        {
            // Only the month switches from a number to a name under a name modifier; other
            // components keep their pattern and only get case conversion later.
            if (componentSpecifier == 'M')
            {
                pattern = "MMMM";
                isResultName = true; // we need to adjust case of the result
            }
        }
        else if (modifier1 != null && !modifier1.equals(""))
        {
            if (componentSpecifier == 'F')
            {
                // A digit modifier on the day of week selects its number within the month instead
                // of the weekday name.
                pattern = "F"; // day of week in month
                isResultName = false; // day-of-week-in-month is a numeric value
            }
            else if (componentSpecifier == 'Y')
            {
                // A year digit picture shorter than four, such as "01", selects the two-digit year
                // pattern.
                if (modifier1.length() < 4)
                {
                    pattern = "yy";
                }
            }
            else if (isResultName)
            {
                // Name-valued components other than day of week cannot take a digit picture.
                throw new XPathException(errorMessage);
            }
        }
        String result = null;
        if (pattern != null)
        {
            dateFormat.applyPattern(pattern);
            // The XsDateTime value is handed directly to SimpleDateFormat.format with the pattern
            // just applied.
            result = dateFormat.format(value);
        }
        else if (componentSpecifier == 'C')
        {
            result = "AD";
        }
        if (result == null)
        {
            return null;
        }
        // The length is taken once here, before case changes and digit-picture padding, and the
        // width checks below use this value.
        int resultLength = result.length();
        if (modifier1 != null && !modifier1.equals(""))
        {
            if (isModifier1Name)
            {
                if (isResultName)
                {
                    if (modifier1.equals("n"))
                    {
                        result = result.toLowerCase(locale);
                    }
                    else if (modifier1.equals("N"))
                    {
                        result = result.toUpperCase(locale);
                    }
                    else if (modifier1.equals("Nn"))
                    {
                        // Title case changes only the first character; for example the month name
                        // "march" would become "March".
                        result = Character.toUpperCase(result.charAt(0)) + result.substring(1);
                    }
                }
            }
            else
            {
                if (isResultName)
                {
                    throw new XPathException(errorMessage);
                }
                // Pads with leading zeros up to the digit picture's length when the raw length
                // lies within the width bounds; for example month 3 with "[M01]" gives "03".
                int diff = modifier1.length() - resultLength;
                if (diff > 0 && resultLength >= minWidth && resultLength <= maxWidth)
                {
                    char[] zeroArray = new char[diff];
                    Arrays.fill(zeroArray, '0');
                    result = new String(zeroArray) + result;
                }
            }
        }
        // adjusting length according to min and max width, the result already has the specified case, if any
        if (resultLength > maxWidth)
        {
            if (isResultName)
            {
                // Names are cut to the maximum width, so "[FNn,3-3]" gives a three-letter weekday
                // name.
                result = result.substring(0, maxWidth);
            }
            else if (componentSpecifier == 'Y' && maxWidth < 4 && resultLength >= 4)
            {
                // A four-or-more digit year with a maximum width below four keeps only its last
                // two digits.
                result = result.substring(resultLength - 2, resultLength);
            }
        }
        if (resultLength < minWidth)
        {
            if (isResultName)
            {
                // Below the minimum width, names are padded on the right with spaces and numbers
                // on the left with zeros; for example day 5 with "[D,2]" gives "05".
                char[] spaceArray = new char[minWidth - resultLength];
                Arrays.fill(spaceArray, ' ');
                result += new String(spaceArray);
            }
            else
            {
                char[] zeroArray = new char[minWidth - resultLength];
                Arrays.fill(zeroArray, '0');
                result = new String(zeroArray) + result;
            }
        }
        return result;
    }

    /**
     * Function <code>current()</code> returns the value to context of xsl:for-each, xsl:apply-template or xsl:template.
     */
    public static class FnCurrent implements XPathFunction
    {
        public XPathFunctionKey[] getKeys()
        {
            return new XPathFunctionKey[]{new XPathFunctionKey("current", 0, 0)};
        }

        public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
        {
            assureArgumentCount(this, 0, args);
            // Returns the item saved as the outer current context, not the item the expression is
            // focused on at this point.
            return context.currentContext.value;
        }
    }

    /**
     * Function <code>current-group()</code> returns the value as set to xsl:for-each-group.
     */
    public static class FnCurrentGrouping implements XPathFunction
    {
        public XPathFunctionKey[] getKeys()
        {
            return new XPathFunctionKey[]{new XPathFunctionKey("current-group", 0, 0)};
        }

        public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
        {
            assureArgumentCount(this, 0, args);
            // Outside an xsl:for-each-group no grouping is set, so the function yields null.
            if (context.getGrouping != null)
                return context.getGrouping.getGrouping();
            else
                return null;
        }
    }

    /**
     * Function <code>current-grouping-key()</code> returns the value as set to xsl:for-each-group.
     */
    public static class FnCurrentGroupingKey implements XPathFunction
    {
        public XPathFunctionKey[] getKeys()
        {
            return new XPathFunctionKey[]{new XPathFunctionKey("current-grouping-key", 0, 0)};
        }

        public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
        {
            assureArgumentCount(this, 0, args);
            // Same guard as current-group: null when no grouping is active.
            if (context.getGrouping != null)
                return context.getGrouping.getGroupingKey();	
            else
                return null;
        }
    }

	public static class FnRegexGroup implements XPathFunction
	{
		public XPathFunctionKey[] getKeys()
        {
            return new XPathFunctionKey[]{new XPathFunctionKey("regex-group", 1, 1)};
        }

		public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
		{
			assureArgumentCount(this, 1, args);
			// The long argument is narrowed to int; index 0 gives the whole match.
			int idx = assureLongArgument(context, args[0]).intValue();
			Matcher m = context.m;
			// No active match, an index past the group count, or a group that did not take part in
			// the match all yield the empty string.
			if (m != null && idx <= m.groupCount())
				return m.group(idx) != null ? m.group(idx) : "";
			else
				return "";
		}
	}

	public static class FnUnparsedText implements XPathFunction
	{
		public XPathFunctionKey[] getKeys()
        {
            return new XPathFunctionKey[]{new XPathFunctionKey("unparsed-text", 1, 2)};
        }

		public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
		{
			// An empty href returns an empty string without opening anything.
			if (args[0].equals(""))
				return "";
			
			Charset cs;
			if (args.length == 1)
			{
				// UTF-8 is used when no encoding is given and also when the named charset cannot
				// be resolved.
				cs = Charset.forName("UTF-8");
			}
			else
			{
				try 
				{
					cs = Charset.forName(args[1].toString());
				} 
				catch (Exception e) 
				{
					cs = Charset.forName("UTF-8");
				}
			}

			try 
			{
				URI uri = new URI(args[0].toString());
				// The href is parsed as a URI and read through URL.openStream, so its scheme
				// decides how the text is fetched.
				BufferedReader reader = new BufferedReader(new InputStreamReader(uri.toURL().openStream(), cs));
				try
				{
					StringBuilder sb = new StringBuilder();
					String line = reader.readLine();
					// Lines are rejoined with "\n", so line endings are normalised and the result
					// always ends with a newline when there is any line.
					while(line != null)
					{
						sb.append(line);
						sb.append("\n");
						line = reader.readLine();
					}
					return sb.toString();
				}
				finally
				{
					// The reader is closed in finally so the stream is released even when reading
					// fails.
					reader.close();
				}
			}
			catch (IOException e) 
			{
				// Both I/O and URI syntax failures are rethrown unchecked with the original cause
				// attached.
				throw new RuntimeException(e.getMessage(),e);
			} 
			catch (URISyntaxException e) 
			{
				throw new RuntimeException(e.getMessage(),e);
			}
		}
	}

	public static class FnUnparsedTextAvailable implements XPathFunction
	{
		public XPathFunctionKey[] getKeys()
        {
            return new XPathFunctionKey[]{new XPathFunctionKey("unparsed-text-available", 1, 2)};
        }

		/**
		 * Reports whether the href can be opened by opening and immediately closing it; the
		 * encoding argument is accepted but not used.
		 */
		public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
		{
			InputStream is = null;

			try 
			{
				URI uri = new URI(args[0].toString());
				is = uri.toURL().openStream();
				boolean result = (is != null);
				is.close();
				return result;
			} 
			catch (Exception e) 
			{
				if (is != null)
				{
					try 
					{
						is.close();
					} 
					catch (IOException e1) 
					{
					}
				}
				return false;
			}
		}
	}
	
	/**
	 * Returns a boolean indicating whether an 
	 * implementation supports a function with the 
	 * specified name, and arity and returns true if the function 
	 * is supported.
	 */
	public static class FnFunctionAvailable implements XPathFunction
	{
		public XPathFunctionKey[] getKeys()
        {
            return new XPathFunctionKey[]{new XPathFunctionKey("function-available", 1, 2)};
        }

		public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
		{
            // The name is a QName whose prefix is resolved against the namespaces in scope at the
            // calling expression.
            assureArgumentCount(this, 1, 2, args);
            String arg = assureStringArgument(context, args[0]);
            // Without a second argument the arity passed on is -1.
            int arity = -1;
            if (args.length == 2)
            {
                arity = assureLongArgument(context, args[1]).intValue();
            }
            String namespaceURI = parentExpr.getAttributeNamespaceURI(arg);
            String localPart = AXml.getLocalName(arg);
            // Built-in static functions are checked first, then functions known to the root
            // stylesheet's own parser.
            if (XPathParser.getStaticFunction(namespaceURI, localPart, arity) != null)
            {
                return true;
            }
            return
            (context.rootStylesheet != null && 
            		context.rootStylesheet.getXPathParser() != null &&
            		context.rootStylesheet.getXPathParser().getFunction(namespaceURI, localPart, arity) != null);
		}
	}
	
	/**
	 * Generate a unique ID that identifies a node
	 */
	public static class FnGenerateId implements XPathFunction
	{
		public XPathFunctionKey[] getKeys()
        {
            return new XPathFunctionKey[]{new XPathFunctionKey("generate-id", 0, 1)};
        }

		/**
		 * With no argument the context item is used; a non-node or empty argument gives the empty
		 * string.
		 */
		public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
		{
            assureArgumentCount(this, 0, 1, args);
            Object arg;
            if (args.length == 0)
            	arg = context.value;
            else
            	arg = args[0];

            Node node = assureNodeArgumentOrNull(arg);
            if (node == null)
            	return "";

            // Builds a path from the node up to its root as steps of 'e' or 'a' plus the 1-based
            // sibling position, ending with the document number; for example the second child
            // element of a document's root element gives "e2e1d1".
            StringBuilder sb = new StringBuilder();
            // the document node itself adds no step, so its id differs from its first child's
            while (node.getNodeType() != Node.DOCUMENT_NODE)
            {
            	int idx = 1;
            	int type = node.getNodeType();
            	// Walking back to the first sibling counts the position and leaves node on that
            	// first sibling, whose parent is the same.
            	while(node.getPreviousSibling() != null)
            	{
            		idx++;
            		node = node.getPreviousSibling();
            	}
            	sb.append((type == Node.ATTRIBUTE_NODE) ? "a" : "e");
            	sb.append(idx);
            	// A parentless node that is not a document ends the walk and is used as the root
            	// for the document number.
            	if (node.getParentNode() != null)
            		node = node.getParentNode();
            	else
            		break;
            }
            
            Integer documentID = null;
            // Document numbers live in the root context so the same root gets the same number on
            // every call during one evaluation.
            XPathContext rootContext = context.getRootContext();
            if (rootContext.documentIDs != null)
            {
                documentID = rootContext.documentIDs.get(node);
            }
            else
            {
                rootContext.documentIDs = new HashMap<Node, Integer>();
            }
            if (documentID == null)
            {
                // Numbers start at 1 and grow by one for each new root seen.
                documentID = rootContext.documentIDs.size() + 1;
                rootContext.documentIDs.put(node, documentID);
            }
            sb.append("d");
            sb.append(documentID);
            
			return sb.toString();
		}
	}

	/**
	 * Function <code>system-property()</code> returns the value of the property named by the argument.
	 */
	abstract public static class AbstractFnSystemProperty implements XPathFunction
	{
        /**
         * Fixed values for the standard xsl: property names; the keys include the "xsl:" prefix as
         * written in the argument.
         */
        private static final Map<String, String> XSL_PROP_MAP = new HashMap<String, String>();
        static
        {
            XSL_PROP_MAP.put("xsl:version", "2.0");
            XSL_PROP_MAP.put("xsl:vendor", "Example Vendor");
            XSL_PROP_MAP.put("xsl:vendor-url", "www.vendor.example");
            XSL_PROP_MAP.put("xsl:product-name", "Example Vendor XSLT");
            XSL_PROP_MAP.put("xsl:product-version", "1.0");
            XSL_PROP_MAP.put("xsl:is-schema-aware", "no");
            XSL_PROP_MAP.put("xsl:supports-serialization", "yes");
            XSL_PROP_MAP.put("xsl:supports-backwards-compatibility", "no");
        }
        
		public XPathFunctionKey[] getKeys()
        {
            return new XPathFunctionKey[]{new XPathFunctionKey("system-property", 1, 1)};
        }

		/**
		 * Returns the fixed xsl: value, delegates names starting with "evtator:" to the subclass,
		 * and returns an empty string for anything else or for a null result.
		 */
		public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
		{
            assureArgumentCount(this, 1, args);
            String propertyName = assureStringArgument(context, args[0]);
            String value = null;
            if (propertyName != null)
            {
                if (XSL_PROP_MAP.containsKey(propertyName))
                {
                    value = XSL_PROP_MAP.get(propertyName);
                }
                else
                {
                    if (propertyName.startsWith("evtator:"))
                    {
                        value = getEvtatorProperty(context, propertyName);
                    }
                }
            }
            return (value != null) ? value : "";
		}

		/**
		 * Subclasses supply values for "evtator:" properties; the full prefixed name is passed,
		 * and a null return becomes an empty string.
		 */
		protected abstract String getEvtatorProperty(XPathContext context,
                String propertyName);
	}
}
