/*
 * Opens a map and serves its files. The constructor looks for the map as a file of the given data
 * source, then as an unpacked folder in that source, then as a file or folder on disk. The map's
 * files sit behind the locale folder of the game's language, and in front of the given source, and
 * every DataSource method reads through that layered view. The readers for the information, doodad
 * and units files look only at the map's own files, and close releases only the archive.
 */
package com.normerel.zalsalix.parsers.w3x;

import com.normerel.zalsalix.datasources.CompoundDataSource;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.datasources.GameLanguage;
import com.normerel.zalsalix.datasources.MpqDataSource;
import com.normerel.zalsalix.datasources.SubdirDataSource;
import com.normerel.zalsalix.datasources.UnpackedMapDataSource;
import com.normerel.zalsalix.parsers.w3x.doo.War3MapDoo;
import com.normerel.zalsalix.parsers.w3x.unitsdoo.War3MapUnitsDoo;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.util.FileReadChannel;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.Arrays;
import java.util.Collection;

import mpq.MPQArchive;
import mpq.MPQException;

import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

/**
 * A Warcraft III map: a {@code .w3m}/{@code .w3x} archive, or the same files unpacked in a folder,
 * read through its files in the game's language. As a data source it is the map over the game's
 * data: a file of the map answers before the game's file of the same path.
 */
public class War3Map implements Closeable, DataSource {
	/** The file that every map holds. */
	private static final String INFO_FILE = "war3map.w3i";

	/** The archive, or null for an unpacked map. */
	private final MpqDataSource archive;
	/** The map's own files, unpacked or in the archive. */
	private final DataSource files;
	/**
	 * The map's files with the locale folder of the game's language in front. The script checks
	 * and the file readers look only here, never at the game's data.
	 */
	private final DataSource contents;
	/** The map's files, then the game's data that the map was opened from. */
	private final DataSource withGameData;
	private final File file;
	/**
	 * The whole archive as read from the data source, kept so that openContents can hand it out
	 * again; null for a map from disk or an unpacked map.
	 */
	private final ByteBuffer bytes;

	/**
	 * The files of an archive with the locale folder of a language in front; the archive alone
	 * for English or an unknown code.
	 */
	public static DataSource localized(final DataSource archive, final String language) {
		final String folder = GameLanguage.mapFolder(language);
		// The locale folder comes first in the compound source, so a translated file hides the
		// archive's file of the same path.
		return folder == null ? archive
				: new CompoundDataSource(Arrays.asList(new SubdirDataSource(archive, folder), archive));
	}

	/** Whether the path names a folder of the data source that holds an unpacked map. */
	public static boolean isUnpackedMap(final DataSource source, final String mapPath) {
		// The info file decides it: a folder without war3map.w3i does not count as a map here.
		return mapPath != null && !mapPath.isEmpty() && new UnpackedMapDataSource(source, mapPath).has(INFO_FILE);
	}

	/** Whether the data source holds the map, packed or unpacked. */
	public static boolean hasMap(final DataSource source, final String mapPath) {
		return source.has(mapPath) || isUnpackedMap(source, mapPath);
	}

	/**
	 * Opens a map of the data source, packed or unpacked, else a file or folder on disk; a map
	 * found nowhere throws IllegalArgumentException.
	 */
	public War3Map(final DataSource source, final String mapPath) {
		// The data source is asked first, so a packed map in it wins over an unpacked one or a
		// disk path of the same name.
		if (source.has(mapPath)) {
			this.file = null;
			this.bytes = source.read(mapPath);
			// The whole archive sits in memory, and the channel reads from a copy of those bytes.
			this.archive = open(new SeekableInMemoryByteChannel(array(this.bytes)));
			this.files = this.archive;
		}
		else if (isUnpackedMap(source, mapPath)) {
			this.file = null;
			this.bytes = null;
			this.archive = null;
			this.files = new UnpackedMapDataSource(source, mapPath);
		}
		else if (new File(mapPath).exists()) {
			this.file = new File(mapPath);
			this.bytes = null;
			// A folder on disk opens with no check for war3map.w3i, unlike a folder in the data
			// source; readMapInformation then throws if the folder lacks one.
			this.archive = this.file.isDirectory() ? null : open(new FileReadChannel(this.file));
			this.files = this.archive != null ? this.archive : new FolderDataSource(this.file.toPath());
		}
		else {
			throw new IllegalArgumentException("No such map: " + mapPath);
		}
		// The game's language at construction picks the locale folder, so a later change of
		// language does not reach an opened map.
		this.contents = localized(this.files, GameLanguage.inGame());
		this.withGameData = new CompoundDataSource(Arrays.asList(this.contents, source));
	}

