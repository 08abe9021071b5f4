/*
 * Tests for the servlet-based channel. Each test starts an embedded Jetty server on a free local
 * port with a ServletServerChannel at "/". It then connects ClientChannel instances built by the
 * subclass's createChannel and checks message exchange, echo, redelivery after refusal,
 * disconnects from either side, many concurrent clients, and clients whose traffic is held back by
 * a TCP proxy. The tests share one order: start the server, connect the clients, exchange
 * messages, disconnect, stop the server, then shut down the executors.
 */
package com.evtator.support.channel.test;

import com.evtator.support.channel.Channel.EndPoint;
import com.evtator.support.channel.Channel.EndPointListener;
import com.evtator.support.channel.Channel.Message;
import com.evtator.support.channel.Channel.RemoteInfo;
import com.evtator.support.channel.impl.ClientChannel;
import com.evtator.support.channel.impl.EchoEndPoint.EchoEndPointFactory;
import com.evtator.support.channel.impl.ServletServerChannel;
import com.evtator.support.channel.impl.SimpleEndPoint;
import com.evtator.support.channel.impl.SimpleEndPoint.STATUS;
import com.evtator.support.channel.impl.SimpleEndPoint.SimpleEndPointFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.junit.Assert;
import org.junit.Test;

public abstract class AbstractServletChannelTest extends AbstractChannelTest
{

	/**
	 * Holds the started Jetty server together with the port its connector actually bound, which is
	 * only known after start.
	 */
	public static final class ServerAndPort
	{
		public final Server server;
		public final int port;
		
		ServerAndPort(Server server, int port)
		{
			this.server = server;
			this.port = port;
		}
	}
	
	/**
	 * The subclass picks the client transport. It must connect to localhost on the given port and
	 * deliver to the given end point.
	 */
	protected abstract ClientChannel createChannel(ScheduledExecutorService executor, EndPoint endPoint, int port);
	/**
	 * Hook called after the server has started and its port is known. Subclasses may do nothing
	 * here.
	 */
	protected abstract void serverStarted(ServerAndPort serverAndPort, ServletServerChannel servlet) throws Exception;

	@Test
	public void testPingPong() throws Exception
	{
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
		SimpleEndPointFactory serverEndPointFactory = createServerEndpointFactoryAndBarrier();

		ServletServerChannel serverTransport = new ServletServerChannel();
		serverTransport.setExecutor(executor);
		serverTransport.setEndPointFactory(serverEndPointFactory);

		ServerAndPort serverAndPort = createAndStartServer(serverTransport);

		SimpleEndPoint clientEndPoint = createClientEndpointAndBarrier();
		ClientChannel clientTransport = createChannel(executor, clientEndPoint, serverAndPort.port);
		clientTransport.connect();

		// Waits up to one second for the client end point's connected notification. If the notify
		// comes before this wait starts, the wait simply times out after one second.
		synchronized (clientEndPoint)
		{
			clientEndPoint.wait(1000);
		}
		// Waits up to one second on the factory's monitor before reading the last end point it
		// created.
		synchronized (serverEndPointFactory)
		{
			serverEndPointFactory.wait(1000);
		}
		
		SimpleEndPoint serverEndPoint = serverEndPointFactory.getLastEndPoint();
		Assert.assertNotNull(serverEndPoint);
		// Runs the exchange in both directions over the same connection, so each side is tested as
		// sender and as receiver.
		testTwoSimpleEndPoints(clientEndPoint, serverEndPoint);
		testTwoSimpleEndPoints(serverEndPoint, clientEndPoint);
		
		// Teardown order: disconnect the client, stop the server, then stop the executor that both
		// sides used.
		clientTransport.disconnect();
		
		serverAndPort.server.stop();
		
		executor.shutdownNow();
		executor.awaitTermination(10, TimeUnit.SECONDS);

	}

