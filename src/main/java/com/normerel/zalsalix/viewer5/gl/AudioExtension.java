package com.normerel.zalsalix.viewer5.gl;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.parsers.facefx.SpeechEnvelope;
import com.normerel.zalsalix.viewer5.AudioContext;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Audio hook for the viewer. Only createContext and play must be implemented. Every other method
 * has a default that loads through Gdx.audio or does nothing.
 */
public interface AudioExtension {
	AudioContext createContext(boolean threaded);
	
	default Sound newSound(FileHandle fileHandle) {
		return Gdx.audio.newSound(fileHandle);
	}

	default Music newMusic(FileHandle fileHandle) {
		return Gdx.audio.newMusic(fileHandle);
	}

	/**
	 * Like {@link #newSound}, for implementations that may not have the file's
	 * data yet. The default simply calls {@link #newSound}.
	 */
	default Sound newSoundIfReady(final FileHandle fileHandle) {
		// This default goes through newSound, so overriding newSound alone also changes what this
		// returns.
		return newSound(fileHandle);
	}

	/** Starts reading the file's data without constructing anything. No-op by default. */
	default void prefetchSound(final FileHandle fileHandle) {
	}

	/**
	 * Creates the sound asynchronously and hands it to the consumer. Returns false
	 * when this isn't possible; the default always returns false.
	 */
	default boolean newSoundLater(final FileHandle fileHandle,
			final Consumer<Sound> onLoaded) {
		return false;
	}

	/** Default: no speech envelope (null). */
	default Supplier<SpeechEnvelope> speechEnvelope(final FileHandle fileHandle) {
		return null;
	}

	/** No-op by default. */
	default void finishLoading(final long soundId) {
	}

	/** Default: always reports the load as done. */
	default boolean awaitLoading(final long soundId) {
		return true;
	}

	/** Returns 0 when unknown, which is the default. */
	default float duration(final Sound sound) {
		return 0;
	}

	/**
	 * Returns the sound id that finishLoading, awaitLoading, seek and setPosition take.
	 * rolloffFactor and maxDistance shape attenuation when positional is true.
	 */
	long play(Sound sound, float volume, float pitch, float x, float y, float z, boolean positional, float rolloffFactor,
			float maxDistance, boolean loop);

	/** Default: non-positional play at the origin without attenuation; the pan is ignored. */
	default long playPanned(Sound sound, float volume, float pitch, float pan, boolean loop) {
		return play(sound, volume, pitch, 0, 0, 0, false, 1, 1, loop);
	}

	/** No-op by default. */
	default void seek(Sound sound, long soundId, float position) {
	}

	/** Move a playing (or queued) sound. No-op by default. */
	default void setPosition(Sound sound, long soundId, float x, float y, float z, float rolloffFactor, float maxDistance) {
	}
}
