/*
 * Runs every shared servlet channel test over plain HTTP, using a URLConnectionClientChannel aimed
 * at the Jetty server's root URL. ParallelRunner runs the tests concurrently, and each one gets
 * its own server and port. The serverStarted hook has nothing to do for this transport.
 */
package com.evtator.support.channel.test;

import com.evtator.support.channel.Channel;
import com.evtator.support.channel.impl.ClientChannel;
import com.evtator.support.channel.impl.ServletServerChannel;
import com.evtator.support.channel.impl.URLConnectionClientChannel;
import com.googlecode.junittoolbox.ParallelRunner;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.runner.RunWith;

@RunWith(ParallelRunner.class)
public class HTTPServletChannelTest extends AbstractServletChannelTest
{

	@Override
	protected ClientChannel createChannel(ScheduledExecutorService executor, Channel.EndPoint endPoint, int port)
	{
		try
		{
			return new URLConnectionClientChannel(executor, endPoint, new URL("http://localhost:" + port + "/"));
		}
		catch (MalformedURLException e)
		{
			// createChannel declares no checked exceptions, so a bad URL is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void serverStarted(ServerAndPort serverAndPort, ServletServerChannel servlet)
	{
	}

}
