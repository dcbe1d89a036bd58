/*
 * These are end-to-end tests of MainActivity on the album under stubs/album, copied into account
 * 1234567890's folder before each test. open edits the album XML by plain text replacement, stores
 * the account and starts StartScreen. It then follows the intent StartScreen fires into
 * MainActivity. The helper methods read the visible captions and tap pictures by caption by
 * walking the view tree, and the looper is run between steps so background drawing can finish.
 */
package com.Seltario.TapToTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Seltario.TapToTalk.Manager.PlaybackManager;
import com.Seltario.TapToTalk.Manager.Storage;
import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Setting.SettingManager;
import com.Seltario.TapToTalk.UI.FunctionBar;
import com.Seltario.TapToTalk.UI.ResizeImageView;
import com.Seltario.TapToTalk.Util.FileUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Browsing, the function bar, the menu and the update check. */
@RunWith(AppRunner.class)
public class MainActivityTest {
	/**
	 * This one id names the album folder, the stored user and the extra that StartScreen starts
	 * with.
	 */
	static final String ID = "1234567890";
	Context context;
	String folder;

	@Before
	public void setUp() throws Exception {
		Host.fresh();
		context = RuntimeEnvironment.getApplication();
		folder = FileUtil.getWorkingPath(context, ID);
		new File(folder, "TapToTalk").mkdirs();
		for (File f : new File("stubs/album/TapToTalk").listFiles()) {
			Files.copy(f.toPath(), new File(folder, "TapToTalk/" + f.getName()).toPath());
		}
		// dog.wav gets a 200 ms length in the shadow player, so a tap on Dog counts as playing for
		// a short time and then ends.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(folder + "/TapToTalk/dog.wav"),
				new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	/** The album on the device, changed by the given replacements, opened through StartScreen. */
	ActivityController<MainActivity> open(boolean menuOnBottom, String... replacements) throws Exception {
		File xml = new File(folder + Constants.ALBUM_DETAIL_PATH);
		String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		// Replacements come in pairs, old text then new text. For example, "<startscreen>0"
		// followed by "<startscreen>1" swaps the first for the second everywhere in the XML.
		for (int i = 0; i < replacements.length; i += 2) {
			text = text.replace(replacements[i], replacements[i + 1]);
		}
		Files.write(xml.toPath(), text.getBytes("UTF-8"));
		Storage storage = Host.storage();
		User user = Host.account(ID, "secret");
		user.setDownloadAlbum(false);
		user.setMenuOnBottom(menuOnBottom);
		storage.add(user);
		OpenHelperManager.releaseHelper();
		StartScreen start = Host.start(StartScreen.class, new Intent(context, StartScreen.class).putExtra(StartScreen.START_WITH_USER_ID, ID));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Host.startedBy(start)).setup();
		// MainActivity fills its page from background work, so the looper runs until picturesView
		// exists and shows at least one caption.
		Host.until(() -> main.get().picturesView != null && !captions(main.get()).isEmpty());
		return main;
	}

	/** Visible captions of the page, the top picture first. */
	static List<String> captions(MainActivity a) {
		List<String> out = new ArrayList<String>();
		collect(a.picturesView, out);
		return out;
	}

	static void collect(View v, List<String> out) {
		// Only caption views that are not GONE are counted, and a matched TextView is not searched
		// further. With text turned off, the result is an empty list.
		if (v instanceof TextView && v.getVisibility() != View.GONE && (v.getId() == R.id.captionBottom || v.getId() == R.id.captionTop)) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	static boolean tap(View v, String caption) {
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			TextView c = g.findViewById(R.id.captionBottom);
			// The match is the group that is the caption's grandparent, with wholeContainer
			// skipped. This way the click reaches the clickableView of that one picture and not an
			// outer container that also holds the caption.
			if (g.getId() != R.id.wholeContainer && c != null && c.getParent().getParent() == g
					&& caption.equals(c.getText().toString())) {
				return g.findViewById(R.id.clickableView).performClick();
			}
			for (int i = 0; i < g.getChildCount(); i++) {
				if (tap(g.getChildAt(i), caption)) {
					return true;
				}
			}
		}
		return false;
	}

