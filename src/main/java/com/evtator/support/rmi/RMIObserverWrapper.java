package com.evtator.support.rmi;

import java.rmi.RemoteException;

/**
 * Observer wrapper class to make such server side objects
 * (implementing interface RMIObserver) work as remote observers.
 */
public class RMIObserverWrapper extends java.rmi.server.UnicastRemoteObject implements RMIObserver
{

    private RMIObserver observer;

    /**
     * Construct a new RMIObserverWrapper.
     * @param observer observer to wrap
     * @exception RemoteException if remote access fails
     */
    public RMIObserverWrapper(RMIObserver observer) throws java.rmi.RemoteException
    {
        this.observer = observer;
    }

    /**
     * This method can be called to notify about changes in the RMIObservable.
     *
     * @param o the RMIObservable which causes the call
     * @param arg an Object argument passed to the update method,
     * @exception RemoteException if failed
     */
    public void update(RMIObservable o, Object arg) throws RemoteException
    {
        if (observer!=null) observer.update(o,arg);
    }
}
