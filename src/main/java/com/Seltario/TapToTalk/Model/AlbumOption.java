/*
 * Serializable holder of per-album display choices: whether the text and sound toggles may be
 * used, whether the top picture is hidden, a start screen number, whether text shows at first, and
 * a caption position string. FunctionBar.init reads these to enable its toggle buttons and to set
 * the starting text state and caption position.
 */
package com.Seltario.TapToTalk.Model;

import java.io.Serializable;

public class AlbumOption implements Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -618095408404283077L;

	private boolean textToggle;
	private boolean muteButton;
	private boolean noTopPic;
	private int startScreen;
	private boolean textDisplay;
	private String captionPosition;

	public boolean isNoTopPic() {
		return noTopPic;
	}

	public void setNoTopPic(boolean noTopPic) {
		this.noTopPic = noTopPic;
	}

	public boolean isTextDisplay() {
		return textDisplay;
	}

	public void setTextDisplay(boolean textDisplay) {
		this.textDisplay = textDisplay;
	}

	public int getStartScreen() {
		return startScreen;
	}

	public void setStartScreen(int startScreen) {
		this.startScreen = startScreen;
	}

	public boolean isTextToggle() {
		return textToggle;
	}

	public void setTextToggle(boolean textToggle) {
		this.textToggle = textToggle;
	}

	public boolean isMuteButton() {
		return muteButton;
	}

	public void setMuteButton(boolean muteButton) {
		this.muteButton = muteButton;
	}

	public String getCaptionPosition() {
		return captionPosition;
	}

	public void setCaptionPosition(String captionPosition) {
		this.captionPosition = captionPosition;
	}

	/**
	 * Reports only the two toggle flags; the other four fields are left out of the string.
	 */
	@Override
	public String toString() {
		return "Can toogle text: " + textToggle + ", Can toogle sound: " + muteButton;
	}
}
