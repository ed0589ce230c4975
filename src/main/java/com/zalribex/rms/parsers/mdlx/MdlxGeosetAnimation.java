/*
 * Reads and writes a geoset animation record: a size counting its own four bytes, then 24 bytes of
 * alpha, flags, three color floats and the geoset index, then timelines up to start + size, in the
 * same order both ways.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

/**
 * The alpha and color of a geoset over time; flag 2 says that the color is used.
 */
public class MdlxGeosetAnimation extends MdlxAnimatedObject {
	public float alpha = 1;
	public int flags;
	public float[] color = { 1, 1, 1 };
	public int geosetId = -1;

	void readMdx(final ByteBuffer buffer) {
		final int start = buffer.position();
		final int size = buffer.getInt();
		this.alpha = buffer.getFloat();
		this.flags = buffer.getInt();
		MdxBinary.readFloats(buffer, this.color);
		this.geosetId = buffer.getInt();
		readTimelines(buffer, start + size);
	}

	void writeMdx(final MdxBinary out) {
		final int start = out.begin();
		out.putFloat(this.alpha);
		out.putInt(this.flags);
		out.putFloats(this.color);
		out.putInt(this.geosetId);
		writeTimelines(out, false);
		out.endInclusive(start);
	}
}
