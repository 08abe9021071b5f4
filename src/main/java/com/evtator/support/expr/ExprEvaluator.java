package com.evtator.support.expr;

import com.evtator.support.util.DateFormatUtil;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XsDateTime;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * This class provides functionality to parse and evaluate expressions with variable names, function calls and XML
 * expressions like $Item.@ItemNr or $ItemGroup.@Discount.
 *
 *<p>Expressions are strings of values, functions, unary and binary operators and operator expressions.
 * Operators are registered as functions under their symbol.</p>
 *
 *<p>The following operators are currently available:</p>
 *
 *<ul>
 *<li>logical operators: &amp;&amp;, and, ||, or, !!, not</li>
 *<li>comparison operators: &lt;, &lt;=, &lt;&gt;, !=, &gt;, &gt;=, ==, =</li>
 *<li>binary operators: +, -, *, /</li>
 *<li>unary operators: -</li>
 *</ul>
 *
 *<p>Expressions starting with ':' are handled as XPath expressions.</p>
 *
 *<p>The following standard functions are already pre-defined:</p>
 *
 *<ul>
 *<li>+, plus: add arguments. If the first argument is a String (or not a number) then the args are concatenated as strings.</li>
 *<li>-: subtract arg2 from arg1, or negate a single arg</li>
 *<li>*: multiply two args</li>
 *<li>/: divide args (if both types are Integer then integer division)</li>
 *
 *<li>&lt;, &lt;=, &gt;, &gt;=: compare two args, the first one must be Comparable</li>
 *<li>==, =, &lt;&gt;, !=: lax equality check (falls back to string comparison if one of the args is a String)</li>
 *<li>&amp;&amp;, and, ||, or, !!, not: logical operations</li>
 *<li>contains: test case-insensitively whether string1 contains string2</li>
 *
 *<li>xml: return the value for an XML path expression. The first arg contains the source (a slot name, an AXml or
 * an AXml array), the second the XML expression, and the third (optional) arg contains the default value to return
 * if the path expression is not matched by the source XML. If the optional 4th and 5th arguments are supplied then
 * they are used to further lookup a matching element in the source Xml.</li>
 *<li>xmlInteger: equivalent to 'xml' but cast result to an integer value</li>
 *<li>xmlLong: equivalent to 'xml' but cast result to a long value</li>
 *<li>xmlBoolean: equivalent to 'xml' but cast result to a boolean value</li>
 *<li>xmlDouble: equivalent to 'xml' but cast result to a double value</li>
 *<li>xmlName: get (first matching) element node's name; signature: (sourceSlot, xmlPath[, defaultValue])</li>
 *<li>multivalue: ignore multivalue fault: second arg will be evaluated if first arg throws multivalue fault</li>
 *<li>countXmls: number of xmls in a slot</li>
 *<li>countElements: number of elements in a slot matching optional key/value pairs</li>
 *<li>lookup: search an element in a slot and return it; signature: lookup(sourceKey, key, valueKey [, key, valueKey ...]),
 *   sourceKey: xml element that must be searched in slot (prefix '$'), key: attribute of sourceKey that must be matched,
 *   valueKey: value that must match (or a slot reference starting with '$' or '@')</li>
 *<li>foreach: foreach(arrayArg, expr [, joinStr [, matchExpr]]): traverse elements and apply 'expr'. Values are joined by 'joinStr' (optional, default '')</li>
 *<li>format: format a Date or Number
 *   Syntax: format(value [,pattern]).
 *   in case of a Date: If 'pattern' is omitted then the short date and time format of the locale is used, if it is
 *   'default' then the XML date time format is used. Otherwise pattern must conform to the java.text.SimpleDateFormat syntax.
 *   in case of a Number: if the 'pattern' is omitted then the return format is inferred from current locale settings.
 *   Otherwise the pattern must be conform to java.text.DecimalFormat (zero is formatted as empty string).
 *</li>
 *<li>if, case: conditional evaluation</li>
 *<li>dflt: return second arg if first arg evaluates to null</li>
 *<li>xmlEscape: escape entities in an XML attribute value</li>
 *<li>htmlEscape: escape entities in an HTML attribute value</li>
 *<li>urlEncode: encode non allowed characters for URLs; signature: urlEncode(path[, encoding])</li>
 *<li>toFilename: make a string path-safe for filenames</li>
 *<li>toDate, date: convert a string to a Date. Optional 2nd arg specified the format of the date string.</li>
 *<li>bool, int, long, double: try to convert to boolean, int, long, double. Format: bool|int|long|double(valueToConvert [,defaultValue])</li>
 *
 *<li>try: catch exceptions: execute expr arg, and return null if an Exception is thrown.</li>
 *<li>xmlExists: return whether the argument is an XML value without null elements</li>
 *<li>apply: given a 'function' (usually passed as argument to another function) apply it to arguments</li>
 *<li>sort(Collection): sort the argument</li>
 *<li>sort(Collection, Function): sort the argument using the comparator function</li>
 *<li>sortXml(Collection, key): sort XML elements by the value of the key</li>
 *<li>join: join a list of elements: arg1=collection, arg2=string for join</li>
 *<li>reverse: return reversed list of argument list</li>
 *<li>substring: signatures: substring(arg:string, start:int); substring(arg:string, start:int, end:int)</li>
 *<li>replace: replace regex: signature: replace(source, regExpr, target)</li>
 *</ul>
 *
 *<p>Functions can be defined in 2 ways:</p>
 *
 *<ol>
 *<li><tt>putFunction('funcname', function)</tt>: a Function that is called with the evaluated values of the
 *   function args array as only argument. Use 'ExprEvaluatorUtil.matchArgs()' to convert the args array to
 *   pre-defined arg classes.</li>
 *<li><tt>putFunction('funcname', new LazyFunction())</tt>: here the LazyFunction's call methods gets expression
 *   objects in the function's argument array. It can selectively evaluate args.</li>
 *</ol>
 *
 *<p>User-defined functions can also be defined by XML with {@link #defFunctions(AXml)}, e.g.</p>
 *
 *<pre>
 *   &lt;functions&gt;
 *      &lt;function name="sell" parameters="x,y"&gt;x*y&lt;/function&gt;
 *   &lt;/functions&gt;
 *</pre>
 */
public class ExprEvaluator {

   public static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ExprEvaluator.class.getName());

   /**
    * Marker used when the xml objects of a slot disagree. evalExpr and evalExprEx return it for a
    * MultiValueException, and getKeyValuePairs detects it by reference, so this exact instance
    * must be returned.
    */
   public static final String MULTIVALUE = "+++ multiple values +++";

   /** Holds associations from function names to Function objects. */
   protected Map<String, Function> functionStore = new java.util.HashMap<String, Function>();

   /**
    * Maps slot names to AXml objects. This dictionary is used to specify identifiers for XML objects that are
    * referenced and used by the parsed expression (e.g. "$price", "$unionAgreedTo" etc.).
    */
   protected Map<String, AXml[]> xmlDictionary = new java.util.HashMap<String, AXml[]>();

   /** Maps variable names to variable values. */
   protected final Map<String, Object> refValueMap = new java.util.HashMap<String, Object>();

   /** Optional locale for formatting numbers & dates */
   protected Locale localeOpt;

   /**
    * True only while the argument of a 'try' is being evaluated; insideTry() reports it.
    */
   private boolean insideTry = false;

   // Shared instance used by NotEqu
   private static final Function    equEqu = new EquEqu();
   /**
    * Static and read only by the constructor. Functions added later reach only evaluators
    * constructed afterwards.
    */
   private static final Map<String, Class<? extends CustomFunction>> globalFunctionMap = new java.util.HashMap<>();
   private static ExprEvaluator defaultEvaluator;

   public static void addGlobalFunction(String name, Class<? extends CustomFunction> f) {
      globalFunctionMap.put(name, f);
   }

   /** Constructor. */
   public ExprEvaluator() {
      // Built-ins are registered first, so a global function of the same name replaces the
      // built-in in this evaluator. Aliases such as '==' and '=' get separate instances.
      putFunction("+", new Plus());
      putFunction("plus", new Plus());
      putFunction("-", new Minus());
      putFunction("*", new Times());
      putFunction("/", new Div());
      putFunction("<", new LessThan());
      putFunction("<=", new LessEqual());
      putFunction(">", new GreaterThan());
      putFunction(">=", new GreaterEqual());
      putFunction("==", new EquEqu());
      putFunction("=", new EquEqu());
      putFunction("<>", new NotEqu());
      putFunction("!=", new NotEqu());
      putFunction("contains", new Contains());
      putFunction("&&", new And());
      putFunction("and", new And());
      putFunction("||", new Or());
      putFunction("or", new Or());
      putFunction("!!", new Not());
      putFunction("not", new Not());
      putFunction("xml", new Xml());
      putFunction("xmlBoolean", new XmlBoolean());
      putFunction("xmlInteger", new XmlInteger());
      putFunction("xmlLong", new XmlLong());
      putFunction("xmlDouble", new XmlDouble());
      putFunction("xmlName", new XmlName());
      putFunction("multivalue", new Multivalue());
      putFunction("countXmls", new CountXmls());
      putFunction("countElements", new CountElements());
      putFunction("lookup", new Lookup());
      putFunction("foreach", new Foreach());
      putFunction("format", new Format());
      putFunction("if", new If());
      putFunction("case", new Case());
      putFunction("dflt", new Dflt());
      putFunction("xmlEscape", new XmlEscape());
      putFunction("htmlEscape", new HtmlEscape());
      putFunction("urlEncode", new UrlEncode());
      putFunction("toFilename", new ToFilename());
      putFunction("toDate", new ToDate());
      putFunction("date", new ToDate());
      putFunction("bool", new ToBool());
      putFunction("int", new ToInt());
      putFunction("long", new ToLong());
      putFunction("double", new ToDouble());
      putFunction("try", new Try());
      putFunction("xmlExists", new XmlExists());
      putFunction("apply", new Apply());
      putFunction("sort", new Sort());
      putFunction("sortXml", new SortXML());
      putFunction("join", new Join());
      putFunction("reverse", new Reverse());
      putFunction("substring", new Substring());
      putFunction("replace", new Replace());
      // Add custom global functions
      for (java.util.Map.Entry<String, Class<? extends CustomFunction>> entry : globalFunctionMap.entrySet()) {
         // Each evaluator creates its own instance, which needs an accessible no-argument
         // constructor. A failure is logged and that function is left out.
         try {
            CustomFunction fct = entry.getValue().newInstance();
            fct.setEvaluatorContext(this);
            putFunction(entry.getKey(), fct);
         } catch (Exception e) {
            logger.log(Level.WARNING, "Error instantiating global function: " + entry.getKey(), e);
         }
      }
   }

   /**
    * Created on the first call and then shared. Slots, variables and functions set on it are seen
    * by every caller of this method.
    */
   public static ExprEvaluator defaultEvaluator() {
      if (defaultEvaluator == null) {
         defaultEvaluator = new ExprEvaluator();
      }
      return defaultEvaluator;
   }

   /** Clears the variable map and slot dictionary. */
   public void clear() {
      // Registered functions and the locale are kept.
      xmlDictionary.clear();
      refValueMap.clear();
   }

   /** Clears the variable map. */
   public void clearVariables() {
      refValueMap.clear();
   }

   /**
    * Registers a function under the given name for this evaluator.
    */
   public void putFunction(String name, Function function) {
      functionStore.put(name, function);
   }

   /** Gets a pluggable function. */
   public Function getFunction(String name) {
      return functionStore.get(name);
   }

   /**
    * Define functions (from XML definition).
    * @param functionsXml
    */
   public void defFunctions(AXml functionsXml) {
      AXml nextFct = functionsXml.find("function");
      while (nextFct != null) {
         AXml fct = nextFct;
         // The next element is fetched before the checks, so 'continue' still advances.
         nextFct = fct.findNext("function");
         String name = fct.get("@name");
         String parametersStr = fct.get("@parameters", "");
         String bodyStr = fct.getTextValue();
         if (name == null) {
            logger.warning("defFunctions: ignoring function with missing name");
            continue;
         }
         // A missing parameters attribute yields a single empty name.
         String[] parameters = parametersStr.split(",");
         for (int i = 0; i < parameters.length; i++) {
            parameters[i] = parameters[i].trim();
         }
         Expr body = null;
         try {
            // The parameter names are declared to the reference checker, so their use in the body
            // is not reported as undefined.
            body = parseExpr(bodyStr, parameters);
         } catch (Exception e) {
            logger.log(Level.FINE, "Parse error", e);
            logger.warning("Error when parsing body of function '" + name + "' (" + e + ")");
            continue;
         }
         logger.info("defFunctions: add function " + name + java.util.Arrays.asList(parameters));
         FunctionDef fd = new FunctionDef(this, name, parameters, body);
         // Replaces any earlier definition or built-in of the same name.
         putFunction(name, fd);
      }
   }

   /** Tries to get the XML object(s) for a given name. */
   public AXml[] getXmls(String slotName) {
      return xmlDictionary.get(slotName);
   }

   public Iterable<String> getSlotNames() {
      return xmlDictionary.keySet();
   }

   /**
    * Parses a String and returns an expression object; throws an exception if not parsable.
    * @param expr  the expression as a String.
    */
   public static Expr parseExpr(String expr) throws Exception {
      return parseExpr(expr, (String[]) null);
   }

   private static Expr parseExpr(String expr, String[] definedIdents) throws Exception {
      // A leading ':' selects XPath, and the stored text keeps the ':'.
      if (expr.startsWith(":")) {
         XPathAdapterExpr result = new XPathAdapterExpr();
         result.parse(expr.substring(1));
         result.setText(expr);
         return result;
      }
      Expr result = null;
      Parser parser = new Parser(expr, new DefaultExprFactory());
      java_cup.runtime.Symbol s;
      s = parser.parse();
      result = (Expr) s.value;
      // Undefined references are only logged, and the expression is still returned. Syntax errors
      // propagate from parser.parse().
      try {
         ReferencesDefinedChecker refChecker = new ReferencesDefinedChecker();
         // add local variables of function definition
         if (definedIdents != null) {
            for (int i = 0; i < definedIdents.length; i++) {
               refChecker.addIdent(definedIdents[i]);
            }
         }
         result.apply(refChecker);
      } catch (ReferencesDefinedChecker.RefNotDefinedException e) {
         logger.warning("Semantic error in expression " + expr + ": " + e.getMessage());
         logger.log(Level.FINE, "Semantic error while analyzing expression", e);
      }
      result.setText(expr);
      return result;
   }

   /**
    * Parses a String and returns an expression object or null if not parsable.
    * @param expr  the expression as a String.
    */
   public static Expr parseExpr(String expr, String[] definedIdents, ExprParseErrorHandler errorHandler) {
      // A syntax error gives null after notifying errorHandler. Undefined references are reported
      // too, but the parsed expression is still returned.
      Expr result = null;
      try {
         if (expr.startsWith(":")) {
            XPathAdapterExpr adapter = new XPathAdapterExpr();
            adapter.parse(expr.substring(1));
            adapter.setText(expr);
            return adapter;
         }
         Parser parser = new Parser(expr, new DefaultExprFactory());
         java_cup.runtime.Symbol s;
         s = parser.parse();
         result = (Expr) s.value;
      } catch (Exception e) {
         logger.warning("Cannot parse expression " + expr + ", " + e.getMessage());
         logger.log(Level.FINE, "Exception while parsing expression", e);
         if (errorHandler != null) {
            errorHandler.handleExprParseError(expr, e);
         }
         return null;
      }
      try {
         ReferencesDefinedChecker refChecker = new ReferencesDefinedChecker();
         // add local variables of function definition
         if (definedIdents != null) {
            for (int i = 0; i < definedIdents.length; i++) {
               refChecker.addIdent(definedIdents[i]);
            }
         }
         result.apply(refChecker);
      } catch (ReferencesDefinedChecker.RefNotDefinedException e) {
         logger.warning("Semantic error in expression " + expr + ": " + e.getMessage());
         logger.log(Level.FINE, "Semantic error while analyzing expression", e);
         if (errorHandler != null) {
            errorHandler.handleExprParseError(expr, e);
         }
      }
      result.setText(expr);
      return result;
   }

   /**
    * Parses a String and returns an expression object or null if not parsable.
    * @param expr  the expression as a String.
    */
   public static Expr parseExpr(String expr, ExprParseErrorHandler errorHandler) {
      return parseExpr(expr, null, errorHandler);
   }

   /**
    * Can be called before evaluating expressions, default method does nothing.
    */
   protected void prepareEvaluation() {
      // nothing
   }

   /**
    * Can be called after evaluating expressions (e.g. to cleanup), default method does nothing.
    */
   protected void evaluationFinished() {
      // nothing
   }

   /**
    * Evaluates the expression and returns a result object.
    * @param expr
    */
   public Object evalExpr(Expr expr) {
      // The hooks always run as a pair. A failure and a genuine null result both return null, and
      // a multivalue fault returns MULTIVALUE.
      try {
         prepareEvaluation();
         return expr.eval(this);
      } catch (EvaluationError e) {
         e.log(logger, expr);
         return null;
      } catch (MultiValueException e) {
         logger.info("Multivalue encountered");
         return MULTIVALUE;
      } catch (Exception e) {
         String exprText = expr.getText() != null ? " '" + expr.getText() + "'" : "";
         logger.warning("Error while evaluating expression " + exprText + ": " + e);
         return null;
      } finally {
         evaluationFinished();
      }
   }

   /**
    * Evaluates the expression and returns a result object. In case of an exception, this exception is propagated to the
    * caller.
    * @param expr
    */
   public Object evalExprEx(Expr expr) {
      // Only the multivalue fault is converted. Other exceptions reach the caller after
      // evaluationFinished has run.
      try {
         prepareEvaluation();
         return expr.eval(this);
      } catch (MultiValueException e) {
         return MULTIVALUE;
      } finally {
         evaluationFinished();
      }
   }

   /**
    * Adds an XML document to the dictionary.
    * @param sourceKey
    * @param xml
    */
   public void putXml(String sourceKey, AXml xml) {
      // Replaces any earlier content of the slot with a one-element array.
      xmlDictionary.put(sourceKey, new AXml[]{xml});
   }

   /**
    * Adds an XML document array to the dictionary.
    * @param sourceKey
    * @param xmls
    */
   public void putXmls(String sourceKey, AXml[] xmls) {
      xmlDictionary.put(sourceKey, xmls);
   }

   /**
    * Adds all XML document arrays to the dictionary.
    * @param slots
    */
   public void putAll(java.util.Map<String, AXml[]> slots) {
      xmlDictionary.putAll(slots);
   }

   /**
    * Removes an XML document from the document dictionary.
    * @param sourceKey
    */
   public void removeXml(String sourceKey) {
      xmlDictionary.remove(sourceKey);
   }

   /**
    * Looks up a variable value.
    * @param ref
    */
   public Object getValue(String ref) {
      return refValueMap.get(ref);
   }

   /**
    * Sets a variable value.
    * @param ref
    * @param value
    */
   public void setValue(String ref, Object value) {
      // A null value removes the entry, so getValue cannot tell unset from null. setAllVariables
      // stores entries exactly as given.
      if (value == null) {
         refValueMap.remove(ref);
      } else {
         refValueMap.put(ref, value);
      }
   }

   /**
    * Sets all variables in the 'variables' map
    * @param variables variable names mapped to values
    */
   public void setAllVariables(Map<String, Object> variables) {
      refValueMap.putAll(variables);
   }

   /**
    * Plus function: returns the sum of numeric args or the concatenated string if the first arg is a string
    * (or not a number).
    */
   private static class Plus implements Function {

      /**
       * Folds left to right, so types are decided pair by pair: 1 + 2 + "a" gives "3a", while "a"
       * + 1 + 2 gives "a12". A single list argument is folded over its elements. An empty list
       * gives null, and a single non-list argument is returned unchanged.
       */
      public Object call(Object[] args) {
         if (args.length == 0) {
            throw new RuntimeException("At least 1 argument required");
         }

         // determine iterator to traverse all values if a single list argument is given
         boolean argIsList = args.length == 1 && args[0] instanceof Iterable;
         Iterator<?> iter = argIsList ? ((Iterable) args[0]).iterator() : Arrays.asList(args).iterator();

         if (!iter.hasNext()) {
            // empty list
            return null;
         }
         Object result = iter.next();
         while (iter.hasNext()) {
            result = call2(result, iter.next());
         }
         return result;
      }

      // add 2 operands
      Object call2(Object arg0, Object arg1) {
         // The order matters. arg0 is replaced using the original arg1, then arg1 using the
         // replaced arg0. null + 5 gives 5, "x" + null gives "x", and null + null stays null.
         arg0 = replaceNullForBinaryOps(arg0, arg1);
         arg1 = replaceNullForBinaryOps(arg1, arg0);
         if (arg0 instanceof String) {
            return (String) arg0 + arg1;
         } else if (arg0 instanceof Integer && arg1 instanceof Integer) {
            return new Integer(((Integer) arg0).intValue() + ((Integer) arg1).intValue());
         } else if (((arg0 instanceof Integer) || (arg0 instanceof Long)) && ((arg1 instanceof Integer) || (arg1 instanceof Long))) {
            return new Long(((Number) arg0).longValue() + ((Number) arg1).longValue());
         } else if (arg0 instanceof Number && arg1 instanceof Number) {
            return new Double(((Number) arg0).doubleValue() + ((Number) arg1).doubleValue());
         } else if (arg0 == null && arg1 == null) {
            return null;
         } else if (arg0 != null) {
            return arg0.toString() + arg1;
         } else {
            throw new RuntimeException("Illegal arguments for '+': " + signatureToStr(new Object[] {arg0, arg1}));
         }
      }
   }

   /**
    * Minus function: returns the negated single arg or the difference of two number args.
    */
   private static class Minus implements Function {

      /**
       * One argument is negated as Integer, Long or otherwise Double. Any other count requires
       * exactly two Numbers, and the result follows the same promotion as '+': 7 - 2.5 gives 4.5.
       */
      public Object call(Object[] args) {
         if (args.length == 1) {
            // unary minus
            if (args[0] instanceof Integer) {
               return new Integer(-((Integer) args[0]).intValue());
            } else if (args[0] instanceof Long) {
               return new Long(-((Long) args[0]).longValue());
            } else if (args[0] instanceof Number) {
               return new Double(-((Number) args[0]).doubleValue());
            } else {
               throw new RuntimeException("Unary minus: requires number argument");
            }
         }

         checkNumberArgs(args);
         if (args[0] instanceof Integer && args[1] instanceof Integer) {
            return ((Integer) args[0]).intValue() - ((Integer) args[1]).intValue();
         } else if (((args[0] instanceof Integer) || (args[0] instanceof Long)) && ((args[1] instanceof Integer) || (args[1] instanceof Long))) {
            return ((Number) args[0]).longValue() - ((Number) args[1]).longValue();
         } else {
            return new Double(((Number) args[0]).doubleValue() - ((Number) args[1]).doubleValue());
         }
      }
   }

   private static class Times implements Function {

      public Object call(Object[] args) {
         checkNumberArgs(args);
         if (args[0] instanceof Integer && args[1] instanceof Integer) {
            return new Integer(((Integer) args[0]).intValue() * ((Integer) args[1]).intValue());
         } else if (((args[0] instanceof Integer) || (args[0] instanceof Long)) && ((args[1] instanceof Integer) || (args[1] instanceof Long))) {
            return new Long(((Number) args[0]).longValue() * ((Number) args[1]).longValue());
         } else {
            return new Double(((Number) args[0]).doubleValue() * ((Number) args[1]).doubleValue());
         }
      }
   }

   private static class Div implements Function {

      public Object call(Object[] args) {
         checkNumberArgs(args);
         // Integer and Long operands use integer division, so 7 / 2 gives 3 and an integer zero
         // divisor throws ArithmeticException. With any other Number, 7 / 2.0 gives 3.5 and a zero
         // divisor gives Infinity or NaN.
         if (args[0] instanceof Integer && args[1] instanceof Integer) {
            return new Integer(((Integer) args[0]).intValue() / ((Integer) args[1]).intValue());
         } else if (((args[0] instanceof Integer) || (args[0] instanceof Long)) && ((args[1] instanceof Integer) || (args[1] instanceof Long))) {
            return new Long(((Number) args[0]).longValue() / ((Number) args[1]).longValue());
         } else {
            return new Double(((Number) args[0]).doubleValue() / ((Number) args[1]).doubleValue());
         }
      }
   }

   /**
    * Requires exactly two non-null Number arguments. Anything else throws, listing the argument
    * types.
    */
   private static void checkNumberArgs(Object[] args) {
      if (args.length == 2 && (args[0] instanceof Number) && (args[1] instanceof Number)) {
         return;
      }
      throw new RuntimeException("2 arguments of type Number required" + "(given: " + signatureToStr(args) + ")");
   }

   /**
    * Lists the argument class names for error messages, writing "void" for null.
    */
   private static String signatureToStr(Object[] args) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < args.length; i++) {
         if (i != 0) {
            sb.append(", ");
         }
         if (args[i] == null) {
            sb.append("void");
         } else {
            sb.append(args[i].getClass().getName());
         }
      }
      return sb.toString();
   }

   @SuppressWarnings({"unchecked", "rawtypes"})
   private static Comparable<Object> toComparable(Object arg) {
      return (Comparable) arg;
   }

   private static class LessThan implements Function {

      public Object call(Object[] args) {
         checkComparableArgs(args);
         return (toComparable(args[0]).compareTo(args[1]) < 0) ? true : false;
      }
   }

   private static class GreaterThan implements Function {

      public Object call(Object[] args) {
         checkComparableArgs(args);
         return (toComparable(args[0]).compareTo(args[1]) > 0) ? true : false;
      }
   }

   private static class LessEqual implements Function {

      public Object call(Object[] args) {
         checkComparableArgs(args);
         return (toComparable(args[0]).compareTo(args[1]) <= 0) ? true : false;
      }
   }

   private static class GreaterEqual implements Function {

      public Object call(Object[] args) {
         checkComparableArgs(args);
         return (toComparable(args[0]).compareTo(args[1]) >= 0) ? true : false;
      }
   }

   private static class EquEqu implements Function {

      public Object call(Object[] args) {
         return laxEquals(args[0], args[1]);
      }
   }

   /**
    * Negates the shared EquEqu, so '!=' and '<>' are always the exact opposite of the lax '=='.
    */
   private static class NotEqu implements Function {

      public Object call(Object[] args) {
         return !(Boolean) equEqu.call(args);
      }
   }

   private static class Contains implements Function {

      public Object call(Object[] args) {
         Class<?>[] paramClasses = new Class[] {String.class, String.class};
         if (ExprEvaluatorUtil.matchArgs(ExprEvaluatorUtil.CONVERT_ALL, args, paramClasses)) {
            String s1 = (String) args[0];
            String s2 = (String) args[1];
            // Both sides are lower-cased with the default locale after matchArgs has matched them
            // to String.
            return s1.toLowerCase().contains(s2.toLowerCase());
         } else {
            throw new ExprEvaluatorUtil.IllegalArgsException("contains", args, paramClasses);
         }
      }
   }

   private static void checkComparableArgs(Object[] args) {
      // Only the first argument is checked for Comparable. The second is left to compareTo of the
      // first.
      if (args.length == 2 && args[0] instanceof Comparable) {
         // Mutates the caller's array. Unless both are Integer, every non-Double Number is
         // replaced by a Double so that mixed types compare: 3 < 4L becomes 3.0 < 4.0.
         // Integer.compareTo would throw ClassCastException for a Long.
         if (args[0] instanceof Integer && args[1] instanceof Integer) {
            return;
         }
         if ((args[0] instanceof Number) && !(args[0] instanceof Double)) {
            args[0] = new Double(((Number) args[0]).doubleValue());
         }
         if ((args[1] instanceof Number) && !(args[1] instanceof Double)) {
            args[1] = new Double(((Number) args[1]).doubleValue());
         }
         return;
      }
      throw new RuntimeException("2 arguments of comparable types required " + "(given: " + signatureToStr(args) + ")");
   }

   private class And extends LazyFunction {

      @Override
      public Object call(Expr[] args) {
         // Lazy: arguments are evaluated left to right, and evaluation stops at the first one that
         // does not convert to TRUE. Null or unconvertible values count as false, and no arguments
         // give true.
         if (args.length == 0) {
            return true;
         }

         Object arg = args[0].eval(ExprEvaluator.this);

         // A single list result supplies the operands itself, so an empty list gives true.
         if (args.length == 1 && (arg instanceof Iterable)) {
            // Special: ((node-list result of xpath-expression, e.g. :deliveryCountry.name = 'France'))
            // ==> expand list tuple for "&&"
            Iterator<?> iter = ((Iterable) arg).iterator();
            while (iter.hasNext()) {
               Boolean next = TypeConversion.toBoolean(iter.next());
               if (!Boolean.TRUE.equals(next)) {
                  return false;
               }
            }
            return true;
         }

         if (!Boolean.TRUE.equals(TypeConversion.toBoolean(arg))) {
            return false;
         }
         for (int ii = 1; ii < args.length; ii++) {
            if (!Boolean.TRUE.equals(TypeConversion.toBoolean(args[ii]
               .eval(ExprEvaluator.this)))) {
               return false;
            }
         }
         return true;

      }
   }

   private class Or extends LazyFunction {

      @Override
      public Object call(Expr[] args) {
         // Lazy: evaluation stops at the first argument converting to TRUE. No arguments, or a
         // single empty list, give false.
         if (args.length == 0) {
            return false;
         }

         Object arg = args[0].eval(ExprEvaluator.this);

         if (args.length == 1 && (arg instanceof Iterable)) {
            // Special: ((node-list result of xpath-expression, e.g. :deliveryCountry.name = 'France'))
            // ==> expand list tuple for "or"
            Iterator<?> iter = ((Iterable) arg).iterator();
            while (iter.hasNext()) {
               Object next = TypeConversion.toBoolean(iter.next());
               if (Boolean.TRUE.equals(next)) {
                  return true;
               }
            }
            return false;
         }

         if (Boolean.TRUE.equals(TypeConversion.toBoolean(arg))) {
            return true;
         }

         for (int ii = 1; ii < args.length; ii++) {
            if (Boolean.TRUE.equals(TypeConversion.toBoolean(args[ii]
               .eval(ExprEvaluator.this)))) {
               return true;
            }
         }
         return false;
      }
   }

   private static class Not implements Function {

      public Object call(Object[] args) {
         if (args.length == 1) {
            Boolean arg = TypeConversion.toBoolean(args[0]);
            // A null or unconvertible argument is treated as false, so not(null) gives true.
            if (arg == null) {
               arg = Boolean.FALSE;
            }
            return !arg;
         }
         throw new RuntimeException("1 argument required, " + "given: " + signatureToStr(args));
      }
   }

   /**
    * Gets an Xml-element's value by xml path and optional default value:<p>
    *          {@code xml(<sourceKey>, <sourcePath> [, <defaultValue> [, <matchXPath>, <matchValue>]])}
    * <ul>
    * <li>sourceKey: slot name for {@code xmlDictionary}, an AXml or an AXml array (arg #1)</li>
    * <li>sourcePath: which Xml element is searched? (arg #2)</li>
    * <li>defaultValue: optional default value (arg #3)</li>
    * <li>matchXPath: an XML path expression used to find a matching element in the source (arg #4)</li>
    * <li>matchValue: the value the matching element must have (arg #5, the lookup is skipped if it is null)</li>
    * </ul>
    * Note: if the sourceKey maps to multiple AXml objects then all of them must match for the given xmlPath
    * otherwise a multivalue fault is raised (cf. 'multivalue' function)
    */
   private class Xml implements Function {

      public Object call(Object[] args) {
         return xmlFunctionImpl(args);
      }
   }

   private class XmlBoolean implements Function {

      public Object call(Object[] args) {
         Object value = xmlFunctionImpl(args);
         if (value instanceof Boolean) {
            return value;
         } else if (value instanceof String) {
            // Boolean.valueOf yields true only for "true" in any letter case. Every other string
            // gives false.
            return Boolean.valueOf(((String) value).trim());
         } else if (value == null) {
            throw new RuntimeException("Cannot convert null to boolean");
         } else {
            throw new RuntimeException("Cannot convert from type to boolean: "
               + value.getClass().getName());
         }
      }
   }

   private class XmlInteger implements Function {

      public Object call(Object[] args) {
         Object value = xmlFunctionImpl(args);
         // Numbers are truncated by intValue(), so 3.9 gives 3, whereas int() rounds. An
         // unparsable string gives null, while a null value throws.
         if (value instanceof Number) {
            return ((Number) value).intValue();
         } else if (value instanceof String) {
            try {
               return new Integer(((String) value).trim());
            } catch (Exception e) {
               return null;
            }
         } else if (value == null) {
            throw new RuntimeException("Cannot convert null to integer");
         } else {
            throw new RuntimeException("Cannot convert from type to integer: "
               + value.getClass().getName());
         }
      }
   }

   private class XmlLong implements Function {

      public Object call(Object[] args) {
         Object value = xmlFunctionImpl(args);
         if (value instanceof Number) {
            return ((Number) value).longValue();
         } else if (value instanceof String) {
            try {
               return Long.valueOf(((String) value).trim());
            } catch (Exception e) {
               return null;
            }
         } else if (value == null) {
            throw new RuntimeException("Cannot convert null to long");
         } else {
            throw new RuntimeException("Cannot convert from type to long: " + value.getClass().getName());
         }
      }
   }

   private class XmlDouble implements Function {

      public Object call(Object[] args) {
         Object value = xmlFunctionImpl(args);
         if (value instanceof Number) {
            return ((Number) value).doubleValue();
         } else if (value instanceof String) {
            try {
               return new Double(((String) value).trim());
            } catch (Exception e) {
               return null;
            }
         } else if (value == null) {
            throw new RuntimeException("Cannot convert null to double");
         } else {
            throw new RuntimeException("Cannot convert from type to double: " + value.getClass().getName());
         }
      }
   }

   protected Object xmlFunctionImpl(Object[] args) {
      // Four arguments are rejected because the match path and the match value are only accepted
      // together.
      if (args.length != 1
         && args.length != 2
         && args.length != 3
         && args.length != 5) {
         throw new RuntimeException("1, 2, 3, or 5 args required (given: " + args.length
            + ")");
      }
      if (!(args[0] instanceof String)
         && !(args[0] instanceof AXml)
         && !(args[0] instanceof AXml[])) {
         throw new RuntimeException("args #1 must be a String or a CXml");
      }
      if (args.length > 1 && !(args[1] instanceof String)) {
         throw new RuntimeException("args #2 must be a String");
      }
      String sourcePath = null;
      if (args.length > 1) {
         sourcePath = (String) args[1];
      }
      Object defaultValue = null;
      if (args.length > 2) {
         defaultValue = args[2];
      }
      String findElementPath = null;
      String findValue = null;
      if (args.length == 5) {
         if (!(args[3] instanceof String)) {
            throw new RuntimeException("args #4 must be a String");
         }
         findElementPath = (String) args[3];
         // A null match value leaves findValue null. The element lookup in xmlFunctionImplSub is
         // then skipped, and sourcePath is read from the source itself.
         if (args[4] != null) {
            findValue = args[4].toString();
         }
      }
      // A single AXml argument is evaluated directly, without any multivalue comparison.
      if (args[0] instanceof AXml) {
         return xmlFunctionImplSub((AXml) args[0], sourcePath, findElementPath,
            findValue, defaultValue);
      }
      AXml[] xmls = null;
      if (args[0] instanceof String) {
         xmls = getXmls((String) args[0]);
      } else if (args[0] instanceof AXml[]) {
         xmls = (AXml[]) args[0];
      }
      // A missing or empty slot yields the default, which is null when no third argument is given.
      if ((xmls == null) || (xmls.length == 0)) {
         return defaultValue;
      }
      // Every xml in the slot is evaluated with the same default. A default returned for one xml
      // must still equal the values found in the others, otherwise a MultiValueException is
      // thrown.
      Object value = xmlFunctionImplSub(xmls[0], sourcePath, findElementPath, findValue,
         defaultValue);
      for (int i = 1; i < xmls.length; i++) {
         Object value2 = xmlFunctionImplSub(xmls[i], sourcePath, findElementPath,
            findValue, defaultValue);
         // Raise multivalue error if evaluated values differ
         testEqualMultivalue(value, value2);
      }
      return value;
   }

   /**
    * Null matches only null, and non-null values match by equals(). "1" and Integer 1 therefore
    * count as different and raise the fault.
    */
   public static void testEqualMultivalue(Object value, Object value2)
      throws MultiValueException {
      if (value == null) {
         if (value2 != null) {
            throw new MultiValueException();
         }
      } else // value already set
      if (!value.equals(value2)) {
         throw new MultiValueException();
      }
   }

   private Object xmlFunctionImplSub(AXml sourceXml, String sourcePath,
      String findElementPath, String findValue, Object defaultValue) {
      // A null entry in the source array yields the default.
      if (sourceXml == null) {
         return defaultValue;
      }
      AXml findXml = sourceXml;
      if ((findElementPath != null) && (findValue != null)) {
         findXml = sourceXml.find(findElementPath, findValue);
         if (findXml == null) {
            return defaultValue;
         }
      }
      Object result;
      // Without a path (the one-argument form or an empty string), the element's text value is
      // returned.
      if ((sourcePath == null) || (sourcePath.length() == 0)) {
         result = findXml.getTextValue();
      } else {
         result = findXml.getObject(sourcePath);
      }
      if (result == null) {
         return defaultValue;
      }
      return result;
   }

   private class XmlName implements Function {

      public Object call(Object[] args) {
         if (args.length != 2 && args.length != 3) {
            throw new RuntimeException("2 or 3 args expected (got " + args.length + ")");
         }
         String sourceKey = null;
         String sourcePath = null;
         String defaultValue = "";
         if (!(args[0] instanceof String)) {
            throw new RuntimeException("sourceKey must be a String");
         }
         if (!(args[1] instanceof String)) {
            throw new RuntimeException("sourcePath must be a String");
         }
         if (args.length == 3 && !(args[2] instanceof String)) {
            throw new RuntimeException("defaultValue must be a String");
         }
         sourceKey = (String) args[0];
         sourcePath = (String) args[1];
         if (args.length == 3) {
            defaultValue = (String) args[2];
         }
         // The source must be a slot name. All its xml objects must yield the same node name, with
         // the default standing in wherever the path finds nothing.
         AXml[] sourceXmls = getXmls(sourceKey);
         if ((sourceXmls == null) || (sourceXmls.length == 0)) {
            return defaultValue;
         }

         AXml node = sourceXmls[0].find(sourcePath);
         String nodeName = node == null ? defaultValue : node.getNodeName();
         for (int i = 1; i < sourceXmls.length; i++) {
            AXml node2 = sourceXmls[i].find(sourcePath);
            String nodeName2 = node2 == null ? defaultValue : node2.getNodeName();

            // Raise multivalue error if evaluated values differ
            testEqualMultivalue(nodeName, nodeName2);
         }
         if (nodeName == null) {
            return defaultValue;
         }
         return nodeName;
      }
   }

   /**
    * 'Multivalue' function: returns the result of its first argument. If the wrapped expression doesn't yield a
    * multivalue fault (e.g. caused by xml(...)) then the result of the first argument is passed through, otherwise
    * the result of the second argument is returned. This is a lazy function; it evaluates its arguments selectively.
    */
   private class Multivalue extends LazyFunction {

      @Override
      public Object call(Expr[] args) {
         // Only the multivalue fault selects the second argument, which is otherwise never
         // evaluated. Other exceptions pass through.
         try {
            return args[0].eval(ExprEvaluator.this);
         } catch (MultiValueException e) {
            return args[1].eval(ExprEvaluator.this);
         }
      }
   }

   /**
    * Gets the number of Xml elements selected by a key:<p>
    *          countXmls(&lt;sourceKey&gt;)
    * <ul>
    * <li>sourceKey: filter key for {@code xmlDictionary}</li>
    * </ul>
    */
   private class CountXmls implements Function {

      public Object call(Object[] args) {
         if (args.length != 1) {
            throw new RuntimeException("usage: countXmls(<slot name>)");
         }
         // A non-String name is converted by concatenation. Null entries in the array are counted,
         // and a missing slot gives 0.
         String slotName = "" + args[0];
         AXml[] xmls = getXmls(slotName);
         if (xmls == null) {
            return 0;
         }
         return xmls.length;
      }
   }

   /**
    * XML lookup function: searches an Xml element matching all key/value pairs and returns it.
    * <ul>
    *    <li>lookup(sourceKey, key, valueKey): simple lookup</li>
    *    <li>lookup(sourceKey, key, valueKey, key2, valueKey2): lookup @key=valueKey and @key2=valueKey2</li>
    * </ul>
    * <ul>
    * <li>sourceKey: slot and path of the Xml element that is searched (arg #1)</li>
    * <li>key: attribute (or element) of the searched element that must be checked</li>
    * <li>valueKey: value (or referencing a slot key) that must match</li>
    * </ul>
    */
   private class Lookup implements Function {

      public Object call(Object[] args) {
         // Requires the source key plus complete key/value pairs, i.e. an odd count of at least 3
         // (3, 5, 7, ...).
         if (args.length < 3 || (args.length % 2) == 0) {
            throw new RuntimeException("wrong syntax for function 'lookup' - must be: "
               + "lookup('<sourceKey>', '<key>', '<valueKey>', ['<key>', '<valueKey>' "
               + "...])");
         }
         if (!(args[0] instanceof String)) {
            throw new RuntimeException("'lookup' function: first argument must be a "
               + "string");
         }
         ExprEvaluator.KeyAndSlot sourceKeyAndSlot = getKeyAndSlot((String) args[0]);
         if (sourceKeyAndSlot.key.indexOf('@') >= 0) {
            throw new RuntimeException("lookup function: parameter <sourceKey> must " +
               "reference an element, not an attribute: " + sourceKeyAndSlot.key);
         }
         AXml[] sourceXmls = getXmls(sourceKeyAndSlot.slot);
         if ((sourceXmls == null) || (sourceXmls.length == 0)) {
            return null;
         }
         if (sourceXmls.length == 0) {
            return null;
         }
         // The lookup must resolve against exactly one xml object. Several objects in the slot
         // raise the multivalue fault for the caller or for 'multivalue' to handle.
         if (sourceXmls.length > 1) {
            throw new MultiValueException();
         }
         AXml sourceXml = sourceXmls[0]; // single
         if (sourceXml == null) {
            return null;
         }
         AXml lookupElement = sourceXml.find(sourceKeyAndSlot.key);
         if (lookupElement == null) {
            return null;
         }

         // get list of key value pairs for lookup
         String[] keys = new String[(args.length - 1) / 2];
         Object[] values = new Object[(args.length - 1) / 2];
         // Fills the arrays pairwise: arguments 1 and 2 become pair 0, arguments 3 and 4 become
         // pair 1. Five arguments give (5 - 1) / 2 = 2 pairs.
         getKeyValuePairs("lookup", args, keys, values);
         // search the first occurrence
         while (lookupElement != null) {
            if (matches(lookupElement, keys, values)) {
               return lookupElement;
            }
            // Walks the following elements that have the same node name as the first hit, and
            // returns the first one whose keys all match.
            lookupElement = lookupElement.findNext(lookupElement.getNodeName());
         }
         return null;
      }
   }

   /**
    * Keys sit at odd argument indices, each followed by its value. Key strings must not start with
    * '$'.
    */
   private void getKeyValuePairs(String fctName, Object[] args, String[] keys, Object[] values) {
      int i = 0;
      for (int ind = 1; ind < args.length; ind += 2) {
         if (!(args[ind] instanceof String)) {
            throw new RuntimeException(fctName +
               " function: all XML key arguments must be strings: " + args[ind]);
         }
         String key = (String) args[ind];
         if (key.startsWith("$")) {
            throw new RuntimeException(fctName +
               " function: parameter <key> must not contain a slot name: " + key);
         }
         keys[i] = key;

         // deal with Xml pattern matching mode ($slotName...): search value in xmlDictionary
         Object value = args[ind + 1];
         // A value starting with '$' or '@' is never compared literally. It is read from a slot
         // instead, and a bare "@attr" reads from the default slot "".
         if (value instanceof String &&
            (((String) value).startsWith("$") || ((String) value).startsWith("@"))) {
            ExprEvaluator.KeyAndSlot valueKeyAndSlot = getKeyAndSlot((String) value);
            AXml[] xmls = getXmls(valueKeyAndSlot.slot);
            value = getXMLValue(xmls, valueKeyAndSlot.key);
         }
         // This is a reference comparison. Only the MULTIVALUE constant returned by getXMLValue
         // triggers it, not an equal string built elsewhere.
         if (value == ExprEvaluator.MULTIVALUE) {
            throw new MultiValueException();
         }
         values[i] = value;
         i++;
      }
   }

   /**
    * Every key must match. Values are compared with isEqual, so a text "5" matches a numeric 5.
    */
   private static boolean matches(AXml lookupElement, String[] keys, Object[] values) {
      for (int i = 0; i < keys.length; i++) {
         Object v = lookupElement.getObject(keys[i]);
         if (!isEqual(v, values[i])) {
            return false;
         }
      }
      return true;
   }

   /**
    * Returns number of elements in a slot that match the described expression.
    * countElements(&lt;sourceKey&gt; [, key1, value1] [, key2, value2] ...)
    */
   private class CountElements implements Function {

      public Object call(Object[] args) {
         // Accepts the source key alone or followed by complete key/value pairs, i.e. any odd
         // count.
         if (args.length < 1 || (args.length % 2) == 0) {
            throw new RuntimeException("wrong syntax for function 'countElements' - must be: "
               + "countElements('<sourceKey>', ['<key>', '<valueKey>'], "
               + "['<key>', '<valueKey>' ...])");
         }
         if (!(args[0] instanceof String)) {
            throw new RuntimeException("'lookup' function: first argument must be a "
               + "string");
         }
         ExprEvaluator.KeyAndSlot sourceKeyAndSlot = getKeyAndSlot((String) args[0]);
         if (sourceKeyAndSlot.key.indexOf('@') >= 0) {
            throw new RuntimeException("countElements function: parameter <sourceKey> must " +
               "reference an element, not an attribute: " + sourceKeyAndSlot.key);
         }
         AXml[] sourceXmls = getXmls(sourceKeyAndSlot.slot);
         if ((sourceXmls == null) || (sourceXmls.length == 0)) {
            return 0;
         }
         if (sourceXmls.length == 0) {
            return 0;
         }
         if (sourceXmls.length > 1) {
            throw new MultiValueException();
         }
         AXml sourceXml = sourceXmls[0]; // single
         if (sourceXml == null) {
            return 0;
         }
         AXml lookupElement = sourceXml.find(sourceKeyAndSlot.key);
         if (lookupElement == null) {
            return 0;
         }
         // With only the source key, every element from the first hit onwards is counted.
         // Otherwise only the elements matching all pairs are counted. Both walks use findNext()
         // without a name, whereas lookup passes the node name.
         int count = 0;
         // search all / count all occurrences
         if (args.length == 1) {
            // single
            do {
               count++;
               lookupElement = lookupElement.findNext();
            } while (lookupElement != null);
         } else {
            // get list of key value pairs for lookup
            String[] keys = new String[(args.length - 1) / 2];
            Object[] values = new Object[(args.length - 1) / 2];
            getKeyValuePairs("countElements", args, keys, values);
            do {
               if (matches(lookupElement, keys, values)) {
                  count++;
               }
               lookupElement = lookupElement.findNext();
            } while (lookupElement != null);
         }
         return count;
      }
   }

   /**
    * Iterate over XML elements and convert all elements.
    * Format: foreach(<xmlExpr>, <convertExpr>, [<joinStr> [, <matchExpr>]])
    * <p>
    * Starting with the first element of the XML array given by the first argument, all following sibling elements
    * with the same name are visited. The current element is put into slot 'elem' before the match and convert
    * expressions are evaluated. The converted values are joined by joinStr.
    */
   private class Foreach extends LazyFunction {

      private String exprToString(Expr expr) {
         // Goes through evalExpr, so each call runs the prepare and finish hooks. A failure
         // becomes null, and a multivalue fault becomes the MULTIVALUE text in the output.
         Object obj = evalExpr(expr);
         return obj != null ? obj.toString() : null;
      }

      @Override
      public Object call(Expr[] args) {
         if (args.length < 2 || args.length > 4) {
            throw new RuntimeException("foreach() - Invalid parameter count: " + args.length);
         }

         // Get joinStr-parameter
         String joinStr = "";
         // The join string is evaluated once, before the loop, so it cannot depend on the current
         // 'elem'.
         if (args.length >= 3) {
            String joinArg = exprToString(args[2]);
            if (joinArg != null) {
               joinStr = joinArg;
            }
         }

         // Get match parameter, may be 'null'
         Expr matchExpr = null;
         if (args.length >= 4) {
            matchExpr = args[3];
         }

         Object xmlsObj = args[0].eval(ExprEvaluator.this);
         if (!(xmlsObj instanceof AXml[])) {
            throw new RuntimeException("foreach() - Incorrect element specifier type (param0): "
               + xmlsObj.getClass().getName());
         }
         StringBuffer buffer = new StringBuffer();

         // Only the first entry of the array is used. The walk continues over its following
         // siblings and keeps only those with the first element's node name.
         AXml currXMLElem = ((AXml[]) xmlsObj)[0];
         String elemName = "";
         if (currXMLElem != null) {
            elemName = currXMLElem.getNodeName();
         }
         // Each visited element replaces the 'elem' slot through putXml. The slot is not restored,
         // so an existing 'elem' slot is overwritten and the last visited element stays there.
         while (currXMLElem != null) {
            if (elemName.equals(currXMLElem.getNodeName())) {
               // Save element in variable 'elem'
               ExprEvaluator.this.putXml("elem", currXMLElem);

               // Matching element?
               if (matchExpr != null) {
                  // Evaluated through evalExpr, so a failing match expression gives null, and null
                  // counts as a match. Only Boolean false skips the element.
                  Object matchObj = evalExpr(args[3]);
                  if (matchObj != null && !(matchObj instanceof Boolean)) {
                     throw new RuntimeException("Match parameter (param #4) not of boolean type");
                  }
                  if (matchObj != null && !(Boolean) matchObj) {
                     currXMLElem = currXMLElem.getNextSiblingElement();
                     continue;
                  }
               }

               // Append to output string
               String exprAsString = exprToString(args[1]);
               // Null results are dropped without a separator: "a", null, "b" joined by ", " gives
               // "a, b".
               if (exprAsString != null) {
                  if (buffer.length() > 0) {
                     buffer.append(joinStr);
                  }
                  buffer.append(exprAsString);
               }
            }
            currXMLElem = currXMLElem.getNextSiblingElement();
         }

         return buffer.toString();
      }
   }

   /**
    * Returns the slot name and xml key for an xml key expression.
    * @param sourceKey  xml key expression including '$' prefix
    */
   public static KeyAndSlot getKeyAndSlot(String sourceKey) {
      // Splits a '$' key at the first '@' or '.', whichever comes first. "$Item.@ItemNr" gives
      // slot "Item" and key "@ItemNr" because the dot is dropped. "$Item@ItemNr" gives the same
      // pair because the '@' is kept. "$.name" gives slot "" and key "name".
      String sourceSlot;
      if (sourceKey.startsWith("$")) {
         int atIndex = sourceKey.indexOf('@'); // strip path expression
         int dotIndex = sourceKey.indexOf('.');
         if (atIndex > 0 && (dotIndex == -1 || dotIndex > atIndex)) {
            sourceSlot = sourceKey.substring(1, atIndex); // '$'-prefixed slot
            sourceKey = sourceKey.substring(atIndex);
         } else if (dotIndex > 0) {
            sourceSlot = sourceKey.substring(1, dotIndex); // '$'-prefixed slot
            sourceKey = sourceKey.substring(dotIndex + 1);
         } else {
            // With neither '@' nor '.', the whole text including the '$' becomes the slot and the
            // key is empty, e.g. "$Item" gives slot "$Item". Only a lone "$" is mapped to the
            // default slot below.
            sourceSlot = sourceKey;
            sourceKey = "";
         }
         if ("$".equals(sourceSlot)) {
            sourceSlot = ""; // '$' is alias for default key in xml dictionary
         }
      } else {
         // Keys without '$' always address the default slot "". "@price" keeps key "@price", and
         // ".a.b" gives key "a.b".
         sourceSlot = ""; // default key in xml dictionary
         if (sourceKey.startsWith(".")) {
            sourceKey = sourceKey.substring(1); // strip '.'
         }
      }
      return new KeyAndSlot(sourceSlot, sourceKey);
   }

   /**
    * Get the value of an XPath expression evaluated for the given list of Xml objects (from a slot attribute).
    * If the expression yields the same for all Xml objects then the value is returned; otherwise a 'multivalue' fault
    * is returned.
    * @param xmls  list of Xml objects to apply to XPath expression for
    * @param key   XPath expression to apply
    */
   public Object getXMLValue(AXml[] xmls, String key) {
      // Disagreement is returned as MULTIVALUE rather than thrown. Values compare with isEqual, so
      // the text "1" and the number 1 agree.
      if (xmls == null || xmls.length == 0) {
         return null;
      }

      Object firstValue = xmls[0].getObject(key);
      for (int i = 1; i < xmls.length; i++) {
         Object v = xmls[i].getObject(key);
         if (!isEqual(v, firstValue)) {
            return MULTIVALUE;
         }
      }
      return firstValue;
   }

   /** Returns true if both values are equal */
   public static boolean isEqual(Object o1, Object o2) {
      if (o1 == o2) {
         return true;
      }
      if (o1 == null || o2 == null) {
         return false;
      }
      if (o1.equals(o2)) {
         return true;
      }
      if (o1.getClass() != o2.getClass()) {
         return o1.toString().equals(o2.toString());
      }
      return false;
   }

   public static final class KeyAndSlot {

      public final String slot;
      public final String key;

      public KeyAndSlot(String slot, String key) {
         this.slot = slot;
         this.key = key;
      }
   }

   private class If extends LazyFunction {

      @Override
      public Object call(Expr[] args) {
         if (args.length != 3) {
            throw new RuntimeException("Function 'if' requires 3 arguments");
         }

         Object condition = args[0].eval(ExprEvaluator.this);

         // Unlike 'and' and 'or', no conversion is applied: the condition must already be a
         // Boolean. Only the selected branch is evaluated.
         if (!(condition instanceof Boolean)) {
            throw new RuntimeException("Function 'if' requires boolean as first argument (given: " +
               (condition == null ? "null" : condition.getClass().getName()) + ")");
         }

         if ((Boolean) condition) {
            return args[1].eval(ExprEvaluator.this);
         } else {
            return args[2].eval(ExprEvaluator.this);
         }
      }
   }

   private class Case extends LazyFunction {

      @Override
      public Object call(Expr[] args) {
         if (args.length < 3) {
            throw new RuntimeException("Function 'case' requires at least 3 arguments");
         }

         // Signature: case(value, match1, result1, ..., [default]). An even argument count means a
         // trailing default, e.g. case(x, 1, 'a', 2, 'b', 'z'). The loop bound keeps the default
         // from being tested as a match value.
         Object value = args[0].eval(ExprEvaluator.this);
         Object result = null;

         for (int i = 1; i < args.length - 1; i += 2) {
            Object matchValue = args[i].eval(ExprEvaluator.this);

            // Lax matching, so a value of "1" matches a match value of 1.
            Boolean laxEquals = laxEquals(matchValue, value);

            if (laxEquals) {
               result = args[i + 1].eval(ExprEvaluator.this);
               break;
            }
         }

         // A matched branch that yields null also falls through to the default.
         if (result == null && (args.length % 2) == 0) {
            result = args[args.length - 1].eval(ExprEvaluator.this);
         }
         return result;
      }
   }

   private class Format implements Function {

      public Object call(Object[] args) {
         if (args.length < 1) {
            throw new RuntimeException("Usage: format(value [,pattern])" + " (given: "
               + signatureToStr(args) + ")");
         }
         // Uses the locale set by setLocale, otherwise the JVM default.
         Locale locale = localeOpt != null ? localeOpt : Locale.getDefault();
         if (args[0] instanceof Number) {
            String pattern = null;
            // Only the exact two-argument form supplies a pattern. With a third argument, a number
            // is formatted with the locale default.
            if (args.length == 2 && args[1] != null) {
               pattern = args[1].toString();
            }
            if (pattern == null) {
               // For example, 1234.5 under Locale.US gives "1,234.5".
               return NumberFormat.getNumberInstance(locale).format(((Number) args[0]).doubleValue());
            }
            // Short-circuit zero
            if (((Number) args[0]).doubleValue() == 0) {
               // Applies to any pattern, so format(0, '0.00') gives "" rather than "0.00". Without
               // a pattern, zero is still formatted.
               return "";
            }
            java.text.DecimalFormat fmt = new java.text.DecimalFormat(pattern, new java.text.DecimalFormatSymbols(locale));
            return fmt.format(args[0]);
         } else if (args[0] instanceof java.util.Date) {
            if (args.length == 2 && args[1] != null) {
               String pattern = args[1].toString();
               // "default" yields the XML date-time text. Other patterns use SimpleDateFormat with
               // the locale's symbols and ISO 8601 defaults.
               if ("default".equals(pattern)) {
                  return XsDateTime.fromDate((Date) args[0]).toString();
               }
               SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(pattern, new java.text.DateFormatSymbols(locale));
               TypeConversion.setISO8601Defaults(dateFormat);
               return dateFormat.format((Date) args[0]);
            } else {
               // Reached with a null pattern or with three arguments. The second and third values
               // go to DateFormatUtil as date and time styles, both defaulting to "short".
               String dateFormat = "short";
               String timeFormat = "short";
               if (args.length >= 2 && args[1] != null) {
                  dateFormat = args[1].toString();
               }
               if (args.length >= 3 && args[2] != null) {
                  timeFormat = args[2].toString();
               }
               return (DateFormatUtil.format((Date) args[0], dateFormat, timeFormat, locale));
            }
         } else {
            // Null and any value that is neither Number nor Date format as "".
            return "";
         }
      }
   }

   private class Dflt extends LazyFunction {

      @Override
      public Object call(Expr[] args) {
         if (args.length != 2) {
            throw new RuntimeException("dflt requires two arguments");
         }
         // The second argument is evaluated only when the first yields null.
         Object result = args[0].eval(ExprEvaluator.this);
         if (result == null) {
            result = args[1].eval(ExprEvaluator.this);
         }
         return result;
      }
   }

   private class XmlEscape implements Function {

      public Object call(Object[] args) {
         if (args.length != 1) {
            throw new RuntimeException("xmlEscape requires one argument");
         }
         if (args[0] == null) {
            return null;
         }
         return MiscUtilities.escapeXml(args[0].toString());
      }
   }

   private class HtmlEscape implements Function {

      public Object call(Object[] args) {
         if (args.length != 1) {
            throw new RuntimeException("htmlEscape requires one argument");
         }
         if (args[0] == null) {
            return null;
         }
         return MiscUtilities.escapeHtml(args[0].toString());
      }
   }

   private class UrlEncode implements Function {

      public Object call(Object[] args) {
         if (args.length != 1 && args.length != 2) {
            throw new RuntimeException("urlEncode requires one or two arguments");
         }
         if (args[0] == null) {
            return null;
         }
         // URLEncoder produces form encoding, so a space becomes '+'. An unknown encoding name
         // gives null.
         String encoding = (args.length == 2 && args[1] != null) ? args[1].toString() : "utf-8";
         try {
            return URLEncoder.encode(args[0].toString(), encoding);
         } catch (UnsupportedEncodingException e) {
            return null;
         }
      }
   }

   private class ToFilename implements Function {

      public Object call(Object[] args) {
         if (args.length != 1) {
            throw new RuntimeException("toFilename requires one argument");
         }
         if (args[0] == null) {
            return null;
         }
         return MiscUtilities.replaceCharsForbiddenInFileNames(args[0].toString());
      }

   }

   private class ToDate implements Function {

      public Object call(Object[] args) {
         if (args.length != 1 && args.length != 2) {
            throw new RuntimeException("toDate requires one or two arguments");
         }
         if (args[0] instanceof java.util.Date) {
            return args[0];
         }
         if (args[0] == null) {
            return null;
         }
         String dateFormatStr = null;
         if (args.length == 2 && args[1] != null) {
            dateFormatStr = args[1].toString();
         }
         if (dateFormatStr == null) {
            // Without a format, the text is read as an XML date-time by TypeConversion.
            return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, args[0]);
         } else {
            try {
               // Uses the JVM default locale, not the evaluator locale. Text not matching the
               // pattern throws a RuntimeException wrapping the ParseException.
               SimpleDateFormat formatter = new SimpleDateFormat(dateFormatStr);
               TypeConversion.setISO8601Defaults(formatter);
               return formatter.parse(args[0].toString());
            } catch (ParseException e) {
               throw new RuntimeException(e);
            }
         }
      }
   }

   private class ToInt implements Function {

      public Object call(Object[] args) {
         if (args.length != 1 && args.length != 2) {
            throw new RuntimeException("usage: int(value [, dflt])");
         }
         if (args[0] instanceof Integer) {
            return args[0];
         }
         if (args[0] != null) {
            try {
               // Any value is parsed from its text and rounded half up: "2.5" gives 3, "-2.5"
               // gives -2, and Long 5 gives 5.
               double d = Double.parseDouble("" + args[0]);
               return (int) Math.round(d);
            } catch (NumberFormatException e) {
            }
         }
         // The default is used only when it is an Integer. Otherwise the result is 0.
         if (args.length == 2 && (args[1] instanceof Integer)) {
            return args[1];
         }
         return 0;
      }
   }

   private class ToBool implements Function {

      public Object call(Object[] args) {
         if (args.length != 1 && args.length != 2) {
            throw new RuntimeException("usage: bool(value [, dflt])");
         }
         if (args[0] instanceof Boolean) {
            return args[0];
         }
         if (args[0] != null) {
            Boolean result = TypeConversion.toBoolean(args[0]);
            if (result != null) {
               return result;
            }
         }
         // The default is converted the same way as the value. If neither converts, false is
         // returned.
         if (args.length == 2) {
            if (args[1] instanceof Boolean) {
               return args[1];
            }
            if (args[1] != null) {
               Boolean result = TypeConversion.toBoolean(args[1]);
               if (result != null) {
                  return result;
               }
            }
         }
         return false;
      }
   }

   private class ToLong implements Function {

      public Object call(Object[] args) {
         if (args.length != 1 && args.length != 2) {
            throw new RuntimeException("usage: long(value [, dflt])");
         }
         if (args[0] instanceof Long) {
            return args[0];
         }
         if (args[0] != null) {
            if (args[0] instanceof Number) {
               return ((Number) args[0]).longValue();
            }
            // Integral text parses exactly. Other numeric text is rounded, so "12.6" gives 13.
            try {
               return Long.valueOf(args[0].toString());
            } catch (NumberFormatException e1) {
               try {
                  double d = Double.parseDouble(args[0].toString());
                  return Math.round(d);
               } catch (NumberFormatException e) {
               }
            }
         }
         // A default is converted rather than checked. A non-numeric default string makes
         // Long.valueOf throw NumberFormatException instead of yielding 0.
         if (args.length == 2 && args[1] != null) {
            if (args[1] instanceof Long) {
               return args[1];
            }
            if (args[1] instanceof Number) {
               return ((Number) args[1]).longValue();
            }
            return Long.valueOf(args[1].toString());
         }
         return 0L;
      }
   }

   private class ToDouble implements Function {

      public Object call(Object[] args) {
         if (args.length != 1 && args.length != 2) {
            throw new RuntimeException("usage: double(value [, dflt])");
         }
         if (args[0] instanceof Double) {
            return args[0];
         }
         if (args[0] != null) {
            try {
               return Double.valueOf("" + args[0]);
            } catch (NumberFormatException e) {
            }
         }
         // Only a Double default is used. An Integer default is ignored and 0.0 is returned.
         if (args.length == 2 && (args[1] instanceof Double)) {
            return args[1];
         }
         return 0.0;
      }
   }

   /**
    * Null becomes 0 only next to a Number and "" only next to a String. Next to anything else it
    * stays null.
    */
   private static Object replaceNullForBinaryOps(Object arg0, Object arg1) {
      if (arg0 == null) {
         if (arg1 instanceof Number) {
            return 0;
         } else if (arg1 instanceof String) {
            return "";
         }
      }
      return arg0;
   }

   /**
    * Null equals only null. Otherwise equals() decides, with a string fallback when either side is
    * a String. 1 == "1" is true, but Integer 1 == Long 1 is false because neither side is a
    * String.
    */
   private static Boolean laxEquals(Object o1, Object o2) {
      if (o1 == null) {
         return o2 == null;
      }
      if (o2 == null) {
         return false;
      }
      boolean result = o1.equals(o2);
      if (!result && ((o1 instanceof String) || (o2 instanceof String))) {
         // fallback to string comparison
         if (o1.toString().equals(o2.toString())) {
            result = true;
         }
      }
      return result;
   }

   public void setLocale(Locale locale) {
      this.localeOpt = locale;
   }

   public Locale getLocale() {
      return localeOpt;
   }

   private class Try extends LazyFunction {

      @Override
      public Object call(Expr[] args) {
         if (args.length != 1) {
            throw new RuntimeException("catch must be applied to one argument");
         }
         // Saves and restores the flag so that a nested try leaves the outer one active. Only
         // Exception subclasses are caught; Errors propagate.
         boolean savedInsideTry = insideTry;
         ExprEvaluator.this.insideTry = true;
         try {
            return args[0].eval(ExprEvaluator.this);
         } catch (Exception e) {
            return null;
         } finally {
            ExprEvaluator.this.insideTry = savedInsideTry;
         }
      }
   }

   public boolean insideTry() {
      return insideTry;
   }

   private class XmlExists implements Function {

      public Object call(Object[] args) {
         if (args.length != 1) {
            throw new RuntimeException("xmlExists must be applied to one argument");
         }
         if (args[0] == null) {
            return Boolean.FALSE;
         }
         if (args[0] instanceof AXml) {
            return true;
         }
         // Every entry must be non-null, so an empty array counts as existing.
         if (args[0] instanceof AXml[]) {
            AXml[] xmls = (AXml[]) args[0];
            for (AXml xml : xmls) {
               if (xml == null) {
                  return false;
               }
            }
            return true;
         }
         throw new RuntimeException("xmlExists requires an XML value as argument");
      }
   }

   private class Apply extends LazyFunction {

      @Override
      public Object call(Expr[] args) {
         if (args.length == 0) {
            throw new RuntimeException("apply: requires at least one argument");
         }

         // Get function
         Object fctObj = args[0].eval(ExprEvaluator.this);
         if (!(fctObj instanceof Function)) {
            throw new RuntimeException("apply: first argument must be a function");
         }
         Function fct = (Function) fctObj;

         // Get arguments
         Object[] fctArgs = new Object[args.length - 1];
         for (int i = 0; i < fctArgs.length; i++) {
            fctArgs[i] = args[i + 1].eval(ExprEvaluator.this);
         }

         // And call function
         return fct.call(fctArgs);
      }
   }

   private class Sort implements Function {

      public Object call(Object[] args) {
         if (args.length < 1 || args.length > 2) {
            throw new RuntimeException("sort: requires one or two arguments");
         }
         Iterator<?> iterator = ExprEvaluatorUtil.createListIterator(args[0]);
         List<Object> list = new ArrayList<Object>();
         while (iterator.hasNext()) {
            list.add(iterator.next());
         }

         // The comparator function must return an Integer with the sign convention of compareTo.
         // Collections.sort is stable, so equal elements keep their order, and the result is a new
         // List.
         final Function fct = args.length > 1 ? (Function) args[1] : null;
         Collections.sort(list, new Comparator<Object>() { // uses the function of the 2nd argument if present, else natural order

            public int compare(Object o1, Object o2) {
               if (fct != null) {
                  Object c = fct.call(new Object[] {o1, o2});
                  if (c instanceof Integer) {
                     return (Integer) c;
                  } else {
                     throw new RuntimeException("sort: comparator function must return integer result");
                  }
               } else {
                  // Compares a fresh copy so that the Double conversion in checkComparableArgs
                  // does not replace the elements being sorted.
                  Object[] compArgs = {o1, o2};
                  checkComparableArgs(compArgs);
                  return toComparable(compArgs[0]).compareTo(compArgs[1]);
               }
            }
         });

         return list;
      }
   }

   private class SortXML implements Function {

      public Object call(Object[] args) {
         if (args.length != 2) {
            throw new RuntimeException("sortXML: requires two arguments");
         }
         Iterator<?> iterator = ExprEvaluatorUtil.createListIterator(args[0]);
         List<AXml> list = new ArrayList<AXml>();
         while (iterator.hasNext()) {
            // Every element must be an AXml, otherwise the cast throws ClassCastException.
            list.add((AXml) iterator.next());
         }

         final String srcKey = args[1].toString();
         Collections.sort(list, new java.util.Comparator<AXml>() {

            public int compare(AXml o1, AXml o2) {
               String s1 = o1.get(srcKey);
               String s2 = o2.get(srcKey);

               return compareStr(s1, s2);
            }

            // Compares numerically when both values parse, so "9" sorts before "10". Otherwise it
            // uses case-insensitive text order, in which "10" precedes "9".
            private int compareStr(String s1, String s2) {
               // A missing value sorts before any present value.
               if (s1 == null || s2 == null) {
                  return s1 == null ? (s2 == null ? 0 : -1) : 1;
               }
               try {
                  double d1 = Double.parseDouble(s1);
                  double d2 = Double.parseDouble(s2);
                  return Double.compare(d1, d2);
               } catch (NumberFormatException e) {
                  // Compare as string
                  return s1.compareToIgnoreCase(s2);
               }
            }
         });
         return list;
      }
   }

   private class Join implements Function {

      public Object call(Object[] args) {
         if (args.length != 2) {
            throw new RuntimeException("join: requires two arguments");
         }
         Object list = args[0];
         // A null separator becomes the text "null", and null elements are appended as "null" too.
         String joinStr = "" + args[1];

         Iterator<?> iterator = ExprEvaluatorUtil.createListIterator(list);
         boolean isFirst = true;
         StringBuilder result = new StringBuilder();
         while (iterator.hasNext()) {
            Object next = iterator.next();
            if (!isFirst) {
               result.append(joinStr);
            }
            result.append(next);
            isFirst = false;
         }
         return result.toString();
      }
   }

   private class Reverse implements Function {

      public Object call(Object[] args) {
         if (args.length != 1) {
            throw new RuntimeException("reverse: requires one argument");
         }

         Iterator<?> iterator = ExprEvaluatorUtil.createListIterator(args[0]);
         List<Object> list = new ArrayList<Object>();
         while (iterator.hasNext()) {
            list.add(iterator.next());
         }

         Collections.reverse(list);

         return list;
      }
   }

   private class Substring implements Function {

      // string substring(string, int startIndex, int endIndex)
      // string substring(string, int startIndex)
      public Object call(Object[] args) {
         if (args.length == 2) {
            Class<?>[] paramClasses = new Class[] {String.class, Integer.class};
            if (ExprEvaluatorUtil.matchArgs(ExprEvaluatorUtil.CONVERT_ALL, args,
               paramClasses)) {
               String s = (String) args[0];
               Integer x = (Integer) args[1];
               return s.substring(x.intValue());
            } else {
               throw new ExprEvaluatorUtil.IllegalArgsException("substring", args,
                  paramClasses);
            }
         } else if (args.length == 3) {
            Class<?>[] paramClasses = new Class[] {String.class, Integer.class, Integer.class};
            if (ExprEvaluatorUtil.matchArgs(ExprEvaluatorUtil.CONVERT_ALL, args, paramClasses)) {
               String s = (String) args[0];
               Integer x = (Integer) args[1];
               Integer y = (Integer) args[2];
               // Java indices with an exclusive end: substring('abcdef', 1, 3) gives "bc".
               // Out-of-range indices throw.
               return s.substring(x.intValue(), y.intValue());
            } else {
               throw new ExprEvaluatorUtil.IllegalArgsException("substring", args,
                  paramClasses);
            }
         } else {
            throw new RuntimeException("substring requires 2 or 3 arguments");
         }
      }
   }

   private class Replace implements Function { // replace(source, regExpr, target)
      public Object call(Object[] args) {
         if (args.length == 3) {
            Class<?>[] paramClasses = new Class[] {String.class, String.class, String.class};
            if (ExprEvaluatorUtil.matchArgs(ExprEvaluatorUtil.CONVERT_ALL, args,
               paramClasses)) {
               String s = (String) args[0];
               String pattern = (String) args[1];
               String replacement = (String) args[2];
               // The pattern is a regular expression, and '$' or '\' in the target act as group
               // references. replace('a.b', '.', '-') gives "---".
               return s.replaceAll(pattern, replacement);
            } else {
               throw new ExprEvaluatorUtil.IllegalArgsException("replace", args,
                  paramClasses);
            }
         } else {
            throw new RuntimeException("replace requires 3 arguments");
         }
      }
   }

}
