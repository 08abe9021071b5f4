package com.evtator.support.channel.test;

import com.evtator.support.channel.impl.EchoEndPoint;
import com.evtator.support.channel.impl.ServletServerChannel;
import com.evtator.support.json.BJson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Assert;
import org.junit.Test;

/**
 * The long-poll protocol rules of the servlet, spoken packet by packet.
 */
public class ServletServerChannelTest
{
	static String post(String url, String json, int expectedStatus) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json");
		try (OutputStream os = conn.getOutputStream())
		{
			os.write(json.getBytes(StandardCharsets.UTF_8));
		}
		Assert.assertEquals(expectedStatus, conn.getResponseCode());
		return expectedStatus == 200 ? new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : null;
	}

	static String property(String json, String key)
	{
		BJson b = new BJson(json);
		Assert.assertTrue(b.seekProperty(key));
		return b.isString() ? b.getStringValue() : b.getRawString();
	}

	@Test
	public void testPacketRules() throws Exception
	{
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
		ServletServerChannel servlet = new ServletServerChannel();
		servlet.setExecutor(executor);
		servlet.setEndPointFactory(new EchoEndPoint.EchoEndPointFactory());
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(servlet), "/");
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(0);
		server.addConnector(connector);
		server.setHandler(context);
		server.start();
		try
		{
			String url = "http://localhost:" + connector.getLocalPort() + "/";
			String reply = post(url, "{\"session\":\"\",\"id\":1,\"messages\":[]}", 200);
			String session = property(reply, "session");
			Assert.assertEquals("2", property(reply, "requestLimit"));
			Assert.assertEquals("1", property(reply, "id"));

			// packet 3 arrives first: its message waits for packet 2
			reply = post(url, "{\"session\":\"" + session + "\",\"id\":3,\"messages\":[\"1b\"]}", 200);
			Assert.assertEquals("2", property(reply, "id"));
			Assert.assertEquals("[]", property(reply, "messages"));
			reply = post(url, "{\"session\":\"" + session + "\",\"id\":2,\"messages\":[\"1a\"]}", 200);
			Assert.assertEquals("3", property(reply, "id"));
			Assert.assertEquals("[\"1a\",\"1b\"]", property(reply, "messages"));

			reply = post(url, "{\"session\":\"" + session + "\",\"id\":4,\"close\":true,\"messages\":[]}", 200);
			Assert.assertEquals("true", property(reply, "close"));
			post(url, "{\"session\":\"" + session + "\",\"id\":5,\"messages\":[]}", 404);
			post(url, "{\"id\":1}", 400);
		}
		finally
		{
			server.stop();
			executor.shutdownNow();
		}
	}
}
