package com.Seltario.TapToTalk.Interface;

/**
 * Update user information on UI
 *
 */
public interface IInfo {
	/**
	 * Receives short progress text for the user, such as the "Extract albums..." step of a manual
	 * import.
	 */
	public void onInfo(String message);
}
