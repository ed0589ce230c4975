/*
 * Encodes big-endian fields into buf, which grows by doubling but never past limit. Every write
 * calls ensure first, so a write that would push len over limit throws. buf may be longer than
 * len; only toByteArray trims it.
 */
package net.zalsalix.lan.protocol;

import java.nio.charset.Charset;
import java.util.Arrays;

/** Growable output that enforces a per-frame size limit. */
public final class ByteWriter {
	public static final Charset UTF8 = Charset.forName("UTF-8");

	public byte[] buf;
	public int len;
	public final int limit;

	public ByteWriter(final int limit) {
		this(limit, 64);
	}

	public ByteWriter(final int limit, final int initialCapacity) {
		this.limit = limit;
		// At least 1, so doubling in ensure can never stay at zero.
		this.buf = new byte[Math.max(1, Math.min(limit, initialCapacity))];
	}

	public final void ensure(final int extra) throws LanProtocolException {
		final int needed = this.len + extra;
		if (needed > this.limit) {
			throw new LanProtocolException("message too large");
		}
		if (needed > this.buf.length) {
			// E.g. len 60, buf 64, extra 10: needed 70, doubled 128, then capped to limit if the
			// limit is smaller.
			int n = this.buf.length << 1;
			if (n < needed) {
				n = needed;
			}
			if (n > this.limit) {
				n = this.limit;
			}
			this.buf = Arrays.copyOf(this.buf, n);
		}
	}

	public final ByteWriter u8(int v) throws LanProtocolException {
		ensure(1);
		this.buf[this.len++] = (byte) v;
		return this;
	}

	public final ByteWriter u16(final int v) throws LanProtocolException {
		ensure(2);
		this.buf[this.len++] = (byte) (v >>> 8);
		this.buf[this.len++] = (byte) v;
		return this;
	}

	public final ByteWriter i32(final int v) throws LanProtocolException {
		ensure(4);
		this.buf[this.len++] = (byte) (v >>> 24);
		this.buf[this.len++] = (byte) (v >>> 16);
		this.buf[this.len++] = (byte) (v >>> 8);
		this.buf[this.len++] = (byte) v;
		return this;
	}

	public final ByteWriter i64(final long v) throws LanProtocolException {
		return i32((int) (v >>> 32)).i32((int) v);
	}

	public final ByteWriter bytes(final byte[] b) throws LanProtocolException {
		// The u16 prefix caps a single array at 65535 bytes.
		if (b.length > 0xffff) {
			throw new LanProtocolException("byte array too long");
		}
		u16(b.length);
		ensure(b.length);
		System.arraycopy(b, 0, this.buf, this.len, b.length);
		this.len += b.length;
		return this;
	}

	public final ByteWriter string(final int maxChars, final String s) throws LanProtocolException {
		// maxChars counts UTF-16 units, while the encoded byte length can be larger and is capped
		// separately in bytes().
		if (s.length() > maxChars) {
			throw new LanProtocolException("string too long");
		}
		return bytes(s.getBytes(UTF8));
	}

	/**
	 * Same as string(maxChars, s) with the arguments swapped.
	 */
	public final ByteWriter string(final String s, final int maxChars) throws LanProtocolException {
		return string(maxChars, s);
	}

	public final ByteWriter bool(final boolean v) throws LanProtocolException {
		return u8(v ? 1 : 0);
	}

	public final int size() {
		return this.len;
	}

	public final byte[] toByteArray() {
		return Arrays.copyOf(this.buf, this.len);
	}
}
