/*
 * Reads and writes an attachment as a node, a 260-byte path, an id and its other tracks, all
 * inside a size field that counts itself.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

/**
 * An attachment point: a node with the path of a model attached there and an attachment id.
 */
public class MdlxAttachment extends MdlxGenericObject {
	public String path = "";
	public int attachmentId;

	@Override
	void readMdx(final ByteBuffer buffer, final int version) {
		// Two size-prefixed blocks nest here: the attachment's outer size is read first, then the
		// node's own size inside it.
		final int start = buffer.position();
		final int size = buffer.getInt();
		readNode(buffer);
		this.path = MdxBinary.readString(buffer, 260);
		this.attachmentId = buffer.getInt();
		readTimelines(buffer, start + size);
	}

	@Override
	void writeMdx(final MdxBinary out, final int version) {
		final int start = out.begin();
		writeNode(out);
		out.putString(this.path, 260);
		out.putInt(this.attachmentId);
		writeTimelines(out, false);
		out.endInclusive(start);
	}
}
