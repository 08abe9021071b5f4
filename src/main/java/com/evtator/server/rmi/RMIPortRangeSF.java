package com.evtator.server.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * This RMISocketFactory implementation
 * provides basic RMI socket activity, with some additional features.
 * In particular, servers can define an optional port range used to create the server socket.
 * Name address mappings can be defined to be used for communicating between server and client,
 * e.g. running server over a NAT.
 *
 *
 */
public class RMIPortRangeSF extends RMISocketFactory implements Serializable {
    static final long serialVersionUID = -1471406119327891579L;

    /**
     * Static, so one setOverride call affects every instance in this JVM. createSocket applies
     * these after the per-instance host and port mapping, so they win over it.
     */
    public static String hostNameOverride;
    /**
     * Only values above 0 take effect; -1 and 0 both mean no port override.
     */
    public static int portOverride;
    /**
     * Set static override for all RMI connections to this JVM.
     * @param hostName hostname (null for no override)
     * @param port port (-1/0 for no override)
     */
    public static void setOverride(String hostName, int port) {
        RMIPortRangeSF.hostNameOverride = hostName;
        RMIPortRangeSF.portOverride = port;
    }

    /**
     * createSocket maps host and port independently, each only on an exact match with its From
     * value. A null mapHostNameFrom never matches.
     */
    private String mapHostNameFrom;
    private String mapHostNameTo;
    private int mapPortFrom;
    private int mapPortTo;

    // server port range
    private int serverPortRangeFrom;
    private int serverPortRangeTo;
    private String serverBindAddr;

    // current (last) server port used (for round robin scheme)
    private int currServerPort;

    // socket buffer sizes (0 => default)
    private int sendBufferSize;
    private int receiveBufferSize;

    // socket timeouts (0 => no timeout)
    private int soConnectTimeout;
    private int soReadTimeout;
    private int soAcceptTimeout;

    /**
     * Contructor.
     *
     * @param mapHostNameFrom host-name to map this RMI connection from
     * @param mapHostNameTo host-name to map this RMI connection to
     * @param mapPortFrom port to map this RMI connection from
     * @param mapPortTo port to map this RMI connection to
     * @param serverPortRangeFrom start of range of ports which this
     * server socket factory will use (0 for auto allocation).
     * @param serverPortRangeTo end of range of ports which this
     * server socket factory will use.
     * @param serverBindAddr address to bind server to
     */
    public RMIPortRangeSF(String mapHostNameFrom, String mapHostNameTo,
            int mapPortFrom, int mapPortTo,
            int serverPortRangeFrom, int serverPortRangeTo, String serverBindAddr) {
        super();
        this.mapHostNameFrom = mapHostNameFrom;
        this.mapHostNameTo = mapHostNameTo;
        this.mapPortFrom = mapPortFrom;
        this.mapPortTo = mapPortTo;

        this.serverPortRangeFrom = serverPortRangeFrom;
        this.serverPortRangeTo = serverPortRangeTo;
        this.serverBindAddr = serverBindAddr;
        currServerPort = 0;

        // default sockets
        sendBufferSize = 0;
        receiveBufferSize = 0;
        soConnectTimeout = 0;
        soReadTimeout = 0;
        soAcceptTimeout = 0;
    }

    /**
     * Sets send and receive socket buffer sizes.
     * @param sendBufferSize socket send buffer size, 0 for default
     * @param receiveBufferSize socket receive buffer size, 0 for default
     */
    public void setBufferSizes(int sendBufferSize, int receiveBufferSize) {
        this.sendBufferSize = sendBufferSize;
        this.receiveBufferSize = receiveBufferSize;
    }

    /**
     * Sets socket timeouts in millis (0 for no timeout).
     *
     * @param soConnectTimeout  connect timeout
     * @param soReadTimeout  read timeout
     * @param soAcceptTimeout  accept timeout
     */
    public void setSoTimeout(int soConnectTimeout, int soReadTimeout, int soAcceptTimeout) {
        this.soConnectTimeout = soConnectTimeout;
        this.soReadTimeout = soReadTimeout;
        this.soAcceptTimeout = soAcceptTimeout;
    }

