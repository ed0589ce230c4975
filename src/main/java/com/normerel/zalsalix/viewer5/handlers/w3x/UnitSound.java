/*
 * Reads one row of a sound table into an entry that can be played, and plays its files through the
 * audio context's graph. Each play picks a file, builds a panner at the point, feeds a buffer
 * source into it, and starts it with a pitch drawn around the entry's pitch. The start volume is
 * the entry's volume scaled by its mixer channel. Sounds and file lengths are read lazily and
 * cached by file index, so the sounds and durations arrays stay aligned with files. Started voices
 * are kept by id so that stop can end them. The end time of the last unit answer is static and
 * shared by every entry, so answers of different units never overlap.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.DataSourceFileHandle;
import com.normerel.zalsalix.viewer5.AudioBufferSource;
import com.normerel.zalsalix.viewer5.AudioContext;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.AudioPanner;
import com.normerel.zalsalix.viewer5.gl.Extensions;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSoundMixer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SoundFileDuration;

import java.io.IOException;
import java.io.InputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A sound set entry of the unit and interface sound tables: its files, one of which each play
 * picks, with the entry's volume, pitch, distances, mixer channel and looping flag.
 */
public class UnitSound {
	/**
	 * Only files that the data source holds are added here, so an index into files, sounds and
	 * durations always names a path that resolved. The two arrays are sized from this list once
	 * the constructor has filled it.
	 */
	private final List<FileHandle> files = new ArrayList<>();
	/** The files' sounds, each read on its first play. */
	private final Sound[] sounds;
	/** The files' lengths in seconds, -1 until measured. */
	private final float[] durations;
	private final float volume;
	private final float pitch;
	private final float pitchVariance;
	private final float minDistance;
	private final float distanceCutoff;
	private final int channel;
	private final boolean looping;
	/** The sound of each voice that plays, by voice id, so that it can be stopped. */
	private final Map<Long, Sound> voices = new HashMap<>();
	/** Until when the last unit's answer plays; no answer starts before. */
	private static long responseEndMillis;
	private float lastPlayedDuration;

	/**
	 * A null row gives an entry with no files, unit volume and pitch, no variance, no minimum
	 * distance, the largest cutoff and no looping, so every play of it returns -1.
	 */
	private UnitSound(final DataSource dataSource, final Element row) {
		if (row != null) {
			// The table's volume runs from 0 to 127.
			this.volume = row.getFieldFloatValue("Volume") / 127f;
			// Pitch falls back to 1 only when the field is absent; a field that is present is read
			// as it stands.
			this.pitch = row.hasField("Pitch") ? row.getFieldFloatValue("Pitch") : 1;
			this.pitchVariance = row.getFieldFloatValue("PitchVariance");
			this.minDistance = row.getFieldFloatValue("MinDistance");
			this.distanceCutoff = row.getFieldFloatValue("DistanceCutoff");
			this.channel = row.getFieldValue("Channel");
			// Looping is on when the Flags text contains LOOPING anywhere in it.
			this.looping = row.getField("Flags").contains("LOOPING");
			final String directory = row.getField("DirectoryBase");
			// Each file name is joined straight onto DirectoryBase, so any separator must already
			// be part of the base. Names that resolve to no file are dropped rather than kept as
			// empty slots.
			for (final String file : row.getFieldAsList("FileNames")) {
				final FileHandle handle = soundFile(dataSource, directory + file);
				if (handle != null) {
					this.files.add(handle);
				}
			}
		}
		else {
			this.volume = 1;
			this.pitch = 1;
			this.pitchVariance = 0;
			this.minDistance = 0;
			this.distanceCutoff = Float.MAX_VALUE;
			this.channel = 0;
			this.looping = false;
		}
		// The arrays are sized after the files are gathered, so each slot matches a file index;
		// durations start at -1, the value getDuration reads as not yet measured.
		this.sounds = new Sound[this.files.size()];
		this.durations = new float[this.files.size()];
		java.util.Arrays.fill(this.durations, -1);
	}

	/**
	 * The entry of the table's row named by the sound name and type together; an entry of no files,
	 * which plays nothing, when the table lacks the row.
	 */
	public static UnitSound create(final DataSource dataSource, final DataTable table, final String soundName,
			final String soundType) {
		// The row key is the two strings joined, so sound name Knight and type Yes look up the row
		// KnightYes.
		return new UnitSound(dataSource, table.get(soundName + soundType));
	}

