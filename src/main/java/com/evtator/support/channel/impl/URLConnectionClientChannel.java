/*
 * Carries channel messages to a server as JSON packets sent in HTTP POSTs, using a small pool of
 * HttpURLConnections. Every event (handshake reply, endpoint readiness, a finished or newly opened
 * connection) schedules doWork on the executor. Under the instance lock, doWork decides whether to
 * open a connection, deliver the next in-order received message, batch outgoing messages into a
 * packet, or park an empty long-poll packet. ConnectionCreator puts opened connections on the idle
 * list, sendPacket moves one to the active list, and a ConnectionSender posts it and passes the
 * response to messageReceived. Outgoing packets carry increasing ids, and received packets wait in
 * pendingPackets until their id is the next one expected. connect must be called exactly once,
 * starting from INITIAL.
 */
package com.evtator.support.channel.impl;

import com.evtator.support.channel.Channel;
import com.evtator.support.json.BJson;
import com.evtator.support.json.JsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Channel implementation using {@link URLConnection}. This implementation uses the <code>requestLimit</code> and
 * <code>longPollingLimit</code> to limit the number of connections to the server.
 */
public class URLConnectionClientChannel implements ClientChannel, Channel.EndPointListener {


    /**
     * State enums.
     */
    private enum STATUS {
        /**
         * Normal order is INITIAL, CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED; a failed,
         * timed-out or interrupted connect jumps from CONNECTING straight to DISCONNECTED.
         */
        INITIAL, CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED
    };

    /**
     * Logger instance.
     */
    private static final Logger logger = Logger.getLogger(URLConnectionClientChannel.class.getName());

    /**
     * Default request limit.
     */
    private static final int DEFAULT_REQUEST_LIMIT = 2;

    /**
     * Default long polling limit.
     */
    private static final int DEFAULT_LONG_POLLING_LIMIT = 1;


    /**
     * Default connect timeout.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    /**
     * Maximum packet size.
     */
    private static final int PACKET_LIMIT = 65536;

    /**
     * Connection status.
     */
    private STATUS status = STATUS.INITIAL;

    /**
     * Plugged in {@link Channel.EndPoint}.
     */
    private final Channel.EndPoint endPoint;

    /**
     * The base URL to connect to.
     */
    private final URL url;

    /**
     * The executor to schedule work on.
     */
    private ScheduledExecutorService executor;

    /**
     * The number of connection established (including idle connections).
     */
    private int connectionCount;

    /**
     * A list of connections that are in the process of sending.
     */
    private final LinkedList<HttpURLConnection> activeConnections;

    /**
     * A list of opened connections that are not in use.
     */
    private final LinkedList<HttpURLConnection> idleConnections;

    /**
     * The session id sent by the server.
     */
    private String sessionId;

    /**
     * The next packet id to be sent to the server.
     */
    private long nextPacketId = 1;

    /**
     * The next packet id expected from the server.
     */
    private long expectedPacketId = 1;

    /**
     * The <code>requestLimit</code> as reported by the server.
     */
    private int requestLimit = DEFAULT_REQUEST_LIMIT;

    /**
     * The <code>longPollingLimit</code> as reported by the server.
     */
    private int longPollingLimit = DEFAULT_LONG_POLLING_LIMIT;

    /**
     * The packets that have not yet been received in-order.
     */
    private final TreeMap<Long, BJson> pendingPackets;

    /**
     * True when next message can be received.
     */
    private boolean RTR;

    /**
     * True when next message can be send.
     */
    private boolean CTS;

    /**
     * Indicates a disconnect request.
     */
    private boolean disconnect;

    /**
     * Connect timeout in milliseconds.
     */
    private long connectTimeout = CONNECT_TIMEOUT;


    /**
     * Creates a new {@link URLConnectionClientChannel} instance.
     *
     * @param endPoint the {@link Channel.EndPoint} for this channel
     */
    public URLConnectionClientChannel(ScheduledExecutorService executor, Channel.EndPoint endPoint, URL url) {
        // Nothing is opened here; the first connection is only requested once connect schedules
        // doWork.
        this.executor = executor;
        this.endPoint = endPoint;
        this.url = url;

        // These collections are read and changed only while holding the instance lock, because
        // caller threads and executor tasks share them.
        this.idleConnections = new LinkedList<HttpURLConnection>();
        this.activeConnections = new LinkedList<HttpURLConnection>();
        this.pendingPackets = new TreeMap<Long, BJson>();
    }

