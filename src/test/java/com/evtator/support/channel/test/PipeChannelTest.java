/*
 * Runs the shared helpers over an in-process PipeChannel: two simple end points exchange messages
 * in both directions, and a simple end point talks to an echo end point.
 */
package com.evtator.support.channel.test;

import com.evtator.support.channel.impl.EchoEndPoint;
import com.evtator.support.channel.impl.PipeChannel;
import com.evtator.support.channel.impl.SimpleEndPoint;

import org.junit.Test;

public class PipeChannelTest extends AbstractChannelTest
{

	@Test
	public void testPingPong() throws Exception
	{
		SimpleEndPoint a = new SimpleEndPoint();
		SimpleEndPoint b = new SimpleEndPoint();
		PipeChannel pt = new PipeChannel();
		// The pipe joins the two end points directly. Messages flow only between connect and
		// disconnect.
		PipeChannel.Pipe p = pt.createPipe(a, b);
		p.connect();
		testTwoSimpleEndPoints(a, b);
		testTwoSimpleEndPoints(b, a);
		p.disconnect();
	}

	@Test
	public void testEcho() throws Exception
	{
		SimpleEndPoint a = new SimpleEndPoint();
		EchoEndPoint b = new EchoEndPoint();
		PipeChannel pt = new PipeChannel();
		PipeChannel.Pipe p = pt.createPipe(a, b);
		p.connect();
		testSimpleAndEchoEndPoint(a);
		p.disconnect();
	}
	
}
