/*
 * Drives UserActivity in the modes chosen by the NEW_USER and VIEW_ACCOUNT_INFO extras: sign-up,
 * designer login and the stored-account view, plus a server choice reached by flinging. Tests fill
 * the activity's fields and press submit. Input checks show a toast at once, while service results
 * arrive later and are awaited with waitForPrompt and waitForToast, which other test classes also
 * use. Outcomes are read from SettingManager, from the stored current account and from the next
 * started activity.
 */
package com.Seltario.TapToTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.EditText;

import com.Seltario.TapToTalk.Manager.UpdateManager;
import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Setting.SettingManager;
import com.Seltario.TapToTalk.Util.FileUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sign-up, designer login, the account view and the server choice. */
@RunWith(AppRunner.class)
public class UserActivityTest {
	Context context;

	@Before
	public void setUp() throws Exception {
		Host.fresh();
		context = RuntimeEnvironment.getApplication();
	}

	UserActivity open(boolean newUser, boolean viewAccount) {
		return Host.start(UserActivity.class, new Intent(context, UserActivity.class)
				.putExtra("NEW_USER", newUser).putExtra(UserActivity.VIEW_ACCOUNT_INFO, viewAccount));
	}

	/**
	 * Polls until the dialog Host reports exists, is showing and has a message containing the
	 * text. A missing dialog simply keeps the wait going, and String.valueOf turns a null message
	 * into "null" instead of throwing.
	 */
	static void waitForPrompt(String text) throws Exception {
		Host.until(() -> {
			AlertDialog dialog = Host.dialog();
			return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(text);
		});
	}