	/** Opens a map archive on disk, or a folder holding an unpacked map. */
	public War3Map(final DataSource source, final File file) {
		// The absolute path lets the main constructor ask the data source first, and fall back to
		// the disk when the source lacks that path.
		this(source, file.getAbsolutePath());
	}

	private static byte[] array(final ByteBuffer buffer) {
		// Reading from a duplicate leaves the buffer's own position alone, so the same buffer can
		// be copied again later.
		final ByteBuffer copy = buffer.duplicate();
		final byte[] array = new byte[copy.remaining()];
		copy.get(array);
		return array;
	}

	/**
	 * Takes charge of the channel on failure. Any error closes the channel before rethrowing, and
	 * a failed close is added as suppressed. Runtime exceptions pass through as they are, while
	 * IOException and MPQException come out as IllegalStateException with the cause kept.
	 */
	private static MpqDataSource open(final SeekableByteChannel channel) {
		try {
			return new MpqDataSource(new MPQArchive(channel), channel);
		}
		catch (final IOException | MPQException | RuntimeException e) {
			try {
				channel.close();
			}
			catch (final IOException closing) {
				e.addSuppressed(closing);
			}
			throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException("Not a map", e);
		}
	}

	/** The map's files, in the game's language where the map has them. */
	public DataSource getInternalContentsDataSource() {
		return this.contents;
	}

	@Override
	public boolean has(final String path) {
		return this.withGameData.has(path);
	}

	@Override
	public ByteBuffer read(final String path) {
		return this.withGameData.read(path);
	}

	@Override
	public InputStream getResourceAsStream(final String path) {
		return this.withGameData.getResourceAsStream(path);
	}

	@Override
	public File getDirectory(final String path) {
		return this.withGameData.getDirectory(path);
	}

	@Override
	public File getFile(final String path) throws IOException {
		return this.withGameData.getFile(path);
	}

	@Override
	public Collection<String> getListfile() {
		return this.withGameData.getListfile();
	}

	public boolean hasJassScript() {
		// Looks at the map's files only, so a script in the game's data does not count. Both the
		// root and the scripts folder are tried.
		return this.contents.has("war3map.j") || this.contents.has("scripts\\war3map.j");
	}

	public boolean hasLuaScript() {
		return this.contents.has("war3map.lua");
	}

	/** The map's information file: its player slots and settings. */
	public War3MapW3i readMapInformation() throws IOException {
		return new War3MapW3i(need(INFO_FILE));
	}

	/** The map's doodads and destructables, read as the game version of its information file sets. */
	public War3MapDoo readDoodads(final War3MapW3i information) throws IOException {
		// The information file must be read first: the game version in it decides whether entries
		// carry a skin.
		return new War3MapDoo(need("war3map.doo"), information.getGameVersion());
	}

	/** The map's placed units, items and start locations, read as its information file sets. */
	public War3MapUnitsDoo readUnits(final War3MapW3i information) throws IOException {
		return new War3MapUnitsDoo(need("war3mapUnits.doo"), information.getGameVersion());
	}

	private ByteBuffer need(final String path) throws IOException {
		// Reads only the map's own localized files, never the game's data. A missing file becomes
		// IOException, so the readers never see null.
		final ByteBuffer data = this.contents.read(path);
		if (data == null) {
			throw new IOException("The map has no " + path);
		}
		return data;
	}

	/** The map's bytes: the archive as it is stored, or the files of an unpacked map in order. */
	public InputStream openContents() throws IOException {
		if (this.archive == null) {
			return new UnpackedMapBytes(this.files);
		}
		// An archive on disk is read afresh from the file, and one from the data source is served
		// from a copy of the held bytes, so each call gets a new stream.
		return this.file != null ? new FileInputStream(this.file) : new ByteArrayInputStream(array(this.bytes));
	}

	/** Closes the map's archive; the game's data stays open. */
	@Override
	public void close() {
		// An unpacked map holds no archive, so closing it does nothing.
		if (this.archive != null) {
			this.archive.close();
		}
	}
}
