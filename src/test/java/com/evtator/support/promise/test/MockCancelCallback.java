/*
 * Records in a public flag whether onUserCancel has been called, so a test can assert on it.
 */
package com.evtator.support.promise.test;

import com.evtator.support.promise.UserCancelCallback;

class MockCancelCallback implements UserCancelCallback {
	public boolean onUserCancelWasCalled = false;
	
	@Override
	public void onUserCancel() {
		onUserCancelWasCalled = true;
	}
}
