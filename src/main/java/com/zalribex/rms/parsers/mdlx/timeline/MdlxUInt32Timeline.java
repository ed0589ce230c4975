/*
 * Provides a track whose values are single unsigned 32-bit ints, each wrapped in a one-element
 * long array so it fits the shared key layout.
 */
package com.zalribex.rms.parsers.mdlx.timeline;

import java.nio.ByteBuffer;

import com.zalribex.rms.parsers.mdlx.MdxBinary;

/**
 * A track of unsigned integers (texture ids, texture slots), each held as a one-element array.
 */
public class MdlxUInt32Timeline extends MdlxTimeline<long[]> {
	@Override
	protected long[][] newArray(final int length) {
		return new long[length][];
	}

	@Override
	protected long[] readValue(final ByteBuffer buffer) {
		// Reads the value unsigned into a long; writeValue puts back the low 32 bits of element 0.
		return new long[] { MdxBinary.readUInt32(buffer) };
	}

	@Override
	protected void writeValue(final MdxBinary out, final long[] value) {
		out.putInt(value[0]);
	}
}
