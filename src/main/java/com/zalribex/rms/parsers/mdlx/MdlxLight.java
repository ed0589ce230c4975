/*
 * Reads and writes a light record: a size that counts itself, the shared node fields through
 * readNode and writeNode, then 44 fixed bytes (type, two attenuation floats, color, intensity,
 * ambient color and ambient intensity), then timelines up to the record's end. The version
 * argument keeps the signature of the other node objects but changes nothing in the layout.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

/**
 * A light: its type (0 omni, 1 directional, 2 ambient), attenuation range, color and intensity,
 * ambient color and intensity.
 */
public class MdlxLight extends MdlxGenericObject {
	public int type;
	public float[] attenuation = new float[2];
	public float[] color = new float[3];
	public float intensity;
	public float[] ambientColor = new float[3];
	public float ambientIntensity;

	@Override
	void readMdx(final ByteBuffer buffer, final int version) {
		final int start = buffer.position();
		final int size = buffer.getInt();
		readNode(buffer);
		this.type = buffer.getInt();
		MdxBinary.readFloats(buffer, this.attenuation);
		MdxBinary.readFloats(buffer, this.color);
		this.intensity = buffer.getFloat();
		MdxBinary.readFloats(buffer, this.ambientColor);
		this.ambientIntensity = buffer.getFloat();
		readTimelines(buffer, start + size);
	}

	@Override
	void writeMdx(final MdxBinary out, final int version) {
		final int start = out.begin();
		writeNode(out);
		out.putInt(this.type);
		out.putFloats(this.attenuation);
		out.putFloats(this.color);
		out.putFloat(this.intensity);
		out.putFloats(this.ambientColor);
		out.putFloat(this.ambientIntensity);
		writeTimelines(out, false);
		out.endInclusive(start);
	}
}
