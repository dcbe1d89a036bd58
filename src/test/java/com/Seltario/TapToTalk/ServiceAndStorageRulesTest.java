/*
 * Pins down the lower-level rules the screens depend on, without opening those screens. It covers
 * the account service's message codes through CloudManager, the album service's answers through
 * UpdateManager, how Storage keeps pictures and accounts, and how FileUtil picks the working
 * folder. setUp resets the host and opens the one Storage the test shares. tearDown releases the
 * ORMLite helper so the use count is balanced after each test.
 */
package com.Seltario.TapToTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.Seltario.TapToTalk.Manager.CloudManager;
import com.Seltario.TapToTalk.Manager.PictureManager;
import com.Seltario.TapToTalk.Manager.Storage;
import com.Seltario.TapToTalk.Manager.UpdateManager;
import com.Seltario.TapToTalk.Model.Picture;
import com.Seltario.TapToTalk.Model.ResponseResult;
import com.Seltario.TapToTalk.Model.SimpleResponse;
import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Setting.SettingManager;
import com.Seltario.TapToTalk.Util.FileUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Rules the screens rest on: the two services' answers and codes, storage and settings. */
@RunWith(AppRunner.class)
public class ServiceAndStorageRulesTest {
	Context context;
	/**
	 * Opened in setUp through Host.storage() and released in tearDown.
	 */
	Storage storage;

	@Before
	public void setUp() throws Exception {
		Host.fresh();
		context = RuntimeEnvironment.getApplication();
		storage = Host.storage();
	}

	@After
	public void tearDown() {
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void accountServiceCodes() {
		User user = new User();
		user.setFirstName("Cy");
		// The &, < and > in the email show that such characters survive the request and the reply,
		// since login with the same text finds the account.
		user.setEmail("c&<d>@example.org");
		ResponseResult first = CloudManager.createUser(user);
		// Code "1" marks a new registration, and it comes with a 10-character id.
		assertEquals("1", first.getMsgCode());
		assertEquals(10, first.getId().length());
		ResponseResult again = CloudManager.createUser(user);
		// Registering the same email again answers "2", and login still returns the first id.
		assertEquals("2", again.getMsgCode());
		assertEquals(first.getId(), CloudManager.login("c&<d>@example.org").getId());
		// An unknown email gives a result whose id is null rather than an exception.
		assertNull(CloudManager.login("unknown-rules@example.org").getId());
		// Resend with an empty new address answers "-301".
		assertEquals("-301", CloudManager.resend("c&<d>@example.org", "").getMsgCode());
	}

	@Test
	public void albumServiceAnswers() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		User designer = Host.account("1234567890", "secret");
		// A wrong password and an unknown id both count as invalid; only the matching pair passes.
		assertTrue(UpdateManager.isInValidPass(Host.account("1234567890", "nope"), activity));
		assertTrue(UpdateManager.isInValidPass(Host.account("0000000000", "secret"), activity));
		assertFalse(UpdateManager.isInValidPass(designer, activity));
		// A last-sync date older than the server's album yields "1" and a download URL on the prod
		// host. A date far in the future also yields "1", but with neither URL nor message.
		SimpleResponse newer = UpdateManager.syncData(designer, "2000-01-01 00:00:00", activity);
		assertEquals("1", newer.getResult());
		assertTrue(newer.getUrl().startsWith("https://prod.app-backend.example/"));
		SimpleResponse current = UpdateManager.syncData(designer, "2999-01-01 00:00:00", activity);
		assertEquals("1", current.getResult());
		assertNull(current.getUrl());
		assertNull(current.getMsg());
		// needUpate is given the storage, so the designer is added first; with that account stored
		// it reports true.
		storage.add(designer);
		assertTrue(UpdateManager.needUpate(storage, activity));
	}

	/**
	 * A non-null children string, a comma-separated list of ids, also marks the picture as a home
	 * picture, which Storage counts as an album.
	 */
	static Picture picture(int id, String caption, String children) {
		Picture p = new Picture();
		p.setId(id);
		p.setCaption(caption);
		p.setChildrens(children);
		p.setHome(children != null);
		return p;
	}

	@Test
	public void picturesAreKeptPerAccountAndUpdatedInPlace() {
		// Account "b" also gets a picture with id 1. Ids are scoped per account, so it does not
		// overwrite picture 1 of "a".
		storage.add(Arrays.asList(picture(1, "Top", "3,2"), picture(2, "Two", null), picture(3, "Three", null)), "a");
		storage.add(Arrays.asList(picture(1, "Other", null)), "b");
		// Adding id 2 again for "a" replaces the caption instead of adding a row, and "a" still
		// has one album.
		storage.add(Arrays.asList(picture(2, "Two again", null)), "a");
		assertEquals(1, storage.getAlbums("a").size());
		assertEquals("Two again", storage.getPicture(2, "a").getCaption());
		// Children come back in the order given in the string, 3 then 2, not sorted by id.
		assertEquals(Arrays.asList(3, 2), Arrays.asList(storage.getChildsOf(1, "a").get(0).getId(), storage.getChildsOf(1, "a").get(1).getId()));
		assertEquals("Other", storage.getPicture(1, "b").getCaption());
		// reset("a") drops only a's pictures; b's picture 1 is untouched.
		storage.reset("a");
		assertNull(storage.getPicture(1, "a"));
		assertEquals("Other", storage.getPicture(1, "b").getCaption());
	}

	@Test
	public void oneAccountAtATimeAndTheDemoDefaults() {
		// With no account stored, the current account is a demo built from shared settings:
		// DISPLAY_MODE 1 becomes display mode 1, and demo menu key 1 means the menu is not at the
		// bottom.
		SettingManager.getInstance().putInteger("DISPLAY_MODE", 1, context);
		SettingManager.getInstance().putInteger("DEMO_POSTION_MENU_KEY", 1, context);
		User demo = storage.getCurrentAccount();
		assertTrue(demo.isDemo());
		assertEquals(1, demo.getDisplayMode());
		assertFalse(demo.isMenuOnBottom());
		// Adding a second account replaces the first: the latest becomes current and the earlier
		// id is no longer found.
		storage.add(Host.account("1111111111", "a"));
		storage.add(Host.account("2222222222", "b"));
		assertEquals("2222222222", storage.getCurrentAccount().getTaptotalkId());
		assertNull(storage.getUserById("1111111111"));
		// reset() removes the account, and the demo becomes current again.
		storage.reset();
		assertTrue(storage.getCurrentAccount().isDemo());
	}

	@Test
	public void workingPathFallsBackToInternalStorageAndStaysThere() {
		// With storage mounted, the default here, the path lies under the external storage
		// directory, and a null context gives the same path.
		String external = FileUtil.getWorkingPath(context, "9");
		assertTrue(external.startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertEquals(external, FileUtil.getWorkingPath(null, "9"));
		// Once external storage is removed, the path becomes ".TapToTalk/<id>" under the files
		// directory. STORAGE_MODE is set to 1 at the same time, so remounting does not switch
		// back.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(new File(context.getFilesDir(), ".TapToTalk/9").getPath(), FileUtil.getWorkingPath(context, "9"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(1, SettingManager.getInstance().getInteger("STORAGE_MODE", 0, context));
		assertEquals(new File(context.getFilesDir(), ".TapToTalk/9").getPath(), FileUtil.getWorkingPath(context, "9"));
		// That folder holds no album xml, so parseAlbum returns null.
		assertNull(PictureManager.parseAlbum(context, "9"));
	}
}
