package com.Seltario.TapToTalk.Interface;

import java.util.List;

/**
 * from is the index of the first item and count the most to return; a shorter list means fewer
 * items remain.
 */
public interface Loader<T> {
	/**
	 * Load the next items
	 * @param from
	 * @param count
	 * @return
	 */
	public List<T> loadNext(int from, int count);
}
