package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound;

import com.badlogic.gdx.audio.Sound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CSoundVolumeGroup;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The engine-wide mix state for sound: one scale per volume group plus the
 * user options. It owns the channel to group mapping, the option scales, and
 * the playing-loop registry that lets an option change retune loops that are
 * already sounding.
 */
public final class CSoundMixer {
	/** Upper bound on tracked loops; the oldest is dropped first. */
	private static final int MAX_TRACKED_LOOPS = 512;

	private static float ambientOption = 1f;
	private static CSoundMixer audible = new CSoundMixer();
	private static float movementOption = 1f;
	private static float musicOption = 1f;
	private static float soundOption = 1f;

	/**
	 * Maps a sound channel to its volume group. Channel 0 has no group and rides
	 * the sound option.
	 */
	private static CSoundVolumeGroup groupOfChannel(final int channel) {
		return switch (channel) {
		case 0 -> null; // default: the sound option
		case 1, 2, 3, 4 -> CSoundVolumeGroup.UNITSOUNDS;
		case 5 -> CSoundVolumeGroup.COMBAT;
		case 6, 8 -> CSoundVolumeGroup.UI;
		case 7 -> CSoundVolumeGroup.MUSIC;
		case 9 -> CSoundVolumeGroup.UNITMOVEMENT;
		case 10 -> CSoundVolumeGroup.AMBIENTSOUNDS;
		case 14 -> CSoundVolumeGroup.FIRE;
		// Any channel not listed above, including negative ones, falls into SPELLS.
		default -> CSoundVolumeGroup.SPELLS; // the generic in-world sfx bucket
		};
	}

	/** The mixer that option changes and channel lookups go through. */
	public static CSoundMixer audible() {
		return audible;
	}

	/** The same option scale the channel mapping uses, exposed for music. */
	public static float getMusicOptionScale() {
		return musicOption;
	}

	private static float optionScale(final CSoundVolumeGroup group) {
		return switch (group) {
		case MUSIC -> musicOption;
		// Unit sounds stack two options: sound 0.8 and unit 0.5 give 0.4.
		case UNITSOUNDS -> soundOption * unitOption;
		case AMBIENTSOUNDS -> soundOption * ambientOption;
		case UNITMOVEMENT -> soundOption * movementOption;
		default -> soundOption;
		};
	}

	public static void setOptionScales(final float sound, final float music, final float ambient,
			final float movement, final float unitSound) {
		soundOption = sound;
		musicOption = music;
		ambientOption = ambient;
		movementOption = movement;
		unitOption = unitSound;
		final CSoundMixer mixer = audible;
		// Each tracked loop is reset from its stored pre-mix volume times the new channel scale,
		// so repeated option changes do not compound. Only loops on the current audible mixer are
		// retuned.
		for (final PlayingLoop loop : mixer.playingLoops) {
			loop.sound.setVolume(loop.id, loop.volume * mixer.channelScale(loop.channel));
		}
	}

	// Unit sound rides on top of the generic sfx level.
	private static float unitOption = 1f;
	private boolean cinematicAudio;
	private String environment = "";
	private final float[] groupScales = new float[CSoundVolumeGroup.VALUES.length];
	private final Deque<PlayingLoop> playingLoops = new ArrayDeque<>();
	private Runnable musicScaleListener;

	public CSoundMixer() {
		reset();
	}

	/**
	 * The combined volume scale for a channel: its group scale times the user
	 * option for its group. Unmapped channels ride the sound option.
	 */
	public float channelScale(final int channel) {
		final CSoundVolumeGroup group = groupOfChannel(channel);
		// Channel 0 ignores every group scale. For example, channel 1 with a UNITSOUNDS group
		// scale of 0.5, sound option 0.8 and unit option 0.5 gives 0.5 * 0.8 * 0.5 = 0.2.
		return group == null ? soundOption : groupScales[group.ordinal()] * optionScale(group);
	}

	public String getEnvironment() {
		return environment;
	}

	public float getGroupScale(final CSoundVolumeGroup group) {
		return groupScales[group.ordinal()];
	}

	public boolean isCinematicAudio() {
		return cinematicAudio;
	}

	/**
	 * Registers a sound that started looping, so a later option change can move it.
	 */
	public void loopStarted(final Sound sound, final long id, final float effectiveVolume, final int channel) {
		// Once 512 loops are tracked, the oldest entry is dropped. An evicted loop keeps sounding
		// but no longer follows option changes.
		if (playingLoops.size() >= MAX_TRACKED_LOOPS) {
			playingLoops.removeFirst();
		}
		playingLoops.addLast(new PlayingLoop(sound, id, effectiveVolume, channel));
	}

	public void loopStopped(final Sound sound, final long id) {
		// Both the id and the Sound instance must match, because ids from different Sound objects
		// can coincide.
		playingLoops.removeIf(loop -> loop.id == id && loop.sound == sound);
	}

	/** Unregisters every tracked loop of a sound. */
	public void loopsStopped(final Sound sound) {
		playingLoops.removeIf(loop -> loop.sound == sound);
	}

	/** Makes this mixer the one returned by {@link #audible()}. */
	public void makeAudible() {
		audible = this;
	}

	public float musicScale() {
		// For example, a group scale of 0.5 and a music option of 0.6 give 0.3.
		return groupScales[CSoundVolumeGroup.MUSIC.ordinal()] * musicOption;
	}

	/**
	 * Drops the tracked loops and the music listener; an audible mixer is replaced
	 * by a fresh one.
	 */
	public void release() {
		playingLoops.clear();
		musicScaleListener = null;
		// Replacing an audible mixer on release means audible() never hands out a mixer whose
		// loops and listener were just dropped.
		if (audible == this) {
			audible = new CSoundMixer();
		}
	}

	public void reset() {
		for (int i = 0; i < groupScales.length; i++) {
			groupScales[i] = 1f;
		}
		// When called from the constructor, no listener is set yet, so nothing is notified.
		notifyMusic();
	}

	public void setCinematicAudio(final boolean cinematicAudio) {
		this.cinematicAudio = cinematicAudio;
	}

	public void setEnvironment(final String tileset) {
		this.environment = tileset == null ? "" : tileset;
	}

	/** Sets a group scale, clamped to [0, 1]. */
	public void setGroupScale(final CSoundVolumeGroup group, final float scale) {
		// Only MUSIC changes reach the listener, since musicScale() reads no other group.
		groupScales[group.ordinal()] = Math.max(0f, Math.min(1f, scale));
		if (group == CSoundVolumeGroup.MUSIC) {
			notifyMusic();
		}
	}

	public void setMusicScaleListener(final Runnable musicScaleListener) {
		this.musicScaleListener = musicScaleListener;
	}

	/** Stops and forgets every tracked loop. */
	public void stopLoops() {
		for (final PlayingLoop loop : playingLoops) {
			// The stored volumes are discarded along with the entries, so stopped loops are never
			// retuned.
			loop.sound.stop(loop.id);
		}
		playingLoops.clear();
	}

	private void notifyMusic() {
		if (musicScaleListener != null) {
			musicScaleListener.run();
		}
	}

	static final class PlayingLoop {
		private final int channel;
		private final long id;
		private final Sound sound;
		private final float volume;

		private PlayingLoop(final Sound sound, final long id, final float volume, final int channel) {
			this.sound = sound;
			this.id = id;
			this.volume = volume;
			this.channel = channel;
		}
	}
}
