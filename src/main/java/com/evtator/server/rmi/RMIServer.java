package com.evtator.server.rmi;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/** Server interface for login and services. */
public interface RMIServer extends Remote {
	public enum LoginMethod {
		STANDARD("standard"),
		LOCALHOST("localhost"),
		PRIVATE_PUBLIC_KEY("private-public-key"),
		CUSTOM("custom"),
		HTTP_AUTH("http-auth"),
		KERBEROS("kerberos"),
		TICKET("ticket");

		private final String value;

		LoginMethod(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}

		public boolean is(String method) {
			return this.value.equals(method);
		}
	}

	public static final String LOGIN_COMMAND_PREFIX = "server.login-";	// RMIServer command prefix
	public static final String LOGIN_COMMAND_SLOT   = "LoginRequest";

	/**
	 * This call does not check user authentification.
	 * @return the name of the service.
	 */
    public String ping() throws RemoteException;

    public boolean isSecureConnection() throws RemoteException;

	public int getState() throws RemoteException;

	/**
	 * Returns information about the server in a human-readable form.
	 * @see #getInfoXml
	 * @see ServerInfo
	 */
	public String getInfo() throws RemoteException;

	/**
	 * Returns information about the server in a machine-readable form.
	 * <p>Clients should cache this result from multiple calls.</p>
	 * @see #getInfo()
	 * @see ServerInfo
	 */
	public byte[] getInfoXml() throws RemoteException;

	public String getRealm() throws RemoteException;

	/**
	 * Returns JPasswordRules as Xml data.
	 */
	public byte[] getPasswordRulesXml() throws RemoteException;

	public RMIGSSHandler getGSSLogin() throws RemoteException;
	public RMIDHHandler getDHLogin() throws RemoteException;
	public RMIPublicKeyHandler getPublicKeyLogin() throws RemoteException;
	public RMILocalhostHandler getLocalhostLogin() throws RemoteException;

	public boolean isAllowedSwitchToAdminMode(String loginName, char[] password, String method, String localeStr,
		String clientType, String clientVersion) throws RemoteException, RMIServerException;

	public boolean isAllowedSwitchToAdminMode(LoginRequest loginRequest, String adminLoginName)
		throws RemoteException, RMIServerException;

	/**
	 * @param loginName name of login to check
	 * @return true on success, false on failure.
	 */
	public boolean trackLeavingAdminMode(String loginName, boolean forced) throws RemoteException;

	/**
	 * @param loginName name of login to check
	 * @return true on success, false on failure.
	 */
	public boolean trackEnterAdminMode(String loginName) throws RemoteException;

	/**
	 * @deprecated
	 */
    @Deprecated
	public RMIConnection login(String loginName, byte[] password, String method, String localeStr,
		String clientType) throws RemoteException, RMIServerException;

	/**
	 * Note: Method "standard" is implied.
	 * Note: A secure connection is recommended.
	 *
	 * @param loginName  name of login
	 * @param password   Password characters.
	 * @param method     RMIServer.LoginMethod (case-sensitive)
	 * @param localeStr  e.g. "en_GB"
	 * @param clientType for controlling client features, assume "swing" or "web" for now
	 * @return RMIConnection with a valid ClientEnvironment instance
	 * @throws RMIServerException login was not successful
	 */
	public RMIConnection loginSalted(String loginName, char[] password, String method, String localeStr,
		String clientType) throws RemoteException, RMIServerException;

	@Deprecated
	public RMIConnection customLogin(String customLoginData) throws RemoteException, RMIServerException;

    /**
     * @param jwt JSON Web Token provided by external authentication service
     * @return RMIConnection with a valid ClientEnvironment instance
     * @throws RMIServerException login was not successful
     * @throws RemoteException
     */
	public RMIConnection loginJWT(String jwt) throws RemoteException, RMIServerException;

	/**
	 * @deprecated
	 * @param ticket id of personal ticket
	 * @return RMIConnection with a valid ClientEnvironment instance
	 * @throws RMIServerException login was not successful
	 * @throws RemoteException
	 */
	@Deprecated
    public RMIConnection loginByTicket(String ticket) throws RemoteException, RMIServerException;

    class LoginRequest implements Serializable {
        private static final long serialVersionUID = -3493506820327337597L;

        public String loginName;
        public char[] password;

		/** New password after setting a new password (can contain old password followed by linefeed). */
		public char[] newPassword;

		/** RMIServer.LoginMethod (case-sensitive) */
        public String method;

        /** e.g. "en_GB" */
        public String localeStr;

        /** for controlling client features, assume "swing" or "web" for now */
        public String clientType;

		/** version of the client (null: not specified) */
		public String clientVersion;

		/** map of name/value parameters (optional) */
		public Map<String, Object> parameters;

    }

    /**
     * Creates a login and a valid ClientEnvironment instance
     * @param loginRequest login data
     * @return RMIConnection instance
     * @throws RemoteException
     * @throws RMIServerException login was not successful
     */
	public RMIConnection login(LoginRequest loginRequest) throws RemoteException, RMIServerException;

	/**
     * Returns a service.
	 * @param serviceName name of the service.
	 * @param data data which is passed over to the service.
	 * @return RMIServerService object
	 */
	public RMIServerService getService(String serviceName, byte[] data) throws RemoteException, RMIServerException;

	/**
	 * Returns configuration of the external login module if available, null otherwise.
	 */
	public String getExternalLoginConfiguration() throws RemoteException;
}
