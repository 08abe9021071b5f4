/*
 * Turns each log record into a text line holding an optional prefix, a timestamp, the level padded
 * to a fixed width, the calling thread's name, the last segment of the logger name and the
 * formatted message. Lines for the record's parameters follow, then any stack trace. Each thread
 * formats timestamps with its own date format instance, shared by format, getHead and getTail.
 */
package com.evtator.support.util.logging;

import com.evtator.support.xml.AXml;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class SimpleFormatter extends Formatter
{
    /**
     * SimpleDateFormat is not thread-safe, so the ThreadLocal gives each logging thread its own
     * instance rather than sharing one.
     */
    static ThreadLocal<SimpleDateFormat> sdFormat = new ThreadLocal<SimpleDateFormat>() {

        @Override
        protected synchronized SimpleDateFormat initialValue()
        {
            return new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss.SSS");
        }
    };
    /**
     * Source of padding for level names. The level column is seven characters wide, so names must
     * be at most seven characters long, which holds for the standard levels.
     */
    private static String spacerStr = "        "; // up to 8 spaces
    private String lineSeparator = System.getProperty("line.separator");

    /**
     * Text written before every record, followed by " -> ". Null means no prefix.
     */
    private String prefix;

    public SimpleFormatter()
    {
        this.prefix = null;
    }

    public SimpleFormatter(String prefix)
    {
        this.prefix = prefix;
    }

    @Override
    public String format(LogRecord record)
    {
        StringBuffer sb = new StringBuffer(200);
        if (prefix != null) {
            sb.append(prefix);
            sb.append(" -> ");
        }

        Date dat = new Date(record.getMillis());
        String text = sdFormat.get().format(dat);
        sb.append(text);
        sb.append(" ");

        // formatMessage from Formatter localizes the message and substitutes the record's
        // parameters into it.
        String message = formatMessage(record);
        String levelStr = record.getLevel().toString();
        // The padding is seven minus the name length. For example, INFO gets three spaces, so the
        // colon lines up with WARNING, which gets none.
        String levelFiller = spacerStr.substring(0, (7 - levelStr.length()));
        sb.append(levelStr);
        sb.append(levelFiller);
        sb.append(": ");
        // This is the thread that calls format, which is not always the thread that logged the
        // record. An empty name is left out along with its separator.
        String threadName = Thread.currentThread().getName();
        if (!"".equals(threadName)) {
            sb.append(threadName);
            sb.append(": ");
        }

        String loggerName = record.getLoggerName();

        if (loggerName != null) {
            // lastIndexOf returns -1 when there is no dot, so the whole name is kept. For example,
            // "a.b.Service" becomes "Service".
            sb.append(loggerName.substring(loggerName.lastIndexOf('.') + 1));
            sb.append(": ");
        }
        sb.append(message);
        sb.append(lineSeparator);

        boolean hasXml = false;

        // If any parameter is an AXml, or the array is typed LogRecord[], each non-null parameter
        // gets its own line. Otherwise all parameters share one "Args" line.
        Object[] params = record.getParameters();
        if (params != null) {
            for (int ii = 0; ii < params.length; ii++) {
                if (params[ii] instanceof AXml) {
                    hasXml = true;
                    break;
                }
            }

            if (hasXml || (params instanceof LogRecord[])) {
                for (int ii = 0; ii < params.length; ii++) {
                    // Null parameters write nothing, but the indexes of the others still match
                    // their array positions.
                    if (params[ii] != null) {
                        if (params[ii] instanceof AXml) {
                            sb.append("Arg[" + ii + "] CXml:\n");
                            sb.append(((AXml) params[ii]).toStringPretty());
                        } else {
                            // The label is the array's component type, not the element's own
                            // class. For example, every entry of an Object[] is labelled "Object".
                            String className = params.getClass().getComponentType().getName();

                            sb.append("Arg[" + ii + "] ");
                            sb.append(className.substring(className.lastIndexOf('.') + 1));
                            sb.append(": ");
                            sb.append(params[ii].toString());
                        }
                        sb.append(lineSeparator);
                    }
                }
            } else {
                String className = params.getClass().getComponentType().getName();

                sb.append("Args ");
                sb.append(className.substring(className.lastIndexOf('.') + 1));
                sb.append(": ");
                sb.append(Arrays.toString(params));
                sb.append(lineSeparator);
            }
        }

        // The stack trace is printed into a StringWriter and appended. Any exception while doing
        // so is swallowed, so the record is still returned.
        if (record.getThrown() != null) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.close();
                sb.append(sw.toString());
            } catch (Exception ex) {
                /* ignore it */
            }
        }

        return sb.toString();
    }

    /**
     * The head and tail banners end with "\n" rather than the platform line separator used for
     * records.
     */
    public String getHead(Handler h)
    {
        return "Logging started at " + sdFormat.get().format(new Date()) + ":\n";
    }

    public String getTail(Handler h)
    {
        return "Logging wrapped at runtime or finished at shutdown: " + sdFormat.get().format(new Date()) + "\n";
    }
}
