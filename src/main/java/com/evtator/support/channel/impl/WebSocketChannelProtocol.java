package com.evtator.support.channel.impl;

import com.evtator.support.channel.Channel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Utility class to decode and encode channel protocol messages with the WebSocket protocol.
 */
public class WebSocketChannelProtocol {


	/**
	 * The WebSocket sub protocol identifier for deflation compression.
	 */
	public static final String DEFLATE_SUBPROTOCOL = "deflate";

	/**
	 * The list of preferred WebSocket sub protocols.
	 */
	public static final List<String> SUB_PROTOCOLS = Collections.singletonList(DEFLATE_SUBPROTOCOL);

	/**
	 * Packet type identifier for text messages.
	 */
	private static final byte DEFLATE_TEXT_MESSAGE = 0x1;

	/**
	 * Packet type identifier for binary messages.
	 */
	private static final byte DEFLATE_BINARY_MESSAGE = 0x2;


	/**
	 * Decodes the body bytes received from the WebSocket protocol.
	 *
	 * @param protocol the WebSocket sub protocol
	 * @param body the body bytes received
	 * @return the decoded {@link Channel.Message}
	 */
	public static Channel.Message decode(String protocol, byte[] body) {
		if (DEFLATE_SUBPROTOCOL.equals(protocol)) {
			if (body.length < 1) {
				throw new RuntimeException("Packet too short for deflate sub protocol");
			}

			switch (body[0]) {
			case DEFLATE_TEXT_MESSAGE:
				try {
					return new Channel.Message(new String(inflate(body), StandardCharsets.UTF_8));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			case DEFLATE_BINARY_MESSAGE:
				try {
					return new Channel.Message(inflate(body));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			default:
				throw new RuntimeException("Invalid packet type for deflate sub protocol: " + body[0]);
			}
		}
		return new Channel.Message(body);
	}

	/**
	 * Decodes the body string received from the WebSocket protocol.
	 *
	 * @param protocol the WebSocket sub protocol
	 * @param body the body string received
	 * @return the decoded {@link Channel.Message}
	 */
	public static Channel.Message decode(String protocol, String body) {
		if (DEFLATE_SUBPROTOCOL.equals(protocol)) {
			throw new RuntimeException("Unexpected text message for deflate sub protocol");
		}
		return new Channel.Message(body);
	}

	/**
	 * Encodes the supplied {@link Channel.Message} for sending using the WebSocket protocol.
	 *
	 * @param protocol the WebSocket sub protocol
	 * @param msg the {@link Channel.Message} to encode
	 * @return the body to sent, either as {@link String} or <code>byte[]</code>
	 */
	public static Object encode(String protocol, Channel.Message msg) {
		if (DEFLATE_SUBPROTOCOL.equals(protocol)) {
			switch (msg.getType()) {
			case STRING:
				try {
					return deflate(DEFLATE_TEXT_MESSAGE, msg.getString().getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			case BINARY:
				try {
					return deflate(DEFLATE_BINARY_MESSAGE, msg.getBytes());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			default:
				throw new RuntimeException("Invalid message type " + msg.getType());
			}
		}
		switch (msg.getType()) {
		case STRING:
			return msg.getString();
		case BINARY:
			return msg.getBytes();
		default:
			throw new RuntimeException("Invalid message type " + msg.getType());
		}
	}

	/**
	 * Compresses the supplied bytes with the deflate sub protocol.
	 *
	 * @param type the packet type
	 * @param bytes the bytes to compress
	 * @return the compressed bytes
	 * @throws IOException if compression fails
	 */
	private static byte[] deflate(byte type, byte[] bytes) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(type);
		DeflaterOutputStream dos = new DeflaterOutputStream(bos);
		dos.write(bytes);
		dos.flush();
		dos.close();
		return bos.toByteArray();
	}

	/**
	 * Decompresses bytes with the deflate sub protocol.
	 *
	 * @param bytes the bytes to decompress
	 * @return the decompressed bytes
	 * @throws IOException if decompression fails
	 */
	private static byte[] inflate(byte[] bytes) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes, 1, bytes.length - 1);
		InflaterInputStream iis = new InflaterInputStream(bis);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		try {
			while ((read = iis.read(buffer)) > 0) {
				bos.write(buffer, 0, read);
			}
		} finally {
			iis.close();
		}
		return bos.toByteArray();
	}

}
