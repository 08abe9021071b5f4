/*
 * Shared helpers that drive SimpleEndPoint objects through a channel by polling until an expected
 * result shows up. testTwoSimpleEndPoints sends two messages from a and expects them at b in that
 * order. testSimpleAndEchoEndPoint sends from a and expects the same message back on a. Every send
 * and receive goes through await, so a refused send or an empty queue is retried rather than
 * failing at once.
 */
package com.evtator.support.channel.test;

import com.evtator.support.channel.Channel.Message;
import com.evtator.support.channel.impl.SimpleEndPoint;

import java.util.concurrent.Callable;

public abstract class AbstractChannelTest
{

	protected void testTwoSimpleEndPoints(final SimpleEndPoint a, final SimpleEndPoint b) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			final Message message1 = new Message("Hello " + i);
			final Message message2 = new Message("world " + i);

			// await repeats the send until it returns true, so a send that is refused for a short
			// time is retried for up to one second.
			await(new Callable<Boolean>()
			{
				@Override
				public Boolean call() throws Exception
				{
					return a.sendMessage(message1);
				}
			}, true, 1000);

			await(new Callable<Boolean>()
			{
				@Override
				public Boolean call() throws Exception
				{
					return a.sendMessage(message2);
				}
			}, true, 1000);

			// message1 has to turn up before message2. Until it does, await keeps polling and
			// ignores any other result.
			await(new Callable<Message>()
			{
				@Override
				public Message call() throws Exception
				{
					return b.receiveMesage();
				}
			}, message1, 1000);

			await(new Callable<Message>()
			{
				@Override
				public Message call() throws Exception
				{
					return b.receiveMesage();
				}
			}, message2, 1000);
		}
	}

	protected void testSimpleAndEchoEndPoint(final SimpleEndPoint a) throws Exception
	{
		testSimpleAndEchoEndPoint(a, 100);
	}
	
	protected void testSimpleAndEchoEndPoint(final SimpleEndPoint a, int messages) throws Exception
	{
		for (int i = 0; i < messages; i++)
		{
			final Message message1 = new Message("Echo " + i);

			await(new Callable<Boolean>()
			{
				@Override
				public Boolean call() throws Exception
				{
					return a.sendMessage(message1);
				}
			}, true, 1000);

			await(new Callable<Message>()
			{
				@Override
				public Message call() throws Exception
				{
					return a.receiveMesage();
				}
			}, message1, 1000);
		}
	}
	
	/**
	 * The callable is always called at least once because of the do-while, with 10 ms sleeps
	 * between tries. A 1000 ms timeout therefore allows roughly 100 attempts. The value is
	 * compared through value.equals, so it must be non-null. The exception reports the last result
	 * seen.
	 */
	protected <T> void await(Callable<T> callable, final T value, final long timeout) throws Exception
	{
		T actual = null;
		long end = System.currentTimeMillis() + timeout;
		do
		{
			actual = callable.call();
			if (value.equals(actual))
				return;

			Thread.sleep(10);
		} while (end > System.currentTimeMillis());

		throw new Exception("Did not reach condition in " + timeout + "ms (was " + actual + " instead of " + value + ")");
	}

}
