package com.evtator.support.ipc;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLockInterruptionException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.evtator.support.ipc.SharedMemChannels.Package;
import com.evtator.support.ipc.SharedMemChannels.ReceiveChannel;
import com.evtator.support.ipc.SharedMemChannels.SendChannel;

/*
 * SharedMemIPC: inter process communication via shared memory, using a send channel and a
 * receive channel, each backed by a file.
 */
public class SharedMemIPC {
	/**
	 * Called on the receiver thread for each package of the message it handles.
	 */
	private static interface PackageHandler { void packageReceived(Package pkg) throws Exception; }

	/**
	 * Returning null means no one wants an unrequested message, and its package is logged and
	 * dropped.
	 */
	private static interface PackageHandlerFactory { PackageHandler createPackageHandler(Package pkg); }

	/**
	 * Receives only complete, reassembled messages. It runs on the receiver thread, so a slow
	 * handler delays every other incoming package.
	 */
	public interface MessageHandler { void messageReceived(long messageId, byte[] message) throws Exception; }


	/**
	 * Creates a BidirectionalEndPoint instance, representing an endpoint of shared memory IPC,
	 * identified via two files (representing the two sides of the connection).
	 * 
	 * @param sendFile reference to the file for sending of this endpoint
	 * @param receiveFile reference to the file for receiving of this endpoint
	 * @param logger - destination for logging
	 * @return the usable endpoint instance
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static BidirectionalEndPoint createBidirectionalEndPoint(File sendFile, File receiveFile, Logger logger)
			throws IOException, InterruptedException {
		return new BidirectionalEndPoint(sendFile, receiveFile, logger);
	}


	/**
  * A (bi-directional) data transfer level abstraction of the shared memory IPC.
	 */
	public static class BidirectionalEndPoint {
		protected final Logger logger;
		protected final SendChannel sendChannel;
		protected final ReceiveChannel receiveChannel;
		protected final ReceiverThread receiver;


		// message ids are moved up to the current time plus a random offset < 10000, so ids
		// don't start again at zero when an application is restarted
		public static final AtomicLong nextMessageId = new AtomicLong();
		public static final SecureRandom random = new SecureRandom();


		public BidirectionalEndPoint(File sendFile, File receiveFile, Logger logger) throws IOException, InterruptedException {
			this.logger = logger;
			sendChannel = new SendChannel(sendFile, logger);
			try {
				receiveChannel = new ReceiveChannel(receiveFile, logger);
			} catch (IOException | InterruptedException | RuntimeException e) {
				sendChannel.close();
				throw e;
			}
			receiver = new ReceiverThread(receiveChannel, new DefaultPackageHandlerFactory(), logger);
			// Started last, so the thread only ever sees fully built channels.
			receiver.start();
		}

		protected MessageHandler messageHandler;


		/**
		 * Ids come from one static counter shared by all endpoints in this JVM. Whenever the
		 * counter lags the wall clock, it jumps to now plus 0..9999. For example, counter 5 at
		 * now=1,700,000 gives an id between 1,700,000 and 1,709,999. Otherwise ids just increment.
		 */
		private long getNextMessageId() {
			long messageId = nextMessageId.getAndIncrement();
			long now = System.currentTimeMillis();
			if (messageId < now) {
				messageId = now + random.nextInt(10000);
				// This only ever raises the counter. If another thread already pushed it past
				// messageId, nothing is written.
				while (nextMessageId.get() < messageId) {
					if (nextMessageId.compareAndSet(nextMessageId.get(), messageId))
						break;  // no competing update of nextMessageId
				}
				// Re-read rather than returning messageId, so two threads that both jumped still
				// get distinct ids.
				messageId = nextMessageId.getAndIncrement();
			}
			return messageId;
		}

		/**
		 * Basic method for closing, sets the receiving thread to stop, waits for that a short time,
		 * closes the channels, and optionally may also delete the send and receive file.
		 * @param deleteFiles if true, files are also deleted.
		 */
		public void close(boolean deleteFiles) {
			// Interrupting ends the receiver's loop, which may be blocked for up to 1000 ms in
			// receivePackage or in its sleep.
			receiver.interrupt();
			try {
				int i = 0;
				// Waits at most about 100 x 10 ms = 1 s. The channels are closed afterwards even
				// if the thread is still running or this wait was interrupted.
				while (receiver.isActive() && i < 100) {
					Thread.sleep(10);
					i++;
				}
			} catch (InterruptedException e) {
				// do nothing
			}
			sendChannel.close();
			receiveChannel.close();
			if (deleteFiles) {
				sendChannel.getFile().delete();
				receiveChannel.getFile().delete();
			}
		}

