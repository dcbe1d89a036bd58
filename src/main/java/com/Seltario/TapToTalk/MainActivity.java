/*
 * Picture-board screen opened through startWith with an album and an id. After onCreate, initView
 * builds a PicturesView whose tap handler saves the tapped picture's id, plays its sound and
 * drills into its children. initView then runs a Task that stores the album and, in updateUI, sets
 * up the function bar and picks the start screen. The steps stack holds the drill-down path with
 * home at the bottom, and onBack, gotoHome and gotoAlbum walk or reset it. Settings results either
 * restart at the splash screen or rebuild the layout and view.
 */
package com.Seltario.TapToTalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListAdapter;

import com.Seltario.TapToTalk.Manager.PlaybackManager;
import com.Seltario.TapToTalk.Model.Album;
import com.Seltario.TapToTalk.Model.AlbumOption;
import com.Seltario.TapToTalk.Model.Picture;
import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Setting.SettingManager;
import com.Seltario.TapToTalk.UI.FunctionBar;
import com.Seltario.TapToTalk.UI.PicturesView;
import com.Seltario.TapToTalk.Util.FileUtil;
import com.Seltario.TapToTalk.Util.Invoker;
import com.Seltario.TapToTalk.Util.Task;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Stack;

public class MainActivity extends BaseActivity implements FunctionBar.FunctionBarListener {

	private static final int REQUEST_ACCOUNT = 1;
	
	ListAdapter adapter;
	Album currentAlbum;
	PicturesView picturesView;

	/**
	 * Drill-down path; index 0 is the home picture that gotoHome returns to, and onBack never pops
	 * below one entry.
	 */
	Stack<Picture> steps = new Stack<Picture>();
	
	String currentTapToTalkId=Constants.DEMO_ALBUM_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getParentView().setBackgroundColor(0xFF000000);
		
		// Without the start bundle the defaults stay: the demo id and no album, so updateUI
		// finishes the activity.
		Bundle b = getIntent().getExtras().getBundle(Constants.KEY_START_WITH_ACCOUNT_ID);
		if(b!= null){
			currentTapToTalkId = b.getString(Constants.RUN_WITH_ACCOUNT_ID);
			currentAlbum = (Album) b.getSerializable(Constants.KEY_START_WITH_ACCOUNT_ID);
		}
		
