/*
 * Holds the name and the video, audio and captions files of one cinematic, together with a
 * supplier that is asked for the caption fonts each time they are wanted.
 */
package com.normerel.zalsalix.movie;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * A cinematic: its video, audio and captions files, and the fonts for its
 * captions.
 */
public final class Movie {
	private final String name;
	private final File video;
	private final File audio;
	private final File captions;
	private final Supplier<List<File>> captionFonts;

	public Movie(final String name, final File video, final File audio, final File captions) {
		// Without a font supplier, the fonts list is always empty.
		this(name, video, audio, captions, () -> Collections.emptyList());
	}

	public Movie(final String name, final File video, final File audio, final File captions,
			final Supplier<List<File>> captionFonts) {
		this.name = name;
		this.video = video;
		this.audio = audio;
		this.captions = captions;
		this.captionFonts = captionFonts;
	}

	public File getAudio() {
		return audio;
	}

	/**
	 * The fonts to show the captions in.
	 */
	public List<File> getCaptionFonts() {
		// The supplier runs on every call, so the list is not cached here.
		return captionFonts.get();
	}

	public File getCaptions() {
		return captions;
	}

	public String getName() {
		return name;
	}

	public File getVideo() {
		return video;
	}

	@Override
	public String toString() {
		return name + " (" + video + ")";
	}
}
