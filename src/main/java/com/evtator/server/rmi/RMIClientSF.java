package com.evtator.server.rmi;

import com.evtator.support.util.logging.ContextLogger;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.ConnectIOException;
import java.rmi.server.RMIClientSocketFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * RMI client socket factory that allows to map host or port on the client side.  See {@link #setOverride(String, int)} for details.
 */
public class RMIClientSF implements RMIClientSocketFactory, Serializable
{
	public final static Logger logger = ContextLogger.getLogger(RMIClientSF.class);
	static final long serialVersionUID = 8263261744578015253L;

    /**
     * Override hostname, see {@link #setOverride(String, int)}
     */
    public static String hostNameOverride;

    /**
     * Override port, see {@link #setOverride(String, int)}
     */
    public static int portOverride;

    /**
     * null here makes SSLContext.init use the installed default trust managers.
     */
    private static volatile TrustManager[] trustManagers = null;
    // by default the platform's default trust managers are used, may be replaced later on
    public static volatile boolean disableTrustManager = true;
    /**
     * The warning is logged at most once per VM.
     */
    private static boolean didTrustManagerDisabledWarning = false;

    private String mapHostNameFrom;

    private String mapHostNameTo;

    private int mapPortFrom;

    private int mapPortTo;

    private int sendBufferSize;

    private int receiveBufferSize;

    private int soConnectTimeout;

    private int soReadTimeout;

	/**
	 * Override hostname and port when connecting, set to null or to 0 to disable override.<br>
	 * Override is provided independend from connection mapping in constructor into _one_ static field
	 * (shared among all instances) for compatibility with utils code. 
	 * @param hostName
	 * @param port
	 */
	public static void setOverride(String hostName, int port)
	{
		// These static values affect every instance. They are applied after the per-instance
		// mapping in createSocket, so they win over it. null or a port of 0 or less leaves them
		// inactive.
		hostNameOverride = hostName;
		portOverride = port;
	}
    /**
     * Constructor supports mapping hostname / port on client side.  Param mapHostNameFrom / mapPortFrom may specify hostname / port when
     * somebody connects to the hostname _on the server side_; when this hostname / port is used to connect to the server,
     * hostname / port are replaced with mapHostNameTo / mapPortTo (which hostname / port are used on the client side).<br>
     * For a simple redirect / port forwarding of all connections independend from hostname, set mapHostNameFrom to null.
     * 
     * @param mapHostNameFrom
     * @param mapHostNameTo
     * @param mapPortFrom
     * @param mapPortTo
     */
    public RMIClientSF(String mapHostNameFrom, String mapHostNameTo, int mapPortFrom, int mapPortTo)
    {
        this.mapHostNameFrom = mapHostNameFrom;
        this.mapHostNameTo = mapHostNameTo;
        this.mapPortFrom = mapPortFrom;
        this.mapPortTo = mapPortTo;

        // 0 means platform defaults. Buffer sizes are only set when positive, and a connect
        // timeout of 0 waits without limit.
        sendBufferSize = 0;
        receiveBufferSize = 0;
        soConnectTimeout = 0;
        soReadTimeout = 0;
    }

    /**
     * Enable / disable trust manager.
     * @param disableTrustManager
     */
    public static void setDisableTrustManager(boolean disableTrustManager)
    {
        RMIClientSF.disableTrustManager = disableTrustManager;
    }

    public static boolean isDisableTrustManager()
    {
        return disableTrustManager;
    }

    public static TrustManager[] getTrustManagers()
    {
        return trustManagers;
    }

    public static void setTrustManagers(TrustManager[] trustManagers)
    {
        RMIClientSF.trustManagers = trustManagers;
    }

    public void setBufferSizes(int sendBufferSize, int receiveBufferSize)
    {
        this.sendBufferSize = sendBufferSize;
        this.receiveBufferSize = receiveBufferSize;
    }

    /**
     * NOTE: params besides connect and read timeout are ignored, NOT implemented
     * 
     * @param soConnectTimeout
     * @param soReadTimeout
     * @param soAcceptTimeout
     */
    public void setSoTimeout(int soConnectTimeout, int soReadTimeout, int soAcceptTimeout)
    {
        this.soConnectTimeout = soConnectTimeout;
        this.soReadTimeout = soReadTimeout;
    }

    /**
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Only the ports are hashed, so instances that differ only in their host mapping share a
        // hash. This stays consistent with equals, because equal instances have equal ports.
        int hash = 0;

        hash ^= mapPortFrom;
        hash ^= mapPortTo;

        return hash;
    }

    /**
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof RMIClientSF))
        {
            return false;
        }

        RMIClientSF csf = (RMIClientSF) o;

        // RMI uses equals and hashCode of client socket factories when deciding whether
        // connections may be shared. Buffer sizes and timeouts are not compared, so factories
        // differing only in those count as equal.
        return (mapHostNameFrom == null ? csf.mapHostNameFrom == null :
            mapHostNameFrom.equals (csf.mapHostNameFrom)) &&
            (mapHostNameTo == null ? csf.mapHostNameTo == null : mapHostNameTo.equals
                          (csf.mapHostNameTo)) &&
            mapPortFrom == csf.mapPortFrom && mapPortTo == csf.mapPortTo;
    }

    /**
     * 
     * @see java.rmi.server.RMIClientSocketFactory#createSocket(java.lang.String, int)
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        // host must not be null. With mapHostNameFrom null every host is mapped, unless
        // mapHostNameTo is null as well.
        if (mapHostNameFrom == null ? mapHostNameTo != null : host.equals (mapHostNameFrom))
        {
            host = mapHostNameTo;
        }
        if (port == mapPortFrom)
        {
            port = mapPortTo;
        }
		if (hostNameOverride != null)
		{
			host = hostNameOverride;
		}
		if (portOverride > 0)
		{
			port = portOverride;
		}

        // The plain TCP connection is made first, directly or through the proxy. SSL is then
        // layered on top of it.
        Socket socket = ProxyTunnel.createSocket(host, port, soConnectTimeout, sendBufferSize, receiveBufferSize);
        socket.setSoTimeout(soReadTimeout);

        SSLContext context = null;
        try
        {
            context = SSLContext.getInstance ("SSL");

            TrustManager[] tms;
            // Even when enabled, the configured array may be null, and then the defaults apply as
            // well.
            if (!isDisableTrustManager())
            {
                tms = getTrustManagers();
            }
            else
            {
                if(!didTrustManagerDisabledWarning)
                {
                    didTrustManagerDisabledWarning = true;
                    logger.warning("Using default trust managers for SSL communication");
                }
                tms = null;
            }
            // No key managers means no client certificate is offered. A null SecureRandom selects
            // the default one.
            context.init (null, tms, null);
        }
        catch (Exception e)
        {
            // Any setup failure is reported as an IOException, as for a failed connection.
            throw new IOException(e);
        }

        SSLSocketFactory factory = context.getSocketFactory();

        // autoClose true means closing the SSL socket also closes the underlying socket. host is
        // the mapped host, which is used for SNI and hostname verification.
        final SSLSocket sslSocket = (SSLSocket) factory.createSocket (socket, host, port, true);

        // Starts from the context defaults. The finished parameters must be set on the socket
        // before the handshake begins.
        final SSLParameters params = context.getDefaultSSLParameters ();

        tryEnableSNI(params, sslSocket, host);

        enableHostNameVerification(params, sslSocket);

        sslSocket.setSSLParameters(params);

        return sslSocket;
    }

    /**
     * Opens a connection through the same path RMI uses and forces the handshake, so certificate
     * and hostname errors show up here as a ConnectIOException. The socket is always closed
     * afterwards.
     */
    public void verifySslHandshake(String host, int port) throws ConnectIOException
    {
        SSLSocket sslSocket = null;
        try
        {
            // Will create a socket with trust-managers and all other customizations required to verify a certificate
            sslSocket = (SSLSocket)this.createSocket(host, port);
            // createSocket does not handshake by itself, so it is started explicitly here.
            sslSocket.startHandshake();
        }
        catch (IOException e)
        {
            throw new ConnectIOException("Exception creating connection to: " + host, e);
        }
        finally
        {
            try
            {
                if (sslSocket != null && !sslSocket.isClosed())
                {
                    sslSocket.close();
                }
            }
            catch (IOException e)
            {
                // ignore
            }
        }
    }

    // sets the host name for SNI
    private static void tryEnableSNI(SSLParameters params, SSLSocket socket, String hostname) throws IOException
    {
        params.setServerNames(List.of(new SNIHostName(hostname)));
    }

    private static void enableHostNameVerification(SSLParameters params, SSLSocket socket)
    {
        // "HTTPS" makes the handshake check the server certificate against the host name. A
        // mismatch fails the handshake.
        params.setEndpointIdentificationAlgorithm("HTTPS");
    }

    class DummyTrustManager implements X509TrustManager
    {
        public DummyTrustManager()
        {
        }

        /**
         * 
         * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
         */
        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                                       String authType) throws CertificateException
        {
            // everybody is trusted
        }

        /**
         * 
         * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
         */
        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                                       String authType) throws CertificateException
        {
            // everybody is trusted
        }

        /**
         * 
         * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
         */
        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers()
        {
            return new java.security.cert.X509Certificate[0];
        }
    }

    /**
     * Test currently disabled trust manager.
     * @throws Exception
     */
    public static void main(String[] args) throws Exception
    {
        // With a null host mapping and ports 0, only a requested port of 0 would be remapped.
        RMIClientSF sf = new RMIClientSF(null, null, 0, 0);

        setDisableTrustManager(false);

        System.out.println("Checking www.vendor.example:443");
        SSLSocket sock = (SSLSocket)sf.createSocket("www.vendor.example", 443);
        sock.startHandshake();
        showDetails(sock);

        final String host = "localhost.vendor.example";
        final int port = 30546;
        System.out.println("Checking " + host + ":" + port);
        sock = (SSLSocket)sf.createSocket(host, port);
        sock.startHandshake();
        showDetails(sock);
    }

    private static void showDetails(SSLSocket sock) throws Exception
    {
        System.out.println(sock.getSession().getPeerPrincipal());

        for (Certificate c : sock.getSession().getPeerCertificates())
        {
            X509Certificate cert = (X509Certificate) c;
            // checkValidity throws for an expired or not yet valid certificate, which ends the
            // listing.
            cert.checkValidity();
            System.out.print("Serial number: ");
            for (byte b : cert.getSerialNumber().toByteArray())
            {
                // A byte is formatted as its unsigned value, so -1 prints as "ff".
                System.out.print(String.format("%02x", b));
            }
            System.out.println();
            printFingerprint(cert);
        }

        System.out.println("--------------------------------------------------------------------------");
    }

    private static void printFingerprint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException
    {
        final MessageDigest mdSha1 = MessageDigest.getInstance("SHA-1");
        final MessageDigest mdSha2 = MessageDigest.getInstance("SHA-256");

        // This is the encoding of the whole certificate, so both fingerprints cover the full
        // certificate, not only the key.
        final byte[] pubkey = cert.getEncoded();

        mdSha1.update(pubkey);
        mdSha2.update(pubkey);

        final byte[] fingerprint = mdSha1.digest();

        System.out.print("SHA-1 fingerprint: ");
        for (byte b : fingerprint)
        {
            System.out.print(String.format("%02x", b));
        }
        System.out.println();

        final byte[] fingerprint2 = mdSha2.digest();

        System.out.print("SHA-256 fingerprint: ");
        for (byte b : fingerprint2)
        {
            System.out.print(String.format("%02x", b));
        }
        System.out.println();
    }
}
