/*
 * Startup activity that shows a splash view, loads the account's picture album in a Task and then
 * launches the main activity with it. init builds a task that parses the album from the account's
 * working folder, applies a manual-import zip if one exists, and when needed asks the server for
 * updates, then downloads and unpacks a new album zip. updateUI either hands the album to
 * forceStartWith or, on a null album or an error, runs fallbackMode. fallbackMode tries an album
 * already on disk, then the account screen, then the splash screen. initTask and downloadTask hold
 * the running work so that init, onDestroy and the back key can cancel it. isExtractFiles blocks
 * back presses while files are unpacked.
 */
package com.Seltario.TapToTalk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Seltario.TapToTalk.Interface.ICancelableTask;
import com.Seltario.TapToTalk.Interface.IInfo;
import com.Seltario.TapToTalk.Interface.IProgressWatcher;
import com.Seltario.TapToTalk.Interface.IStorage;
import com.Seltario.TapToTalk.Manager.PictureManager;
import com.Seltario.TapToTalk.Manager.PlaybackManager;
import com.Seltario.TapToTalk.Manager.UpdateManager;
import com.Seltario.TapToTalk.Model.Album;
import com.Seltario.TapToTalk.Model.SimpleResponse;
import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Setting.SettingManager;
import com.Seltario.TapToTalk.UI.DownloadingScreenView;
import com.Seltario.TapToTalk.UI.SplashScreenView;
import com.Seltario.TapToTalk.Util.FileUtil;
import com.Seltario.TapToTalk.Util.Invoker;
import com.Seltario.TapToTalk.Util.Task;
import com.Seltario.TapToTalk.Util.UIUtil;
import com.Seltario.TapToTalk.Util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.http.NameValuePair;

