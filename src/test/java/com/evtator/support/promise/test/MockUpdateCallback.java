package com.evtator.support.promise.test;

import com.evtator.support.promise.UpdateCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Mock update callback which is used to test the number of time the 
 * callback has been called.
 * @internal
 */
class MockUpdateCallback implements UpdateCallback<Object> 
{
	/**
	 * The update parameters sent to onUpdate(...)
	 */
	public List<Object> onUpdateCalledWithUpdate = new ArrayList<Object>();
	
	/**
	 * The delay to simulate an update to take.
	 */
	public long delayms = 0;
	
	private CountDownLatch countDownLatch = null; 
	
	/**
	 * Initialize the CountDownLatch used to notify the MockUpdateCallback
	 * that onUpdate has been called.
	 * If 0 is passed no CountDownLatch is set 
	 */
	public void setCountDownLatch(int nbUpdatesToWait)
	{
		// A count of 0 leaves no latch, and onUpdate then skips counting down.
		if (nbUpdatesToWait != 0)
		{
			countDownLatch = new CountDownLatch(nbUpdatesToWait);
		}
		else
		{
			countDownLatch = null;
		}
	}

	/**
	 * Convenience routine to wait for a certain number of onUpdate calls.
	 * The number of updates to wait for has been set using the setCountDownLatch method.
	 */
	public void waitForReception()
	{
		try
		{
			// Waits at most five seconds and ignores whether the count reached zero, so callers
			// must check the recorded updates themselves.
			countDownLatch.await(5, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onUpdate(Object updates)
	{
		this.onUpdateCalledWithUpdate.add(updates);
		// The update is recorded and the latch released before the delay, so a waiter may wake
		// while this call is still sleeping.
		if (countDownLatch != null)
		{
			countDownLatch.countDown();
		}
		if (delayms > 0)
		{
			try
			{
				Thread.sleep(delayms);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
