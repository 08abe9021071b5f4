/*
 * Runs a standalone Jetty server whose servlet is a ServletServerChannel that creates echo end
 * points. main builds one shared executor and the echo factory, hands both to the channel, and
 * passes the channel to createServer. createServer mounts it at "/" with javax.websocket support,
 * next to a static-file context. The server is stopped before the executor is shut down.
 */
package com.evtator.support.channel.test;

import com.evtator.support.channel.impl.EchoEndPoint;
import com.evtator.support.channel.impl.ServletServerChannel;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

public class ServletEchoServer
{
	/**
	 * Serves echo endpoints on fixed port 12345 until any byte arrives on stdin, then stops the
	 * server.
	 */
	public static void main(String[] args) throws Exception
	{
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);

		EchoEndPoint.EchoEndPointFactory serverEndPointFactory = new EchoEndPoint.EchoEndPointFactory();
		ServletServerChannel serverChannel = new ServletServerChannel();
		serverChannel.setExecutor(executor);
		serverChannel.setEndPointFactory(serverEndPointFactory);

		Server server = createServer(serverChannel, 12345);
		server.start();
		
		// Blocks until one byte arrives or the stream ends. If stdin is already closed, read
		// returns -1 at once and the server stops immediately.
		System.in.read();

		server.stop();
		// shutdown lets queued channel tasks finish instead of interrupting them.
		executor.shutdown();
	}
	
	/**
	 * The servlet is mapped at "/". A second context serves files from a relative directory under
	 * "/static", with directory listing turned on.
	 */
	private static Server createServer(HttpServlet servlet, int port) throws ServletException
	{
		ServletContextHandler servletContextHandler = new ServletContextHandler();
		servletContextHandler.setContextPath("/");

		ServletHolder servletHolder = new ServletHolder();
		servletHolder.setServlet(servlet);
		servletContextHandler.addServlet(servletHolder, "/");

		ContextHandler resourceContextHandler = new ContextHandler();
		resourceContextHandler.setContextPath("/static");
		ResourceHandler resourceHandler = new ResourceHandler();
		resourceHandler.setResourceBase("../evtator-Client5/web/src");
		resourceHandler.setDirectoriesListed(true);
		resourceContextHandler.setHandler(resourceHandler);

		ContextHandlerCollection contextHandlerCollection = new ContextHandlerCollection();
		contextHandlerCollection.addHandler(servletContextHandler);
		// ContextHandlerCollection picks the longest matching context path, so "/static/..."
		// requests reach the resource handler even though "/" is added first.
		contextHandlerCollection.addHandler(resourceContextHandler);

		Server server = new Server();
		server.setHandler(contextHandlerCollection);

		ServerConnector connector = new ServerConnector(server);
		// No host is set, so the connector listens on all interfaces.
		connector.setPort(port);
		server.addConnector(connector);

		// Initialize javax.websocket layer
		WebSocketServerContainerInitializer.configureContext(servletContextHandler);

		// The server is returned unstarted, and the caller must call start.
		return server;
	}

}
