package com.normerel.zalsalix.parsers.w3x;

import com.normerel.zalsalix.datasources.DataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Streams the files of a data source, sorted by their lower-case backslash names. Each
 * file is preceded by that name, a NUL and the file's length as a big-endian 64-bit
 * integer. Files are serialized one at a time as the stream is read.
 */
final class UnpackedMapBytes extends InputStream {
	private final Map<String, String> stored = new TreeMap<>();
	private final List<String> names = new ArrayList<>();
	private final DataSource files;

	public UnpackedMapBytes(final DataSource files) {
		this.files = files;
		for (final String file : files.getListfile()) {
			// Keys use backslashes and lower case, and the TreeMap keeps them sorted. If two
			// listfile entries normalize to one key, the later entry wins. The value keeps the
			// original name for reading.
			this.stored.put(file.replace('/', '\\').toLowerCase(Locale.ROOT), file);
		}
		this.names.addAll(this.stored.keySet());
	}

	private int next;

	/**
	 * Starting with an empty stream makes the first read call advance.
	 */
	private InputStream current = new ByteArrayInputStream(new byte[0]);

	/**
	 * Loads the next file into the current stream, returning false once every file has
	 * been emitted.
	 */
	private boolean advance() {
		while (this.next < this.names.size()) {
			final String name = this.names.get(this.next++);
			final ByteBuffer data = this.files.read(this.stored.get(name));
			// A file the source cannot read is skipped whole, with no header.
			if (data == null) {
				continue;
			}
			final byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
			// The header is the name bytes, one NUL and 8 length bytes, big-endian by ByteBuffer
			// default. "war3map.j" gives 9 + 1 + 8 = 18 bytes.
			final ByteBuffer header = ByteBuffer.allocate(nameBytes.length + 1 + 8).put(nameBytes).put((byte) 0)
					.putLong(data.remaining());
			// duplicate reads with its own position, so the position of the returned buffer is not
			// moved.
			final ByteBuffer body = data.duplicate();
			final byte[] item = new byte[header.capacity() + body.remaining()];
			System.arraycopy(header.array(), 0, item, 0, header.capacity());
			body.get(item, header.capacity(), item.length - header.capacity());
			this.current = new ByteArrayInputStream(item);
			return true;
		}
		return false;
	}

	/**
	 * Reads the requested byte range.
	 */
	@Override
	public int read(final byte[] buffer, final int offset, final int length) throws IOException {
		// A zero-length request returns 0, not -1, even at end of stream, as the InputStream
		// contract requires.
		if (length == 0) {
			return 0;
		}
		int read = this.current.read(buffer, offset, length);
		// One call reads from at most one file, so a read can come back short at a file boundary.
		while (read == -1 && advance()) {
			read = this.current.read(buffer, offset, length);
		}
		return read;
	}

	/**
	 * Reads one byte and returns its unsigned value or end of stream.
	 */
	@Override
	public int read() throws IOException {
		final byte[] item = new byte[1];
		// Masking gives 0 to 255, so a 0xFF byte is not taken for end of stream (-1).
		return read(item, 0, 1) == -1 ? -1 : item[0] & 0xFF;
	}
}
