package com.evtator.server.rmi;

import com.evtator.support.util.DiffieHellman;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * For special login with any kind of crypted password(s).
 *
 * This class implements a interface containing only the login based on
 * diffieHellman to provide an additional encrypted login mechanism.
 *
 */
public interface RMIDHHandler extends Remote
{
    /*
     * Exchange a special token to receive a diffieHellman Challange for login and return a diffieHellman response.
     */
    byte[] exchangeToken(final byte[] token)
            throws RemoteException, RMIServerException;

    /*
     * Login a user and create a command user.
     */
    RMIConnection login(final DiffieHellman.EncryptedObject credentials)
            throws RemoteException, RMIServerException;

    /**
     * Return whether the user can switch to administration mode.
     *
     * @param cryptedLoginRequest crypted request to get the userId
     * @param admin username in case the non- and admin user are different
     * @throws RemoteException
     * @throws RMIServerException
     * @return user can switch to administration mode
     */
    boolean isAllowedSwithToAdminMode(
            final DiffieHellman.EncryptedObject cryptedLoginRequest, final String admin)
                throws RemoteException, RMIServerException;
}
