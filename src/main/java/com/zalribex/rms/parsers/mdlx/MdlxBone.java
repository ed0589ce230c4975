package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

/**
 * A bone: a node with the geoset and geoset animation it goes with (-1 for none).
 */
public class MdlxBone extends MdlxGenericObject {
	public int geosetId = -1;
	public int geosetAnimationId = -1;

	@Override
	void readMdx(final ByteBuffer buffer, final int version) {
		readNode(buffer);
		this.geosetId = buffer.getInt();
		this.geosetAnimationId = buffer.getInt();
	}

	@Override
	void writeMdx(final MdxBinary out, final int version) {
		writeNode(out);
		out.putInt(this.geosetId);
		out.putInt(this.geosetAnimationId);
	}
}
