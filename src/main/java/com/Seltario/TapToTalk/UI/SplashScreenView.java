package com.Seltario.TapToTalk.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.Seltario.TapToTalk.R;

/**
 * Loading panel that StartScreen shows while it reads the album: a progress bar and a message.
 */
public class SplashScreenView extends LinearLayout {

	public SplashScreenView(Context context) {
		// Delegating with null attrs lets code and XML layouts build the same view.
		this(context, null);
	}

	public SplashScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With this view as root, the contents of splash_screen become its children.
		LayoutInflater.from(getContext()).inflate(R.layout.splash_screen, SplashScreenView.this);
	}

}
