/*
 * Reads and writes a popcorn emitter record: a size that counts itself, the shared node fields,
 * life span, emission rate, speed, three color floats, alpha and a replaceable id. Two fixed
 * 260-byte strings follow, for the path and the visibility guide, then timelines up to the
 * record's end. The version is passed in but doesn't change the layout.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

/**
 * A popcorn emitter (models of version 900 and later): its particles come from an effect file at
 * path; animationVisibilityGuide names the sequences it shows in.
 */
public class MdlxParticleEmitterPopcorn extends MdlxGenericObject {
	public float lifeSpan;
	public float emissionRate;
	public float speed;
	public float[] color = new float[3];
	public float alpha;
	public int replaceableId;
	public String path = "";
	public String animationVisibilityGuide = "";

	@Override
	void readMdx(final ByteBuffer buffer, final int version) {
		final int start = buffer.position();
		final int size = buffer.getInt();
		readNode(buffer);
		this.lifeSpan = buffer.getFloat();
		this.emissionRate = buffer.getFloat();
		this.speed = buffer.getFloat();
		MdxBinary.readFloats(buffer, this.color);
		this.alpha = buffer.getFloat();
		this.replaceableId = buffer.getInt();
		this.path = MdxBinary.readString(buffer, 260);
		// Both strings take 260 bytes, so the fixed part after the node is 32 + 520 = 552 bytes.
		this.animationVisibilityGuide = MdxBinary.readString(buffer, 260);
		readTimelines(buffer, start + size);
	}

	@Override
	void writeMdx(final MdxBinary out, final int version) {
		final int start = out.begin();
		writeNode(out);
		out.putFloat(this.lifeSpan);
		out.putFloat(this.emissionRate);
		out.putFloat(this.speed);
		out.putFloats(this.color);
		out.putFloat(this.alpha);
		out.putInt(this.replaceableId);
		out.putString(this.path, 260);
		out.putString(this.animationVisibilityGuide, 260);
		writeTimelines(out, false);
		out.endInclusive(start);
	}
}
