/*
 * Reads and writes a model particle emitter record: a size that counts itself, the shared node
 * fields, then 284 fixed bytes, then timelines up to the record's end. The fixed bytes are
 * emission rate, gravity, longitude, latitude, a 260-byte path, life span and speed. Both methods
 * keep the same order and ignore the version argument.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

/**
 * An emitter of model particles: each particle is an instance of the model at path.
 */
public class MdlxParticleEmitter extends MdlxGenericObject {
	public float emissionRate;
	public float gravity;
	public float longitude;
	public float latitude;
	public String path = "";
	public float lifeSpan;
	public float speed;

	@Override
	void readMdx(final ByteBuffer buffer, final int version) {
		final int start = buffer.position();
		final int size = buffer.getInt();
		readNode(buffer);
		this.emissionRate = buffer.getFloat();
		this.gravity = buffer.getFloat();
		this.longitude = buffer.getFloat();
		this.latitude = buffer.getFloat();
		// The path takes a fixed 260 bytes whatever its length.
		this.path = MdxBinary.readString(buffer, 260);
		this.lifeSpan = buffer.getFloat();
		this.speed = buffer.getFloat();
		readTimelines(buffer, start + size);
	}

	@Override
	void writeMdx(final MdxBinary out, final int version) {
		final int start = out.begin();
		writeNode(out);
		out.putFloat(this.emissionRate);
		out.putFloat(this.gravity);
		out.putFloat(this.longitude);
		out.putFloat(this.latitude);
		out.putString(this.path, 260);
		out.putFloat(this.lifeSpan);
		out.putFloat(this.speed);
		writeTimelines(out, false);
		out.endInclusive(start);
	}
}
