package com.normerel.zalsalix.viewer5;

import com.badlogic.gdx.audio.Sound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSoundMixer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of positional loops.
 * <p>
 * A looping instance is told from a one-shot by its returned id: this registry
 * mints ids {@code <= -2}, so the id alone routes every stop to the right place.
 */
public final class SoundLoops {
	/** Positional loop id of {@code n} is {@code -2 - n}; never {@code -1}. */
	private static final long FIRST_ID = -2L;
	private static final Map<Long, PositionalLoop> PLACED = new HashMap<>();
	private static long nextId = FIRST_ID;

	private SoundLoops() {
	}

	/** Drops the loop with this id from the registry. */
	public static synchronized void forget(final long id) {
		PLACED.remove(id);
	}

	/** True when a registered loop of {@code sound} holds {@code playId}. */
	public static boolean isFollowed(final Sound sound, final long playId) {
		synchronized (SoundLoops.class) {
			for (final PositionalLoop loop : PLACED.values()) {
				if (loop.isOf(sound) && loop.holds(playId)) {
					return true;
				}
			}
		}
		return false;
	}

	/** True for any id that is not a loop id, or for a loop id still registered. */
	public static boolean isLive(final long playId) {
		if (!isLoopId(playId)) {
			return true;
		}
		synchronized (SoundLoops.class) {
			return PLACED.containsKey(playId);
		}
	}

	/** True for an id this registry issued, and for none other. */
	public static boolean isLoopId(final long playId) {
		// Excludes -1, which libgdx returns when a play fails, and every non-negative id.
		return playId <= FIRST_ID;
	}

	/** Hand out an id for a loop the registry is about to follow. */
	public static synchronized long register(final PositionalLoop loop) {
		// Post-decrement: the first loop gets -2, the next -3; ids are never reused, so a
		// forgotten id stays dead.
		final long id = nextId--;
		PLACED.put(id, loop);
		return id;
	}

	/** Stop one loop, leaving {@code sound}'s other loops alone. */
	public static void stop(final Sound sound, final long playId) {
		if (isLoopId(playId)) {
			final PositionalLoop loop;
			synchronized (SoundLoops.class) {
				loop = PLACED.get(playId);
			}
			if (loop != null) {
				loop.stop();
			}
		}
		else {
			// Plain ids belong to the Sound directly; the mixer is told that voice ended.
			sound.stop(playId);
			CSoundMixer.audible().loopStopped(sound, playId);
		}
	}

	/** Stop every registered loop of {@code sound}, then {@code sound} itself. */
	public static void stopAll(final Sound sound) {
		// Copied under the lock and stopped outside it, so a loop that forgets itself while
		// stopping cannot upset the map iteration.
		final List<PositionalLoop> loops = new ArrayList<>();
		synchronized (SoundLoops.class) {
			for (final PositionalLoop loop : PLACED.values()) {
				if (loop.isOf(sound)) {
					loops.add(loop);
				}
			}
		}
		for (final PositionalLoop loop : loops) {
			loop.stop();
		}
		// Ends any remaining instances of the sound, including ones no registered loop holds.
		sound.stop();
		CSoundMixer.audible().loopsStopped(sound);
	}

	/**
	 * Reports the lost voice to the mixer, then to every registered loop of
	 * {@code sound}.
	 */
	public static void voiceLost(final Sound sound, final long playId) {
		CSoundMixer.audible().loopStopped(sound, playId);
		// Same snapshot as stopAll; every loop of the sound hears the id, not only the one holding
		// it.
		final List<PositionalLoop> loops = new ArrayList<>();
		synchronized (SoundLoops.class) {
			for (final PositionalLoop loop : PLACED.values()) {
				if (loop.isOf(sound)) {
					loops.add(loop);
				}
			}
		}
		for (final PositionalLoop loop : loops) {
			loop.voiceLost(playId);
		}
	}
}
