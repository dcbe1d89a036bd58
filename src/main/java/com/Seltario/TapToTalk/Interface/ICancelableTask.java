package com.Seltario.TapToTalk.Interface;

/**
 * Every cancelable task with running thread, we use this interface
 *
 */
public interface ICancelableTask {
	/**
	 * Implementations own the running thread; cancel() only requests a stop and isCancelled()
	 * reports that request.
	 */
	void cancel();
	boolean isCancelled();
	/**
	 * Will not react to cancel event?
	 * @return
	 */
	boolean finish();
}