public class StartScreen extends BaseActivity implements IInfo{
	Handler handler;
	/**
	 * Intent extra key under which the caller passes the id of the account to load.
	 */
	public static String START_WITH_USER_ID = "userId";
	private String currentUserId;
	private static final int DEMO_VIEW_TIMEOUT = 10000;
	AlertDialog alertDialog;
	/**
	 * Confirmation dialog opened by cancelDownloadTask; onFinishDownload dismisses it once the
	 * download returns, and init clears the reference.
	 */
	AlertDialog cancelDiaglog ;
	/**
	 * Handle of the running init task, set from Invoker.invoke and cleared in onTaskEnds or
	 * cancelInitTask, so a new init can stop the old one first.
	 */
	ICancelableTask initTask;
	ICancelableTask downloadTask;
	/**
	 * True while a manual-import or downloaded zip is being unpacked; onBackPressed reads it to
	 * refuse leaving mid-extraction.
	 */
	boolean isExtractFiles = false;
	public boolean isFromDemoCase = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		this.currentUserId = getIntent().getStringExtra(START_WITH_USER_ID);		
		SplashScreenView splashScreenView = new SplashScreenView(getActivity());		
    	setContentView(splashScreenView);
    	// Screens at most 640 high and 240 wide get only the unsupported-screen prompt; for
    	// example, 240x320 stops here, while 480x800 goes on to load.
    	if (getWindow().getWindowManager().getDefaultDisplay().getHeight()
				<= 640
				&& getWindow().getWindowManager().getDefaultDisplay()
						.getWidth() <= 240) {
    		doesNotSupportSmallScreen();
		}else{
			// A missing connection only shows a toast; loading still starts because an album
			// stored on disk may be enough.
			checkConnection();
			init();	
		}				
	}	
	private void checkConnection(){
		boolean isConnected = Utils.isConnected(getActivity());	
		if(!isConnected){
			UIUtil.toast(R.string.no_network_connection_msg, getActivity());
		}		
	}
	/**
	 * Cancels any earlier download and init task before starting a new one, so a repeated call
	 * first stops the previous loader.
	 */
	public void init() {
		cancelDiaglog = null;
		cancelDownload();
		cancelInitTask();
	    Task<Void ,Album> initT= new Task<Void ,Album>() {			
			@Override
			public Album operate(Void... data) {
				Album model = null;
				IStorage storage= getStorage();			
				// An unknown id ends the activity, and operate then returns a null album.
				User currentAcc = storage.getUserById(currentUserId);
				if(currentAcc == null){
					System.out.println("Can not found any user by id " + currentUserId);
					finish();
				}
				else{		
					String accountId=  String.valueOf(currentUserId) ;
					String path= FileUtil.getWorkingPath(getActivity(),accountId);
					File folder= new File(path);
					// Creates the account's working folder so album parsing and the downloaded zip
					// have a target directory.
					if(folder!= null && !folder.exists()){
						folder.mkdirs();
					}
					postMessage("Loading...");
					// First parses whatever album is already unpacked for the account, and copies
					// its pictures into storage unless storage has been closed.
					model = PictureManager.parseAlbum(getActivity(),accountId);
					if(model!=null){
						model.setId(accountId);
					}
					if(model!=null && !storage.isClosed()){
						model.setId(accountId);
						Log.d("Add pic to db"+ model.getPictures().size());	
						storage.add(model.getPictures(), accountId );
					}
					// A zip placed at the manual-import path takes priority. It is imported, the
					// album is parsed again, and the account's storage rows are reset and
					// refilled.
					String filePath= FileUtil.getManualInportPath()+File.separator+ Constants.ALBUM_ZIP_FILE_NAME;									
					boolean exist=false;  
					boolean forceSync= false;
					File file = new File(filePath);
					if(file != null && file.exists()){
						exist = true;
					}					
					if(exist){
						postMessage("Manual import...");
						isExtractFiles= true;
						boolean isImportedFromFile=PictureManager.processManualImport(filePath, currentAcc ,getStorage(), getActivity());					
						if(isImportedFromFile){
							Log.d("Refresh data after import from zip file");
							currentAcc = getStorage().getCurrentAccount();
							postMessage("Loading...");
							model = PictureManager.parseAlbum(getActivity(), accountId);
							if(model!= null && !storage.isClosed()){
								postMessage("Import data...");
								model.setId(accountId);
								storage.reset(accountId);
								storage.add(model.getPictures(), accountId);
							}
						}
						else{
							// When the import fails for a non-demo account that downloads albums,
							// forceSync makes the server check run even though an album was
							// loaded.
							if(!currentAcc.isDemo()){
								if(currentAcc.getDownloadAlbum()){
									forceSync= true;
								}
							}
						}
						// The import zip is deleted whether or not the import worked, so it is
						// processed only once.
						if(file != null){
							file.delete();//** remove loaded file **//
							Log.d("Delete zipfile");
						}
						isExtractFiles= false;
					}					
					// sync unless a usable album is loaded for a demo or non-downloading account
					boolean needToSync=true;
					// Example: a demo account with a parsed album and no failed import skips the
					// server, a non-demo downloading account always syncs, and a null album always
					// syncs.
					if(model!=null){
						if(currentAcc.isDemo() || !currentAcc.getDownloadAlbum()){
							if(!forceSync){
								needToSync= false;
							}
						}						
					}
					if(needToSync){
					    model = downloadAlbum(storage, currentAcc, accountId, model);
					}
				}
				return model;
			}
			
			@Override
			public void handleErrorInUI(Throwable throwable) {
				fallbackMode();
			}
				@Override
			public void updateUI(Album data) {
					if(data== null){
						fallbackMode();
					}
					else{
						forceStartWith(data, currentUserId);
					}
			}						
		};
		// The watcher shows the spinner while the task runs and clears initTask when it ends, so
		// cancelInitTask later finds nothing to cancel.
		initTask=	Invoker.invoke(initT,new IProgressWatcher() {					
						@Override
						public void onTaskEnds() {
							ProgressBar progressBar= (ProgressBar) findViewById(R.id.progress);						
								if(progressBar!= null){
									progressBar.setVisibility(View.GONE);
									}
								initTask=null;
						}
						
						@Override
						public void onTaskBegins() {
							ProgressBar progressBar= (ProgressBar) findViewById(R.id.progress);
								if(progressBar!= null){
									progressBar.setVisibility(View.VISIBLE);
								}
						}
					}, new Void[] {null});
	}	
	/**
	 * Tries these in order: any album already unpacked on disk; then, with a network, a password
	 * check that leads to the account screen or a restart; otherwise the splash screen flagged to
	 * stay put.
	 */
	protected void fallbackMode() {
		Album lastDownloadAlbum = getDownloadedAlbum();
		if(lastDownloadAlbum != null){
			System.out.println("Got last album downloaded... " + lastDownloadAlbum);
			forceStartWith(lastDownloadAlbum, lastDownloadAlbum.getId());
		}else{			
			boolean isConnected = Utils.isConnected(getActivity());		
			if(isConnected){
				Invoker.invoke(new Task<Void, Boolean>(){
					@Override
					public Boolean operate(Void... data) {
						User currentAccount= getStorage().getCurrentAccount();
						return UpdateManager.isInValidPass(currentAccount, getActivity());
					}
					@Override
					public void updateUI(Boolean isInvalid) {
						System.out.println("Invalid pass... " + isInvalid);
						// An invalid password opens the account screen in view-account-info mode
						// rather than as a new user; any other result restarts from the splash
						// screen.
						if(isInvalid){
							Intent intent= new Intent(getActivity(), UserActivity.class);
							intent.putExtra(SplashScreen.NEW_USER_KEY, false);
							intent.putExtra(UserActivity.VIEW_ACCOUNT_INFO, true);
							startActivity(intent);						
							finish();
						}else{
							restartApp();
						}
					}
				}, getActivity(), new Void[] {null});
			}else{
				System.out.println("No connected... start splash screen and stay here");
				killAllActivities(this);
				// StayHere tells the splash screen not to move on; killAllActivities runs first,
				// and NEW_TASK starts the splash screen as a fresh task.
				Intent intent = new Intent(getActivity(), getStorage().getCurrentSplashScreen());
				intent.putExtra("StayHere", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);	
				finish();
			}
		}
	}
	/**
	 * Calls killAllActivities, then starts the current splash screen as a new task and finishes
	 * this one.
	 */
	protected void restartApp() {
		killAllActivities(this);
		Intent intent = new Intent(getActivity(), getStorage().getCurrentSplashScreen());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);	
		finish();
	}
	/**
	 * Scans the root working path (empty account id) for subfolders and returns the first one that
	 * parses as an album, with its id set to the folder name. It returns null if none parse.
	 * listFiles gives no fixed order, so with several accounts the chosen one is not fixed.
	 */
	private Album getDownloadedAlbum() {
		Album result = null;
		String path = FileUtil.getWorkingPath(getActivity(), "");
		File folder = new File(path);
		if(folder != null && folder.exists() && folder.isDirectory()){
			File[] subfolders = folder.listFiles(new FileFilter() {				
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
			if( subfolders != null && subfolders.length != 0){
				for (File subfolder : subfolders) {
					result = PictureManager.parseAlbum(getActivity(), subfolder.getName());
					if(result != null){
						result.setId(subfolder.getName());
						break;
					}
				}
			}
		}
		return result;
	}	
	public void cancelInitTask() {
		if(initTask != null){
			initTask.cancel();
			initTask = null;
		}		
	}
	/**
	 * Hides the cancel button and closes a still-open cancel prompt once the download has
	 * returned.
	 */
	private void onFinishDownload() {
		setCancelVisible(false, null);
		if(cancelDiaglog != null && cancelDiaglog.isShowing()){
			cancelDiaglog.dismiss();
			cancelDiaglog = null;
		}
	}
	protected Intent getMainActivity() {
		return new Intent(getActivity(), MainActivity.class);
	}
	/**
	 * The album goes as a Serializable inside a Bundle, together with the account id, and that
	 * Bundle is itself stored as an extra under the same key; this screen then closes.
	 */
	public void forceStartWith(Album data,String currentUserId){
		if(data==null){
			finish();
		}
		Intent intent = getMainActivity();
		Bundle b = new Bundle();
		b.putSerializable(Constants.KEY_START_WITH_ACCOUNT_ID, data);
		b.putString(Constants.RUN_WITH_ACCOUNT_ID, currentUserId);
		intent.putExtra(Constants.KEY_START_WITH_ACCOUNT_ID, b);
		startActivity(intent);
		finish();
	}
	/**
	 * Can be called from the loader task: the text change is posted to the UI thread and skipped
	 * if the description view is not in the current layout.
	 */
	private void postMessage(final String msg){
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				TextView textView= (TextView) findViewById(R.id.splash_des_tv);
				if(textView!= null){
					textView.setText(msg);
				}
			}
		});
	}
	/**
	 * Replaces the whole content view with the downloading view and gives it an id so
	 * showCancelButton can find it.
	 */
	private void changeToCheckingAbumsView(){
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				DownloadingScreenView downloadingScreenView = new DownloadingScreenView(getActivity());
	    		downloadingScreenView.setId(R.id.downloading_id);
	    		setContentView(downloadingScreenView);			
			}
		});		
	}
	/**
	 * The same listener goes to the downloading view and to the cancel button; both open the
	 * confirmation prompt, which runs afterCancel on yes.
	 */
	private void showCancelButton(final Runnable afterCancel){
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				DownloadingScreenView downloadingView= (DownloadingScreenView) findViewById(R.id.downloading_id);
				View.OnClickListener cancel= new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						cancelDownloadTask(afterCancel);						
					}
				};				
				downloadingView.setCancelListener(cancel);
				setCancelVisible(true,cancel);
			}
		});
	}
	/**
	 * Also posted to the UI thread; a listener is attached only when showing, and hiding leaves
	 * the old one in place.
	 */
	private void setCancelVisible(final boolean visble, final View.OnClickListener cancel){
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				Button cancelButton = (Button) findViewById(R.id.splash_cancel_download);
				if(cancelButton != null){
					cancelButton.setVisibility(visble ? View.VISIBLE : View.GONE);
				}
				if(visble){
					cancelButton.setOnClickListener(cancel);
				}			
			}
		});
	}
	/**
	 * Offers two choices, and each ends the activity; learn-more first opens the browser at a help
	 * page.
	 */
	public void doesNotSupportSmallScreen() {
		UIUtil.prompt(getActivity(), getString(R.string.does_not_support_small_screen_msg), new Runnable() {
			@Override
			public void run() {
				UIUtil.openExternalBrowser("http://vendor.example/androidfaqs.aspx", getActivity());
				finish();
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				finish();
			}
		}, getString(R.string.learn_more), getString(R.string.exit));
	}
	/**
	 * Stops both background jobs so neither keeps working for a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelDownload();
		cancelInitTask();
	}
	/**
	 * Only a running task is cancelled; a finished one stays referenced.
	 */
	private void cancelDownload() {
		if(isDownloading()){
			downloadTask.cancel();
			downloadTask = null;
		}		
	}
	private boolean isDownloading() {
		return downloadTask != null && !downloadTask.finish();
	}
	private void showDemoPopup() {
		int showTime = SettingManager.getInstance().getInteger(SettingManager.DEMO_DIALOG_SHOW_COUNT, 0, getActivity());
		showTime++;
		SettingManager.getInstance().putInteger(SettingManager.DEMO_DIALOG_SHOW_COUNT, showTime, getActivity());
		if(showTime >= 10){
			SettingManager.getInstance().putBoolean(SettingManager.DEMO_DIALOG_SHOW, true, getActivity());
			SettingManager.getInstance().putInteger(SettingManager.DEMO_DIALOG_SHOW_COUNT, 0, getActivity());
		}
		if (SettingManager.getInstance().getBoolean(SettingManager.DEMO_DIALOG_SHOW, true, getActivity())) {
		final PlaybackManager playbackManager = PlaybackManager.getInstance();
		if(alertDialog != null && alertDialog.isShowing()){
			alertDialog.dismiss();
			alertDialog = null;
		}
		alertDialog = UIUtil.prompt(getActivity(), getString(R.string.demo_popup_msg), new Runnable() {
					@Override
					public void run() {
						UIUtil.openExternalBrowser("http://www.vendor.example/free", getActivity());
						SettingManager.getInstance().putBoolean(SettingManager.DEMO_DIALOG_SHOW, false, getActivity());
					}
		}, new Runnable() {
					
					@Override
					public void run() {
						playbackManager.releaseMediaPlayer();
						SettingManager.getInstance().putBoolean(SettingManager.DEMO_DIALOG_SHOW, false, getActivity());
		}
		}, getString(R.string.learn_more), getString(R.string.skip));
		}
	}
	/**
	 * During a download, back asks for confirmation without a follow-up runnable. A yes cancels,
	 * which clears downloadTask, and calls back again, which then leaves normally. During
	 * extraction, back is refused with a toast.
	 */
	@Override
	public void onBackPressed() {
		if(isDownloading()){
			cancelDownloadTask(null);
		}else if(isExtractFiles){
			UIUtil.toast("Extracting album, please wait...", getActivity());
		}else{
			super.onBackPressed();
		}
	}
	/**
	 * On yes, whitens the splash background, cancels the download and runs afterCancelRunable, or
	 * repeats the back press when none was given; no does nothing.
	 */
	public void cancelDownloadTask(final Runnable afterCancelRunable) {
		cancelDiaglog = UIUtil.prompt(this, "Cancel download?", new Runnable() {				
			@Override
			public void run() {
				View wholeView= findViewById(R.id.whole_splash_screen);
				if(wholeView != null){
					 wholeView.setBackgroundColor(Color.WHITE);
				}
				cancelDownload();
				if(afterCancelRunable != null){
					afterCancelRunable.run();
				}else{
					onBackPressed();
				}
			}
		}, new Runnable() {				
			@Override
			public void run() {
				
			}
		}, "Yes", "No");
	}
	/**
	 * Progress text from IInfo callers is shown in the splash description view.
	 */
	@Override
	public void onInfo(String msg) {
		postMessage(msg);
	}
	@Override
	protected boolean supportFuctionBar() {
		return false;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Releases only a held lock, so the two release points, onCancelled and after worker returns,
	 * do not release it twice.
	 */
	public void releaseWifiLock(WifiManager.WifiLock wfLock) {
		if(wfLock != null && wfLock.isHeld()){
			wfLock.release();
		}
	}
	@Override
	protected BaseActivity.DisplayMode getSupportDisplayMode() {
		return BaseActivity.DisplayMode.Both;
	}
	/**
	 * Asks UpdateManager.syncData whether data newer than the album's published stamp exists (null
	 * stamp when there is no album), then downloads, unpacks and reloads. It returns the new
	 * album, or the input model when nothing changed or a step failed.
	 */
	private Album downloadAlbum(
			IStorage storage,
			final User currentAcc,
			String accountId,
			Album model
			){
		String lastUpdate= null;
		if(model!=null && model.getPublished()!= null){
			lastUpdate = model.getPublished();
		}					
		postMessage("Checking data\nApp version " + Constants.CLIENT_VERSION_ID);
		changeToCheckingAbumsView();
		final SimpleResponse res= UpdateManager.syncData(currentAcc, lastUpdate, getActivity());
		if(res!= null){
			boolean isError= false;
			// Example: result 0 with a message, or result 1 with a message but no URL, is shown as
			// a toast and the old model is kept.
			if(res.getMsg()!= null &&("0".equals(res.getResult()) || ("1".equals(res.getResult())&& res.getUrl()== null))){
				isError= true;
			}				
			if(isError){
				runOnUiThread(new Runnable() {									
						@Override
						public void run() {									
							UIUtil.toast(res.getMsg(),getActivity());
						}
				});
			}else{
				boolean hasNewAlbums= false;
				// Result 1 with a non-empty URL means a new album zip is ready to fetch.
				if("1".equals(res.getResult())&&
						res.getUrl()!= null && res.getUrl().length()>0){
					hasNewAlbums= true;
				}
				if(hasNewAlbums ){
						List<NameValuePair> params = Utils.getParams(currentAcc, lastUpdate);
						String des= FileUtil.getWorkingPath(getActivity(), accountId)+File.separator+Constants.ALBUM_ZIP_FILE_NAME;
						cancelDownload();
						// The Wi-Fi lock keeps the radio on during the download; it is released
						// after worker returns, or in onCancelled.
						final WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
						final WifiManager.WifiLock wfLock = wm.createWifiLock("TAPTOTALK_WIFI_LOCK");
						wfLock.acquire();
						// Cancelling from the downloading view ends the activity.
						Runnable cancel= new Runnable() {							
							@Override
							public void run() {
								finish();
							}
						};
						showCancelButton(cancel);
						// DownloadTask writes the zip to des inside the account folder and routes
						// its progress text to this screen's postMessage.
						downloadTask= new DownloadTask(this, res.getUrl(), params, des) {
							@Override
							protected void onCancelled(){
								StartScreen.this.releaseWifiLock(wfLock);
								StartScreen.this.downloadTask = null;
							}
							
							@Override
							protected void postMessage(String string) {
								StartScreen.this.postMessage(string);
							}
						};
						((DownloadTask)downloadTask).worker();
						// The steps below check for the zip after worker has returned.
						onFinishDownload();
						releaseWifiLock(wfLock);
						File zip = new File(des);
						if(zip != null && zip.exists()){
							Log.d("Got zip file at "+ des);
							try{
								String  unzipTo= FileUtil.getWorkingPath(getActivity(), accountId);									
								isExtractFiles= true;
								postMessage("Extracting albums");
								// An unzip failure throws so that the catch deletes the zip. On
								// success the zip is removed and the account's storage is reset
								// and refilled from the new album.
								ZipFile zipFile = new ZipFile(des);
								if(!FileUtil.unzip(zipFile, unzipTo)){
									throw new IOException("Extracting albums failed");
								}
								zip.delete();
								model= PictureManager.parseAlbum(getActivity(),accountId);
								if(model!=null && !storage.isClosed()){
									model.setId(accountId);
									storage.reset(accountId);
									storage.add(model.getPictures(), accountId );
									isExtractFiles= false;
									Log.d("Extract done..." + accountId);
								}
								isExtractFiles= false;
									postMessage("");
							}	catch (Exception e) {
								// Any failure deletes the zip and clears the extraction flag so
								// back works again; model keeps its last assigned value.
								if(zip!= null){
									zip.delete();
								}
								e.printStackTrace();
								isExtractFiles= false;	
							}
					}
				}								
			}
		}
		return model;
	}
}