	/**
	 * The recording for a sound path, under its own name or another sound extension, or null when
	 * the data source holds none.
	 *
	 * @param dataSource where the sound files are read
	 * @param path the sound's asset path
	 */
	public static FileHandle soundFile(final DataSource dataSource, final String path) {
		// The resolved path may differ from the one asked for in its extension. The has check is
		// made on that resolved path, so a missing file gives null rather than a handle to
		// nothing.
		final String resolved = DataSourceFileHandle.resolveSoundPath(dataSource, path);
		if (!dataSource.has(resolved)) {
			return null;
		}
		return DataSourceFileHandle.ofResolved(dataSource, resolved);
	}

	public boolean isLooping() {
		return this.looping;
	}

	/** How many files the entry picks from. */
	public int getSoundCount() {
		return this.files.size();
	}

	/** Fetches every file of the entry ahead, so that its first play does not wait. */
	public void prefetch() {
		preload();
	}

	/** Fetches the file of the index ahead. */
	public void prefetch(final int index) {
		// Out-of-range indexes, including any index on an entry without files, are ignored here,
		// because sound(index) itself does no bounds check.
		if ((index >= 0) && (index < this.sounds.length)) {
			sound(index);
		}
	}

	/** The length of the first file in seconds; 0 for an entry without files. */
	public float getDuration() {
		return getDuration(0);
	}

	/** The length of the file of the index in seconds, measured once; 0 when it cannot be. */
	public float getDuration(final int index) {
		if ((index < 0) || (index >= this.files.size())) {
			return 0;
		}
		// A negative value means not measured. A failed read stores 0, so a broken file is read
		// only once and later calls return 0 at once.
		if (this.durations[index] < 0) {
			try (InputStream stream = this.files.get(index).read()) {
				this.durations[index] = SoundFileDuration.read(stream);
			}
			catch (final IOException | RuntimeException e) {
				this.durations[index] = 0;
			}
		}
		return this.durations[index];
	}

	/** Fetches a script's sound file ahead of its first play. */
	public static void prefetchSound(final DataSource dataSource, final ScriptFile file) {
		// Without an audio backend or without a file the sound stays as it was, so getSound keeps
		// returning null for a file that could not be fetched. Each successful call builds a new
		// sound over any earlier one.
		if ((file.handle != null) && (Extensions.audio != null)) {
			file.sound = Extensions.audio.newSound(file.handle);
		}
	}

	/** A sound file that a script names, as the data holds it (under another sound extension maybe). */
	public static final class ScriptFile {
		private final String name;
		private final FileHandle handle;
		private Sound sound;
		private float duration = -1;

		public ScriptFile(final DataSource dataSource, final String name) {
			this.name = name;
			this.handle = soundFile(dataSource, name);
		}

		public String getName() {
			return this.name;
		}

		/** The file of the data, or null when the data holds none. */
		public FileHandle getHandle() {
			return this.handle;
		}

		/** The sound fetched ahead, or null. */
		public Sound getSound() {
			return this.sound;
		}

		/** The file's length in seconds, measured once; 0 when there is no file or it cannot be. */
		public float getDuration() {
			// -1 marks not measured. With no handle the field stays -1 for good, and the Math.max
			// below turns that into 0 on every call.
			if ((this.duration < 0) && (this.handle != null)) {
				try (InputStream stream = this.handle.read()) {
					this.duration = SoundFileDuration.read(stream);
				}
				catch (final IOException | RuntimeException e) {
					this.duration = 0;
				}
			}
			return Math.max(0, this.duration);
		}
	}

	/** Reads every file of the entry now, so that its first play does not wait. */
	public void preload() {
		// sound(i) builds and caches each one. Slots stay null while there is no audio backend,
		// and a later call tries again.
		for (int i = 0; i < this.sounds.length; i++) {
			sound(i);
		}
	}

	private Sound sound(final int index) {
		// A sound is built on first use and cached in its slot. With no audio backend nothing is
		// built and null is returned, which the play path turns into -1.
		if ((this.sounds[index] == null) && (Extensions.audio != null)) {
			this.sounds[index] = Extensions.audio.newSound(this.files.get(index));
		}
		return this.sounds[index];
	}

	/** Plays one of the files at the point, looping as the entry says; the voice id, or -1. */
	public long play(final AudioContext audioContext, final float x, final float y, final float z) {
		return play(audioContext, x, y, z, this.looping);
	}

