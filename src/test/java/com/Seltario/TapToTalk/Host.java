package com.Seltario.TapToTalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.Seltario.TapToTalk.Manager.PlaybackManager;
import com.Seltario.TapToTalk.Manager.Storage;
import com.Seltario.TapToTalk.Model.User;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part in tests: mounted external storage, the main looper run while the app's
 * background tasks finish, and activities started from the intents the app gives.
 */
public class Host {
	/**
	 * A fresh device for each test: the sandbox keeps static state between tests, so the ORMLite
	 * helper of an earlier test is dropped and sound is on again.
	 */
	public static void fresh() throws Exception {
		// Code that checks for mounted external storage finds it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Zeroing the private count and clearing the helper lets getHelper build a new one instead
		// of reusing one a test left unreleased.
		Field count = OpenHelperManager.class.getDeclaredField("instanceCount");
		count.setAccessible(true);
		count.setInt(null, 0);
		OpenHelperManager.setHelper(null);
		// The PlaybackManager singleton outlives a test, so a muted state would carry over.
		PlaybackManager.getInstance().setSoundEnabled(true);
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each round moves the main looper on 20 ms so posted work runs; the sleep lets
			// background threads progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached");
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for a while, for background work whose end shows nothing. */
	public static void settle(long millis) throws Exception {
		// Same rounds as until, but for a fixed time with no condition and no failure.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** The app's storage, as the activities open it; release with OpenHelperManager.releaseHelper. */
	public static Storage storage() {
		return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), Storage.class);
	}

	public static User account(String id, String password) {
		User user = new User();
		user.setTaptotalkId(id);
		user.setTaptotalkPassword(password);
		user.setDownloadAlbum(true);
		user.setMenuOnBottom(true);
		return user;
	}

	public static void storeAccount(String id, String password) {
		// Released at once, so the next getHelper by an activity starts balanced.
		storage().add(account(id, password));
		OpenHelperManager.releaseHelper();
	}

	/** The dialog shown last. */
	public static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs create, start, resume and makes the activity visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits until the activity asks for another one and takes the intent it gave. */
	public static Intent startedBy(Activity from) throws Exception {
		// peek leaves the intent queued while waiting; get then takes it off.
		until(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Starts the activity that the intent names. */
	public static Activity launch(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return start(type, intent);
	}
}
