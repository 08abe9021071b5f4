/*
 * Contract for registering and removing listeners that receive ServerEvent arrays in batches.
 */
package com.evtator.support.util.tdd.container;

import com.evtator.support.service.ServerEvent;

public interface ServerEventService {
    void addServerEventListener(ServerEventListener listener);
    void removeServerEventListener(ServerEventListener listener);

    public interface ServerEventListener {
        /**
         * Receives a whole batch at once and returns a boolean outcome.
         */
        boolean handleServerEvents(ServerEvent[] events);
        ServerEvent[] getEventList();
    }
}
