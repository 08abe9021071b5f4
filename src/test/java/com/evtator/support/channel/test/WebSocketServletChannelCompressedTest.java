/*
 * Runs the shared servlet channel tests of AbstractServletChannelTest over WebSocket, with JUnit
 * test methods run in parallel. It passes true as the last WebSocketClientChannel argument, which
 * is its only difference from WebSocketServletChannelTest.
 */
package com.evtator.support.channel.test;

import com.evtator.support.channel.Channel;
import com.evtator.support.channel.impl.ClientChannel;
import com.evtator.support.channel.impl.ServletServerChannel;
import com.evtator.support.channel.impl.WebSocketClientChannel;
import com.googlecode.junittoolbox.ParallelRunner;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.runner.RunWith;

@RunWith(ParallelRunner.class)
public class WebSocketServletChannelCompressedTest extends AbstractServletChannelTest {
	@Override
	protected ClientChannel createChannel(
			ScheduledExecutorService executor, Channel.EndPoint endPoint, int port) {
		try {
			// createChannel declares no checked exceptions, so a URISyntaxException is wrapped in
			// an unchecked one.
			return new WebSocketClientChannel(executor, endPoint, new URI("ws://localhost:" + port + "/"), true);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void serverStarted(ServerAndPort serverAndPort, ServletServerChannel servlet) throws Exception {
		servlet.enableWebSocketSupport();
	}
}
