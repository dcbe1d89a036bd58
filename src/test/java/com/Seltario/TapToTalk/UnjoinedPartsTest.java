/*
 * Exercises components directly on a host activity rather than through the screen flow:
 * DemoIntroductionView, the paging ListView and its Loader, the demo album copied from the assets,
 * and UpdateManager.downloadAlbum with DownloadTask. screen() supplies the BaseActivity by
 * starting a SplashScreen with StayHere, so the host stays where it is.
 */
package com.Seltario.TapToTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.Seltario.TapToTalk.Interface.Loader;
import com.Seltario.TapToTalk.Manager.PictureManager;
import com.Seltario.TapToTalk.Manager.Storage;
import com.Seltario.TapToTalk.Manager.UpdateManager;
import com.Seltario.TapToTalk.Model.Album;
import com.Seltario.TapToTalk.UI.DemoIntroductionView;
import com.Seltario.TapToTalk.Util.FileUtil;
import com.Seltario.TapToTalk.Util.Utils;
import com.Seltario.TapToTalk.Widget.ListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The parts no screen reaches yet. */
@RunWith(AppRunner.class)
public class UnjoinedPartsTest {
	Context context;

	@Before
	public void setUp() throws Exception {
		Host.fresh();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * StayHere keeps the splash from routing elsewhere, so it stays up as a host for views.
	 */
	BaseActivity screen() {
		return Host.start(SplashScreen.class, new Intent(context, SplashScreen.class).putExtra("StayHere", true));
	}

	@Test
	public void demoIntroductionStartsTheStarterAlbum() {
		DemoIntroductionView view = new DemoIntroductionView(screen());
		// A one-element array gives the lambda a flag it can set.
		final boolean[] started = { false };
		view.setStartClickListener(v -> started[0] = true);
		view.initView();
		assertTrue(((TextView) view.findViewById(R.id.freeAlbums)).getText().toString().contains("free"));
		view.getStartButton().performClick();
		assertTrue(started[0]);
	}

	@Test
	public void listViewPagesThroughItsLoader() throws Exception {
		final List<Integer> asked = new ArrayList<Integer>();
		// Records each start index and fails the first call. After that it serves pages from a
		// 7-item source. The next start of 5 shows the page size is 5: from 0 it returns items 0
		// to 4, from 5 it returns 5 and 6, and from 7 it returns an empty list.
		final Loader<String> loader = (from, count) -> {
			asked.add(from);
			if (asked.size() == 1) {
				throw new IllegalStateException("offline");
			}
			List<String> page = new ArrayList<String>();
			for (int i = from; i < Math.min(from + count, 7); i++) {
				page.add("item " + i);
			}
			return page;
		};
		BaseActivity activity = screen();
		ListView<String> list = new ListView<String>(activity) {
			@Override
			protected Loader<String> getLoader() {
				return loader;
			}

			@Override
			protected int getItemLayoutId() {
				return android.R.layout.simple_list_item_1;
			}

			@Override
			protected void setupItem(int pos, String item, View view) {
				((TextView) view).setText(item);
			}
		};
		activity.setContentView(list);
		list.setItems(new ArrayList<String>());
		// The first call throws; the test waits for it and settles so the failure is handled
		// before reloading.
		Host.until(() -> asked.size() == 1);
		Host.settle(100);
		// Setting items again starts a fresh load from 0.
		list.setItems(new ArrayList<String>());
		Host.until(() -> asked.size() == 4);
		Host.settle(200);
		// The calls were 0 (failed), 0, 5 and 7: after a short page the list still asks once more
		// and stops at the empty page.
		assertEquals(java.util.Arrays.asList(0, 0, 5, 7), asked);
	}

	@Test
	public void demoDataIsCopiedFromTheAssets() {
		// Copies the demo album from the "TapToTalk" asset folder into the demo account's working
		// folder, where parseAlbum can read it.
		FileUtil.prepareDataFromAsset(context, "TapToTalk");
		Album demo = PictureManager.parseAlbum(context, "demo");
		assertEquals("2026-01-01 00:00:00", demo.getPublished());
		assertEquals(1, demo.getPictures().size());
		assertTrue(new File(FileUtil.getWorkingPath(context, "demo"), "TapToTalk/demo.png").exists());
	}

	@Test
	public void downloadAlbumFetchesAndStoresANewerAlbum() throws Exception {
		Host.storeAccount("1234567890", "secret");
		Activity activity = Robolectric.setupActivity(Activity.class);
		final List<String> infos = new ArrayList<String>();
		Storage storage = Host.storage();
		// infos::add collects the progress messages; the first one is the downloading text.
		Album album = UpdateManager.downloadAlbum(storage, activity, infos::add);
		assertEquals("1234567890", album.getId());
		assertEquals(2, storage.getAlbums("1234567890").size());
		OpenHelperManager.releaseHelper();
		assertEquals(activity.getString(R.string.downloading_data_), infos.get(0));
		String des = new File(FileUtil.getWorkingPath(activity, "1234567890"), Constants.ALBUM_ZIP_FILE_NAME).getPath();
		// The downloaded zip is removed once it has been unpacked.
		assertTrue(!new File(des).exists());
		// A task built with a wrong password's parameters: worker runs the download directly, and
		// after it finish returns true with no file left at the destination.
		DownloadTask refused = new DownloadTask(activity, "https://prod.app-backend.example/api/album.zip",
				Utils.getParams(Host.account("1234567890", "nope"), ""), des);
		refused.worker();
		assertTrue(refused.finish() && !new File(des).exists());
	}
}
