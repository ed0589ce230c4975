/*
 * Turns a ';'-separated track list into a chain of one-shot libGDX Music objects: play opens a
 * track from the data source, and its completion listener moves the index on and calls play again,
 * wrapping to the first track. Only one Music exists at a time, since every play first stops and
 * disposes the one before it. setMapMusic stores the map's list, and playMapMusic replays it
 * through the same playMusic path. optionsChanged always works the volume out afresh from the game
 * options times the script's share, so it runs for each new track and after each volume change.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import java.util.Random;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.util.DataSourceFileHandle;

/**
 * Plays the game's music: one track from the data at a time, at the volume of the game's options,
 * silent while the options turn music off. A script plays a list of tracks (separated by ';') one
 * after another, from the one it picks, over and over; the map's own music is such a list too.
 */
final class MusicPlayer {
	private final DataSource dataSource;
	private final Random random = new Random();
	private Music music;
	/** The tracks that play in turn, and the one that plays. */
	private String[] tracks = new String[0];
	/**
	 * Index into tracks of the one that plays; it means something only while tracks is not empty.
	 */
	private int track;
	/** The map's music as a script set it, and how its first track is picked. */
	private String mapTracks;
	private boolean mapRandom;
	private int mapIndex;
	/** The share of the options' music volume that a script gives the music. */
	private float scriptVolume = 1;

	MusicPlayer(final DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/** Plays the track once, in place of what plays. */
	public void playMusicOnce(final String track) {
		// With an empty list, play sets no completion listener, so this track ends with nothing
		// after it.
		this.tracks = new String[0];
		play(track, 0);
	}

	/**
	 * Plays the list of tracks from the one picked (at random, or the one of the index), from the
	 * position given in milliseconds.
	 */
	public void playMusic(final String trackList, final boolean randomTrack, final int index, final int fromMillis) {
		this.tracks = trackList == null || trackList.isEmpty() ? new String[0] : trackList.split(";");
		if (this.tracks.length == 0) {
			stop();
			return;
		}
		// A fixed index is held in range: with three tracks, index 5 plays the third and -1 the
		// first.
		this.track = randomTrack ? this.random.nextInt(this.tracks.length)
				: Math.max(0, Math.min(this.tracks.length - 1, index));
		play(this.tracks[this.track], fromMillis);
	}

	private void play(final String track, final int fromMillis) {
		stop();
		final String path = DataSourceFileHandle.resolveSoundPath(this.dataSource, track);
		// A track that cannot be found leaves no music at all, which also ends the chain of
		// tracks.
		if ((path == null) || !this.dataSource.has(path)) {
			return;
		}
		this.music = Gdx.audio.newMusic(new DataSourceFileHandle(this.dataSource, path));
		this.music.setLooping(false);
		if (this.tracks.length > 0) {
			this.music.setOnCompletionListener(done -> {
				// Wraps around: with three tracks, the end of the third (index 2) starts the first
				// again.
				this.track = (this.track + 1) % this.tracks.length;
				play(this.tracks[this.track], 0);
			});
		}
		optionsChanged();
		this.music.play();
		if (fromMillis > 0) {
			// Seeks after play has started; the position is in seconds, so 1500 ms becomes 1.5.
			this.music.setPosition(fromMillis / 1000f);
		}
	}

	/** The map's music, which {@link #playMapMusic} plays; null for none. */
	public void setMapMusic(final String trackList, final boolean randomTrack, final int index) {
		this.mapTracks = trackList;
		this.mapRandom = randomTrack;
		this.mapIndex = index;
	}

	public void playMapMusic() {
		if (this.mapTracks == null) {
			stop();
		}
		else {
			playMusic(this.mapTracks, this.mapRandom, this.mapIndex, 0);
		}
	}

	/** Holds the music where it is, until {@link #resume}. */
	public void pause() {
		if (this.music != null) {
			this.music.pause();
		}
	}

	public void resume() {
		if ((this.music != null) && !this.music.isPlaying()) {
			this.music.play();
		}
	}

	/** A script's volume of the music, from 0 to 127. */
	public void setScriptVolume(final int volume) {
		// Held to 0..127 and scaled to a share: 64 gives about 0.504, and 200 is cut to 127, which
		// gives 1.
		this.scriptVolume = Math.max(0, Math.min(127, volume)) / 127f;
		optionsChanged();
	}

	public void setPlayPosition(final int millis) {
		if (this.music != null) {
			this.music.setPosition(millis / 1000f);
		}
	}

	/** Takes the music volume and switch of the game's options. */
	public void optionsChanged() {
		if (this.music != null) {
			final GameOptions options = GameOptions.get();
			// Example: an options volume of 80 and a script share of 0.504 give 0.8 times 0.504,
			// about 0.403; with music switched off the volume is 0 whatever the shares.
			this.music.setVolume(options.isMusic() ? (options.getMusicVolume() / 100f) * this.scriptVolume : 0f);
		}
	}

	public void stop() {
		if (this.music != null) {
			this.music.stop();
			this.music.dispose();
			this.music = null;
		}
	}
}
