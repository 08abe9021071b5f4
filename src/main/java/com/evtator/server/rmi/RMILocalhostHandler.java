package com.evtator.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMILocalhostHandler is used to login from localhost.
 */
public interface RMILocalhostHandler extends Remote
{
    /**
     * Login for local callers; on success it answers with a full RMIConnection.
     */
    RMIConnection login(RMIServer.LoginRequest loginRequest)
            throws RemoteException, RMIServerException;
}
