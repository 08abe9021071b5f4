package com.evtator.support.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Helper class for generating localized messages according to the locale of the
 * client (and caching them in the locale of the server).
 *
 * <p>Usage:
 * <p>The server uses the message.properties files of the server classes to
 * localize the messages in the context of client locale and server locale.
 * For use several steps has to be done:
 * <br><b>1.</b> The localized message text with key and arguments to be used by the server
 * has to be inserted in message.properties of class where the message is generated,
 * e.g. in com.evtator.support.server.message.properties
 * <br><b>2.</b> In the client the desired localized messege text
 * has to be inserted in message.properties of client where the message is made visible,
 * e.g. by a MessageBox : same <b>key</b> with same order of <b>arguments</b>
 * <br><b>3.</b> In the main program the client locale has to be set and passed
 * :<code> LocalizableMessage.setLocale(clientLocale);</code>
 * <br><b>4.</b> In the class where the localized message with dedicated arguments should be made visible
 * has to be inserted in message.properties of this class file
 * (e.g. in com.evtator.support.admin.message.properties); same key with same order of arguments
 * including all details neccessary
 * <p>In case of erros or detailed messages more lines should be added in both message.properties files
 * observing same key and arguments
 */
public class LocalizableMessage implements Serializable {

    private String key;
    private Object[] args;
    private List<LocalizableMessage> details;
    private String msgContextLocale;
    private String msgDefaultLocale;

    /**
     * Per-thread locale; threads that never call setLocale use the JVM default locale.
     */
    static ThreadLocal<Locale> locale = new ThreadLocal<Locale>() {

        @Override
        protected Locale initialValue() {
            return Locale.getDefault();
        }

    };

    public static void setLocale(Locale locale) {
        LocalizableMessage.locale.set(locale);
    }

    public static Locale getLocale() {
        return LocalizableMessage.locale.get();
    }

    /**
     * Construct a localized message based on the context locale of the current thread
     * and on the default locale.
     */
    public LocalizableMessage(Class<?> c, String key, Object ... args) {
        this.key = key;
        this.args = args;
        this.details = null;
        // The bundle name is the class's package plus ".message", e.g.
        // com.evtator.support.server.message.
        String pkgName = c.getPackage().getName();
        String msgResource = pkgName + ".message";
        try {
            // The class's own loader is used, so a bundle packaged next to the class is found.
            ResourceBundle res = ResourceBundle.getBundle(msgResource, locale.get(), c.getClassLoader());
            this.msgContextLocale = res.getString(key);
        }
        catch (Exception x) {
            // A missing bundle or key yields "!key!", e.g. "!err.save!", instead of an exception.
            this.msgContextLocale = "!" + key + "!";
        }
        try {
            // The same key is resolved a second time for the JVM default locale.
            ResourceBundle res = ResourceBundle.getBundle(msgResource, Locale.getDefault(), c. getClassLoader());
            msgDefaultLocale = res.getString(key);
        }
        catch (Exception x) {
            this.msgDefaultLocale = "!" + key + "!";
        }
    }

    public void addDetail(LocalizableMessage detail) {
        if (this.details == null) {
            this.details = new ArrayList<LocalizableMessage>();
        }
        this.details.add(detail);
    }

    public String getKey() {
        return this.key;
    }

    @Override
    public String toString() {
        return getMessageDefaultLocale();
    }

    /**
     * Nested LocalizableMessage arguments are formatted in the same locale. Details are appended
     * as " (d1, d2)".
     */
    public String getMessageContextLocale() {
        String msg = this.msgContextLocale;
        if (this.args != null) {
            Object[] argsCopy = new Object[this.args.length];
            for (int i = 0; i < this.args.length; i++) {
                if (this.args[i] instanceof LocalizableMessage) {
                    argsCopy[i] = ((LocalizableMessage)this.args[i]).getMessageContextLocale();
                }
                else {
                    argsCopy[i] = this.args[i];
                }
            }
            // MessageFormat rules apply to the pattern, so single quotes in the bundle text act as
            // escapes.
            msg = MessageFormat.format(msg, argsCopy);
        }
        if (this.details != null && this.details.size() > 0) {
            StringBuffer sb = new StringBuffer(msg);
            sb.append(" (");
            for (int i = 0; i < this.details.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(this.details.get(i).getMessageContextLocale());
            }
            sb.append(")");
            return sb.toString();
        }
        return msg;
    }

    public String getMessageDefaultLocale() {
        String msg = this.msgDefaultLocale;
        if (this.args != null) {
            Object[] argsCopy = new Object[this.args.length];
            for (int i = 0; i < this.args.length; i++) {
                if (this.args[i] instanceof LocalizableMessage) {
                    argsCopy[i] = ((LocalizableMessage)this.args[i]).getMessageDefaultLocale();
                }
                else {
                    argsCopy[i] = this.args[i];
                }
            }
            msg = MessageFormat.format(msg, argsCopy);
        }
        if (this.details != null && this.details.size() > 0) {
            StringBuffer sb = new StringBuffer(msg);
            sb.append(" (");
            for (int i = 0; i < this.details.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(this.details.get(i).getMessageDefaultLocale());
            }
            sb.append(")");
            return sb.toString();
        }
        return msg;
    }
    
    /**
     * Only the key and the two fully formatted texts are written. Arguments and details are
     * already folded into that text.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(this.key);
        out.writeObject(getMessageContextLocale());
        out.writeObject(getMessageDefaultLocale());        
    }
    
    /**
     * With args left null and details at their default null, the stored text is returned without
     * being formatted again or getting its details appended twice.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.key = (String)in.readObject();
        this.args = null;
        this.msgContextLocale = (String)in.readObject();
        this.msgDefaultLocale = (String)in.readObject();        
    }

}
