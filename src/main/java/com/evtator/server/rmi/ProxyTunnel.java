/*
 * Opens client sockets to a host and port in one of three ways, chosen by static settings: a plain
 * TCP connection, a tunnel through an HTTP proxy using CONNECT, or a connection through a SOCKS
 * proxy. setProxy stores the mode, proxy host and port in static fields shared by every caller, so
 * it must run before createSocket when a proxy is wanted; until then connections are direct.
 * createSocket dispatches on the mode and, for HTTP, hands off to doTunnelHandshake, which sends
 * CONNECT up to three times and can obtain Basic credentials from the default Authenticator after
 * a 401 or 407 reply.
 */
package com.evtator.server.rmi;

import com.evtator.support.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;

/**
 * Creates sockets either directly, through an HTTP proxy tunnel (CONNECT, with basic
 * authentication) or through a SOCKS proxy.
 */
public class ProxyTunnel
{
    /**
     * Mode values compared by createSocket; any other stored value makes createSocket throw
     * IllegalArgumentException.
     */
    public static final int TYPE_DIRECT = 0;
    public static final int TYPE_HTTP = 1;
    public static final int TYPE_SOCKS = 2;

    /**
     * Starts as direct, so createSocket works without setProxy; proxyHost and proxyPort are read
     * only in the HTTP and SOCKS paths.
     */
    private static int proxyType = TYPE_DIRECT;
    private static String proxyHost;
    private static int proxyPort;

    /**
     * Replaces all three settings together; sockets already created are unaffected, and only later
     * createSocket calls see the new values.
     */
    public static void setProxy(int proxyType, String proxyHost, int proxyPort)
    {
        ProxyTunnel.proxyType = proxyType;
        ProxyTunnel.proxyHost = proxyHost;
        ProxyTunnel.proxyPort = proxyPort;
    }

    /**
     * soConnectTimeout goes to Socket.connect, where 0 means wait without limit; buffer sizes of 0
     * or less keep the platform defaults.
     */
    public static Socket createSocket(String host, int port, int soConnectTimeout,
        int sendBufferSize, int receiveBufferSize) throws IOException
    {
        if (ProxyTunnel.proxyType == TYPE_DIRECT)
        {
            Socket socket = new Socket();
            // Buffer sizes are set before connect because the receive buffer size can affect the
            // TCP window agreed while connecting.
            if (sendBufferSize > 0)
            {
                socket.setSendBufferSize (sendBufferSize);
            }
            if (receiveBufferSize > 0)
            {
                socket.setReceiveBufferSize (receiveBufferSize);
            }
            socket.setReuseAddress (true);
            socket.connect (new InetSocketAddress(host, port), soConnectTimeout);

            return socket;
        }
        else if (ProxyTunnel.proxyType == TYPE_HTTP)
        {
            return doTunnelHandshake(host, port, soConnectTimeout, sendBufferSize, receiveBufferSize);
        }
        else if (ProxyTunnel.proxyType == TYPE_SOCKS)
        {
            // The SOCKS negotiation with the proxy happens inside connect below, which then
            // reaches host:port through it.
            Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort));

            Socket socket = new Socket(proxy);
            if (sendBufferSize > 0)
            {
                socket.setSendBufferSize (sendBufferSize);
            }
            if (receiveBufferSize > 0)
            {
                socket.setReceiveBufferSize (receiveBufferSize);
            }
            socket.setReuseAddress (true);
            socket.connect (new InetSocketAddress (host, port), soConnectTimeout);

