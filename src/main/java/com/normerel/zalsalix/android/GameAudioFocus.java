package com.normerel.zalsalix.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds audio focus for the game, pausing its music and sounds while focus is lost and resuming
 * them when it comes back.
 */
final class GameAudioFocus implements AudioManager.OnAudioFocusChangeListener {
	private final AudioManager manager;
	private final AudioFocusRequest request;
	/** Whether this request succeeded, so nothing is abandoned that was never held. */
	private boolean held;
	/** Whether focus was taken away and the game's audio paused. */
	private boolean lost;

	public GameAudioFocus(Context context) {
		manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Focus changes are delivered on the main thread.
		request =
				new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(
						new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(
								AudioAttributes.CONTENT_TYPE_MOVIE).build()).setOnAudioFocusChangeListener(this,
										new Handler(Looper.getMainLooper())).build();
	}

	public void acquire() {
		if (manager == null)
			return;
		lost = false;
		// A denied request leaves held false, so release abandons nothing.
		held = manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public boolean isLost() {
		return lost;
	}

	@Override
	public void onAudioFocusChange(int change) {
		switch (change) {
			case AudioManager.AUDIOFOCUS_GAIN -> {
				// Resumes only what a loss paused. A gain without an earlier loss changes nothing.
				if (lost) {
					lost = false;
					PreparedMusic.resumeAll();
					PooledSounds.resumeAll();
				}
			}
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS -> {
				lost = true;
				PreparedMusic.pauseAll();
				PooledSounds.pauseAll();
			}
			// Ducking is ignored.
			default -> {
			}
		}
	}

	public void release() {
		// Cleared even without a manager, so isLost reads false after release.
		lost = false;
		if (manager == null)
			return;
		if (held) {
			manager.abandonAudioFocusRequest(request);
		}
		held = false;
	}
}
