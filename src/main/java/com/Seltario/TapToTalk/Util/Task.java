/*
 * Base for work run by Invoker: operate runs off the UI thread, then updateUI or handleErrorInUI,
 * unless cancelled.
 */
package com.Seltario.TapToTalk.Util;

public abstract class Task<Input, Output> {
	private boolean cancel = false;
	
	public Task() {
		
	}

	public abstract Output operate(Input... args);

	public abstract void updateUI(Output result);
	
	public void handleErrorInUI(Throwable t) {}
	
	// called when task is canceled
	protected void onTaskCanceled(){
		cancel = true;
	}
	
	// is task canceled.
	public boolean isCancelled(){
		return cancel;
	}
	
}
