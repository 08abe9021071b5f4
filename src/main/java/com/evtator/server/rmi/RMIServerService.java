package com.evtator.server.rmi;

import com.evtator.support.io.FileLocator;
import com.evtator.support.rmi.RMIInputStream;
import com.evtator.support.rmi.RMIOutputStream;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/** Interface for ServerService implementation. */
public interface RMIServerService extends Remote {

	public String ping() throws RemoteException;

	public FileLocator createFileLocator(String assetKey, String xmlPreviewName) throws RemoteException, IOException;

    public FileLocator createFileLocator(String assetKey, String xmlPreviewName, String type) throws RemoteException, IOException;

	public RMIInputStream getInputStream(FileLocator fileLocator, int length, int mode) throws RemoteException, IOException;

	public RMIOutputStream getOutputStream(FileLocator fileLocator, int mode, boolean append) throws RemoteException, IOException;

	/**
	 * Creates an RMI output stream that has a preset size.
	 * @param size the preset size of the stream in bytes
	 */
	public RMIOutputStream getOutputStream(FileLocator fileLocator, int mode, boolean append, long size)
		throws RemoteException, IOException;

	/** Generic data exchange method for this service.
	 * @param data is a service specific object.
	 * @return service specific result data that is sent to the client.
	 */
	public Object serviceInvocation(Object data) throws RemoteException, IOException;

}
