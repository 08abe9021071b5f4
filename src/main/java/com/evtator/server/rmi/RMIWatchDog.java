package com.evtator.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RMIWatchDog extends Remote {

	public void shutdown() throws RemoteException;
}