            return socket;
        }
        else
        {
            throw new IllegalArgumentException("unknown proxy type: " + ProxyTunnel.proxyType);
        }
   }

   /**
    * Returns a socket connected to the proxy after it accepted the CONNECT request, so bytes
    * written afterwards travel to the original host and port. The host and port parameters are
    * overwritten with the proxy address; the originals are used only in the request line.
    */
   public static Socket doTunnelHandshake(String host, int port,
           int soConnectTimeout, int sendBufferSize, int receiveBufferSize)
      throws IOException
   {
       String originalHost = host;
       int originalPort = port;
       host = proxyHost;
       port = proxyPort;

       String javaVersion = "Java/" + System.getProperty("java.version");
       String userAgent = System.getProperty("http.agent") == null ?
               javaVersion :
               System.getProperty("http.agent") + " " + javaVersion;
       PasswordAuthentication pwa = null;
       int loops = 0;
       // One attempt without credentials, and further attempts that carry credentials once a 401
       // or 407 reply has supplied a realm.
       int maxLoops = 3;
       String reply = "";

       /*
        * try to get a working connection, at most maxLoops attempts; in case of errors 401 and 407
        * authentication data is requested and supplied with the next attempt
        */
       while (++loops <= maxLoops)
       {
           // Each attempt opens a new socket; a socket whose reply is not accepted is closed
           // before the next attempt.
           Socket tunnel = new Socket();
           if (sendBufferSize > 0)
           {
               tunnel.setSendBufferSize (sendBufferSize);
           }
           if (receiveBufferSize > 0)
           {
               tunnel.setReceiveBufferSize (receiveBufferSize);
           }
           tunnel.setReuseAddress (true);
           tunnel.connect (new InetSocketAddress(host, port), soConnectTimeout);
           try
           {
           OutputStream out = tunnel.getOutputStream();
           String msg = "CONNECT " + originalHost + ":" + originalPort + " HTTP/1.0\r\n"
                   + "User-Agent: "
                   + userAgent + "\r\n";

           // if some authentication data was requested via pwd authenticator
           if (pwa != null)
           {
               // Basic credentials are the Base64 form of "user:password"; they are added only
               // after an earlier attempt obtained them from the authenticator.
               String encodedPassword = Base64.encode (pwa.getUserName ()
                       + ":"
                       + new String (pwa.getPassword ()));
               msg += "Proxy-Authorization: Basic " + encodedPassword + "\r\n";
           }

           // The empty line ends the request headers.
           msg += "\r\n";
           out.write (msg.getBytes ("ASCII7"));
           out.flush ();

           // We need to store the reply so we can create a detailed
           // error message to the user.

           InputStream in = tunnel.getInputStream();
           ByteArrayOutputStream b = new ByteArrayOutputStream();
           byte[] buf = new byte[1024];
           // Starting at 1 makes the first read block for a single byte; later reads take only
           // what available() reports, capped at the 1024-byte buffer, so reading stops once no
           // more bytes are immediately readable instead of waiting for the proxy to close.
           int nread = 1;
           while (true)
           {
               nread = in.read (buf, 0, nread);
               if (nread <= 0)
               {
                   break;
               }
               b.write (buf, 0, nread);
               nread = in.available ();
               if (nread > 0)
               {
                   nread = Math.min (buf.length, nread);
               }
               else
               {
                   break;
               }
           }
           if (b.size () == 0)
           {
               throw new IOException("no reply from host: " + ProxyTunnel.proxyHost);
           }

           reply = new String (b.toByteArray (), "ASCII7");
           // Splitting accepts CRLF, LF or CR line endings.
           String[] lines = reply.split ("\r\n|\n|\r");
           if (lines.length == 0)
           {
               throw new IOException("no reply from host: " + ProxyTunnel.proxyHost);
           }

           // 200 is ok
           if (lines[0].indexOf ("200") >= 0)
           {
               // tunnel now set up
               return tunnel;
           }

           // A first line containing "200" anywhere has already returned the open tunnel above;
           // every other reply closes this socket before deciding whether to retry.
           tunnel.close();

           // if authentication of any kind required, lines[0] comprises 401 or 407 error code
           if (lines[0].indexOf ("401") >= 0 || lines[0].indexOf ("407") >= 0)
           {
               // Example: the line Proxy-Authenticate: Basic realm="corp" gives realmStart just
               // after the opening quote and realmEnd at the closing quote, so prompt becomes
               // "corp"; without a realm the prompt stays empty.
               int realmStart = -1;
               int realmEnd = -1;
               String prompt = "";
               for (int i = 0; i < lines.length; i++)
               {
                   String line = lines[i];
                   if (line.startsWith ("Proxy-Authenticate"))
                   {
                       realmStart = line.indexOf ("realm=\"");
                       if (realmStart >= 0)
                       {
                           realmStart += "realm=\"".length ();
                           realmEnd = line.indexOf ("\"", realmStart);
                       }
                       if (realmStart >= 0 && realmEnd >= 0)
                       {
                           prompt = line.substring (realmStart, realmEnd);
                       }
                   }
               }

               // request authentication data via pwd authenticator
               pwa = Authenticator.requestPasswordAuthentication (ProxyTunnel.proxyHost,
                       InetAddress.getByName (ProxyTunnel.proxyHost),
                       ProxyTunnel.proxyPort,
                       "HTTP",
                       prompt,
                       "Basic");

               // without authentication data there is nothing left to try
               if (pwa == null)
               {
                   // With no credentials another attempt would repeat the refused request, so the
                   // attempts stop; other non-200 replies simply loop until three attempts are
                   // used.
                   break;
               }
           }

           // in all other cases try again
           }
           catch (IOException e)
           {
               // An I/O error in any attempt closes that socket and ends all attempts at once
               // instead of retrying.
               tunnel.close ();
               throw e;
           }
       }

        // Reached after three unaccepted replies or when no credentials were supplied; the message
        // carries the proxy's last full reply.
        throw new IOException("Unable to connect through " + ProxyTunnel.proxyHost +
                ":" +
                proxyPort +
                ". Proxy returns\r\n" +
               reply);

    }

}
