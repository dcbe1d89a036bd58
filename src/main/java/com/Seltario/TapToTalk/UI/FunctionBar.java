/*
 * Bar of five text buttons (home, back, text, speaker, album) that forward clicks to a
 * FunctionBarListener. Text and speaker act as toggles through their selected state. The text
 * toggle keeps its state locally and reports it along with the caption position. The speaker
 * toggle reads and writes the global sound flag in the PlaybackManager singleton. The constructor
 * only inflates the bar; init must follow to attach the listener and apply an AlbumOption. A null
 * option leaves both toggles usable.
 */
package com.Seltario.TapToTalk.UI;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Seltario.TapToTalk.Manager.PlaybackManager;
import com.Seltario.TapToTalk.Model.AlbumOption;
import com.Seltario.TapToTalk.R;

/**
 * Navigation and toggle bar. Every resize rebuilds it and applies its album option and text state
 * again.
 */
public class FunctionBar extends LinearLayout {
	/**
	 * Created in the constructor after the first inflation; onSizeChanged uses it to post the
	 * rebuild.
	 */
	Handler handler;
	TextView home;
	TextView back;
	TextView text;
	TextView speaker;
	TextView album;
	AlbumOption albumOption;
	/**
	 * Copied from the album option in init and passed along on each text toggle; it stays null
	 * until init gets a non-null option.
	 */
	private String captionPosition;
	FunctionBarListener listener;

	public FunctionBar(Context context) {
		this(context, null);
	}

	public FunctionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFuntionBar(context);
		handler = new Handler();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Zero sizes, such as a hidden or collapsed bar, skip the rebuild.
		if (w > 0 && h > 0) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The rebuild creates new buttons, so the album option and the text state are
					// applied to them again.
					boolean showText = text.isSelected();
					initFuntionBar(FunctionBar.this.getContext());
					init(albumOption, listener);
					// init resets the selection from albumOption.isTextDisplay, so restoring
					// showText afterwards keeps the user's choice instead of the album default.
					text.setSelected(showText);
					text.setText(showText ? getResources().getString(R.string.text) : getResources().getString(R.string.not_text));
				}
			});
		}
	}

	/**
	 * Empty handler set on home, back and album, while text and speaker get handlers that swap
	 * their labels.
	 */
	public View.OnFocusChangeListener dummyFocus = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

		}
	};

	public void initFuntionBar(Context context) {
		// Required because this runs again on every resize; otherwise each rebuild adds another
		// bar.
		removeAllViews();
		LayoutInflater.from(context).inflate(R.layout.function_bar, FunctionBar.this);

		// initButtons
		home = (TextView) findViewById(R.id.homeButton);
		back = (TextView) findViewById(R.id.backButton);
		text = (TextView) findViewById(R.id.textButton);
		speaker = (TextView) findViewById(R.id.muteButton);
		album = (TextView) findViewById(R.id.albumButton);

		// setUpListener
		home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (null != listener)
					listener.gotoHome();
			}
		});

		home.setOnFocusChangeListener(dummyFocus);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (null != listener)
					listener.onBack();
			}
		});
		back.setOnFocusChangeListener(dummyFocus);
		text.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// A null option allows the toggle; an option with textToggle false makes clicks do
				// nothing.
				if (albumOption == null || albumOption.isTextToggle()) {
					text.setSelected(!text.isSelected());
					text.setText(text.isSelected() ? FunctionBar.this.getResources().getString(R.string.text) : FunctionBar.this.getResources().getString(R.string.not_text));
					if (listener != null)
						listener.toogleText(text.isSelected(), captionPosition);
				}
			}
		});
		text.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While focused, the label shows the state a click would switch to; on losing
				// focus it shows the current state. For example, a selected text button reads
				// not_text while it has focus.
				if (hasFocus)
					text.setText(text.isSelected() ? FunctionBar.this.getResources().getString(R.string.not_text) : FunctionBar.this.getResources().getString(R.string.text));
				else
					text.setText(text.isSelected() ? FunctionBar.this.getResources().getString(R.string.text) : FunctionBar.this.getResources().getString(R.string.not_text));

			}
		});
		// Default before init; a non-null option later replaces it with isTextDisplay.
		text.setSelected(true);

		speaker.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (albumOption == null || albumOption.isMuteButton()) {
					// The new state is the negation of the global flag, not of this view's
					// selection, so the bar stays in step with sound changes made elsewhere.
					speaker.setSelected(!PlaybackManager.getInstance().isSoundEnabled());
					PlaybackManager.getInstance().setSoundEnabled(speaker.isSelected());
					speaker.setText(speaker.isSelected() ? FunctionBar.this.getResources().getString(R.string.speaker) : FunctionBar.this.getResources().getString(R.string.mute));
					if (listener != null)
						listener.onSpeakerChanged();
				}
			}
		});
		speaker.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					speaker.setText(speaker.isSelected() ? FunctionBar.this.getResources().getString(R.string.mute) : FunctionBar.this.getResources().getString(R.string.speaker));
				else
					speaker.setText(speaker.isSelected() ? FunctionBar.this.getResources().getString(R.string.speaker) : FunctionBar.this.getResources().getString(R.string.mute));

			}
		});

		// Only the selection is set here; the label is set later by init or by a click.
		speaker.setSelected(PlaybackManager.getInstance().isSoundEnabled());

		album.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (null != listener)
					listener.gotoAlbum();
			}
		});
		album.setOnFocusChangeListener(dummyFocus);
	}

	/**
	 * Current state of the text toggle, as the user or init last set it.
	 */
	public boolean showText() {
		return text.isSelected();
	}

	/**
	 * Callbacks for the five buttons; toogleText receives the new text state and the current
	 * caption position.
	 */
	public static interface FunctionBarListener {
		public void gotoHome();

		public void onBack();

		public void toogleText(boolean textEnable, String captionPosistion);

		public void onSpeakerChanged();

		public void gotoAlbum();
	}

	/**
	 * Stores the listener even when the option is null. In that case button enablement, labels and
	 * captionPosition are left unchanged, and the click handlers allow both toggles.
	 */
	public void init(AlbumOption albumOption, FunctionBarListener listener) {
		this.listener = listener;
		System.out.println("Option: " + albumOption);
		this.albumOption = albumOption;
		if (albumOption != null) {
			// A disabled view receives no clicks, and the click handlers also check the option, so
			// both paths block the toggle.
			text.setEnabled(albumOption.isTextToggle());
			speaker.setEnabled(albumOption.isMuteButton());
			speaker.setText(speaker.isSelected() ? getResources().getString(R.string.speaker) : getResources().getString(R.string.mute));
			text.setSelected(albumOption.isTextDisplay());
			text.setText(text.isSelected() ? getResources().getString(R.string.text) : getResources().getString(R.string.not_text));
			captionPosition = albumOption.getCaptionPosition();
		}

	}

	public String getCaptionPosition() {
		return captionPosition;
	}

	@Override
	public boolean isInEditMode() {
		return true;
	}

}
