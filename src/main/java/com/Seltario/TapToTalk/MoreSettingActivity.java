/*
 * Settings screen that shows either display options (orientation and menu position) or
 * album-storage options (moving and clearing data), depending on the MODE extra. Each item opens a
 * dialog whose listener keeps the pending choice in a field. OK writes that choice to
 * SettingManager for a demo account, or otherwise to the current User through the ORMLite-backed
 * storage, then refreshes the item's summary. Moving or clearing data runs in an Invoker task and
 * then closes the screen with RESULT_OK. A saved display change sets adjustView, so going back
 * also reports RESULT_OK. The storage helper is obtained lazily and released in onDestroy.
 */
package com.Seltario.TapToTalk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.Seltario.TapToTalk.Interface.IStorage;
import com.Seltario.TapToTalk.Manager.Storage;
import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Setting.SettingManager;
import com.Seltario.TapToTalk.Util.FileUtil;
import com.Seltario.TapToTalk.Util.Invoker;
import com.Seltario.TapToTalk.Util.Task;
import com.Seltario.TapToTalk.Util.UIUtil;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;

public class MoreSettingActivity extends SherlockPreferenceActivity {

	private Preference displayPreference;
	private Preference positonOfMenuPreference;
	private Preference storagePreference;
	private Preference clearPreference;
	/**
	 * Request codes passed to finishActivity when this screen closes with RESULT_OK.
	 */
	public static final int REQUEST_MEMORY = 1002;
	public static final int REQUEST_DISPLAY = 1003;
	/**
	 * Menu position values equal the item indexes in the position dialog, so a tapped index is
	 * stored unchanged.
	 */
	public static final int MENU_BOTTOM_SCREEN = 0;
	public static final int MENU_TOP_SCREEN = 1;
	
	/**
	 * Copied from the MODE extra; stays 0 when the intent has no extras.
	 */
	int currentMode;
	/**
	 * Pending dialog choices. Each is set when its dialog opens and updated on every tap, and
	 * stays -1 until then.
	 */
	private int memorySelected = -1;
	private int currentPositionOfMenu = -1;
	private int currentDisplayTmp = -1;
	/**
	 * Set once a display or menu change is saved, so onBackPressed returns RESULT_OK instead of
	 * running the default back behaviour.
	 */
	boolean adjustView = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar bar = getSherlock().getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayUseLogoEnabled(true);
		
		Bundle b = getIntent().getExtras();
		if (b != null) {
			this.currentMode = b.getInt("MODE");
		}
		addPreferencesFromResource(R.xml.memory);

		// Items are fetched by position before any is removed, so R.xml.memory must list display,
		// menu position, storage and clear in that order.
		displayPreference = getPreferenceScreen().getPreference(0);
		positonOfMenuPreference = getPreferenceScreen().getPreference(1);
		storagePreference = getPreferenceScreen().getPreference(2);
		clearPreference = getPreferenceScreen().getPreference(3);

		// Mode 3 keeps only the display and menu items, and any other mode keeps only storage and
		// clear; each branch refreshes only the summaries of the items it keeps.
		if (currentMode == 3) {
			getPreferenceScreen().removePreference(storagePreference);
			getPreferenceScreen().removePreference(clearPreference);
			updateDisplaySummary();
		} else {
			getPreferenceScreen().removePreference(displayPreference);
			getPreferenceScreen().removePreference(positonOfMenuPreference);
			updateStorageSummary();
		}

	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result;
		// The action bar's home/up button behaves like back, so a saved display change still
		// returns RESULT_OK.
		if (android.R.id.home == item.getItemId()) {
			onBackPressed();
			result = true;
		} else {
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Clicks are dispatched by preference key; returning true marks every click as handled,
		// even one with an unknown key.
		String key = preference.getKey();
		if ("ClearData".equals(key)) {
			clearAllData();
		} else if ("AlbumStorage".equals(key)) {
			moveData();
		} else if ("DisplayMode".equals(key)) {
			showDisplayDialog();
		} else if("PositionOfMenu".equals(key)){
			showPositionMenuOption();
		}
		return true;
	}

