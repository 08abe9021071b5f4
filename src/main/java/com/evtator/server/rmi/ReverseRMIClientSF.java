package com.evtator.server.rmi;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.rmi.server.RMIClientSocketFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class ReverseRMIClientSF implements RMIClientSocketFactory, Serializable {

	final static long serialVersionUID = -6477840595877931532L;
	private static Logger logger;
	private static HashMap<String, Entry> entries = new HashMap<String, Entry>();

	private int sendBufferSize;
	private int receiveBufferSize;
	private int soConnectTimeout;
	private int soReadTimeout;
	public String forHost;
	
	// handshake tokens exchanged on a reverse connection before it is handed to RMI
	public static final long TOKEN_REQUEST = 73588229137L;
	public static final long TOKEN_ACCEPT = 73588229154L;

	public static class Entry {

		public String forHost;
		public ReverseRMIClientSF csf;
		public int localPort;
		public String localBindAddr;
		public ServerSocket ss;
		public ArrayList<Socket> sockets = new ArrayList<Socket>();
		public Thread listenerThread;

		public void startListener() throws IOException {
			InetAddress inetAddress = null;
			if (localBindAddr != null && localBindAddr.length() > 0) {
				inetAddress = InetAddress.getByName(localBindAddr);
			}
			ss = new ServerSocket(localPort, 0, inetAddress);
			ss.setReuseAddress(true);

			listenerThread = new Thread() {
				@Override
				public void run() {
					logger.info("ReverseRMIClientSF listener started: " + forHost);
					while (ss != null && !ss.isClosed()) {
						try {
							Socket socket = ss.accept();
							synchronized (sockets) {
								sockets.add(socket);
								sockets.notify();
							}
						} 
						catch (IOException e) {
							logger.info("ReverseRMIClientSF socket accept failed: " + e.getMessage());
						}
					}
					logger.info("ReverseRMIClientSF listener stopped: " + forHost);
				}
			};
			listenerThread.setDaemon(true);
			listenerThread.start();
		}
	}

	@Override
	public int hashCode() {
		return forHost.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ReverseRMIClientSF)) return false;
		ReverseRMIClientSF r = (ReverseRMIClientSF) o;
		return forHost.equals(r.forHost);
	}

	public static ReverseRMIClientSF getReverseRMIClientSF(String forHost) {
		synchronized (entries) {
			Entry entry = entries.get(forHost);
			if (entry != null) {
				return entry.csf;
			}
		}
		return null;
	}

	public ReverseRMIClientSF(Logger logger, String forHost, int localPort, String localBindAddr) throws IOException {
		ReverseRMIClientSF.logger = logger;
		this.forHost = forHost;

		Entry entry = new Entry();
		entry.forHost = forHost;
		entry.csf = this;
		entry.localBindAddr = localBindAddr;
		entry.localPort = localPort;

		Entry oldEntry;
		synchronized (entries) {
			oldEntry = entries.put(forHost, entry);
		}
		if (oldEntry != null && oldEntry.ss != null) {
			oldEntry.ss.close();
		}
		if (localPort > 0) {
			entry.startListener();
		}
	}

	public void close() throws IOException {
		synchronized (entries) {
			Entry entry = entries.remove(forHost);
			if (entry != null && entry.ss != null) entry.ss.close();
		}
	}

	public void setBufferSizes(int sendBufferSize, int receiveBufferSize) {
		this.sendBufferSize = sendBufferSize;
		this.receiveBufferSize = receiveBufferSize;
	}

	public void setSoTimeout(int soConnectTimeout, int soReadTimeout, int soAcceptTimeout) {
		this.soConnectTimeout = soConnectTimeout;
		this.soReadTimeout = soReadTimeout;
	}

	public static void setLong(byte[] b, long value) {
		b[0] = (byte) (value >>> 56);
		b[1] = (byte) (value >>> 48);
		b[2] = (byte) (value >>> 40);
		b[3] = (byte) (value >>> 32);
		b[4] = (byte) (value >>> 24);
		b[5] = (byte) (value >>> 16);
		b[6] = (byte) (value >>> 8);
		b[7] = (byte) (value >>> 0);
	}

	public static long getLong(byte[] b) {
		return ((((long) b[0] & 0xff) << 56) |
			(((long) b[1] & 0xff) << 48) |
			(((long) b[2] & 0xff) << 40) |
			(((long) b[3] & 0xff) << 32) |
			(((long) b[4] & 0xff) << 24) |
			(((long) b[5] & 0xff) << 16) |
			(((long) b[6] & 0xff) << 8) |
			(((long) b[7] & 0xff) << 0));
	}

	public static void readFully(InputStream in, byte b[], int off, int len) throws IOException {
		if (len < 0) throw new IndexOutOfBoundsException();
		int n = 0;
		while (n < len) {
			int count = in.read(b, off + n, len - n);
			if (count < 0) throw new EOFException();
			n += count;
		}
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		Entry entry;
		synchronized (entries) {
			entry = entries.get(forHost);
		}
		if (entry == null) {
			throw new SocketException("unknown host: " + host);
		}

		while (true) {
			Socket socket = null;
			synchronized (entry.sockets) {
				if (entry.sockets.size() <= 0) {
					try {
						if (soConnectTimeout > 0) {
							entry.sockets.wait(soConnectTimeout);
						} else {
							entry.sockets.wait(60000);
						}
						if (entry.sockets.size() == 0) {
							throw new SocketException("failed to gather reverse socket for host: " + forHost);
						}
					}
					catch (InterruptedException e) {
					}
					continue;
				}
				socket = entry.sockets.remove(0);
			}

			try {
				if (!socket.isConnected()) {
					logger.warning("ReverseRMIClientSF socket not connected");
					continue;
				}
				if (socket.isClosed()) {
					logger.warning("ReverseRMIClientSF socket is closed");
					continue;
				}

				socket.setSoTimeout(30000);
				OutputStream out = socket.getOutputStream();
				byte[] b = new byte[8];
				setLong(b, ReverseRMIClientSF.TOKEN_REQUEST);
				out.write(b);
				out.flush();

				InputStream in = socket.getInputStream();
				readFully(in, b, 0, 8);
				if (getLong(b) != ReverseRMIClientSF.TOKEN_ACCEPT) {
					continue;
				}

				if (soReadTimeout > 0) {
					socket.setSoTimeout(soReadTimeout);
				} else {
					socket.setSoTimeout(30000*4);
				}
				if (sendBufferSize > 0) {
					socket.setSendBufferSize(sendBufferSize);
				}
				if (receiveBufferSize > 0) {
					socket.setReceiveBufferSize(receiveBufferSize);
				}

				logger.info("ReverseRMIClientSF createSocket connected to reverse socket: " + forHost);
				return socket;
			}
			catch (IOException e) {
			}
		}
	}
}
