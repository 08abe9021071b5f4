package com.evtator.server.rmi;

import com.evtator.support.util.ExceptionWithAssetId;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Exception class for the RMI interface to the server.
 * <p>An instance should provide a key, a message and some optional data. On a local server,
 * this exception can be used like a regular Java exception to carry stack trace data. On
 * a remote server, the key, message and data are the interface information expected by the 
 * client.
 *
 */
public final class RMIServerException extends IOException {

    static final long serialVersionUID = 8312252756519707059L;

    private String key = null;
    private String data = null;
    private boolean userMessage;
    private String logRecord;
    private long assetId = -1L;

public RMIServerException(String message) {
    super(message);
}
public RMIServerException(Throwable e) {
    super(e.getMessage());
    this.key = e.getClass().getName();
    initCause(e);
    if (e instanceof ExceptionWithAssetId) {
        assetId = ((ExceptionWithAssetId) e).getAssetId();
    }
}
public RMIServerException(String key, String message, String data) {
    super(message);
    this.key = key;
    this.data = data;
    this.userMessage = true;
}
public RMIServerException(Class<?> c, String key, Object args[], Locale locale) {
    super(setupMessage(c, key, args, locale));
    this.key = key;
}

@Override
public Throwable initCause(Throwable t) {
    StringWriter stringWriter = new StringWriter();
    if (data != null) 
        stringWriter.write(data);

    PrintWriter printWriter = new PrintWriter(stringWriter);
    printWriter.println("-----cause-----");
    t.printStackTrace(printWriter);
    printWriter.println("---------------");
    printWriter.close();
    data = stringWriter.toString();
    return this;
}

public String getKey() {
    return key;
}
public String getLogRecord() {
    return logRecord;
}
public void setLogRecord(String logRecord) {
    this.logRecord = logRecord;
}
public String getData() {
    return data;
}
/**
 * @see ExceptionWithAssetId
 */
public long getAssetId() {
	return this.assetId;
}
public boolean isUserMessage() {
    return userMessage;
}
@Deprecated
public String getInformativeText() {
    return toString();
}

private static String setupMessage(Class<?> c, String key, Object args[], Locale locale) {
    if (locale == null) 
        locale = Locale.getDefault();
    String pkgName = c.getPackage().getName();
    String msgResource = pkgName + ".message";

    String msg;
    try {
        ResourceBundle res = ResourceBundle.getBundle(msgResource, locale, c.getClassLoader());
        msg = res.getString(key);
        if (args != null) 
            msg = MessageFormat.format(msg, args);
    }
    catch (Exception e) {
        msg = "!" + key + "!";
    }
    return msg;
}

@Override
public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName()).append('[').append(key).append("]: ");
        sb.append(getMessage());
        if (data != null) {
                sb.append('\n').append(data);
        }
    return sb.toString();
}

}
