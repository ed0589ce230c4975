package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.util.DataSourceFileHandle;

/**
 * Plays the game's music: one track from the data at a time, at the volume of the game's options,
 * silent while the options turn music off.
 */
final class MusicPlayer {
	private final DataSource dataSource;
	private Music music;

	MusicPlayer(final DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/** Plays the track once, in place of what plays. */
	public void playMusicOnce(final String track) {
		stop();
		final String path = DataSourceFileHandle.resolveSoundPath(this.dataSource, track);
		if ((path == null) || !this.dataSource.has(path)) {
			return;
		}
		this.music = Gdx.audio.newMusic(new DataSourceFileHandle(this.dataSource, path));
		this.music.setLooping(false);
		optionsChanged();
		this.music.play();
	}

	/** Takes the music volume and switch of the game's options. */
	public void optionsChanged() {
		if (this.music != null) {
			final GameOptions options = GameOptions.get();
			this.music.setVolume(options.isMusic() ? options.getMusicVolume() / 100f : 0f);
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
