package com.evtator.support.promise.test;

import com.evtator.support.promise.ProgressCallback;

/**
 * Mock callback for when progress is called.
 * @internal
 */
class MockProgressCallback implements ProgressCallback<Object>
{
	public boolean onProgressWasCalled = false;
	
	// This stores the values passed to the progress callback.
	// Note we use Object to avoid having to deal with generics
	public Object onProgressCalledWithProgress = null;
	
	@Override
	public void onProgress(Object progress) 
	{
		// Only the latest call is kept; a later progress value overwrites the earlier one.
		onProgressWasCalled = true;
		onProgressCalledWithProgress = progress;
	}
	
}