		/**
		 * Can be used to set a handler for receiving messages. If no handler is set, received
		 * messages that no one is waiting for are ignored.
		 * 
		 * A handler is called only once when the last package of a message has been received and
		 * reassembled, being given the byte[] array.
		 * 
		 * @param newHandler - the handler to be used for all messages to be received
		 */
		public void setMessageHandler(MessageHandler newHandler) {
			// Read by the handler factory when a first package arrives. Messages already being
			// reassembled keep the handler they started with.
			this.messageHandler = newHandler;
		}

		/**
		 * Synchronously sends a message, i.e. waits for the response to be returned. Responses are
		 * matched by messageId. Response packages also come with a messageId, thus making
		 * correct matching possible.
		 * Interpreting content of the returned data is up to client application code.
		 * @param buf byte array containing the message data.
		 * @param timeout the timeout value in time units (0 means no timeout, i.e.
		 *         waiting forever)
		 * @param unit the time unit of timeout
		 * @throws IOException if an IO error occured
		 * @throws InterruptedException if this Thread has been interrupted while waiting
		 * @throws TimeoutException if no response packages have been received within the timeout
		 */
		public byte[] sendSynchronousMessage(byte[] buf, long timeout, TimeUnit unit)
				throws IOException, InterruptedException, TimeoutException {
			return sendSynchronousMessage(buf, 0, buf.length, timeout, unit);
		}

		/**
		 * Synchronously sends a message, i.e. waits for the response to be returned. Responses are
		 * matched by messageId. Response packages also come with a messageId, thus making
		 * correct matching possible.
		 * Interpreting content of the returned data is up to client application code.
		 * @param buf byte array containing the message data.
		 * @param offset index where to start reading in buf
		 * @param length amount of data in buf to be read
		 * @param timeout the timeout value in time units (0 means no timeout, i.e.
		 *         waiting forever)
		 * @param unit the time unit of timeout
		 * @return received byte[] data
		 * @throws IOException if an IO error occured
		 * @throws InterruptedException if this Thread has been interrupted while waiting
		 * @throws TimeoutException if no response packages have been received within the timeout
		 */
		public byte[] sendSynchronousMessage(byte[] buf, int offset, int length, long timeout, TimeUnit unit)
				throws IOException, InterruptedException, TimeoutException {
			long messageId = getNextMessageId();
			return sendSynchronousMessage(messageId, buf, offset, length, timeout, unit);
		}

		/**
		 * Synchronously sends a message with the given messageId and waits for the response with
		 * the same messageId.
		 * see sendSynchronousMessage(byte[], int, int, long, TimeUnit) for details of parameters involved.
		 */
		public byte[] sendSynchronousMessage(long messageId, byte[] buf, int offset, int length, long timeout, TimeUnit unit)
				throws IOException, InterruptedException, TimeoutException {
			DefaultPackageHandler packageHandler = new DefaultPackageHandler(messageId);
			// Registered before sending, so a fast response is not dropped as unrequested.
			receiver.registerPackageHandler(messageId, packageHandler);
			sendMessage(messageId, buf, offset, length, timeout, unit);
			try {
				// A timeout of 0 waits without limit.
				byte[] response = packageHandler.waitForResult(timeout, unit);
				if (response == null) {
					// no complete response within the timeout
					throw new TimeoutException();
				}
				return response;
			} finally {
				// Also runs after a timeout, so late packages with this id are then ignored.
				receiver.deregisterPackageHandler(messageId);
			}
		}

		/**
		 * Asynchronously sends a message, i.e. fire and forget.
		 * @param buf byte array containing the message data.
		 * @param offset index where to start reading in buf
		 * @param length amount of data in buf to be read
		 * @param timeout the timeout value for sending in time units (values &lt;= 0 are passed
		 *         on as 0)
		 * @param unit the time unit of timeout
		 * @throws IOException if an IO error occured
		 * @throws InterruptedException if this Thread has been interrupted while waiting
		 * @throws TimeoutException if the message could not be sent within the timeout
		 */
		public void sendMessage(byte[] buf, int offset, int length, long timeout, TimeUnit unit)
				throws IOException, InterruptedException, TimeoutException {
			long messageId = getNextMessageId();
			sendMessage(messageId, buf, offset, length, timeout, unit);
		}

