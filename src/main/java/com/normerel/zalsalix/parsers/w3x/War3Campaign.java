package com.normerel.zalsalix.parsers.w3x;

import com.normerel.zalsalix.datasources.BorrowedDataSource;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.GameLanguage;
import com.normerel.zalsalix.datasources.MpqDataSource;
import com.normerel.zalsalix.parsers.w3x.w3f.War3CampaignW3f;
import com.normerel.zalsalix.units.custom.WTS;
import com.normerel.zalsalix.units.custom.WTSFile;
import com.normerel.zalsalix.util.FileReadChannel;
import com.normerel.zalsalix.util.StreamBytes;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import mpq.MPQArchive;
import mpq.MPQException;

/**
 * A Warcraft III campaign archive; a {@code .w3n}.
 */
public final class War3Campaign implements Closeable {

	public static final String EXTENSION = ".w3n";

	/**
	 * The campaign metadata file.
	 */
	public static final String INFO_FILE = "war3campaign.w3f";

	public static final String STRINGS_FILE = "war3campaign.wts";

	private static War3Campaign active;

	/**
	 * Whether the path names a campaign archive.
	 */
	public static boolean isCampaignFile(final String path) {
		return path != null && path.toLowerCase(Locale.ROOT).endsWith(EXTENSION);
	}

	/**
	 * The key of a campaign, taken from its file name.
	 */
	public static String keyOf(final File file) {
		return file.getName().toLowerCase(Locale.ROOT);
	}

	/**
	 * Opens a campaign, throwing an exception if its file is absent or its metadata
	 * unreadable.
	 */
	public static War3Campaign open(final File file) {
		try {
			final FileReadChannel source = new FileReadChannel(file);
			MpqDataSource archive = null;
			try {
				// Once the archive exists it is closed instead of the channel. Before that, only
				// the channel is closed.
				archive = new MpqDataSource(new MPQArchive(source), source);
				return new War3Campaign(file, archive);
			}
			catch (final IOException | MPQException | RuntimeException e) {
				if (archive != null) {
					archive.close();
				}
				else {
					source.close();
				}
				// Non-IO failures are wrapped so open always ends in an IOException, rethrown
				// undeclared through sneakyThrow.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
		catch (final IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Opens a campaign and makes it the one being played, reusing the playing campaign
	 * when it is the same file.
	 */
	public static synchronized War3Campaign play(final File file) {
		// Files are compared by absolute path, so a relative and an absolute path to one file
		// reuse the playing campaign.
		if (active != null && active.file.getAbsoluteFile().equals(file.getAbsoluteFile())) {
			return active;
		}
		// The new campaign is opened before the old one stops, so if opening throws, the current
		// campaign keeps playing.
		final War3Campaign campaign = open(file);
		stopPlaying();
		active = campaign;
		return active;
	}

	/**
	 * The campaign being played, or none.
	 */
	public static synchronized War3Campaign playing() {
		return active;
	}

	/**
	 * A non-owning view over the playing campaign.
	 */
	public static synchronized DataSource playingContents() {
		return active == null ? null : new BorrowedDataSource(active.contents);
	}

	/**
	 * Closes the current campaign and forgets it.
	 */
	public static synchronized void stopPlaying() {
		if (active != null) {
			active.close();
			active = null;
		}
	}

	/**
	 * The lower-case file name of a path, without its folders.
	 */
	private static String fileName(final String path) {
		final String normalized = path.replace('/', '\\').toLowerCase(Locale.ROOT);
		// With no folder, lastIndexOf gives -1 and the whole name is kept.
		// "Maps/Campaign/Human01.w3x" gives "human01.w3x".
		return normalized.substring(normalized.lastIndexOf('\\') + 1);
	}

	/**
	 * Throws a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so callers need no throws clause.
		// The method never returns, and its return type only lets callers write "throw".
		throw (T) thrown;
	}

	private final File file;
	private final MpqDataSource archive;
	private final War3CampaignW3f info;
	private final WTS strings;
	private final DataSource contents;

	private War3Campaign(final File file, final MpqDataSource archive) throws IOException {
		this.file = file;
		this.archive = archive;
		this.contents = War3Map.localized(archive, GameLanguage.inGame());
		try (InputStream informationStream = this.contents.getResourceAsStream(INFO_FILE)) {
			// A missing metadata file fails the constructor, and open then closes the archive.
			if (informationStream == null) {
				throw new IOException("No campaign information in " + file.getName());
			}
			this.info = new War3CampaignW3f(StreamBytes.readAll(informationStream));
		}
		// The strings file is optional. Without it, WTS.DO_NOTHING is used.
		if (this.contents.has(STRINGS_FILE)) {
			try (InputStream stringStream = this.contents.getResourceAsStream(STRINGS_FILE)) {
				this.strings = new WTSFile(stringStream);
			}
		}
		else {
			this.strings = WTS.DO_NOTHING;
		}
	}

	/**
	 * The position of a map within the campaign's order, or {@code -1} when the campaign
	 * does not list it.
	 */
	public int buttonOf(final String path) {
		if (path == null) {
			return -1;
		}
		final String wanted = fileName(path);
		final List<War3CampaignW3f.Button> buttons = this.info.getButtons();
		for (int index = 0; index < buttons.size(); index++) {
			// Only file names are compared, without case or folders, and the first matching button
			// wins.
			if (fileName(buttons.get(index).getMapPath()).equals(wanted)) {
				return index;
			}
		}
		return -1;
	}

	@Override
	public void close() {
		this.archive.close();
	}

	/**
	 * The byte source for every map in the campaign.
	 */
	public DataSource getContents() {
		return this.contents;
	}

	public File getFile() {
		return this.file;
	}

	/**
	 * The structured campaign information.
	 */
	public War3CampaignW3f getInfo() {
		return this.info;
	}

	public String getKey() {
		return keyOf(this.file);
	}

	/**
	 * The campaign's title, resolved through its strings.
	 */
	public String getName() {
		return text(this.info.getName());
	}

	/**
	 * Whether the named map is in this campaign.
	 */
	public boolean hasMap(final String path) {
		// A null path gives false without asking the contents.
		return path != null && this.contents.has(path);
	}

	/**
	 * The text behind a campaign string key, or the key where it is absent.
	 */
	public String text(final String key) {
		return WTS.resolve(this.strings, key);
	}
}
