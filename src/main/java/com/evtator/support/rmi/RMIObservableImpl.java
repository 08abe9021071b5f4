package com.evtator.support.rmi;

import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

public class RMIObservableImpl extends UnicastRemoteObject implements RMIObservable
{

    //Vector of Observer objects
    private Vector<RMIObserver> rmiObservers = new Vector<RMIObserver>();
    //true if changes were reported, otherwise false
    private boolean changed = false;

    /**
     * Construct an object to be exported using anonymous port.
     * @exception RemoteException if failed to export object
     */
    public RMIObservableImpl() throws RemoteException
    {
        super();
    }

    /**
     * Construct an object to be exported on
     * specified port number with specific client and server socket factories.
     * If csf and ssf are both null, the behavior is exactly that of a UnicastRemoteObject
     * constructed with anonymous port.
     * <br>
     * Socket factories should share they classloader in order to avoid further RemoteExceptions.
     *
     * @param port port number to export object on
     * @param csf client socket factory for sending remote calls
     * @param ssf server socket factory for receiving remote calls
     * @exception RemoteException if failed to export object
     **/
    public RMIObservableImpl(int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf) throws RemoteException
    {
        super(port, csf, ssf);
    }

    /**
     * Clears the changed flag, so hasChanged will return false
     * @see #setChanged
     * @see #hasChanged
     */
    public synchronized void clearChanged()
    {
        changed = false;
    }

    /**
     * Tests if this object has changed.
     * @return  true, if setChanged() was called and clearChanged() was not yet
     *          called, false otherwise
     * @see #setChanged
     * @see #clearChanged
     */
    public synchronized boolean hasChanged()
    {
        return changed;
    }

    /**
     * Sets the changed flag, so hasChanged will return true
     * @see #hasChanged
     */
    public synchronized void setChanged()
    {
        this.changed = true;
    }

    /**
     * Gets the count of current observers.
     *
     * @return  the number of observers
     */
    public synchronized int countObservers()
    {
        return rmiObservers.size();
    }

    /**
     * Adds an RMIObserver to be notified if hasChanged() is true and
     * notifyObservers() is called.
     *
     * @param   o   an observer
     */
    public void addObserver(RMIObserver o) throws RemoteException
    {
        synchronized (rmiObservers)
        {
            if (!rmiObservers.contains(o))
            {
                rmiObservers.addElement(o);
            }
        }
    }

    /**
     * Deletes an RMIObserver from the list of observers to be notified.
     *
     * @param   o   an observer
     */
    public void deleteObserver(RMIObserver o) throws RemoteException
    {
        rmiObservers.removeElement(o);
    }

    /**
     * Deletes all observers.
     */
    public void deleteObserves()
    {
        rmiObservers.removeAllElements();
    }

    /**
     * If hasChanged() is true, call update for all current observers.
     * This method must be called manually.
     *
     * @see #hasChanged
     * @see #clearChanged
     */
    public void notifyObservers()
    {
        notifyObservers(null);
    }

    /**
     * If hasChanged() is true, call update for all current observers.
     *
     * @param arg passed to the observers update(RMIObservable, Object) method
     * @see #hasChanged
     * @see #clearChanged
     */
    public void notifyObservers(Object arg)
    {
        Object[] arrLocal;

        synchronized (this)
        {

            if (!hasChanged())
            {
                return;
            }
            arrLocal = rmiObservers.toArray();
            clearChanged();
        }

        for (int i = arrLocal.length-1; i>=0; i--)
        {
            RMIObserver o = (RMIObserver)arrLocal[i];
            try
            {
            	o.update(this, arg);
            }
            catch (RemoteException ex)
            {
                //observer fails, i.e. observer seems to be deregistered
                rmiObservers.removeElement(o);
            }
        }
    }
}