		/**
		 * Creates a message from the byte[] buf, and if needed splits it into multiple packages to be
		 * sent. Each package is tagged the same messageId. Receiving side will reassemble the
		 * package(s) into the original message, and deal with the received message.
		 * see sendMessage(byte[], int, int, long, TimeUnit) for details of parameters involved.
		 */
		public void sendMessage(long messageId, byte[] buf, int offset, int length, long timeout, TimeUnit unit)
				throws IOException, InterruptedException, TimeoutException {
			// Non-positive timeouts become 0, which is passed on to the channel as is.
			long timeoutMs = timeout > 0 ? unit.toMillis(timeout) : 0;
			// at most 4060 bytes of payload per package
			if (length <= 4060) {
				sendChannel.sendPackage(messageId, buf, offset, length, true, false, timeoutMs);
			} else {
				boolean isFirstPackageOfMessage = true;
				while (length > 0) {
					// For example, 10000 bytes go out as 4060, 4060 and 1880, with hasMoreData
					// false only on the last one.
					int len = length >= 4060 ? 4060 : length;
					length -= len;
					sendChannel.sendPackage(messageId, buf, offset, len, isFirstPackageOfMessage, length > 0, timeoutMs);
					offset += len;
					isFirstPackageOfMessage = false;
				}
			}
		}


		/**
		 * A basic {@link SharedMemIPC.PackageHandler} that receives packages of a message and provides all
		 * these reassembled as one receivedMessage, either on demand via
		 * waitForResult(), or by using a given handler.
		 */
		private final class DefaultPackageHandler implements PackageHandler {
			private final long messageId;
			private Package singlePackage;
			private byte[] buf;
			private int pos;
			private boolean finished;
			private final MessageHandler messageHandler;

			DefaultPackageHandler(long messageId) {
				this.messageId = messageId;
				messageHandler = null;
			}

			DefaultPackageHandler(MessageHandler messageHandler) {
				this.messageId = -1L;
				this.messageHandler = messageHandler;
			}

			@Override
			public synchronized void packageReceived(Package pkg) throws Exception {
				// Packages arriving after the last one of the message are ignored.
				if (finished) return;

				// A one-package message keeps the Package itself and copies nothing.
				if (pkg.isFirstPackageOfMessage() && !pkg.hasMoreData()) {
					singlePackage = pkg;
				} else {
					// Multi-package messages accumulate here, starting from 4096 bytes.
					if (buf == null) buf = new byte[4096];
					int len = pkg.getPayloadLength();
					ensureAdditionalSize(len);
					pkg.getPayload(buf, pos);
					pos += len;
				}

				if (!pkg.hasMoreData()) {
					finished = true;
					// Wakes a thread blocked in waitForResult.
					notifyAll();
					if (messageHandler != null) {
						// finished is already set, so this returns at once. The handler then runs
						// while this object's lock is held.
						byte[] message = waitForResult(0, TimeUnit.MILLISECONDS);
						messageHandler.messageReceived(pkg.getMessageId(), message);
					}
				}
			}

			/**
			 * Doubles until the data fits. For example, pos 4060 plus 4060 needs 8120, so 4096
			 * grows to 8192.
			 */
			private void ensureAdditionalSize(int len) {
				if (pos + len <= buf.length) return;
				int newLen = buf.length * 2;
				while (pos + len > newLen) {
					newLen *= 2;
				}
				buf = Arrays.copyOf(buf, newLen);
			}

			/**
			 * Waits at most once and returns null if the message is still incomplete afterwards.
			 * With timeout 0, wait(0) blocks until notifyAll.
			 */
			public synchronized byte[] waitForResult(long timeout, TimeUnit unit) throws InterruptedException {
				if (!finished) {
					wait(unit.toMillis(timeout));
					if (!finished) return null;
				}
				if (singlePackage != null) return singlePackage.getPayload();

				// buf is usually larger than the data; only the first pos bytes belong to the
				// message.
				byte[] result = new byte[pos];
				System.arraycopy(buf, 0, result, 0, pos);  // just copy the correct amount of received bytes
				return result;
			}

			@Override
			public String toString() {
				// -1 marks a handler created for an unrequested incoming message.
				if (messageId != -1L) {
					return "DefaultPackageHandler[for message " + messageId + "]";
				} else {
					return "DefaultPackageHandler[]";
				}
			}
		}

