/*
 * Provides a track whose values are float vectors. Each value and each tangent is read as
 * arraySize floats, and writeValue puts back every float the array holds.
 */
package com.zalribex.rms.parsers.mdlx.timeline;

import java.nio.ByteBuffer;

import com.zalribex.rms.parsers.mdlx.MdxBinary;

/**
 * A track whose values are float vectors of a fixed size: 3 for translations, scales and colors,
 * 4 for rotations.
 */
public class MdlxFloatArrayTimeline extends MdlxTimeline<float[]> {
	private final int arraySize;

	public MdlxFloatArrayTimeline(final int arraySize) {
		this.arraySize = arraySize;
	}

	@Override
	protected float[][] newArray(final int length) {
		return new float[length][];
	}

	@Override
	protected float[] readValue(final ByteBuffer buffer) {
		// A fresh array is made for each value, so keys never share storage.
		final float[] value = new float[this.arraySize];
		MdxBinary.readFloats(buffer, value);
		return value;
	}

	@Override
	protected void writeValue(final MdxBinary out, final float[] value) {
		// Writes value.length floats; readValue always makes that equal to arraySize.
		out.putFloats(value);
	}
}
