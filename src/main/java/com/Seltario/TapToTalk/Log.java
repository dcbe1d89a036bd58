/*
 * Thin wrapper over android.util.Log with one fixed tag; DEBUG is true, so every call logs. The
 * two-argument forms pass msg as the only argument of the format string strLog.
 */
package com.Seltario.TapToTalk;

public class Log {
	private static final boolean DEBUG = true;
	private static final String TAG = "TAP2TALK";

	static public void d(String msg){
		if(DEBUG){
			android.util.Log.d(TAG, msg);
		}
	}
	
	static public void d(String strLog, String msg){
		if(DEBUG){
			d(String.format(strLog, msg));
		}
	}
	
	static public void e(String msg){
		if(DEBUG){
			android.util.Log.e(TAG, msg);
		}
	}
	
	static public void e(String strLog, String msg){
		if(DEBUG){
			e(String.format(strLog, msg));
		}
	}
	
	static public void i(String msg){
		if(DEBUG){
			android.util.Log.i(TAG, msg);
		}
	}
	
	static public void i(String strLog, String msg){
		if(DEBUG){
			i(String.format(strLog, msg));
		}
	}
}
