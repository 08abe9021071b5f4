package com.evtator.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMIProcess is a Proxy for RMIRemoteProcess implementing methods needed
 * on the RMI client side.
 *
 */
public interface RMIProcess extends Remote {

    /**
     * Get the processes state.
     * @return int describing the processes state
     */
    public int getState()
        throws RemoteException;


    /**
     * Get the informations associated to this RMIProcess
     * @return String with info
     */
    public String getInfo()
        throws RemoteException;

    /**
     * Execute the command
     * @param  cmd  Command to execute
     * @return id   Id for the process
     * @exception RemoteException Communication problem with client.
     */
    public int execute(RMICommand cmd)
            throws RemoteException, RMIServerException;

    /**
     * Execute the command
     * @param  cmd  Command to execute
     * @return id   Id for the process
     * @exception RemoteException Communication problem with client.
     */
    public int sync(RMICommand cmd)
            throws RemoteException, RMIServerException;

    /**
     * Cancel the command
     * @param cmd  RMICommand to be canceled
     * @exception RemoteException Communication problem with client.
     */
    public void cancel(RMICommand cmd)
            throws RemoteException, RMIServerException;

    /**
     * Set the WatchDog for the process
     * @param watchdog    WatchDog
     * @exception RemoteException Communication problem with client.
     */
    public void setWatchDog(RMIWatchDog watchdog)
            throws RemoteException;
}
