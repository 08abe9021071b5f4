package com.evtator.support.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface to act as an Observable observing remote Observers
 */
public interface RMIObservable extends Remote
{
    /**
     * Adds an RMIObserver to be notified if hasChanged() is true and
     * notifyObservers() is called.
     *
     * @param   o   an observer
     */
    public void addObserver(RMIObserver o) throws RemoteException;

    /**
     * Deletes an RMIObserver from the list of observers to be notified.
     *
     * @param   o   an observer
     */
    public void deleteObserver(RMIObserver o) throws RemoteException;

    /**
     * Gets the count of current observers.
     * @return  the number of local observers
     */
    public int countObservers() throws RemoteException;

    /**
     * Checks if changes were reported.
     *
     * @return  true, if setChanged() was called and clearChanged() was not yet
     *          called, false otherwise
     */
    public boolean hasChanged() throws RemoteException;
}
