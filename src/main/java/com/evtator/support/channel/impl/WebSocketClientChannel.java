/*
 * Links a channel endpoint to a server through a javax.websocket client session, asking for the
 * deflate subprotocol when compression is on. Whole incoming text and binary messages are decoded
 * and pushed straight to the endpoint. Outgoing messages are pulled one at a time by doWork and
 * sent asynchronously, with this object as the SendHandler: onResult clears the sending flag and
 * reschedules. The sending flag keeps at most one send in flight. connect must succeed before any
 * other method, because they all use session.
 */
package com.evtator.support.channel.impl;

import com.evtator.support.channel.Channel;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Decoder;
import javax.websocket.DeploymentException;
import javax.websocket.Encoder;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Extension;
import javax.websocket.MessageHandler;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;

/**
 * {@link ClientChannel} implementation that use the javax.websocket API.
 */
public class WebSocketClientChannel implements ClientChannel, Runnable, SendHandler, Channel.EndPointListener {

	/**
	 * The executor to schedule work on.
	 */
	private Executor executor;

	/**
	 * The {@link Channel.EndPoint} for this channel.
	 */
	private Channel.EndPoint channelEndPoint;

	/**
	 * The URL to connect to.
	 */
	private URI url;

	/**
	 * Flag indicating deflater compression is used.
	 */
	private boolean compression;

	/**
	 * The websocket session.
	 */
	private Session session;

	/**
	 * True while a message is being sent.
	 */
	private boolean sending;

    /**
     * Creates a new {@link WebSocketClientChannel} instance.
     *
     * @param executor the executor to schedule work on
     * @param endPoint the {@link Channel.EndPoint} for this channel
     * @param url the URL to connect to
     * @param compression the flag indicating deflater compression
     */
    public WebSocketClientChannel(Executor executor, Channel.EndPoint endPoint, URI url, boolean compression) {
    	this.executor = executor;
    	this.channelEndPoint = endPoint;
    	this.url = url;
    	this.compression = compression;
    }

    @Override
    public void connect() throws IOException {
		// Only the preferred subprotocols vary. Encoders, decoders and extensions stay empty
		// because WebSocketChannelProtocol does the encoding.
		ClientEndpointConfig cec = new ClientEndpointConfig() {

			@Override
			public List<Class<? extends Encoder>> getEncoders() {
				return Collections.emptyList();
			}

			@Override
			public List<Class<? extends Decoder>> getDecoders() {
				return Collections.emptyList();
			}

			@Override
			public Map<String, Object> getUserProperties() {
				return Collections.emptyMap();
			}

			@Override
			public Configurator getConfigurator() {
				return new Configurator();
			}

			@Override
			public List<Extension> getExtensions() {
				return Collections.emptyList();
			}

			@Override
			public List<String> getPreferredSubprotocols() {
				if (compression) {
					return Collections.singletonList(WebSocketChannelProtocol.DEFLATE_SUBPROTOCOL);
				}
				return Collections.emptyList();
			}
		};

		try {
		    // Set before connecting, so readyToSend calls triggered by connected in onOpen already
		    // reach this instance.
		    channelEndPoint.setEndPointListener(this);
			session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {

                @Override
    			public void onOpen(Session session, EndpointConfig config) {
    				// Messages of any size, as over HTTP, instead of the container's 64 KB.
    				session.setMaxTextMessageBufferSize(Integer.MAX_VALUE);
    				session.setMaxBinaryMessageBufferSize(Integer.MAX_VALUE);
    				session.addMessageHandler(new MessageHandler.Whole<byte[]>() {

    					@Override
						public void onMessage(byte[] data) {
    						// The negotiated subprotocol decides whether the bytes are inflated;
    						// without the deflate subprotocol the raw bytes pass through.
    						channelEndPoint.putMessage(WebSocketChannelProtocol.decode(session.getNegotiatedSubprotocol(), data));
						}
    				});
    				session.addMessageHandler(new MessageHandler.Whole<String>() {

    					@Override
						public void onMessage(String data) {
    						// Under the deflate subprotocol a text frame makes decode throw, since
    						// only binary frames are expected.
    						channelEndPoint.putMessage(WebSocketChannelProtocol.decode(session.getNegotiatedSubprotocol(), data));
						}
    				});
    				channelEndPoint.connected();
    			}

                @Override
    			public void onClose(Session session, CloseReason closeReason) {
    				channelEndPoint.disconnected(null);
    			}

    			@Override
                public void onError(Session session, Throwable thr) {
    				channelEndPoint.disconnected(thr);
    			}

    		}, cec, this.url);
		} catch (DeploymentException e) {
			throw new IOException(e);
		}
    }

    @Override
    public void disconnect() throws IOException {
		session.close();
    }

    /**
     * Schedules the {@link #doWork()} call.
     */
    private void scheduleWork() {
    	this.executor.execute(this);
    }

    @Override
	public void run() {
    	doWork();
	}

    /**
     * Fetches one message from the channel and sends it.
     */
    public synchronized void doWork() {
    	// Reentry guard: while a send is in flight, further calls return and onResult reschedules
    	// instead.
    	if (sending) {
    		return;
    	}
    	if (!session.isOpen()) {
    		return;
    	}
		// Only one message is taken per call, so each completed send pulls the next one through
		// onResult.
		final Channel.Message msg = channelEndPoint.getMessage();
		if (msg != null) {
			sending = true;
			Object encoded = WebSocketChannelProtocol.encode(session.getNegotiatedSubprotocol(), msg);
			if (encoded instanceof String) {
				session.getAsyncRemote().sendText((String) encoded, this);
			} else {
			    session.getAsyncRemote().sendBinary(ByteBuffer.wrap(((byte[]) encoded).clone()), this);
			}
		}
    }

    @Override
    public void onResult(SendResult result) {
		// On failure the endpoint is told and the session closed, but only while the session is
		// still open; sending stays true, so no further send starts.
		if (result.isOK()) {
			synchronized (this) {
				sending = false;
				scheduleWork();
			}
		} else if (session.isOpen()) {
			channelEndPoint.disconnected(result.getException());
			try {
				session.close();
			} catch (IOException e) {
				/* EMPTY */
			}
		}
	}

    @Override
    public void readyToSend(Channel.EndPoint endPoint) {
        scheduleWork();
    }

    /**
     * Receiving needs no flow control here, since incoming messages are pushed to the endpoint as
     * they arrive.
     */
    @Override
    public void readyToReceive(Channel.EndPoint endPoint) {
        /* EMPTY */
    }

    @Override
    public void disconnect(Channel.EndPoint endPoint) {
        try {
            session.close();
        } catch (IOException e) {
            /* EMPTY */
        }
    }

}
