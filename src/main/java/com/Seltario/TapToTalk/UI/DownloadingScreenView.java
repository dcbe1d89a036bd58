/*
 * LinearLayout for the download screen that picks a portrait or landscape layout from the hosting
 * BaseActivity and rebuilds it after each size change. The cancel button is shown only when a
 * cancel listener exists. initView is private and runs from the constructor and after each resize,
 * so a listener set later takes effect at the next resize.
 */
package com.Seltario.TapToTalk.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.Seltario.TapToTalk.BaseActivity;
import com.Seltario.TapToTalk.R;

public class DownloadingScreenView extends LinearLayout {

	Button cancelButton;
	View.OnClickListener cancelListener;

	public DownloadingScreenView(Context context) {
		this(context, null);
	}

	/**
	 * Stored only; the button picks it up when initView next runs.
	 */
	public void setCancelListener(View.OnClickListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	public DownloadingScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		post(new Runnable() {

			@Override
			public void run() {
				initView();

			}
		});

	}

	private void initView() {
		// Clears the previous inflation so a rebuild does not stack layouts.
		removeAllViews();
		BaseActivity baseActivity = (BaseActivity) getContext();
		LayoutInflater.from(getContext()).inflate(baseActivity.isPortrait() ? R.layout.downloading_screen : R.layout.downloading_screen_land, DownloadingScreenView.this);
		cancelButton = (Button) findViewById(R.id.splash_cancel_download);
		cancelButton.setOnClickListener(cancelListener);
		// GONE rather than INVISIBLE, so without a listener the button also takes no space.
		cancelButton.setVisibility(cancelListener == null ? View.GONE : View.VISIBLE);
	}

}