    /* also override hashCode() so put into a set */
    @Override
    public int hashCode() {
        // XOR of the four port fields, all of which equals also compares, so it stays consistent
        // with equals. Equal values cancel: mapping 1099 to 1099 with range 0 to 0 hashes to 0.
        int hash = 0;
        hash ^= mapPortFrom;
        hash ^= mapPortTo;
        hash ^= serverPortRangeFrom;
        hash ^= serverPortRangeTo;
        return hash;
    }

    @Override
    public boolean equals(Object o) {

        if (! (o instanceof RMIPortRangeSF)) {
            return false;
        }

        RMIPortRangeSF sf = (RMIPortRangeSF)o;

        // Compares host mappings and port values only. Bind address, buffer sizes and timeouts
        // play no part, so factories differing just in those count as equal.
        return (mapHostNameFrom == null ? sf.mapHostNameFrom == null : mapHostNameFrom.equals(sf.mapHostNameFrom))
            && (mapHostNameTo == null ? sf.mapHostNameTo == null : mapHostNameTo.equals(sf.mapHostNameTo))
            && mapPortFrom == sf.mapPortFrom
            && mapPortTo == sf.mapPortTo
            && serverPortRangeFrom == sf.serverPortRangeFrom
            && serverPortRangeTo == sf.serverPortRangeTo;
    }

    @Override
    public Socket createSocket(String host, int port)
            throws IOException {

        // host must not be null here, since equals is called on it.
        if (host.equals(mapHostNameFrom)) {
            host = mapHostNameTo;
        }

        if (port == mapPortFrom) {
            port = mapPortTo;
        }

        if (hostNameOverride != null) {
            host = hostNameOverride;
        }
        if (portOverride > 0) {
            port = portOverride;
        }

        // normal TCP
        Socket s = ProxyTunnel.createSocket(host, port, soConnectTimeout, sendBufferSize, receiveBufferSize);
        s.setSoTimeout(soReadTimeout);
        return s;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // Port 0 from the RMI runtime means any port; it is replaced by the next port of the
        // configured range. With both range ends 0 that is again 0, and bind lets the system
        // choose.
        if (port == 0) {
            port = getNextServerPort();
        }

        InetAddress bindAddr = null;
        // A null or empty bind address leaves bindAddr null, which binds to the wildcard address.
        if (serverBindAddr != null && serverBindAddr.length() > 0) {
            bindAddr = InetAddress.getByName(serverBindAddr);
        }

        ServerSocket ss = new ServerSocket();
        boolean bound = false;
        try {
            // Set before bind, because a receive buffer above 64 KB only takes effect on an unbound
            // socket. ServerSocket has no send buffer option; sendBufferSize is used only in
            // createSocket.
            if (receiveBufferSize > 0) {
                ss.setReceiveBufferSize(receiveBufferSize);
            }
            if (soAcceptTimeout > 0) {
                ss.setSoTimeout(soAcceptTimeout);
            }
            // If we don't set this, ports stay open even on server exit causing
            // restarted server to be unable to re-bind to port for long period of time
            ss.setReuseAddress(true);
            // setReuseAddress and the buffer size above must be called before this bind to apply.
            ss.bind(new InetSocketAddress(bindAddr, port));
            bound = true;
        } finally {
            if (!bound) {
                ss.close();
            }
        }
        return ss;
    }

    /**
     * Gets next available server port in the port range of this factory.
     */
    private int getNextServerPort() {
        // Round robin over serverPortRangeFrom to serverPortRangeTo inclusive. With 5000 to 5002,
        // successive calls give 5000, 5001, 5002, 5000. A current value outside the range restarts
        // at the start. No check is made that the port is free; a busy port makes bind throw.
        if (currServerPort >= serverPortRangeTo || currServerPort < serverPortRangeFrom) {
            currServerPort = serverPortRangeFrom;
        } else {
            currServerPort++;
        }

        return currServerPort;
    }
}
