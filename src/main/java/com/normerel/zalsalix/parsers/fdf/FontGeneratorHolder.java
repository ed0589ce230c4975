/*
 * Counts the users of a FreeType generator for one font file. The first lease opens the generator,
 * each Lease makes fonts from it, and disposing the last lease closes it; a later lease then opens
 * a fresh one. One static list serves two purposes: it records the open holders for report, and it
 * is the lock for every holder and lease.
 */
package com.normerel.zalsalix.parsers.fdf;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares one font generator between the screens that draw with the same font file.
 * Each user takes a {@link Lease}; the generator is opened by the first lease and
 * disposed when the last one is given back. {@link #report()} tells what is open,
 * for the GL memory log.
 */
public final class FontGeneratorHolder {
	/**
	 * This list is the single lock for all holders, so opening, closing, counting and font making
	 * never interleave across threads.
	 */
	private static final List<FontGeneratorHolder> OPEN = new ArrayList<>();

	private final FileHandle fontFile;
	private FreeTypeFontGenerator generator;
	private int leases;
	private int fontsGenerated;

	public FontGeneratorHolder(final FileHandle fontFile) {
		this.fontFile = fontFile;
	}

	public Lease lease() {
		synchronized (OPEN) {
			// This is a post-increment, so only the lease that finds the count at zero opens the
			// generator and registers the holder.
			if (this.leases++ == 0) {
				this.generator = new UnroundedAdvanceFontGenerator(this.fontFile);
				OPEN.add(this);
			}
		}
		return new Lease();
	}

	/**
	 * One line per open generator: its font file, its leases and the fonts it made.
	 */
	public static String report() {
		synchronized (OPEN) {
			final StringBuilder report = new StringBuilder();
			// The first line gives the number of open generators. One line follows for each
			// holder, giving its file path, its lease count and the number of fonts it has made.
			report.append("font_generators=").append(OPEN.size());
			for (final FontGeneratorHolder holder : OPEN) {
				report.append('\n').append(holder.fontFile.path()).append(" leases=").append(holder.leases)
						.append(" fonts=").append(holder.fontsGenerated);
			}
			return report.toString();
		}
	}

	/**
	 * A user's hold on the generator; dispose it once, when the user is done.
	 */
	public final class Lease {
		private boolean disposed;

		public BitmapFont generateFont(final FreeTypeFontParameter parameter) {
			synchronized (OPEN) {
				FontGeneratorHolder.this.fontsGenerated++;
				return FontGeneratorHolder.this.generator.generateFont(parameter);
			}
		}

		public void dispose() {
			synchronized (OPEN) {
				// A second dispose of the same lease does nothing, so each lease lowers the count
				// only once.
				if (this.disposed) {
					return;
				}
				this.disposed = true;
				// The last lease closes the generator and takes the holder off the open list. The
				// holder stays usable, because its next lease reopens the generator.
				if (--FontGeneratorHolder.this.leases == 0) {
					FontGeneratorHolder.this.generator.dispose();
					FontGeneratorHolder.this.generator = null;
					OPEN.remove(FontGeneratorHolder.this);
				}
			}
		}
	}
}
