/*
 * Lets code call a channel directly through plain method calls. sendMessage queues an outgoing
 * message and signals readyToSend so the channel pulls it with getMessage. The channel delivers
 * through putMessage into an incoming queue, which the user polls with receiveMesage. Both queues,
 * the status and the cause share the instance's monitor. Status only moves INITIAL to CONNECTED to
 * DISCONNECTED. The listener can be set only while INITIAL. The factory keeps a reference to the
 * endpoint it created most recently.
 */
package com.evtator.support.channel.impl;

import com.evtator.support.channel.Channel;
import com.evtator.support.channel.Channel.EndPoint;
import com.evtator.support.channel.Channel.EndPointFactory;
import com.evtator.support.channel.Channel.EndPointListener;
import com.evtator.support.channel.Channel.Message;
import com.evtator.support.channel.Channel.RemoteInfo;

import java.util.LinkedList;

/**
 * Endpoint supporting synchronously getting and putting messages.
 * 
 *
 */
public class SimpleEndPoint implements EndPoint {
    
    public static enum STATUS { INITIAL, CONNECTED, DISCONNECTED }

    private EndPointListener listener;
    private STATUS status = STATUS.INITIAL;
    /**
     * Holds the throwable passed to disconnected. It stays null before a disconnect and when
     * disconnected was given null.
     */
    private Throwable cause;
    
    private LinkedList<Message> incoming = new LinkedList<Channel.Message>();
    private LinkedList<Message> outgoing = new LinkedList<Channel.Message>();
    
    @Override
    public synchronized void setEndPointListener(EndPointListener endPointListener) {
        // Once connected has run, the listener can no longer be replaced; trying throws
        // IllegalStateException.
        if (status != STATUS.INITIAL) {
            throw new IllegalStateException();
        }
        listener = endPointListener;
    }
    
    /**
     * Retrieves the current status of the endpoint
     * @return The current status
     */
    public synchronized STATUS getStatus() {
        return status;
    }
    
    /**
     * Retrieves the cause of the last disconnect if any
     * @return The cause or null when the current status is not DISCONNECTED.
     */
    public synchronized Throwable getCause() {
        return cause;
    }

    @Override
    public void connected() {
        synchronized (this) {
            // A second call to connected throws, so each endpoint connects at most once.
            if (status != STATUS.INITIAL) {
                throw new IllegalStateException();
            }
            status = STATUS.CONNECTED;
        }
        // The listener is called outside the monitor so the callback cannot block other threads
        // that use this endpoint.
        if (listener != null) {
            listener.readyToReceive(this);
        }
    }

    @Override
    public synchronized void disconnected(Throwable exception) {
        // Calling this before connected, or calling it a second time, throws
        // IllegalStateException.
        if (status != STATUS.CONNECTED) {
            throw new IllegalStateException();
        }
        status = STATUS.DISCONNECTED;
        cause = exception;
    }

    @Override
    public boolean putMessage(Message message) {
        synchronized (this) {
            // The incoming queue has no limit, so this always returns true.
            incoming.add(message);            
        }
        if (listener != null) {
            listener.readyToReceive(this);
        }
        return true;
    }

    @Override
    public Message getMessage() {
        synchronized (this) {
            if (outgoing.isEmpty()) {
                // Returns null when nothing is queued; the channel calls this after a readyToSend
                // signal.
                return null;
            }
            return outgoing.removeFirst();            
        }
    }
    
    public boolean sendMessage(Message message) {
        synchronized (this) {
            outgoing.add(message);            
        }
        if (listener != null) {
            listener.readyToSend(this);
        }
        return true;
    }

    /**
     * Returns null when no message has arrived, so callers poll until a message appears.
     */
    public Message receiveMesage() {
        synchronized (this) {
            if (incoming.isEmpty()) {
                return null;
            }
            return incoming.removeFirst();            
        }
    }
    
    public void disconnect() {
        // Needs a listener set beforehand; the listener decides how the disconnect is carried out.
        listener.disconnect(this);
    }
    
    public static class SimpleEndPointFactory implements EndPointFactory {
        //Volatile so that the last created endpoint is visible
        //to other threads.
        protected volatile SimpleEndPoint lastEndPoint;
        
        @Override
        public EndPoint createEndPoint(String sessionToken, RemoteInfo remoteInfo) {
            SimpleEndPoint endPoint = new SimpleEndPoint();
            // Each call overwrites the previous reference, so only the newest endpoint can be
            // reached through getLastEndPoint.
            lastEndPoint = endPoint;
            return endPoint;
        }
        
        public SimpleEndPoint getLastEndPoint() {
            return lastEndPoint;
        }
    }
}