	private void showDisplayDialog() {

		// Demo accounts keep the mode in SettingManager, defaulting to 2 (both); other accounts
		// keep it on the User record. The same choice is made on OK and in updateDisplaySummary.
		User cur = this.getStorage().getCurrentAccount();
		final int displayMode = cur.isDemo() ? SettingManager.getInstance().getInteger(
				SettingManager.DISPLAY_MODE, 2,
				getCurrentActivity()) : cur.getDisplayMode();
		this.currentDisplayTmp = displayMode;

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getCurrentActivity());
		builder.setTitle(R.string.choose_display_mode);
		// Item indexes 0, 1 and 2 match the stored mode values for portrait, landscape and both.
		builder.setSingleChoiceItems(new CharSequence[] { "Portrait",
				"Landscape", "Both" }, currentDisplayTmp,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int item) {
						currentDisplayTmp = item;
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		// OK compares with the value shown when the dialog opened, so it skips saving when the
		// selection did not change.
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if (currentDisplayTmp != displayMode) {
							// The storage field is already set here because getStorage ran when
							// the dialog opened.
							User cur = storage.getCurrentAccount();
							if (cur.isDemo()) {
								SettingManager.getInstance().putInteger(
										SettingManager.DISPLAY_MODE,
										currentDisplayTmp,
										MoreSettingActivity.this);
							} else {
								cur.setDisplayMode(currentDisplayTmp);
								getStorage().update(cur);
							}
							updateDisplaySummary();
							adjustView = true;
						}
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();

	}
	/**
	 * Demo accounts store the position in SettingManager, defaulting to MENU_BOTTOM_SCREEN; other
	 * accounts read the User's own flag.
	 */
	private boolean isMenuOnBottomScreen(){
		User current = getStorage().getCurrentAccount();
		boolean isBottom;
		if (current.isDemo()) {
			int result = SettingManager.getInstance().getInteger(
					SettingManager.DEMO_POSITION_MENU_KEY,
					MENU_BOTTOM_SCREEN, this);
			isBottom = result == MENU_BOTTOM_SCREEN;
		} else {
			isBottom = current.isMenuOnBottom();
		}
		return isBottom;
	}
	private void showPositionMenuOption() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getCurrentActivity());
		if (isMenuOnBottomScreen()) {
			currentPositionOfMenu = MENU_BOTTOM_SCREEN;
		} else {
			currentPositionOfMenu = MENU_TOP_SCREEN;
		}
		builder.setTitle(R.string.choose_position_of_menu);
		builder.setSingleChoiceItems(new CharSequence[] { "Bottom of screen",
				"Top of screen" }, currentPositionOfMenu,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int item) {
						currentPositionOfMenu = item;
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// Unlike the display dialog, OK here always saves and sets adjustView, even when the
		// position did not change.
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						IStorage accountStorage = getStorage();
						User current = accountStorage.getCurrentAccount();
						if (current.isDemo()) {
							SettingManager.getInstance().putInteger(
									SettingManager.DEMO_POSITION_MENU_KEY,
									currentPositionOfMenu,
									MoreSettingActivity.this);
						} else {
							if (currentPositionOfMenu == MENU_BOTTOM_SCREEN) {
								current.setMenuOnBottom(true);
							} else {
								current.setMenuOnBottom(false);
							}
							accountStorage.update(current);
						}
						adjustView = true;
						// updateDisplaySummary refreshes both the display and the menu summaries,
						// so it also covers this change.
						updateDisplaySummary();
					}
				});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	private void moveData() {

		// A move needs both locations. If either path is null the click does nothing, and
		// updateStorageSummary disables the item in that case.
		boolean hasExternal = FileUtil.getExternalAbsolutePath(FileUtil
				.getMorePath(getCurrentActivity())) != null;
		boolean hasInternal = FileUtil.getInternalAbsolutePath(this) != null;

		if (!hasExternal || !hasInternal) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getCurrentActivity());

		// A stored mode of 0 means external and anything else means internal; the dialog lists
		// external at index 0 and internal at index 1.
		final int currentMemory = SettingManager.getInstance().getInteger(
				SettingManager.STORAGE_MODE, 0, getCurrentActivity());

		memorySelected = currentMemory;

		builder.setTitle(R.string.choose_album_storage);

		builder.setSingleChoiceItems(new CharSequence[] {
				getString(R.string.external), getString(R.string.internal) },
				currentMemory, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int item) {
						memorySelected = item;
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Choosing the current location again skips the copy.
						if (memorySelected != currentMemory) {
							Invoker.invoke(new Task<Void, Void>() {
								@Override
								public Void operate(Void... params) {
									File dst;
									File src;
									// 0 = external storage, otherwise internal
									if (currentMemory == 0) {
										src = new File(
												FileUtil.getExternalAbsolutePath(FileUtil
														.getMorePath(getCurrentActivity())));
										dst = new File(
												FileUtil.getInternalAbsolutePath(getCurrentActivity()));
									} else {
										dst = new File(
												FileUtil.getExternalAbsolutePath(FileUtil
														.getMorePath(getCurrentActivity())));
										src = new File(
												FileUtil.getInternalAbsolutePath(getCurrentActivity()));
									}

									// The destination is deleted first so it ends up holding just
									// the copied source tree; the source itself is left in place.
									if (dst.exists()) {
										FileUtil.deleteDirectory(dst);
									}

									FileUtil.copyDirectory(src, dst);
									return null;
								}

								@Override
								public void updateUI(Void output) {
									// The new mode is saved only after the copy finishes, and then
									// the screen closes with RESULT_OK.
									SettingManager.getInstance().putInteger(
											SettingManager.STORAGE_MODE,
											memorySelected,
											getCurrentActivity());
									setResult(RESULT_OK);
									finishActivity(REQUEST_MEMORY);
									finish();
								}
							}, getCurrentActivity(), (Void) null);
						}
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	private void clearAllData() {
		// The confirm Runnable starts the wipe; the cancel Runnable is empty, so cancelling leaves
		// everything as it is.
		UIUtil.prompt(this, getString(R.string.do_you_want_to_clear_all_data_),
				new Runnable() {
					@Override
					public void run() {

						Invoker.invoke(new Task<Void, Void>() {
							@Override
							public Void operate(Void... params) {
								// Both the external and internal album folders are removed, then
								// settings and the database are reset, all off the UI thread
								// before the screen closes. A storage that is unavailable has no
								// path and nothing to remove.
								String external = FileUtil.getExternalAbsolutePath(FileUtil
										.getMorePath(getCurrentActivity()));
								String internal = FileUtil.getInternalAbsolutePath(getCurrentActivity());
								File externalDir = external == null ? null : new File(external);
								File internalDir = internal == null ? null : new File(internal);
								FileUtil.deleteDirectory(externalDir);
								FileUtil.deleteDirectory(internalDir);
								SettingManager.getInstance().reset(
										getCurrentActivity());

								getStorage().reset();
								return null;
							}

							@Override
							public void updateUI(Void output) {
								setResult(RESULT_OK);
								finishActivity(REQUEST_MEMORY);
								finish();
							}
						}, getCurrentActivity(), (Void) null);
					}
				}, new Runnable() {
					@Override
					public void run() {
					}
				}, getString(R.string.confirm), getString(R.string.cancel));
	}

	public Context getCurrentActivity() {
		return this;
	}

	protected IStorage storage;

	/**
	 * Obtains the ORMLite helper on first use and caches it. onDestroy releases it only when it
	 * was obtained, keeping getHelper and releaseHelper calls paired.
	 */
	public IStorage getStorage() {
		if (storage == null) {
			storage = OpenHelperManager.getHelper(getCurrentActivity(),
					Storage.class);
		}
		return storage;
	}

	@Override
	protected void onDestroy() {
		if (storage != null) {
			OpenHelperManager.releaseHelper();
			storage = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (adjustView) {
			setResult(RESULT_OK);
			finishActivity(REQUEST_DISPLAY);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Sets both the display-mode and menu-position summaries. Mode 0 shows portrait, 1 shows
	 * landscape, and any other value, including the demo default 2, shows both.
	 */
	private void updateDisplaySummary() {

		User cur = getStorage().getCurrentAccount();
		int displayMode = cur.isDemo() ? SettingManager.getInstance().getInteger(
				SettingManager.DISPLAY_MODE, 2, this)
				: cur.getDisplayMode();

		String disSummary;
		if (displayMode == 0) {
			disSummary = getString(R.string.portrait);
		} else if (displayMode == 1) {
			disSummary = getString(R.string.landscape);
		} else {
			disSummary = getString(R.string.both);
		}
		displayPreference.setSummary(disSummary);

		String menuSum;
		if (isMenuOnBottomScreen()) {
			menuSum = getString(R.string.bottom_of_screen);
		} else {
			menuSum = getString(R.string.top_of_screen);
		}
		positonOfMenuPreference.setSummary(menuSum);
	}

	/**
	 * Enables the storage item only when both internal and external paths exist, and appends the
	 * current location to its summary, with 0 shown as external and anything else as internal.
	 */
	@SuppressWarnings("deprecation")
	private void updateStorageSummary() {
		boolean hasExternal = FileUtil.getExternalAbsolutePath(FileUtil
				.getMorePath(getCurrentActivity())) != null;
		boolean hasInternal = FileUtil.getInternalAbsolutePath(this) != null;

		storagePreference.setEnabled(hasInternal && hasExternal);
		Log.d("Has internal: " + hasInternal
				+ ", has external: " + hasExternal);
		int currentMemory = SettingManager.getInstance().getInteger(
				SettingManager.STORAGE_MODE, 0, this);

		String des = getString(R.string.chooseStorageSummary);
		if (currentMemory == 0) {
			des += " Current: External.";
		} else {
			des += " Current: Internal.";
		}
		storagePreference.setSummary(des);
	}
}
