package com.evtator.server.rmi;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;

import javax.net.ssl.TrustManager;

public class RMIServerUtil {

    private static final int CONNECT_TIMEOUT = 5000;

	/**
	 * Looks up the RMIServer for an rmi, frmi, rmis or frmis url,
	 * e.g. rmi://server.example/corpus.RMIServer.
	 */
    public static RMIServer lookupServer(String url) throws AccessException, RemoteException, NotBoundException, MalformedURLException, URISyntaxException {
        return lookupServer(url, false);
    }

	/**
	 * Looks up the RMIServer for an rmi, frmi, rmis or frmis url.
	 * 
	 * Version with TrustManager (SSL communication): Either use TrustManagers or
	 * disableTrustManagers
	 * 
	 * @param disableTrustManagers {@code true} if TrustManager checks should be disabled (only relevant for SSL communication) 
	 */
	public static RMIServer lookupServer(String url, boolean disableTrustManagers) throws AccessException, RemoteException, NotBoundException, MalformedURLException, URISyntaxException {
	    TrustManager[] tms = null;
        return lookupServer(url, tms, disableTrustManagers);
	}

	/**
	 * Looks up the RMIServer for an rmi, frmi, rmis or frmis url.
	 * 
     * Version with TrustManager (SSL communication): Either use TrustManagers or
     * disableTrustManagers
     * 
     * @param trustManagers TrustManagers for protected server, must not be {@code null}
     */
	public static RMIServer lookupServer(String url, TrustManager[] trustManagers) throws AccessException, RemoteException, NotBoundException, MalformedURLException, URISyntaxException {
	    if (trustManagers == null || trustManagers.length == 0) {
	        throw new IllegalArgumentException("No TrustManagers given");
	    }
        boolean disableTrustManagers = false;
        return lookupServer(url, trustManagers, disableTrustManagers);
	}

    /**
     * Looks up the RMIServer for an rmi, frmi, rmis or frmis url.
     * 
     * Version with TrustManager (SSL communication): Either use TrustManagers or
     * disableTrustManagers
     * 
     * @param disableTrustManagers {@code true} if TrustManager checks should be disabled (only relevant for SSL communication)
     * @param trustManagers trustManagers to verify trusted servers, may be {@code null} 
     */
    private static RMIServer lookupServer(String url, TrustManager[] trustManagers, boolean disableTrustManagers) throws AccessException,
                                                                         RemoteException,
                                                                         NotBoundException,
                                                                         MalformedURLException,
                                                                         URISyntaxException {
    	if (url.indexOf("//") == -1)
    		throw new MalformedURLException(url);
    	URI uri = new URI(url);
    	String protocol = uri.getScheme();
    	if (protocol == null)
    		protocol = "frmi";
    
    	if (!protocol.equals("rmi") && !protocol.equals("frmi") && !protocol.equals("rmis") && !protocol.equals("frmis")) {
    		throw new MalformedURLException("unknown protocol: " + url);
    	}
    
    	String hostname = uri.getHost();
    	if (hostname == null || hostname.length() == 0)
    		throw new MalformedURLException("no host: " + url);
    
    	String name = uri.getPath();
    	if (name != null && name.startsWith("/"))
    		name = name.substring(1);
    	if (name == null || name.length() == 0)
    		name = "corpus.RMIServer";
    
    	int port = uri.getPort();
    	if (port == -1) {
    		if (protocol.equals("frmi"))
    			port = 30543;
    		else if (protocol.equals("frmis"))
    			port = 30546;
    		else
    			port = Registry.REGISTRY_PORT;
    	}
    	RMIClientSocketFactory csf = null;
    	if ("rmis".equals(protocol) || "frmis".equals(protocol)) {
    		// first check server's SSL cert to see whether we approve it
    		if ("frmis".equals(protocol)) {
    			RMIClientSF.setOverride(hostname, port); // with override of fixed port
    		} else {
    			RMIClientSF.setOverride(null, 0);
    		}
    		RMIClientSF csf2 = new RMIClientSF(null,null, 0, 0);
    		RMIClientSF.setDisableTrustManager(disableTrustManagers);
    		if (!disableTrustManagers && trustManagers != null && trustManagers.length > 0) {
    		    RMIClientSF.setTrustManagers(trustManagers);
    		}
    		csf2.setSoTimeout(CONNECT_TIMEOUT, 0, 0);
    		csf = csf2;
    		if (!disableTrustManagers) {
                csf2.verifySslHandshake(hostname, port);
    		}
    	} else if ("frmi".equals(protocol)) {
    		RMIPortRangeSF.setOverride(hostname, port);
    		RMIPortRangeSF  csf2 = new RMIPortRangeSF(null,null, 0, 0, 0, 0, null);
    		csf2.setSoTimeout(CONNECT_TIMEOUT, 0, 0);
    		csf = csf2;
    	} else {
    		RMIPortRangeSF.setOverride(null, 0);
    		RMIPortRangeSF  csf2 = new RMIPortRangeSF(null,null, 0, 0, 0, 0, null);
    		csf2.setSoTimeout(CONNECT_TIMEOUT, 0, 0);
    		csf = csf2;
    	}
    	Registry registry = LocateRegistry.getRegistry(hostname, port, csf);
    	return (RMIServer)registry.lookup(name);
    }

}
