/*
 * Checks ResendActivity, which fills its field with the saved email and sends the link to whatever
 * address is in the field when resend is pressed. Each test saves an email, opens the screen,
 * edits the field, clicks, and then waits for the dialog or toast that the result produces.
 */
package com.Seltario.TapToTalk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.Seltario.TapToTalk.Manager.CloudManager;
import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Setting.SettingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Resending the link. */
@RunWith(AppRunner.class)
public class ResendActivityTest {
	Context context;

	@Before
	public void setUp() throws Exception {
		Host.fresh();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * The email has to be saved before start because the field is filled from it when the screen
	 * opens, as the first assertion of the move test shows.
	 */
	ResendActivity open(String savedEmail) {
		SettingManager.getInstance().putString("email", savedEmail, context);
		return Host.start(ResendActivity.class, new Intent(context, ResendActivity.class));
	}

	@Test
	public void resendMovesTheRegistrationToTheNewEmail() throws Exception {
		User user = new User();
		user.setFirstName("Bo");
		user.setEmail("old-resend@example.org");
		// Registers the user with the account service, so the resulting id can be followed to the
		// new address.
		String id = CloudManager.createUser(user).getId();
		ResendActivity a = open("old-resend@example.org");
		assertEquals("old-resend@example.org", a.editText.getText().toString());
		a.editText.setText("new-resend@example.org");
		a.resendButton.performClick();
		UserActivityTest.waitForPrompt(context.getString(R.string.resend_success_info));
		assertEquals("new-resend@example.org", SettingManager.getInstance().getString("email", null, context));
		// Logging in with the new email returns the old id, so the registration was moved rather
		// than created again.
		assertEquals(id, CloudManager.login("new-resend@example.org").getId());
	}

	@Test
	public void resendErrors() throws Exception {
		ResendActivity a = open("never-registered@example.org");
		// For an address that was never registered, the service's error arrives later as a toast,
		// so the test waits for it.
		a.resendButton.performClick();
		UserActivityTest.waitForToast(context.getString(R.string.got_error_when_resend_link_));
		a.editText.setText("");
		// An empty field is refused straight away with a toast, so no wait is needed.
		a.resendButton.performClick();
		assertEquals("Please input your email.", ShadowToast.getTextOfLatestToast());
	}
}