    /**
     * Sets the connect timeout. The default value is 10000 milliseconds.
     *
     * @param ms connect timeout in milliseconds
     */
    public void setConnectTimeout(long ms) {
        // Only connect reads this value, so a change affects only a connect that has not started
        // yet.
        this.connectTimeout = ms;
    }

    @Override
    public void connect() throws IOException {
        // The status check and switch happen under the lock, so a second concurrent connect sees
        // CONNECTING and throws.
        synchronized (this) {
            if (this.status != STATUS.INITIAL) {
                throw new IllegalStateException("Cannt connect in status " + this.status);
            }
            this.status = STATUS.CONNECTING;
        }
        // Scheduled outside the lock. The later wait releases the lock, so doWork and
        // messageReceived can run while this thread sleeps.
        scheduleWork();
        synchronized (this) {
            // The deadline is fixed once, so a spurious wakeup only shortens the wait: with 10000
            // ms and a wake after 3000 ms, the loop waits the remaining 7000.
            long timeout = System.currentTimeMillis() + connectTimeout;
            while (this.status == STATUS.CONNECTING) {
                long wait = timeout - System.currentTimeMillis();
                if (wait <= 0) {
                    this.status = STATUS.DISCONNECTED;
                    break;
                } else {
                    try {
                        // Woken by notify in messageReceived after a handshake reply, or in
                        // exceptionCaught after a handshake error.
                        wait(wait);
                    } catch (InterruptedException e) {
                        this.status = STATUS.DISCONNECTED;
                        break;
                    }
                }
            }
            // Only CONNECTED passes; DISCONNECTED from a timeout, an interrupt or exceptionCaught
            // all end in the IOException.
            if (this.status != STATUS.CONNECTED) {
                logger.warning("connection failed");
                throw new IOException("Connection failed");
            }
        }
        logger.fine("connection succeeded");
    }

    @Override
    public void disconnect() {
        // A repeated call after the channel has closed returns quietly, but a call before the
        // handshake has finished throws.
        synchronized (this) {
            if (this.status == STATUS.DISCONNECTED) {
                return;
            }
            if (this.status != STATUS.CONNECTED) {
                throw new IllegalStateException("Cannot disconnect in status " + this.status);
            }
            this.status = STATUS.DISCONNECTING;
            // The close exchange runs synchronously while holding the lock, so doWork and the
            // sender callbacks block until it ends.
            disconnect(true, null);
        }
    }

