/*
 * Checked exception for an expired password that carries either an error code, which defaults to
 * "password expired", or a message key. The key constructor looks up the message text in the
 * resource bundle named after this package plus ".message", using the class's own loader and the
 * default locale when none is given.
 */
package com.evtator.support.rmi;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Exception that is thrown if password has expired.
 */
public class PasswordExpiredException extends Exception {
	private static final long serialVersionUID = 7450715009186825987L;
	/**
	 * Replaced only by the two-string constructor; msgKey stays null except in the key-and-locale
	 * constructor.
	 */
	private String errorCode = "password expired";
	private String msgKey;

	public PasswordExpiredException(String message) {
		super(message);
	}

	public PasswordExpiredException(Exception e) {
		super(e);
	}

	public PasswordExpiredException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public PasswordExpiredException(String msgKey, Locale locale) {
		super(getResBundleString(msgKey, locale));
		this.msgKey = msgKey;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMsgKey() {
		return msgKey;
	}

	private static String getResBundleString(String key, Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		String msgResource = PasswordExpiredException.class.getPackage().getName() + ".message";
		try {
			ResourceBundle resBundle = ResourceBundle.getBundle(msgResource, locale,
					PasswordExpiredException.class.getClassLoader());
			return resBundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing bundle or key yields the key wrapped in exclamation marks, e.g. "expired"
			// becomes "!expired!", so construction never fails on lookup.
			return "!" + key + "!";
		}
	}
}
