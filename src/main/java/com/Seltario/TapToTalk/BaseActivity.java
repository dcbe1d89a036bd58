/*
 * Base activity: onCreate registers the instance in the application's weak-reference activity
 * list, first finishing live instances of the same class when shouldKeepJustOneInstance allows. It
 * then inflates the main layout, builds it through validateParent and applies orientation through
 * validateOrientation. The overridden setContentView methods put subclass content into
 * mainContent, beside the optional function bar. Storage is fetched lazily and released in
 * onDestroy, and checkUpdate skips its first call after onCreate.
 */
package com.Seltario.TapToTalk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.Seltario.TapToTalk.Interface.IProgressWatcher;
import com.Seltario.TapToTalk.Interface.IStorage;
import com.Seltario.TapToTalk.Manager.PlaybackManager;
import com.Seltario.TapToTalk.Manager.Storage;
import com.Seltario.TapToTalk.Manager.UpdateManager;
import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Setting.SettingManager;
import com.Seltario.TapToTalk.UI.FunctionBar;
import com.Seltario.TapToTalk.Util.Invoker;
import com.Seltario.TapToTalk.Util.Task;
import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends SherlockActivity{
	
	/**
	 * Returned by getSupportDisplayMode; validateOrientation maps Portrait and LandScape to fixed
	 * orientations and Both, or anything else, to the user's choice.
	 */
	public enum DisplayMode {
		Portrait,
		LandScape,
		Both,
	}
	
	private IStorage storage;
	
	private FunctionBar functionBar;
	
	private LinearLayout parent;
	
	private LinearLayout mainContent;	

	private Handler handler;
	
	private boolean shouldUpdate;

	private boolean isPortrait = true; // portrait is default
	
	public void setStorage(IStorage storage){
		this.storage = storage;
	}
	
	public LinearLayout getParentView() {
		return parent;
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	/**
	 * When true, onCreate finishes every live tracked activity of exactly this class before
	 * registering this one; subclasses override this to allow several instances.
	 */
	protected boolean shouldKeepJustOneInstance() {
		return true;
	}
	
	/**
	 * Finishes every live activity in the application list except sub; their entries stay in the
	 * list, and cleared references are skipped.
	 */
	protected void killAllActivities(Activity sub) {
		List<WeakReference<BaseActivity>> activities = ((TapToTalkApplication)getApplication()).getActivities();
		if(activities != null) {
			for (WeakReference<BaseActivity> weakReference : activities) {
				BaseActivity current = weakReference.get();
				if(current != null && !current.equals(sub)) {
					current.finish();
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reset here so that the first checkUpdate call after creation is skipped.
		shouldUpdate = false;
		handler = new Handler();
		List<WeakReference<BaseActivity>> activities = ((TapToTalkApplication)getApplication()).getActivities();
		if(shouldKeepJustOneInstance() && activities != null) {
			// Matches are collected and removed after the loop because removing from the list
			// inside the for-each would throw ConcurrentModificationException.
			List<WeakReference<BaseActivity>> removedItems = new ArrayList<WeakReference<BaseActivity>>();
			for (WeakReference<BaseActivity> weakReference : activities) {
				BaseActivity current = weakReference.get();
				if(current != null) {
					String name = current.getClass().getName();
					if(name.equals(this.getClass().getName())) {
						try {
							Log.d("Force finish activity..." + name);
							current.finish();
						}
						catch (Throwable e) {
							e.printStackTrace();
						}
						removedItems.add(weakReference);
					}
				}
			}
			activities.removeAll(removedItems);
		}
		
		//keep track open instances
		if(activities != null) {
			activities.add(new WeakReference<BaseActivity>(this));
		}
		
		super.onCreate(savedInstanceState);
		// Calls the superclass version because the override below writes into mainContent, which
		// does not exist until validateParent runs.
		super.setContentView(R.layout.main);
		
		parent = (LinearLayout)findViewById(R.id.wholeContainer);
		// Must run before any subclass setContentView call, since that call needs mainContent;
		// orientation is applied after the layout is built.
		validateParent();
		validateOrientation();
	}
	
	
	
	public void validateParent() {
		// Clearing first lets this be called again, as MainActivity does after display settings; a
		// new mainContent is made each time, so callers must set their content again.
		parent.removeAllViews();
		
		mainContent = new LinearLayout(getActivity());
		if(supportFuctionBar()) {
			functionBar = new FunctionBar(getActivity());
			boolean top = false;
			User currentAcc = getStorage().getCurrentAccount();
			
			// Demo accounts read the position from settings, where 0 (also the default) makes top
			// true; other accounts use isMenuOnBottom.
			if (currentAcc.isDemo())
			{
				int postion = SettingManager.getInstance().getInteger(SettingManager.DEMO_POSITION_MENU_KEY,
								0,
								this);
				
				top = (postion == 0);
				
			}else
			{
				top = currentAcc.isMenuOnBottom();
			}
			
			// When top is true the content is added first and the bar after it; otherwise the bar
			// comes first with 10-pixel margins. Weight 1 gives the content the space the bar
			// leaves.
			if(top) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.weight = 1;
				parent.addView(mainContent, params);
				
				LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parent.addView(functionBar, p2);
			}
			else {
				LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				p2.setMargins(0, 10, 0, 10);
				parent.addView(functionBar, p2);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.weight = 1;
				parent.addView(mainContent, params);
			}
			parent.invalidate();
		}
		else{
			parent.addView(mainContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		handleOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
	}
	
	protected void handleOrientationChanged(boolean isPortrait) {
		this.isPortrait = isPortrait;
	}
	
	public void validateOrientation() {
		DisplayMode mode = getSupportDisplayMode();
		int current = getWindowManager().getDefaultDisplay().getOrientation();
		switch (mode) {
		case Portrait:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case LandScape:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case Both:
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			break;
		}
		Log.d("Applied display mode: from " + current + " to " + mode);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Only the inner content area is replaced, so the function bar stays; the layout is
		// inflated without a root, so fill-parent params are applied here.
		mainContent.removeAllViews();
		View v = LayoutInflater.from(getActivity()).inflate(layoutResID, null);
		mainContent.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}
	
	@Override
	public void setContentView(View view) {
		mainContent.removeAllViews();
		mainContent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}

	protected boolean supportFuctionBar() {
		return true;
	}
	
	public FunctionBar getFunctionBar() {
		return functionBar;
	}
	
	public IStorage getStorage() {
		// Reacquires the helper when none is held or when the held one reports closed.
		if(storage == null || storage.isClosed()) {
			storage = OpenHelperManager.getHelper(getActivity(),Storage.class);
		}
		return storage;
	}
	
	public final BaseActivity getActivity() {
		return this;
	}
	
	
	@Override
	protected void onDestroy() {
		// Release is paired with the earlier getHelper; nulling the field makes a later getStorage
		// acquire the helper again.
		if(storage != null){
			OpenHelperManager.releaseHelper();
			storage = null;
		}
		PlaybackManager.getInstance().releaseMediaPlayer();
		super.onDestroy();
	}
	
	public boolean isPortrait() {
		return isPortrait;
	}
	
	protected DisplayMode getSupportDisplayMode(){
		return DisplayMode.Portrait;
	}
	
	protected IProgressWatcher dummyProgressWatcher = new IProgressWatcher() {
		
		@Override
		public void onTaskEnds() {
			
		}
		
		@Override
		public void onTaskBegins() {
			
		}
	};

	protected void checkUpdate() {
		//wait until UI loading
		if (!shouldUpdate) {
			shouldUpdate = true;
			return;
		}
		
		Invoker.invoke(new Task<Void, Boolean>() {
			
			@Override
			public Boolean operate(Void... inputs) {
				if(BaseActivity.this.isFinishing()) {
					return false;
				}
				
				return UpdateManager.needUpate(getStorage(), getActivity());
			}
			
			@Override
			public void updateUI(Boolean output) {
				if(output) {
					// Reads the field rather than calling getStorage, so if storage was released
					// no restart happens.
					User acc = BaseActivity.this.storage == null ? null : BaseActivity.this.storage.getCurrentAccount();
					if (acc != null) {
						if (!acc.isDemo() && !BaseActivity.this.isFinishing()) {
							// Other tracked activities are finished, then the current splash
							// screen is started with CLEAR_TOP and this activity finishes too.
							BaseActivity.this.killAllActivities(BaseActivity.this);
							Intent intent = new Intent(getActivity(), storage.getCurrentSplashScreen());
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							BaseActivity.this.startActivity(intent);
							BaseActivity.this.finish();
						}
					}
				}
			}
		}, dummyProgressWatcher, (Void) null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
