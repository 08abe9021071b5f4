package com.evtator.support.channel;

import com.evtator.support.util.HexDump;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Abstract interface for message channels between endpoints.
 *
 */
public interface Channel {
    
    /**
     * The type decides which getter may be used: getBytes only for BINARY, getString only for
     * STRING.
     */
    public static enum MESSAGE_TYPE { STRING, BINARY };
    
    /**
     * Data class supporting messages over channels. Supports binary and
     * string types by storing content as raw bytes internally and converting
     * them on get.
     * 
     */
    public static final class Message implements Cloneable {
        private static final Charset UTF8 = Charset.forName("UTF-8");
        private final MESSAGE_TYPE type;
        /**
         * Constructors taking an array keep it without copying, and getBytes hands it out
         * directly, so changes on either side show in the message. Only clone copies the bytes.
         */
        private final byte[] data;
        
        /**
         * Copies the bytes so the clone shares no array with the original.
         */
        private Message(Message message) {
            type = message.type;
            data = new byte[message.data.length];
            System.arraycopy(message.data, 0, data, 0, data.length);
        }
        
        private Message(MESSAGE_TYPE type, byte[] data) {
            this.type = type;
            this.data = data;
        }
        
        public Message(byte[] data) {
            this.type = MESSAGE_TYPE.BINARY;
            this.data = data;
        }
        
        /**
         * The string is stored as UTF-8 bytes, and getString decodes them again on every call.
         */
        public Message(String s) {
            this.type = MESSAGE_TYPE.STRING;
            this.data = s.getBytes(UTF8);
        }
        
        public static Message createUTF8StringMessage(byte[] utf8Message) {
            //Avoids an unnecessary string conversion when the content
            //is already available as UTF8 bytes.
            return new Message(MESSAGE_TYPE.STRING, utf8Message);
        }
        
        public MESSAGE_TYPE getType() {
            return type;
        }
        
        /**
         * Returns the internal array, not a copy.
         */
        public byte[] getBytes() throws UnsupportedOperationException {
            if (type != MESSAGE_TYPE.BINARY) {
                throw new UnsupportedOperationException("Message is not of type binary");
            }
            return data;
        }
        
        public String getString() throws UnsupportedOperationException {
            if (type != MESSAGE_TYPE.STRING) {
                throw new UnsupportedOperationException("Message is not of type string");
            }
            return new String(data, UTF8);
        }
        
        @Override
        public Message clone() {
            return new Message(this);
        }

        /**
         * Ignores the type, so a STRING and a BINARY message with equal bytes hash alike but are
         * not equal. This still keeps the equals/hashCode contract.
         */
        @Override
        public int hashCode() {
            return Arrays.hashCode(data);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Message)) {
                return false;
            }
            Message other = (Message)obj;
            return type == other.type && Arrays.equals(data, other.data);
        }

        @Override
        public String toString() {
            // STRING content is shown as text, and anything else is shown as a hex dump.
            return type == MESSAGE_TYPE.STRING ? new String(data, UTF8) : HexDump.toHex(data);
        }
        
    }
    
    /**
     * The caller of the method is the communication layer which is driving the endpoint. The factory may return null if no
     * EndPoint could be created for that information.
     */
    public static interface EndPointFactory {
        
        /**
         * Returns null if no endpoint can be made for this session and remote.
         */
        public EndPoint createEndPoint(String sessionToken, RemoteInfo remoteInfo);
    }
    
    /**
     * Data object containing information about the remote host the channel connects to, e.g a client. The host string value
     * is what ever the implementation reports, e.g. an IP address, a hostname or a qualified hostname.
     */
    public static final class RemoteInfo {
        private final String host;
        private final String userAgent;
        private final String clientType;
        private final String clientVersion;
        
        /**
         * Only Builder.build calls this, and the builder already maps nulls to empty strings. The
         * host field has no check of its own, so its never-null promise rests on the builder.
         */
        private RemoteInfo(String host, String userAgent, String clientType, String clientVersion) {
            this.host = host;
            this.userAgent = userAgent != null ? userAgent : "";
            this.clientType = clientType != null ? clientType : "";
            this.clientVersion = clientVersion != null ? clientVersion : "";
        }

        /**
         * Returns the IP address (or hostname or qualified hostname, this depends on the implementation) of the
         * remote client. Never null.
         */
        public String getHost() {
            return host;
        }
        
        /**
         * Returns the user agent string. Null values are translated to empty strings.
         */
        public String getUserAgent() {
            return userAgent;
        }
        
        /**
         * Informs about the remote client type or an empty string, if this information is not available.
         */
        public String getClientType() {
            return clientType;
        }
        
        /**
         * Informs about the remote client version or an empty string, if this information is not available.
         */
        public String getClientVersion() {
            return clientVersion;
        }
        
        @Override
        public String toString() {
            // The client version is left out of this text.
            return "RemoteInfo{" + host + " " + userAgent + " " + clientType + "}";
        }
        
        /**
         * Every field starts as an empty string, and passing null resets it to empty. Each build
         * call creates a separate RemoteInfo.
         */
        public static class Builder {
            
            private String userAgent = "";
            private String host = "";
            private String clientType = "";
            private String clientVersion = "";
            
            public Builder host(String host) {
                this.host = host != null ? host : "";
                return this;
            }
            
            public Builder userAgent(String userAgent) {
                this.userAgent = userAgent != null ? userAgent : "";
                return this;
            }
            
            public Builder clientType(String clientType) {
                this.clientType = clientType != null ? clientType : "";
                return this;
            }
            
            public Builder clientVersion(String clientVersion) {
                this.clientVersion = clientVersion != null ? clientVersion : "";
                return this;
            }
            
            public RemoteInfo build() {
                return new RemoteInfo(host, userAgent, clientType, clientVersion);
            }
            
        }
    }
    
    /**
     * The endpoint provides the communication to client by synchronously sending and receiving messages.
     */
    public static interface EndPoint {
        
        /**
         * Sets the listener that is informed about the state of this endpoint.
         */
        public void setEndPointListener(EndPointListener endPointListener);
        
        /**
         * This method is called by the underlying channel implementation to inform the
         * endpoint user that an endpoint is available for communication.
         */
        public void connected();
        
        /**
         * This method is called by the underlying channel implementation to inform the
         * endpoint user that an endpoint is not available for communication anymore.
         * @param exception The problem that caused the disconnect or null
         * if it was a systematically disconnect or a regular disconnect
         */
        public void disconnected(Throwable exception);
        
        /**
         * Attempts to send a message through the channel.
         * @param message Message to send
         * @return true if message could be put, false if message could not be sent.
         */
        public boolean putMessage(Message message);
        
        /**
         * Retrieves a received message.
         * @return message or null if no message is available 
         */
        public Message getMessage();
        
    }
    
    /**
     * Interface to support having one set of EndPoint implementation for 
     * non blocking clients and blocking clients. 
     * 
     * The calling endpoint should buffer the messages and only call getMessage
     * on readyToSend.
     * 
     */
    public static interface EndPointListener {
        
        /**
         * Indicates that the given endpoint has a message ready to be retrieved
         * with getMessage.
         */
        public void readyToSend(EndPoint endPoint);
        
        /**
         * Indicates that the given endpoint is ready to receive further messages.
         */
        public void readyToReceive(EndPoint endPoint);
        
        /**
         * Indicates that the given endpoint should be disconnected
         */
        public void disconnect(EndPoint endPoint);


    }
}
