/*
 * Application class holding one static list of weak references to BaseActivity instances, shared
 * by every caller of getActivities.
 */
package com.Seltario.TapToTalk;

import android.app.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TapToTalkApplication extends Application{	
	private static List<WeakReference<BaseActivity>> activities = new ArrayList<WeakReference<BaseActivity>>();
	@Override
	public void onCreate() {
		super.onCreate();			
	}	
	public List<WeakReference<BaseActivity>> getActivities(){
		return activities;
	}
}
