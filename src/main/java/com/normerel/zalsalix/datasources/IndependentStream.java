/*
 * Marks input streams that hold their own connection to a data source, with buffered and
 * file-backed wrappers and a lazy variant. Opening defers its Opener until the first read, skip,
 * available or inner call, and every such call goes through one shared accessor. After close,
 * every call throws, and close shuts the inner stream only if one was ever opened.
 */
package com.normerel.zalsalix.datasources;

import com.normerel.zalsalix.util.StreamBytes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that owns its own connection to the underlying data source.
 */
public interface IndependentStream {
	public static final class Buffered extends BufferedInputStream implements IndependentStream {
		public Buffered(final InputStream in, final int size) {
			super(in, size);
		}
	}

	public static final class FromFile extends FileInputStream implements IndependentStream {
		public FromFile(final File f) throws FileNotFoundException {
			super(f);
		}
	}

	/**
	 * Opens the underlying stream on demand, returning null when the file is gone.
	 */
	public interface Opener {
		java.io.InputStream open() throws IOException;
	}

	/**
	 * One that does not open until something reads it.
	 */
	public static final class Opening extends InputStream implements IndependentStream, StreamBytes.Passing {
		private final Opener opener;
		/**
		 * Null until the first call that needs data, and reset to null by close.
		 */
		private InputStream stream;
		private boolean closed;

		public Opening(final Opener opener) {
			this.opener = opener;
		}

		@Override
		public int available() throws IOException {
			return stream().available();
		}

		@Override
		public void close() throws IOException {
			closed = true;
			// Cleared before closing, so even if the inner close throws, no stale stream is kept.
			final InputStream open = stream;
			stream = null;
			if (open != null) {
				open.close();
			}
		}

		@Override
		public InputStream inner() throws IOException {
			return stream();
		}

		@Override
		public int read() throws IOException {
			return stream().read();
		}

		@Override
		public int read(final byte[] buffer, final int offset, final int length) throws IOException {
			return stream().read(buffer, offset, length);
		}

		@Override
		public long skip(final long n) throws IOException {
			return stream().skip(n);
		}

		private InputStream stream() throws IOException {
			// Checked first, so a call after close never reopens through the opener.
			if (closed) {
				throw new IOException("Stream closed");
			}
			if (stream == null) {
				stream = opener.open();
				// An opener returning null means the file is gone, which is reported as
				// FileNotFoundException instead of handing back null.
				if (stream == null) {
					throw new FileNotFoundException("The file is gone from its data source");
				}
			}
			return stream;
		}
	}
}
