/*
 * Gives an event object one sound, loaded lazily. whenReady plays a loaded sound at once. While a
 * background load runs, it queues callers. If no background load can start, it loads ownHandle
 * synchronously. dispose sets a flag so that a background result arriving afterwards is freed, not
 * kept.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Disposable;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.gl.Extensions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class EventObjectSound implements Disposable {
	private boolean disposed;
	private final FileHandle backgroundHandle;
	private final FileHandle ownHandle;
	private List<Consumer<Sound>> waiting;
	private Sound sound;

	/**
	 * @param backgroundHandle May be {@code null}, in which case this will treat
	 *                         ownHandle as the handle to use immediately.
	 */
	EventObjectSound(FileHandle backgroundHandle, FileHandle ownHandle) {
		this.backgroundHandle = backgroundHandle;
		this.ownHandle = ownHandle;
		// Takes the sound only if it is already available, so it may stay null until whenReady
		// loads it.
		this.sound = Extensions.audio.newSoundIfReady(backgroundHandle != null ? backgroundHandle : ownHandle);
	}

	void whenReady(Consumer<Sound> play) {
		if (sound != null) {
			play.accept(sound);
			return;
		}
		// A background load is already pending, so this caller is played along with the others
		// when it finishes.
		if (waiting != null) {
			waiting.add(play);
			return;
		}
		List<Consumer<Sound>> plays = new ArrayList<>();
		plays.add(play);
		boolean started = false;
		try {
			started = Extensions.audio.newSoundLater(backgroundHandle, made -> {
				// On failure the sound stays null and the queue is cleared, so the next whenReady
				// call starts a new attempt.
				waiting = null;
				if (disposed) {
					if (made != null) {
						made.dispose();
					}
					return;
				}
				if (made == null) {
					Log.warn("Sound file not read: " + backgroundHandle.path());
				} else {
					sound = made;
				}

				// Every queued caller receives the result, including a null one.
				for (Consumer<Sound> waitingPlay : plays) {
					waitingPlay.accept(made);
				}
			});
		} catch (RuntimeException exception) {
			// keep the false
		}
		if (started) {
			waiting = plays;
			return;
		}

		// Fallback when no background load started or it threw: on failure the error is logged and
		// play receives null.
		try {
			sound = Extensions.audio.newSound(ownHandle);
		} catch (RuntimeException exc) {
			Log.error(exc);
		}

		play.accept(sound);
	}

	@Override
	public void dispose() {
		// The flag lets a background load that finishes after disposal free its result.
		disposed = true;
		if (sound != null) {
			sound.dispose();
			sound = null;
		}
	}
}
