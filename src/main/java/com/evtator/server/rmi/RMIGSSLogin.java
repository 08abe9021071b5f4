package com.evtator.server.rmi;

import java.security.PrivilegedExceptionAction;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class RMIGSSLogin implements PrivilegedExceptionAction<RMIConnection> {

    /**
     * Kerberos GSS-API mechanism (KRB5, version 5.0).
     */
    public final static String MECHANISM_KRB50 = "KERBEROS";
    /**
     * Protected GSS-API negotiation mechanism (using KRB5).
     */
    public final static String MECHANISM_SPNEGO = "SPNEGO";


    private RMIGSSHandler handler;
    private Oid oid;
    private String serverName;

    public RMIGSSLogin(RMIGSSHandler handler, String mechanism) throws Exception {
        this.handler = handler;

        // get KRB name of server
        this.serverName = handler.getKrbName();

        // get OID for requested mechanism
        if (mechanism.equals(MECHANISM_KRB50)) {
            // Standard GSS-API object identifier of the Kerberos V5 mechanism.
            oid = new Oid("1.2.840.113554.1.2.2");
        } else if (mechanism.equals(MECHANISM_SPNEGO)) {
            // Standard GSS-API object identifier of the SPNEGO mechanism.
            oid = new Oid("1.3.6.1.5.5.2");
        } else {
            // The match is case-sensitive; a null mechanism fails earlier with
            // NullPointerException.
            throw new IllegalArgumentException("unsupported GGS-API mechanism: "
                    + mechanism);
        }
    }

    @Override
    public RMIConnection run() throws Exception {

        GSSManager manager = GSSManager.getInstance();

        // get name for requested server
        GSSName sname = manager.createName(serverName, null);

        // create context to server
        GSSContext context = manager.createContext(sname, oid, null, 0);

        // require interogation
        context.requestMutualAuth(true);
        context.requestConf(true);
        context.requestInteg(true);
        context.requestReplayDet(true);
        context.requestCredDeleg(true);

        // The first initSecContext call gets an empty input token. The loop ends once the context
        // is established or either side returns no further token.
        byte [] token = new byte[0];
        try {
        while (!context.isEstablished() && token != null) {
            // init context of token
            token = context.initSecContext(token, 0, token.length);
            // continue with interogation
            if (token != null) token = handler.exchangeToken(token);
        }

        // if context established -> connect to RMI
        RMIConnection rmi = null;
        // If the exchange ended without an established context, run returns null instead of
        // throwing.
        if (context.isEstablished())
            rmi = handler.getRMIConnection();

        return rmi;
        } finally {
            // dispose context
            context.dispose();
        }
    }

}