	/**
	 * Plays one of the files, picked at random, at the point in the context's world; the voice id,
	 * or -1 when nothing plays (no context, no file, or out of the listener's hearing).
	 */
	public long play(final AudioContext audioContext, final float x, final float y, final float z,
			final boolean looping) {
		if ((audioContext == null) || this.files.isEmpty()) {
			return -1;
		}
		// The index is uniform over the files: with three files, Math.random() * 3 truncates to 0,
		// 1 or 2.
		return play(audioContext, (int) (Math.random() * this.files.size()), x, y, z, looping);
	}

	/**
	 * A unit's answer to its player (what, yes, ready...), with the file of the index at the unit:
	 * it plays only once the last answer of any unit is over. Whether it plays.
	 */
	public boolean playUnitResponse(final AudioContext audioContext, final RenderUnit unit) {
		// With no files the index is 0, which the range check of the next method rejects, so the
		// call returns false.
		return playUnitResponse(audioContext, unit, (int) (Math.random() * this.files.size()));
	}

	public boolean playUnitResponse(final AudioContext audioContext, final RenderUnit unit, final int index) {
		final long now = System.currentTimeMillis();
		// responseEndMillis is static, so an answer of any entry blocks every other entry's answer
		// until it ends.
		if ((now < responseEndMillis) || (index < 0) || (index >= this.files.size())) {
			return false;
		}
		this.lastPlayedDuration = getDuration(index);
		// The block lasts the file's measured length: a 1.5 second file sets the end 1500 ms after
		// now, and a file whose length could not be read gives 0 and blocks nothing. The time is
		// claimed before play runs, so true means the answer was allowed, whatever play returns.
		responseEndMillis = now + (long) (this.lastPlayedDuration * 1000);
		play(audioContext, index, unit.getX(), unit.getY(), unit.getZ(), false);
		return true;
	}

	/** The length in seconds of the file of the last answer played. */
	public float getLastPlayedDuration() {
		return this.lastPlayedDuration;
	}

	private long play(final AudioContext audioContext, final int index, final float x, final float y, final float z,
			final boolean looping) {
		if (audioContext == null) {
			return -1;
		}
		// The sound is built here if no prefetch built it; null means there is no audio backend.
		final Sound sound = sound(index);
		if (sound == null) {
			return -1;
		}
		// Each play gets its own panner at the point, connected to the context's destination, so
		// voices at different places pan on their own. setDistances takes the cutoff first and the
		// minimum distance second.
		final AudioPanner panner = audioContext.createPanner();
		panner.setPosition(x, y, z);
		panner.setDistances(this.distanceCutoff, this.minDistance);
		panner.connect(audioContext.destination);
		final AudioBufferSource source = audioContext.createBufferSource();
		source.buffer = sound;
		// The start below scales the entry's volume by the channel's scale in the mixer that
		// CSoundMixer.audible() returns: 0.8 at a scale of 0.5 plays at 0.4. A pitch of 1 with a
		// variance of 0.1 gives a pitch from 0.9 up to just under 1.1.
		source.connect(panner);
		// Pitch is uniform in pitch +- pitchVariance.
		final long id = source.start(0, this.volume * CSoundMixer.audible().channelScale(this.channel),
				(this.pitch + ((float) Math.random() * this.pitchVariance * 2)) - this.pitchVariance, looping);
		// Only voices that started are kept, each with the Sound that made it, because stopping a
		// voice needs the Sound that owns the id.
		if (id != -1) {
			this.voices.put(id, sound);
		}
		return id;
	}

	/**
	 * Plays one of the files at the unit's place, looping as given (or as the entry says for
	 * null); the voice id, or -1. The place is where the unit stands when it starts.
	 */
	public long playFollowing(final AudioContext audioContext, final float x, final float y, final float z,
			final Boolean looping, final float[] location) {
		// A null Boolean means the entry's own looping flag.
		return play(audioContext, x, y, z, looping == null ? this.looping : looping);
	}

	/** Stops every voice of the sound. */
	public void stop() {
		// The ids are copied first because stop(id) removes each one from voices while the loop
		// runs.
		for (final Long id : new ArrayList<>(this.voices.keySet())) {
			stop(id);
		}
	}

	public void stop(final long id) {
		// An id that is not in voices, because it was already stopped or never started here, does
		// nothing.
		final Sound sound = this.voices.remove(id);
		if (sound != null) {
			sound.stop(id);
		}
	}
}
