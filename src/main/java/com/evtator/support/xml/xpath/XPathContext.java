package com.evtator.support.xml.xpath;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import com.evtator.support.xml.Node;

/**
 * Dynamic context of an XPath/XSLT evaluation: the context item, its position, the variable
 * bindings and the XSLT state (current template, mode, stylesheets, message writer...).
 * <p>
 * Child contexts copy the public fields of their parent and see its variables. Variables are
 * bound under their declaration (an XPathExpr) or, for parameters passed by name and undeclared
 * "$name" references, under their name. A context marked by setNewVariableContext() starts a new
 * scope for parameters passed by name: lookups by name (not tunnel) stop there. Tunnel parameters
 * and declared variables are seen through all parents.
 */
public class XPathContext {

    /**
     * Position of the context item in the sequence being processed.
     */
    public interface GetPosition {
        int getPosition();
        int getLast();
    }

    /**
     * Current group and grouping key of xsl:for-each-group.
     */
    public interface GetGrouping {
        Object getGrouping();
        Object getGroupingKey();
    }

    /**
     * A message writer that takes the log level of xsl:message (attribute level).
     */
    public static abstract class LoggingMessageWriter extends Writer {
        public abstract void write(String message, Level level) throws IOException;
    }

    private static final Logger LOGGER = Logger.getLogger(XPathContext.class.getName());

    /** context item: null, a Node, XPathNodes or any atomic value */
    public Object value;
    public GetPosition getPosition;
    public GetGrouping getGrouping;
    /** the context of the current() function */
    public XPathContext currentContext;
    public XslExprImpl.XslTemplate currentTemplate;
    public XslExprImpl.XslStylesheet currentStylesheet;
    public XslExprImpl.XslStylesheet rootStylesheet;
    public String mode;
    /** the match of xsl:analyze-string, see regex-group() */
    public Matcher m;
    public Writer messageWriter;
    /** ids of the documents for generate-id(), root context only */
    public HashMap<Node, Integer> documentIDs;

    private final XPathContext parent;
    private HashMap<Object, Object> variables;
    private HashMap<Object, Object> tunnelVariables;
    private boolean newVariableContext;
    private Map<String, String> resultNamespaceDefs;
    private Locale locale;

    public XPathContext(Object value) {
        this.parent = null;
        this.value = value;
    }

    public XPathContext(XPathContext parent, Object value, GetPosition getPosition) {
        this.parent = parent;
        this.value = value;
        this.getPosition = getPosition;
        if (parent != null) {
            getGrouping = parent.getGrouping;
            currentContext = parent.currentContext;
            currentTemplate = parent.currentTemplate;
            currentStylesheet = parent.currentStylesheet;
            rootStylesheet = parent.rootStylesheet;
            mode = parent.mode;
            m = parent.m;
            messageWriter = parent.messageWriter;
        }
    }

    /**
     * Starts a new scope for parameters passed by name (call-template, apply-templates,
     * functions). Parameters already set in this context stay visible.
     */
    public XPathContext setNewVariableContext() {
        newVariableContext = true;
        return this;
    }

    public XPathContext getRootContext() {
        XPathContext c = this;
        while (c.parent != null)
            c = c.parent;
        return c;
    }

    private HashMap<Object, Object> map(boolean tunnel) {
        if (tunnel) {
            if (tunnelVariables == null)
                tunnelVariables = new HashMap<Object, Object>();
            return tunnelVariables;
        }
        if (variables == null)
            variables = new HashMap<Object, Object>();
        return variables;
    }

    /**
     * Binds a variable in this context, returns the value bound before in this context.
     */
    public Object setVariable(String name, Object value) {
        return map(false).put(name, value);
    }

    public Object setVariable(XPathExpr declaration, Object value) {
        return map(false).put(declaration, value);
    }

    public Object setVariable(String name, Object value, boolean tunnel) {
        return map(tunnel).put(name, value);
    }

    public Object setVariable(XPathExpr declaration, Object value, boolean tunnel) {
        return map(tunnel).put(declaration, value);
    }

    /**
     * Returns the context that binds key, or null. Lookups by name (not tunnel) stop at the
     * nearest new variable context when scoped is set.
     */
    private XPathContext find(Object key, boolean tunnel, boolean scoped) {
        for (XPathContext c = this; c != null; c = c.parent) {
            HashMap<Object, Object> map = tunnel ? c.tunnelVariables : c.variables;
            if (map != null && map.containsKey(key))
                return c;
            if (scoped && !tunnel && c.newVariableContext)
                return null;
        }
        return null;
    }

    /**
     * Returns the value of the variable name as seen from this context (all scopes).
     */
    public Object getVariable(String name) {
        XPathContext c = find(name, false, false);
        return c != null ? c.variables.get(name) : null;
    }

    public Object getVariable(XPathExpr declaration) {
        XPathContext c = find(declaration, false, false);
        return c != null ? c.variables.get(declaration) : null;
    }

    /**
     * Returns the parameter passed by name to the current scope, or a tunnel parameter.
     */
    public Object getVariable(String name, boolean tunnel) {
        XPathContext c = find(name, tunnel, true);
        if (c == null)
            return null;
        return (tunnel ? c.tunnelVariables : c.variables).get(name);
    }

    /**
     * True if the declared variable is bound, even to null.
     */
    public boolean containsVariable(XPathExpr declaration) {
        return find(declaration, false, false) != null;
    }

    public boolean containsVariable(String name, boolean tunnel) {
        return find(name, tunnel, true) != null;
    }

    /**
     * Returns the namespace definitions to add to result elements, never null.
     */
    public Map<String, String> getResultNamespaceDefs() {
        for (XPathContext c = this; c != null; c = c.parent) {
            if (c.resultNamespaceDefs != null)
                return c.resultNamespaceDefs;
        }
        return new HashMap<String, String>();
    }

    public void setResultNamespaceDefs(Map<String, String> resultNamespaceDefs) {
        this.resultNamespaceDefs = resultNamespaceDefs;
    }

    /**
     * Returns the locale for formatting, null for the default.
     */
    public Locale getLocale() {
        for (XPathContext c = this; c != null; c = c.parent) {
            if (c.locale != null)
                return c.locale;
        }
        return null;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Logger getLogger() {
        return LOGGER;
    }

    /**
     * position(): 1 if the context item is not part of a sequence.
     */
    public int getPosition() {
        return getPosition != null ? getPosition.getPosition() : 1;
    }

    /**
     * last(): 1 if the context item is not part of a sequence.
     */
    public int getLast() {
        return getPosition != null ? getPosition.getLast() : 1;
    }
}
