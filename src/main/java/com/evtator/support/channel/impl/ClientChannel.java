package com.evtator.support.channel.impl;

import java.io.IOException;

/**
 * Client side of a channel. Both connecting and disconnecting can fail with an IOException.
 */
public interface ClientChannel {

    
    /**
     * Attempts to connect the channel to the server. 
     * 
     * @throws IOException If the channel could not be established
     */
    public void connect() throws IOException;
    
    /**
     * Disconnects the channel from the server
     * @throws IOException
     */
    public void disconnect() throws IOException;
}
