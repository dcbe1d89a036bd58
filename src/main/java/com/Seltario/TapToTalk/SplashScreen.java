/*
 * Decides at launch where the app goes. A background task reads the stored account and the demo
 * email settings and picks a Status. The UI step then does one of three things: it forwards to
 * StartScreen with an account id, opens ResendActivity, or shows the two choice buttons. The task
 * fills the fields user and accountId, and the UI step reads them. Either button opens
 * UserActivity for a result, and a RESULT_OK reply closes this screen.
 */
package com.Seltario.TapToTalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.Seltario.TapToTalk.Interface.IStorage;
import com.Seltario.TapToTalk.Manager.CloudManager;
import com.Seltario.TapToTalk.Manager.PictureManager;
import com.Seltario.TapToTalk.Manager.UpdateManager;
import com.Seltario.TapToTalk.Model.Album;
import com.Seltario.TapToTalk.Model.ResponseResult;
import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Setting.SettingManager;
import com.Seltario.TapToTalk.Util.Invoker;
import com.Seltario.TapToTalk.Util.Task;

public class SplashScreen extends BaseActivity implements
		UpdateManager.IDownloadListener {
	/**
	 * Result of the launch check; UN_KNOWN means there is no account to forward to, so the user
	 * has to choose a button.
	 */
	private enum Status {
		DESIGNER_USER, DESIGN_USER_HAD_ALBUM, NEW_USER, NEW_USER_CONFIGED, UN_KNOWN
	};

	public static final String NEW_USER_KEY = "NEW_USER";
	public static final int START_USER_ACTIVITY_REQUEST = 1010101;

	Button designerUserButton;
	Button newUserButton;

	/**
	 * Read from the "StayHere" intent extra; when true, operate returns UN_KNOWN without reading
	 * storage or settings.
	 */
	private boolean stayHere = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.stayHere = getIntent().getBooleanExtra("StayHere", false);
		setContentView(R.layout.splash_screen_n);

		newUserButton = (Button) findViewById(R.id.newUserButton);
		newUserButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startWith(true);
			}
		});

		designerUserButton = (Button) findViewById(R.id.designerUserButton);
		designerUserButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startWith(false);
			}
		});

		Invoker.invoke(new Task<Void, Status>() {
			User user;
			Album album;
			String accountId;

			@Override
			public Status operate(Void... input) {
				Status status;

				if (SplashScreen.this.stayHere) {
					status = Status.UN_KNOWN;
				} else {
					IStorage st = getStorage();
					user = st.getCurrentAccount();
					// Any stored non-demo account sends the user to StartScreen; the album parse
					// only decides which of the two designer statuses is returned.
					if (user != null && !user.isDemo()) {
						System.out.println("user is not null "
								+ user.getTaptotalkId());
						album = PictureManager.parseAlbum(getActivity(),
								user.getTaptotalkId());
						if (album != null) {
							status = Status.DESIGN_USER_HAD_ALBUM;
						} else {
							status = Status.DESIGNER_USER;
						}
					} else {

						boolean hadEmail;
						String id;

						String email = SettingManager.getInstance().getString(
								SettingManager.EMAIL_USE_FOR_DEMO, null, getActivity());
						if (TextUtils.isEmpty(email)) {
							hadEmail = false;
						} else {
							hadEmail = true;
						}
						// The cached id is keyed by "AccountID" plus the email, so each demo email
						// keeps its own id.
						id = SettingManager.getInstance().getString(
								"AccountID" + email, null, getActivity());
						System.out.println("Start id: " + id);
						// With an email but no cached id, the code logs in once and caches the id
						// that comes back. It also stores a demo User, which leads to
						// NEW_USER_CONFIGED. A null result or an empty id gives NEW_USER. A cached
						// id skips the network call, and no email at all gives UN_KNOWN.
						if (hadEmail && TextUtils.isEmpty(id)) {
							ResponseResult result = CloudManager.login(email);
							if (result == null)
								id = null;
							else {
								id = result.getId();
							}
							if (!TextUtils.isEmpty(id)) {
								SettingManager.getInstance().putString(
										"AccountID" + email, id, getActivity());
								accountId = id;
								User account = new User();
								account.setDownloadAlbum(true);
								account.setMenuOnBottom(true);
								account.setTaptotalkId(accountId);
								account.setTaptotalkPassword("demo");
								getStorage().add(account);
								status = Status.NEW_USER_CONFIGED;
							} else {
								status = Status.NEW_USER;
							}
						} else if (!TextUtils.isEmpty(id)) {
							accountId = id;
							status = Status.NEW_USER_CONFIGED;
						} else {
							status = Status.UN_KNOWN;
						}
					}
				}
				return status;
			}

			@Override
			public void updateUI(Status output) {
				switch (output) {
				case DESIGNER_USER:
				case DESIGN_USER_HAD_ALBUM:
					Intent intent = new Intent(getActivity(),
							StartScreen.class);
					intent.putExtra(StartScreen.START_WITH_USER_ID,
							user.getTaptotalkId());
					startActivity(intent);
					// Finishing the splash screen keeps Back from returning to it.
					finish();
					break;
				case NEW_USER:
					startActivity(new Intent(getActivity(),
							ResendActivity.class));
					// The buttons appear 2000 ms after ResendActivity is started, so they are
					// visible behind it.
					getHandler().postDelayed(new Runnable() {

						@Override
						public void run() {
							designerUserButton.setVisibility(View.VISIBLE);
							newUserButton.setVisibility(View.VISIBLE);
						}
					}, 2000);
					break;

				case NEW_USER_CONFIGED:
					System.out.println("Got email configed");
					Intent i = new Intent(getActivity(), StartScreen.class);
					i.putExtra(StartScreen.START_WITH_USER_ID, accountId);
					startActivity(i);
					finish();
					break;

				default:
					designerUserButton.setVisibility(View.VISIBLE);
					newUserButton.setVisibility(View.VISIBLE);
					break;
				}
			}
		}, dummyProgressWatcher, (Void) null);

	}

	/**
	 * Update messages are ignored on this screen.
	 */
	@Override
	public void onInfo(String message) {

	}

	/**
	 * The flag tells UserActivity which button was pressed; the request code lets onActivityResult
	 * match the reply.
	 */
	private void startWith(boolean newUser) {
		Intent userIntent = new Intent(getActivity(), UserActivity.class);
		userIntent.putExtra(NEW_USER_KEY, newUser);
		startActivityForResult(userIntent, START_USER_ACTIVITY_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A reply other than RESULT_OK leaves the splash screen open with its buttons.
		if (requestCode == START_USER_ACTIVITY_REQUEST
				&& resultCode == Activity.RESULT_OK) {
			this.finish();
		}
	}

	@Override
	protected boolean supportFuctionBar() {
		return false;
	}

}
