package com.evtator.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * For RMI_PublicKeyHandler.
 *
 */
public interface RMIPublicKeyHandler extends Remote {

    /**
     * Call before login or getService: their LoginRequest carries the encrypted data object
     * obtained from this token.
     */
    byte[] getToken()
            throws RemoteException;

    RMIConnection login(final RMIServer.LoginRequest loginRequest)
            throws RemoteException, RMIServerException;

    /**
     * Get a free server which doesn't handle a commandUser for
     * login and switchAdministration.
     * @param loginRequest whith encrypted data object from {@link #getToken()} to login
     * @return the new free RMIServerService object
     */
    RMIServerService getService(final RMIServer.LoginRequest loginRequest)
            throws RemoteException, RMIServerException;
}
