/*
 * Checks how StartScreen gets an album for the account id it was started with, and where it goes
 * next. The album may be downloaded and unpacked, imported from a newer zip at the manual import
 * path, or taken from a copy already on the device. When none can be loaded, the screen routes to
 * the account view or a splash. A loaded album reaches MainActivity inside a bundle extra, which
 * albumOf unpacks.
 */
package com.Seltario.TapToTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.Seltario.TapToTalk.Manager.Storage;
import com.Seltario.TapToTalk.Model.Album;
import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Util.FileUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Album loading. */
@RunWith(AppRunner.class)
public class StartScreenTest {
	/**
	 * Album xml under stubs/album; dated rewrites its publish date so tests can choose which copy
	 * is newer.
	 */
	static final String ALBUM_XML = "stubs/album/TapToTalk/TapToTalk.xml";
	Context context;

	@Before
	public void setUp() throws Exception {
		Host.fresh();
		context = RuntimeEnvironment.getApplication();
	}

	StartScreen open(String accountId) {
		return Host.start(StartScreen.class,
				new Intent(context, StartScreen.class).putExtra(StartScreen.START_WITH_USER_ID, accountId));
	}

	/**
	 * The album is a serializable inside a bundle extra, and the bundle and the value share one
	 * key.
	 */
	static Album albumOf(Intent main) {
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return (Album) main.getBundleExtra(Constants.KEY_START_WITH_ACCOUNT_ID).getSerializable(Constants.KEY_START_WITH_ACCOUNT_ID);
	}

	/** Puts the stand-in album's xml on the device for an account, with the given published date. */
	static void albumOnDevice(Context context, String accountId, String published) throws Exception {
		File xml = new File(FileUtil.getWorkingPath(context, accountId) + Constants.ALBUM_DETAIL_PATH);
		xml.getParentFile().mkdirs();
		Files.write(xml.toPath(), dated(published));
	}

	/**
	 * Replaces the text of each publisheddate element up to the next '<', so
	 * "<publisheddate>2020-01-01 00:00:00<" becomes "<publisheddate>2030-01-01 00:00:00<". Reading
	 * and writing both use UTF-8.
	 */
	static byte[] dated(String published) throws Exception {
		return new String(Files.readAllBytes(new File(ALBUM_XML).toPath()), "UTF-8")
				.replaceAll("<publisheddate>[^<]*<", "<publisheddate>" + published + "<").getBytes("UTF-8");
	}

	@Test
	public void downloadsUnzipsAndStoresTheAlbumThenOpensIt() throws Exception {
		Host.storeAccount("1234567890", "secret");
		// A valid password downloads the album: it carries the account id and 7 pictures.
		Album album = albumOf(Host.startedBy(open("1234567890")));
		assertEquals("1234567890", album.getId());
		assertEquals(7, album.getPictures().size());
		String folder = FileUtil.getWorkingPath(context, "1234567890");
		assertTrue(new File(folder, "TapToTalk/dog.wav").exists());
		// After unpacking, the zip is deleted and media such as dog.wav stay in the folder.
		assertTrue(!new File(folder, Constants.ALBUM_ZIP_FILE_NAME).exists());
		Storage storage = Host.storage();
		// Two home pictures are stored as albums, and picture 3 has two children.
		assertEquals(2, storage.getAlbums("1234567890").size());
		assertEquals(2, storage.getChildsOf(3, "1234567890").size());
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void importsANewerZipFromTheStorageRootWithoutAsking() throws Exception {
		Host.storeAccount("1234567890", "secret");
		Storage storage = Host.storage();
		User user = storage.getCurrentAccount();
		// With album download turned off, only the zip at the import path can bring in a newer
		// album.
		user.setDownloadAlbum(false);
		storage.update(user);
		OpenHelperManager.releaseHelper();
		// The device copy is dated 2020 and the zip 2030, so the zip is the newer one.
		albumOnDevice(context, "1234567890", "2020-01-01 00:00:00");
		File zip = new File(FileUtil.getManualInportPath(), Constants.ALBUM_ZIP_FILE_NAME);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// A directory entry, then the xml inside it, the same layout as under the working
			// folder.
			out.putNextEntry(new ZipEntry("TapToTalk/"));
			out.putNextEntry(new ZipEntry("TapToTalk/TapToTalk.xml"));
			out.write(dated("2030-01-01 00:00:00"));
		}
		Album album = albumOf(Host.startedBy(open("1234567890")));
		assertEquals("2030-01-01 00:00:00", album.getPublished());
		// The zip's 2030 date won, MainActivity was started directly, and the zip was removed
		// after import.
		assertTrue(!zip.exists());
	}

	@Test
	public void invalidPasswordToastsTheServerMessageAndOpensTheAccount() throws Exception {
		// With a wrong password, the server's message is shown as a toast and the account view
		// opens with VIEW_ACCOUNT_INFO set.
		Host.storeAccount("1234567890", "wrong");
		Intent next = Host.startedBy(open("1234567890"));
		assertEquals("Invalid TapToTalk ID or Password.", ShadowToast.getTextOfLatestToast());
		assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra(UserActivity.VIEW_ACCOUNT_INFO, false));
	}

	@Test
	public void fallsBackToTheLastAlbumOnTheDevice() throws Exception {
		Host.storeAccount("1234567890", "wrong");
		// The album on the device belongs to another id, 4444444444, and it is opened when the
		// account's own album can't be fetched.
		albumOnDevice(context, "4444444444", "2020-01-01 00:00:00");
		Album album = albumOf(Host.startedBy(open("1234567890")));
		assertEquals("4444444444", album.getId());
	}

	@Test
	public void offlineWithoutAlbumGoesToASplashThatStays() throws Exception {
		Host.storeAccount("1234567890", "wrong");
		// A null active network makes the device offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent next = Host.startedBy(open("1234567890"));
		assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
		// Offline with no album, the screen goes to a splash with StayHere, which keeps that
		// splash on its choices.
		assertTrue(next.getBooleanExtra("StayHere", false));
	}

	@Test
	public void cancellingAsksFirst() throws Exception {
		Host.storeAccount("1234567890", "secret");
		StartScreen a = open("1234567890");
		// cancelDownloadTask takes the action to run once the user confirms; here that action is
		// finish.
		a.cancelDownloadTask(a::finish);
		AlertDialog ask = Host.dialog();
		assertEquals("Cancel download?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(a::isFinishing);
	}

	@Test
	@Config(qualifiers = "w200dp-h300dp-mdpi")
	public void tooSmallAScreenIsRefused() throws Exception {
		StartScreen a = open("1234567890");
		AlertDialog prompt = Host.dialog();
		assertEquals(context.getString(R.string.does_not_support_small_screen_msg), shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.until(a::isFinishing);
	}
}
