/*
 * Holds the identity and client details of the user a transaction runs for, and is serializable so
 * it can travel with a TransactionManager. The shorter constructors delegate to the full one,
 * filling loginIdentifier with an empty string and, where it is omitted, isSystem with false.
 * Every constructor, the no-argument one included, stores a new UUID from UUIDGenerator as the
 * client token. Most fields are fixed at construction; only the locale, client type and client
 * version change afterwards, and the client type may be set to a non-empty value once but not
 * switched to a different one.
 */
package com.evtator.support.transaction;

import com.evtator.support.util.UUIDGenerator;

import java.io.Serializable;
import java.util.Locale;

/*
* context information for a transaction
*/
public
class TransactionContext
    implements Serializable {

	/**
	 * Fixed serialVersionUID for Java serialization; changing it makes contexts serialized earlier
	 * unreadable.
	 */
	private static final long serialVersionUID = 7395372084628564634L;
	
	// constructor parameters
	private final int userId;
	private final String loginName;
	private final String loginIdentifier;
	private final String name;
	private final String role;
	private final String domain;
	private final String domain2;
	/**
	 * Not final, unlike the fields above, because setLocale, setClientType and setClientVersion
	 * change them after construction.
	 */
	private Locale locale;
	private String clientType;
	private String clientVersion;
	private final String clientToken;
	private final boolean isExpired;
	private final boolean isSystem;

    /**
     * Constructor.
     *
     * @param name Human readable name associated with transaction.
     */
    public TransactionContext(int userId, String loginName, String name, String role, String domain, String domain2, Locale locale, boolean isExpired) {
    	// The empty loginIdentifier makes getLoginNameWithIdentifier return the bare login name
    	// for contexts built this way.
    	this(userId, loginName, "", name, role, domain, domain2, locale, isExpired, false);
    }

    public TransactionContext(int userId, String loginName, String name, String role, String domain, String domain2, Locale locale, boolean isExpired, boolean isSystem) {
    	this(userId, loginName, "", name, role, domain, domain2, locale, isExpired, isSystem);
    }

    public TransactionContext(int userId, String loginName, String loginIdentifier, String name, String role, String domain, String domain2, Locale locale, boolean isExpired, boolean isSystem) {
    	clientToken = UUIDGenerator.createType1UUID().toString();
    	this.userId = userId;
    	this.loginName = loginName;
    	this.loginIdentifier = loginIdentifier;
    	this.name = name;
    	this.role = role;
    	this.domain = domain;
    	this.domain2 = domain2;
    	// A null locale falls back to the JVM default, so getLocale is non-null right after
    	// construction; only setLocale(null) can make it null later.
    	if (locale == null)
    		this.locale = Locale.getDefault();
    	else
    		this.locale = locale;
    	this.isExpired = isExpired;
    	this.isSystem = isSystem;
    	// Starting empty lets the first setClientType call store any value.
    	clientType = "";
    	clientVersion = "";
    }

    /**
     * Context without login data: user id 1, and null login name, identifier, name, role and
     * domains, so getLoginNameWithIdentifier returns null here.
     */
    public TransactionContext() {
    	clientToken = UUIDGenerator.createType1UUID().toString();
    	userId = 1;
    	loginName = null;
    	loginIdentifier = null;
    	name = null;
    	role = null;
    	domain = null;
    	domain2 = null;
    	locale = Locale.getDefault();
    	isExpired = false;
    	isSystem = false;
    	clientType = "";
    	clientVersion = "";
    }

    public int getUserId() {
    	return userId;
    }

    public String getLoginName() {
    	return loginName;
    }

	/**
	 * @return the identifier used to discriminate several different login-identities for the same login name.
	 */
	public String getLoginIdentifier() {
		return loginIdentifier;
	}

    public String getLoginNameWithIdentifier() {
    	// Example: login "user1" with identifier "mobile" gives "user1/mobile"; a null or empty
    	// identifier gives "user1".
    	if (loginIdentifier == null || loginIdentifier.isEmpty()) return loginName;
    	else return loginName + "/" + loginIdentifier;
    }

    public String getName() {
    	return name;
    }

    public String getRole() {
    	return role;
    }

    public String getDomain() {
    	return domain;
    }

    public String getDomain2() {
    	return domain2;
    }

    public Locale getLocale() {
    	return locale;
    }

    public void setLocale(Locale locale) {
    	this.locale = locale;
    }

	// UUID generated once for each context
    public String getClientToken() {
        return clientToken;
	}

    public String getClientType() {
        return clientType;
    }

    public String getClientVersion() {
        return clientVersion;
	}

    public void setClientType(String clientType) {
    	// Once clientType is non-empty it may only be set again to the same value. Example: "" to
    	// "web" passes, "web" to "web" passes, and "web" to "app" or to null throws
    	// IllegalStateException.
    	if ( this.clientType != null && !this.clientType.isEmpty() &&  !this.clientType.equals(clientType)) {
    		throw new IllegalStateException("Attempt to change clientType of TransactionContext from " + this.clientType + " to " + clientType);
    	}
        this.clientType = clientType;
	}

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
	}

    public boolean isExpired() {
        return isExpired;
	}

	public boolean isSystem() {
  		return isSystem;
  	}

	/**
	 * loginIdentifier and clientToken are left out of the text.
	 */
	public String toString() {
		return "TransactionContext{" +
				"userId=" + userId +
				", loginName='" + loginName + '\'' +
				", name='" + name + '\'' +
				", role='" + role + '\'' +
				", domain='" + domain + '\'' +
				", domain2='" + domain2 + '\'' +
				", locale=" + locale +
				", clientType='" + clientType + '\'' +
				", clientVersion='" + clientVersion + '\'' +
				", isExpired=" + isExpired +
				", isSystem=" + isSystem +
			'}';
	}
}
