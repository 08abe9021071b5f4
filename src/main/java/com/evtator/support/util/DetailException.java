/*
 * Unchecked exception whose text comes from a LocalizableMessage, with an optional detail message
 * and a text blob holding the cause's stack trace. getMessage and getLocalizedMessage read the
 * default-locale and context-locale texts. toString joins the key, message, detail and blob on
 * separate lines.
 */
package com.evtator.support.util;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * Exception extension which carries additional details like a short message and a data blob.
 * The data blob can be retrieved by calling getData();
 */
public class DetailException extends RuntimeException implements DetailExceptionInterf, Serializable
    {
    static final long serialVersionUID = 8312252756519707059L;

    private LocalizableMessage message;
    private String detailMessage;
    private String data;
    
    
    public DetailException(LocalizableMessage message)
        {
        super(message.getMessageDefaultLocale());
        this.message = message;
        }
    
    
    public DetailException(Class<?> cls, String key, Object... args)
        {
        // The raw key only seeds Throwable's own message; getMessage is overridden, so callers see
        // the localized text.
        super(key);
        this.message = new LocalizableMessage(cls, key, args);
        }

    
    public DetailException(Class<?> cls, String key, Throwable cause, Object... args)
        {
        super(key, cause);
        this.message = new LocalizableMessage(cls, key, args);
        // super(key, cause) has already set the cause, so this call only builds the data blob. The
        // override below never calls Throwable.initCause, which would throw once a cause has been
        // set.
        initCause(cause);
        }

    
    /**
     * Provide cause of exception.
     * The stack trace of the cause is stored as data blob (see getData()).
     *
     * The cause will appear VERBATIM in the logs.
     */
    @Override
    public Throwable initCause(Throwable t)
        {
        // Only the stack-trace text is stored, and getCause is unaffected. A later call replaces
        // the blob, and a null argument fails at printStackTrace.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("-----cause-----");
        t.printStackTrace(pw);
        pw.println("---------------");
        pw.close();
        data = sw.toString();
        return this;
        }

    
    @Override
    public String getKey()
        {
        return message.getKey();
        }

    
    public String getDetailMessage()
        {
        return this.detailMessage;
        }


    public void setDetailMessage(String detailMessage)
        {
        this.detailMessage = detailMessage;
        }


    @Override
    public String getData()
        {
        return data;
        }

    
    @Override
    public String getMessage()
        {
        return message.getMessageDefaultLocale();
        }

    @Override
    public String getLocalizedMessage()
        {
        return message.getMessageContextLocale();
        }

    /**
     * Pretty print
     */
    @Override
    public String toString()
        {
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getSimpleName()).append('[').append(message.getKey()).append("]: "); //$NON-NLS-1$
        sb.append(this.getMessage());
        if (this.detailMessage != null)
            sb.append('\n').
                append(this.detailMessage);
        if (data != null)
            sb.append('\n').
                append(data);
        return sb.toString();
        }

    }
