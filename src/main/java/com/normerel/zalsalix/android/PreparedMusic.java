/*
 * Wraps an Android MediaPlayer behind the libGDX Music interface, keeping play state, looping,
 * volume, pan and a pending seek in fields until background preparation hands over a ready player,
 * which then receives them. Every track joins a shared list so the static pause and resume calls
 * reach each open one, and a shared background flag decides whether a ready or newly played track
 * actually starts. Instance methods lock the track because the preparing worker and callers touch
 * the same fields.
 */
package com.normerel.zalsalix.android;

import android.media.MediaPlayer;
import android.util.Log;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Music.OnCompletionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Prepares each music track on a worker thread, so MediaPlayer.prepare()
// does not block the thread that creates the music.
final class PreparedMusic implements Music {

	/**
	 * A single daemon thread prepares tracks one at a time in submission order and does not keep
	 * the process alive.
	 */
	private static final ExecutorService PREPARER = Executors.newSingleThreadExecutor(runnable -> {
		final Thread thread = new Thread(runnable, "MusicPrepare");
		thread.setDaemon(true);
		return thread;
	});
	private static final List<PreparedMusic> OPEN = new ArrayList<>();
	private static boolean inBackground;

	private MediaPlayer player;
	private boolean disposed;
	private boolean playing;
	private boolean looping;
	private float volume = 1f;
	private float pan;
	private OnCompletionListener listener;
	private float pendingPosition = -1f;
	private boolean pausedInBackground;

	public PreparedMusic(final String fileName) {
		synchronized (OPEN) {
			OPEN.add(this);
			// a track created while backgrounded starts out paused
			pausedInBackground = inBackground;
		}
		PREPARER.execute(() -> prepare(fileName));
	}

	// Pauses every open track when the app leaves the foreground; resumeAll
	// restarts the ones still marked as playing.
	public static void pauseAll() {
		for (final PreparedMusic music : open(true)) {
			music.background(true);
		}
	}

	public static void resumeAll() {
		for (final PreparedMusic music : open(false)) {
			music.background(false);
		}
	}

	/**
	 * Sets the flag and copies the list under one lock, so callers iterate the copy and lock each
	 * track without holding OPEN.
	 */
	private static List<PreparedMusic> open(final boolean background) {
		synchronized (OPEN) {
			inBackground = background;
			return new ArrayList<>(OPEN);
		}
	}

	private void prepare(final String fileName) {
		synchronized (this) {
			if (disposed) {
				return;
			}
		}
		// Preparing outside the lock keeps other calls on this track from blocking; the second
		// disposed check catches a dispose that happened meanwhile.
		final MediaPlayer newPlayer = new MediaPlayer();
		try {
			newPlayer.setDataSource(fileName);
			newPlayer.prepare();
		} catch (final Exception e) {
			Log.e("Zalsalix", "Unable to open the music", e);
			newPlayer.release();
			return;
		}
		synchronized (this) {
			if (disposed) {
				newPlayer.release();
				return;
			}
			player = newPlayer;
			newPlayer.setOnCompletionListener(mp -> completed());
			newPlayer.setLooping(looping);
			applyVolume();
			if (pendingPosition >= 0) {
				// Stored seconds become milliseconds, e.g. 1.5 becomes 1500.
				newPlayer.seekTo((int) (pendingPosition * 1000));
				pendingPosition = -1f;
			}
			if (playing && !pausedInBackground) {
				newPlayer.start();
			}
		}
	}

	/**
	 * The side opposite the pan is scaled down, e.g. volume 0.8 with pan -0.5 gives left 0.8 and
	 * right 0.4; callers must ensure player is non-null.
	 */
	private void applyVolume() {
		float left = volume;
		float right = volume;
		if (pan < 0) {
			right *= 1 - Math.abs(pan);
		} else if (pan > 0) {
			left *= 1 - Math.abs(pan);
		}
		player.setVolume(left, right);
	}

	private synchronized void background(final boolean pause) {
		if (pause) {
			if (player != null && player.isPlaying()) {
				player.pause();
			}
			// playing stays set so resuming can restart the track.
			pausedInBackground = true;
		} else {
			pausedInBackground = false;
			if (player != null && playing && !player.isPlaying()) {
				player.start();
			}
		}
	}

	private void completed() {
		synchronized (this) {
			if (looping || disposed) {
				return;
			}
			// Clears playing only when a non-looping track ends, so isPlaying then reports false.
			playing = false;
		}
	}

	@Override
	public void dispose() {
		synchronized (OPEN) {
			OPEN.remove(this);
		}
		synchronized (this) {
			if (disposed) {
				return;
			}
			disposed = true;
			playing = false;
			if (player != null) {
				player.release();
				player = null;
			}
		}
	}

	@Override
	public synchronized float getPosition() {
		if (player != null) {
			// Milliseconds to seconds, e.g. 2500 gives 2.5; before preparation the unset pending
			// value -1 reports as 0.
			return player.getCurrentPosition() / 1000f;
		}
		return Math.max(0f, pendingPosition);
	}

	@Override
	public synchronized float getVolume() {
		return volume;
	}

	@Override
	public synchronized boolean isLooping() {
		return looping;
	}

	@Override
	public synchronized boolean isPlaying() {
		if (player != null && !pausedInBackground) {
			return playing && player.isPlaying();
		}
		// preparing, or paused in the background: still playing until stop()
		return playing && !disposed;
	}

	@Override
	public synchronized void pause() {
		playing = false;
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	@Override
	public synchronized void play() {
		if (disposed) {
			return;
		}
		playing = true;
		// While backgrounded this only records the intent; resumeAll starts the player.
		if (player != null && !pausedInBackground && !player.isPlaying()) {
			player.start();
		}
	}

	@Override
	public synchronized void setLooping(final boolean looping) {
		this.looping = looping;
		if (player != null) {
			player.setLooping(looping);
		}
	}

	@Override
	public synchronized void setOnCompletionListener(final OnCompletionListener listener) {
	}

	public synchronized void setPan(final float pan, final float volume) {
		this.pan = pan;
		this.volume = volume;
		if (player != null) {
			applyVolume();
		}
	}

	@Override
	public synchronized void setPosition(final float position) {
		if (player != null) {
			player.seekTo((int) (position * 1000));
		} else {
			pendingPosition = position;
		}
	}

	@Override
	public synchronized void setVolume(final float volume) {
		this.volume = volume;
		// Setting plain volume resets pan so both channels get the same level.
		this.pan = 0f;
		if (player != null) {
			applyVolume();
		}
	}

	@Override
	public synchronized void stop() {
		playing = false;
		// Clearing the pending seek stops a track still preparing from jumping there once ready.
		pendingPosition = -1f;
		if (player != null) {
			if (player.isPlaying()) {
				player.pause();
			}
			player.seekTo(0);
		}
	}
}
