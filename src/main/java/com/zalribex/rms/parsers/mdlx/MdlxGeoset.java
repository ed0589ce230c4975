package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

/**
 * A geoset, kept as the bytes read (its size field included), since nothing reads into it yet; the
 * model only counts its geosets. The writer puts the bytes back unchanged.
 */
public class MdlxGeoset {
	public byte[] bytes = new byte[0];

	void readMdx(final ByteBuffer buffer) {
		final int size = buffer.getInt(buffer.position());
		if (size < 4) {
			throw new IllegalStateException("Geoset size " + size);
		}
		this.bytes = new byte[size];
		buffer.get(this.bytes);
	}

	void writeMdx(final MdxBinary out) {
		out.putBytes(this.bytes);
	}
}
