/*
 * Hands each message put into it back out in the order it arrived. putMessage stores a copy in a
 * FIFO queue and signals readyToSend. The channel then pulls the copy with getMessage, which
 * signals readyToReceive. The nested factory gives every session a fresh instance and ignores the
 * token and remote info.
 */
package com.evtator.support.channel.impl;

import com.evtator.support.channel.Channel;
import com.evtator.support.channel.Channel.EndPoint;
import com.evtator.support.channel.Channel.EndPointFactory;
import com.evtator.support.channel.Channel.EndPointListener;
import com.evtator.support.channel.Channel.Message;
import com.evtator.support.channel.Channel.RemoteInfo;

import java.util.LinkedList;

public class EchoEndPoint implements EndPoint {

    private EndPointListener listener;

    private LinkedList<Channel.Message> messages = new LinkedList<Channel.Message>();
    
    @Override
    public void setEndPointListener(EndPointListener endPointListener) {
        listener = endPointListener;
    }

    @Override
    public void connected() {
        if (listener != null) {
            listener.readyToReceive(this);
        }
    }

    @Override
    public void disconnected(Throwable exception) {
    }

    @Override
    public boolean putMessage(Message message) {
        synchronized (messages) {
            // Storing a clone keeps the queued copy independent of the caller's message object.
            messages.add(message.clone());
        }
        // The listener is called after the queue lock is released, so a callback that calls
        // getMessage does not run under that lock.
        if (listener != null) {
            listener.readyToSend(this);
        }
        return true;
    }

    @Override
    public Message getMessage() {
        Message m;
        synchronized (messages) {
            if (messages.isEmpty()) {
                // An empty queue yields null and sends no readyToReceive signal.
                return null;
            }
            m = messages.removeFirst();
        }
        if (listener != null) {
            listener.readyToReceive(this);
        }
        return m;
    }

    public static class EchoEndPointFactory implements EndPointFactory {

        @Override
        public EndPoint createEndPoint(String sessionToken, RemoteInfo remoteInfo) {
            return new EchoEndPoint();
        }
    }
}
