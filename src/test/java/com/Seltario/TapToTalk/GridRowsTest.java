/*
 * These tests build pictures straight into Storage under account "g" and start SplashScreen with
 * the StayHere extra. They then set an orientation, draw a PicturesView and count the clickable
 * views it holds. A detail page yields its top picture plus each child; an album page yields one
 * view per album.
 */
package com.Seltario.TapToTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.Seltario.TapToTalk.Manager.Storage;
import com.Seltario.TapToTalk.Model.Picture;
import com.Seltario.TapToTalk.UI.PicturesView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The grid rules of PicturesView: every child of a detail page and every album is drawn. */
@RunWith(AppRunner.class)
public class GridRowsTest {
	Context context;

	@Before
	public void setUp() throws Exception {
		Host.fresh();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * This walks the whole view tree and keeps each view whose id is clickableView, one per drawn
	 * picture.
	 */
	static void collect(View v, List<View> out) {
		if (v.getId() == R.id.clickableView) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Draws a picture with the given number of children, or that many albums, and gives the items. */
	List<View> items(int items, boolean portrait, boolean albums) throws Exception {
		List<Picture> pics = new ArrayList<Picture>();
		// The builder starts with "100" so the loop can append ",1", ",2" and so on. substring(4)
		// then drops "100,", leaving "1,2,3" for three items.
		StringBuilder children = new StringBuilder("100");
		for (int i = 1; i <= items; i++) {
			pics.add(ServiceAndStorageRulesTest.picture(i, "p" + i, null));
			children.append(",").append(i);
		}
		Picture top = ServiceAndStorageRulesTest.picture(100, "top", children.substring(4));
		pics.add(top);
		for (Picture p : pics) {
			// In album mode every picture except the top one is a home album; in detail mode none
			// is.
			p.setHome(albums && p != top);
		}
		Storage storage = Host.storage();
		storage.reset("g");
		storage.add(pics, "g");
		// The helper is released before the activity starts, as Host.storage asks, so the activity
		// opens the storage on its own.
		OpenHelperManager.releaseHelper();
		RuntimeEnvironment.setQualifiers(portrait ? "+port" : "+land");
		SplashScreen screen = Host.start(SplashScreen.class, new Intent(context, SplashScreen.class).putExtra("StayHere", true));
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.orientation = portrait ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		// The orientation is set both as a resource qualifier and by calling
		// onConfigurationChanged on the running screen.
		screen.onConfigurationChanged(config);
		PicturesView view = new PicturesView(screen);
		screen.setContentView(view);
		Host.settle(100);
		top.setAccountId("g");
		if (albums) {
			view.drawAlbum("g");
		} else {
			view.drawDetail(top);
		}
		List<View> out = new ArrayList<View>();
		collect(view, out);
		return out;
	}

	int drawn(int items, boolean portrait, boolean albums) throws Exception {
		return items(items, portrait, albums).size();
	}

	@Test
	public void everyChildOfABigDetailPageIsDrawn() throws Exception {
		// The counts include the top picture. 13 children give 14 views in both orientations, 20
		// give 21 in portrait, and 18 give 19 in landscape.
		assertEquals(14, drawn(13, true, false));
		assertEquals(14, drawn(13, false, false));
		assertEquals(21, drawn(20, true, false));
		assertEquals(19, drawn(18, false, false));
	}

	@Test
	public void everyChildOfASmallDetailPageIsDrawn() throws Exception {
		for (int n = 1; n <= 12; n++) {
			assertEquals(n + 1, drawn(n, true, false));
			assertEquals(n + 1, drawn(n, false, false));
		}
	}

	@Test
	public void everyAlbumIsDrawn() throws Exception {
		for (int n : new int[] { 1, 5, 12, 13, 17 }) {
			// Album pages draw no top picture, so n albums give exactly n views.
			assertEquals(n, drawn(n, true, true));
			assertEquals(n, drawn(n, false, true));
		}
	}

	/** Once the images have their size, each album of the list still has its own place on the screen. */
	@Test
	public void everyAlbumOfTheListIsOnTheScreen() throws Exception {
		for (int n : new int[] { 2, 4 }) {
			for (boolean portrait : new boolean[] { true, false }) {
				List<View> albums = items(n, portrait, true);
				// This waits for the images to load and size before requiring that each album has
				// a non-empty visible rectangle.
				Host.settle(200);
				for (View album : albums) {
					Rect r = new Rect();
					assertTrue(n + " albums, portrait " + portrait, album.getGlobalVisibleRect(r) && !r.isEmpty());
				}
			}
		}
	}
}
