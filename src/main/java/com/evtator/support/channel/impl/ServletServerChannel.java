package com.evtator.support.channel.impl;

import com.evtator.support.channel.Channel;
import com.evtator.support.json.BJson;
import com.evtator.support.json.JsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.MessageHandler;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Server side of the message channels, as a servlet. It answers the HTTP JSON long-poll protocol
 * of {@link URLConnectionClientChannel} (see {@link HttpChannelProtocol}) and, once
 * {@link #enableWebSocketSupport()} is called, the WebSocket protocol of
 * {@link WebSocketClientChannel} at "/" (with the sub protocol of {@link WebSocketChannelProtocol}).
 * For each session it creates an end point through the {@link Channel.EndPointFactory} and acts as
 * its {@link Channel.EndPointListener}.
 */
public class ServletServerChannel extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Logger instance.
     */
    private static final Logger logger = Logger.getLogger(ServletServerChannel.class.getName());

    /**
     * The number of requests a client may have open at the same time.
     */
    public static final int REQUEST_LIMIT = 2;

    /**
     * The number of long polls held per session.
     */
    public static final int LONG_POLLING_LIMIT = 1;

    /**
     * Time in milliseconds a long poll is held before it is answered empty.
     */
    private static final long LONG_POLL_TIMEOUT = 25000;

    /**
     * Time in milliseconds after which a session without requests is dropped.
     */
    private static final long SESSION_TIMEOUT = 60000;

    /**
     * Packet size above which the remaining messages go into the next packet.
     */
    private static final int PACKET_LIMIT = 65536;

    /**
     * User property of the WebSocket configuration that holds the remote address.
     */
    private static final String REMOTE_ADDRESS_PROPERTY = "javax.websocket.endpoint.remoteAddress";

    /**
     * User property of the WebSocket configuration that holds the user agent of the handshake.
     */
    private static final String USER_AGENT_PROPERTY = ServletServerChannel.class.getName() + ".userAgent";

    /**
     * The executor to schedule work on.
     */
    private ScheduledExecutorService executor;

    /**
     * Creates the end point of each session.
     */
    private Channel.EndPointFactory endPointFactory;

    /**
     * The HTTP sessions by their token.
     */
    private final Map<String, HttpConnection> sessions = new ConcurrentHashMap<String, HttpConnection>();

    /**
     * The periodic check for timed out sessions.
     */
    private ScheduledFuture<?> sessionCheck;

    public void setExecutor(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public void setEndPointFactory(Channel.EndPointFactory endPointFactory) {
        this.endPointFactory = endPointFactory;
    }

    /**
     * Registers the WebSocket end point at "/" on the container of the servlet context. The
     * servlet must be initialized.
     *
     * @throws Exception if there is no WebSocket container or the end point cannot be deployed
     */
    public void enableWebSocketSupport() throws Exception {
        ServerContainer container = (ServerContainer) getServletContext().getAttribute(ServerContainer.class.getName());
        if (container == null) {
            throw new IllegalStateException("No javax.websocket server container");
        }
        container.addEndpoint(ServerEndpointConfig.Builder.create(WebSocketConnection.class, "/")
            .subprotocols(WebSocketChannelProtocol.SUB_PROTOCOLS)
            .configurator(new ServerEndpointConfig.Configurator() {

                @Override
                public <T> T getEndpointInstance(Class<T> endpointClass) {
                    return endpointClass.cast(new WebSocketConnection());
                }

                @Override
                public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
                    List<String> userAgent = request.getHeaders().get("User-Agent");
                    if (userAgent != null && !userAgent.isEmpty()) {
                        sec.getUserProperties().put(USER_AGENT_PROPERTY, userAgent.get(0));
                    }
                }
            }).build());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String token;
        long id;
        boolean close;
        List<Channel.Message> messages = new ArrayList<Channel.Message>();
        try {
            BJson json = new BJson(readAll(req.getInputStream()));
            if (!json.seekProperty(HttpChannelProtocol.SESSION_ID_PROPERTY)) {
                throw new RuntimeException("No session");
            }
            token = json.getStringValue();
            json.exit();
            id = json.seekProperty(HttpChannelProtocol.PACKET_ID_PROPERTY) ? json.getLongValue() : 0;
            json.exit();
            close = json.seekProperty(HttpChannelProtocol.CLOSE_PROPERTY) && json.getBooleanValue();
            json.exit();
            if (json.seekProperty(HttpChannelProtocol.MESSAGES_PROPERTY)) {
                json.enter();
                while (json.hasNext()) {
                    messages.add(HttpChannelProtocol.decode(json.getStringValue()));
                    json.next();
                }
                json.exit();
            }
            json.exit();
        } catch (RuntimeException e) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Malformed packet: " + e.getMessage());
            return;
        }

        byte[] reply;
        if (token.isEmpty()) {
            reply = handshake(req, id);
            if (reply == null) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "No end point");
                return;
            }
        } else {
            HttpConnection connection = sessions.get(token);
            if (connection == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown session");
                return;
            }
            reply = connection.request(id, messages, close);
        }

        try {
            resp.setContentType(HttpChannelProtocol.MIME_TYPE);
            resp.setContentLength(reply.length);
            OutputStream os = resp.getOutputStream();
            os.write(reply);
            os.flush();
        } catch (IOException e) {
            logger.log(Level.FINE, "reply not delivered", e);
        }
    }

    /**
     * Opens a session: creates its end point and returns the handshake reply, or null if the
     * factory made no end point.
     */
    private byte[] handshake(HttpServletRequest req, long id) {
        String token = UUID.randomUUID().toString();
        Channel.RemoteInfo remoteInfo = new Channel.RemoteInfo.Builder()
            .host(req.getRemoteAddr())
            .userAgent(req.getHeader("User-Agent"))
            .build();
        Channel.EndPoint endPoint = endPointFactory.createEndPoint(token, remoteInfo);
        if (endPoint == null) {
            return null;
        }
        HttpConnection connection = new HttpConnection(token, endPoint, id + 1);
        endPoint.setEndPointListener(connection);
        sessions.put(token, connection);
        startSessionCheck();

        JsonBuilder builder = new JsonBuilder().openObject();
        builder.writePropertyKey(HttpChannelProtocol.SESSION_ID_PROPERTY).writeString(token);
        builder.writePropertyKey(HttpChannelProtocol.REQUST_LIMIT_PROPERTY).writeNumber(REQUEST_LIMIT);
        builder.writePropertyKey(HttpChannelProtocol.LONG_POLLING_LIMIT_PROPERTY).writeNumber(LONG_POLLING_LIMIT);
        synchronized (connection) {
            builder.writePropertyKey(HttpChannelProtocol.PACKET_ID_PROPERTY).writeNumber(connection.nextPacketId++);
        }
        builder.writePropertyKey(HttpChannelProtocol.MESSAGES_PROPERTY).openArray().close();
        builder.close();
        logger.fine("session opened " + token + " " + remoteInfo);

        endPoint.connected();
        return builder.getJson();
    }

    /**
     * Schedules the check for timed out sessions, once.
     */
    private synchronized void startSessionCheck() {
        if (sessionCheck == null && executor != null) {
            sessionCheck = executor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis();
                    for (HttpConnection connection : sessions.values()) {
                        connection.checkTimeout(now);
                    }
                }
            }, SESSION_TIMEOUT / 2, SESSION_TIMEOUT / 2, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Closes all sessions and releases their long polls.
     */
    @Override
    public void destroy() {
        synchronized (this) {
            if (sessionCheck != null) {
                sessionCheck.cancel(false);
                sessionCheck = null;
            }
        }
        for (HttpConnection connection : sessions.values()) {
            connection.close(null);
        }
        sessions.clear();
        super.destroy();
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) > 0) {
            bos.write(buffer, 0, read);
        }
        return bos.toByteArray();
    }

    /**
     * One session of the HTTP protocol. Incoming packets are passed on in the order of their ids;
     * replies are numbered from 1 in the order they are made.
     */
    private class HttpConnection implements Channel.EndPointListener {

        private final String token;
        private final Channel.EndPoint endPoint;

        /**
         * The next id of a reply packet.
         */
        long nextPacketId = 1;

        /**
         * The next packet id expected from the client.
         */
        private long expectedPacketId;

        /**
         * Packets received ahead of their turn.
         */
        private final TreeMap<Long, List<Channel.Message>> pendingPackets = new TreeMap<Long, List<Channel.Message>>();

        /**
         * Messages in order, not yet taken by the end point.
         */
        private final LinkedList<Channel.Message> incoming = new LinkedList<Channel.Message>();

        /**
         * True when the end point may have a message to send.
         */
        private boolean CTS = true;

        private boolean delivering;

        /**
         * The number of long polls received, and the number being held.
         */
        private long polls;
        private int heldPolls;

        /**
         * Set once the session ends; the next reply tells the client.
         */
        private boolean closing;
        private boolean disconnected;

        private long lastAccess = System.currentTimeMillis();

        HttpConnection(String token, Channel.EndPoint endPoint, long expectedPacketId) {
            this.token = token;
            this.endPoint = endPoint;
            this.expectedPacketId = expectedPacketId;
        }

        /**
         * Handles one packet of the client and returns the reply. A packet without messages is a
         * long poll, held until the end point has messages, the session closes, a newer poll
         * arrives or the poll times out.
         */
        synchronized byte[] request(long id, List<Channel.Message> messages, boolean close) {
            lastAccess = System.currentTimeMillis();
            if (id >= expectedPacketId) {
                pendingPackets.put(id, messages);
            }
            while (!pendingPackets.isEmpty() && pendingPackets.firstKey() == expectedPacketId) {
                incoming.addAll(pendingPackets.pollFirstEntry().getValue());
                expectedPacketId++;
            }
            deliver();

            if (close) {
                close(null);
                return packet(new ArrayList<String>());
            }

            List<String> out = collect();
            if (messages.isEmpty() && !closing) {
                long poll = ++polls;
                long end = lastAccess + LONG_POLL_TIMEOUT;
                heldPolls++;
                try {
                    for (long wait; out.isEmpty() && !closing && poll > polls - LONG_POLLING_LIMIT
                        && (wait = end - System.currentTimeMillis()) > 0;) {
                        wait(wait);
                        out = collect();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    heldPolls--;
                    lastAccess = System.currentTimeMillis();
                }
            }
            return packet(out);
        }

        /**
         * Takes the messages of the end point, encoded, up to the packet limit.
         */
        private List<String> collect() {
            List<String> out = new ArrayList<String>();
            if (!CTS || closing) {
                return out;
            }
            CTS = false;
            int size = 0;
            Channel.Message msg;
            while ((msg = endPoint.getMessage()) != null) {
                String encoded = HttpChannelProtocol.encode(msg);
                out.add(encoded);
                size += encoded.length();
                if (size >= PACKET_LIMIT) {
                    CTS = true;
                    break;
                }
            }
            return out;
        }

        /**
         * Builds the next reply packet. Once the session is closing it carries the close flag
         * and the session is forgotten.
         */
        private byte[] packet(List<String> messages) {
            JsonBuilder builder = new JsonBuilder().openObject();
            builder.writePropertyKey(HttpChannelProtocol.SESSION_ID_PROPERTY).writeString(token);
            builder.writePropertyKey(HttpChannelProtocol.PACKET_ID_PROPERTY).writeNumber(nextPacketId++);
            if (closing) {
                builder.writePropertyKey(HttpChannelProtocol.CLOSE_PROPERTY).writeBoolean(true);
                sessions.remove(token, this);
            }
            builder.writePropertyKey(HttpChannelProtocol.MESSAGES_PROPERTY).openArray();
            for (String message : messages) {
                builder.writeString(message);
            }
            builder.close();
            builder.close();
            return builder.getJson();
        }

        /**
         * Passes the incoming messages on while the end point takes them.
         */
        private void deliver() {
            if (delivering) {
                return;
            }
            delivering = true;
            try {
                while (!incoming.isEmpty() && !disconnected) {
                    if (!endPoint.putMessage(incoming.getFirst())) {
                        break;
                    }
                    incoming.removeFirst();
                }
            } finally {
                delivering = false;
            }
        }

        /**
         * Ends the session: releases the held polls and tells the end point.
         */
        synchronized void close(Throwable cause) {
            closing = true;
            notifyAll();
            if (!disconnected) {
                disconnected = true;
                logger.fine("session closed " + token);
                endPoint.disconnected(cause);
            }
        }

        /**
         * Drops the session when the client has not been heard of for too long.
         */
        synchronized void checkTimeout(long now) {
            if (heldPolls == 0 && now - lastAccess > SESSION_TIMEOUT) {
                sessions.remove(token, this);
                close(closing ? null : new IOException("Session timed out"));
            }
        }

        @Override
        public synchronized void readyToSend(Channel.EndPoint endPoint) {
            CTS = true;
            notifyAll();
        }

        @Override
        public synchronized void readyToReceive(Channel.EndPoint endPoint) {
            deliver();
        }

        @Override
        public void disconnect(Channel.EndPoint endPoint) {
            close(null);
        }
    }

    /**
     * One session of the WebSocket protocol.
     */
    public class WebSocketConnection extends Endpoint implements Channel.EndPointListener, SendHandler, Runnable {

        private Session session;
        private String protocol;
        private Channel.EndPoint endPoint;

        /**
         * True while a message is being sent.
         */
        private boolean sending;
        private boolean disconnected;

        /**
         * Messages in order, not yet taken by the end point.
         */
        private final LinkedList<Channel.Message> incoming = new LinkedList<Channel.Message>();
        private boolean delivering;

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            this.session = session;
            this.protocol = session.getNegotiatedSubprotocol();
            Object address = config.getUserProperties().get(REMOTE_ADDRESS_PROPERTY);
            Channel.RemoteInfo remoteInfo = new Channel.RemoteInfo.Builder()
                .host(address instanceof InetSocketAddress ? ((InetSocketAddress) address).getHostString() : null)
                .userAgent((String) config.getUserProperties().get(USER_AGENT_PROPERTY))
                .build();
            endPoint = endPointFactory.createEndPoint(UUID.randomUUID().toString(), remoteInfo);
            if (endPoint == null) {
                try {
                    session.close(new CloseReason(CloseReason.CloseCodes.CANNOT_ACCEPT, "No end point"));
                } catch (IOException e) {
                    /* EMPTY */
                }
                return;
            }
            endPoint.setEndPointListener(this);
            // Messages of any size, as over HTTP, instead of the container's 64 KB.
            session.setMaxTextMessageBufferSize(Integer.MAX_VALUE);
            session.setMaxBinaryMessageBufferSize(Integer.MAX_VALUE);
            session.addMessageHandler(new MessageHandler.Whole<byte[]>() {
                @Override
                public void onMessage(byte[] data) {
                    receive(WebSocketChannelProtocol.decode(protocol, data));
                }
            });
            session.addMessageHandler(new MessageHandler.Whole<String>() {
                @Override
                public void onMessage(String data) {
                    receive(WebSocketChannelProtocol.decode(protocol, data));
                }
            });
            endPoint.connected();
        }

        @Override
        public void onClose(Session session, CloseReason closeReason) {
            disconnected(null);
        }

        @Override
        public void onError(Session session, Throwable thr) {
            disconnected(thr);
        }

        private void disconnected(Throwable cause) {
            synchronized (this) {
                if (disconnected || endPoint == null) {
                    return;
                }
                disconnected = true;
            }
            endPoint.disconnected(cause);
        }

        @Override
        public void run() {
            doWork();
        }

        /**
         * Fetches one message from the end point and sends it.
         */
        private synchronized void doWork() {
            if (sending || disconnected || !session.isOpen()) {
                return;
            }
            Channel.Message msg = endPoint.getMessage();
            if (msg != null) {
                sending = true;
                Object encoded = WebSocketChannelProtocol.encode(protocol, msg);
                if (encoded instanceof String) {
                    session.getAsyncRemote().sendText((String) encoded, this);
                } else {
                    session.getAsyncRemote().sendBinary(ByteBuffer.wrap((byte[]) encoded), this);
                }
            }
        }

        @Override
        public void onResult(SendResult result) {
            if (result.isOK()) {
                synchronized (this) {
                    sending = false;
                }
                executor.execute(this);
            } else {
                disconnected(result.getException());
                disconnect(endPoint);
            }
        }

        @Override
        public void readyToSend(Channel.EndPoint endPoint) {
            executor.execute(this);
        }

        @Override
        public void readyToReceive(Channel.EndPoint endPoint) {
            deliver();
        }

        private void receive(Channel.Message msg) {
            synchronized (incoming) {
                incoming.add(msg);
                deliver();
            }
        }

        /**
         * Passes the incoming messages on while the end point takes them.
         */
        private void deliver() {
            synchronized (incoming) {
                if (delivering) {
                    return;
                }
                delivering = true;
                try {
                    while (!incoming.isEmpty()) {
                        if (!endPoint.putMessage(incoming.getFirst())) {
                            break;
                        }
                        incoming.removeFirst();
                    }
                } finally {
                    delivering = false;
                }
            }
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
}
