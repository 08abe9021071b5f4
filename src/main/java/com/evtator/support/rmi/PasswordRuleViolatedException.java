/*
 * Exception for a rejected password change, built from a plain message or from a message key. The
 * key's text comes from the ".message" bundle in RMIUtil's package, loaded without an explicit
 * class loader.
 */
package com.evtator.support.rmi;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Client side login exception that is thrown if a password change isn't accepted.
 */
public class PasswordRuleViolatedException extends Exception {

	private final String msgKey;

	/**
	 * Both constructors are package-private, so only code in this package can raise it.
	 */
	PasswordRuleViolatedException(String message) {
		super(message);
		this.msgKey = null;
	}

	PasswordRuleViolatedException(String msgKey, Locale locale) {
        super(getResBundleString(msgKey, locale));
        this.msgKey = msgKey;
    }

	public String getMsgKey() {
		return msgKey;
	}

	private static String getResBundleString(String key, Locale locale) {
        try {
            if (locale == null) {
                locale = Locale.getDefault();
            }
            String baseName = RMIUtil.class.getPackage().getName() + ".message";
            ResourceBundle resBundle = ResourceBundle.getBundle(baseName, locale);
            return resBundle.getString(key);
        } catch (MissingResourceException e) {
            // On a missing bundle or key the message becomes "!key!", e.g. "tooShort" gives
            // "!tooShort!".
            return "!" + key + "!";
        }
    }
}
