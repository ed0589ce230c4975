package com.normerel.zalsalix.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads a stream into a {@link ByteBuffer}, reusing one per-thread scratch array
 * for streams whose available() size fits under the cap.
 *
 * The scratch is SoftReference-held, so the collector may reclaim it under
 * memory pressure; it is then reallocated on demand.
 */
public final class StreamBytes {

	/** Parses the given bytes. The buffer may be a view of per-thread scratch and must not escape the callback. */
	public interface Parser<T> {
		T parse(ByteBuffer buffer);
	}

	/**
	 * Pass-through for unwrapping: a stream whose bytes are exactly those of its
	 * inner stream, so reading the inner stream instead gives the same result.
	 */
	public interface Passing {
		InputStream inner() throws IOException;
	}

	private static final ThreadLocal<SoftReference<byte[]>> PARSE_SCRATCH = new ThreadLocal<>();
	/**
	 * With a 1 GiB heap the cap is 8 MiB; it reaches 32 MiB at a 4 GiB heap.
	 */
	private static final int PARSE_SCRATCH_MAX = (int) Math.min(33554432L, Runtime.getRuntime().maxMemory() / 128L); // a heap fraction, at most 32 MiB
	/**
	 * A one-element array, so the flag flips without ThreadLocal.set.
	 */
	private static final ThreadLocal<boolean[]> PARSING = ThreadLocal.withInitial(() -> new boolean[1]);

	private StreamBytes() {}

	/**
	 * Parses a stream. A stream of known size up to the cap is read into the
	 * per-thread scratch and handed to the callback without a copy; owned streams,
	 * re-entrant calls and streams of unknown or larger size are read whole instead,
	 * since a re-entrant call would overwrite the outer call's scratch bytes.
	 */
	public static <T> T parse(final InputStream in, final Parser<T> fn) throws IOException {
		InputStream s = in;
		// Unwrapped so that an Owned stream inside is still recognized.
		while (s instanceof Passing) {
			s = ((Passing) s).inner();
		}
		final boolean[] parsing = PARSING.get();
		int n = 0;
		try {
			n = s.available();
		} catch (final IOException ignore) {
			// unknown size: read whole below
		}
		final int max = PARSE_SCRATCH_MAX;
		if (s instanceof Owned || parsing[0] || n <= 0 || n > max) {
			return fn.parse(ByteBuffer.wrap(readAll(s)));
		}
		final SoftReference<byte[]> ref = PARSE_SCRATCH.get();
		byte[] data = ref == null ? null : ref.get();
		if (data == null || data.length < n) {
			// Rounded up for reuse, never beyond the cap: n = 3000 allocates 4096, and n = 5000
			// allocates 8192.
			data = new byte[Math.max(n, Math.min(max, Integer.highestOneBit(n) << 1))];
			PARSE_SCRATCH.set(new SoftReference<>(data));
		}
		int off = 0;
		while (off < n) {
			final int r = s.read(data, off, n - off);
			if (r < 0) {
				// On an early end, only the bytes read are passed on.
				break;
			}
			off += r;
		}
		// available() may under-report: append whatever follows in a fresh array
		if (off == n) {
			final int next = s.read();
			if (next >= 0) {
				final byte[] rest = readAll(s);
				// The grown array is fresh, so the scratch stays as it was.
				data = Arrays.copyOf(data, off + 1 + rest.length);
				data[off] = (byte) next;
				System.arraycopy(rest, 0, data, off + 1, rest.length);
				off = data.length;
			}
		}
		parsing[0] = true;
		try {
			// slice() starts at zero with capacity off, which hides stale scratch bytes past the
			// data.
			return fn.parse(ByteBuffer.wrap(data, 0, off).slice());
		} finally {
			// Reset even when the parser throws, or this thread would never use the scratch again.
			parsing[0] = false;
		}
	}

	/** Reads a stream to its end. I/O failures are rethrown unchecked. */
	public static byte[] readAll(final InputStream in) {
		try {
			InputStream s = in;
			while (s instanceof Passing) {
				s = ((Passing) s).inner();
			}
			if (s instanceof Owned) {
				// Returns the stream's own array, shared with whoever built the stream.
				final byte[] zeroCopy = ((Owned) s).takeWhole();
				if (zeroCopy != null) {
					return zeroCopy;
				}
			}
			int len = 0;
			int size = 0;
			try {
				size = Math.max(0, s.available());
			} catch (final IOException ignore) {
				// unknown size: grow as needed
			}
			byte[] buf = new byte[size];
			while (true) {
				while (len < buf.length) {
					final int n = s.read(buf, len, buf.length - len);
					if (n < 0) {
						return Arrays.copyOf(buf, len);
					}
					len += n;
				}
				// buffer full: probe for more before growing
				final int c = s.read();
				// If available() was exact, this finds the end and returns buf without a copy.
				if (c < 0) {
					return buf;
				}
				// Grows by at least 64 KiB or by half: 100000 becomes 165536, and 200000 becomes
				// 300000.
				buf = Arrays.copyOf(buf, (int) Math.min(2147483639L, Math.max(buf.length + 65536L, ((long) buf.length * 3) / 2)));
				buf[len++] = (byte) c;
			}
		} catch (final Throwable thrown) {
			// Checked IOExceptions pass through undeclared.
			throw sneakyThrow(thrown);
		}
	}

	/** Releases the scratch array of this thread. */
	public static void releaseScratch() {
		PARSE_SCRATCH.remove();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	/** A byte-array stream whose whole, unread array readAll() can take without copying. */
	public static final class Owned extends ByteArrayInputStream {
		public Owned(final byte[] bytes) {
			super(bytes);
		}

		private byte[] takeWhole() {
			synchronized (this) {
				// Only an untouched stream built over an entire array qualifies; taking the array
				// marks the stream fully read.
				if (this.pos == 0) {
					final int count = this.count;
					final byte[] buf = this.buf;
					if (count == buf.length) {
						this.pos = count;
						return buf;
					}
				}
				return null;
			}
		}
	}

}
