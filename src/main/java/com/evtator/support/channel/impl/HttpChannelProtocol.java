/*
 * Converts channel messages to and from the text form used by the JSON protocol, and holds that
 * protocol's property names and MIME type. A one-character prefix marks the type: '1' is followed
 * by the raw text, and '2' is followed by the Base64 form of the bytes. encode and decode use the
 * same prefixes, so decoding an encoded message restores its type and content.
 */
package com.evtator.support.channel.impl;

import com.evtator.support.channel.Channel.Message;
import com.evtator.support.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public final class HttpChannelProtocol {
    
    public static final String MIME_TYPE = "application/json"; 
    
    //Core property names of the JSON protocol
    public static final String SESSION_ID_PROPERTY = "session";
    public static final String PACKET_ID_PROPERTY = "id";
    public static final String CLOSE_PROPERTY = "close";
    public static final String REQUST_LIMIT_PROPERTY = "requestLimit";
    public static final String LONG_POLLING_LIMIT_PROPERTY = "longPollingLimit";
    public static final String MESSAGES_PROPERTY = "messages";
    
    public static final String TEXT_MESSAGE_PREFIX = "1";
    public static final String BINARY_MESSAGE_PREFIX = "2";
    
    
    /**
     * The private constructor leaves the class as a holder of static members only.
     */
    private HttpChannelProtocol() {
        super();
    }
    
    /**
     * For example, "1hi" becomes a string message "hi". Empty input, or any first character other
     * than '1' or '2', throws RuntimeException.
     */
    public static Message decode(String messageString) {
        if (messageString.isEmpty()) {
            throw new RuntimeException("Malformed message");
        }
        Message msg;
        switch (messageString.charAt(0)) {
        case '1':
            //text message
            msg = new Message(messageString.substring(1));
            break;
        case '2':
            //binary -> decode base64
            try {
                // The text after the prefix is turned into UTF-8 bytes for the Base64 decoder. Any
                // failure in that decoder is rethrown wrapped in RuntimeException.
                msg = new Message(Base64.decode(messageString.substring(1).getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            break;
        default: 
            throw new RuntimeException("Unsupported message type " + messageString.charAt(0));
        }
        return msg;
    }
    
    public static String encode(Message message) {
        switch (message.getType()) {
        case STRING:
            return TEXT_MESSAGE_PREFIX + message.getString();
        case BINARY :
            try {
                // The Base64 output is turned into a String as ASCII, then appended after the
                // binary prefix.
                return BINARY_MESSAGE_PREFIX + new String(Base64.encode(message.getBytes()), "ASCII");
            } catch (UnsupportedEncodingException e) {
                //should never happen
                throw new RuntimeException(e);
            }
        // Only STRING and BINARY are handled above, so any other message type fails here with
        // RuntimeException.
        default:
            throw new RuntimeException("Unsupported message type " + message.getType());
        }
    }

    
    

}
