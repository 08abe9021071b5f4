/*
 * Implements the built-in function library of an XPath evaluator, together with the helper
 * operators it depends on: cardinality checks, argument coercion, sequence-type tests, value
 * comparison, document-order sorting and the node-set operators union, intersect and except.
 * Values use one representation throughout: a sequence is an Iterable, null stands for the empty
 * sequence, and a single non-null non-Iterable object counts as a one-item sequence. Function
 * classes implement XPathFunction, where getKeys gives the name and arity range a class answers to
 * and f computes the result from arguments that were already evaluated. Most f methods first check
 * arity with assureArgumentCount, then coerce each argument with an assure*Argument helper, which
 * applies a cardinality check (fnExactlyOne or fnZeroOrOne), then atomization (fnDataItem), then
 * type conversion. Type and cardinality errors are reported by throwing XPathException.
 */
package com.evtator.support.xml.xpath;

import static com.evtator.support.fj.IterableFj.filter;
import static com.evtator.support.fj.IterableFj.flatten;
import static com.evtator.support.fj.IterableFj.insert;
import static com.evtator.support.fj.IterableFj.map;
import static com.evtator.support.xml.XsDateTime.XsDateTimeType.DATE;
import static com.evtator.support.xml.XsDateTime.XsDateTimeType.DATE_TIME;
import static com.evtator.support.xml.XsDateTime.XsDateTimeType.TIME;
import static com.evtator.support.xml.xpath.XPathAxis.Axis.CHILD;
import static com.evtator.support.xml.xpath.XPathAxis.Axis.DESCENDANT;
import static com.evtator.support.xml.xpath.XPathLexer.Token.ATOMICTYPE;
import static com.evtator.support.xml.xpath.XPathLexer.Token.EMPTY_SEQUENCE;
import static com.evtator.support.xml.xpath.XPathLexer.Token.ITEM;
import static com.evtator.support.xml.xpath.XPathLexer.Token.TEXT;
import static com.evtator.support.xml.xpath.XPathLexer.Token.VC_EQUAL;

import com.evtator.support.fj.FilteringIterable;
import com.evtator.support.fj.FunctionalJava.F;
import com.evtator.support.fj.FunctionalJava.FFactory;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.TransferableStream;
import com.evtator.support.rmi.RMIResultFactory;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.URLEscaper;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Node;
import com.evtator.support.xml.XsDateTime;
import com.evtator.support.xml.XsDateTime.XsDateTimeType;
import com.evtator.support.xml.XsDuration;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprNodeTest;
import com.evtator.support.xml.xpath.XPathExpr.XPathExprUnion;
import com.evtator.support.xml.xpath.XPathLexer.TestInfo;
import com.evtator.support.xml.xpath.XPathLexer.Token;
import com.evtator.support.xml.xpath.XPathParser.SequenceType;
import com.evtator.support.xml.xpath.XPathParser.SingleType;
import com.evtator.support.xml.xpath.XPathType.UntypedAtomic;
import com.evtator.support.xml.xpath.XPathType.XmlType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

public class XPathFunct {

  /**
   * Namespace given to an XPathFunctionKey when it is built without an explicit namespace URI, so
   * the fn: functions below are registered under it.
   */
  public static final String FN_NAMESPACE = "http://www.w3.org/2005/xpath-functions"; //$NON-NLS-1$


