package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;

import java.lang.reflect.InvocationTargetException;

/**
 * Error of the XPath/XSLT engine, raised while parsing or evaluating. It carries the position
 * inside the expression text (from the lexer or the expression node) and, for XSLT, the
 * stylesheet element and attribute where the error occurred.
 */
public class XPathException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Source of the position of an error: the expression text and the span of the token or node.
     */
    public interface XPathErrorInfo {
        /** the expression text */
        String errorInfoString();
        /** begin index of the span inside the expression text */
        int errorInfoBeginIndex();
        /** end index (exclusive) of the span inside the expression text */
        int errorInfoEndIndex();
    }

    private String errorInfoString;
    private int errorInfoBeginIndex, errorInfoEndIndex;
    private AXml xml;
    private String attrName;

    public XPathException(String message) {
        super(message);
    }

    public XPathException(Throwable cause) {
        super(cause instanceof XPathException ? cause.getMessage() : String.valueOf(cause), cause);
    }

    public XPathException(XPathErrorInfo errorInfo, String message) {
        super(message);
        setErrorInfo(errorInfo);
    }

    public XPathException(AXml xml, String message) {
        super(message);
        this.xml = xml;
    }

    private void setErrorInfo(XPathErrorInfo errorInfo) {
        if (errorInfo != null && errorInfo.errorInfoString() != null) {
            errorInfoString = errorInfo.errorInfoString();
            errorInfoBeginIndex = errorInfo.errorInfoBeginIndex();
            errorInfoEndIndex = errorInfo.errorInfoEndIndex();
        }
    }

    /**
     * Sets the stylesheet element where the error occurred, unless an inner one is already set.
     */
    public XPathException set(AXml xml) {
        if (this.xml == null)
            this.xml = xml;
        return this;
    }

    /**
     * Sets the attribute of the stylesheet element whose expression failed, unless already set.
     */
    public XPathException setAttrName(String attrName) {
        if (this.attrName == null)
            this.attrName = attrName;
        return this;
    }

    /**
     * Returns e as XPathException (wrapping any other throwable), with the position of errorInfo
     * unless e already carries an inner one.
     */
    public static XPathException resolveException(XPathErrorInfo errorInfo, Throwable e) {
        if (e instanceof InvocationTargetException)
            e = e.getCause();
        XPathException xe = (e instanceof XPathException) ? (XPathException) e : new XPathException(e);
        if (xe.errorInfoString == null)
            xe.setErrorInfo(errorInfo);
        return xe;
    }

    /**
     * Returns e as XPathException (wrapping any other throwable), with the stylesheet element xml
     * unless e already carries an inner one.
     */
    public static XPathException resolveException(AXml xml, Throwable e) {
        if (e instanceof InvocationTargetException)
            e = e.getCause();
        XPathException xe = (e instanceof XPathException) ? (XPathException) e : new XPathException(e);
        return xe.set(xml);
    }

    public String getErrorInfoString() {
        return errorInfoString;
    }

    public AXml getXml() {
        return xml;
    }

    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder(String.valueOf(super.getMessage()));
        if (errorInfoString != null) {
            int begin = Math.max(0, Math.min(errorInfoBeginIndex, errorInfoString.length()));
            int end = Math.max(begin, Math.min(errorInfoEndIndex, errorInfoString.length()));
            sb.append(", expression: '").append(errorInfoString.substring(0, begin)).append(" >>>")
                .append(errorInfoString.substring(begin, end)).append("<<< ")
                .append(errorInfoString.substring(end)).append("' at ").append(begin);
        }
        if (xml != null) {
            sb.append(", element: <").append(xml.getNodeName());
            if (attrName != null)
                sb.append(" ").append(attrName).append("=\"").append(xml.getAttr(attrName)).append("\"");
            sb.append(">");
        }
        return sb.toString();
    }
}
