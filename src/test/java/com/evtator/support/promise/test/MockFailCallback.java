/*
 * Fail callback for tests. It records whether onFail ran and with which exception, and it can
 * count down an optional latch so a test can wait for asynchronous delivery.
 */
package com.evtator.support.promise.test;

import com.evtator.support.promise.FailCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class MockFailCallback implements FailCallback {
	public boolean onFailWasCalled = false;
	public Throwable onFailCalledWithException = null;
	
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
	public void onFail(Throwable exception) {
		onFailWasCalled = true;
		onFailCalledWithException = exception;
		if (countDownLatch != null)
			countDownLatch.countDown();
	}
}
