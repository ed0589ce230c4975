/*
 * Reads and writes one ribbon emitter in MDX binary form: first the inherited node, then fixed
 * fields in a set order, then the animated tracks. readMdx and writeMdx must list the fields in
 * the same order, because the record has no per-field tags.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

/**
 * A ribbon emitter: a trail drawn with a material, cut into rows and columns of its texture.
 */
public class MdlxRibbonEmitter extends MdlxGenericObject {
	public float heightAbove;
	public float heightBelow;
	public float alpha;
	public float[] color = new float[3];
	public float lifeSpan;
	public long textureSlot;
	public long emissionRate;
	public long rows;
	public long columns;
	public int materialId;
	public float gravity;

	@Override
	void readMdx(final ByteBuffer buffer, final int version) {
		// The size field counts its own four bytes, so start + size is the end of this object,
		// which is where readTimelines stops.
		final int start = buffer.position();
		final int size = buffer.getInt();
		readNode(buffer);
		this.heightAbove = buffer.getFloat();
		this.heightBelow = buffer.getFloat();
		this.alpha = buffer.getFloat();
		MdxBinary.readFloats(buffer, this.color);
		this.lifeSpan = buffer.getFloat();
		this.textureSlot = MdxBinary.readUInt32(buffer);
		this.emissionRate = MdxBinary.readUInt32(buffer);
		this.rows = MdxBinary.readUInt32(buffer);
		this.columns = MdxBinary.readUInt32(buffer);
		this.materialId = buffer.getInt();
		this.gravity = buffer.getFloat();
		readTimelines(buffer, start + size);
	}

	@Override
	void writeMdx(final MdxBinary out, final int version) {
		final int start = out.begin();
		writeNode(out);
		out.putFloat(this.heightAbove);
		out.putFloat(this.heightBelow);
		out.putFloat(this.alpha);
		out.putFloats(this.color);
		out.putFloat(this.lifeSpan);
		// These unsigned values are held in longs so that values above 2^31 stay positive. putInt
		// writes back only their low 32 bits.
		out.putInt(this.textureSlot);
		out.putInt(this.emissionRate);
		out.putInt(this.rows);
		out.putInt(this.columns);
		out.putInt(this.materialId);
		out.putFloat(this.gravity);
		// The tracks come last, after every fixed field, which matches the read side.
		writeTimelines(out, false);
		out.endInclusive(start);
	}
}
