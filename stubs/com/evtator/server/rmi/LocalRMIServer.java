/*
 * Stand-in for the product's RMI server (the host program, which is not part of this library):
 * an RMIServer exported with an RMI registry on this machine under "corpus.RMIServer", over plain
 * sockets (RMIPortRangeSF) or over TLS with the caller's key (RMIClientSF on the client side). It
 * answers ping, state, info, realm and password rules and runs the server side of the Kerberos
 * token exchange. It keeps no user accounts, so every login is refused with an
 * RMIServerException.
 */
package com.evtator.server.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

public class LocalRMIServer implements RMIServer {

	public static final String NAME = "corpus.RMIServer";

	/** The state getState reports: the server is running. */
	public static final int STATE_RUNNING = 1;

	/** The host name the stubs carry, and the address the server binds. */
	public static final String HOST = "localhost";

	static {
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", HOST);
		}
	}

	/** A TLS server socket factory over the caller's SSL context, bound to {@link #HOST}. */
	static class SSLServerSF implements RMIServerSocketFactory, Serializable {
		private static final long serialVersionUID = 1L;
		private final transient SSLContext context;

		SSLServerSF(SSLContext context) {
			this.context = context;
		}

		@Override
		public ServerSocket createServerSocket(int port) throws IOException {
			return context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(HOST));
		}
	}

	private final int port;
	private final boolean secure;
	private final Registry registry;
	private final RMIClientSocketFactory csf;
	private final RMIServerSocketFactory ssf;
	private final GSSHandler gssHandler = new GSSHandler();
	private volatile byte[] passwordRulesXml;

	/**
	 * Starts a server on plain sockets (URLs rmi:// and frmi://).
	 * @param port the registry port, 0 for a free one
	 */
	public static LocalRMIServer start(int port) throws IOException {
		RMIPortRangeSF sf = new RMIPortRangeSF(null, null, 0, 0, 0, 0, HOST);
		return new LocalRMIServer(port, sf, sf, false);
	}

	/**
	 * Starts a server on TLS (URLs rmis:// and frmis://) with the key of the given context.
	 * @param port the registry port, 0 for a free one
	 */
	public static LocalRMIServer startSecure(int port, SSLContext context) throws IOException {
		return new LocalRMIServer(port, new RMIClientSF(null, null, 0, 0), new SSLServerSF(context), true);
	}

	private LocalRMIServer(int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf, boolean secure) throws IOException {
		if (port == 0) {
			try (ServerSocket free = new ServerSocket()) {
				free.bind(new InetSocketAddress(InetAddress.getByName(HOST), 0));
				port = free.getLocalPort();
			}
		}
		this.port = port;
		this.csf = csf;
		this.ssf = ssf;
		this.secure = secure;
		registry = LocateRegistry.createRegistry(port, csf, ssf);
		UnicastRemoteObject.exportObject(this, port, csf, ssf);
		UnicastRemoteObject.exportObject(gssHandler, port, csf, ssf);
		registry.rebind(NAME, this);
	}

	public int getPort() {
		return port;
	}

	public void setPasswordRulesXml(String passwordRulesXml) {
		this.passwordRulesXml = passwordRulesXml.getBytes(StandardCharsets.UTF_8);
	}

	/** Unexports the server and its registry. */
	public void stop() {
		try {
			UnicastRemoteObject.unexportObject(gssHandler, true);
			UnicastRemoteObject.unexportObject(this, true);
			UnicastRemoteObject.unexportObject(registry, true);
		} catch (NoSuchObjectException e) {
			/* already stopped */
		}
	}

	@Override
	public String ping() {
		return NAME;
	}

	@Override
	public boolean isSecureConnection() {
		return secure;
	}

	@Override
	public int getState() {
		return STATE_RUNNING;
	}

	@Override
	public String getInfo() {
		return NAME + " on " + HOST + ":" + port + (secure ? " (TLS)" : "");
	}

	@Override
	public byte[] getInfoXml() {
		return ("<server name=\"" + NAME + "\" host=\"" + HOST + "\" port=\"" + port + "\" secure=\"" + secure + "\"/>").getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String getRealm() {
		return HOST;
	}

	@Override
	public byte[] getPasswordRulesXml() {
		return passwordRulesXml;
	}

	@Override
	public RMIGSSHandler getGSSLogin() {
		return gssHandler;
	}

	/** Not offered by the stand-in. */
	@Override
	public RMIDHHandler getDHLogin() {
		return null;
	}

	/** Not offered by the stand-in. */
	@Override
	public RMIPublicKeyHandler getPublicKeyLogin() {
		return null;
	}

	/** Not offered by the stand-in. */
	@Override
	public RMILocalhostHandler getLocalhostLogin() {
		return null;
	}

	static RMIServerException refused(String loginName, String localeStr) {
		Locale locale = localeStr != null ? Locale.forLanguageTag(localeStr.replace('_', '-')) : null;
		return new RMIServerException(RMIServer.class, "login-refused", new Object[] { loginName, "no user accounts on this server" }, locale);
	}

	@Override
	public boolean isAllowedSwitchToAdminMode(String loginName, char[] password, String method, String localeStr, String clientType, String clientVersion) {
		return false;
	}

	@Override
	public boolean isAllowedSwitchToAdminMode(LoginRequest loginRequest, String adminLoginName) {
		return false;
	}

	@Override
	public boolean trackLeavingAdminMode(String loginName, boolean forced) {
		return false;
	}

	@Override
	public boolean trackEnterAdminMode(String loginName) {
		return false;
	}

	@Override
	public RMIConnection login(String loginName, byte[] password, String method, String localeStr, String clientType) throws RMIServerException {
		throw refused(loginName, localeStr);
	}

	@Override
	public RMIConnection loginSalted(String loginName, char[] password, String method, String localeStr, String clientType) throws RMIServerException {
		throw refused(loginName, localeStr);
	}

	@Override
	public RMIConnection customLogin(String customLoginData) throws RMIServerException {
		throw refused(null, null);
	}

	@Override
	public RMIConnection loginJWT(String jwt) throws RMIServerException {
		throw refused(null, null);
	}

	@Override
	public RMIConnection loginByTicket(String ticket) throws RMIServerException {
		throw refused(null, null);
	}

	@Override
	public RMIConnection login(LoginRequest loginRequest) throws RMIServerException {
		throw refused(loginRequest.loginName, loginRequest.localeStr);
	}

	@Override
	public RMIServerService getService(String serviceName, byte[] data) throws RMIServerException {
		throw refused(null, null);
	}

	@Override
	public String getExternalLoginConfiguration() {
		return null;
	}

	/**
	 * Server side of RMIGSSLogin: accepts the client's tokens with the credentials of this
	 * machine's Kerberos configuration.
	 */
	static class GSSHandler implements RMIGSSHandler {
		private GSSContext context;

		@Override
		public String getKrbName() {
			return "evtator@" + HOST;
		}

		@Override
		public synchronized byte[] exchangeToken(byte[] token) throws RMIServerException {
			try {
				if (context == null) {
					context = GSSManager.getInstance().createContext((GSSCredential) null);
				}
				return context.acceptSecContext(token, 0, token.length);
			} catch (GSSException e) {
				context = null;
				throw new RMIServerException(e);
			}
		}

		@Override
		public synchronized RMIConnection getRMIConnection() throws RMIServerException {
			String name = null;
			try {
				if (context != null && context.isEstablished()) {
					name = context.getSrcName().toString();
				}
			} catch (GSSException e) {
				throw new RMIServerException(e);
			}
			throw refused(name, null);
		}
	}
}
