package com.Seltario.TapToTalk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class SplashScreenTest {
	@Before
	public void setUp() {
		Host.mountStorage();
	}

	@Test
	public void freshInstallShowsTheTwoChoices() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.Seltario.TapToTalk");
		final SplashScreen splash = (SplashScreen) Host.start(SplashScreen.class, launch);
		Host.until(() -> splash.newUserButton.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, splash.designerUserButton.getVisibility());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}
}
