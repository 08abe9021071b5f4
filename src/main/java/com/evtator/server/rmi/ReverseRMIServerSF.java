package com.evtator.server.rmi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.rmi.server.RMIServerSocketFactory;
import java.util.logging.Logger;

public class ReverseRMIServerSF implements RMIServerSocketFactory, Serializable {

	final static long serialVersionUID = 6331276299714592560L;
	private static Logger logger;
	private String forHost;
	private String remoteHost;
	private int remotePort;
	private int connectRetryWait;
	private int sendBufferSize;
	private int receiveBufferSize;
	private int soConnectTimeout;
	private int soReadTimeout;

	public class ReverseServerSocket extends ServerSocket {

		int port;
		volatile boolean isClosed;

		public ReverseServerSocket(int port) throws IOException {
			this.port = port;
		}

		@Override
		public int getLocalPort() {
			return port;
		}

		@Override
		public boolean isBound() {
			return true;
		}

		@Override
		public boolean isClosed() {
			return isClosed;
		}

		@Override
		public void close() {
			isClosed = true;
		}

		@Override
		public Socket accept() throws IOException {
			while (true) {
				if (isClosed()) throw new SocketException("closed");

				Socket s = null;
				try {
					try {
						s = new Socket();
						s.connect(new InetSocketAddress(remoteHost, remotePort), soConnectTimeout);
					}
					catch (Exception e) {
						logger.warning("ReverseRMIServerSF failed to connect to remote host: " + remoteHost + ", " + e.getMessage());
						try {
							Thread.sleep(connectRetryWait);
						} 
						catch (InterruptedException e1) {
						}
						continue;
					}
	
					s.setSoTimeout(30000);
					InputStream in = s.getInputStream();
					byte[] b = new byte[8];
					try {
						ReverseRMIClientSF.readFully(in, b, 0, 8);
					}
					catch (SocketTimeoutException e) {
						try {
							s.close();
						}
						catch (Exception e2) {
						}
						continue;
					}
					if (ReverseRMIClientSF.getLong(b) != ReverseRMIClientSF.TOKEN_REQUEST) {
						continue;
					}
	
					OutputStream out = s.getOutputStream();
					ReverseRMIClientSF.setLong(b, ReverseRMIClientSF.TOKEN_ACCEPT);
					out.write(b);
					out.flush();
	
					if (sendBufferSize > 0) {
						s.setSendBufferSize(sendBufferSize);
					}
					if (receiveBufferSize > 0) {
						s.setReceiveBufferSize(receiveBufferSize);
					}
	
					if (soReadTimeout > 0) {
						s.setSoTimeout(soReadTimeout);
					} 
					else {
						s.setSoTimeout(0);
					}
	
					return s;
				}
				catch (Exception e) {
					logger.warning("ReverseRMIServerSF failed: " + remoteHost + ", " + e.getMessage());
					if (s != null) {
						try {
							s.close();
						}
						catch (Exception e2) {
						}
					}
				}
			}
		}
	}

	public ReverseRMIServerSF(Logger logger, String forHost, String remoteHost, int remotePort, int connectRetryWait) {
		ReverseRMIServerSF.logger = logger;
		this.forHost = forHost;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.connectRetryWait = connectRetryWait;
	}

	public void setBufferSizes(int sendBufferSize, int receiveBufferSize) {
		this.sendBufferSize = sendBufferSize;
		this.receiveBufferSize = receiveBufferSize;
	}

	public void setSoTimeout(int soConnectTimeout, int soReadTimeout, int soAcceptTimeout) {
		this.soConnectTimeout = soConnectTimeout;
		this.soReadTimeout = soReadTimeout;
	}

	@Override
	public int hashCode() {
		return forHost.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ReverseRMIServerSF)) return false;
		ReverseRMIServerSF r = (ReverseRMIServerSF) o;
		return forHost.equals(r.forHost);
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		return new ReverseServerSocket(port);
	}
}
