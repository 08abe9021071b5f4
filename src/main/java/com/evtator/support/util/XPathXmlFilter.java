package com.evtator.support.util;

import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.model.DataObject;
import com.evtator.support.util.dialogdef.ErrorHandler;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XMLSorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Filters AXml elements either by a formula expression or by a QBE filter
 * definition. The filter instance is also capable to filter lists.
 *
 * A filter returns {@code true} on {@link #accepts(AXml)} if the given
 * object matches the filter expression.
 */
public class XPathXmlFilter {

    /** Thread local evaluator. Helpful for reuse of the filter. */
    private static final ThreadLocal<ExprEvaluator> defaultEvaluator = new ThreadLocal<ExprEvaluator>();

    /**
     * The no-op filter is a filter that accepts every element. It's returned by
     * {@link #noOpFilter()}.
     */
    private static final XPathXmlFilter NO_OP_FILTER = new XPathXmlFilter() {

        // Accepts every element. Because the private constructor marks it initialized, init never
        // parses anything here. With no expression set, no evaluator clearing happens either.
        @Override
        protected boolean acceptsInternal(AXml element) {
            return true;
        }

    };

    /** The filter expression without a leading '='. */
    protected final String filterExpressionString;
    /** The QBE filter definition */
    private final AXml filterDefinition;
    /** Parsed experssion instance */
    private Expr expression;

    /** The XML filter instance */
    private XmlFilter qbeFilter;

    /** Access to the variable map */
    private ThreadLocal<ExprEvaluator> evaluators = new ThreadLocal<ExprEvaluator>();

    /** Initialzed flag. Initialization is done via lazy start. */
    private boolean isInitialized;

    /**
     * Only takes effect if set before the first filtering call. If none is set, init creates a
     * handler that logs.
     */
    private ExprParseErrorHandler errorHandler;

    /** Flag if the variables and the slot '' must be cleared after each call. */
    private boolean autoClearEvaluator = true;

    /**
     * Used only for NO_OP_FILTER. There is nothing to parse, so it starts out initialized.
     */
    private XPathXmlFilter() {
        this.filterExpressionString = null;
        this.filterDefinition = null;
        this.isInitialized = true;
    }

    /**
     * XPathXmlFilter
     * @param expression The formula expression, optionally prefixed with '='.
     */
    public XPathXmlFilter(String expression) {
       // A single leading '=' is stripped, e.g. "=a=b" becomes "a=b".
       this.filterExpressionString = expression.startsWith("=") ? expression.substring(1) : expression;
       this.filterDefinition = null;
    }

    /**
     * XPathXmlFilter
     * @param filterDefinition The QBE definition; a "condition" attribute is used as expression.
     */
    public XPathXmlFilter(AXml filterDefinition) {
        // A condition attribute takes precedence: when present, its expression is used and the QBE
        // children are ignored. A leading '=' is stripped, as in the String constructor.
        String expression = TypeConversion.toString(filterDefinition.getAttrObject("condition"));
        if (expression != null && expression.startsWith("=")) {
            expression = expression.substring(1);
        }
        this.filterExpressionString = expression;
        this.filterDefinition = filterDefinition;
    }

    /**
     * @param expression The same as <code>filterExpression</code>
     * @return The new filter instance or <code>null</code> if {@code expression} is not a {@code String}.
     */
    public static XPathXmlFilter fromExpression(Object expression) {
        if (!(expression instanceof String)) {
            return null;
        }
        return new XPathXmlFilter((String)expression);
    }

    /** @return The no-op filter. The filter accepts every element. */
    public static XPathXmlFilter noOpFilter() {
        return NO_OP_FILTER;
    }

    /**
     * Runs lazily, once per instance, on the first accepts or filter call. It parses the
     * expression if there is one, otherwise it builds the QBE filter. Changing errorHandler
     * afterwards no longer affects parsing.
     */
    private synchronized void init() {
        if (isInitialized) {
            return;          //NOSONAR
        }
        isInitialized = true;
        if (filterExpressionString != null) {
            if (errorHandler == null) {
                errorHandler = new ExprParseErrorHandlerImpl(new LogErrorHandler(ExprEvaluator.logger));
            }
            expression = ExprEvaluator.parseExpr(filterExpressionString, errorHandler);
        } else {
            qbeFilter = new XmlFilter(filterDefinition, true);
        }
    }

    /**
     * Remove the values of {@code this} evaluator.
     */
    public void clear() {
        // Only clears an evaluator already attached for the current thread; it never creates one.
        if (evaluators.get() != null) {
            evaluators.get().clear();
        }
    }

    /**
     * If no evaluator is set, the cleared per-thread default evaluator is used.
     */
    private void initDefaultEvaluator() {
        // All filters on this thread share the default evaluator. It is cleared each time it is
        // attached, so values left behind by another filter do not carry over.
        ExprEvaluator evaluator = defaultEvaluator.get();
        if (evaluator == null) {
            evaluator = new ExprEvaluator();
            defaultEvaluator.set(evaluator);
        }
        evaluator.clear();
        evaluators.set(evaluator);
    }

    /**
     * Set an error handler to handle non-parseable formula.
     * @param errorHandler a handler for exceptions.
     */
    public XPathXmlFilter setErrorHandler(ExprParseErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        return this;
    }

    /**
     * Set the evaluator to use. If no evaluator is given a default evaluator is
     * used during the filter process.
     * @param evaluator The evaluator to use to evaluate expressions.
     */
    public XPathXmlFilter setEvaluator(ExprEvaluator evaluator) {
        // The evaluator is stored per thread, so other threads keep their own evaluator or the
        // default one.
        evaluators.set(evaluator);
        return this;
    }

    /**
     * By default the variables and the slot '' are cleared after each call.
     * If disabled, they can be cleared by calling {@link #clear()}.
     *
     * @param autoClearEvaluator whether to clear the evaluator after each call
     */
    public XPathXmlFilter setAutoClearEvaluator(boolean autoClearEvaluator) {
        this.autoClearEvaluator = autoClearEvaluator;
        return this;
    }

    /**
     * Put the data into the given slot of the evaluator.
     *
     * @param name The name of the value
     * @param data The data
     * @return This instance
     */
    public XPathXmlFilter putSlot(String name, AXml data) {
        // Named slots survive the automatic clearing, which removes only the variables and the ""
        // slot.
        getEvaluator().putXml(name, data);
        return this;
    }

    /**
     * Put the data into the given slot of the evaluator.
     *
     * @param name The name of the value
     * @param data The data
     * @return This instance
     */
    public XPathXmlFilter putSlot(String name, AXml[] data) {
        getEvaluator().putXmls(name, data);
        return this;
    }

    public ExprEvaluator getEvaluator() {
        if (evaluators.get() == null) {
            initDefaultEvaluator();
        }
        return evaluators.get();
    }

    /**
     * The "" slot holds the element under test, which acceptsInternal puts there.
     */
    private void clearEvaluator() {
        getEvaluator().clearVariables();
        getEvaluator().removeXml("");
    }

    /**
     * @return Whether the element matches the filter; {@code false} for {@code null}.
     */
    public boolean accepts(AXml element) {
        if (element == null) {
            return false;
        }
        // init runs before the try so that expression is already set when the finally block
        // decides whether to clear.
        init();
        try {
            return acceptsInternal(element);
        } finally {
            /* Can be costly keep this one out of the inner loop */
            if (expression != null && autoClearEvaluator) {
                // Only expression filters use the evaluator; the QBE path leaves it untouched.
                clearEvaluator();
            }
        }
    }

    /**
     * @return Whether the XML of the data object matches the filter; {@code false} for {@code null}.
     */
    public boolean accepts(DataObject<?> dto) {
        if (dto == null) {
            return false;
        }

        init();
        try {
            // If xml() returns null, acceptsInternal gives false.
            return acceptsInternal(dto.xml());
        } finally {
            /* Can be costly keep this one out of the inner loop */
            if (expression != null && autoClearEvaluator) {
                clearEvaluator();
            }
        }
    }

    /**
     * @return Whether the XML of the element matches the filter; {@code false} for {@code null}.
     */
    public boolean accepts(XMLSorter.XmlObject element) {
        if (element == null) {
            return false;
        }
        init();
        try {
            return acceptsInternal(element.getXml());
        } finally {
            /* Can be costly keep this one out of the inner loop */
            if (expression != null && autoClearEvaluator) {
                clearEvaluator();
            }
        }
    }

    /**
     * Subclasses override this to change matching; the public methods take care of init and
     * clearing around it. A null element, or a filter with neither an expression nor a QBE filter,
     * gives false. The expression result is converted to boolean, falling back to false.
     */
    protected boolean acceptsInternal(AXml element) {
        if (element == null) {
            return false;
        }
        if (expression != null) {
            getEvaluator().putXml("", element);
            return TypeConversion.toBoolean(getEvaluator().evalExpr(expression), false);
        } else if (qbeFilter != null) {
            return qbeFilter.matches(element);
        }
        return false;
    }

    /**
     * @param elements The elements to be filtered
     * @return The matching elements
     */
    public <T extends AXml> List<T> filterXmls(Iterable<T> elements) {
        init();
        List<T> result = new ArrayList<T>();
        try {

            // Null elements are skipped. The "" slot is overwritten for each element, and the
            // evaluator is cleared only once, after the loop.
            for (T element : elements) {
                if (element != null && acceptsInternal(element)) {
                    result.add(element);
                }
            }
        } finally {
            /* Can be costly keep this one out of the inner loop */
            if (expression != null && autoClearEvaluator) {
                clearEvaluator();
            }
        }
        return result;
    }

    /**
     * @param elements The elements to be filtered
     * @return The matching elements
     */
    public <T extends XMLSorter.XmlObject> List<T> filterXmlObjects(Iterable<T> elements) {
        init();
        List<T> result = new ArrayList<T>();
        try {

            for (T element : elements) {
                if (element != null && acceptsInternal(element.getXml())) {
                    result.add(element);
                }
            }
        } finally {
            /* Can be costly keep this one out of the inner loop */
            if (expression != null && autoClearEvaluator) {
                clearEvaluator();
            }
        }
        return result;
    }

    /**
     * @param elements The elements to be filtered
     * @return The matching elements
     */
    public <T extends DataObject<?>> List<T> filterDataObjects(Iterable<T> elements) {
        init();
        List<T> result = new ArrayList<T>();
        try {

            for (T element : elements) {
                if (element != null && acceptsInternal(element.xml())) {
                    result.add(element);
                }
            }
        } finally {
            /* Can be costly keep this one out of the inner loop */
            if (expression != null && autoClearEvaluator) {
                clearEvaluator();
            }
        }
        return result;
    }

    /**
     * A error hander that implements {@link ExprParseErrorHandler} using
     * {@link ErrorHandler}.
     *
     */
    public static final class ExprParseErrorHandlerImpl implements ExprParseErrorHandler {

        final ErrorHandler errorHandler;

        public ExprParseErrorHandlerImpl(ErrorHandler errorHandler) {
            this.errorHandler = errorHandler;
        }

        @Override
        public void handleExprParseError(String invalidExpressionStr, Exception cause) {
            // The message carries the expression text and the cause's toString. The second
            // argument is always null.
            errorHandler.error("Could not parse formula '" + invalidExpressionStr + "': " + cause, null);
        }
    }

    /**
     * @return The node names of the QBE filter, or an empty set.
     */
    @Deprecated
    public Set<String> getNodeNameSet() {
        // Empty before the first filtering call and for expression filters, because init only
        // builds qbeFilter when there is no expression.
        if (qbeFilter != null) {
            return qbeFilter.getNodeNameSet();
        }
        return Collections.emptySet();
    }
}
