/*
 * Runs a two-process demo of the shared-memory endpoint: mode "r" echoes every message back, and
 * mode "s" sends ten large messages and checks each echo. Both modes derive the same two files
 * from one base path, and each echo reuses the request's message id so the sender's synchronous
 * call can match it.
 */
package com.evtator.support.ipc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * This is just a simple demo of using SharedMemIPC.BidirectionalEndPoint.
 */
public class SharedMemIPCSample {
	private static final Logger logger = Logger.getLogger(SharedMemIPC.class.getName());

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			usage();
			return;
		}
		String baseFilePath = args[1];
		File sendFile = new File(baseFilePath + ".send");
		File receiveFile = new File(baseFilePath + ".receive");

		if ("s".equals(args[0])) {
			// The files are swapped on purpose: the sender writes ".receive", which the responder
			// reads, and reads ".send", which the responder writes.
			sender(receiveFile, sendFile);
		} else if ("r".equals(args[0])) {
			echoResponder(sendFile, receiveFile);
		} else {
			usage();
		}
	}

	private static void usage() {
		System.err.println("SharedMemIPCSample r baseFile  - starts a receiver process, which acts as an echo service");
		System.err.println("SharedMemIPCSample s baseFile  - starts a process sending messages to the receiver");
	}

	private static void sender(File sendFile, File receiveFile) throws IOException, InterruptedException {
		SharedMemIPC.BidirectionalEndPoint ipc = SharedMemIPC.createBidirectionalEndPoint(sendFile, receiveFile, logger);

		StringBuilder buf = new StringBuilder("Message               ");
		for (int i = 0; i < 102400; i++) buf.append((char) ('A' + i % 26));
		// 22 header characters plus 102400 letters give 102422 bytes, which sendMessage splits
		// into 26 packages: 25 of 4060 bytes and one of 922.
		byte[] message = buf.toString().getBytes(StandardCharsets.UTF_8);
		buf = null;

		for (int i = 1; i <= 10; i++) {
			// close and reconnect before each message
			ipc.close(false);
			ipc = SharedMemIPC.createBidirectionalEndPoint(sendFile, receiveFile, logger);

			byte[] b = ("Message " + i).getBytes(StandardCharsets.UTF_8);
			// Only the header is overwritten; its 22 characters leave room for "Message 10".
			System.arraycopy(b, 0, message, 0, b.length);
			System.out.println("Sending message: " + new String(message, 0, 30, "UTF-8"));
			try {
				// A missing reply throws TimeoutException, so response is non-null below.
				byte[] response = ipc.sendSynchronousMessage(message, 5000, TimeUnit.MILLISECONDS);
				if (!Arrays.equals(message, response)) {
					System.out.println("Wrong response received: " + new String(response, 0, 30, "UTF-8"));
				} else {
					System.out.println("Got response message: " + new String(response, 0, 30, "UTF-8"));
				}
			} catch (TimeoutException e) {
				System.out.println("Timeout: No response!");
			}
		}
		ipc.close(false);
	}

	private static void echoResponder(File sendFile, File receiveFile) throws IOException, InterruptedException {
		final SharedMemIPC.BidirectionalEndPoint ipc = SharedMemIPC.createBidirectionalEndPoint(sendFile, receiveFile, logger);
		SharedMemIPC.MessageHandler echoHandler = new SharedMemIPC.MessageHandler() {
			@Override
			public void messageReceived(long messageId, byte[] message) throws Exception {
				try {
					System.out.println("Received message id=" + messageId + ": " + new String(message, 0, 30, "UTF-8"));
					// Replying under the received messageId routes the echo to the handler the
					// sender registered for that id.
					ipc.sendMessage(messageId, message, 0, message.length, 5000, TimeUnit.MILLISECONDS);
				} catch (UnsupportedEncodingException e) {
					// should not happen
				}
			}
		};
		ipc.setMessageHandler(echoHandler);
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("Hit return to exit:");
		br.readLine();
		// true also deletes both channel files.
		ipc.close(true);
	}
}