	static void tapAndWait(MainActivity a, String caption) throws Exception {
		// This waits until no sound plays before tapping, then runs the looper for 100 ms so the
		// page can redraw.
		Host.until(() -> !PlaybackManager.getInstance().isPlaying());
		assertTrue("no picture " + caption, tap(a.picturesView, caption));
		Host.settle(100);
	}

	static List<String> list(String... captions) {
		return java.util.Arrays.asList(captions);
	}

	@Test
	public void browsesTheAlbumAndPlaysAPicturesSound() throws Exception {
		MainActivity a = open(true).get();
		// The home page shows two albums. Tapping Animals opens it and stores its id, 1, as the
		// current top album.
		assertEquals(list("Animals", "Food"), captions(a));
		tapAndWait(a, "Animals");
		assertEquals(list("Animals", "Dog", "Cat"), captions(a));
		assertEquals(1, SettingManager.getInstance().getInteger(Constants.CURRENT_TOP_ALBUM_ID, -1, context));
		// Dog is tapped without waiting, so isPlaying is checked while its 200 ms sound is still
		// running.
		tap(a.picturesView, "Dog");
		assertTrue(PlaybackManager.getInstance().isPlaying());
		Host.settle(100);
		assertEquals(list("A dog", "Puppy", "Bone"), captions(a));
		tapAndWait(a, "Puppy");
		assertEquals(list("A puppy", "Puppy", "Bone"), captions(a));
		ResizeImageView image = a.picturesView.findViewById(R.id.picture);
		Drawable before = image.getDrawable();
		// Calling setPicture with stored picture 1 must replace the drawable with a new, non-null
		// one.
		image.setPicture(Host.storage().getPicture(1, ID));
		OpenHelperManager.releaseHelper();
		assertTrue(image.getDrawable() != null && image.getDrawable() != before);
		// After these taps, the saved current top picture id is 6.
		assertEquals(6, SettingManager.getInstance().getInteger(Constants.CURRENT_TOP_PICTURE_ID, -1, context));
	}

	@Test
	public void albumOptionsApply() throws Exception {
		SettingManager.getInstance().putInteger(Constants.CURRENT_TOP_ALBUM_ID, 2, context);
		// The replacements change the start screen, the caption position, the text toggle and the
		// mute button. With a stored top album of 2, the page opens on Food with its caption on
		// top.
		ActivityController<MainActivity> main = open(true, "<startscreen>0", "<startscreen>1", ">bottom<", ">top<",
				"<texttoggle>1", "<texttoggle>0", "<mutebutton>1", "<mutebutton>0");
		MainActivity a = main.get();
		assertEquals(list("Food", "Apple"), captions(a));
		assertEquals(View.VISIBLE, a.picturesView.findViewById(R.id.captionTop).getVisibility());
		FunctionBar bar = a.getFunctionBar();
		bar.findViewById(R.id.textButton).performClick();
		assertEquals(list("Food", "Apple"), captions(a));
		// In this album the mute button leaves sound on. After a switch to landscape, both the
		// text and mute buttons are disabled.
		bar.findViewById(R.id.muteButton).performClick();
		assertTrue(PlaybackManager.getInstance().isSoundEnabled());
		RuntimeEnvironment.setQualifiers("+land");
		main.configurationChange();
		Host.settle(200);
		assertFalse(bar.findViewById(R.id.textButton).isEnabled());
		assertFalse(bar.findViewById(R.id.muteButton).isEnabled());
	}

