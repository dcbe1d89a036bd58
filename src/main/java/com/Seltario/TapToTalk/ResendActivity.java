/*
 * Lets the user enter an email address and ask the cloud service to resend a link. The typed
 * address replaces the one saved under SettingManager's demo email key. Both the old and new
 * addresses are sent to CloudManager.resend inside an Invoker task, and the result decides between
 * an error toast and a success prompt. The field is prefilled with the saved address, and the
 * keyboard action or Enter triggers the same handler as the button.
 */
package com.Seltario.TapToTalk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.Seltario.TapToTalk.Manager.CloudManager;
import com.Seltario.TapToTalk.Model.ResponseResult;
import com.Seltario.TapToTalk.Setting.SettingManager;
import com.Seltario.TapToTalk.Util.Invoker;
import com.Seltario.TapToTalk.Util.Task;
import com.Seltario.TapToTalk.Util.UIUtil;

public class ResendActivity extends BaseActivity {

	EditText editText;
	Button resendButton;
	
	/**
	 * Hides the keyboard first, then rejects an empty field with a toast and sends nothing.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideSoftKeyboard(getWindow(), getParentView());
			
			final String newEmail = editText.getText().toString();
			if(TextUtils.isEmpty(newEmail)){
				UIUtil.toast("Please input your email.", getActivity());
			}else{
				Invoker.invoke(new Task<Void, ResponseResult>(){
					@Override
					public ResponseResult operate(Void... params) {
						// The old address is read before the new one is written, so the server
						// receives both; the new address stays saved even when the resend fails.
						String oldEmail = SettingManager.getInstance().getString(SettingManager.EMAIL_USE_FOR_DEMO, null, getActivity());
						SettingManager.getInstance().putString(SettingManager.EMAIL_USE_FOR_DEMO, newEmail, getActivity());
						return CloudManager.resend(oldEmail, newEmail);
					}
					@Override
					public void updateUI(ResponseResult output) {
						// A null result or any of the codes -300 to -303 is reported as an error;
						// any other code is treated as success.
						if(output == null){
							UIUtil.toast(R.string.got_error_when_resend_link_, getActivity());
						}else{
							String code = output.getMsgCode();
							if( "-303".equals(code) || "-302".equals(code) || "-301".equals(code) || "-300".equals(code) ){
								UIUtil.toast(R.string.got_error_when_resend_link_, getActivity());
							}else{
								UIUtil.prompt(getActivity(), getResources().getString(R.string.resend_success_info),new Runnable(){
									@Override
									public void run() {
									}});
							}
						}
					}}, getActivity(), (Void)null);
			}
		}
	};
	
	@Override
	protected boolean supportFuctionBar() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.resend_activity);
		editText = (EditText) findViewById(R.id.resendEmailTextView);
		resendButton = (Button) findViewById(R.id.resendButton);
	
		resendButton.clearFocus();
		
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				// A hardware Enter reports its key down and its key up; only the down resends.
				if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
					return true;
				}
				// A null event comes from an IME action, while IME_NULL with a key-down event is
				// Enter on a hardware keyboard; both go through the button's handler.
				if (actionId == R.id.actionResend || actionId == EditorInfo.IME_NULL
						 || (event == null)) {
					onClickListener.onClick(resendButton);
					return true;
				}
				return false;
			}
		});
		
		resendButton.setOnClickListener(onClickListener);
		String email = SettingManager.getInstance().getString(SettingManager.EMAIL_USE_FOR_DEMO, null, getActivity());
		
		if(!TextUtils.isEmpty(email)){
			editText.setText(email);
			// Places the cursor after the prefilled address.
			editText.setSelection(email.length());
		}
	}
	
	/**
	 * Switches the window to pan mode, then hides the soft keyboard from the window that holds the
	 * given view.
	 */
	private static void hideSoftKeyboard(Window wd, View view) {
		if (wd != null) {
			wd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	@Override
	public void onBackPressed() {
		killAllActivities(null);
		super.onBackPressed();
	}
}