	static void waitForToast(String text) throws Exception {
		// Calls equals on the expected text, so a null latest toast just reads as false.
		Host.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * The last name is always "Lee"; only the first name, email and password vary.
	 */
	void signUp(UserActivity a, String first, String email, String password) {
		a.firstNameEditText.setText(first);
		a.lastNameEditText.setText("Lee");
		a.emailEditText.setText(email);
		a.passwordEditText.setText(password);
		a.submitButton.performClick();
	}

	@Test
	public void newUserSignsUpAndTheEmailIsSaved() throws Exception {
		signUp(open(true, false), "Ann", "ann@example.org", "pw");
		waitForPrompt("Thank you");
		// A successful sign-up saves the email, which SplashScreen later uses to log in.
		assertEquals("ann@example.org", SettingManager.getInstance().getString("email", null, context));
	}

	@Test
	public void signUpRulesAndErrors() throws Exception {
		UserActivity a = open(true, false);
		// Empty email, empty password and a blank first name are each refused with an immediate
		// toast, so no wait is needed. A first name of one space counts as missing.
		signUp(a, "Ann", "", "pw");
		assertEquals("Please input your Email.", ShadowToast.getTextOfLatestToast());
		signUp(a, "Ann", "ann2@example.org", "");
		assertEquals(context.getString(R.string.please_input_taptotalk_password), ShadowToast.getTextOfLatestToast());
		signUp(a, " ", "ann2@example.org", "pw");
		assertEquals("Please input First Name.", ShadowToast.getTextOfLatestToast());
		// the account service refuses a blank email with a negative code
		signUp(a, "Ann", " ", "pw");
		waitForToast("An unexpected error occurred, Please try again later.");
		// Offline, submit shows the no-network toast. No sign-up succeeded in this test, so no
		// email was saved.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		signUp(a, "Ann", "ann3@example.org", "pw");
		waitForToast(context.getString(R.string.no_network_connection_msg));
		assertNull(SettingManager.getInstance().getString("email", null, context));
	}

	void login(UserActivity a, String id, String password) {
		a.taptotalkIdEditText.setText(id);
		a.passwordEditText.setText(password);
		a.submitButton.performClick();
	}

	@Test
	public void designerLoginWithoutAlbumStoresTheAccountAndRestarts() throws Exception {
		UserActivity a = open(false, false);
		login(a, "1234567890", "secret");
		// With no album on the device, login stores the account with its password and the download
		// flag on, then restarts at SplashScreen.
		assertEquals(SplashScreen.class.getName(), Host.startedBy(a).getComponent().getClassName());
		User stored = Host.storage().getCurrentAccount();
		OpenHelperManager.releaseHelper();
		assertEquals("1234567890", stored.getTaptotalkId());
		assertEquals("secret", stored.getTaptotalkPassword());
		assertTrue(stored.getDownloadAlbum());
	}

	@Test
	public void designerLoginWithAlbumOnDeviceOpensTheAlbum() throws Exception {
		// The album xml is placed in the working folder first, so login opens it directly with
		// RESULT_OK, and MainActivity lists the albums Animals and Food.
		File xml = new File(FileUtil.getWorkingPath(context, "1234567890") + Constants.ALBUM_DETAIL_PATH);
		xml.getParentFile().mkdirs();
		Files.copy(new File("stubs/album/TapToTalk/TapToTalk.xml").toPath(), xml.toPath());
		UserActivity a = open(false, false);
		login(a, "1234567890", "secret");
		Intent next = Host.startedBy(a);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		MainActivity main = Host.start(MainActivity.class, next);
		Host.until(() -> MainActivityTest.captions(main).equals(MainActivityTest.list("Animals", "Food")));
	}

	@Test
	public void designerLoginRulesAndInvalidLogin() throws Exception {
		UserActivity a = open(false, false);
		String idRule = context.getString(R.string.please_input_taptotalk_id_must_be_a_10_digit_number);
		// The id must be exactly 10 digits: "12345" is too short and "12345abcde" has letters, and
		// both get the same toast.
		login(a, "12345", "secret");
		assertEquals(idRule, ShadowToast.getTextOfLatestToast());
		login(a, "12345abcde", "secret");
		assertEquals(idRule, ShadowToast.getTextOfLatestToast());
		login(a, "1234567890", "");
		assertEquals(context.getString(R.string.please_input_taptotalk_password), ShadowToast.getTextOfLatestToast());
		// A wrong password shows the service's message, nothing is stored, and the demo stays
		// current.
		login(a, "1234567890", "wrong");
		waitForToast("Invalid TapToTalk ID or Password.");
		User stored = Host.storage().getCurrentAccount();
		OpenHelperManager.releaseHelper();
		assertTrue(stored.isDemo());
	}

	UserActivity viewStoredAccount() throws Exception {
		Host.storeAccount("1234567890", "secret");
		UserActivity a = open(false, true);
		// hadAccount turns true once the stored account has been loaded, so the assertions don't
		// read the fields before they are filled.
		Host.until(() -> a.hadAccount);
		return a;
	}

	@Test
	public void accountViewShowsAndRemovesTheAccount() throws Exception {
		UserActivity a = viewStoredAccount();
		assertEquals("1234567890", a.taptotalkIdEditText.getText().toString());
		assertEquals("secret", a.passwordEditText.getText().toString());
		assertTrue(a.downloadAlbum.isChecked());
		assertEquals("OK", a.submitButton.getText().toString());
		// Checking the toggle shows the password as plain text with no transformation, and
		// unchecking masks it again.
		a.togglePassButton.setChecked(true);
		assertNull(a.passwordEditText.getTransformationMethod());
		a.togglePassButton.setChecked(false);
		assertTrue(a.passwordEditText.getTransformationMethod() instanceof PasswordTransformationMethod);

		SettingManager.getInstance().putString("email", "someone@example.org", context);
		// Emptying both id and password turns submit into "Remove Account". Pressing it deletes
		// the account, clears the saved email and restarts at SplashScreen with the demo current.
		a.taptotalkIdEditText.setText("");
		a.passwordEditText.setText("");
		assertEquals("Remove Account", a.submitButton.getText().toString());
		a.submitButton.performClick();
		assertEquals(SplashScreen.class.getName(), Host.startedBy(a).getComponent().getClassName());
		assertNull(SettingManager.getInstance().getString("email", null, context));
		User stored = Host.storage().getCurrentAccount();
		OpenHelperManager.releaseHelper();
		assertTrue(stored.isDemo());
	}

	/**
	 * One downward swipe at x 350: down at y 100, move to 300, up at 500 over 20 ms, fed straight
	 * to onTouchEvent.
	 */
	void fling(Activity a) {
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 350, 100, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 350, 300, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 350, 500, 0));
	}

	@Test
	public void fiveFlingsAndTheAdminPasswordChooseTheServer() throws Exception {
		UserActivity a = viewStoredAccount();
		// Five flings bring up the password prompt for the server choice.
		for (int i = 0; i < 5; i++) {
			fling(a);
		}
		AlertDialog ask = Host.dialog();
		((EditText) shadowOf(ask).getView()).setText("tap2010talk");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(100);
		AlertDialog servers = Host.dialog();
		shadowOf(servers).clickOnItem(1);
		servers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(100);
		assertEquals(1, SettingManager.getInstance().getInteger("CURRENT_SERVER", 0, context));

		// The next sync shows the switch took effect: target/stubs.log ends with a response, and
		// its last login request to the test host comes after its last POST to the prod host.
		UpdateManager.syncData(Host.account("1234567890", "secret"), "", a);
		String log = new String(Files.readAllBytes(new File("target/stubs.log").toPath()));
		assertTrue(log.trim().endsWith("</response>") && log.lastIndexOf("test.app-backend.example/api/login") > log.lastIndexOf("POST prod."));
	}
}
