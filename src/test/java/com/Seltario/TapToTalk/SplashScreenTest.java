/*
 * Checks where SplashScreen sends the user at launch depending on what is stored: nothing, a
 * designer account, a saved email with or without a cached id, or the StayHere extra. launch
 * starts the screen and settles for 300 ms. startedBy then waits for one of the two outcomes, the
 * splash finishing or its buttons showing, and returns the next started intent, which is null when
 * the splash stayed.
 */
package com.Seltario.TapToTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.Seltario.TapToTalk.Manager.CloudManager;
import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Setting.SettingManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Launch routing. */
@RunWith(AppRunner.class)
public class SplashScreenTest {
	Context context;

	@Before
	public void setUp() throws Exception {
		Host.fresh();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * The 300 ms settle lets the start-up routing run before anything is checked.
	 */
	SplashScreen launch(Intent intent) throws Exception {
		SplashScreen splash = Host.start(SplashScreen.class, intent);
		Host.settle(300);
		return splash;
	}

	Intent startedBy(SplashScreen splash) throws Exception {
		// Either condition ends the wait: finishing means the splash moved on, and a visible
		// button means it is staying on the choices.
		Host.until(() -> splash.isFinishing() || splash.newUserButton.getVisibility() == View.VISIBLE);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void freshInstallShowsTheTwoChoices() throws Exception {
		// Uses the package's launcher intent, as a home-screen launch would.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.Seltario.TapToTalk");
		final SplashScreen splash = Host.start(SplashScreen.class, launch);
		Host.until(() -> splash.newUserButton.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, splash.designerUserButton.getVisibility());
		// Nothing was started, so the user must pick one of the two buttons.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void storedDesignerAccountGoesToStartScreen() throws Exception {
		Host.storeAccount("1234567890", "secret");
		Intent next = startedBy(launch(new Intent(context, SplashScreen.class)));
		assertEquals(StartScreen.class.getName(), next.getComponent().getClassName());
		// The stored account's id is passed on to StartScreen.
		assertEquals("1234567890", next.getStringExtra(StartScreen.START_WITH_USER_ID));
	}

	@Test
	public void savedEmailIsLoggedInAndItsIdStoredAsTheAccount() throws Exception {
		User user = new User();
		user.setFirstName("Ann");
		user.setEmail("splash-login@example.org");
		user.setTaptotalkPassword("pw");
		// The email is registered and saved, but no account and no cached id are stored yet.
		String id = CloudManager.createUser(user).getId();
		SettingManager.getInstance().putString("email", user.getEmail(), context);

		Intent next = startedBy(launch(new Intent(context, SplashScreen.class)));
		assertEquals(StartScreen.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getStringExtra(StartScreen.START_WITH_USER_ID));
		// After the login, the id is cached under "AccountID" followed by the email, the key the
		// cached-id test below relies on.
		assertEquals(id, SettingManager.getInstance().getString("AccountID" + user.getEmail(), null, context));
		User stored = Host.storage().getCurrentAccount();
		OpenHelperManager.releaseHelper();
		assertEquals(id, stored.getTaptotalkId());
		// The account stored from the email gets "demo" as its password, not the one given at
		// sign-up.
		assertEquals("demo", stored.getTaptotalkPassword());
		// StartScreen started with that intent moves on to MainActivity.
		Activity start = Host.start(StartScreen.class, next);
		assertEquals(MainActivity.class.getName(), Host.startedBy(start).getComponent().getClassName());
	}

	@Test
	public void unknownSavedEmailOpensResend() throws Exception {
		SettingManager.getInstance().putString("email", "nobody-splash@example.org", context);
		SplashScreen splash = launch(new Intent(context, SplashScreen.class));
		// An unregistered email opens ResendActivity, and the splash still shows its choices
		// behind it.
		assertEquals(ResendActivity.class.getName(), Host.startedBy(splash).getComponent().getClassName());
		Host.until(() -> splash.newUserButton.getVisibility() == View.VISIBLE);
	}

	@Test
	public void cachedIdGoesToStartScreenWithoutLogin() throws Exception {
		SettingManager.getInstance().putString("email", "cached@example.org", context);
		// With the cached key present, its value is passed to StartScreen unchanged, even though
		// this email was never registered.
		SettingManager.getInstance().putString("AccountIDcached@example.org", "5555555555", context);
		Intent next = startedBy(launch(new Intent(context, SplashScreen.class)));
		assertEquals("5555555555", next.getStringExtra(StartScreen.START_WITH_USER_ID));
	}

	@Test
	public void stayHereShowsTheChoicesEvenWithAnAccount() throws Exception {
		Host.storeAccount("1234567890", "secret");
		// StayHere keeps the splash on the choices even though an account is stored.
		Intent intent = new Intent(context, SplashScreen.class).putExtra("StayHere", true);
		SplashScreen splash = launch(intent);
		assertNull(startedBy(splash));
		assertEquals(View.VISIBLE, splash.designerUserButton.getVisibility());
	}
}
