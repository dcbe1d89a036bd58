/*
 * Walks through the app's screens one after another. After each screen settles, it follows the
 * activity that screen asked for; when a screen started for a result finishes, it hands the result
 * back and returns to the screen that asked. A screen counts as settled once it is finishing, has
 * asked for another activity, or has been quiet for 3 seconds. The walk stops after 20 steps or
 * when nothing moves on.
 */
package com.Seltario.TapToTalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start, not a test: `stubs/with-stubs.sh mvn -B test -Dtest=Start`. Robolectric hosts the
 * app: the launcher activity starts with the launcher intent, each activity the app asks for is
 * started in turn, results go back to the activity that asked, and each screen is printed. A PNG of
 * the last screen goes to target/start.png.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Host.fresh();
		// Every media source reports a duration of 1000 ms and no preparation delay, so audio can
		// play to its end in the host.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Maps each activity started with a request code of 0 or more to the activity that started
		// it, so its result can be returned when it finishes.
		Map<Activity, Activity> askedBy = new HashMap<Activity, Activity>();
		Activity current = Host.launch(intent);
		// The cap of 20 ends the run even if screens keep starting one another.
		for (int screens = 0; screens < 20; screens++) {
			Activity shown = current;
			// Peek, rather than get, leaves the intent in place for
			// getNextStartedActivityForResult below.
			Host.until(() -> shown.isFinishing() || shadowOf(shown).peekNextStartedActivity() != null
					|| quietFor(shown, 3000));
			print(current);
			// Plain startActivity calls come back here too, with request code -1, and are not
			// entered in askedBy.
			ShadowActivity.IntentForResult next = shadowOf(current).getNextStartedActivityForResult();
			if (next != null) {
				Activity started = Host.launch(next.intent);
				if (next.requestCode >= 0) {
					askedBy.put(started, current);
				}
				current = started;
			} else if (current.isFinishing() && askedBy.containsKey(current)) {
				Activity parent = askedBy.remove(current);
				// receiveResult delivers the child's result code and data to the parent's
				// onActivityResult.
				shadowOf(parent).receiveResult(current.getIntent(), shadowOf(current).getResultCode(),
						shadowOf(current).getResultIntent());
				current = parent;
			} else {
				break;
			}
		}
		View root = current.getWindow().getDecorView();
		// The bitmap takes the laid-out decor view's size; NATIVE graphics mode makes the drawing
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Last screen written to target/start.png");
	}

	/**
	 * Start time and activity for quietFor, kept across calls so the timer runs per screen.
	 */
	static long quietSince;
	static Activity quietOf;

	/**
	 * The first call for a new activity starts the timer, and later calls return true once more
	 * than millis of wall-clock time have passed. For example, a screen first checked at t and
	 * again at t+3001 counts as quiet with 3000.
	 */
	static boolean quietFor(Activity a, long millis) {
		if (quietOf != a) {
			quietOf = a;
			quietSince = System.currentTimeMillis();
		}
		return System.currentTimeMillis() - quietSince > millis;
	}

	static void print(Activity a) {
		StringBuilder texts = new StringBuilder();
		collect(a.getWindow().getDecorView(), texts);
		System.out.println("Screen: " + a.getClass().getSimpleName() + texts);
	}

	/**
	 * Walks depth-first and skips any subtree that is not visible. A TextView with text is
	 * printed; otherwise a ViewGroup's children are visited in order.
	 */
	static void collect(View v, StringBuilder texts) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.append("\n  ").append(v.getClass().getSimpleName()).append(": ").append(((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}
}
