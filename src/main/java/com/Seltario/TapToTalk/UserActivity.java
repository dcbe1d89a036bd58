/*
 * Collects account details in one of two layouts: a new-user form that asks the cloud service to
 * create a user by email, and a designer login that checks a ten-digit ID and password, stores the
 * account, downloads its album and opens MainActivity. Intent extras choose the mode in onCreate,
 * and validateLoginStatus relabels the submit button whenever fields or state change. The
 * hadAccount flag, set once a stored account has loaded, enables the OK and Remove Account labels,
 * the download option and the gesture detector. Background work runs through Invoker tasks:
 * operate reads storage and network, and updateUI reacts on screen.
 */
package com.Seltario.TapToTalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Seltario.TapToTalk.Interface.IStorage;
import com.Seltario.TapToTalk.Manager.CloudManager;
import com.Seltario.TapToTalk.Manager.PictureManager;
import com.Seltario.TapToTalk.Manager.Storage;
import com.Seltario.TapToTalk.Manager.UpdateManager;
import com.Seltario.TapToTalk.Model.Album;
import com.Seltario.TapToTalk.Model.ResponseResult;
import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Setting.SettingManager;
import com.Seltario.TapToTalk.Util.Invoker;
import com.Seltario.TapToTalk.Util.Task;
import com.Seltario.TapToTalk.Util.UIUtil;
import com.Seltario.TapToTalk.Util.Utils;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class UserActivity extends BaseActivity implements UpdateManager.IDownloadListener {

	EditText firstNameEditText;
	EditText lastNameEditText;
	EditText emailEditText;
	EditText passwordEditText;
	Button submitButton;
	EditText taptotalkIdEditText;
	CheckBox downloadAlbum;
	TableRow checkDownloadTableRow;
	/**
	 * Intent extra key; when true the screen shows the stored account, forces designer mode and
	 * hides the show-password panel.
	 */
	public static final String VIEW_ACCOUNT_INFO = "viewAccount";
	/**
	 * Opened lazily and reopened when closed, by getStorage.
	 */
	private IStorage storage;
	/**
	 * True selects the new_user layout and submitEmailListener; false selects the designer layout
	 * and designerListener.
	 */
	boolean newUser = false;
	/**
	 * Counts flings that match either admin pattern; it is set back to zero when it reaches five.
	 */
	private int adminFlingCount;
	boolean viewAccountInfoOnly = false;
	ToggleButton togglePassButton;
	LinearLayout showPassPanel;

	/**
	 * Becomes true only after the stored account loads in view-only mode; it drives the button
	 * label, the download row, touch routing and account removal.
	 */
	boolean hadAccount = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		this.viewAccountInfoOnly = getIntent().getBooleanExtra(VIEW_ACCOUNT_INFO, false);
		// The launching intent must carry extras for this call, and a missing NEW_USER_KEY
		// defaults to the new-user flow.
		newUser = getIntent().getExtras().getBoolean(SplashScreen.NEW_USER_KEY, true);
		// View-only mode always uses the designer layout, whatever the extra says.
		if (viewAccountInfoOnly) {
			newUser = false;
		}
		setContentView(newUser ? R.layout.new_user : R.layout.designer_user);
		checkDownloadTableRow = (TableRow) findViewById(R.id.downloadAlbumOption);
		downloadAlbum = (CheckBox) findViewById(R.id.download_album);
		togglePassButton = (ToggleButton) findViewById(R.id.tooglePassWord);
		showPassPanel = (LinearLayout) findViewById(R.id.showPassPanel);
		setTitle(newUser ? "New User" : "Designer User");
		taptotalkIdEditText = (EditText) findViewById(R.id.taptotalkId);
		submitButton = (Button) findViewById(R.id.submitButton);
		emailEditText = (EditText) findViewById(R.id.email);
		passwordEditText = (EditText) findViewById(R.id.password);

		// Only the designer form watches its ID and password fields, so the button label stays in
		// step with what is typed.
		if (!newUser) {
			TextWatcher textWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					validateLoginStatus();
				}
			};
			taptotalkIdEditText.addTextChangedListener(textWatcher);
			passwordEditText.addTextChangedListener(textWatcher);

			passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// The keyboard's login action, Enter (IME_NULL) or a call with no key event
					// all submit the designer form as if the button were tapped.
					if (actionId == R.id.loginAction || actionId == EditorInfo.IME_NULL || event == null) {
						designerListener.onClick(submitButton);
						handled = true;
					}
					return handled;
				}

			});

		}

		firstNameEditText = (EditText) findViewById(R.id.firstName);
		lastNameEditText = (EditText) findViewById(R.id.lastName);

		// The last name field may be absent from the inflated layout; when it is present, its
		// editor action submits the email form.
		if (lastNameEditText != null) {
			lastNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == R.id.submitAction || actionId == EditorInfo.IME_NULL || event == null) {
						submitEmailListener.onClick(submitButton);
						handled = true;
					}
					return handled;
				}

			});
		}

		submitButton.setOnClickListener(newUser ? submitEmailListener : designerListener);

		togglePassButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A null transformation shows the password as plain text, and the cursor is then
				// placed after the last character.
				TransformationMethod transMethod = PasswordTransformationMethod.getInstance();
				passwordEditText.setTransformationMethod(isChecked ? null : transMethod);
				passwordEditText.setSelection(passwordEditText.getText().toString().length());
			}
		});
		// The password starts masked.
		togglePassButton.setChecked(false);
		showPassPanel.setVisibility(viewAccountInfoOnly ? View.GONE : View.VISIBLE);
		// Sets the first label before any account has loaded.
		validateLoginStatus();

		if (viewAccountInfoOnly) {
			// Submit stays disabled while the stored account loads; both updateUI and
			// handleErrorInUI enable it again.
			submitButton.setEnabled(false);
			Invoker.<Void, User> invoke(new Task<Void, User>() {
				@Override
				public User operate(Void... input) {
					return getStorage().getCurrentAccount();
				}

				@Override
				public void handleErrorInUI(Throwable ex) {
					submitButton.setEnabled(true);
					super.handleErrorInUI(ex);
				}

				@Override
				public void updateUI(User output) {
					submitButton.setEnabled(true);
					if (output != null) {
						// Only a non-null stored account turns on hadAccount, and with it the OK
						// and Remove Account labels.
						hadAccount = true;
						taptotalkIdEditText.setText(output.getTaptotalkId());
						passwordEditText.setText(output.getTaptotalkPassword());
						if (downloadAlbum != null) {
							downloadAlbum.setChecked(output.getDownloadAlbum());
						}
					}
					validateLoginStatus();

				}
			}, getActivity(), (Void) null);
		}

		// Touches reach this detector only while hadAccount is true; see onTouchEvent.
		gestureScanner = new GestureDetector(this, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

				int sx = (int) e1.getX();
				int sy = (int) e1.getY();
				int ex = (int) e2.getX();
				int ey = (int) e2.getY();

				// hidden gesture sequence that unlocks the admin prompt
				if (sx >= 300 && sy <= 250 && ex >= 300 && ey >= 400) {
					// The first pattern is a downward fling that starts near the top at x of 300
					// or more; the second is a rightward fling low on the screen starting at x of
					// 250 or less. Flings that match neither pattern do not clear the count.
					adminFlingCount++;
				} else if (sx <= 250 && sy >= 500 && ex >= 300 && ey >= 500) {
					adminFlingCount++;
				}
				// Five matching flings in any mix open the prompt; a correct entry opens
				// showServerDialog, and any other entry only shows a toast.
				if (adminFlingCount == 5) {
					adminFlingCount=0;
					UIUtil.promptnAsk(getActivity(), "Input admin password", new UIUtil.IInputDialogListener() {
						@Override
						public void onInput(String data) {
							if ("tap2010talk".equals(data)) {
								showServerDialog();
							} else {
								UIUtil.toast("Invalid password.", getActivity());
							}
						}
					}, new Runnable() {
						@Override
						public void run() {
						}
					}, "OK", "Cancel", true);
				}

				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown lets the detector go on to report the rest of the
				// gesture, including onFling.
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

		});
	}

	/**
	 * Clears settings and then storage off the UI thread, then restarts the app; when an error
	 * occurs it is ignored and no restart happens.
	 */
	private void reset() {
		Invoker.<Void, Void> invoke(new Task<Void, Void>() {
			@Override
			public Void operate(Void... input) {
				IStorage storage = getStorage();
				SettingManager.getInstance().reset(getActivity());
				storage.reset();
				return null;
			}

			@Override
			public void updateUI(Void output) {
				restartApp();
			}

			@Override
			public void handleErrorInUI(Throwable ex) {

			}
		}, this, (Void) null);
	}

	/**
	 * Closes every activity and launches the splash screen class that storage names as a new task,
	 * so the app starts from a blank slate.
	 */
	private void restartApp() {
		killAllActivities(this);
		Intent startIntent = new Intent(getActivity(), getStorage().getCurrentSplashScreen());
		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startIntent);
		finish();
	}

	@Override
	protected boolean supportFuctionBar() {
		return false;
	}

	/**
	 * Required by the download listener interface; messages are ignored.
	 */
	@Override
	public void onInfo(String msg) {

	}

	/**
	 * First and last names are trimmed, but email and password are taken as typed. Checks run in
	 * the order email, password, then first name, and the last name is optional.
	 */
	View.OnClickListener submitEmailListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final User user = new User();
			user.setFirstName(firstNameEditText.getText().toString().trim());
			user.setLastName(lastNameEditText.getText().toString().trim());
			user.setEmail(emailEditText.getText().toString());
			user.setTaptotalkPassword(passwordEditText.getText().toString());
			if (TextUtils.isEmpty(user.getEmail())) {
				UIUtil.toast("Please input your Email.", getActivity());
			} else if (TextUtils.isEmpty(user.getTaptotalkPassword())) {
				UIUtil.toast(R.string.please_input_taptotalk_password, getActivity());
			} else if (TextUtils.isEmpty(user.getFirstName())) {
				UIUtil.toast("Please input First Name.", getActivity());
			} else {
				Invoker.<Void, ResponseResult> invoke(new Task<Void, ResponseResult>() {
					private boolean connected = false;

					@Override
					public ResponseResult operate(Void... input) {
						// Connectivity is recorded in the background and read in updateUI.
						// createUser still runs, but an offline result only shows the no-network
						// toast.
						connected = Utils.isConnected(getActivity());
						return CloudManager.createUser(user);
					}

					@Override
					public void updateUI(ResponseResult result) {
						if (!connected) {
							UIUtil.toast(R.string.no_network_connection_msg, getActivity());
						} else {
							// Only message codes "1" and "2" count as success; a null result or
							// any other code shows the generic error.
							boolean success = result != null && ("1".equals(result.getMsgCode())
									|| "2".equals(result.getMsgCode()));
							if (success) {
								// The email is kept under the demo-email setting so that later
								// screens can use it.
								SettingManager.getInstance().putString(SettingManager.EMAIL_USE_FOR_DEMO, user.getEmail(), getActivity());
								String msg = "Thank you. Check your inbox for an email with instructions for selecting your albums.";
								UIUtil.prompt(getActivity(), msg, new Runnable() {
									@Override
									public void run() {
									}
								});
							} else {
								UIUtil.toast("An unexpected error occurred, Please try again later.", getActivity());
							}
						}
					}
				}, UserActivity.this, (Void) null);
			}
		}
	};

	View.OnClickListener designerListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final User user = new User();
			user.setTaptotalkId(taptotalkIdEditText.getText().toString());
			user.setTaptotalkPassword(passwordEditText.getText().toString());
			// With a stored account, submitting with both fields empty removes it; this matches
			// the Remove Account label set by validateLoginStatus.
			if (hadAccount && TextUtils.isEmpty(user.getTaptotalkId()) && TextUtils.isEmpty(user.getTaptotalkPassword())) {
				reset();
				return;
			} else {
				String taptotalkId = user.getTaptotalkId();
				// The ID must be exactly ten digits: "0123456789" passes, while "12345" or
				// "12345abcde" fails.
				if (TextUtils.isEmpty(taptotalkId) || taptotalkId.length() != 10 || !TextUtils.isDigitsOnly(taptotalkId)) {
					UIUtil.toast(R.string.please_input_taptotalk_id_must_be_a_10_digit_number, getActivity());
				} else if (TextUtils.isEmpty(user.getTaptotalkPassword())) {
					UIUtil.toast(R.string.please_input_taptotalk_password, getActivity());
				} else {
					// The checkbox is read here on the UI thread, and the task captures the final
					// value.
					final boolean download = downloadAlbum != null && downloadAlbum.isChecked();
					Invoker.<Void, Album> invoke(new Task<Void, Album>() {
						private boolean invalidPass = false;
						private boolean connected = false;

						@Override
						public Album operate(Void... input) {
							connected = Utils.isConnected(getActivity());
							// When offline, the task returns before touching storage or the
							// server.
							if (!connected) {
								return null;
							}
							IStorage storage = getStorage();
							User account = storage.getCurrentAccount();
							User newAccount = new User();
							newAccount.setDownloadAlbum(download);
							newAccount.setTaptotalkId(user.getTaptotalkId());
							newAccount.setTaptotalkPassword(user.getTaptotalkPassword());
							// Menu placement and display mode carry over from any existing
							// account; with no account they default to menu on the bottom and
							// display mode 2.
							newAccount.setMenuOnBottom(account == null || account.isMenuOnBottom());
							newAccount.setDisplayMode(account == null ? 2 : account.getDisplayMode());
							// Credentials are checked before anything is stored, so a rejected
							// password leaves the stored account unchanged.
							invalidPass = UpdateManager.isInValidPass(newAccount, getActivity());
							if (invalidPass) {
								return null;
							}
							storage.add(newAccount);
							Album album = PictureManager.parseAlbum(getActivity(), user.getTaptotalkId());
							if (album != null) {
								// The album takes the TapToTalk ID as its id, and its pictures are
								// stored under that same ID.
								album.setId(user.getTaptotalkId());
								storage.add(album.getPictures(), user.getTaptotalkId());
							}
							return album;
						}

						@Override
						public void updateUI(Album output) {
							if (!connected) {
								UIUtil.toast(R.string.no_network_connection_msg, getActivity());
							} else {
								// An album counts only if it has at least one picture. When the
								// password is rejected the album is null, so that case always
								// reaches the invalidPass branch.
								boolean validAlbum = (output != null) && (output.getPictures() != null)
										&& (output.getPictures().size() > 0);
								if (validAlbum) {
									// The ID for MainActivity comes from the account that was just
									// saved, not from the text field.
									User account = getStorage().getCurrentAccount();
									String taptotalkId = account.getTaptotalkId();
									MainActivity.startWith(output, UserActivity.this, taptotalkId);
									setResult(Activity.RESULT_OK);
									finish();
								} else if (invalidPass) {
									UIUtil.toast("Invalid TapToTalk ID or Password.", getActivity());
								} else {
									// When the credentials were accepted but no usable album came
									// back, the app restarts from the splash screen.
									restartApp();
								}
							}
						}
					}, UserActivity.this, new Void[] { null });
				}
			}
		}
	};
	/**
	 * Holds the server index picked in the dialog until OK is pressed.
	 */
	int serverTmp;

	@Override
	public IStorage getStorage() {
		// Reopens the ORMLite helper when it was never opened or has since been closed.
		if (storage == null || storage.isClosed()) {
			storage = OpenHelperManager.getHelper(getActivity(), Storage.class);
		}
		return storage;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean consume = false;
		// The action bar's home button closes the screen; other items are left to other handlers.
		if (android.R.id.home == item.getItemId()) {
			finish();
			consume = true;
		}
		return consume;
	}

	/**
	 * The new-user form always reads Login. The designer form reads Remove Account when a stored
	 * account exists and both fields are empty, OK when an account exists otherwise, and Login
	 * when there is none.
	 */
	private void validateLoginStatus() {
		if (checkDownloadTableRow != null) {
			checkDownloadTableRow.setVisibility(hadAccount ? View.VISIBLE : View.GONE);
		}
		if (newUser) {
			submitButton.setText("Login");
		} else {
			if (hadAccount && TextUtils.isEmpty(taptotalkIdEditText.getText().toString()) && TextUtils.isEmpty(passwordEditText.getText().toString())) {
				submitButton.setText("Remove Account");
			} else {
				submitButton.setText(hadAccount ? "OK" : "Login");
			}
		}
	}

	private void showServerDialog() {
		// The server setting is an index into the list below and defaults to 0, the first entry.
		final int current = SettingManager.getInstance().getInteger(SettingManager.CURRENT_SERVER, 0, getActivity());
		this.serverTmp = current;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Choose server");
		builder.setSingleChoiceItems(new CharSequence[] { "Production", "Test", "Development" }, current,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						serverTmp = item;
					}
				});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// The setting is written only when OK is pressed and the choice differs from the
				// current value; Cancel discards serverTmp.
				if (serverTmp != current) {
					SettingManager.getInstance().putInteger(SettingManager.CURRENT_SERVER, serverTmp, getActivity());
				}
			}
		});
		AlertDialog alert = builder.create();

		alert.show();
	}

	GestureDetector	gestureScanner;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// Once an account has loaded, every touch goes only to the gesture detector and its result
		// is returned; before that, the base class handles touches.
		if (hadAccount) {
			result = gestureScanner.onTouchEvent(event);
		} else {
			result = super.onTouchEvent(event);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// In the new-user flow, back closes all activities before the normal back handling
		// finishes this one.
		if (newUser) {
			// exit application when the user presses back
			killAllActivities(null);
		}
		super.onBackPressed();
	}

}
