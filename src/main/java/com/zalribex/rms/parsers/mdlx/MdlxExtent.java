/*
 * Reads and writes bounds as seven floats in order, with no tag or size: the radius, then three
 * min and three max coordinates.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

/**
 * Bounds of a model, a sequence or a geoset: a radius and a box.
 */
public class MdlxExtent {
	public float boundsRadius;
	public float[] min = new float[3];
	public float[] max = new float[3];

	void readMdx(final ByteBuffer buffer) {
		this.boundsRadius = buffer.getFloat();
		MdxBinary.readFloats(buffer, this.min);
		MdxBinary.readFloats(buffer, this.max);
	}

	void writeMdx(final MdxBinary out) {
		out.putFloat(this.boundsRadius);
		out.putFloats(this.min);
		out.putFloats(this.max);
	}
}
