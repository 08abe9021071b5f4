package com.evtator.support.xml.xpath;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.PartyRole;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.support.cache.CachedTablesInterface;
import com.evtator.support.cache.filter.CachedTablesDomainFilter;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.AbstractPersistenceManager;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.SchemaDefinition;
import com.evtator.support.permissions.PermissionCheckType;
import com.evtator.support.permissions.PermissionServiceInterface;
import com.evtator.support.util.Base64;
import com.evtator.support.util.DateFormatUtil;
import com.evtator.support.util.HexDump;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlDataInterface;
import com.evtator.support.xml.Node;
import com.evtator.support.xml.XsDateTime;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Extra XPath functions.
 */
public class XPathFunctCS extends XPathFunct
{
  /** Namespace for calling evtator specific functions. */
  public static final String CS_NAMESPACE = "http://www.evtator.com/xml/3.0.0/xpath-functions";
  
  /** Implements XPath function 'cs:equal-values()' */
  public static class CsEqualValues implements XPathFunction
  {
    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "equal-values", 1, 3) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      assureArgumentCount(this, 1, 3, args);
      Object value = args[0];
      Object resultTrue = null;
      Object resultFalse = null;
      if (args.length == 1)
      {
        resultTrue = true;
        resultFalse = false;
      }
      else if (args.length == 2)
      {
        resultFalse = assureAnyTypeArgumentOrNull(context, args[1]);
      }
      else
      {
        resultTrue = assureAnyTypeArgumentOrNull(context, args[1]);
        resultFalse = assureAnyTypeArgumentOrNull(context, args[2]);
      }
      Object result = null;
      if (value instanceof Iterable)
      {
        String firstString = null;
        for (Object arg : (Iterable<?>)value)
        {
          arg = assureAnyTypeArgumentOrNull(context, arg);
          if (arg == null)
          {
            // ignore
            continue;
          }
          if (firstString == null)
          {
            result = arg;
            firstString = arg.toString();
          }
          else if (!firstString.equals(arg.toString()))
          {
            return resultFalse;
          }
        }
      }
      else
      {
        result = assureAnyTypeArgumentOrNull(context, value);
      }
      if (args.length == 2)
      {
        return result;
      }
      return resultTrue;
    }
  }

  /** Implements XPath function 'cs:make-filename()' */
  public static class CsMakeFilename implements XPathFunction
  {
    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "make-filename", 2, 2) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      assureArgumentCount(this, 2, 2, args);
      String text = assureStringArgumentOrNull(context, args[0]);
      if (text == null)
      {
        return "";
      }
      int len = assureLongArgument(context, args[1]).intValue();
      return makeFilename(text, len);
    }
  }
  
  public static String makeFilename(String text, int len)
  {
    StringBuilder builder = new StringBuilder(text.length());
    boolean start = true;
    boolean space = false;
    for (int offset = 0; offset < text.length(); )
    {
      int codePoint = text.codePointAt(offset);
      offset += Character.charCount(codePoint);
      
      if (len <= 0)
      {
        break;
      }
      
      switch (codePoint)
      {
        case '"':
        case '*':
        case '.':
        case '/':
        case '\\':
        case ':':
        case '<':
        case '>':
        case '|':
        case '?':
        case '%':
          // characters not allowed in file names
          if (!start && space)
          {
            builder.append(' ');
          }
          builder.append('_');
          start = false;
          space = false;
          len--;
          break;
          
        case '\u0009':
        case '\n':
        case '\u000B':
        case '\u000C':
        case '\r':
        case '\u0020':
        case '\u0085':
        case '\u00A0':
        case '\u1680':
        case '\u180E':
        case '\u2000':
        case '\u2001':
        case '\u2002':
        case '\u2003':
        case '\u2004':
        case '\u2005':
        case '\u2006':
        case '\u2007':
        case '\u2008':
        case '\u2009':
        case '\u200A':
        case '\u2028':
        case '\u2029':
        case '\u202F':
        case '\u205F':
        case '\u3000':
          // whitespace
          if (!start && !space)
          {
            len--;
          }
          space = true;
          break;
          
        default:
          switch (Character.getType(codePoint))
          {
            case Character.UNASSIGNED:
            case Character.CONTROL:
            case Character.FORMAT:
            case Character.PRIVATE_USE:
            case Character.SURROGATE:
              continue;
            default:
              break;
          }
          
          if (!start && space)
          {
            builder.append(' ');
          }
          builder.append(Character.toChars(codePoint));
          len--;
          start = false;
          space = false;
      }
    }
    return builder.toString();
  }

  /** Implements XPath function 'cs:escape-html()' */
  public static class CsEscapeHtml implements XPathFunction
  {
    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "escape-html", 0, 1) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      assureArgumentCount(this, 0, 1, args);
      String text = assureStringArgumentOrNull(context, args.length == 0 ? context.value : args[0]);
      if (text == null)
      {
        return "";
      }
      return MiscUtilities.escapeHtml(text);
    }
  }

  /** Implements XPath function 'cs:format-number()' */
  public static class CsFormatNumber implements XPathFunction
  {
    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "format-number", 1, 2) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      assureArgumentCount(this, 1, 2, args);
      Number number = assureNumericArgumentOrNull(context, args[0]);
      if (number == null)
      {
        return "";
      }
      Locale locale = (context.getLocale() != null ? context.getLocale() : Locale.getDefault());
      if (args.length == 1)
      {
        return NumberFormat.getNumberInstance(locale).format(number.doubleValue());
      }
      String pattern = assureStringArgument(context, args[1]);
      DecimalFormat fmt = new DecimalFormat(pattern, new DecimalFormatSymbols(locale));
      return fmt.format(number);
    }
  }
  
  /**
   * Implements XPath function 'cs:localized-format-number()'
   */
  public static class CsLocalizedFormatNumber implements XPathFunction
  {
    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "localized-format-number", 2, 3) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      XPathFunctionKey key = getKeys()[0];
      assureArgumentCount(this, 2, 3, args);
      Locale locale = null;
      String languageCode = assureStringArgument(context, args[0]);
      locale = convertLanguageCodeToLocale(key, languageCode);
      Number number = assureNumericArgumentOrNull(context, args[1]);
      if (number == null)
      {
        return "";
      }
      if (args.length == 2)
      {
        return NumberFormat.getNumberInstance(locale).format(number.doubleValue());
      }
      String pattern = assureStringArgument(context, args[2]);
      DecimalFormat fmt = new DecimalFormat(pattern, new DecimalFormatSymbols(locale));
      return fmt.format(number);
    }
  }

  /** Implements XPath function 'cs:format-date()' */
  public static class CsFormatDate implements XPathFunction
  {
    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "format-date", 1, 3) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      assureArgumentCount(this, 1, 3, args);
      Date date = assureXsDateTimeArgumentOrNull(context, XsDateTime.XsDateTimeType.DATE_TIME, args[0]);
      if (date == null)
      {
        return "";
      }
      Locale locale = (context.getLocale() != null ? context.getLocale() : Locale.getDefault());
      if (args.length == 2)
      {
        String pattern = assureStringArgument(context, args[1]);
        if ("default".equals(pattern))
        {
          return XsDateTime.fromDate(date).toString();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, new DateFormatSymbols(locale));
        TypeConversion.setISO8601Defaults(dateFormat);
        return dateFormat.format(date);
      }
      String dateFormat = "short";
      if (args.length >= 2)
      {
        dateFormat = assureStringArgument(context, args[1]);
      }
      String timeFormat = "short";
      if (args.length >= 3)
      {
        timeFormat = assureStringArgument(context, args[2]);
      }
      TimeZone timeZone = TimeZone.getDefault();
      if (dateFormat.equalsIgnoreCase("none") || timeFormat.equalsIgnoreCase("none"))
      {
        timeZone = TimeZone.getTimeZone("GMT");
      }
      return DateFormatUtil.format(date, dateFormat, timeFormat, timeZone, locale);
    }
  }
  
  /**
   * Implements XPath function 'cs:localized-format-date()'
   */
  public static class CsLocalizedFormatDate implements XPathFunction
  {
    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "localized-format-date", 2, 4) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      XPathFunctionKey key = getKeys()[0];
      assureArgumentCount(this, 2, 4, args);
      Locale locale = null;
      String languageCode = assureStringArgument(context, args[0]);
      locale = convertLanguageCodeToLocale(key, languageCode);
      Date date = assureXsDateTimeArgumentOrNull(context, XsDateTime.XsDateTimeType.DATE_TIME, args[1]);
      if (date == null)
      {
        return "";
      }
      if (args.length == 3)
      {
        String pattern = assureStringArgument(context, args[2]);
        if ("default".equals(pattern))
        {
          return XsDateTime.fromDate(date).toString();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, new DateFormatSymbols(locale));
        TypeConversion.setISO8601Defaults(dateFormat);
        return dateFormat.format(date);
      }
      String dateFormat = "short";
      if (args.length >= 3)
      {
        dateFormat = assureStringArgument(context, args[2]);
      }
      String timeFormat = "short";
      if (args.length >= 4)
      {
        timeFormat = assureStringArgument(context, args[3]);
      }
      TimeZone timeZone = TimeZone.getDefault();
      if (dateFormat.equalsIgnoreCase("none") || timeFormat.equalsIgnoreCase("none"))
      {
        timeZone = TimeZone.getTimeZone("GMT");
      }
      return DateFormatUtil.format(date, dateFormat, timeFormat, timeZone, locale);
    }
  }

  /**
   * Verify that the languageCode is in the list of DB locales.
   * A language code without country part must match a DB locale exactly,
   * other codes are converted to a Locale and matched against the best fitting DB locale.
   * 
   * @param key function key used in the error message
   * @param languageCode language code to check
   * @return  Locale information
   */
  private static Locale convertLanguageCodeToSupportedDBLocale(XPathFunctionKey key, String languageCode)
  {
    // codes with '-' or '_' are converted to a Locale and compared with the schema's DB locale list,
    // other codes must be equal to one of the DB locale strings
    if (languageCode.indexOf('-') != -1 || languageCode.indexOf('_') != -1)
    {
      Locale givenLocale = convertLanguageCodeToLocale(key, languageCode);
      Locale bestMatchingDBLocale = MiscUtilities.getBestMatchingLocale(givenLocale, QSchemaDef.SCHEMA_DEF.getLocales(), null);
      if (bestMatchingDBLocale != null)
      {
        return bestMatchingDBLocale;
      }
    }
    else
    {
      for (String dbLocaleString : QSchemaDef.SCHEMA_DEF.getLocaleStrings())
      {
        if (dbLocaleString.equals(languageCode))
        {
          return new Locale(languageCode);
        }
      }
    }
    // languageCode is not in DB locale list, show list of possible DB locales in exception text
    throw new XPathException("'" + key.localPart + "' function: languageCode '" + languageCode
      + "' is not in list of supported locales: " + Arrays.asList(QSchemaDef.SCHEMA_DEF.getLocaleStrings()));
  }
  
  /**
   * Convert languageCode to Locale object, not checking against schema list
   * 
   * @param key function key used in the error message
   * @param languageCode language code
   * @return Locale object
   */
  private static Locale convertLanguageCodeToLocale(XPathFunctionKey key, String languageCode)
  {
    if (languageCode.indexOf('_') == -1)
    {
      return Locale.forLanguageTag(languageCode);
    }
    else
    {
      try
      {
        String[] parts = languageCode.split("_");
        String lang = parts[0];
        String country = parts.length > 1 ? parts[1] : "";
        String variant = parts.length > 2 ? parts[2] : "";
        return new Locale(lang, country, variant);
      }
      catch (Exception e)
      {
        throw new XPathException("'" + key.localPart + "' function: languageCode '" + languageCode
          + "' can\u2019t be converted to locale'");
      }
    }
  }

  /** Implements XPath function 'cs:parse-dateTime()' */
  public static class CsParseDate implements XPathFunction
  {
    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "parse-dateTime", 1, 3) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      assureArgumentCount(this, 1, 2, args);
      String text = assureStringArgumentOrNull(context, args[0]);
      if (text == null)
      {
        return "";
      }
      Locale locale = (context.getLocale() != null ? context.getLocale() : Locale.getDefault());
      String pattern = args.length > 1 ? assureStringArgument(context, args[1]) : "default";
      if ("default".equals(pattern))
      {
        return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, text).toString();
      }
      SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, new DateFormatSymbols(locale)); 
      TypeConversion.setISO8601Defaults(dateFormat);
      try
      {
        return XsDateTime.fromDate(dateFormat.parse(text));
      }
      catch (ParseException e)
      {
        return null;
      }
    }
  }
  
  /** Implements XPath function 'cs:hash()' */
  public static class CsHash implements XPathFunction
  {
    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "hash", 1, 2) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      assureArgumentCount(this, 1, 2, args);
      String text = assureStringArgument(context, args[0]);
      String alg = null;
      if (args.length > 1)
      {
        alg = assureStringArgumentOrNull(context, args[1]);
      }
      if (alg == null)
      {
        alg = "MD5";
      }
      alg = alg.toUpperCase();
      
      try
      {
        InputStream input = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        MessageDigest digest = MessageDigest.getInstance(alg);
        byte[] buffer=new byte[4096];
        while( input.available() != 0 )
        {
          int len = input.read(buffer); // Blocks till at least one byte is read.
          digest.update(buffer,0,len);
        }
        return HexDump.toHex(digest.digest());
      }
      catch (Exception e)
      {
        throw new XPathException(e);
      }
    }
  }
  
  /** Implements XPath function 'cs:encode-base64()' */
  public static class CsEncodeBase64 implements XPathFunction
  {
    private static final String DEFAULT_ENCODING = "UTF-8";
    
    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "encode-base64", 1, 1) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      assureArgumentCount(this, 1, 1, args);
      String text = assureStringArgument(context, args[0]);
      try
      {
        return Base64.encode(text, DEFAULT_ENCODING);
      }
      catch (Exception e)
      {
        throw new XPathException(e);
      }
    }
  }
  
  /** Implements XPath function 'cs:decode-base64()' */
  public static class CsDecodeBase64 implements XPathFunction
  {
    private static final String DEFAULT_ENCODING = "UTF-8";
    
    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "decode-base64", 1, 1) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      assureArgumentCount(this, 1, 1, args);
      String text = assureStringArgument(context, args[0]);
      try
      {
        return Base64.decode(text, DEFAULT_ENCODING);
      }
      catch (Exception e)
      {
        throw new XPathException(e);
      }
    }
  }
  
  /** Implements XPath function 'cs:encode-base64-url()' */
  public static class CsEncodeBase64Url implements XPathFunction
  {
    private static final int STREAM_BLOCK_SIZE = 16384;
      
    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "encode-base64-url", 0, 2) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      assureArgumentCount(this, 0, 2, args);
      String url = assureStringArgumentOrNull(context, args.length == 0 ? context.value : args[0]);
      long maxlen = -1;
      if (args.length > 1)
      {
        Long maxlenArg = assureLongArgumentOrNull(context, args[1]);
        if (maxlenArg == null)
        {
          maxlen = -1;
        }
        else
        {
          maxlen = maxlenArg;
        }
      }
      
      InputStream in = null;
      ByteArrayOutputStream out = null;
      try
      {
        URL source = new URL(url);
        in = new BufferedInputStream(source.openStream());
        out = new ByteArrayOutputStream();
        byte[] buffer = new byte[STREAM_BLOCK_SIZE];
        int totalLen = 0;
        while(true)
        {
          int len = in.read(buffer, 0, STREAM_BLOCK_SIZE);
          if (len < 0)
          {
            break;
          }
          totalLen += len;
          if (maxlen > 0 && totalLen > maxlen)
          {
            return "";
          }
          out.write( buffer, 0, len );
        }
        out.close();
        byte[] bytes = out.toByteArray();
        byte[] b64 = Base64.encode(bytes);
        if (b64 == null || (maxlen > 0 && b64.length > maxlen))
        {
          return "";
        }
        out = new ByteArrayOutputStream(b64.length);
        out.write(b64);
        return out.toString();
      }
      catch (Exception e)
      {
        throw new XPathException(e);
      }
      finally
      {
        try
        {
          if (out != null)
          {
            out.close();
          }
          if (in != null)
          {
            in.close();
          }
        }
        catch (Exception e)
        {}
      }
    }
  }
  
  /** Implements XPath function 'cs:evaluate()' */
  public static class CsEvaluate implements XPathFunction
  {
    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "evaluate", 1, Integer.MAX_VALUE) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      assureArgumentCount(this, 1, Integer.MAX_VALUE, args);
      String text = assureStringArgument(context, args[0]);
      
      XPathParser parser = new XPathParser().setDeclaredVarsOnly(false);
      XPathExpr expr = parser.parse(text);
      XPathContext localContext = new XPathContext(context, context.value, context.getPosition);
      for (int i=1;i<args.length;i++)
      {
        localContext.setVariable("p" + i, args[i]);
      }
      return expr.evalImpl(localContext);
    }
  }
  
  /** Implements XPath function 'cs:current-time-millis()' */
  public static class CsCurrentTimeMillis implements XPathFunction
  {
    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "current-time-millis", 0, 0) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      return Long.valueOf(System.currentTimeMillis());
    }
  }
  
  /** Implements XPath function 'cs:nano-time()' */
  public static class CsNanoTime implements XPathFunction
  {
    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "nano-time", 0, 0) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      return Long.valueOf(System.nanoTime());
    }
  }
  
  /**
   * {@link XPathFunction} implementation for getting master data table records.
   * <p>
   * As getting the records from cached tables can be done more efficient than 
   * evaluating XPath through all the XML tree, this implementation provides a 
   * {@link XPathExpr.XPathGenerator} to get the master data records directly from 
   * cached tables i.e. to provide much faster and finer grained access to master data 
   * than evaluating the XML document tree.
   * <p>
   * The generator accesses the cached master data directly and picks up subsequent 
   * filtering conditions if any (see {@link CsMasterdataFunction.MasterdataGenerator}).
   */
  public static class CsMasterdataFunction implements XPathFunction, XPathExpr.XPathGeneratorFactory
  {
    private CachedTablesInterface cachedTableRecordsProvider;
    private ContextInformationInterface contextInformationProvider;
    
    /**
     * Indicates the localized version of cs:<strong>localized</strong>-master-data function.
     */
    protected boolean isLocalized;

    public CsMasterdataFunction(CachedTablesInterface cachedTableRecordsProvider, 
        ContextInformationInterface contextInformationProvider)
    {
      this.cachedTableRecordsProvider = cachedTableRecordsProvider;
      this.contextInformationProvider = contextInformationProvider;
    }

    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "master-data", 1, 2) };
    }

    /*
     * Not used here because master function is handled as generator and not by evaluation.
     * 
     * @see com.evtator.support.xml.xpath.XPathFunct.XPathFunction
     * #f(com.evtator.support.xml.xpath.XPathExpr, 
     *    com.evtator.support.xml.xpath.XPathContext, 
     *    java.lang.Object[])
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      return null;
    }

    /*
     * @see com.evtator.support.xml.xpath.XPathExpr.XPathGeneratorFactory
     * #getGenerator(com.evtator.support.xml.xpath.XPathExpr, java.lang.String, java.util.ArrayList)
     */
    @Override
    public XPathExpr.XPathGenerator getGenerator(XPathExpr parentExpr, String name, ArrayList<XPathExpr> args)
    {
      return new MasterdataGenerator(parentExpr, args, cachedTableRecordsProvider);
    }
    
    /**
     * Provides interface to the context information to get the current user id.<br>
     * See also {@link CachedTablesDomainFilter} to check the domain access.
     */
    public interface ContextInformationInterface
    {
      /**
       * Provides access to the current user id (Party id)
       * 
       * @return The current user id
       */
      int getCurrentUserId();
      
      /**
       * Provide {@link AbstractPersistenceManager} interface used for database access.
       * 
       * @param context {@link XPathContext} to get a {@link AbstractPersistenceManager} for.
       * 
       * @return {@link AbstractPersistenceManager} object for database access.
       */
      AbstractPersistenceManager getOrCreatePersistenceManager(XPathContext context);
    }

    /**
     * Specific handling: if the master-data function is the first function called (at the beginning), 
     * try to catch one/more "[@key = comparison_rightside_expr]" expressions. 
     * To do this; we first create the {@link MasterdataGenerator} and incorporate this expression(s).
     * <p>
     * Some examples: 
     * <ul>
     *   <li>cs:master-data('currency')[@key = 'EUR']</li>
     *   <li>cs:master-data('content_specification_status')[@sequence = '10']/@name/data(normalize-space())</li>
     * </ul>
     * 
     * The 'master-data' function is constructed dynamically depending of the provided parameters...
     */
    private final class MasterdataGenerator extends XPathExpr.XPathGenerator
    {
      private CachedTablesInterface cachedTableRecordsProvider;
      private List<String> keys = new ArrayList<>();
      private List<XPathExpr> valueExpressions = new ArrayList<>();

      /**
       * Constructor is called to create the {@link MasterdataGenerator} at the time 
       * also temporary parameters are available.
       * 
       * @param parentExpr
       * @param args
       * @param cachedTableRecordsFactory
       */
      public MasterdataGenerator(XPathExpr parentExpr, ArrayList<XPathExpr> args, 
          CachedTablesInterface cachedTableRecordsFactory)
      {
        super(null, XPathExpr.ExprType.GENERATOR, parentExpr, args);
        this.cachedTableRecordsProvider = cachedTableRecordsFactory;
      }

      /*
       * This is called from superclass eval()-resp. #incorporateNext()
       * 
       * @see com.evtator.support.xml.xpath.XPathExpr.XPathGenerator#evalImpl(com.evtator.support.xml.xpath.XPathContext)
       */
      @Override
      public Object evalImpl(XPathContext context)
      {
        if (isLocalized && !(cachedTableRecordsProvider instanceof CachedTablesInterface.LocalizedCachedTablesInterface))
        {
          throw new XPathException("'localized-master-data' function: evaluation is not supported on client side");
        }

        Object[] evaluatedArgs = new Object[args.size()];
        for (int i=0;i<args.size();i++)
        {
          evaluatedArgs[i] = args.get(i).evalImpl(context);
        }
        return call(evaluatedArgs, context);
      }
      
      /**
       * Handles 'cs:master-data' function dynamically depending of the provided parameters...
       * 
       * @param args
       * @param context
       * @return Master data record(s) of {@link Iterable} type
       */
      @SuppressWarnings("resource")
      public Object call(Object[] args, XPathContext context)
      {
        XPathFunctionKey key = CsMasterdataFunction.this.getKeys()[0];
        assureArgumentCount(this, key.minArgs, key.maxArgs, args);
        Locale locale = null;
        String tableName;
        if (isLocalized)
        {
          String languageCode = assureStringArgument(context, args[0]);
          locale = convertLanguageCodeToSupportedDBLocale(key, languageCode);
          tableName = assureStringArgument(context, args[1]);
        }
        else
        {
          tableName = assureStringArgument(context, args[0]);
        }

        // Check tableName format <tableName> only.
        if (tableName.indexOf('.') != -1)
        {
          throw new XPathException("'" + key.localPart + "' function: "
              + "Wrong table name format, need <tableName> only, it's no xml source key!");
        }

        DomainAccess[] domainAccesses = null;
        Iterable<DataObject> records;
        
        if (args.length == key.maxArgs) // domain
        {
          Object arg = args[key.maxArgs - 1];
          Iterable<?> iterable = null;
          List<String> domain1s;
          List<String> domain2s;
          int size;
          if (arg instanceof Iterable)
          {
            iterable = (Iterable<?>)arg;
            
            domain1s = new ArrayList<>();
            domain2s = new ArrayList<>();
            for (Object domainObject : iterable)
            {
              String domain = assureStringArgument(context, domainObject);
              if (domain1s.size() == domain2s.size())
              {
                domain1s.add(domain);
              }
              else
              {
                domain2s.add(domain);
              }
            }
            
            size = domain1s.size();
            if (size != domain2s.size())
            {
              throw new XPathException("'" + key.localPart + "' function: "
                  + "Odd number of domains: only pairs of domain1 and domain2 are allowed.");
            }

            if (size > 0)
            {
              domainAccesses = new DomainAccess[size];
              for (int index=0;index<size;index++)
              {
                domainAccesses[index] = new DomainAccess(domain1s.get(index), domain2s.get(index));
              }
            }
          }
          else
          {
            throw new XPathException("'" + key.localPart + "' function: "
                + "A list of alternating domains (domain and 2. domain) is expected as last argument.");
          }
        }

        SchemaDefinition.TableDefinition tableDef = QSchemaDef.SCHEMA_DEF.getTableDefinition(tableName);
        if (keys.isEmpty())
        {
          // Cached tables case: handle 'cs:master-data('tablename', domains)'
          // or 'cs:localized-master-data('lang', 'tablename', domains)'
          records = getCachedTableRecords(tableName, locale);
        }
        else
        {
          // Cached tables case: handle restricting filtering conditions.
          // e.g. 'cs:master-data('tablename')[@key = '...']
          // or 'cs:master-data('tablename', domains)[@key/@sequence = '...']
          // or 'cs:localized-master-data('lang', 'tablename', domains)[@key/@sequence = '...']
          List<Object> values = new ArrayList<>(keys.size());
          for (int i=0;i<keys.size(); i++)
          {
            XPathExpr expr = valueExpressions.get(i);
            Object value = expr.eval(context);
            if (value instanceof Iterable)
            {
              Iterator<Object> valueIter = IterableFj.flatten((Iterable)value).iterator();
              if (!valueIter.hasNext())
              {
                value = null;
              }
              else
              {
                value = valueIter.next();
                if (valueIter.hasNext())
                {
                  throw new XPathException("'" + key.localPart + "' function: Right hand side of "
                      + "predicate must evaluate to exactly one result");
                }
              }
            }
            SchemaDefinition.ColumnDefinition colDef = tableDef.getColumn(keys.get(i));
            if (colDef != null)
            {
              value = TypeConversion.toJavaType(colDef.getJavaType(), value);
            }
            values.add(value);
          }
          records = getCachedTableRecords(tableName, locale, keys, values);
        }

        // Cached tables case: handle restricting filtering conditions and domain access.
        if (domainAccesses != null)
        {
          CachedTablesDomainFilter cachedTablesDomainFilter = 
              new CachedTablesDomainFilter(tableName, cachedTableRecordsProvider, 
                  contextInformationProvider.getCurrentUserId(), domainAccesses);
          records = cachedTablesDomainFilter.filter(records);
        }
        
        IterableFj<AXml> resultXmlIterator = 
            IterableFj.map(records, new FunctionalJava.F<DataObject, AXml>()
            {
              @Override
              public AXml f(DataObject dto)
              {
                return dto.xml();
              }
            });
        return resultXmlIterator;
      }

      /*
       * Select some master data corresponding to localized-master-data('de','user',..)
       * returns Iterable { DataObject }
       */
      private Iterable<DataObject> getCachedTableRecords(String tableName, Locale locale)
      {
        if (isLocalized)
        {
          return ((CachedTablesInterface.LocalizedCachedTablesInterface)cachedTableRecordsProvider).getRecords(tableName, locale);
        }
        return cachedTableRecordsProvider.getRecords(tableName);
      }

      /*
       * Select some master data corresponding to localized-master-data('de','user',..)[@key=..]
       * returns Iterable { DataObject }
       */
      private Iterable<DataObject> getCachedTableRecords(String tableName, Locale locale, List<String> keys,
          List<Object> values)
      {
        if (isLocalized)
        {
          return ((CachedTablesInterface.LocalizedCachedTablesInterface)cachedTableRecordsProvider).getRecords(tableName, locale, keys, values);
        }
        return cachedTableRecordsProvider.getRecords(tableName, keys, values);
      }

      /**
       * Incorporates restricting filtering conditions. 
       * e.g. 'cs:master-data('tablename')[@key = ...]/...' 
       * or 'cs:master-data('tablename', domains)[@key/@sequence = ...]/...'
       * or cs:localized-master-data('lang', 'tablename', domains)[@key/@sequence = ...]/...'
       * 
       * <p>A combined expression is incorporated only if both of its parts are.
       * <p>Handles '=' comparisons on attributes.
       * 
       * @param expr
       * @return true when the expression is incorporated otherwise false
       */
      @Override
      public boolean incorporateNext(XPathExpr expr)
      {
        if (expr.getExprType() == XPathExpr.ExprType.AND)
        {
          // combined condition: both parts must be incorporated
          if (incorporateNext(expr.getArg1()))
          {
            return incorporateNext(expr.getArg2());
          }
        }
        else if (expr.getExprType() == XPathExpr.ExprType.GEN_COMP)
        {
          // general comparison
          XPathLexer.Token compareToken = ((XPathExpr.XPathExprGeneralComp)expr).getToken();
          XPathExpr firstExpr = expr.getArg1();
          XPathExpr secondExpr = expr.getArg2();
          // Handle left side: only attribute = ... supported here
          // e.g. [@key = 'EUR']
          if (firstExpr.getExprType() == XPathExpr.ExprType.NODE_TEST && compareToken == XPathLexer.Token.GC_EQUAL)
          {
            XPathExpr.XPathExprNodeTest nodeTest = (XPathExpr.XPathExprNodeTest)firstExpr;
            XPathAxis.Axis axis = nodeTest.getAxis();
            if (axis == XPathAxis.Axis.ATTRIBUTE)
            {
              String attributeName = nodeTest.getTokenValue().value;
              if (attributeName != null)
              {
                keys.add(attributeName);
                valueExpressions.add(secondExpr);
                return true;
              }
            }
          }
        }
        return false;
      }
    }
  }
  
  /**
   * See {@link CsMasterdataFunction}, handles 'cs:localized-master-data' function.
   */
  public static final class CsLocalizedMasterdataFunction extends CsMasterdataFunction
  {
    public CsLocalizedMasterdataFunction(CachedTablesInterface cachedTableRecordsProvider, 
        ContextInformationInterface contextInformationProvider)
    {
      super(cachedTableRecordsProvider, contextInformationProvider);
      isLocalized = true;
    }

    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "localized-master-data", 2, 3) };
    }
  }
  
  /**
   * {@link XPathFunction} implementation for getting list of "domain" and "domain2" values (as a list) 
   * for a given user id (party id).
   * <p>Result list contains in each pair first the set on domain and second the domain2.</p>
   */
  public static final class CsUserdomainsFunction implements XPathFunction
  {
    private PartyRoleRecordsProvider partyRoleRecordsProvider;

    public CsUserdomainsFunction(PartyRoleRecordsProvider partyRoleRecordsProvider)
    {
      this.partyRoleRecordsProvider = partyRoleRecordsProvider;
    }

    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "user-domains", 1, 1) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      assureArgumentCount(this, 1, args);
      int partyId = (int)Math.round(assureNumericArgument(context, args[0]).doubleValue());
      
      List<String> result = new ArrayList<>();
      for (DataObject dto : partyRoleRecordsProvider.getPartyIdFilteredRecords(partyId))
      {
        if (dto instanceof PartyRole)
        {
          PartyRole pr = (PartyRole)dto;
          result.add(pr.getDomain());
          result.add(pr.getDomain2());
        }
      }
      return result;
    }
    
    /**
     * Provides access to the PartyRole records of the current user (filtered by user Id)
     */
    public interface PartyRoleRecordsProvider
    {
      /**
       * Gets the {@link PartyRole} records for the given user/party Id.
       * 
       * @param partyId Party Id of the current user
       * 
       * @return {@link Iterable} over PartyRole records
       */
      public Iterable<DataObject> getPartyIdFilteredRecords(int partyId);
    }
  }

  /**
   * {@link XPathFunction} implementation for getting resource assets of an asset.
   * <p>
   * Execution is optimized by a generator, similar to that of {@link CsMasterdataFunction}
   */
  public static final class CsGetAssetResources implements XPathFunction, XPathExpr.XPathGeneratorFactory
  {
    private CachedTablesInterface cachedTableRecordsProvider;
    private CsMasterdataFunction.ContextInformationInterface contextInformationProvider;

    public CsGetAssetResources(CachedTablesInterface cachedTableRecordsProvider, 
        CsMasterdataFunction.ContextInformationInterface contextInformationProvider)
    {
      this.cachedTableRecordsProvider = cachedTableRecordsProvider;
      this.contextInformationProvider = contextInformationProvider;
    }

    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "get-asset-resources", 1, 2) };
    }

    /*
     * Not used here because getAssetResources function is handled as generator and not by evaluation.
     * 
     * @see com.evtator.support.xml.xpath.XPathFunct.XPathFunction
     * #f(com.evtator.support.xml.xpath.XPathExpr, 
     *    com.evtator.support.xml.xpath.XPathContext, 
     *    java.lang.Object[])
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      return null;
    }

    /*
     * @see com.evtator.support.xml.xpath.XPathExpr.XPathGeneratorFactory
     * #getGenerator(com.evtator.support.xml.xpath.XPathExpr, java.lang.String, java.util.ArrayList)
     */
    @Override
    public XPathExpr.XPathGenerator getGenerator(XPathExpr parentExpr, String name, ArrayList<XPathExpr> args)
    {
      return new ResourceAssetGenerator(parentExpr, args, cachedTableRecordsProvider);
    }
    
    /**
     * Specific handling: if the getAssetResources function is the first function called (at the beginning), 
     * try to catch one/more "[@attribute = value]" expressions. 
     * To do this; we first create the {@link ResourceAssetGenerator} and incorporate this expression(s).
     * <p>
     * Some examples: 
     * <ul>
     *   <li>cs:get-asset-resources(asset)[key = '3']</li>
     *   <li>cs:get-asset-resources(asset)[key = '3']/@var</li>
     *   <li>cs:get-asset-resources(asset)[@type ='jpg'][1]</li>
     * </ul>
     */
    private final class ResourceAssetGenerator extends XPathExpr.XPathGenerator
    {
      private final CachedTablesInterface cachedTableRecordsProvider;

      private final Map<String, Object> attrMap = new HashMap<>();

      public ResourceAssetGenerator(XPathExpr parentExpr, ArrayList<XPathExpr> args, 
          CachedTablesInterface cachedTableRecordsFactory)
      {
        super(null, XPathExpr.ExprType.GENERATOR, parentExpr, args);
        this.cachedTableRecordsProvider = cachedTableRecordsFactory;
      }

      /*
       * This is called from superclass eval()-resp. #incorporateNext()
       * 
       * @see com.evtator.support.xml.xpath.XPathExpr.XPathGenerator#evalImpl(com.evtator.support.xml.xpath.XPathContext)
       */
      @Override
      public Object evalImpl(XPathContext context)
      {
        Object[] evaluatedArgs = new Object[args.size()];
        for (int i=0;i<args.size();i++)
        {
          evaluatedArgs[i] = args.get(i).evalImpl(context);
        }
        return call(evaluatedArgs, context);
      }
      
      /**
       * Handles 'cs:get-asset-resources' function
       * 
       * @param args
       * @param context
       * @return result
       */
      public Object call(Object[] args, XPathContext context)
      {
        assureArgumentCount(this, 1, 2, args);
        Node sourceAssetNd = assureNodeArgumentOrNull(args[0]);
        Node targetAssetNd = null;
        if (args.length > 1)
        {
          targetAssetNd = assureNodeArgumentOrNull(args[1]);
        }
        
        AbstractPersistenceManager pm = contextInformationProvider.getOrCreatePersistenceManager(context);
        
        Asset sourceAsset = castToAsset(sourceAssetNd, pm);
        Asset targetAsset = castToAsset(targetAssetNd, pm);
        
        ResourceAsset.ResourceAssetFilter<ResourceAsset> filter = ResourceAsset.createFilter();
        filter.setSourceAsset(sourceAsset);
        filter.setTargetAsset(targetAsset);
        filter.setCheckDomainOnSourceAsset(true);
        List<String> attrNames = null;
        List<Object> attrValues = null;
        if (!attrMap.isEmpty())
        {
          attrNames = new ArrayList<>();
          attrValues = new ArrayList<>();
          for (Map.Entry<String, Object> entry : attrMap.entrySet())
          {
            if ("evtator:resource-usage".equals(entry.getKey()))
            {
              filter.setResourceUsage(TypeConversion.toString(entry.getValue()));
            }
            else if ("evtator:asset.type".equals(entry.getKey()))
            {
              filter.setType(TypeConversion.toString(entry.getValue()), false);
            }
            else if ("type".equals(entry.getKey()))
            {
              filter.setType(TypeConversion.toString(entry.getValue()), false);
            }
            else
            {
              String attrName = entry.getKey();
              if ("evtator:resource-key".equals(attrName))
              {
                attrName = "key";
              }
              attrNames.add(attrName);
              attrValues.add(entry.getValue());
            }
          }
        }
        Iterable<ResourceAsset> records = 
            IterableFj.cast(!IterableFj.exists(attrNames) ? 
                cachedTableRecordsProvider.getRecords("resource_asset") :
                  cachedTableRecordsProvider.getRecords("resource_asset", attrNames, attrValues));
        records = filter.filter(records);
        
        IterableFj<AXml> resultXmlIterator = 
            IterableFj.map(records, new FunctionalJava.F<ResourceAsset, AXml>()
            {
              @Override
              public AXml f(ResourceAsset dto)
              {
                return dto.xml();
              }
            });
        return resultXmlIterator;
      }

      /*
       * See {@link XPathExpr.XPathGenerator#incorporateNext(XPathExpr)}.  
       * Handles restricting filtering conditions. 
       * e.g. 'cs:get-asset-resources(...)[...][@type = 'value']/...' 
       * 
       * <p>A combined expression is incorporated only if both of its parts are.
       * <p>Handles '=' comparisons of attributes with constant values.
       * 
       * @param expr
       * @return true when the expression is incorporated otherwise false
       */
      @Override
      public boolean incorporateNext(XPathExpr expr)
      {
        if (expr.getExprType() == XPathExpr.ExprType.AND)
        {
          // combined condition: both parts must be incorporated
          if (incorporateNext(expr.getArg1()))
          {
            return incorporateNext(expr.getArg2());
          }
        }
        else if (expr.getExprType() == XPathExpr.ExprType.GEN_COMP)
        {
          // general comparison
          XPathLexer.Token compareToken = ((XPathExpr.XPathExprGeneralComp)expr).getToken();
          XPathExpr firstExpr = expr.getArg1();
          XPathExpr secondExpr = expr.getArg2();
          if (firstExpr.getExprType() == XPathExpr.ExprType.NODE_TEST && 
              secondExpr.getExprType() == XPathExpr.ExprType.VALUE &&
              compareToken == XPathLexer.Token.GC_EQUAL)
          {
            XPathExpr.XPathExprNodeTest nodeTest = (XPathExpr.XPathExprNodeTest)firstExpr;
            XPathAxis.Axis axis = nodeTest.getAxis();
            if (axis == XPathAxis.Axis.ATTRIBUTE)
            {
              String attributeName = nodeTest.getTokenValue().value;
              Object attributeValue = ((XPathExpr.XPathExprValue)secondExpr).eval(null);
              if (attributeName != null && attributeValue != null)
              {
                attrMap.put(attributeName, attributeValue);
                return true;
              }
            }
          }
        }
        return false;
      }

    }
    
  }
  

  /** Implements XPath function 'cs:get-icon-key()' */
  public static final class CsGetIconKey implements XPathFunction
  {
    private final ResourceInformationInterface resourceInformationProvider;

    public CsGetIconKey(ResourceInformationInterface resourceInformationProvider)
    {
      this.resourceInformationProvider = resourceInformationProvider;
    }

    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "get-icon-key", 1, 1) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      assureArgumentCount(this, 1, args);
      return resourceInformationProvider.getAssetIconKey(context, assureLongArgument(context, args[0]));
    }
    
    /**
     * Provides access to the icon resource of an asset
     */
    public interface ResourceInformationInterface
    {
      /**
       * Provide the icon resource key (URI) for the given asset Id
       * 
       * @param context from expression evaluation
       * @param assetId asset id
       * @return icon URI key
       */
      String getAssetIconKey(XPathContext context, long assetId);
    }
    
  }

  /** Implements XPath function 'cs:has-asset-permission()' */
  public static class CsHasAssetPermission implements XPathFunction
  {
    final PermissionServiceFactory permissionServiceFactory;
    final CsMasterdataFunction.ContextInformationInterface contextProvider;

    public CsHasAssetPermission(PermissionServiceFactory permissionServiceFactory, 
        CsMasterdataFunction.ContextInformationInterface contextProvider)
    {
      this.permissionServiceFactory = permissionServiceFactory;
      this.contextProvider = contextProvider;
    }

    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "has-asset-permission", 2, 2) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      assureArgumentCount(this, 2, args);
      List<Long> assetIds = new ArrayList<>();
      List<Asset> assets = new ArrayList<>();
      List<String> permissionKeys = new ArrayList<>();
      Iterable<Object> assetsOrIds = asIterable(args[0]);
      if (isElementNode(IterableFj.first(assetsOrIds)))
      {
        AbstractPersistenceManager pm = contextProvider.getOrCreatePersistenceManager(context);
        for (Object node : assetsOrIds)
        {
          Node assetNode = assureNodeArgumentOrNull(node);
          if (assetNode != null)
          {
            assets.add(castToAsset(assetNode, pm));
          }
        }
      }
      else
      {
        for (Object assetId : assetsOrIds)
        {
          assetIds.add(assureLongArgument(context, assetId));
        }
      }
      
      for (Object permissionKey : asIterable(args[1]))
      {
        permissionKeys.add(assureStringArgument(context, permissionKey));
      }
      
      PermissionServiceInterface permissionService = permissionServiceFactory.getOrCreatePermissionService(context);
      if (!assetIds.isEmpty())
      {
        return permissionService.checkPermissionsByAssetIds(PermissionCheckType.ANY, assetIds, permissionKeys);
      }
      else
      {
        return permissionService.checkPermissionsByLegacyAssets(PermissionCheckType.ANY, assets, permissionKeys);
      }
    }

    public interface PermissionServiceFactory
    {
      PermissionServiceInterface getOrCreatePermissionService(XPathContext context);
    }
  }


  /** Implements XPath function 'cs:has-command-permission()' */
  public static class CsHasCommandPermission implements XPathFunction
  {
    private static final int ARGUMENT_COUNT = 1;

    private CommandServiceFactory commandServiceFactory;

    public CsHasCommandPermission(CommandServiceFactory commandServiceFactory)
    {
      this.commandServiceFactory = commandServiceFactory;
    }

    @Override
    public XPathFunctionKey[] getKeys()
    {
      return new XPathFunctionKey[] { new XPathFunctionKey(CS_NAMESPACE, "has-command-permission", ARGUMENT_COUNT, ARGUMENT_COUNT) };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args)
    {
      assureArgumentCount(this, ARGUMENT_COUNT, args);
      String command = assureStringArgument(context, args[0]);
      return commandServiceFactory.getCommandService(context).canCreateCommand(command);
    }

    public interface CommandService
    {
      boolean canCreateCommand(String command);
    }

    public interface CommandServiceFactory
    {
      CommandService getCommandService(XPathContext context);
    }
  }

  private static boolean isElementNode(Object value)
  {
    if (isNodeArgument(value))
    {
      Node node = assureNodeArgument(value).getNodeImpl();
      if (node.getNodeType() == Node.DOCUMENT_NODE || node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE)
      {
        // look at the first child element
        node = getFirstChildElement(node);
      }
      return node != null && node.getNodeType() == Node.ELEMENT_NODE;
    }
    return false;
  }
  
  private static Node getFirstChildElement(Node node)
  {
    node = node.getFirstChild();
    while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
    {
      node = node.getNextSibling();
    }
    return node;
  }

  @SuppressWarnings("unchecked")
  private static Iterable<Object> asIterable(Object value)
  {
    if (value == null)
    {
      return Collections.emptySet();
    }
    else if (value instanceof Iterable)
    {
      return (Iterable<Object>)value;
    }
    return Collections.singleton(value);
  }

  private static Asset castToAsset(Node node, AbstractPersistenceManager pm)
  {
    if (node == null)
    {
      return null;
    }
    node = node.getNodeImpl();
    if (node instanceof AXml)
    {
      CXmlDataInterface dataNode = ((AXml)node).getDataInterface();
      if (dataNode instanceof Asset)
      {
        return (Asset)dataNode;
      }
    }
    AXml xml = node.cloneMutableDeep();
    if (xml.getNodeType() == Node.DOCUMENT_NODE || xml.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE)
    { // unwrap to the first child element
      xml = xml.getFirstChildElement();
    }
    if (!"asset".equals(xml.getNodeName()))
    {
      throw new XPathException("Asset node argument expected");
    }
    return (Asset)pm.mapRecursive(QSchemaDef.SCHEMA_DEF, xml);
  }

}
