package com.evtator.server.rmi;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;

/**
 * RMIProcess is a Proxy for RMIRemoteProcess implementing methods needed
 * on the RMI client side.
 *
 */
public class RMIProcessImpl extends UnicastRemoteObject implements RMIProcess, Unreferenced {

    public RMIProcessImplInterf impl;
    public RMIWatchDog watchdog;

    /**
     * Constructor.
     *
     * @param impl process implementation
     *
     */
    public RMIProcessImpl(RMIProcessImplInterf impl)
        throws RemoteException {
            // Exports this object on an anonymous port with the default socket factories during
            // construction, hence the RemoteException.
            super();
            this.impl = impl;
    }

    /**
     * Constructor.
     *
     * @param impl process implementation
     */
    public RMIProcessImpl(RMIProcessImplInterf impl,
            int port, RMIClientSocketFactory clientSocketFactory,
            RMIServerSocketFactory serverSocketFactory) throws RemoteException {
        // Exports on the given port through the given factories; port 0 leaves the choice to the
        // server socket factory.
        super(port, clientSocketFactory, serverSocketFactory);
        this.impl = impl;
    }

    /**
     * Called when no client references this remote object anymore.
     */
    @Override
    public void unreferenced() {
        // Invoked by the RMI runtime once no remote client holds a reference; forwarded to impl.
        impl.unreferenced();
    }

    /**
     * Execute the command
     * @param  cmd  Command to execute
     * @return id   Id for the process
     * @exception RemoteException Communication problem with client.
     */
    @Override
    public int execute(RMICommand cmd)
            throws RemoteException, RMIServerException {
        return impl.execute(cmd);

    }
    /**
     * Execute the command
     * @param  cmd  Command to execute
     * @return id   Id for the process
     * @exception RemoteException Communication problem with client.
     */
    @Override
    public int sync(RMICommand cmd)
            throws RemoteException, RMIServerException {
        return impl.sync(cmd);
    }

    /**
     * Cancel the command
     * @param cmd  RMICommand to be canceled
     * @exception RemoteException Communication problem with client.
     */
    @Override
    public void cancel(RMICommand cmd)
            throws RemoteException, RMIServerException {

        impl.cancel(cmd);

    }
    /**
     * Get the informations associated to this RMIProcess
     * @return String with info
     */
    @Override
    public String getInfo()
        throws RemoteException {

        return impl.getInfo();
    }

    /**
     * Get the processes state.
     * @return int describing the processes state
     */
    @Override
    public int getState()
        throws RemoteException {

        return impl.getState();
    }

    /**
     * Set the WatchDog for the process.
     * @param watchdog    WatchDog
     * @throws RemoteException Communication problem with client.
     */
    @Override
    public void setWatchDog(RMIWatchDog watchdog)
            throws RemoteException {
        // Only stored here; shutdown is the sole user of the watchdog.
        this.watchdog = watchdog;
    }

    // undo to export object and close socket connection
    public void shutdown() {
        if (watchdog != null) {
            // A failing watchdog shutdown is ignored so that unexporting below still runs.
            try {watchdog.shutdown(); } catch (RemoteException e) {}
        }

        try {
            // force=true unexports even while calls are in progress. A repeated shutdown hits
            // NoSuchObjectException, which is ignored.
            UnicastRemoteObject.unexportObject(this, true);
        } catch (NoSuchObjectException e) {
            // already unexported
        }
    }
}
