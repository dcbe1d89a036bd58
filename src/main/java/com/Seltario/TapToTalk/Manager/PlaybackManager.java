/*
 * A lazily created singleton holds at most one MediaPlayer at a time. play, isPlaying and
 * releaseMediaPlayer synchronize on it. As a result, play frees the previous player before it
 * builds a new one, and a failed setup leaves the field null, so isPlaying then reports false.
 */
package com.Seltario.TapToTalk.Manager;

import android.media.MediaPlayer;

import com.Seltario.TapToTalk.Log;

/**
 * Plays one picture sound at a time; a new play stops the last one, and a muted manager plays
 * nothing.
 */
public class PlaybackManager {
	private static PlaybackManager instance;

	private MediaPlayer mediaPlayer;
	private boolean soundEnabled = true;

	public static synchronized PlaybackManager getInstance() {
		if (instance == null) {
			instance = new PlaybackManager();
		}
		return instance;
	}

	public synchronized void play(String path, MediaPlayer.OnCompletionListener listener) {
		// Release comes before the mute check, so a play call while muted still stops a sound that
		// is already running.
		releaseMediaPlayer();
		if (!soundEnabled) {
			return;
		}
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(path);
			mediaPlayer.setOnCompletionListener(listener);
			// prepare is the blocking form: it loads the file on the calling thread before start
			// is reached.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			Log.e("Can not play " + path + ": " + e);
			releaseMediaPlayer();
		}
	}

	public synchronized boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
		if (!soundEnabled) {
			releaseMediaPlayer();
		}
	}

	public synchronized void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