    /**
     * Closes all connections and optionally sends a close packet to the server.
     *
     * @param sendClose true when a close packet has to be send to the server
     * @param cause the caught exception
     */
    private void disconnect(boolean sendClose, Throwable cause) {
        // Any failure in sending the close packet or closing connections is only logged. The
        // finally block always reports disconnected to the endpoint and sets DISCONNECTED, so
        // callers never see an exception from here.
        try {
            if (sendClose) {
                JsonBuilder builder = new JsonBuilder().openObject();
                builder.writePropertyKey("session").writeString(this.sessionId);
                // Post-increment keeps the close packet in the same id sequence as the data
                // packets.
                builder.writePropertyKey("id").writeNumber(this.nextPacketId++);
                builder.writePropertyKey("close").writeBoolean(true);
                builder.writePropertyKey("messages").openArray().close();
                builder.close();
        
                HttpURLConnection conn;
                if (!this.idleConnections.isEmpty()) {
                    conn = this.idleConnections.removeFirst();
                } else {
                    // Used when no idle connection exists, for example when every pooled
                    // connection is busy in a long poll.
                    conn = (HttpURLConnection) this.url.openConnection();
                }
                this.activeConnections.add(conn);

                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(builder.getJson());
                } finally {
                    os.close();
                }

                // A non-200 reply jumps to the catch block, which skips closing the pooled
                // connections.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Unexpected response " + conn.getResponseCode() + " " + conn.getResponseMessage());
                }
            }
            // The connection just used for the close is also closed here, because it was added to
            // activeConnections.
            for (HttpURLConnection conn : this.idleConnections) {
                conn.disconnect();
            }
            for (HttpURLConnection conn : this.activeConnections) {
                conn.disconnect();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while disconnecting");
        } finally {
            this.endPoint.disconnected(cause);
            this.status = STATUS.DISCONNECTED;
        }
    }

    /**
     * Parses the handshake/messages.
     *
     * @param packet the received packet
     */
    protected void messageReceived(byte[] packet) {
        BJson json = new BJson(packet);
        synchronized (this) {
            // Only a handshake reply sets the session and limits. For example, a reply with
            // requestLimit 4 lets doWork keep up to four connections; absent keys keep the
            // defaults 2 and 1.
            if (this.status == STATUS.CONNECTING) {
                json.seekProperty("session");
                this.sessionId = json.getStringValue();
                json.exit();

                if (json.seekProperty("requestLimit")) {
                    this.requestLimit = (int) json.getLongValue();
                }
                json.exit();

                if (json.seekProperty("longPollingLimit")) {
                    this.longPollingLimit = (int) json.getLongValue();
                }
                json.exit();

                // The listener is registered only now, so endpoint readiness callbacks cannot
                // drive doWork before the session id is known; notify then wakes the thread
                // waiting in connect.
                this.status = STATUS.CONNECTED;
                this.endPoint.setEndPointListener(this);
                this.endPoint.connected();
                notify();
            } else if (this.status == STATUS.CONNECTED) {
                // A server close ends the session locally without sending a close packet back, and
                // the packet's messages are not queued.
                if (json.seekProperty("close") && json.getBooleanValue()) {
                    disconnect(false, null);
                    return;
                }
                json.exit();
            }
        }

        // Runs outside the lock, since json is a local object not yet visible to other threads.
        json.seekProperty("id");
        long id = json.getLongValue();
        json.exit();

        json.seekProperty("messages");
        // The packet is stored positioned inside its messages array, so doWork reads elements
        // directly. The handshake reply is queued the same way under its own id.
        json.enter();
        synchronized (this) {
            // A packet with an id already present replaces the earlier entry.
            pendingPackets.put(id, json);
        }
    }

    /**
     * Triggers a disconnect.
     *
     * @param cause the caught exception
     */
    public void exceptionCaught(Throwable cause) {
        // Errors during the handshake only mark the channel disconnected and wake connect, which
        // then throws. Errors while connected close locally without a close packet, and errors
        // after disconnecting are ignored.
        synchronized (this) {
            if ((this.status == STATUS.DISCONNECTING) ||
                (this.status == STATUS.DISCONNECTED)) {
                return;
            }
            if (this.status == STATUS.CONNECTING) {
                this.status = STATUS.DISCONNECTED;
                notify();
                return;
            }
            disconnect(false, cause);
        }
    }

    @Override
    public void readyToSend(Channel.EndPoint endPoint) {
        synchronized (this) {
            // CTS and RTR are one-shot flags: doWork clears each one when it acts on it, so the
            // endpoint must signal again for the next transfer.
            this.CTS = true;
        }
        scheduleWork();
    }

    @Override
    public void readyToReceive(Channel.EndPoint endPoint) {
        synchronized (this) {
            this.RTR = true;
        }
        scheduleWork();
    }

    @Override
    public void disconnect(Channel.EndPoint endPoint) {
        synchronized (this) {
            // Deferred to doWork, which runs the public disconnect on an executor thread.
            this.disconnect = true;
        }
        scheduleWork();
    }

    /**
     * Schedules the {@link #doWork()} call.
     */
    private void scheduleWork() {
        // Each call queues a separate task. Queued runs of doWork serialize on the lock and each
        // re-reads the current state, so extra runs are harmless; exceptions from doWork go to
        // exceptionCaught.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doWork();
                } catch (Exception e) {
                    exceptionCaught(e);
                }
            }
        });
    }

    /**
     * This is the main controller/dispatcher of this implementation. This method will schedule the necessary logic during handshaking,
     * communicating or disconnecting.
     */
    private void doWork() {
        synchronized (this) {
            logger.fine("doWork " + status +
                      "\n\tRTR " + RTR +
                      "\n\tCTS " + CTS +
                      "\n\tidle connections " + idleConnections.size() +
                      "\n\tconnections " + connectionCount +
                      "\n\tpending messages " + pendingPackets.size());

            // Handled before the switch, so after disconnecting the status is DISCONNECTED and the
            // switch does nothing.
            if (disconnect) {
                disconnect();
            }

            switch (this.status) {
            case CONNECTING:
                // Only the first pass requests a connection. Later passes do nothing until
                // ConnectionCreator adds it to the idle list and reschedules.
                if (this.connectionCount == 0) {
                    createConnection();
                }
                if (!this.idleConnections.isEmpty()) {
                    logger.fine("sending handshake");

                    // The handshake packet carries no messages; its reply sets the session and
                    // limits in messageReceived.
                    JsonBuilder builder = new JsonBuilder().openObject();
                    builder.writePropertyKey("session").writeString("");
                    builder.writePropertyKey("id").writeNumber(this.nextPacketId++);
                    builder.writePropertyKey("messages").openArray().close();
                    builder.close();

                    sendPacket(builder.getJson());
                }
                break;
            case CONNECTED:
                // Opens another connection only below requestLimit, and only if data is waiting
                // with no idle connection or fewer connections are busy than longPollingLimit.
                // With the defaults 2 and 1, one busy long poll, none idle and CTS set gives count
                // 1 < 2 and CTS with an empty idle list, so a second connection is requested.
                if ((this.connectionCount < this.requestLimit) &&
                    ((this.CTS && this.idleConnections.isEmpty()) ||
                     (this.connectionCount - this.idleConnections.size() < this.longPollingLimit))) {
                    this.executor.execute(new ConnectionCreator());
                    // Counted before the connection exists, so the next pass sees the pending
                    // creation and does not request a duplicate.
                    this.connectionCount++;
                }

                BJson message = null;
                // Removes leading packets whose cursor reports END_OF_CONTAINER (no messages left)
                // and advances expectedPacketId. The loop stops at a gap in ids: with expected 3
                // and keys {4, 5}, nothing is delivered until packet 3 arrives.
                while (!this.pendingPackets.isEmpty()) {
                    long id = this.pendingPackets.firstKey();
                    if (id != this.expectedPacketId) {
                        break;
                    }
                    BJson candidate = this.pendingPackets.get(id);
                    if (candidate.getType() != BJson.TYPE.END_OF_CONTAINER) {
                        message = candidate;
                        break;
                    }
                    this.pendingPackets.remove(id);
                    this.expectedPacketId++;
                    logger.fine("packet dropped ");
                }

                /* transfer message. */
                if ((message != null) && this.RTR) {
                    // RTR is consumed even if putMessage refuses. The cursor is then not advanced,
                    // so the same message is offered again after the next readyToReceive.
                    this.RTR = false;
                    Channel.Message msg = HttpChannelProtocol.decode(message.getStringValue());
                    if (this.endPoint.putMessage(msg)) {
                        logger.fine("message received " + message);
                        // Advancing the cursor leaves the rest of the packet in pendingPackets. A
                        // later pass delivers the next element, or drops the packet once it
                        // reaches END_OF_CONTAINER.
                        message.next();
                    }
                }

                /* transfer messages. */
                if (!this.idleConnections.isEmpty() && this.CTS) {
                    // The flag is cleared before polling the endpoint, so an empty endpoint leaves
                    // no stale CTS behind.
                    this.CTS = false;
                    Channel.Message msg = this.endPoint.getMessage();
                    if (msg != null) {
                        JsonBuilder builder = new JsonBuilder().openObject();
                        builder.writePropertyKey("session").writeString(this.sessionId);
                        builder.writePropertyKey("id").writeNumber(this.nextPacketId++);
                        builder.writePropertyKey("messages").openArray();
                        // Packs messages until the endpoint has none left or the builder reaches
                        // PACKET_LIMIT bytes. In that case CTS is set again, so a later doWork
                        // sends the rest in a new packet.
                        do {
                            builder.writeString(HttpChannelProtocol.encode(msg));
                            logger.fine("message sent " + msg);
                            if (builder.size() >= PACKET_LIMIT) {
                                logger.finest("splitting packet");
                                this.CTS = true;
                                break;
                            }
                            msg = this.endPoint.getMessage();
                        } while (msg != null);
                        // The first close ends the messages array and the second ends the object.
                        builder.close();
                        builder.close();
                        sendPacket(builder.getJson());
                    }
                }

                /* send long poller */
                if (this.pendingPackets.isEmpty() &&
                    ((this.connectionCount - this.idleConnections.size()) < this.longPollingLimit) &&
                    !this.idleConnections.isEmpty()) {
                    JsonBuilder builder = new JsonBuilder();
                    builder.openObject();
                    builder.writePropertyKey("session").writeString(this.sessionId);
                    builder.writePropertyKey("id").writeNumber(this.nextPacketId++);
                    builder.writePropertyKey("messages").openArray().close();
                    builder.close();
                    sendPacket(builder.getJson());
                }

                break;
            default:
                break;
            }
        }
    }

    /**
     * Schedules the creation of a new connection.
     */
    private void createConnection() {
        this.executor.execute(new ConnectionCreator());
        // The count covers pending, idle and active connections alike, and is decremented only
        // when a ConnectionSender finishes.
        this.connectionCount++;
    }

    /**
     * Sends the packet using an idle connection.
     *
     * @param packet the packet to send
     */
    private void sendPacket(byte[] packet) {
        // The caller must ensure an idle connection exists, because removeFirst throws on an empty
        // list.
        HttpURLConnection conn = this.idleConnections.removeFirst();
        this.activeConnections.add(conn);
        this.executor.execute(new ConnectionSender(conn, packet));
    }

    /**
     * Dynamically creates an HttpURLConnection.
     */
    private class ConnectionCreator implements Runnable {


        @Override
        public void run() {
            try {
                // openConnection does not contact the server yet; the request is made only when a
                // ConnectionSender writes to it.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                synchronized (URLConnectionClientChannel.this) {
                    idleConnections.add(conn);
                }
                // Rescheduled so that doWork can use the new idle connection for the handshake or
                // a pending packet.
                scheduleWork();
            } catch (IOException e) {
                exceptionCaught(e);
            }
        }
    }

    /**
     * Sends an HTTP POST and collects the result.
     */
    private class ConnectionSender implements Runnable {


        /**
         * The connection to use.
         */
        private HttpURLConnection conn;

        /**
         * The packet to send.
         */
        private byte[] packet;


        /**
         * Creates a new <code>ConnectionSender</code> instance.
         *
         * @param conn the connection to use.
         * @param packet the packet to send.
         */
        public ConnectionSender(HttpURLConnection conn, byte[] packet) {
            this.conn = conn;
            this.packet = packet;
        }

        @Override
        public void run() {
            // Each connection carries exactly one POST. Afterwards it is disconnected, removed and
            // uncounted, so the pool is refilled by new ConnectionCreator tasks rather than
            // reused.
            try {
                this.conn.setRequestProperty("Content-Type", "application/json");
                this.conn.setDoOutput(true);
                OutputStream os = this.conn.getOutputStream();
                try {
                    os.write(this.packet);
                } finally {
                    os.close();
                }

                // A non-200 reply becomes an IOException and goes to exceptionCaught instead of
                // messageReceived.
                if (this.conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Unexpected response " + this.conn.getResponseCode() + " " + this.conn.getResponseMessage());
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                InputStream is = this.conn.getInputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int read;
                    // Reads until the stream reports no more bytes, so the whole response body
                    // becomes one packet.
                    while ((read = is.read(buffer)) > 0) {
                        bos.write(buffer, 0, read);
                    }
                } finally {
                    is.close();
                }

                messageReceived(bos.toByteArray());
            } catch (IOException e) {
                exceptionCaught(e);
            } finally {
                // Runs on both success and failure, so the slot is always freed under the lock and
                // doWork may open a replacement.
                this.conn.disconnect();
                synchronized (URLConnectionClientChannel.this) {
                    activeConnections.remove(this.conn);
                    connectionCount--;
                }
            }
            // Rescheduled so that doWork can deliver the packet just queued and refill the
            // connection pool.
            scheduleWork();
        }
    }
}