	@Test
	public void testEcho() throws Exception
	{
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
		EchoEndPointFactory serverEndPointFactory = new EchoEndPointFactory();

		ServletServerChannel serverTransport = new ServletServerChannel();
		serverTransport.setExecutor(executor);
		serverTransport.setEndPointFactory(serverEndPointFactory);

		ServerAndPort serverAndPort = createAndStartServer(serverTransport);

		SimpleEndPoint clientEndPoint = new SimpleEndPoint();
		ClientChannel clientTransport = createChannel(executor, clientEndPoint, serverAndPort.port);
		clientTransport.connect();

		// The echo server returns each message, so the client receives exactly what it sent.
		testSimpleAndEchoEndPoint(clientEndPoint);

		// a binary message sent twice, and 100 KB of text that deflate keeps over 64 KB
		Message binary = new Message(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
		// The fixed seed 1 makes the same text on every run. That text is 100000 characters from
		// space up to but not including '~', because the upper bound of ints is exclusive.
		Message large = new Message(new Random(1).ints(100000, ' ', '~').collect(StringBuilder::new,
				StringBuilder::appendCodePoint, StringBuilder::append).toString());
		// The binary message is sent twice, and each echo is compared with a separately built
		// clone of it.
		Message copy = binary.clone();
		for (Message message : new Message[] {binary, binary, large}) {
			await(() -> clientEndPoint.sendMessage(message), true, 1000);
			// The timeout here is 5000 ms instead of 1000, which leaves room for the large
			// message's round trip.
			await(() -> clientEndPoint.receiveMesage(), message == large ? large : copy, 5000);
		}

		clientTransport.disconnect();
		
		serverAndPort.server.stop();
		
		executor.shutdownNow();
		executor.awaitTermination(10, TimeUnit.SECONDS);
	}

	@Test
	public void testRefusedMessageComesAgain() throws Exception
	{
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
		// The server end point refuses the first message it is offered, then tells its channel that
		// it is ready to receive again and takes all later ones.
		SimpleEndPointFactory serverEndPointFactory = new SimpleEndPointFactory()
		{
			@Override
			public EndPoint createEndPoint(String token, RemoteInfo remoteInfo)
			{
				lastEndPoint = new SimpleEndPoint()
				{
					// Keeps the listener the channel registers, so the end point can later tell it
					// that it can receive again.
					private EndPointListener channel;
					// Set on the first putMessage, so exactly one message is refused.
					private boolean refused;

					@Override
					public synchronized void setEndPointListener(EndPointListener endPointListener)
					{
						super.setEndPointListener(endPointListener);
						channel = endPointListener;
					}

					@Override
					public boolean putMessage(Message message)
					{
						if (!refused)
						{
							refused = true;
							// readyToReceive is posted to the executor rather than called inline,
							// so it runs after this putMessage has returned false to the channel.
							executor.execute(() -> channel.readyToReceive(this));
							return false;
						}
						return super.putMessage(message);
					}
				};
				return lastEndPoint;
			}
		};

		ServletServerChannel serverTransport = new ServletServerChannel();
		serverTransport.setExecutor(executor);
		serverTransport.setEndPointFactory(serverEndPointFactory);

		ServerAndPort serverAndPort = createAndStartServer(serverTransport);

		SimpleEndPoint clientEndPoint = new SimpleEndPoint();
		ClientChannel clientTransport = createChannel(executor, clientEndPoint, serverAndPort.port);
		clientTransport.connect();

		clientEndPoint.sendMessage(new Message("first"));
		clientEndPoint.sendMessage(new Message("second"));
		// Returns null until the server factory has created its end point, and await keeps polling
		// through those nulls.
		Callable<Message> receive = () -> serverEndPointFactory.getLastEndPoint() != null ? serverEndPointFactory.getLastEndPoint().receiveMesage() : null;
		// "first" must still arrive after being refused once, and it must arrive before "second".
		// Each result is compared with a newly built Message.
		await(receive, new Message("first"), 5000);
		await(receive, new Message("second"), 5000);

		clientTransport.disconnect();

		serverAndPort.server.stop();

		executor.shutdownNow();
		executor.awaitTermination(10, TimeUnit.SECONDS);
	}

	@Test
	public void testClientSideDisconnect() throws Exception
	{
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
		SimpleEndPointFactory serverEndPointFactory = createServerEndpointFactoryAndBarrier();

		ServletServerChannel serverTransport = new ServletServerChannel();
		serverTransport.setExecutor(executor);
		serverTransport.setEndPointFactory(serverEndPointFactory);

		ServerAndPort serverAndPort = createAndStartServer(serverTransport);

		SimpleEndPoint clientEndPoint = createClientEndpointAndBarrier();
		ClientChannel clientTransport = createChannel(executor, clientEndPoint, serverAndPort.port);
		clientTransport.connect();

		synchronized (clientEndPoint)
		{
			clientEndPoint.wait(1000);
		}
		synchronized (serverEndPointFactory)
		{
			serverEndPointFactory.wait(1000);
		}

		SimpleEndPoint serverEndPoint = serverEndPointFactory.getLastEndPoint();
		Assert.assertNotNull(serverEndPoint);

		// Both ends must report CONNECTED before the disconnect, so the later DISCONNECTED status
		// comes from this disconnect.
		Assert.assertEquals(STATUS.CONNECTED, clientEndPoint.getStatus());
		Assert.assertEquals(STATUS.CONNECTED, serverEndPoint.getStatus());

		// The client end point starts the disconnect. The asserts below require the server side to
		// follow it with no cause recorded.
		clientEndPoint.disconnect();

		synchronized (clientEndPoint)
		{
			clientEndPoint.wait(1000);
		}
		synchronized (serverEndPointFactory)
		{
			serverEndPointFactory.wait(1000);
		}

		Assert.assertEquals(STATUS.DISCONNECTED, clientEndPoint.getStatus());
		Assert.assertNull(clientEndPoint.getCause());

		Assert.assertEquals(STATUS.DISCONNECTED, serverEndPoint.getStatus());
		Assert.assertNull(serverEndPoint.getCause());

		serverAndPort.server.stop();

		executor.shutdownNow();
		executor.awaitTermination(10, TimeUnit.SECONDS);
	}

	@Test
	public void testServerSideDisconnect() throws Exception
	{
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
		SimpleEndPointFactory serverEndPointFactory = createServerEndpointFactoryAndBarrier();

		ServletServerChannel serverTransport = new ServletServerChannel();
		serverTransport.setExecutor(executor);
		serverTransport.setEndPointFactory(serverEndPointFactory);

		ServerAndPort serverAndPort = createAndStartServer(serverTransport);

		SimpleEndPoint clientEndPoint = createClientEndpointAndBarrier();
		ClientChannel clientTransport = createChannel(executor, clientEndPoint, serverAndPort.port);
		clientTransport.connect();

		synchronized (clientEndPoint)
		{
			clientEndPoint.wait(1000);
		}
		synchronized (serverEndPointFactory)
		{
			serverEndPointFactory.wait(1000);
		}

		SimpleEndPoint serverEndPoint = serverEndPointFactory.getLastEndPoint();
		Assert.assertNotNull(serverEndPoint);

		Assert.assertEquals(STATUS.CONNECTED, clientEndPoint.getStatus());
		Assert.assertEquals(STATUS.CONNECTED, serverEndPoint.getStatus());

		// Same check as the client-side test, but here the server end point starts the disconnect.
		serverEndPoint.disconnect();

		synchronized (clientEndPoint)
		{
			clientEndPoint.wait(1000);
		}
		synchronized (serverEndPointFactory)
		{
			serverEndPointFactory.wait(1000);
		}

		Assert.assertEquals(STATUS.DISCONNECTED, clientEndPoint.getStatus());
		Assert.assertNull(clientEndPoint.getCause());

		Assert.assertEquals(STATUS.DISCONNECTED, serverEndPoint.getStatus());
		Assert.assertNull(serverEndPoint.getCause());

		serverAndPort.server.stop();

		executor.shutdownNow();
		executor.awaitTermination(10, TimeUnit.SECONDS);
	}

	/**
	 * Builds a factory whose end points call notify on themselves after connected and
	 * disconnected. Because super runs first, the status has already changed when a waiter on that
	 * end point wakes.
	 */
	private SimpleEndPointFactory createServerEndpointFactoryAndBarrier()
	{
		SimpleEndPointFactory serverEndPointFactory = new SimpleEndPointFactory()
		{
			@Override
			public EndPoint createEndPoint(String token, RemoteInfo remoteInfo)
			{
				SimpleEndPoint endPoint = new SimpleEndPoint()
				{
					@Override
					public void connected()
					{
						super.connected();
						synchronized (this)
						{
							notify();
						}
					}

					@Override
					public void disconnected(Throwable cause)
					{
						super.disconnected(cause);
						synchronized (this)
						{
							notify();
						}
					}

				};
				// Only the most recent end point is kept, so with several connections
				// getLastEndPoint returns the last one created.
				lastEndPoint = endPoint;
				return endPoint;
			}
		};
		return serverEndPointFactory;
	}

	/**
	 * The client counterpart of the server barrier: connected and disconnected notify any thread
	 * waiting on this end point, after super has updated its state.
	 */
	private SimpleEndPoint createClientEndpointAndBarrier()
	{
		SimpleEndPoint clientEndPoint = new SimpleEndPoint()
		{
			@Override
			public void connected()
			{
				super.connected();
				synchronized (this)
				{
					notify();
				}
			}

			@Override
			public void disconnected(Throwable cause)
			{
				super.disconnected(cause);
				synchronized (this)
				{
					notify();
				}
			}

		};
		return clientEndPoint;
	}

	@Test
	public void testBulkConnections() throws Exception
	{
		final int clients = 50;
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);

		ServletServerChannel serverTransport = new ServletServerChannel();
		serverTransport.setExecutor(executor);
		serverTransport.setEndPointFactory(new EchoEndPointFactory());

		ServerAndPort serverAndPort = createAndStartServer(serverTransport);

		// Gives the client channels their own pool, two threads per client, separate from the
		// server's four-thread pool.
		ScheduledExecutorService clientExecutor = new ScheduledThreadPoolExecutor(clients * 2);
		final List<SimpleEndPoint> endPoints = new ArrayList<SimpleEndPoint>(clients);
		List<ClientChannel> channels = new ArrayList<ClientChannel>(clients);
		for (int i = 0; i < clients; i++)
		{
			SimpleEndPoint clientEndPoint = new SimpleEndPoint();
			endPoints.add(clientEndPoint);

			ClientChannel clientTransport = createChannel(clientExecutor, clientEndPoint, serverAndPort.port);
			channels.add(clientTransport);
			
			clientTransport.connect();
		}

		// Ten threads run the 50 clients' echo checks at the same time, ten round trips per
		// client.
		ExecutorService testExecutor = new ScheduledThreadPoolExecutor(10);
		final AtomicInteger sum = new AtomicInteger();
		for (int i = 0; i < clients; i++)
		{
			final int x = i;
			testExecutor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						testSimpleAndEchoEndPoint(endPoints.get(x), 10);
						// Only clients whose whole loop finished are counted. Exceptions are
						// printed and swallowed, so any failure shows up only as a lower sum in
						// the assert below.
						sum.incrementAndGet();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		
		testExecutor.shutdown();
		// The boolean result is ignored. If tasks are still running after 30 seconds, sum is short
		// and the assert fails.
		testExecutor.awaitTermination(30, TimeUnit.SECONDS);
		
		Assert.assertEquals("All connections successfully tested", clients, sum.get());
		
		for (int i = 0; i < clients; i++)
		{
			channels.get(i).disconnect();
		}

		clientExecutor.shutdownNow();
		clientExecutor.awaitTermination(10, TimeUnit.SECONDS);

		serverAndPort.server.stop();

		executor.shutdownNow();
		executor.awaitTermination(10, TimeUnit.SECONDS);

	}

	@Test
	public void testBulkConnectionsWithStuckClient() throws Exception
	{
		final int clients = 40;
		final int stuckClients = 10;
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
		ServletServerChannel serverTransport = new ServletServerChannel();
		serverTransport.setExecutor(executor);
		serverTransport.setEndPointFactory(new EchoEndPointFactory());
		ServerAndPort serverAndPort = createAndStartServer(serverTransport);

		ScheduledExecutorService clientExecutor = new ScheduledThreadPoolExecutor(clients * 2);
		final List<SimpleEndPoint> endPoints = new ArrayList<SimpleEndPoint>(clients);
		List<ClientChannel> channels = new ArrayList<ClientChannel>(clients);
		for (int i = 0; i < clients; i++)
		{
			SimpleEndPoint clientEndPoint = new SimpleEndPoint();
			endPoints.add(clientEndPoint);
			ClientChannel clientTransport = createChannel(clientExecutor, clientEndPoint, serverAndPort.port);
			channels.add(clientTransport);
			clientTransport.connect();
		}

		// generate proxy for some endpoints and block in between for a while
		TCPProxy proxy = new TCPProxy(0, serverAndPort.port);
		proxy.init();
		// each stuck endpoint sends 10 messages to server
		List<SimpleEndPoint> stuckEndPoints = new ArrayList<SimpleEndPoint>();
		List<ClientChannel> stuckChannels = new ArrayList<ClientChannel>();
		for (int i = 0; i < stuckClients; i++)
		{
			SimpleEndPoint stuckEndPoint = new SimpleEndPoint();
			stuckEndPoints.add(stuckEndPoint);
			ClientChannel stuckChannel = createChannel(clientExecutor, stuckEndPoint, proxy.getLocalPort());
			stuckChannels.add(stuckChannel);
			stuckChannel.connect();
			// Each stuck client first completes 100 echo round trips while the proxy still passes
			// traffic through.
			testSimpleAndEchoEndPoint(stuckEndPoint);
		}
		// While the proxy is suspended, each stuck client queues ten sends, m0 to m9. Their return
		// values are not checked.
		proxy.suspend();
		for (SimpleEndPoint stuckEndPoint : stuckEndPoints)
		{
			for (int i = 0; i < 10; i++)
			{
				stuckEndPoint.sendMessage(new Message("m" + i));
			}
		}

		ExecutorService testExecutor = new ScheduledThreadPoolExecutor(10);
		final AtomicInteger sum = new AtomicInteger();
		// The directly connected clients must still complete their echoes while the stuck
		// connections hold pending data.
		for (int i = 0; i < clients; i++)
		{
			final int x = i;
			testExecutor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						testSimpleAndEchoEndPoint(endPoints.get(x), 10);
						sum.incrementAndGet();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		
		testExecutor.shutdown();
		testExecutor.awaitTermination(30, TimeUnit.SECONDS);
		
		Assert.assertEquals("All connections successfully tested", clients, sum.get());

		// disconnect the directly connected clients
		for (int i = 0; i < clients; i++)
			channels.get(i).disconnect();

		// now resume the transmission of the stuck messages
		proxy.resume();
		for (SimpleEndPoint stuckEndPoint : stuckEndPoints)
		{
			for (int i = 0; i < 10; i++)
			{
				// Polls for each echo in order. Every null result costs a 250 ms sleep, and the
				// loop gives up once retry drops below zero, which is after four empty polls (3,
				// 2, 1, 0, -1), or about one second. At that point assertNotNull fails.
				for (int retry = 3;;)
				{
					Message msg = stuckEndPoint.receiveMesage();

					if (msg == null)
					{
						Thread.sleep(250);
						retry--;
					}
					if (msg != null || retry < 0)
					{
						Assert.assertNotNull(msg);
						// Echoes must come back in the order sent: m0 first, m9 last.
						Assert.assertEquals("m" + i, msg.getString());
						break;
					}
				}

			}

		}
		for (ClientChannel stuckChannel : stuckChannels)
		{
			stuckChannel.disconnect();
		}

		// The proxy is shut down after the stuck channels disconnect and before the client pool is
		// stopped.
		proxy.destroy();

		clientExecutor.shutdownNow();
		clientExecutor.awaitTermination(10, TimeUnit.SECONDS);

		serverAndPort.server.stop();

		executor.shutdownNow();
		executor.awaitTermination(10, TimeUnit.SECONDS);

	}

	/**
	 * Mounts the servlet at "/" in a root context. Port 0 lets the system pick a free port, which
	 * getLocalPort reads only after start.
	 */
	private ServerAndPort createAndStartServer(ServletServerChannel servlet) throws Exception
	{
		ServletContextHandler servletContextHandler = new ServletContextHandler();
		servletContextHandler.setContextPath("/");

		ServletHolder servletHolder = new ServletHolder();
		servletHolder.setServlet(servlet);
		servletContextHandler.addServlet(servletHolder, "/");

		ContextHandlerCollection contextHandlerCollection = new ContextHandlerCollection();
		contextHandlerCollection.addHandler(servletContextHandler);

		Server server = new Server();
		server.setHandler(contextHandlerCollection);

		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(0);
		server.addConnector(connector);

        // The javax.websocket container has to be configured on the context before server.start.
        try {
            // Initialize javax.websocket layer
            WebSocketServerContainerInitializer.configureContext(servletContextHandler);
        } catch (ServletException e) {
            throw new RuntimeException(e);
        }

		server.start();

		ServerAndPort serverAndPort = new ServerAndPort(server, connector.getLocalPort());
		// The hook runs once the server is up, so subclasses see the real bound port.
		serverStarted(serverAndPort, servlet);
		
		return serverAndPort;
	}

}
