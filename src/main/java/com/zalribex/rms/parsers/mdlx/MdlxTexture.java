/*
 * Reads and writes one fixed-size texture record: a replaceable id, a path zero-padded to 260
 * bytes, and flags.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

/**
 * A texture: a file path, or a replaceable id (team color, glow...) with an empty path; flags 1 and
 * 2 wrap it in width and height.
 */
public class MdlxTexture {
	public int replaceableId;
	public String path = "";
	public int flags;

	void readMdx(final ByteBuffer buffer) {
		this.replaceableId = buffer.getInt();
		// The path always takes 260 bytes whatever its length, so the record size never changes.
		this.path = MdxBinary.readString(buffer, 260);
		this.flags = buffer.getInt();
	}

	void writeMdx(final MdxBinary out) {
		out.putInt(this.replaceableId);
		out.putString(this.path, 260);
		out.putInt(this.flags);
	}
}
