/*
 * Reads and writes a texture animation, which holds only a size field followed by its tracks.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

/**
 * Animated texture coordinates: translation, rotation and scaling tracks only.
 */
public class MdlxTextureAnimation extends MdlxAnimatedObject {
	void readMdx(final ByteBuffer buffer) {
		final int start = buffer.position();
		// The size counts its own four bytes, so start plus size marks the end where track reading
		// stops.
		readTimelines(buffer, start + buffer.getInt());
	}

	void writeMdx(final MdxBinary out) {
		final int start = out.begin();
		writeTimelines(out, false);
		out.endInclusive(start);
	}
}