	@Test
	public void functionBarNavigatesAndToggles() throws Exception {
		MainActivity a = open(false).get();
		FunctionBar bar = a.getFunctionBar();
		// With the menu not on the bottom, the function bar is the parent's first child; the menu
		// test sees index 1 when the menu is on the bottom.
		assertEquals(0, a.getParentView().indexOfChild(bar));
		tapAndWait(a, "Animals");
		tapAndWait(a, "Dog");
		Host.until(() -> !PlaybackManager.getInstance().isPlaying());
		// Back returns from Dog's page to the Animals page, and home also lands on the Animals
		// page.
		bar.findViewById(R.id.backButton).performClick();
		assertEquals(list("Animals", "Dog", "Cat"), captions(a));
		tapAndWait(a, "Dog");
		bar.findViewById(R.id.homeButton).performClick();
		assertEquals(list("Animals", "Dog", "Cat"), captions(a));

		TextView text = bar.findViewById(R.id.textButton);
		text.performClick();
		// Turning text off changes the button label and hides every caption; a second click brings
		// the captions back.
		assertEquals(context.getString(R.string.not_text), text.getText().toString());
		assertEquals(list(), captions(a));
		text.performClick();
		assertEquals(list("Animals", "Dog", "Cat"), captions(a));

		TextView speaker = bar.findViewById(R.id.muteButton);
		speaker.performClick();
		assertFalse(PlaybackManager.getInstance().isSoundEnabled());
		assertEquals(context.getString(R.string.mute), speaker.getText().toString());
		// While muted, a tap on Dog starts no sound.
		tapAndWait(a, "Dog");
		assertFalse(PlaybackManager.getInstance().isPlaying());
		speaker.performClick();
		assertTrue(PlaybackManager.getInstance().isSoundEnabled());

		// The album button returns to the home list of albums.
		bar.findViewById(R.id.albumButton).performClick();
		assertEquals(list("Animals", "Food"), captions(a));
	}

	@Test
	public void menuOpensTheSettingScreens() throws Exception {
		MainActivity a = open(true).get();
		assertEquals(1, a.getParentView().indexOfChild(a.getFunctionBar()));
		// Each menu item starts an activity. Account info carries the VIEW_ACCOUNT_INFO flag, and
		// memory and display settings differ by the MODE extra, 2 and 3.
		shadowOf(a).clickMenuItem(R.id.accountSetting);
		Intent account = shadowOf(a).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), account.getComponent().getClassName());
		assertTrue(account.getBooleanExtra(UserActivity.VIEW_ACCOUNT_INFO, false));

		shadowOf(a).clickMenuItem(R.id.memorySetting);
		Intent memory = shadowOf(a).getNextStartedActivity();
		assertEquals(2, memory.getIntExtra("MODE", 0));

		shadowOf(a).clickMenuItem(R.id.displaySetting);
		Intent display = shadowOf(a).getNextStartedActivity();
		assertEquals(3, display.getIntExtra("MODE", 0));
		// The menu flag is changed in storage before the display result arrives, so the redraw
		// moves the function bar to index 0.
		Storage storage = Host.storage();
		User user = storage.getCurrentAccount();
		user.setMenuOnBottom(false);
		storage.update(user);
		OpenHelperManager.releaseHelper();
		shadowOf(a).receiveResult(display, Activity.RESULT_OK, null);
		Host.until(() -> !captions(a).isEmpty());
		assertEquals(0, a.getParentView().indexOfChild(a.getFunctionBar()));

		// A result from the account screen starts SplashScreen and finishes this activity.
		shadowOf(a).receiveResult(account, Activity.RESULT_OK, null);
		assertEquals(SplashScreen.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void aNewerAlbumOnTheServerRestartsAtTheSplash() throws Exception {
		// The local album's date is pushed back to 2020-01-01 so that an album on the server
		// counts as newer.
		ActivityController<MainActivity> main = open(true, "<publisheddate>2026-12-01", "<publisheddate>2020-01-01");
		Host.settle(300);
		// Nothing is started while the activity simply runs; only after a pause and resume does it
		// ask for SplashScreen.
		assertEquals(null, shadowOf(main.get()).getNextStartedActivity());
		main.pause().resume();
		assertEquals(SplashScreen.class.getName(), Host.startedBy(main.get()).getComponent().getClassName());
	}
}