		private final class DefaultPackageHandlerFactory implements PackageHandlerFactory {
			@Override
			public PackageHandler createPackageHandler(Package pkg) {
				// handlePackage only calls this for first packages.
				if (!pkg.isFirstPackageOfMessage()) {
					throw new IllegalStateException("Not the first package of a message: " + pkg);
				}
				// With no message handler set, the caller drops the package.
				if (messageHandler == null) return null;
				return new DefaultPackageHandler(messageHandler);
			}
		}
	}

	/**
	 * Thread receiving packages from the receive channel and dispatching them to package handlers;
	 * packages no one is waiting for are ignored.
	 */
	private static final class ReceiverThread extends Thread {
		private final ReceiveChannel channel;
		private final PackageHandlerFactory handlerFactory;
		private final Logger logger;
		private final Map<Long, PackageHandler> packageHandlerRegistry = new ConcurrentHashMap<Long, PackageHandler>();
		private volatile boolean active = true;

		ReceiverThread(ReceiveChannel channel, PackageHandlerFactory packageHandlerFactory, Logger logger) {
			super("ReceiverThread");
			// Daemon, so an endpoint that is never closed does not keep the JVM alive.
			setDaemon(true);
			this.channel = channel;
			this.handlerFactory = packageHandlerFactory;
			this.logger = logger;
		}

		/**
		 * Waits for packages in the loop, and dispatches them.
		 */
		@Override
		public void run() {
			while (true) {
				if (isInterrupted())
					break;
				try {
					// After an empty wait the thread sleeps another second, so a package arriving
					// then is picked up only after that sleep.
					Package pkg = channel.receivePackage(1000, TimeUnit.MILLISECONDS);
					if (pkg != null) {  // package was received
						handlePackage(pkg);
					} else {
						// no package received since timeout
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					// Interruption, an interrupted file lock or a closed channel end the loop. Any
					// other error is logged and receiving continues.
					break;
				} catch (FileLockInterruptionException e) {
					break;
				} catch (ClosedChannelException e) {
					break;
				} catch (Throwable e) {
					// log and keep working
					if (!isInterrupted()) {
						// Errors raised after an interrupt, e.g. while closing, are not logged.
						logger.log(Level.WARNING, "ReceiverThread: error receiving package: " + e.getMessage(), e);
					}
				}
			}
			// Read by close() to learn that the loop has ended.
			active = false;
		}

		boolean isActive() {
			return active;
		}

		/**
		 * Dispatches packages to their registered handlers, or (if not registered) tries to create them
		 * for handling, otherwise ignores them.
		 * @throws InterruptedException if this receiving thread is interrupted.
		 */
		private void handlePackage(Package pkg) throws Exception, InterruptedException {
			long messageId = pkg.getMessageId();

			// Handlers for requested messages are put here by sendSynchronousMessage before
			// sending.
			PackageHandler pkgHandler = packageHandlerRegistry.get(messageId);
			if (pkgHandler != null) {
				// Removed before the last package is delivered, so an entry never outlives its
				// message.
				if (!pkg.hasMoreData())
					packageHandlerRegistry.remove(messageId);
				pkgHandler.packageReceived(pkg);
			} else {
				// didn't find a handler for the received package
				if (pkg.isFirstPackageOfMessage()) {
					// got a start of a new conversation (a message that we haven't requested yet)
					pkgHandler = handlerFactory.createPackageHandler(pkg);
					if (pkgHandler != null) {
						// Single-package messages are delivered directly and never enter the
						// registry.
						if (pkg.hasMoreData())
							packageHandlerRegistry.put(messageId, pkgHandler);
						pkgHandler.packageReceived(pkg);
					} else {
						// no handler could be created --> seems no one was waiting for the received data
						if (logger.isLoggable(Level.INFO))
							logger.info("ReceiverThread: Ignoring package " + pkg);
					}
				} else {
					// no one is waiting for that message anymore
					if (logger.isLoggable(Level.INFO))
						logger.info("ReceiverThread: Ignoring package " + pkg);
				}
			}
		}

		public void registerPackageHandler(long messageId, PackageHandler pkgHandler) {
			// Replaces any handler already registered for this id.
			packageHandlerRegistry.put(messageId, pkgHandler);
		}

		public void deregisterPackageHandler(long messageId) {
			packageHandlerRegistry.remove(messageId);
		}
	}  // ReceiverThread

}
