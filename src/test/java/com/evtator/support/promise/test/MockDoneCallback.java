/*
 * Done callback for tests. It records whether onDone ran and with what result, and it can count
 * down an optional latch so a test can wait for asynchronous delivery.
 */
package com.evtator.support.promise.test;

import com.evtator.support.promise.DoneCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class MockDoneCallback implements DoneCallback<Object> {
	public boolean onDoneWasCalled = false;
	public Object onDoneCalledWithResult = null;
	
	private CountDownLatch countDownLatch = null;
	
	public void setCountDownLatch(int nbUpdatesToWait) {
		if (nbUpdatesToWait != 0)
			countDownLatch = new CountDownLatch(nbUpdatesToWait);
		else
			countDownLatch = null;
	}
	
	/**
	 * Call setCountDownLatch with a nonzero count first, since the latch is null otherwise. The
	 * wait gives up after 5 seconds without reporting whether the count reached zero.
	 */
	public void waitForReception() {
		try {
			countDownLatch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDone(Object result) {
		onDoneWasCalled = true;
		onDoneCalledWithResult = result;
		if (countDownLatch != null)
			countDownLatch.countDown();
	}
}
