/*
 * Test helper that relays TCP connections from a loopback port to another loopback port on one
 * selector thread, and can pause relaying to imitate a stalled link. init opens the listener,
 * registers it for accept and starts a worker running run; each accepted client becomes a
 * Connection that connects to the target and registers both sockets with the shared selector. Each
 * direction owns one buffer that alternates between being filled from one socket and drained into
 * the other, switched by toggling interest ops. destroy closes the selector so the loop closes
 * every open connection and returns, then waits for the worker.
 */
package com.evtator.support.channel.test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class TCPProxy implements Runnable {
	private static final Logger logger = Logger.getLogger(TCPProxy.class.getName());
	private final InetSocketAddress bindAddress;
	private final InetSocketAddress targetAddress;
	private Thread worker;
	private Selector selector;
	private ServerSocketChannel serverSocket;
	private SelectionKey acceptKey;
	/**
	 * Tracks open connections so shutdown can close them; a Connection adds itself on creation and
	 * removes itself in close.
	 */
	private Set<Connection> connections = new HashSet<>();
	/**
	 * Set from the caller's thread and read by the worker, hence atomic.
	 */
	private AtomicBoolean suspended = new AtomicBoolean(false);
	
	public TCPProxy(int bindPort, int targetPort) {
		// With port 0 the socket gets an ephemeral port, which getLocalPort then reports.
		bindAddress = new InetSocketAddress("127.0.0.1", bindPort);
		targetAddress = new InetSocketAddress("127.0.0.1", targetPort);
	}
	
	public void init() throws IOException {
		selector = Selector.open();
		serverSocket = ServerSocketChannel.open();
		serverSocket.configureBlocking(false);
		serverSocket.socket().bind(bindAddress);
		logger.info("TCPProxy listening on " + serverSocket.socket().getLocalSocketAddress() + " and forwarding to " +
							targetAddress);
		// The accept key must exist before the worker starts, because run compares every selected
		// key against it.
		acceptKey = serverSocket.register(selector, SelectionKey.OP_ACCEPT);
		worker = new Thread(this);
		worker.start();
	}

	public int getLocalPort() {
		return serverSocket.socket().getLocalPort();
	}
	
	public void suspend() {
		suspended.set(true);
	}
	
	public void resume() {
		suspended.set(false);
	}
	
	public void destroy() throws IOException {
		// Closing the selector wakes a blocked select, after which run sees the selector is closed
		// and shuts down.
		selector.close();
		serverSocket.close();
		try {
			worker.join();
		}
		catch(InterruptedException ex) {
			// ignore
		}
	}

	@Override
	public void run() {
		try {
		while(true) {
			// While suspended the loop never selects, so nothing is accepted, read or written;
			// pending bytes wait in the socket buffers until resume.
			if (suspended.get()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// ignore
				}
				continue;
			}
			selector.select();
			if (!selector.isOpen()) {
				// Iterates a copy because close removes each connection from the set.
				for(Connection conn : new ArrayList<>(connections)) {
					conn.close();	
				}
				return;
			}
			for(SelectionKey key : selector.selectedKeys()) {
				if (key == acceptKey && key.isAcceptable()) {
					// In non-blocking mode accept returns null when no connection is pending after
					// all.
					SocketChannel accepted = serverSocket.accept();
					if (accepted == null) {
						continue;
					}
					logger.fine("Accept");
					// The constructor registers itself with the selector and the set, so no
					// reference is kept here.
					new Connection(accepted);
				}
				else if (key.isValid()) {
					// Every key other than acceptKey was registered with its Connection as
					// attachment. A key is no longer valid when its connection was closed while
					// handling the other key of the pair in this same pass.
					Connection conn = (Connection) key.attachment();
					conn.handleSelector(key);
				}
			}
			// The selector never clears selected keys itself; without this the same keys would be
			// handled again on the next pass.
			selector.selectedKeys().clear();
		}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	private class Connection {

		private SocketChannel incomingSocket;
		private SocketChannel outgoingSocket;
		private SelectionKey incomingKey;
		private SelectionKey outgoingKey;
		/**
		 * Carries client-to-target bytes; outgoingBuffer carries target-to-client bytes, at most
		 * 2048 bytes per direction at a time.
		 */
		private ByteBuffer incomingBuffer = ByteBuffer.allocate(2048);
		private ByteBuffer outgoingBuffer = ByteBuffer.allocate(2048);
		
		public Connection(SocketChannel incomingSocket) throws IOException {
			this.incomingSocket = incomingSocket;
			incomingSocket.configureBlocking(false);
			// Opening with an address connects in blocking mode, so the worker waits here until
			// the target answers before anything else is relayed.
			outgoingSocket = SocketChannel.open(targetAddress);
			outgoingSocket.configureBlocking(false);
			incomingKey = incomingSocket.register(selector, SelectionKey.OP_READ, this);
			outgoingKey = outgoingSocket.register(selector, SelectionKey.OP_READ, this);
			connections.add(this);
		}
		
		public void handleSelector(SelectionKey key) throws IOException {
			if (key.isReadable()) {
				if (key == incomingKey) {
					int read = incomingSocket.read(incomingBuffer);
					logger.fine("Read incoming " + incomingBuffer.position());
					// As soon as any bytes arrived, reading from this side stops and writing to
					// the other side starts; e.g. 500 bytes read gives a buffer with 500 remaining
					// to write.
					if (incomingBuffer.position() > 0) {
						logger.fine("Switch incoming to write");
						incomingBuffer.flip();
						incomingKey.interestOps(incomingKey.interestOps() & ~SelectionKey.OP_READ);
						outgoingKey.interestOps(outgoingKey.interestOps() | SelectionKey.OP_WRITE);
					} else {
						// End of stream is acted on only when the buffer is empty, so data read
						// alongside the close is still relayed and -1 is seen on a later read.
						if (read == -1) {
							logger.fine("incoming closed");
							close();
							return;
						}
					}
				} else if (key == outgoingKey){
					int read = outgoingSocket.read(outgoingBuffer);
					logger.fine("Read outgoing " + outgoingBuffer.position());
					if (outgoingBuffer.position() > 0) {
						logger.fine("Switch outgoing to write");
						outgoingBuffer.flip();
						outgoingKey.interestOps(outgoingKey.interestOps() & ~SelectionKey.OP_READ);
						incomingKey.interestOps(incomingKey.interestOps() | SelectionKey.OP_WRITE);
					} else {
						if (read == -1) {
							logger.fine("outgoing closed");
							close();
							return;
						}
					}
				}
			}
			// Checked after the read branch because one key can be both readable and writable in
			// the same pass.
			if (key.isWritable()) {
				if (key == outgoingKey) {
					logger.fine("Write outgoing " + incomingBuffer.remaining());
					// A write may be partial; the key stays in write interest until the buffer is
					// drained.
					outgoingSocket.write(incomingBuffer);
					if (!incomingBuffer.hasRemaining()) {
						logger.fine("Switch incoming to read");
						// Readies the buffer for the next read before reading from the client
						// resumes.
						incomingBuffer.clear();
						outgoingKey.interestOps(outgoingKey.interestOps() & ~SelectionKey.OP_WRITE);
						incomingKey.interestOps(incomingKey.interestOps() | SelectionKey.OP_READ);
					}
				} else if (key == incomingKey) {
					logger.fine("Write incoming " + outgoingBuffer.remaining());
					incomingSocket.write(outgoingBuffer);
					if (!outgoingBuffer.hasRemaining()) {
						logger.fine("Switch outging to read");
						outgoingBuffer.clear();
						incomingKey.interestOps(incomingKey.interestOps() & ~SelectionKey.OP_WRITE);
						outgoingKey.interestOps(outgoingKey.interestOps() | SelectionKey.OP_READ);
					}
				}
			}
		}
		
		public void close() throws IOException {
			// The null checks make a second close call harmless.
			if (incomingSocket != null) {
				incomingSocket.close();
				incomingSocket = null;
			}
			if (outgoingSocket != null) {
				outgoingSocket.close();
				outgoingSocket = null;
			}
			connections.remove(this);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Manual run: each key press on stdin advances to suspend, then resume, then shutdown.
		TCPProxy proxy = new TCPProxy(12346, 9000);
		proxy.init();
		System.in.read();
		proxy.suspend();
		System.in.read();
		proxy.resume();
		System.in.read();
		proxy.destroy();
	}
	
}
