/*
 * Decodes big-endian fields from the window of buf that runs from pos up to the exclusive end.
 * Each read first checks the bytes left against end, then advances pos. Short input or an
 * out-of-bound value throws LanProtocolException. Length-prefixed fields (bytes, string, name)
 * read a u16 count and then that many bytes. Callers finish a body with expectEnd, or with
 * skipRest to pass over the rest.
 */
package net.zalsalix.lan.protocol;

import java.nio.charset.Charset;

/** Bounds-checked cursor over one frame body. */
public final class ByteReader {
	public static final Charset UTF8 = Charset.forName("UTF-8");

	public final byte[] buf;
	public int pos;
	public final int end;

	public ByteReader(byte[] buf, int pos, int length) {
		this.buf = buf;
		this.pos = pos;
		// Precondition: pos + length must not exceed buf.length, because need() compares only
		// against end and not against the array.
		this.end = pos + length;
	}

	public ByteReader(final byte[] buf) {
		this(buf, 0, buf.length);
	}

	public final void need(final int n) throws LanProtocolException {
		// Written as end - pos < n rather than pos + n > end, so a huge n cannot overflow; a
		// negative n is refused outright.
		if ((n < 0) || (this.end - this.pos) < n) {
			throw new LanProtocolException("truncated message");
		}
	}

	public final int u8() throws LanProtocolException {
		need(1);
		return this.buf[this.pos++] & 0xff;
	}

	public final int u16() throws LanProtocolException {
		need(2);
		final int v = ((this.buf[this.pos] & 0xff) << 8) | (this.buf[this.pos + 1] & 0xff);
		this.pos += 2;
		return v;
	}

	public final int i32() throws LanProtocolException {
		need(4);
		final int v = ((this.buf[this.pos] & 0xff) << 24) | ((this.buf[this.pos + 1] & 0xff) << 16)
				| ((this.buf[this.pos + 2] & 0xff) << 8) | (this.buf[this.pos + 3] & 0xff);
		this.pos += 4;
		return v;
	}

	public final long i64() throws LanProtocolException {
		// Java evaluates the left operand first, so the first i32 is the high word; the mask stops
		// the low word's sign bit from spreading.
		return ((long) i32() << 32) | (i32() & 0xffffffffL);
	}

	public final boolean bool() throws LanProtocolException {
		final int v = u8();
		if (v > 1) {
			throw new LanProtocolException("bad boolean");
		}
		return v == 1;
	}

	public final byte[] bytes(final int max) throws LanProtocolException {
		final int n = u16();
		// The prefix is checked against max before need(), so a large claimed length is rejected
		// before any copy.
		if (n > max) {
			throw new LanProtocolException("byte array too long");
		}
		need(n);
		final byte[] out = new byte[n];
		System.arraycopy(this.buf, this.pos, out, 0, n);
		this.pos += n;
		return out;
	}

	public final byte[] fixed(final int length) throws LanProtocolException {
		// The prefix must equal length exactly: fixed(32) on a 16-byte prefix reads 16 bytes, then
		// throws.
		final byte[] out = bytes(length);
		if (out.length != length) {
			throw new LanProtocolException("bad fixed length");
		}
		return out;
	}

	public final int count(final int max, final int minElementSize) throws LanProtocolException {
		final int n = u16();
		// The long product cannot overflow; e.g. n=1000 with 8-byte elements and 5000 bytes left
		// gives 8000 > 5000, so the count fails before the caller allocates anything.
		if (n > max || ((long) n * minElementSize) > (this.end - this.pos)) {
			throw new LanProtocolException("bad element count");
		}
		return n;
	}

	public final String string(final int maxChars) throws LanProtocolException {
		// UTF-8 uses at most 4 bytes per char, so the byte cap is maxChars * 4; the length check
		// then counts UTF-16 units.
		final String s = new String(bytes(maxChars << 2), UTF8);
		if (s.length() > maxChars) {
			throw new LanProtocolException("string too long");
		}
		return s;
	}

	public final String name(final int max) throws LanProtocolException {
		final String s = string(max);
		for (int i = 0; i < s.length(); i++) {
			// Rejects C0 controls and DEL; all chars from 0x80 up pass.
			if (s.charAt(i) < 0x20 || s.charAt(i) == 0x7f) {
				throw new LanProtocolException("control character in name");
			}
		}
		return s;
	}

	public final int u8(final int max) throws LanProtocolException {
		final int v = u8();
		if (v > max) {
			throw new LanProtocolException("value out of range");
		}
		return v;
	}

	public final int i32(final int min, final int max) throws LanProtocolException {
		final int v = i32();
		if (v < min || v > max) {
			throw new LanProtocolException("value out of range");
		}
		return v;
	}

	public final void expectEnd() throws LanProtocolException {
		if (this.pos != this.end) {
			throw new LanProtocolException("trailing bytes");
		}
	}

	/** Passes over whatever is left of the body. */
	public final void skipRest() {
		this.pos = this.end;
	}
}