		// Posted to the handler so the view is built after onCreate returns.
		getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				initView(currentAlbum);
			}
		});
	}


	private void initView(final Album album){			
		steps.clear();
		picturesView  = new PicturesView(MainActivity.this){
			@Override
			protected void onItemClicked(final Picture pic, int position) {
				// drill down, back process ...
				super.onItemClicked(pic, position);
				// A tap while sound is playing stops here, so it is not saved, played or
				// navigated; the super call has already run.
				if(PlaybackManager.getInstance().isPlaying()) {
					//user does tap fast...
					//do not handle drilldown in this case
					return;
				}
				// Pictures whose account id is the demo id are not remembered; home pictures
				// update the last-album key and all others the last-picture key.
				if(!Constants.DEMO_ALBUM_ID.equals(pic.getAccountId())){
					if(pic.isHome()){
						SettingManager.getInstance().putInteger(Constants.CURRENT_TOP_ALBUM_ID,
								pic.getId(),
								getActivity());
					}
					else {
						SettingManager.getInstance().putInteger(Constants.CURRENT_TOP_PICTURE_ID, //current picture ID
								pic.getId(),
								getActivity());
					}
					
				}
				
				if(!TextUtils.isEmpty(pic.getSound())) {
					String sound = FileUtil.getWorkingPath(getContext(), album.getId()) + pic.getSound();
					Log.d("Play sound: " + sound);
					PlaybackManager.getInstance().play(sound, null);
				}
								
				// Evaluated as (position != -1 and has children) or isHome, so a home picture
				// drills in even at position -1 or without children; a home tap also resets the
				// stack.
				if (position != -1 && pic.getChilds()!=null && pic.getChilds().size() > 0 || pic.isHome()) { 
					Log.d("Picture push to step..." + pic.getTitle());
					pushPicture(pic, pic.isHome());
					picturesView.drawDetail(pic);
				}				
				else {
					picturesView.changeTopPic(pic);
					Log.d("Picture does not have childs to drill down..." + pic.getCaption());
				}
			}
			
		};
		this.setContentView(picturesView);			
		
		Task<Album,Void> task = new Task<Album,Void>(){

			@Override
			public Void operate(Album... input) {
				currentAlbum = input[0];
				return null;
			}

			@Override
			public void updateUI(Void output) {
				if(currentAlbum == null) {
					
					finish();
					
				}
				else {
					FunctionBar functionBar = getFunctionBar();
					AlbumOption opt = currentAlbum.getOption();					
					if(opt == null) {
						// Albums without options get defaults: start screen 0 (album list), mute
						// button, text shown and togglable, captions at the bottom.
						opt = new AlbumOption();
						opt.setStartScreen(0);
						opt.setMuteButton(true);
						opt.setTextDisplay(true);
						opt.setTextToggle(true);
						opt.setCaptionPosition("bottom");
					}
					functionBar.init(opt, MainActivity.this);
					String accountId = getStorage().getCurrentAccount().getTaptotalkId();
					// Demo is chosen when either the account id or the album id is the demo id;
					// the list is then drawn whatever the start screen.
					if(Constants.DEMO_ALBUM_ID.equals(accountId)
						|| Constants.DEMO_ALBUM_ID.equals(currentAlbum.getId())) {
						Log.d("Start up with demo album");
						currentTapToTalkId = Constants.DEMO_ALBUM_ID;
						picturesView.drawAlbum(currentTapToTalkId);
					}
					else {
						int start = opt.getStartScreen();
						// Start screen 1 reopens the last home album and seeds steps with it; a
						// missing or mismatched picture falls back to the album list.
						if(start == 1){
							//looking for currentAlbum
							int currentId = SettingManager.getInstance().getInteger(Constants.CURRENT_TOP_ALBUM_ID,-1,getActivity());
							Log.d("Start up with last album: " + currentId);
							Picture p = getStorage().getPicture(currentId,currentTapToTalkId);
							if(p == null || p.getId() != currentId) {
								picturesView.drawAlbum(currentTapToTalkId);
							}
							else {
								pushPicture(p, true);
								picturesView.drawDetail(p);
							}
						}
						else if(start == 2) {
							//looking for currentPic
							int currentId =SettingManager.getInstance().getInteger(Constants.CURRENT_TOP_PICTURE_ID, -1, getActivity());
							// Start screen 2 reopens the last picture without pushing it, so steps
							// stays empty and onBack and gotoHome do nothing until a home or
							// drill-down picture is tapped.
							Log.d("Start up with last screen: " + currentId);
							Picture p = getStorage().getPicture(currentId,currentTapToTalkId);
							if(p == null || p.getId() != currentId) {
								picturesView.drawAlbum(currentTapToTalkId);
							}
							else {
								picturesView.drawDetail(p);
							}
						}
						else {
							Log.d("Start up with list album");
							picturesView.drawAlbum(currentTapToTalkId);
						}
					}
				}
			}
			
		};
		Invoker.invoke(task,dummyProgressWatcher,album);
	}

	@Override
	protected void handleOrientationChanged(boolean isPortrait) {
		super.handleOrientationChanged(isPortrait);
	}
	
	/**
	 * Clearing first makes pic the new home at index 0; a picture already present (by equals) is
	 * not pushed again, so the path holds no duplicates.
	 */
	public void pushPicture(Picture pic, boolean clearAll) {
		if(clearAll) {
			steps.clear();
		}
		if(!steps.contains(pic)) {
			steps.push(pic);
		}
	}
	
	
	@Override
	protected boolean supportFuctionBar() {
		return true;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSherlock().getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(resultCode == RESULT_OK) {
			// The account and memory results restart at the splash screen; display rebuilds layout,
			// orientation and content in place.
			if(requestCode == REQUEST_ACCOUNT || requestCode == MoreSettingActivity.REQUEST_MEMORY) {
				startActivity(new Intent(getActivity(), getStorage().getCurrentSplashScreen()));
				finish();
			}
			else if(requestCode == MoreSettingActivity.REQUEST_DISPLAY) {
				validateParent();
				validateOrientation();
				initView(currentAlbum);				
			}
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = true;
		if(item.getItemId() == R.id.accountSetting) {
			Intent i = new Intent(getActivity(),UserActivity.class);
			i.putExtra(UserActivity.VIEW_ACCOUNT_INFO, true);
			startActivityForResult(i, REQUEST_ACCOUNT);			
		}
		else if(item.getItemId() == R.id.memorySetting) {
			// Memory and display settings open the same activity; they are told apart by the MODE
			// extra and by the request code that onActivityResult checks.
			Intent intent = new Intent(this, MoreSettingActivity.class);
			intent.putExtra("MODE", 2);
			startActivityForResult(intent, MoreSettingActivity.REQUEST_MEMORY);
		}
		else if(item.getItemId() == R.id.displaySetting) {
			Intent intent = new Intent(this, MoreSettingActivity.class);
			intent.putExtra("MODE", 3);
			startActivityForResult(intent, MoreSettingActivity.REQUEST_DISPLAY);
		}
		else {
			ret = super.onMenuItemSelected(featureId, item);
		}
		return ret;
	}
	
	public static void startWith(Album album ,Activity c,String id) {
		Log.d("Start with album " + album);
		Intent i = new Intent(c, MainActivity.class);
		Bundle b = new Bundle();
		b.putSerializable(Constants.KEY_START_WITH_ACCOUNT_ID, album);
		b.putString(Constants.RUN_WITH_ACCOUNT_ID, id);
		i.putExtra(Constants.KEY_START_WITH_ACCOUNT_ID, b);
		c.startActivity(i);
	}
	
	
	@Override
	protected DisplayMode getSupportDisplayMode() {
		// Called from BaseActivity.onCreate before this class's own fields are set, so it relies
		// only on storage; demo accounts default to 2.
		User current = getStorage().getCurrentAccount();
		int mode;
		if(current.isDemo()){
			mode = SettingManager.getInstance().getInteger(SettingManager.DISPLAY_MODE, 
					2, getActivity());
		}else{
			mode = current.getDisplayMode();
		}
		
		//for 0 portrait ,1 landscape, 2 both
		return mode == 0 ? DisplayMode.Portrait:(mode == 1 ? DisplayMode.LandScape : DisplayMode.Both);
	}


	@Override
	public void onBack() {
		// For example, steps [home, A, B] becomes [home, A] and A is redrawn; a single entry
		// stays.
		if(steps.size() > 1) {
			steps.pop();
			Picture previous = steps.peek();
			Log.d("Back to " + previous.getTitle());
			picturesView.drawDetail(previous);					
		}
	}

	@Override
	public void gotoHome() {
		Picture home = null;
		if(steps.size()>0) {
			home = steps.get(0);
		}
		if(home != null) {
			Picture currentPic = picturesView.getCurrentPicture();
			// Compared by id rather than by object; when the ids differ, steps is cut back to just
			// home.
			if(currentPic != null && currentPic.getId() == home.getId()  ) {
				Log.d("You are in home... No need go to home");
			}
			else {
				Log.d("go to home " + home.getTitle());
				pushPicture(home, true);
				picturesView.drawDetail(home);
			}
		}
	}


	@Override
	public void toogleText(boolean show,String posValue) {
		picturesView.refresh();		
	}


	@Override
	public void onSpeakerChanged() {
	}


	@Override
	public void gotoAlbum() {
		Log.d("go to album " + currentTapToTalkId);			
		if(!picturesView.isShowAlbum()){
			// Clearing steps means onBack and gotoHome do nothing until a home or drill-down
			// picture is tapped again; a null id falls back to the demo album.
			steps.clear();
			picturesView.drawAlbum(currentTapToTalkId == null ? Constants.DEMO_ALBUM_ID : currentTapToTalkId);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first resume after onCreate only sets checkUpdate's flag; later resumes run the
		// update check.
		checkUpdate();
	}
}