  /**
   * Contract for one callable function: getKeys lists the qualified names and arity ranges it
   * answers to, and f receives the calling expression, the evaluation context and the argument
   * values after they have been evaluated.
   */
  public static interface XPathFunction {
    public XPathFunctionKey[] getKeys();
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments);
  }

  /**
   * Lookup key for a function, made from namespace URI, local name and an arity range; equals
   * deliberately matches ranges that overlap by containment rather than requiring equal ranges.
   */
  public static class XPathFunctionKey {
    public String namespaceURI;
    public String localPart;
    /**
     * Inclusive bounds on the argument count; a minArgs of -1 makes the key match any arity of the
     * same name in equals.
     */
    int minArgs;
    int maxArgs;

    public XPathFunctionKey(String localPart, int minArgs, int maxArgs) {
      this(FN_NAMESPACE, localPart, minArgs, maxArgs);
    }
    public XPathFunctionKey(String namespaceURI, String localPart, int minArgs, int maxArgs) {
      this.namespaceURI = namespaceURI;
      this.localPart = localPart;
      this.minArgs = minArgs;
      this.maxArgs = maxArgs;
    }

    @Override
    public int hashCode() {
      // Only the name parts are hashed, because equals can treat keys with different arity ranges
      // as equal and equal keys must share a hash code.
      return localPart.hashCode() ^ namespaceURI.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof XPathFunctionKey)) return false;
      XPathFunctionKey key = (XPathFunctionKey)obj;
      if (!key.namespaceURI.equals(namespaceURI)) return false;
      if (!key.localPart.equals(localPart)) return false;
      // Matches when one range lies inside the other or either side has minArgs -1. Example: a
      // call key ("substring", 3, 3) equals the registered key ("substring", 2, 3) since 3 >= 2
      // and 3 <= 3, while ("substring", 4, 4) does not, because 4 > 3 and the registered range
      // does not fit inside 4..4.
      return (key.minArgs >= minArgs && key.maxArgs <= maxArgs) ||
             (minArgs >= key.minArgs && maxArgs <= key.maxArgs) ||
              key.minArgs == -1 ||
              minArgs == -1;
    }

    @Override
    public String toString() {
      return localPart;
    }
  }


  /**
   * Enforces exactly one item: an Iterable is checked item by item, any other non-null value
   * already is one item, and null (the empty sequence) throws.
   */
  public static Object fnExactlyOne(Object arg) {
    if (arg instanceof Iterable) {
      return fnExactlyOne2((Iterable) arg);
    }

    if (arg != null) return arg;

    throw new XPathException("Required cardinality of argument is one");
  }
  private static Object fnExactlyOne2(Iterable arg) {
    // Reads at most two items, so a long or lazily computed sequence is not walked to its end just
    // to prove that it holds more than one item.
    Iterator iter = arg.iterator();
    if (iter.hasNext()) {
      Object result = iter.next();
      if (!iter.hasNext()) return result;
    }

    throw new XPathException("Required cardinality of argument is one");
  }

  /**
   * Enforces zero or one item; a non-Iterable value, including null, is returned as it is because
   * it already has at most one item.
   */
  public static Object fnZeroOrOne(Object arg) {
    if (arg instanceof Iterable) {
      return fnZeroOrOne2((Iterable) arg);
    }

    return arg;
  }
  private static Object fnZeroOrOne2(Iterable arg) {
    // Empty iterable yields null, one item yields that item, and the presence of a second item
    // throws; only the first two positions are ever read.
    Iterator iter = arg.iterator();
    if (iter.hasNext()) {
      Object result = iter.next();
      if (!iter.hasNext()) {
        return result;
      }
      throw new XPathException("Required cardinality of argument is zero or one");
    }

    return null;
  }

  /**
   * Enforces one or more items: a non-null single value passes, null throws, and an Iterable is
   * wrapped so the check runs when it is iterated.
   */
  private static Object fnOneOrMore(Object arg) {
    if (arg instanceof Iterable) {
      return fnOneOrMore2((Iterable) arg);
    }

    if (arg != null) return arg;

    throw new XPathException("Required cardinality of argument is one or more");
  }
  private static Object fnOneOrMore2(final Iterable arg) {
    // Returns a lazy wrapper instead of checking at once, so no items are consumed here; the
    // cardinality error surfaces on the first hasNext of an iterator over an empty source.
    return new Iterable() {
      @Override
      public Iterator iterator() {
        return new Iterator() {
          Iterator iterator = arg.iterator();
          // Set after the first hasNext call, so that running off the end of a non-empty source
          // later returns false instead of throwing.
          boolean hasOne;

          @Override
          public boolean hasNext() {
            boolean hasNext = iterator.hasNext();
            if (!hasOne && !hasNext) {
              throw new XPathException("Required cardinality of argument is one or more");
            }
            hasOne = true;
            return hasNext;
          }

          @Override
          public Object next() {
            return iterator.next();
          }

          @Override
          public void remove() {
            iterator.remove();
          }
        };
      }
    };
  }

  /**
   * Implements "instance of": empty-sequence() matches only null or an empty Iterable, other types
   * are checked for cardinality first, and then every item must pass the item type test.
   */
  public static boolean opInstanceOf(Object o, final SequenceType st) {
    if (st.testInfo.token==EMPTY_SEQUENCE) {
      if (o==null)
        return true;

      if (o instanceof Iterable) {
        return !((Iterable)o).iterator().hasNext();
      }
      return false;
    }

    // The cardinality test comes first so that a null reaching the next check is accepted only for
    // the ? and * occurrence indicators.
    if (!testCardinality(o, st.occurrence))
      return false;

    if (o==null)
      return true;

    // item() accepts any value, so no per-item test is built.
    if (st.testInfo.token==ITEM)
      return true;

    // The predicate is applied with forall to each item of an Iterable, or directly to a single
    // value.
    F<Object,Boolean> test = getTypeTestF(st);

    if (o instanceof Iterable) {
      return IterableFj.forall((Iterable) o, test);
    } else {
      return test.f(o);
    }
  }

  /**
   * Builds the per-item type test for a sequence type: nodes can match only node kind tests and
   * never an atomic type, and atomic values can match only an atomic type via
   * XPathType.instanceOfAtomic.
   */
  private static F<Object,Boolean> getTypeTestF(final SequenceType st) {
    return new F<Object,Boolean>() {
      @Override
      public Boolean f(Object item) {
        if (item instanceof Node) {
          Node node = (Node)item;
          int type = node.getNodeType();
          switch (st.testInfo.token) {
            case ATOMICTYPE: return false;
            case DOCUMENT: return type == Node.DOCUMENT_NODE;
            // A null test value means element() or attribute() without a name, matching any name;
            // otherwise the node name must equal it exactly, prefix included.
            case ELEMENT:  return type == Node.ELEMENT_NODE && (st.testInfo.value == null || st.testInfo.value.equals(node.getNodeName()));
            case ATTRIBUTE: return type == Node.ATTRIBUTE_NODE && (st.testInfo.value == null || st.testInfo.value.equals(node.getNodeName()));
            case PI: return type == Node.PROCESSING_INSTRUCTION_NODE;
            // The general node test here excludes attribute and document nodes.
            case ANY: return type != Node.ATTRIBUTE_NODE && type != Node.DOCUMENT_NODE;
            case COMMENT: return type == Node.COMMENT_NODE;
            // CDATA sections are treated as text nodes, both here and in fnDataNode.
            case TEXT: return type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE;
            default:
              throw new IllegalArgumentException();
          }
        } else {
          switch (st.testInfo.token) {
            case ATOMICTYPE:
              return XPathType.instanceOfAtomic(item, st.testInfo.xmlType);
            case DOCUMENT:
            case ELEMENT:
            case ATTRIBUTE:
            case PI:
            case ANY:
            case COMMENT:
            case TEXT:
              return false;
            default:
              throw new IllegalArgumentException();
          }
        }
      }
    };
  }

  /**
   * Checks an occurrence indicator without throwing. Null is the empty sequence, an Iterable is
   * examined for at most two items, and any other non-null value is one item and passes every
   * indicator. Example: a two-item list with QUESTION reads the first item, finds a second, and
   * returns false.
   */
  public static boolean testCardinality(Object o, XPathLexer.Token token) {
    if (o==null) {
      switch (token) {
        case SINGLETON:
          return false;
        case QUESTION:
          return true;
        case PLUS:
          return false;
        case MUL:
          return true;
        default:
          throw new IllegalArgumentException();
      }
    }

    if (o instanceof Iterable) {
      Iterator iter = ((Iterable)o).iterator();
      switch (token) {
        case SINGLETON:
          if (iter.hasNext()) {
            iter.next();
            return !iter.hasNext();
          }
          return false;

        case QUESTION:
          if (iter.hasNext()) {
            iter.next();
            return !iter.hasNext();
          }
          return true;

        case PLUS:
          return iter.hasNext();

        case MUL:
          return true;

        default:
          throw new IllegalArgumentException();
      }
    }

    return true;
  }

  /**
   * Throwing counterpart of testCardinality that also returns the value to use afterwards; for
   * PLUS this may be a lazy wrapper whose error appears only during iteration, and MUL passes the
   * value through unchanged.
   */
  public static Object assureCardinality(Object o, XPathLexer.Token token) {
    switch (token) {
      case SINGLETON:
        o = fnExactlyOne(o);
        break;
      case QUESTION:
        o = fnZeroOrOne(o);
        break;
      case PLUS:
        o = fnOneOrMore(o);
        break;
      case MUL:
        break;
      default:
        throw new IllegalArgumentException();
    }
    return o;
  }

  /**
   * Implements "treat as"/typed-binding semantics: cardinality is enforced first, then an atomic
   * target type atomizes and casts each item, while a node or kind target checks each item and
   * leaves it unchanged.
   */
  public static Object opAs(final XPathContext context, Object o, final SequenceType sequenceType) {
    o = assureCardinality(o, sequenceType.occurrence);
    // Null here means the occurrence indicator allowed an empty sequence, so there is nothing to
    // cast or test.
    if (o == null)
      return null;

    if (sequenceType.testInfo.token == ATOMICTYPE) {
      final XmlType xmlType = sequenceType.testInfo.xmlType;
      if (o instanceof Iterable) {
        // Each item is atomized before the cast so that nodes contribute their typed values rather
        // than the node objects.
        o = IterableFj.map((Iterable) o, new F() {
          @Override
          public Object f(Object item) {
            item = fnDataItem(context, item);
            return XPathType.cast(item, xmlType);
          }
        });
      } else {
        o = fnDataItem(context, o);
        o = XPathType.cast(o, xmlType);
      }
    } else {
      final F<Object,Boolean> typeTestF = getTypeTestF(sequenceType);
      if (o instanceof Iterable) {
        o = IterableFj.map((Iterable) o, new F<Object,Object>() {
          @Override
          public Object f(Object item) {
            // A failed item test throws instead of being filtered out, so one bad item rejects the
            // whole sequence.
            if (!typeTestF.f(item))
              throw new XPathException("wrong type, expected "+sequenceType);
            return item;
          }
        });
      } else {
        if (!typeTestF.f(o))
          throw new XPathException("wrong type, expected "+sequenceType);
      }
    }

    return o;
  }

  /**
   * Implements "cast as": the target is a single type, so only exactly-one and zero-or-one are
   * legal; the operand is atomized before XPathType.cast, and an empty operand with ? yields null
   * without casting.
   */
  public static Object opCast(XPathContext context, Object o, SingleType singleType) {
    switch (singleType.occurrence) {
      case SINGLETON:
        o = assureAnyTypeArgument(context, o);
        break;
      case QUESTION:
        o = assureAnyTypeArgumentOrNull(context, o);
        if (o == null)
          return null;
        break;
      default:
        throw new IllegalArgumentException();
    }
    return XPathType.cast(o, singleType.xmlType);
  }

  /**
   * Implements "castable as" by attempting the cast and turning any exception, including
   * cardinality and conversion failures, into false.
   */
  public static boolean opCastable(XPathContext context, Object o, SingleType singleType) {
    try {
      opCast(context, o, singleType);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Reduces an argument to one atomic value: exactly one item is required, then a node is replaced
   * by its typed value.
   */
  public static Object assureAnyTypeArgument(XPathContext context, Object arg) {
    arg = fnExactlyOne(arg);
    arg = fnDataItem(context, arg);
    return arg;
  }
  /**
   * Like assureAnyTypeArgument, but an empty sequence is allowed and yields null.
   */
  public static Object assureAnyTypeArgumentOrNull(XPathContext context, Object arg) {
    arg = fnZeroOrOne(arg);
    arg = fnDataItem(context, arg);
    return arg;
  }

  public static Number assureNumericArgument(XPathContext context, Object arg) {
    if (arg != null) {
      if (arg.getClass() == Long.class)
        return ((Long)arg);
      if (arg.getClass() == Double.class)
        return ((Double)arg);
    }

    arg = fnExactlyOne(arg);
    arg = fnDataItem(context, arg);
    if (arg instanceof Number)
      return ((Number)arg);

    if (arg instanceof UntypedAtomic) {
      return TypeConversion.toDoubleEx(((UntypedAtomic)arg).o);
    }

    throw new XPathException("Numeric argument expected");
  }
  /**
   * Same conversion as assureNumericArgument, but null or an empty sequence, before or after
   * atomization, returns null.
   */
  public static Number assureNumericArgumentOrNull(XPathContext context, Object arg) {
    if (arg == null)
      return null;
    if (arg.getClass() == Long.class)
      return ((Long)arg);
    if (arg.getClass() == Double.class)
      return ((Double)arg);

    arg = fnZeroOrOne(arg);
    arg = fnDataItem(context, arg);
    if (arg == null)
      return null;
    if (arg instanceof Number)
      return ((Number)arg);

    if (arg instanceof UntypedAtomic) {
      return TypeConversion.toDoubleEx(((UntypedAtomic)arg).o);
    }

    throw new XPathException("Numeric argument expected");
  }

  /**
   * Accepts only Long values or untyped text converted with TypeConversion.toLong; other numeric
   * types such as a Double 2.0 are rejected with "Long argument expected".
   */
  public static Long assureLongArgument(XPathContext context, Object arg) {
    if (arg != null && arg.getClass() == Long.class)
      return (Long)arg;

    arg = fnExactlyOne(arg);
    arg = fnDataItem(context, arg);

    if (arg instanceof Long) {
      return (Long)arg;
    }

    if (arg instanceof UntypedAtomic) {
      return TypeConversion.toLong(((UntypedAtomic)arg).o);
    }

    throw new XPathException("Long argument expected");
  }
  /**
   * Nullable variant of assureLongArgument: null and empty sequences give null, everything else
   * follows the same Long-or-untyped rule.
   */
  public static Long assureLongArgumentOrNull(XPathContext context, Object arg) {
    if (arg == null)
      return null;
    if (arg.getClass() == Long.class)
      return (Long)arg;

    arg = fnZeroOrOne(arg);
    arg = fnDataItem(context, arg);
    if (arg == null)
      return null;

    if (arg instanceof Long) {
      return (Long)arg;
    }

    if (arg instanceof UntypedAtomic) {
      return TypeConversion.toLong(((UntypedAtomic)arg).o);
    }

    throw new XPathException("Long argument expected");
  }


  /**
   * Accepts a String or untyped content, whose underlying object is turned into text with
   * toString; typed atomic values such as numbers or booleans are rejected rather than converted.
   */
  public static String assureStringArgument(XPathContext context, Object arg) {
    if (arg != null && arg.getClass() == String.class)
      return (String)arg;

    arg = fnExactlyOne(arg);
    arg = fnDataItem(context, arg);

    if (arg instanceof String) {
      return (String)arg;
    }

    if (arg instanceof UntypedAtomic) {
      return ((UntypedAtomic)arg).o.toString();
    }

    throw new XPathException("String argument expected");
  }
  /**
   * Nullable variant of assureStringArgument with the same accepted types; an empty argument
   * returns null, which most string functions below then treat as "".
   */
  public static String assureStringArgumentOrNull(XPathContext context, Object arg) {
    if (arg == null)
      return null;
    if (arg.getClass() == String.class)
      return (String)arg;

    arg = fnZeroOrOne(arg);
    arg = fnDataItem(context, arg);
    if (arg == null)
      return null;

    if (arg instanceof String) {
      return (String)arg;
    }

    if (arg instanceof UntypedAtomic) {
      return ((UntypedAtomic)arg).o.toString();
    }

    throw new XPathException("String argument expected");
  }


  /**
   * Inspects only the first item of a sequence, so a sequence that starts with a node counts as a
   * node argument whatever follows.
   */
  public static boolean isNodeArgument(Object arg) {
    if (arg instanceof Iterable) {
      arg = IterableFj.first((Iterable) arg);
    }

    return arg instanceof Node;
  }


  /**
   * Like isNodeArgument, but additionally requires the node's implementation object to be an AXml.
   */
  public static boolean isAXmlArgument(Object arg) {
    if (arg instanceof Iterable) {
      arg = IterableFj.first((Iterable) arg);
    }

    return (arg instanceof Node) && ((Node)arg).getNodeImpl() instanceof AXml;
  }


  /**
   * Requires exactly one item that is a node; no atomization happens, so an atomic value throws.
   */
  public static Node assureNodeArgument(Object arg) {
    arg = fnExactlyOne(arg);
    if (arg instanceof Node) {
      return (Node)arg;
    }
    throw new XPathException("Node argument expected");
  }
  /**
   * Zero-or-one version of assureNodeArgument: an empty sequence returns null, a non-node item
   * throws.
   */
  public static Node assureNodeArgumentOrNull(Object arg) {
    arg = fnZeroOrOne(arg);
    if (arg == null)
      return null;
    if (arg instanceof Node) {
      return (Node)arg;
    }
    throw new XPathException("Node argument expected");
  }

  /**
   * Delegates to the nullable variant and converts its null into an error, so an empty argument is
   * rejected as well.
   */
  public static AXml assureAXmlArgument(Object arg) {
    AXml xml = assureAXmlArgumentOrNull(arg);
    if (xml == null)
      throw new XPathException("AXml node argument expected");
    return xml;
  }
  /**
   * Unwraps the AXml implementation behind a node, throwing when the item is not a node or its
   * implementation is not AXml.
   */
  public static AXml assureAXmlArgumentOrNull(Object arg) {
    arg = fnZeroOrOne(arg);
    if (arg == null)
      return null;
    if (arg instanceof Node && ((Node)arg).getNodeImpl() instanceof AXml) {
      return (AXml)((Node)arg).getNodeImpl();
    }
    throw new XPathException("AXml node argument expected");
  }

  /**
   * Coerces to an XsDateTime: existing XsDateTime values are returned unchanged whatever type is
   * requested, while untyped text and java.util.Date values are converted with the requested DATE,
   * TIME or DATE_TIME form.
   */
  public static XsDateTime assureXsDateTimeArgument(XPathContext context, XsDateTimeType type, Object arg) {
    arg = fnExactlyOne(arg);
    arg = fnDataItem(context, arg);

    if (arg instanceof XsDateTime)
      return (XsDateTime)arg;

    if (arg instanceof UntypedAtomic) {
      return TypeConversion.toXsDateTime(type, ((UntypedAtomic)arg).o);
    }
    if (arg instanceof Date) {
      return TypeConversion.toXsDateTime(type, arg);
    }

    throw new XPathException("XsDateTime argument expected");
  }
  /**
   * Zero-or-one variant; an empty argument, or one whose atomized value is null, returns null.
   */
  public static XsDateTime assureXsDateTimeArgumentOrNull(XPathContext context, XsDateTimeType type, Object arg) {
    arg = fnZeroOrOne(arg);
    arg = fnDataItem(context, arg);
    if (arg == null)
      return null;

    if (arg instanceof XsDateTime)
      return (XsDateTime)arg;

    if (arg instanceof UntypedAtomic) {
      return TypeConversion.toXsDateTime(type, ((UntypedAtomic)arg).o);
    }
    if (arg instanceof Date) {
      return TypeConversion.toXsDateTime(type, arg);
    }

    throw new XPathException("XsDateTime argument expected");
  }

  /**
   * Coerces to an XsDuration from an XsDuration or from untyped text; other atomic types throw.
   */
  public static XsDuration assureXsDurationArgument(XPathContext context, Object arg) {
    arg = fnExactlyOne(arg);
    arg = fnDataItem(context, arg);

    if (arg instanceof XsDuration)
      return (XsDuration)arg;

    if (arg instanceof UntypedAtomic) {
      return TypeConversion.toXsDuration(((UntypedAtomic)arg).o);
    }

    throw new XPathException("XsDuration argument expected");
  }
  /**
   * Zero-or-one variant of assureXsDurationArgument returning null for an empty argument.
   */
  public static XsDuration assureXsDurationArgumentOrNull(XPathContext context, Object arg) {
    arg = fnZeroOrOne(arg);
    arg = fnDataItem(context, arg);
    if (arg == null)
      return null;

    if (arg instanceof XsDuration)
      return (XsDuration)arg;

    if (arg instanceof UntypedAtomic) {
      return TypeConversion.toXsDuration(((UntypedAtomic)arg).o);
    }

    throw new XPathException("XsDuration argument expected");
  }

  /**
   * Three-way comparison of two atomic values. When both are Comparable and one class is
   * assignable from the other, natural ordering is used; otherwise the type of o1 chooses a
   * promotion rule for o2. A null o2 sorts after o1 in the String, Number, UntypedAtomic and
   * Boolean branches. Example: Long 2 against Double 2.5 are not assignable to each other, so the
   * Number branch runs Double.compare(2.0, 2.5) and returns -1.
   */
  public static int opCompare(Object o1, Object o2) {
    if (o1 instanceof Comparable && o2 instanceof Comparable) {
      if (o1.getClass().isAssignableFrom(o2.getClass()) || o2.getClass().isAssignableFrom(o1.getClass()))
        return ((Comparable)o1).compareTo(o2);
    }
    if (o1 instanceof String) {
      // An untyped operand is compared as text against a string.
      if (o2 instanceof UntypedAtomic)
        o2 = ((UntypedAtomic) o2).toString();
      if (o2 instanceof String)
        return ((String) o1).compareTo((String) o2);
      if (o2 == null)
        return 1;
    } else if (o1 instanceof Number) {
      // An untyped operand is parsed as a double when compared with a number.
      if (o2 instanceof UntypedAtomic)
        o2 = TypeConversion.toDoubleEx(((UntypedAtomic) o2).o);
      if (o2 instanceof Number) {
        return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
      }
      if (o2 == null)
        return 1;
    } else if (o1 instanceof UntypedAtomic) {
      // An untyped o1 takes the type of o2: it is compared as text with a string or another
      // untyped value, parsed as a double against a number, or converted to a boolean.
      if (o2 instanceof UntypedAtomic)
        o2 = ((UntypedAtomic) o2).toString();
      if (o2 instanceof String) {
        o1 = ((UntypedAtomic) o1).toString();
        return ((String) o1).compareTo((String) o2);
      }
      if (o2 instanceof Number) {
        o1 = TypeConversion.toDoubleEx(((UntypedAtomic) o1).o);
        return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
      }
      if (o2 instanceof Boolean) {
        Boolean o1Boolean = TypeConversion.toBoolean(((UntypedAtomic) o1).o);
        if (o1Boolean == null)
          throw new XPathException("Comparison: " + o1 + " cannot be cast to boolean");
        return o1Boolean.compareTo((Boolean) o2);
      }
      if (o2 == null)
        return 1;
    } else if (o1 instanceof XsDateTime && o2 instanceof XsDateTime) {
      int result = XsDateTime.compare((XsDateTime)o1, (XsDateTime)o2);
      // -2: the values cannot be ordered
      if (result != -2)
        return result;
      throw new XPathException("Comparison: cannot compare: " + o1 + ", " + o2);
    } else if (o1 instanceof XsDuration && o2 instanceof XsDuration) {
      // Durations use the same -2 "not ordered" result as date-times.
      int result = XsDuration.compare((XsDuration)o1, (XsDuration)o2);
      if (result != -2)
        return result;
      throw new XPathException("Comparison: cannot compare: " + o1 + ", " + o2);
    } else if (o1 instanceof Boolean) {
      // Against a boolean, untyped content and any other non-null value are converted with
      // TypeConversion.toBoolean, and a null result from that conversion means the value cannot
      // take part and throws.
      if (o2 instanceof UntypedAtomic) {
        Boolean o2Boolean = TypeConversion.toBoolean(((UntypedAtomic) o2).o);
        if (o2Boolean == null)
          throw new XPathException("Comparison: " + o2 + " cannot be cast to boolean");
        return ((Boolean)o1).compareTo(o2Boolean);
      }
      if (o2 instanceof Boolean) {
        return ((Boolean)o1).compareTo((Boolean)o2);
      }
      if (o2 == null)
        return 1;

      Boolean o2Boolean = TypeConversion.toBoolean(o2);
      if (o2Boolean == null)
        throw new XPathException("Comparison: " + o2 + " cannot be cast to boolean");
      return ((Boolean)o1).compareTo(o2Boolean);
    }

    // Reached for a null o1 and for any type pairing not handled above, such as a date-time
    // against a string.
    throw new XPathException("Comparison: incompatible argument types: " +
      (o1 != null ? o1.getClass().getSimpleName() : null) + ", " +
      (o2 != null ? o2.getClass().getSimpleName() : null));
  }
  /**
   * Evaluates a comparison operator on two atomic values. General (GC_) and value (VC_) operators
   * map to the same test here because both operands are single values already. Example:
   * VC_LESS_THAN with Long 3 and Double 4.0 gives comp -1 and returns true.
   */
  public static boolean opCompare(Token token, Object o1, Object o2) {
    // NaN is checked before opCompare so that NaN is unequal to everything, itself included: only
    // the not-equal operators return true. Example: Double NaN against 1 with GC_EQUAL returns
    // false, with VC_NOT_EQUAL returns true.
    if (isAnyNaN(o1, o2)) {
      switch (token) {
        case GC_NOT_EQUAL:
        case VC_NOT_EQUAL:
          return true;
        default:
          return false;
      }
    }

    int comp = opCompare(o1, o2);
    switch (token) {
      case GC_NOT_EQUAL:
      case VC_NOT_EQUAL: return comp != 0;
      case GC_EQUAL:
      case VC_EQUAL: return comp == 0;
      case GC_LESS_THAN:
      case VC_LESS_THAN: return comp < 0;
      case GC_LESS_OR_EQUAL:
      case VC_LESS_OR_EQUAL: return comp <= 0;
      case GC_GREATER_THAN:
      case VC_GREATER_THAN: return comp > 0;
      case GC_GREATER_OR_EQUAL:
      case VC_GREATER_OR_EQUAL: return comp >= 0;
    }

    throw new IllegalArgumentException("internal error, illegal token: "+token);
  }



  /**
   * NaN can only arise when at least one side is a Number; the other side's untyped content is
   * then tested after conversion to double.
   */
  public static final boolean isAnyNaN(Object o1, Object o2) {
    if (o1 instanceof Number || o2 instanceof Number) {
      return isNaN(o1, true) || isNaN(o2, true);
    }
    return false;
  }

  public static final boolean isNaN(Object o) {
    return o instanceof Number && Double.isNaN(((Number)o).doubleValue());
  }

  /**
   * With assumeNumber set, untyped content is converted to a double before the NaN test; otherwise
   * only actual Number values can be NaN.
   */
  public static final boolean isNaN(Object o, boolean assumeNumber) {
    if (assumeNumber && o instanceof UntypedAtomic) {
      return isNaN(TypeConversion.toDouble(((UntypedAtomic) o).o));
    }
    return isNaN(o);
  }

  public static final boolean isAnyComparisonObjectNull(Object o1, Object o2) {
    return isComparisonObjectNull(o1) || isComparisonObjectNull(o2);
  }

  /**
   * Treats null, and untyped values whose content or text form is null, as an empty comparison
   * operand.
   */
  public static final boolean isComparisonObjectNull(Object o) {
    if (o == null)
      return true;

    if (o instanceof UntypedAtomic) {
      UntypedAtomic untypedAtomic = (UntypedAtomic)o;
      if (untypedAtomic.o == null || untypedAtomic.toString() == null) {
        return true;
      }
    }

    return false;
  }

  /**
   * Exact-count check; the error message names the implementing class, for example "FnString:
   * expects 1 argument(s)".
   */
  public static void assureArgumentCount(Object impl, int count, Object[] args) {
    if (args.length != count)
      throw new XPathException(impl.getClass().getSimpleName() + ": expects "+count+" argument(s)");
  }

  /**
   * Inclusive range check on the argument count, used by functions with optional arguments.
   */
  public static void assureArgumentCount(Object impl, int from, int to, Object[] args) {
    if (args.length < from || args.length > to)
      throw new XPathException(impl.getClass().getSimpleName() + ": expects "+from+" to "+to+" argument(s)");
  }


  /**
   * Normalizes a path result: nulls are dropped, nodes are deduplicated by equals and hashCode and
   * then sorted into document order, while an all-atomic sequence keeps its order and duplicates.
   * Mixing nodes with atomic values throws. The result is a fully built ArrayList.
   */
  public static Iterable opOrderAndDistinctIfNodes(Iterable arg) {
    ArrayList<Object> list = new ArrayList<>();
    HashSet<Object> set = new HashSet<>();
    boolean hasNodeType = false;
    boolean hasOtherType = false;
    for (Object o: arg) {
      if (o == null)
        continue;

      if (o instanceof Node) {
        hasNodeType = true;
        // The set only filters repeated nodes; list keeps first occurrences in input order until
        // the sort below.
        if (set.add(o))
          list.add(o);
      } else {
        hasOtherType = true;
        list.add(o);
      }
    }
    if (hasNodeType) {
      if (hasOtherType)
        throw new XPathException("mixed node type with other type");

      Collections.sort(list, new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
          return compareDocumentOrder((Node) o1, (Node) o2);
        }
      });
    }

    return list;
  }

  /**
   * Eagerly collects the nodes, skipping nulls and rejecting non-nodes, and sorts them into
   * document order; duplicates are not removed here.
   */
  public static Iterable opOrderNodes(Iterable arg) {
    ArrayList<Node> nodes = new ArrayList<>();

    for (Object o: arg) {
      if (o == null)
        continue;
      if (!(o instanceof Node))
        throw new XPathException("op:order-nodes: node() type required, got: "+o.getClass().getSimpleName());

      nodes.add((Node) o);
    }

    Collections.sort(nodes, new Comparator<Node>() {
      @Override
      public int compare(Node o1, Node o2) {
        return compareDocumentOrder(o1, o2);
      }
    });

    return nodes;
  }

  /**
   * Lazily filters a sequence down to distinct nodes, dropping nulls and throwing on atomic items.
   */
  public static Iterable opDistinctNodes(Iterable arg) {
    FFactory<Object, Boolean> filter = new FFactory<Object, Boolean>() {
      @Override
      public F<Object, Boolean> newF() {
        return new F<Object, Boolean>() {
          // The set of nodes already seen is held by the predicate returned from newF, not by the
          // factory.
          HashSet<Node> set = new HashSet<>();

          @Override
          public Boolean f(Object item) {
            if (item == null)
              return false;

            if (item instanceof Node) {
              return set.add((Node) item);
            }

            throw new XPathException("op:distinct-nodes: node() type required, got: "+item.getClass().getSimpleName());
          }
        };
      }
    };

    return filter(arg, filter);
  }

  /**
   * Counts ancestors by following parent links; a node without a parent has depth 0.
   */
  private static int getDepth(Node n) {
    int depth = 0;
    while ((n = n.getParentNode()) != null) {
      depth++;
    }
    return depth;
  }

  /**
   * Orders two nodes by document position, returning negative, zero or positive. The deeper node
   * is lifted to the other's depth so ancestry can be detected, then both climb in lockstep until
   * their parents coincide, and the two sibling branches decide the order. Example: if n2 is the
   * grandparent of n1, n1 is lifted twice, equals n2, and the result is 1 because a node follows
   * its ancestor.
   */
  public static int compareDocumentOrder(Node n1, Node n2) {
    if (n1.equals(n2)) {
      return 0;
    }
    int d1 = getDepth(n1);
    int d2 = getDepth(n2);
    for (; d1 > d2; d1--) {
      n1 = n1.getParentNode();
    }
    if (n1.equals(n2)) {
      // n1 started deeper and its ancestor is n2, so n2 contains n1 and n1 comes after it.
      return 1;
    }
    for (; d2 > d1; d2--) {
      n2 = n2.getParentNode();
    }
    if (n1.equals(n2)) {
      // Mirror case: n1 is an ancestor of n2, so n1 comes first.
      return -1;
    }
    // both nodes now have the same depth
    while (true) {
      Node m1 = n1.getParentNode();
      Node m2 = n2.getParentNode();
      if (m1 == null || m2 == null) {
        // No common parent was reached, meaning the nodes sit in different trees; they are
        // reported as equal in order.
        return 0;
      }
      if (m1.equals(m2)) {
        // attributes come before the other children
        if (n1.getNodeType() == Node.ATTRIBUTE_NODE) {
          if (n2.getNodeType() == Node.ATTRIBUTE_NODE) {
            return 0;
          } else {
            return -1;
          }
        } else if (n2.getNodeType() == Node.ATTRIBUTE_NODE) {
          return 1;
        }
        // Sibling order is found by walking forward from n1; reaching n2 means n1 precedes it, and
        // running out of siblings means n2 came earlier.
        while ((n1 = n1.getNextSibling()) != null) {
          if (n1.equals(n2)) {
            return -1;
          }
        }
        return 1;
      }
      n1 = m1;
      n2 = m2;
    }
  }

  /**
   * Returns the target of a processing instruction, the node name of any other node, and null for
   * an empty argument.
   */
  public static class FnNodeName implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("node-name", 1, 1),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      Node node = assureNodeArgumentOrNull(arguments[0]);
      if (node != null) {
        if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
          return node.getProcessingInstructionTarget();
        } else {
          return node.getNodeName();
        }
      }
      return null;
    }
  }

  public static class FnNilled implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  /**
   * Atomizes zero or one item and renders it with TypeConversion.toString.
   */
  public static class FnString implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("string", 1, 1),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      Object arg = assureAnyTypeArgumentOrNull(context, arguments[0]);
      return fnString(arg);
    }
  }


  public static String fnString(Object dataItem) {
    return TypeConversion.toString(dataItem);
  }

  /**
   * Atomizes its single argument through fnData.
   */
  public static class FnData implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("data", 1, 1),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      return fnData(context, arguments[0]);
    }
  }


  /**
   * Atomizes a value: each item of an Iterable is mapped recursively, so nested sequences are
   * atomized item by item, and non-node items pass through unchanged.
   */
  public static Object fnData(final XPathContext context, Object arg) {
    if (arg instanceof Iterable) {
      return IterableFj.map((Iterable) arg, new F<Object, Object>() {
        @Override
        public Object f(Object item) {
          return fnData(context, item);
        }
      });
    }

    return fnDataItem(context, arg);
  }

  /**
   * Only nodes are replaced by their typed value; atomic values are already atomized.
   */
  public static Object fnDataItem(XPathContext context, Object arg) {
    if (arg instanceof Node) {
      return fnDataNode(context, (Node) arg);
    }
    return arg;
  }

  /**
   * Computes a node's typed value. Attribute, text and CDATA values are wrapped as UntypedAtomic,
   * or stay null when the node has no value. Comments and processing instructions yield their
   * plain value without wrapping. Elements and documents yield the concatenated text of all
   * descendant text nodes, and other node kinds throw.
   */
  public static Object fnDataNode(XPathContext context, Node node) {
    switch (node.getNodeType()) {
      case Node.ATTRIBUTE_NODE:
      case Node.CDATA_SECTION_NODE:
      case Node.TEXT_NODE: {
        Object o = node.getNodeValueObject();
        if (o != null) {
          o = new UntypedAtomic(o);
        }
        return o;
      }

      case Node.COMMENT_NODE:
      case Node.PROCESSING_INSTRUCTION_NODE: {
        return node.getNodeValue();
      }

      case Node.DOCUMENT_NODE:
      case Node.ELEMENT_NODE: {
        return new UntypedAtomic(getTextNodesRecursive(context, node));
      }
    }

    throw new XPathException("fn:data undefinied for node: "+node.getNodeName());
  }


  /**
   * Implements the "x" regex flag by deleting every tab, newline, carriage return and space from
   * the pattern, including inside character classes. Example: pattern "a b" with flags "x" becomes
   * "ab".
   */
  public static String stripWhitespaceFromRegexPattern(String flags, String pattern) {
    if (flags != null && flags.indexOf('x') != -1) {
      pattern = pattern.replace("\t", "");
      pattern = pattern.replace("\n", "");
      pattern = pattern.replace("\r", "");
      pattern = pattern.replace(" ", "");
    }
    return pattern;
  }

  /**
   * Builds a descendant::text() step and evaluates it with the given node as context item, then
   * appends the node values in the order the step yields them; a null step result gives an empty
   * string.
   */
  public static String getTextNodesRecursive(XPathContext context, Node node) {
    XPathExprNodeTest expr = new XPathExprNodeTest(null, null, DESCENDANT, new TestInfo(TEXT), null);
    XPathContext localContext = new XPathContext(context, node, null);
    Iterable<Node> textNodes = (Iterable<Node>)expr.eval(localContext);
    if (textNodes != null) {
      StringBuilder buf = new StringBuilder();
      for(Node text : textNodes) {
        buf.append(text.getNodeValue());
      }
      return buf.toString();
    }
    return "";
  }

  public static class FnBaseURI implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  public static class FnDocumentURI implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  public static class FnError implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  public static class FnTrace implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  /**
   * Constructor function for one schema type; the key is registered in the XML Schema namespace
   * under the type's name and takes one argument.
   */
  public static class XsConstructor implements XPathFunction {

    /**
     * The schema type this instance casts to; each instance serves one type.
     */
    XmlType type;

    public XsConstructor(XmlType type) {
      this.type = type;
    }

    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("http://www.w3.org/2001/XMLSchema", type.name, 1, 1),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      // The argument is atomized first so that a node is cast from its typed value; an empty
      // argument returns null.
      Object arg = assureAnyTypeArgumentOrNull(context, arguments[0]);
      if (arg == null)
        return null;
      return XPathType.cast(arg, type);
    }

  }

  public static class FnDateTime implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  /**
   * Returns the absolute value while keeping the numeric type: a Long stays a Long and a Double
   * stays a Double.
   */
  public static class FnAbs implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("abs", 1, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      Number n = assureNumericArgumentOrNull(context, arguments[0]);
      if (n == null)
        return null;
      // Only Long and Double are handled; other Number subclasses reaching here throw.
      if (n instanceof Long) {
        return Math.abs(((Long)n).longValue());
      } else if (n instanceof Double) {
        return Math.abs(((Double)n).doubleValue());
      } else {
        throw new XPathException("numeric arguent expected");
      }
    }
  }

  /**
   * Integers already are their own ceiling, so a Long is returned unchanged and only doubles go
   * through Math.ceil.
   */
  public static class FnCeiling implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("ceiling", 1, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      Number n = assureNumericArgumentOrNull(context, arguments[0]);
      if (n == null)
        return null;
      if (n instanceof Long) {
        return n;
      } else if (n instanceof Double) {
        return Math.ceil(((Double)n).doubleValue());
      } else {
        throw new XPathException("numeric arguent expected");
      }
    }
  }

  /**
   * Same shape as ceiling: a Long is returned unchanged and a Double goes through Math.floor.
   */
  public static class FnFloor implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("floor", 1, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      Number n = assureNumericArgumentOrNull(context, arguments[0]);
      if (n == null)
        return null;
      if (n instanceof Long) {
        return n;
      } else if (n instanceof Double) {
        return Math.floor(((Double)n).doubleValue());
      } else {
        throw new XPathException("numeric arguent expected");
      }
    }
  }

  /**
   * A Long is returned unchanged; a Double goes through Math.round, which rounds halves toward
   * positive infinity and returns a long. Example: 2.5 gives 3 and -2.5 gives -2.
   */
  public static class FnRound implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("round", 1, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      Number n = assureNumericArgumentOrNull(context, arguments[0]);
      if (n == null)
        return null;
      if (n instanceof Long) {
        return n;
      } else if (n instanceof Double) {
        return Math.round(((Double)n).doubleValue());
      } else {
        throw new XPathException("numeric arguent expected");
      }
    }
  }

  public static class FnRoundHalfToEven implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  /**
   * Builds a string from a sequence of integer code points; an empty argument yields "" and each
   * item must be a Long or untyped integer. Example: (72, 105) gives "Hi".
   */
  public static class FnCodepointsToString implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("codepoints-to-string", 1, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      Object arg1 = arguments[0];
      if (arg1 == null) {
        return "";
      }
      StringBuilder sb = new StringBuilder();

      if (arg1 instanceof Iterable) {
        for (Object arg: ((Iterable)arg1)) {
          long v = assureLongArgument(context, arg);
          // Each value is narrowed to int before appendCodePoint, which throws for values that are
          // not valid code points.
          sb.appendCodePoint((int) v);
        }
      } else {
        long v = assureLongArgument(context, arg1);
        sb.appendCodePoint((int) v);
      }

      return sb.toString();
    }
  }

  /**
   * Splits a string into its Unicode code points as Long values; an empty argument returns null.
   */
  public static class FnStringToCodepoints implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("string-to-codepoints", 1, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      String s = assureStringArgumentOrNull(context, arguments[0]);
      if (s == null) {
        return null;
      }

      // The char length is an upper bound for the count, since a supplementary code point uses two
      // chars.
      ArrayList<Long> codePoints = new ArrayList<>(s.length());
      for (int i = 0; i < s.length(); i++) {
        int codePoint = s.codePointAt(i);
        // codePointAt already decoded both chars of a surrogate pair, so the loop skips the second
        // one. Example: "A" followed by U+1F600 yields (65, 128512) rather than three values.
        if (Character.isSupplementaryCodePoint(codePoint)) {
          i++;
        }
        codePoints.add((long)codePoint);
      }

      return codePoints;
    }
  }

  public static class FnCompare implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  public static class FnCodepointEqual implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  /**
   * Concatenates the string forms of any number of arguments, from two up to Integer.MAX_VALUE by
   * its key; there is no assureArgumentCount call, so the arity check relies on the key lookup.
   */
  public static class FnConcat implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("concat", 2, Integer.MAX_VALUE),
      };
    }
    @Override
    public Object f(final XPathExpr parentExpr, final XPathContext context, Object[] arguments) {
      StringBuilder sb = new StringBuilder();
      for (Object arg : arguments) {
        // Each argument must hold zero or one item; empty arguments contribute nothing, and other
        // values are appended with their toString.
        arg = assureAnyTypeArgumentOrNull(context, arg);
        if (arg != null) {
          sb.append(arg.toString());
        }
      }

      return sb.toString();
    }
  }

  /**
   * Joins string items with a separator, skipping empty items without adding a separator for them.
   * Example: ("a", "b", "c") with "-" gives "a-b-c".
   */
  public static class FnStringJoin implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("string-join", 2, 2),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 2, arguments);
      Object arg1 = arguments[0];
      if (arg1 instanceof Iterable) {
        // The separator is read and checked only in the sequence branch; a single-item first
        // argument is returned as its own string.
        String arg2 = assureStringArgument(context, arguments[1]);
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object arg: ((Iterable)arg1)) {
          String s = assureStringArgumentOrNull(context, arg);
          if (s == null) {
            continue;
          }
          if (!first) {
            sb.append(arg2);
          }
          first = false;
          sb.append(s);
        }
        return sb.toString();
      } else {
        String s = assureStringArgumentOrNull(context, arg1);
        if (s == null) {
          return "";
        }
        return s;
      }
    }
  }


  /**
   * Implements XPath substring with 1-based positions and rounding of start and length. Example:
   * substring("12345", 1.5, 2.6) rounds the start to 2, giving begin 1, and the length to 3,
   * giving end 4, so it returns "234". A NaN start or length gives "".
   */
  public static class FnSubstring implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("substring", 2, 3),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 2, 3, arguments);
      String arg1 = assureStringArgumentOrNull(context, arguments[0]);
      if (arg1 == null)
        return "";
      int len = arg1.length();
      Number arg2 = assureNumericArgument(context, arguments[1]);
      double beginIndex = arg2.doubleValue();
      if (Double.isNaN(beginIndex))
        return "";
      beginIndex = Math.round(beginIndex) - 1; // -1 -> xpath string index differs from java index
      // Without a length the end is set far enough past the start to cover the whole string; it is
      // capped at the string length below.
      double endIndex = beginIndex + len;
      if (arguments.length == 3) {
        Number arg3 = assureNumericArgument(context, arguments[2]);
        double d = arg3.doubleValue();
        if (Double.isNaN(d))
          return "";
        endIndex = beginIndex + Math.round(d);
      }
      // Clamping happens after the end was computed, so a start before position 1 uses up part of
      // the length. Example: substring("12345", 0, 3) gives begin -1 and end 2, the begin is
      // clamped to 0, and the result is "12".
      if (beginIndex < 0) {
        beginIndex = 0;
      }
      if ((beginIndex > len) || (beginIndex > endIndex))
        return "";
      if (endIndex > len) {
        endIndex = len; // truncate substring
      }
      return arg1.substring((int)beginIndex, (int)endIndex);
    }
  }

  /**
   * Length in UTF-16 chars of the argument, or of the context item when called with no argument;
   * an empty value gives 0. The result is an int, boxed as Integer.
   */
  public static class FnStringLength implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("string-length", 0, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 0, 1, arguments);
      String s;
      if (arguments.length == 0) {
        s = assureStringArgumentOrNull(context, context.value);
      } else {
        s = assureStringArgumentOrNull(context, arguments[0]);
      }
      if (s == null) {
        return 0;
      }
      return s.length();
    }
  }

  /**
   * Removes leading and trailing whitespace and collapses each inner run of tab, newline, carriage
   * return or space into one space, reading the context item when no argument is given.
   */
  public static class FnNormalizeSpace implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("normalize-space", 0, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 0, 1, arguments);
      String s;
      if (arguments.length == 0) {
        s = assureStringArgumentOrNull(context, context.value);
      } else {
        s = assureStringArgumentOrNull(context, arguments[0]);
      }
      if (s == null) {
        return "";
      }

      int len = s.length();
      StringBuilder sb = new StringBuilder(len);
      boolean start = true;
      for (int i = 0; i < len; i++) {
        char c = s.charAt(i);
        // A whitespace char is emitted as one space only if content came before it and the next
        // char is not whitespace, so a run produces its space at its last char. Example: "  a \t b
        // " gives "a b": the leading spaces are skipped, the space before the tab and the tab
        // itself are skipped, the space before 'b' is emitted, and the final space is skipped.
        if (c == '\t' || c == '\n' || c == '\r' || c == ' ') {
          if (start || (i+1 >= len)) {
            continue;
          }
          char c2 = s.charAt(i + 1);
          if (c2 == '\t' || c2 == '\n' || c2 == '\r' || c2 == ' ') {
            continue;
          }
          sb.append(' ');
          start = false;
        } else {
          sb.append(c);
          start = false;
        }
      }
      return sb.toString();
    }
  }

  public static class FnNormalizeUnicode implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  /**
   * Upper-cases the argument or the context item; an empty value gives "". String.toUpperCase uses
   * the default locale.
   */
  public static class FnUpperCase implements XPathFunction {

    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("upper-case", 0, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 0, 1, arguments);
      String s = assureStringArgumentOrNull(context, arguments.length == 0 ? context.value : arguments[0]);
      if (s == null) {
        return "";
      }
      return s.toUpperCase();
    }
  }

  /**
   * Lower-cases the argument or the context item with the default locale; an empty value gives "".
   */
  public static class FnLowerCase implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("lower-case", 0, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 0, 1, arguments);
      String s = assureStringArgumentOrNull(context, arguments.length == 0 ? context.value : arguments[0]);
      if (s == null) {
        return "";
      }
      return s.toLowerCase();
    }
  }

  /**
   * Replaces each char found in the map string by the char at the same position in the translation
   * string, and drops it when the translation string is shorter. Example: translate("abcdabc",
   * "abc", "AB") gives "ABdAB".
   */
  public static class FnTranslate implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("translate", 3, 3),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 3, 3, arguments);
      String arg = assureStringArgumentOrNull(context, arguments[0]);
      if (arg == null)
        return "";
      String mapString = assureStringArgument(context, arguments[1]);
      String transString = assureStringArgument(context, arguments[2]);
      StringBuilder sb = new StringBuilder();
      int len = arg.length();
      int mapLen = mapString.length();
      int transLen = transString.length();
      for (int i = 0; i < len; i++) {
        char c = arg.charAt(i), out = c;
        // Only the first occurrence of a char in the map string counts, because the loop breaks on
        // the first match.
        for (int j = 0; j < mapLen; j++) {
          if (mapString.charAt(j) == c) {
            if (j < transLen) {
              out = transString.charAt(j);
            } else {
              out = 0; // remove character
            }
            break;
          }
        }

        if (out != 0) {
          sb.append(out);
        }
      }

      return sb.toString();
    }
  }

  /**
   * Percent-encodes the argument with URLEscaper.DEFAULT_ESCAPER; an empty argument gives "".
   */
  public static class FnEncodeForRUI implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("encode-for-uri", 1, 1),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      String arg = assureStringArgumentOrNull(context, arguments[0]);
      if (arg == null)
        return "";

      return URLEscaper.DEFAULT_ESCAPER.encode(arg);
    }

  }

  /**
   * Escapes a string with IRI_ESCAPER, built from the character list below; an empty argument
   * gives "".
   */
  public static class FnIRIToURI implements XPathFunction {

    public static URLEscaper IRI_ESCAPER = new URLEscaper(
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-._~%:/?#[]@!$&'()*+,;=");

    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("iri-to-uri", 1, 1),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      String arg = assureStringArgumentOrNull(context, arguments[0]);
      if (arg == null)
        return "";

      return IRI_ESCAPER.encode(arg);
    }

  }

  public static class FnEscapeHTML implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  /**
   * Substring test where empty arguments count as "", so any string contains the empty sequence.
   */
  public static class FnContains implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("contains", 2, 2),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 2, arguments);
      String arg1 = assureStringArgumentOrNull(context, arguments[0]);
      if (arg1 == null) {
        arg1 = "";
      }
      String arg2 = assureStringArgumentOrNull(context, arguments[1]);
      if (arg2 == null) {
        arg2 = "";
      }

      return arg1.contains(arg2);
    }
  }

  /**
   * Prefix test; empty arguments count as "", so every string starts with "".
   */
  public static class FnStartsWith implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("starts-with", 2, 2),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 2, arguments);
      String arg1 = assureStringArgumentOrNull(context, arguments[0]);
      if (arg1 == null) {
        arg1 = "";
      }
      String arg2 = assureStringArgumentOrNull(context, arguments[1]);
      if (arg2 == null) {
        arg2 = "";
      }

      return arg1.startsWith(arg2);
    }
  }

  /**
   * Suffix test; empty arguments count as "", so every string ends with "".
   */
  public static class FnEndsWith implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("ends-with", 2, 2),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 2, arguments);
      String arg1 = assureStringArgumentOrNull(context, arguments[0]);
      if (arg1 == null) {
        arg1 = "";
      }
      String arg2 = assureStringArgumentOrNull(context, arguments[1]);
      if (arg2 == null) {
        arg2 = "";
      }

      return arg1.endsWith(arg2);
    }
  }

  /**
   * Returns the text before the first occurrence of the second string, or "" when it does not
   * occur. Example: ("tattoo", "attoo") gives "t".
   */
  public static class FnSubstringBefore implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("substring-before", 2, 2),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 2, arguments);
      String arg1 = assureStringArgumentOrNull(context, arguments[0]);
      if (arg1 == null) {
        arg1 = "";
      }
      String arg2 = assureStringArgumentOrNull(context, arguments[1]);
      if (arg2 == null) {
        arg2 = "";
      }

      int idx = arg1.indexOf(arg2);
      if (idx >= 0) {
        return arg1.substring(0, idx);
      }

      return "";
    }
  }

  /**
   * Returns the text after the first occurrence of the second string, or "" when it does not
   * occur. Example: ("tattoo", "tat") gives "too".
   */
  public static class FnSubstringAfter implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("substring-after", 2, 2),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 2, arguments);
      String arg1 = assureStringArgumentOrNull(context, arguments[0]);
      if (arg1 == null) {
        arg1 = "";
      }
      String arg2 = assureStringArgumentOrNull(context, arguments[1]);
      if (arg2 == null) {
        arg2 = "";
      }

      int idx = arg1.indexOf(arg2);
      if (idx >= 0) {
        return arg1.substring(idx + arg2.length());
      }

      return "";
    }
  }

  /**
   * Maps the XPath flags s, m and i to Java Pattern flags; other letters, including x, add no bits
   * here because x is handled by stripWhitespaceFromRegexPattern.
   */
  public static int regexFlagBits(String flags) {
    int flagsBits = 0;
    if (flags == null)
      return flagsBits;
    if (flags.indexOf("s") != -1)
      flagsBits |= Pattern.DOTALL;
    if (flags.indexOf("m") != -1)
      flagsBits |= Pattern.MULTILINE;
    if (flags.indexOf("i") != -1)
      flagsBits |= Pattern.CASE_INSENSITIVE;
    return flagsBits;
  }


  /**
   * Regex test using Matcher.find, so a match anywhere in the input counts unless the pattern has
   * anchors; the pattern is compiled with Java regex syntax on each call.
   */
  public static class FnMatches implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("matches", 2, 3),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 2, 3, arguments);
      String input = assureStringArgumentOrNull(context, arguments[0]);
      if (input == null) {
        input = "";
      }
      String pattern = assureStringArgument(context, arguments[1]);
      String flags = null;
      if (arguments.length > 2){
        flags = assureStringArgument(context, arguments[2]); // flags optional
      }
      int flagBits = regexFlagBits(flags);
      pattern = stripWhitespaceFromRegexPattern(flags, pattern);

      // Flags are turned into bits and whitespace is stripped before compiling, because
      // Pattern.compile sees only the final pattern text.
      Pattern p = Pattern.compile(pattern, flagBits);
      Matcher m = p.matcher(input);
      return m.find();
    }
  }

  /**
   * Replaces every match with Matcher.replaceAll, so the replacement uses Java syntax, with $n
   * referring to captured groups and backslash as an escape.
   */
  public static class FnReplace implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("replace", 3, 4),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 3, 4, arguments);
      String input = assureStringArgumentOrNull(context, arguments[0]);
      if (input == null) {
        input = "";
      }
      String pattern = assureStringArgument(context, arguments[1]);
      String replacement = assureStringArgument(context, arguments[2]);
      String flags = null;
      if (arguments.length > 3) {
        flags = assureStringArgument(context, arguments[3]); // flags optional
      }
      int flagBits = regexFlagBits(flags);
      pattern = stripWhitespaceFromRegexPattern(flags, pattern);

      Pattern p = Pattern.compile(pattern, flagBits);
      Matcher m = p.matcher(input);
      return m.replaceAll(replacement);
    }
  }

  /**
   * Splits a string on a regex delimiter; an empty or absent input returns null, the empty
   * sequence.
   */
  public static class FnTokenize implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("tokenize", 2, 3),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 2, 3, arguments);

      // fetch arguments: input (source string), pattern (delimiter regex), flags (optional)
      String input = assureStringArgumentOrNull(context, arguments[0]);
      if (input == null || input.length() == 0) {
        return null; // empty sequence
      }
      String pattern = assureStringArgument(context, arguments[1]);
      String flags = null;
      if (arguments.length > 2){
        flags = assureStringArgument(context, arguments[2]); // flags optional
      }

      // convert flags into flag value
      int flagBits = regexFlagBits(flags);
      pattern = stripWhitespaceFromRegexPattern(flags, pattern);

      Pattern p = Pattern.compile(pattern, flagBits);
      // A split limit of -1 keeps trailing empty strings. Example: "a,b," split on "," gives ("a",
      // "b", "").
      return Arrays.asList(p.split(input, -1));
    }
  }

  public static class FnResolveURI implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }


  public static class FnTrue implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("true", 0, 0),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return Boolean.TRUE;
    }
  }

  public static class FnFalse implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("false", 0, 0),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return Boolean.FALSE;
    }
  }

  /**
   * Negates the effective boolean value computed by fnBoolean.
   */
  public static class FnNot implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("not", 1, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      return !fnBoolean(arguments[0]);
    }
  }

  /**
   * Only a plain String argument is looked up in the parser's function table; any other value,
   * including untyped content, yields false.
   */
  public static class FnFunctionAvailable implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("function-available", 1, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      if (arguments[0] instanceof String)
        return XPathParser.functionAvailable((String)arguments[0]);
      return false;
    }
  }

  public static class FnYearsFromDuration implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("years-from-duration", 1, 1),
      };
    }

    /**
     * Whole years of the year-month part: the total months divided by 12. Example: 29 months gives
     * 2.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      Object o = assureXsDurationArgumentOrNull(context, arguments[0]);
      if (o == null)
        return null;
      return (long)(((XsDuration)o).yearMonthToMonths() / 12);
    }
  }

  public static class FnMonthsFromDuration implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("months-from-duration", 1, 1),
      };
    }

    /**
     * Months left over after whole years, using the remainder modulo 12. Example: 29 months gives
     * 5.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      Object o = assureXsDurationArgumentOrNull(context, arguments[0]);
      if (o == null)
        return null;
      return (long)(((XsDuration)o).yearMonthToMonths() % 12);
    }
  }

  public static class FnDaysFromDuration implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("days-from-duration", 1, 1),
      };
    }

    /**
     * Whole days in the day-time part, dividing milliseconds by 86,400,000. Example: 90,061,000 ms
     * (1 day, 1 hour, 1 minute, 1 second) gives 1.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      Object o = assureXsDurationArgumentOrNull(context, arguments[0]);
      if (o == null)
        return null;
      return ((XsDuration)o).dayTimeToMilliseconds() / (24 * 60 * 60 * 1000l);
    }
  }

  public static class FnHoursFromDuration implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("hours-from-duration", 1, 1),
      };
    }
    /**
     * Hours within the day: total hours modulo 24. Example: 90,061,000 ms gives 25 hours, which is
     * 1.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      Object o = assureXsDurationArgumentOrNull(context, arguments[0]);
      if (o == null)
        return null;
      return ((XsDuration)o).dayTimeToMilliseconds() / (60 * 60 * 1000l) % 24l;
    }
  }

  public static class FnMinutesFromDuration implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("minutes-from-duration", 1, 1),
      };
    }

    /**
     * Minutes within the hour: total minutes modulo 60. Example: 90,061,000 ms gives 1501 minutes,
     * which is 1.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      Object o = assureXsDurationArgumentOrNull(context, arguments[0]);
      if (o == null)
        return null;
      return ((XsDuration)o).dayTimeToMilliseconds() / (60 * 1000l) % 60l;
    }
  }

  public static class FnSecondsFromDuration implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("seconds-from-duration", 1, 1),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      Object o = assureXsDurationArgumentOrNull(context, arguments[0]);
      if (o == null)
        return null;
      // Seconds within the minute as a double so that milliseconds are kept. Example: 90,061,500
      // ms leaves 1,500 ms, which gives 1.5.
      return (((XsDuration)o).dayTimeToMilliseconds() % (60 * 1000l)) / 1000.0d;
    }
  }

  public static class FnYearFromDateTime implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("year-from-dateTime", 1, 1),
      };
    }
    /**
     * Untyped input is parsed as a full dateTime; a year part equal to Integer.MAX_VALUE marks the
     * component as missing and throws.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      XsDateTime o = assureXsDateTimeArgumentOrNull(context, DATE_TIME, arguments[0]);
      if (o == null)
        return null;
      if (o.getYearPart() == Integer.MAX_VALUE)
        throw new XPathException("years undefined: "+o);
      return (long)o.getYearPart();
    }
  }

  public static class FnMonthFromDateTime implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("month-from-dateTime", 1, 1),
      };
    }
    /**
     * Month of a dateTime, with the same Integer.MAX_VALUE rule for a missing component.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      XsDateTime o = assureXsDateTimeArgumentOrNull(context, DATE_TIME, arguments[0]);
      if (o == null)
        return null;
      if (o.getMonthPart() == Integer.MAX_VALUE)
        throw new XPathException("months undefined: "+o);
      return (long)o.getMonthPart();
    }
  }

  public static class FnDayFromDateTime implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("day-from-dateTime", 1, 1),
      };
    }
    /**
     * Day of a dateTime, with the same Integer.MAX_VALUE rule for a missing component.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      XsDateTime o = assureXsDateTimeArgumentOrNull(context, DATE_TIME, arguments[0]);
      if (o == null)
        return null;
      if (o.getDayPart() == Integer.MAX_VALUE)
        throw new XPathException("days undefined: "+o);
      return (long)o.getDayPart();
    }
  }

  public static class FnHoursFromDateTime implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("hours-from-dateTime", 1, 1),
      };
    }
    /**
     * Hour of a dateTime, with the same Integer.MAX_VALUE rule for a missing component.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      XsDateTime o = assureXsDateTimeArgumentOrNull(context, DATE_TIME, arguments[0]);
      if (o == null)
        return null;
      if (o.getHourPart() == Integer.MAX_VALUE)
        throw new XPathException("hours undefined: "+o);
      return (long)o.getHourPart();
    }
  }

  public static class FnMinutesFromDateTime implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("minutes-from-dateTime", 1, 1),
      };
    }
    /**
     * Minute of a dateTime, with the same Integer.MAX_VALUE rule for a missing component.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      XsDateTime o = assureXsDateTimeArgumentOrNull(context, DATE_TIME, arguments[0]);
      if (o == null)
        return null;
      if (o.getMinutePart() == Integer.MAX_VALUE)
        throw new XPathException("minutes undefined: "+o);
      return (long)o.getMinutePart();
    }
  }

  public static class FnSecondsFromDateTime implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("seconds-from-dateTime", 1, 1),
      };
    }
    /**
     * Seconds of a dateTime as a long, with the same Integer.MAX_VALUE rule for a missing
     * component.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      XsDateTime o = assureXsDateTimeArgumentOrNull(context, DATE_TIME, arguments[0]);
      if (o == null)
        return null;
      if (o.getSecondPart() == Integer.MAX_VALUE)
        throw new XPathException("seconds undefined: "+o);
      return (long)o.getSecondPart();
    }
  }

  public static class FnTimezoneFromDateTime implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("timezone-from-dateTime", 1, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      XsDateTime o = assureXsDateTimeArgumentOrNull(context, DATE_TIME, arguments[0]);
      if (o == null)
        return null;
      // The timezone offset is turned into a duration with no months and the offset in
      // milliseconds. Example: +05:30 gives (5 * 60 + 30) * 60 * 1000 = 19,800,000 ms.
      return XsDuration.fromMonthsMillis(0L, (o.getTzHourPart() * 60 + o.getTzMinutePart()) * 60 * 1000);
    }
  }

  public static class FnYearFromDate implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("year-from-date", 1, 1),
      };
    }
    /**
     * Same as year-from-dateTime, but untyped input is parsed as a date.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      XsDateTime o = assureXsDateTimeArgumentOrNull(context, DATE, arguments[0]);
      if (o == null)
        return null;
      if (o.getYearPart() == Integer.MAX_VALUE)
        throw new XPathException("months undefined: "+o);
      return (long)o.getYearPart();
    }
  }

  public static class FnMonthFromDate implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("month-from-date", 1, 1),
      };
    }
    /**
     * Month of a date; untyped input is parsed as a date.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      XsDateTime o = assureXsDateTimeArgumentOrNull(context, DATE, arguments[0]);
      if (o == null)
        return null;
      if (o.getMonthPart() == Integer.MAX_VALUE)
        throw new XPathException("months undefined: "+o);
      return (long)o.getMonthPart();
    }
  }

  public static class FnDayFromDate implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("day-from-date", 1, 1),
      };
    }
    /**
     * Day of a date; untyped input is parsed as a date.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      XsDateTime o = assureXsDateTimeArgumentOrNull(context, DATE, arguments[0]);
      if (o == null)
        return null;
      if (o.getDayPart() == Integer.MAX_VALUE)
        throw new XPathException("days undefined: "+o);
      return (long)o.getDayPart();
    }
  }

  public static class FnTimezoneFromDate implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("timezone-from-date", 1, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      XsDateTime o = assureXsDateTimeArgumentOrNull(context, DATE, arguments[0]);
      if (o == null)
        return null;
      // Same offset-to-duration conversion as for dateTime values.
      return XsDuration.fromMonthsMillis(0L, (o.getTzHourPart() * 60 + o.getTzMinutePart()) * 60 * 1000);
    }
  }

  public static class FnHoursFromTime implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("hours-from-time", 1, 1),
      };
    }
    /**
     * Hour of a time value; untyped input is parsed as a time.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      XsDateTime o = assureXsDateTimeArgumentOrNull(context, TIME, arguments[0]);
      if (o == null)
        return null;
      if (o.getHourPart() == Integer.MAX_VALUE)
        throw new XPathException("hours undefined: "+o);
      return (long)o.getHourPart();
    }
  }

  public static class FnMinutesFromTime implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("minutes-from-time", 1, 1),
      };
    }
    /**
     * Minute of a time value; untyped input is parsed as a time.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      XsDateTime o = assureXsDateTimeArgumentOrNull(context, TIME, arguments[0]);
      if (o == null)
        return null;
      if (o.getMinutePart() == Integer.MAX_VALUE)
        throw new XPathException("minutes undefined: "+o);
      return (long)o.getMinutePart();
    }
  }

  public static class FnSecondsFromTime implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("seconds-from-time", 1, 1),
      };
    }
    /**
     * Seconds of a time value; untyped input is parsed as a time.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      XsDateTime o = assureXsDateTimeArgumentOrNull(context, TIME, arguments[0]);
      if (o == null)
        return null;
      if (o.getSecondPart() == Integer.MAX_VALUE)
        throw new XPathException("seconds undefined: "+o);
      return (long)o.getSecondPart();
    }
  }

  public static class FnTimezoneFromTime implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("timezone-from-time", 1, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, 1, arguments);
      XsDateTime o = assureXsDateTimeArgumentOrNull(context, TIME, arguments[0]);
      if (o == null)
        return null;
      // Same offset-to-duration conversion as for dateTime values.
      return XsDuration.fromMonthsMillis(0L, (o.getTzHourPart() * 60 + o.getTzMinutePart()) * 60 * 1000);
    }
  }

  public static class FnAdjustDateTimeToTimezone implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }
  public static class FnAdjustDateToTimezone implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }
  public static class FnAdjustTimeToTimezone implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  public static class FnResolveQName implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }
  public static class FnQName implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }
  /**
   * Qualified name of the argument or of the context item: a processing instruction gives its
   * target, elements and attributes give their node name, other nodes give "", and an empty
   * argument gives null.
   */
  public static class FnName implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("name", 0, 1),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 0, 1, arguments);
      Object arg;
      if (arguments.length == 0) {
        arg = context.value;
      } else {
        arg = arguments[0];
      }
      Node node = assureNodeArgumentOrNull(arg);
      if (node != null) {
        int nodeType = node.getNodeType();
        if (nodeType == Node.PROCESSING_INSTRUCTION_NODE) {
          return node.getProcessingInstructionTarget();
        }

        if (nodeType != Node.ELEMENT_NODE && nodeType != Node.ATTRIBUTE_NODE) {
          return "";
        }

        return node.getNodeName();
      }

      return null;
    }
  }
  /**
   * Like name, but elements and attributes give only the part after any prefix, via
   * AXml.getLocalName.
   */
  public static class FnLocalName implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("local-name", 0, 1),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 0, 1, arguments);
      Object arg;
      if (arguments.length == 0) {
        arg = context.value;
      } else {
        arg =  arguments[0];
      }
      Node node = assureNodeArgumentOrNull(arg);
      if (node != null) {
        int nodeType = node.getNodeType();
        if (nodeType == Node.PROCESSING_INSTRUCTION_NODE) {
          return node.getProcessingInstructionTarget();
        }

        if (nodeType != Node.ELEMENT_NODE && nodeType != Node.ATTRIBUTE_NODE) {
          return "";
        }

        return AXml.getLocalName(node.getNodeName());
      }

      return null;
    }
  }
  /**
   * Namespace URI of an element or attribute; other nodes give "", and an empty argument gives
   * null.
   */
  public static class FnNamespaceURI implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("namespace-uri", 0, 1),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 0, 1, arguments);
      Object arg;
      if (arguments.length == 0) {
        arg = context.value;
      } else {
        arg =  arguments[0];
      }
      Node node = assureNodeArgumentOrNull(arg);
      if (node != null) {
        if (node.getNodeType() != Node.ELEMENT_NODE && node.getNodeType() != Node.ATTRIBUTE_NODE) {
          return "";
        }

        return node.getNamespaceURI();
      }

      return null;
    }
  }

  /**
   * Converts the argument, or the context item when there is none, to a double after a zero-or-one
   * check and atomization, so conversion failures become NaN instead of errors.
   */
  public static class FnNumber implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("number", 0, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 0, 1, arguments);
      Object arg;
      if (arguments.length == 0) {
        arg = context.value;
      } else {
        arg = arguments[0];
      }
      arg = fnZeroOrOne(arg);
      arg = fnDataItem(context, arg);
      return fnNumber(arg);
    }
  }

  public static Double fnNumber(Object dataItem) {
    Double result = TypeConversion.toDouble(dataItem);
    if (result == null) {
      if ("INF".equals(dataItem)) {
        result = Double.POSITIVE_INFINITY;
      } else if ("-INF".equals(dataItem)) {
        result = Double.NEGATIVE_INFINITY;
      } else {
        result = Double.NaN;
      }
    }
    return result;

  }

  public static class FnLang implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  /**
   * Implements the "is" operator: has no function keys, returns null when either operand is empty,
   * and otherwise compares the two nodes with equals.
   */
  public static class OpIsSameNode implements XPathFunction {

    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
      assureArgumentCount(this, 2, args);
      Node arg1 = assureNodeArgumentOrNull(args[0]);
      Node arg2 = assureNodeArgumentOrNull(args[1]);
      if (arg1 == null) {
        return null;
      }
      if (arg2 == null) {
        return null;
      }
      return arg1.equals(arg2);
    }
  }

  /**
   * Implements "<<": true when the first node comes earlier in document order; an empty operand
   * gives null.
   */
  public static class OpNodeBefore implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
      assureArgumentCount(this, 2, args);
      Node arg1 = assureNodeArgumentOrNull(args[0]);
      Node arg2 = assureNodeArgumentOrNull(args[1]);
      if (arg1 == null) {
        return null;
      }
      if (arg2 == null) {
        return null;
      }
      return compareDocumentOrder(arg1, arg2) < 0;
    }
  }

  /**
   * Implements ">>": true when the first node comes later in document order; an empty operand
   * gives null.
   */
  public static class OpNodeAfter implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
      assureArgumentCount(this, 2, args);
      Node arg1 = assureNodeArgumentOrNull(args[0]);
      Node arg2 = assureNodeArgumentOrNull(args[1]);
      if (arg1 == null) {
        return null;
      }
      if (arg2 == null) {
        return null;
      }
      return compareDocumentOrder(arg1, arg2) > 0;
    }
  }

  /**
   * Follows parent links from the argument, or from the context item, up to the node that has no
   * parent; an empty argument gives null.
   */
  public static class FnRoot implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("root", 0, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 0, 1, arguments);
      Object arg;
      if (arguments.length == 1) {
        arg = arguments[0];
      } else {
        arg = context.value;
      }
      Node node = assureNodeArgumentOrNull(arg);
      if (node != null) {
        while (node.getParentNode() != null) {
          node = node.getParentNode();
        }
        return node;
      }
      return null;
    }
  }

  /**
   * Computes the effective boolean value. An empty sequence is false, a sequence starting with a
   * node is true whatever follows, and a sequence of more than one atomic item throws. A single
   * value is then judged by type: untyped content is read as a string, so a non-empty text such as
   * "0" is true, and the number 0 or NaN is false.
   */
  public static boolean fnBoolean(Object o) {
    if (o instanceof Iterable) {
      Iterator iter = ((Iterable)o).iterator();
      if (!iter.hasNext()) {
        return false;
      }
      // The first item replaces the sequence, so the single-value checks below also apply to
      // one-item sequences.
      o= iter.next();
      if (o instanceof Node) {
        return true;
      } else {
        if (iter.hasNext()) {
          throw new XPathException("fn:boolean not defined for non node sequence with more than one items, type: "+o.getClass().getSimpleName());
        }
      }
     }

    if (o instanceof UntypedAtomic) {
      o = TypeConversion.toString(((UntypedAtomic)o).o);
    }

    if (o == null) {
      return false;
    }

    if (o instanceof Node) {
      return true;
    }

    if (o instanceof Boolean) {
      return ((Boolean)o).booleanValue();
    }

    if (o instanceof Number) {
      double d = ((Number)o).doubleValue();
      if (d == 0 || Double.isNaN(d)) {
        return false;
      }
      return true;
    }

    if (o instanceof String) {
      return ((String)o).length() > 0;
    }

    throw new XPathException("fn:boolean: not defined for argument type: "+o.getClass().getSimpleName());
  }

  /**
   * Exposes fnBoolean as the boolean function.
   */
  public static class FnBoolean implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("boolean", 1, 1),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      return fnBoolean(arguments[0]);
    }
  }

  /**
   * Returns the 1-based positions at which the search value occurs in the atomized sequence.
   * Example: index-of((10, 20, 10), 10) gives (1, 3).
   */
  public static class FnIndexOf implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys()    {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("index-of", 2, 3),
      };
    }
    @Override
    public Object f(final XPathExpr parentExpr, final XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 2, 3, arguments);

      Object arg1 = fnData(context, arguments[0]);
      // The search value must be exactly one atomic item; the sequence argument is atomized item
      // by item by fnData.
      final Object arg2 = assureAnyTypeArgument(context, arguments[1]);

      if (arguments.length == 3) {
        // A collation argument is rejected, and only after the other two arguments have been
        // evaluated.
        throw new XPathException("FnIndexOf: collation argument not supported (yet)");
      }

      FFactory<Object, Object> map = new FFactory<Object, Object>() {
        @Override
        public F<Object,Object> newF() {
          return new F<Object,Object>() {
            // The running position is held by the function returned from newF, so it counts from 1
            // within the sequence being mapped.
            int position = 0;
            @Override
            public Object f(Object item) {
              position++;
              // numbers of different types (2.0, 2) are equal by value, as with eq
              if (TypeConversion.equals(item, arg2) || (item instanceof Number && arg2 instanceof Number
                  && ((Number) item).doubleValue() == ((Number) arg2).doubleValue())) {
                return position;
              }
              return null;
            }
          };
        }
      };

      F<Object, Boolean> notNull = new F<Object, Boolean>() {
        @Override
        public Boolean f(Object item) {
          return item != null;
        }
      };

      if (arg1 instanceof Iterable) {
        // Nested sequences are flattened first, non-matches are mapped to null and then removed,
        // leaving only positions.
        return filter(map(flatten((Iterable) arg1), map), notNull);
      } else {
        // A single non-sequence item yields position 1 on a match and null otherwise.
        return map.newF().f(arg1);
      }
    }
  }

  /**
   * True for null and for an Iterable that contains only nulls; any other single value makes the
   * sequence non-empty.
   */
  public static class FnEmpty implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("empty", 1, 1),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      Object arg1 = arguments[0];
      if (arg1 == null) {
        return true;
      }
      if (arg1 instanceof Iterable) {
        for (Object o : (Iterable) arg1) {
          if (o != null) {
            return false;
          }
        }
        return true;
      }
      return false;
    }
  }

  /**
   * Mirror of empty: true as soon as one non-null item is found.
   */
  public static class FnExists implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("exists", 1, 1),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      Object arg1 = arguments[0];
      if (arg1 == null) {
        return false;
      }
      if (arg1 instanceof Iterable) {
        for (Object o : (Iterable) arg1) {
          if (o != null) {
            return true;
          }
        }
        return false;
      }
      return true;
    }
  }

  /**
   * Removes duplicate values from a sequence lazily, comparing items by the toString of their
   * atomized value; the first occurrence is kept and is returned as the original item, not as its
   * atomized form.
   */
  public static class FnDistinctValues implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("distinct-values", 1, 1),
      };
    }
    @Override
    public Object f(final XPathExpr parentExpr, final XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      Object arg1 = arguments[0];

      if (arg1 instanceof Iterable) {
        FFactory<Object, Boolean> filter = new FFactory<Object, Boolean>() {
          @Override
          public F<Object, Boolean> newF() {
            return new F<Object, Boolean>() {
              // Seen values are held by the predicate returned from newF, keyed by their string
              // form.
              HashSet<String> values = new HashSet<>();
              @Override
              public Boolean f(Object item) {
                if (item == null)
                  return false;

                item = assureAnyTypeArgumentOrNull(context, item);
                if (item == null)
                  return false;

                return values.add(item.toString());
              }
            };
          }
        };

        return filter((Iterable) arg1, filter);

      } else {
        // A single value or null has no duplicates and is returned as it is.
        return arg1;
      }
    }
  }

  /**
   * Inserts a sequence into another at a position read as a Long; single values on either side are
   * wrapped as one-item lists so IterableFj.insert always works on Iterables.
   */
  public static class FnInsertBefore implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("insert-before", 3, 3),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 3, arguments);
      Object arg1 = arguments[0];
      int idx = assureLongArgument(context, arguments[1]).intValue();
      Object arg2  = arguments[2];

      if (!(arg1 instanceof Iterable)) {
        arg1 = Collections.singletonList(arg1);
      }
      if (!(arg2 instanceof Iterable)) {
        arg2 = Collections.singletonList(arg2);
      }

      return insert((Iterable) arg1, idx, (Iterable) arg2).flatten();
    }
  }

  /**
   * Drops the item at the given 1-based position; a position outside the sequence leaves it
   * unchanged. Example: remove((a, b, c), 2) gives (a, c).
   */
  public static class FnRemove implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("remove", 2, 2),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 2, arguments);
      Object arg1 = arguments[0];
      final int idx = assureLongArgument(context, arguments[1]).intValue();

      if (arg1 instanceof Iterable) {
        FFactory<Object, Boolean> filter = new FFactory<Object, Boolean>() {
          @Override
          public F<Object, Boolean> newF() {
            return new F<Object, Boolean>() {
              // Position counter held by the predicate from newF, counting every item including
              // nulls.
              int position = 0;
              @Override
              public Boolean f(Object item) {
                position++;
                return position != idx;
              }
            };
          }
        };

        return filter((Iterable) arg1, filter);

      } else {
        // A single item sits at position 1, so only index 1 removes it.
        if (idx == 1)
          return null;
        return arg1;
      }
    }
  }

  /**
   * Copies the sequence into a new list and reverses it; a single value is already its own
   * reverse.
   */
  public static class FnReverse implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("reverse", 1, 1),
      };
    }

    @Override
    public Object f(final XPathExpr parentExpr, final XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      Object arg1 = arguments[0];
      if (arg1 instanceof Iterable) {
        ArrayList<Object> list = new ArrayList<>();
        for (Object o : ((Iterable) arg1)) {
          list.add(o);
        }
        Collections.reverse(list);
        return list;
      } else {
        return arg1;
      }
    }
  }

  /**
   * Selects items by a rounded 1-based start and optional rounded length; end is an exclusive
   * position. Example: subsequence((a, b, c, d, e), 2, 3) gives idx 2 and end 5, keeps positions
   * 2, 3 and 4, giving (b, c, d).
   */
  public static class FnSubsequence implements XPathFunction {

    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("subsequence", 2, 3),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 2, 3, arguments);
      Object arg1 = arguments[0];
      final int idx = (int) Math.round(assureNumericArgument(context, arguments[1]).doubleValue());
      // Without a length the end is Integer.MAX_VALUE, so every item from the start on is kept.
      final int end = (arguments.length == 3) ? idx + (int) Math.round(assureNumericArgument(context, arguments[2]).doubleValue()) : Integer.MAX_VALUE;

      if (arg1 instanceof Iterable) {
        FFactory<Object, Boolean> filter = new FFactory<Object, Boolean>() {
          @Override
          public F<Object, Boolean> newF() {
            return new F<Object, Boolean>() {
              int position = 0;
              @Override
              public Boolean f(Object item) {
                position++;
                // BREAK stops the filtering once the end position is reached, so the rest of the
                // input is never read.
                if (position >= end)
                  return FilteringIterable.BREAK;
                return position >= idx;
              }
            };
          }
        };

        return filter((Iterable) arg1, filter);

      } else {
        // A single value sits at position 1 and is kept only when the half-open range [idx, end)
        // covers 1.
        if (idx <= 1 && 1 < end)
          return arg1;
        else
          return null;
      }
    }
  }

  public static class FnUnordered implements XPathFunction {

    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("unordered", 1, 1),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      // Order is not changed; the argument is returned as it is.
      return arguments[0];
    }
  }

  /*--------------------------------------------------------------------------*/
  // Sequence Cardinality Functions

  public static class FnZeroOrOne implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("zero-or-one", 1, 1),
      };
    }

    /**
     * Returns the item, or null for an empty sequence, and throws when more than one item is
     * present.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      return fnZeroOrOne(arguments[0]);
    }
  }

  public static class FnOneOrMore implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("one-or-more", 1, 1),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      // For a sequence this returns the lazy wrapper from fnOneOrMore, so an empty input is
      // reported when the result is iterated.
      return fnOneOrMore(arguments[0]);
    }
  }

  public static class FnExactlyOne implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("exactly-one", 1, 1),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      // Returns the single item or throws for an empty or longer sequence.
      return fnExactlyOne(arguments[0]);
    }
  }

  public static class FnDeepEqual implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("deep-equal", 2, 3),
      };
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      // Implements deep-equal without collations; a third argument throws.
      assureArgumentCount(this, 2, 3, arguments);
      if (arguments.length == 3) {
        throw new XPathException("fn:deep-equal: collation argument not supported (yet)");
      }
      return deepEqual(arguments[0], arguments[1]);
    }

    /**
     * Turns both operands into Iterables, checks they have the same length, then compares items
     * pair by pair. Each input is iterated twice, so it must be possible to iterate it again.
     */
    private boolean deepEqual(Object arg1, Object arg2) {
      if (!(arg1 instanceof Iterable)) {
        if (arg1 == null) {
          arg1 = IterableFj.empty();
        } else {
          arg1 = Collections.singletonList(arg1);
        }
      }
      if (!(arg2 instanceof Iterable)) {
        if (arg2 == null) {
          arg2 = IterableFj.empty();
        } else {
          arg2 = Collections.singletonList(arg2);
        }
      }

      // sequences have the same number of items
      Iterator iter1 = ((Iterable)arg1).iterator();
      Iterator iter2 = ((Iterable)arg2).iterator();
      // Two empty sequences are equal without any item comparison.
      if (!iter1.hasNext() && !iter2.hasNext()) return true;
      while (iter1.hasNext()) {
        if (!iter2.hasNext()) return false;
        iter1.next();
        iter2.next();
      }
      if (iter2.hasNext()) return false;

      // every item is deep-equal
      iter1 = ((Iterable)arg1).iterator();
      iter2 = ((Iterable)arg2).iterator();
      while (iter1.hasNext()) {
        if (!areItemsDeepEqual(iter1.next(), iter2.next())) return false;
      }
      return true;
    }

    private boolean areItemsDeepEqual(Object item1, Object item2) {
      // Nested sequences recurse into deepEqual; a node never equals an atomic value.
      if (item1 instanceof Iterable || item2 instanceof Iterable) return deepEqual(item1, item2);
      if (item1 instanceof Node) {
        if (item2 instanceof Node) {
          return areNodesDeepEqual((Node)item1, (Node)item2);
        } else {
          return false;
        }
      }
      if (item2 instanceof Node) return false;
      return areAtomicValuesEqual(item1, item2);
    }

    /**
     * Compares two nodes of the same kind. Attributes compare names and typed values, comments and
     * text compare their string values, processing instructions compare name and value, documents
     * compare their children, and elements compare name, attributes regardless of order, and
     * children. Any other kind throws.
     */
    private boolean areNodesDeepEqual(Node node1, Node node2) {
      int nodeType = node1.getNodeType();
      if (nodeType != node2.getNodeType()) return false;
      switch (nodeType) {

        case Node.ATTRIBUTE_NODE:
          return equal(node1.getNodeName(), node2.getNodeName()) && deepEqual(node1.getNodeValueObject(), node2.getNodeValueObject());

        case Node.COMMENT_NODE:
        case Node.TEXT_NODE:
          return areAtomicValuesEqual(node1.getNodeValue(), node2.getNodeValue());

        case Node.DOCUMENT_NODE:
          return deepEqual(getTextAndElementChildren(node1), getTextAndElementChildren(node2));

        case Node.ELEMENT_NODE:
          if (!equal(node1.getNodeName(), node2.getNodeName())) return false;

          // attributes are pairwise deep-equal regardless their order
          List<Node> node1AttrList = new ArrayList<>();
          // Attributes are reached through getFirstAttrNode and then the sibling links.
          for (Node attr = node1.getFirstAttrNode(); attr != null; attr = attr.getNextSibling()) {
            node1AttrList.add(attr);
          }
          List<Node> node2AttrList = new ArrayList<>();
          for (Node attr = node2.getFirstAttrNode(); attr != null; attr = attr.getNextSibling()) {
            node2AttrList.add(attr);
          }
          if (node1AttrList.size() != node2AttrList.size()) return false;
          // Each attribute of the first element must deep-equal some attribute of the second; with
          // equal counts this matches attribute sets in any order. Every pair goes through
          // deepEqual, which wraps each node as a one-item sequence and compares the nodes.
          for (Node attrNode1: node1AttrList) {
            boolean equal = false;
            for (Node attrNode2: node2AttrList) {
              if (deepEqual(attrNode1, attrNode2)) {
                equal = true;
                break;
              }
            }
            if (!equal) return false;
          }

          // Only element and text children take part, so comments and processing instructions
          // among the children do not affect the result.
          return deepEqual(getTextAndElementChildren(node1), getTextAndElementChildren(node2));

        case Node.PROCESSING_INSTRUCTION_NODE:
          return equal(node1.getNodeName(), node2.getNodeName()) && areAtomicValuesEqual(node1.getNodeValue(), node2.getNodeValue());

        default:
          throw new XPathException("fn:deep-equal: undefinied comparison for node type "+nodeType);
      }
    }

    /**
     * Evaluates the union of child::* and child::text() with the given node as context item,
     * giving the element and text children compared by deepEqual.
     */
    private Object getTextAndElementChildren(Node node) {
      XPathExprUnion expr = new XPathExprUnion(null, null,
        new XPathExprNodeTest(null, null, CHILD, new TestInfo(XPathLexer.Token.WILDCARD), null));
      expr.addArgument(new XPathExprNodeTest(null, null, CHILD, new TestInfo(XPathLexer.Token.TEXT), null));

      return expr.eval(new XPathContext(node));
    }

    private boolean areAtomicValuesEqual(Object value1, Object value2) {
      // two NaN values are considered equal
      if ((value1 instanceof Double && ((Double)value1).isNaN() || value1 instanceof Float && ((Float)value1).isNaN()) &&
          (value2 instanceof Double && ((Double)value2).isNaN() || value2 instanceof Float && ((Float)value2).isNaN())) return true;
      // An XPathException from comparing incomparable values, such as a string against a date,
      // counts as unequal rather than as an error.
      try {
        return equal(value1, value2);
      } catch (XPathException e) {
        return false;
      }
    }

    /**
     * A null on either side gives false; otherwise both values are reduced to at most one item and
     * compared with value equality, so NaN handling follows opCompare.
     */
    private boolean equal(Object value1, Object value2) {
      if (value1 == null || value2 == null) return false;
      value1 = fnZeroOrOne(value1);
      value2 = fnZeroOrOne(value2);
      return opCompare(VC_EQUAL, value1, value2);
    }
  }

  /*--------------------------------------------------------------------------*/
  // Node Set Operators

  public static Object opUnion(Object arg1, Object arg2) {
    // Union of two node sequences: an empty operand returns the other unchanged; otherwise both
    // are flattened together, duplicate nodes are dropped, and the result is sorted into document
    // order.
    if (arg1 == null) {
      return arg2;
    }

    if (arg2 == null) {
      return arg1;
    }

    ArrayList<Object> args = new ArrayList<>();
    args.add(arg1);
    args.add(arg2);

    return opOrderNodes(opDistinctNodes(IterableFj.flatten(args)));
  }

  /**
   * Intersection: the nodes of the first operand are collected into a set, and the second operand
   * is filtered against it, so the result follows the order of the second operand. An empty
   * operand gives null, and any atomic item throws.
   */
  public static Object opIntersect(Object arg1, Object arg2) {
    if (arg1 == null || arg2 == null) {
      return null;
    }

    final HashSet<Node> set = new HashSet<>();
    if (arg1 instanceof Iterable) {
      for (Object o1 : (Iterable<Object>) arg1) {
        if (o1 == null)
          continue;

        if (o1 instanceof Node) {
          set.add((Node)o1);
        } else {
          throw new XPathException("op:intersect: node() type required, got: "+o1.getClass().getSimpleName());
        }
      }
    } else {
      if (arg1 instanceof Node) {
        set.add((Node)arg1);
      } else {
        throw new XPathException("op:intersect: node() type required, got: "+arg1.getClass().getSimpleName());
      }
    }

    F<Object, Boolean> filter = new F<Object, Boolean>() {
      @Override
      public Boolean f(Object item) {
        if (item == null)
          return false;

        if (item instanceof Node) {
          return set.contains(item);
        }

        throw new XPathException("op:intersect: node() type required, got: "+item.getClass().getSimpleName());
      }
    };

    if (arg2 instanceof Iterable) {
      return filter((Iterable) arg2, filter);
    } else {
      if (filter.f(arg2)) {
        return arg2;
      }
      return null;
    }
  }

  /**
   * Difference: the nodes of the second operand are collected into a set, and the first operand is
   * filtered to the nodes not in it. An empty second operand returns the first unchanged, and any
   * atomic item throws.
   */
  public static Object opExcept(Object arg1, Object arg2) {
    if (arg2 == null) {
      return arg1;
    }

    final HashSet<Node> set = new HashSet<>();
    if (arg2 instanceof Iterable) {
      for (Object o2 : (Iterable<Object>) arg2) {
        if (o2 == null)
          continue;

        if (o2 instanceof Node) {
          set.add((Node)o2);
        } else {
          throw new XPathException("op:except: node() type required, got: "+o2.getClass().getSimpleName());
        }
      }
    } else {
      if (arg2 instanceof Node) {
        set.add((Node)arg2);
      } else {
        throw new XPathException("op:except: node() type required, got: "+arg2.getClass().getSimpleName());
      }
    }

    F<Object, Boolean> filter = new F<Object, Boolean>() {
      @Override
      public Boolean f(Object item) {
        if (item == null)
          return false;

        if (item instanceof Node) {
          return !set.contains(item);
        }

        throw new XPathException("op:except: node() type required, got: "+item.getClass().getSimpleName());
      }
    };

    if (arg1 instanceof Iterable) {
      return filter((Iterable) arg1, filter);
    } else {
      if (filter.f(arg1)) {
        return arg1;
      }
      return null;
    }
  }

  /*--------------------------------------------------------------------------*/
  // Aggregate Functions

  public static class FnCount implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("count", 1, 1),
      };
    }

    @Override
    public Object f(final XPathExpr parentExpr, final XPathContext context, Object[] arguments) {
      // Counts the non-null items as a Long; null counts as 0 and any other single value as 1.
      assureArgumentCount(this, 1, arguments);
      Object arg1 = arguments[0];
      if (arg1 == null) {
        return 0l;
      }

      if (arg1 instanceof Iterable) {
        int count = 0;
        for (Object arg : (Iterable<Object>) arg1) {
          if (arg == null)
            continue;
          count++;
        }
        return (long)count;
      }

      return 1l;
    }
  }

  public static class FnAvg implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("avg", 1, 1),
      };
    }

    /**
     * Averages the numeric values as doubles, skipping empty items. An empty sequence gives null,
     * and a single non-sequence argument is returned as its coerced number, not as a double.
     * Example: (1, 2, 4) gives 7.0 / 3, about 2.333.
     */
    @Override
    public Object f(final XPathExpr parentExpr, final XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      Object arg1 = arguments[0];

      if (arg1 instanceof Iterable) {
        int count = 0;
        double sum = 0;
        for (Object o : (Iterable<Object>) arg1) {
          // Each item is atomized and coerced, so untyped node content is parsed as a double and
          // non-numeric items throw.
          Number n = assureNumericArgumentOrNull(context, o);
          if (n == null)
            continue;
          count++;
          sum += n.doubleValue();
        }
        if (count == 0) {
          return null;
        }
        return sum / count;
      }

      return assureNumericArgumentOrNull(context, arg1);
    }
  }

  public static class FnMax implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("max", 1, 1),
      };
    }

    /**
     * Largest value by opCompare; untyped content is converted to a double first, and values that
     * cannot be ordered together make opCompare throw.
     */
    @Override
    public Object f(final XPathExpr parentExpr, final XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      Object arg1 = arguments[0];

      if (arg1 instanceof Iterable) {
        Object max = null;
        for (Object o : (Iterable<Object>) arg1) {
          Object n = assureAnyTypeArgumentOrNull(context, o);
          if (n == null) {
            continue;
          }
          if (n instanceof UntypedAtomic) {
            n = TypeConversion.toDoubleEx(((UntypedAtomic)n).o);
          }
          // A NaN item ends the scan at once and is the result, whatever other items hold.
          if (isNaN(n)) {
            return n;
          }
          if (max == null) {
            max = n;
          } else if (opCompare(n, max) > 0) {
            max = n;
          }
        }
        return max;
      }

      // A single non-sequence argument is atomized and returned, with untyped content converted to
      // a double.
      Object n = assureAnyTypeArgumentOrNull(context, arg1);
      if (n instanceof UntypedAtomic) {
        n = TypeConversion.toDoubleEx(((UntypedAtomic)n).o);
      }
      return n;
    }
  }

  public static class FnMin implements XPathFunction {

    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("min", 1, 1),
      };
    }

    /**
     * Smallest value by opCompare, with the same untyped-to-double conversion as max.
     */
    @Override
    public Object f(final XPathExpr parentExpr, final XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      Object arg1 = arguments[0];

      if (arg1 instanceof Iterable) {
        Object min = null;
        for (Object o : (Iterable<Object>) arg1) {
          Object n = assureAnyTypeArgumentOrNull(context, o);
          if (n == null) {
            continue;
          }
          if (n instanceof UntypedAtomic) {
            n = TypeConversion.toDoubleEx(((UntypedAtomic)n).o);
          }
          // A NaN item is returned at once, as in max.
          if (isNaN(n)) {
            return n;
          }
          if (min == null) {
            min = n;
          } else if (opCompare(n, min) < 0) {
            min = n;
          }
        }
        return min;
      }

      Object n = assureAnyTypeArgumentOrNull(context, arg1);
      if (n instanceof UntypedAtomic) {
        n = TypeConversion.toDoubleEx(((UntypedAtomic)n).o);
      }
      return n;
    }
  }

  public static class FnSum implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("sum", 1, 1),
      };
    }

    /**
     * Sums numeric items as doubles, so a sequence result is always a Double and one with no
     * numbers gives 0.0; a single non-sequence argument is returned as its coerced number, and
     * null gives null.
     */
    @Override
    public Object f(final XPathExpr parentExpr, final XPathContext context, Object[] arguments) {
      assureArgumentCount(this, 1, arguments);
      Object arg1 = arguments[0];

      if (arg1 instanceof Iterable) {
        double sum = 0;
        for (Object o : (Iterable<Object>) arg1) {
          Number n = assureNumericArgumentOrNull(context, o);
          if (n == null)
            continue;
          sum += n.doubleValue();
        }
        return sum;
      }

      return assureNumericArgumentOrNull(context, arg1);
    }
  }


  /*--------------------------------------------------------------------------*/
  // Document Handling

  public static class FnId implements XPathFunction {

    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  public static class FnIdref implements XPathFunction {

    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }

    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  public static class FnDoc implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("doc", 1, 1),
      };
    }
    /**
     * Loads an XML document from a URL and returns its document node. A content handler for AXml
     * is tried first, then the raw stream is parsed, and every failure is logged and rethrown. The
     * elapsed time is logged in the finally block whether the call succeeds or fails.
     */
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      long t = System.currentTimeMillis();
      assureArgumentCount(this, 1, arguments);
      String s = assureStringArgument(context, arguments[0]);

      try {
        URL url = new URL(s);
        URLConnection conn = url.openConnection();

        AXml resultXml = null;
        try {
            // URLConnection.getContent with a class list returns null when no listed type fits, or
            // throws UnknownServiceException when the protocol has no content support; both lead
            // to the stream fallback below.
            resultXml = (AXml)conn.getContent(new Class[] { AXml.class });
        } catch (UnknownServiceException e) {
            // do nothing fallback is below
        }
        if (resultXml == null) {
          // parse the raw content stream
          InputStream in = conn.getInputStream();
          // A TransferableStream is not parsed here; its content is handed to MyReader through an
          // RMIResultFactory, and MyReader keeps the parsed document.
          if (in instanceof TransferableStream) {
            context.getLogger().info("FnDoc: " + s + " RMIInputStream");
            final TransferableStream rin = (TransferableStream)in;
            final MyReader myReader = new MyReader();
            RMIResultFactory reader = RMIResultFactory.forOutput(myReader);
            rin.transfer2(reader.getKey(), 0);
            reader.getKey();
            resultXml = myReader.get();
          } else {
            try {
              resultXml = CXmlUtil.parse(in);
            } finally {
              // Closing errors are swallowed so that the parse result or its exception decides the
              // outcome.
              try {
                in.close();
              } catch (Throwable t1) {
              }
            }
          }
        }
        return resultXml.getDocumentNode();

      } catch (Exception e) {
        Logger logger = context.getLogger();
        if (logger.isLoggable(Level.INFO)) {
          // The logged cause is the deepest one in the chain, which usually names the underlying
          // failure more precisely than the wrapper does.
          Throwable cause = getCause(e);
          if (cause == null || cause == e) {
            logger.info("FnDoc failed: " + s + ": " + e);
          } else {
            logger.info("FnDoc failed: " + s + ": " + e + "\n" + "  cause:" + cause);
          }
        }
        // Runtime exceptions, including XPathException, keep their type; checked exceptions are
        // wrapped in an XPathException.
        if (e instanceof RuntimeException) {
          throw (RuntimeException)e;
        }
        throw new XPathException(e);

      } finally {
        Logger logger = context.getLogger();
        if (logger.isLoggable(Level.INFO)) {
          logger.info("FnDoc: " + s + ", "
              + (System.currentTimeMillis() - t) + "ms");
        }
      }
    }
  }

  /**
   * Walks the cause chain to its last element and stops at a self-referencing cause. Example: A
   * caused by B caused by C returns C; if A has no cause at all, null is returned.
   */
  private static Throwable getCause(Throwable e) {
    do {
      e = e.getCause();
    } while (e != null && e.getCause() != null && e.getCause() != e);
    return e;
  }

  /**
   * Receives the stream given by RMIResultFactory and parses it with CXmlUtil; get returns null
   * until read has run.
   */
  private static final class MyReader
    implements RMIResultFactory.InputStreamByteReader
  {
    private CXml resultXml;

    @Override
    public void read(Map<String, String> headerFields, InputStream in) throws IOException {
      try {
        resultXml = CXmlUtil.parse(in);
      } catch (SAXException e) {
        // SAX parse errors are wrapped so that they fit the IOException signature of read.
        throw new IOException(e);
      }
    }

    public CXml get() {
      return resultXml;
    }
  }

  public static class FnDocAvailable implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  public static class FnCollection implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  public static class FnElementWithId implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  /*--------------------------------------------------------------------------*/
  // Context Functions

  public static class FnPosition implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("position", 0, 0),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      // Returns the context position maintained by the evaluating expression.
      assureArgumentCount(this, 0, arguments);
      return context.getPosition();
    }
  }

  public static class FnLast implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("last", 0, 0),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      // Returns the context size maintained by the evaluating expression.
      assureArgumentCount(this, 0, arguments);
      return context.getLast();
    }
  }

  /*--------------------------------------------------------------------------*/
  // Current Date and Time Functions

  public static class FnCurrentDateTime implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("current-dateTime", 0, 0),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      // Reads System.currentTimeMillis when the function is called and builds a dateTime value
      // from it.
      return XsDateTime.fromMilliseconds(DATE_TIME, System.currentTimeMillis());
    }
  }

  public static class FnCurrentDate implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("current-date", 0, 0),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      // Builds a date value from System.currentTimeMillis at the time of the call.
      return XsDateTime.fromMilliseconds(DATE, System.currentTimeMillis());
    }
  }

  public static class FnCurrentTime implements XPathFunction {
    @Override
    public XPathFunctionKey[] getKeys() {
      return new XPathFunctionKey[] {
        new XPathFunctionKey("current-time", 0, 0),
      };
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      // Builds a time value from System.currentTimeMillis at the time of the call.
      return XsDateTime.fromMilliseconds(TIME, System.currentTimeMillis());
    }
  }

  public static class FnImplicitTimezone implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  public static class FnDefaultCollation implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

  public static class FnStaticBaseURI implements XPathFunction { // TODO
    @Override
    public XPathFunctionKey[] getKeys() {
      return null;
    }
    @Override
    public Object f(XPathExpr parentExpr, XPathContext context, Object[] arguments) {
      return null;
    }
  }

}
