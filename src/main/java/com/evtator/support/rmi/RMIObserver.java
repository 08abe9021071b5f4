package com.evtator.support.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 *  This interface must be implemented by remote objects to act as a RMIObserver
 *  with RMIObservable.
 */
public interface RMIObserver extends Remote
{
        /**
     * This method can be called to notify about changes in the RMIObservable.
     *
     * @param o the RMIObservable which causes the call
     * @param arg an Object argument passed to the update method,
     * @exception RemoteException if failed
     */
    public void update(RMIObservable o, Object arg) throws RemoteException;

}
