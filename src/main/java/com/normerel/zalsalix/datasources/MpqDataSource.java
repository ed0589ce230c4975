package com.normerel.zalsalix.datasources;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mpq.ArchivedFileExtractor;
import mpq.ArchivedFileStream;
import mpq.HashLookup;
import mpq.MPQArchive;
import mpq.MPQException;

/**
 * The files of one MPQ archive. Closing it closes the archive's channel.
 */
public class MpqDataSource implements DataSource {

	private final MPQArchive archive;
	private final SeekableByteChannel channel;
	private final ArchivedFileExtractor extractor = new ArchivedFileExtractor();
	/** The names of the archive's (listfile), or null when it has none. */
	private final List<String> listfile;

	public MpqDataSource(final MPQArchive archive, final SeekableByteChannel channel) {
		this.archive = archive;
		this.channel = channel;
		final ByteBuffer listing = read("(listfile)");
		if (listing == null) {
			this.listfile = null;
		}
		else {
			this.listfile = new ArrayList<>();
			for (final String name : StandardCharsets.ISO_8859_1.decode(listing).toString().split("[\r\n;]+")) {
				if (!name.isEmpty()) {
					this.listfile.add(name);
				}
			}
		}
	}

	private static HashLookup lookupOf(final String path) {
		return new HashLookup(path.replace('/', '\\'));
	}

	@Override
	public void close() {
		try {
			this.channel.close();
		}
		catch (final IOException ignored) {
			// nothing is left to release
		}
	}

	@Override
	public File getDirectory(final String path) {
		return null;
	}

	/**
	 * A copy of the file in a temporary file, or null when the archive lacks it.
	 */
	@Override
	public File getFile(final String path) throws IOException {
		final ByteBuffer data = read(path);
		if (data == null) {
			return null;
		}
		final String name = path.substring(Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/')) + 1);
		final File file = File.createTempFile("mpq", name.isEmpty() ? null : "-" + name);
		file.deleteOnExit();
		Files.write(file.toPath(), data.array());
		return file;
	}

	@Override
	public Collection<String> getListfile() {
		return this.listfile;
	}

	@Override
	public InputStream getResourceAsStream(final String path) {
		final ByteBuffer data = read(path);
		return data == null ? null : new ByteArrayInputStream(data.array());
	}

	@Override
	public boolean has(final String path) {
		try {
			this.archive.lookupHash(lookupOf(path));
			return true;
		}
		catch (final MPQException absent) {
			return false;
		}
	}

	/**
	 * The whole file, or null when the archive lacks it or it can't be read.
	 */
	@Override
	public ByteBuffer read(final String path) {
		try (ArchivedFileStream stream = new ArchivedFileStream(this.channel, this.extractor,
				this.archive.lookupHash2(lookupOf(path)))) {
			final ByteBuffer data = ByteBuffer.allocate((int) stream.size());
			while (data.hasRemaining() && stream.read(data) > 0) {
				// until the file is read
			}
			data.flip();
			return data;
		}
		catch (final MPQException | IOException absent) {
			return null;
		}
	}
}
