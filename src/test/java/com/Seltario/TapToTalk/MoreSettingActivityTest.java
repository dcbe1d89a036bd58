/*
 * Drives MoreSettingActivity in two modes: 3 shows the display settings and 2 the storage
 * settings, each with two preferences. Each test opens the screen, taps a preference by key,
 * answers the dialog that follows and checks where the choice landed. A choice can land in the
 * shared settings for the demo account, in the stored account's record, or in files and settings
 * for storage actions. Host.fresh in setUp resets the host before every test, so settings,
 * database rows and files do not carry over between tests.
 */
package com.Seltario.TapToTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Setting.SettingManager;
import com.Seltario.TapToTalk.Util.FileUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Display and storage settings. */
@RunWith(AppRunner.class)
public class MoreSettingActivityTest {
	Context context;

	@Before
	public void setUp() throws Exception {
		Host.fresh();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * The MODE extra picks which group of preferences the screen builds; these tests use 3 for
	 * display and 2 for storage.
	 */
	MoreSettingActivity open(int mode) {
		return Host.start(MoreSettingActivity.class, new Intent(context, MoreSettingActivity.class).putExtra("MODE", mode));
	}

	/**
	 * Routes the preference through onPreferenceTreeClick with the screen as its parent, the same
	 * entry point a tap uses. It returns the preference so its summary can be checked after the
	 * dialog closes.
	 */
	static Preference click(MoreSettingActivity a, String key) {
		PreferenceScreen screen = a.getPreferenceScreen();
		Preference p = screen.findPreference(key);
		a.onPreferenceTreeClick(screen, p);
		return p;
	}

	/**
	 * An item below 0 skips the list click, which suits plain confirm dialogs. The 100 ms settle
	 * lets the button's listener and the summary update run before the caller asserts.
	 */
	static void choose(int item, int button) throws Exception {
		AlertDialog dialog = Host.dialog();
		if (item >= 0) {
			shadowOf(dialog).clickOnItem(item);
		}
		dialog.getButton(button).performClick();
		Host.settle(100);
	}

	@Test
	public void displaySettingsOfTheDemoAccountGoToSettings() throws Exception {
		MoreSettingActivity a = open(3);
		assertEquals(2, a.getPreferenceScreen().getPreferenceCount());
		// Before any choice is made, the summary reads the "both" string.
		Preference display = click(a, "DisplayMode");
		assertEquals(context.getString(R.string.both), display.getSummary());
		choose(0, AlertDialog.BUTTON_POSITIVE);
		// With no account stored, item 0 is written to the shared DISPLAY_MODE as 0 and the
		// summary switches to portrait.
		assertEquals(0, SettingManager.getInstance().getInteger("DISPLAY_MODE", 2, context));
		assertEquals(context.getString(R.string.portrait), display.getSummary());
		Preference menu = click(a, "PositionOfMenu");
		choose(1, AlertDialog.BUTTON_POSITIVE);
		// Menu item 1 is stored as 1 under the demo key and reads as top of screen.
		assertEquals(1, SettingManager.getInstance().getInteger("DEMO_POSTION_MENU_KEY", 0, context));
		assertEquals(context.getString(R.string.top_of_screen), menu.getSummary());
		// Leaving with back sets RESULT_OK as the activity's result.
		a.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void displaySettingsOfAnAccountGoToTheAccount() throws Exception {
		// Once an account is stored, the same two choices go to that account's record instead of
		// the shared settings.
		Host.storeAccount("1234567890", "secret");
		MoreSettingActivity a = open(3);
		click(a, "DisplayMode");
		choose(1, AlertDialog.BUTTON_POSITIVE);
		click(a, "PositionOfMenu");
		choose(1, AlertDialog.BUTTON_POSITIVE);
		User user = Host.storage().getCurrentAccount();
		// Balances the ORMLite helper taken when the storage was opened, since OpenHelperManager
		// counts uses.
		OpenHelperManager.releaseHelper();
		assertEquals(1, user.getDisplayMode());
		assertFalse(user.isMenuOnBottom());
		// DISPLAY_MODE still reads as its default 2, so display item 1 went only to the account
		// and left the shared setting untouched.
		assertEquals(2, SettingManager.getInstance().getInteger("DISPLAY_MODE", 2, context));
	}

	@Test
	public void albumsMoveToInternalStorage() throws Exception {
		// Puts an album xml in the account's working folder, which is still on external storage,
		// as the summary check below confirms.
		File album = new File(FileUtil.getWorkingPath(context, "1234567890"), "TapToTalk/TapToTalk.xml");
		album.getParentFile().mkdirs();
		album.createNewFile();
		MoreSettingActivity a = open(2);
		assertEquals(2, a.getPreferenceScreen().getPreferenceCount());
		assertTrue(a.getPreferenceScreen().findPreference("AlbumStorage").getSummary().toString().endsWith("Current: External."));
		click(a, "AlbumStorage");
		// Item 1 selects internal storage. The move runs after the click and the screen finishes
		// when it is done, hence the wait on isFinishing.
		choose(1, AlertDialog.BUTTON_POSITIVE);
		Host.until(a::isFinishing);
		assertEquals(1, SettingManager.getInstance().getInteger("STORAGE_MODE", 0, context));
		assertTrue(new File(FileUtil.getWorkingPath(context, "1234567890"), "TapToTalk/TapToTalk.xml").exists());
		// The working path now lies under the app's files directory, and the xml was carried along
		// with it.
		assertTrue(FileUtil.getWorkingPath(context, "1234567890").startsWith(context.getFilesDir().getPath()));
	}

	/** Makes the account's album folder, clears all data from the storage screen and gives the folder. */
	File clearData() throws Exception {
		// The folder is created before the screen opens so there is something for the clear to
		// delete.
		File album = new File(FileUtil.getWorkingPath(context, "1234567890"));
		album.mkdirs();
		MoreSettingActivity a = open(2);
		click(a, "ClearData");
		// The clear confirmation has no list, so -1 only presses the button.
		choose(-1, AlertDialog.BUTTON_POSITIVE);
		Host.until(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return album;
	}

	@Test
	public void clearDataRemovesFoldersSettingsAndDatabase() throws Exception {
		Host.storeAccount("1234567890", "secret");
		SettingManager.getInstance().putString("email", "a@example.org", context);
		assertFalse(clearData().exists());
		// The saved email is removed along with the folders.
		assertEquals(null, SettingManager.getInstance().getString("email", null, context));
		User user = Host.storage().getCurrentAccount();
		OpenHelperManager.releaseHelper();
		// The current account reads as the demo again, so the stored account was deleted from the
		// database.
		assertTrue(user.isDemo());
	}

	@Test
	public void clearDataWorksWithoutExternalStorage() throws Exception {
		// With external storage reported removed, the working path resolves to internal storage,
		// and clearing still deletes the folder and ends with RESULT_OK.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(clearData().exists());
	}
}
