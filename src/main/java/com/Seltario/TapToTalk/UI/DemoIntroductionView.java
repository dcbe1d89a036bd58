/*
 * LinearLayout showing the demo introduction. It inflates a portrait or landscape layout according
 * to the hosting BaseActivity's isPortrait, fills two text views with coloured HTML text and hooks
 * the start button to a stored listener. It rebuilds itself after every size change, so the layout
 * follows rotation. The Context must be a BaseActivity, or the cast in initView throws
 * ClassCastException.
 */
package com.Seltario.TapToTalk.UI;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Seltario.TapToTalk.BaseActivity;
import com.Seltario.TapToTalk.R;

public class DemoIntroductionView extends LinearLayout {
	TextView freeAlbumsTextView;
	TextView designAlbumsTextView;
	Button startButton;
	/**
	 * Applied to the button only inside initView, so a value set later takes effect at the next
	 * rebuild.
	 */
	View.OnClickListener startClickListener;

	public DemoIntroductionView(Context context) {
		this(context, null);
	}

	public DemoIntroductionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Does not touch the current button; call initView or wait for a size change to attach it.
	 */
	public void setStartClickListener(View.OnClickListener startClickListener) {
		this.startClickListener = startClickListener;
	}

	public Button getStartButton() {
		return startButton;
	}

	public void initView() {
		// Without this, each rebuild would add another copy of the layout under the old one.
		removeAllViews();
		BaseActivity baseActivity = (BaseActivity) getContext();
		// Inflates straight into this view as root, so the layout's children become its own
		// children.
		LayoutInflater.from(getContext()).inflate(baseActivity.isPortrait() ? R.layout.demo_introduction : R.layout.demo_introduction_land, DemoIntroductionView.this);
		freeAlbumsTextView = (TextView) findViewById(R.id.freeAlbums);
		designAlbumsTextView = (TextView) findViewById(R.id.designAlbums);
		startButton = (Button) findViewById(R.id.startStarterAlbumButton);
		startButton.setOnClickListener(startClickListener);
		String freeAlbums = "<font color=\"#4984c0\">You can get more</font><font color=\"#ff0700\"> free </font><font color=\"#4984c0\">Tap</font><font color=\"#ff0700\">To</font><font color=\"#4984c0\">Talk albums at:</font><br/> http://albums.example/free";
		String designAlbums = "<font color=\"#ff0700\">Design</font><font color=\"#4984c0\"> your own Tap</font><font color=\"#ff0700\">To</font><font color=\"#4984c0\">Talk albums.</font><br /><font color=\"#ff0700\">Add</font><font color=\"#4984c0\"> your own pictures and sounds.<br />For more information, go to:</font><br />http://www.albums.example";
		// Html.fromHtml turns the font colour tags into coloured spans and the br tags into line
		// breaks.
		freeAlbumsTextView.setText(Html.fromHtml(freeAlbums));
		designAlbumsTextView.setText(Html.fromHtml(designAlbums));

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Posting delays the rebuild until the current layout pass ends, so children are not
		// replaced while that pass is running.
		post(new Runnable() {

			@Override
			public void run() {
				initView();
			}
		});

	}

}
