/*
 * Remote side of a GSS-API login: RMIGSSLogin reads getKrbName, trades tokens through
 * exchangeToken until the context is established, then calls getRMIConnection.
 */
package com.evtator.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RMIGSSHandler extends Remote
{
    String getKrbName() throws RemoteException;
    /**
     * A null reply ends the token loop in RMIGSSLogin.run.
     */
    byte[] exchangeToken(byte [] token) throws RemoteException, RMIServerException;
    RMIConnection getRMIConnection() throws RemoteException, RMIServerException;
}
