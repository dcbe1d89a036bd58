/*
 * Callbacks that report when a task starts and when it finishes.
 */
package com.Seltario.TapToTalk.Interface;

public interface IProgressWatcher {
	public void onTaskBegins();
	public void onTaskEnds();
}
