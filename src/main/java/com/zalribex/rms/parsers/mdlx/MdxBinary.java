/*
 * Provides static little-endian readers over a ByteBuffer and, as an instance, an output buffer
 * that grows as values are put. A writer calls begin to reserve a size field, puts its fields,
 * then calls endInclusive or endChunk to fill that field in place. Every put goes through ensure,
 * so a write never runs out of room, and finish hands back the bytes written so far.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import com.normerel.zalsalix.util.War3ID;

/**
 * Little-endian reading helpers and a growing output buffer for the MDX format. Tags are four
 * characters in file order, held as the big-endian {@link War3ID} that "KGTR" gives.
 */
public final class MdxBinary {
	/**
	 * Starts at 4096 bytes. ensure swaps it for a larger copy, but bytes keep their offsets, so
	 * positions returned by begin stay valid after growth.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);

	public static War3ID readTag(final ByteBuffer buffer) {
		return new War3ID(Integer.reverseBytes(buffer.getInt()));
	}

	/**
	 * Reads a fixed-length, zero-padded string: the text ends at the first zero byte.
	 */
	public static String readString(final ByteBuffer buffer, final int length) {
		final byte[] bytes = new byte[length];
		buffer.get(bytes);
		int end = 0;
		// When there is no zero byte, the string takes all length bytes.
		while ((end < length) && (bytes[end] != 0)) {
			end++;
		}
		return new String(bytes, 0, end, StandardCharsets.UTF_8);
	}

	public static void readFloats(final ByteBuffer buffer, final float[] out) {
		for (int i = 0; i < out.length; i++) {
			out[i] = buffer.getFloat();
		}
	}

	public static long readUInt32(final ByteBuffer buffer) {
		// Masking keeps all 32 bits as an unsigned value. For example, the int -1 becomes
		// 4294967295.
		return buffer.getInt() & 0xFFFFFFFFL;
	}

	private void ensure(final int bytes) {
		// The new capacity is double the old one, or exactly what is needed if that is more. At
		// capacity 4096 and position 4090, a request for 10000 bytes gives max(8192, 14090) =
		// 14090.
		if (this.buffer.remaining() < bytes) {
			final ByteBuffer grown = ByteBuffer
					.allocate(Math.max(this.buffer.capacity() * 2, this.buffer.position() + bytes))
					.order(ByteOrder.LITTLE_ENDIAN);
			// flip limits the copy to the bytes written, and put leaves grown positioned just
			// after them, so writing resumes at the same offset.
			this.buffer.flip();
			grown.put(this.buffer);
			this.buffer = grown;
		}
	}

	public void putInt(final long value) {
		ensure(4);
		// Only the low 32 bits are kept, so unsigned values held in longs write back unchanged.
		this.buffer.putInt((int) value);
	}

	public void putFloat(final float value) {
		ensure(4);
		this.buffer.putFloat(value);
	}

	public void putFloats(final float[] values) {
		for (final float value : values) {
			putFloat(value);
		}
	}

	public void putByte(final int value) {
		ensure(1);
		this.buffer.put((byte) value);
	}

	public void putBytes(final byte[] bytes) {
		ensure(bytes.length);
		this.buffer.put(bytes);
	}

	public void putTag(final War3ID tag) {
		putInt(Integer.reverseBytes(tag.getValue()));
	}

	/**
	 * Writes a string zero-padded to the given length; longer text is cut to fit.
	 */
	public void putString(final String value, final int length) {
		final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		final byte[] padded = new byte[length];
		// Text of length bytes or more leaves no zero byte; shorter text is followed by zeros up
		// to length.
		System.arraycopy(bytes, 0, padded, 0, Math.min(bytes.length, length));
		putBytes(padded);
	}

	/**
	 * Reserves a size field to be filled by {@link #endInclusive} or {@link #endChunk}.
	 *
	 * @return the position of the size field
	 */
	public int begin() {
		final int start = this.buffer.position();
		// The placeholder goes through putInt, so reserving the field also triggers growth if
		// needed.
		putInt(0);
		return start;
	}

	/**
	 * Fills a size that counts itself, as objects in a chunk have.
	 */
	public void endInclusive(final int start) {
		// The absolute put leaves the position where it is. For example, begin at 100 with 36
		// bytes written after the size field puts the position at 140, and endInclusive writes 40.
		this.buffer.putInt(start, this.buffer.position() - start);
	}

	/**
	 * Fills a chunk size, which counts only the bytes after it.
	 */
	public void endChunk(final int start) {
		// In the same example, with begin at 100 and position 140, this writes 36.
		this.buffer.putInt(start, this.buffer.position() - start - 4);
	}

	public ByteBuffer finish() {
		// The duplicate has its own position and limit, so flipping it leaves this writer free to
		// keep writing.
		final ByteBuffer result = this.buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		result.flip();
		return result;
	}
}
