/*
 * Reads and writes a camera: a size, the 80-byte name, position, field of view, clipping planes
 * and target, then tracks up to the end of that size. A camera has no node block, so all of its
 * tracks come after the fields.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

/**
 * A camera of the model: its name, position, field of view (radians), far and near clipping
 * planes and target position, with translation, rotation (roll) and target translation tracks.
 */
public class MdlxCamera extends MdlxAnimatedObject {
	public String name = "";
	public float[] position = new float[3];
	public float fieldOfView;
	public float farClippingPlane;
	public float nearClippingPlane;
	public float[] targetPosition = new float[3];

	void readMdx(final ByteBuffer buffer) {
		// start is taken before the size is read, so start + size is the end, because the size
		// counts itself.
		final int start = buffer.position();
		final int size = buffer.getInt();
		this.name = MdxBinary.readString(buffer, 80);
		MdxBinary.readFloats(buffer, this.position);
		this.fieldOfView = buffer.getFloat();
		this.farClippingPlane = buffer.getFloat();
		this.nearClippingPlane = buffer.getFloat();
		MdxBinary.readFloats(buffer, this.targetPosition);
		readTimelines(buffer, start + size);
	}

	void writeMdx(final MdxBinary out) {
		final int start = out.begin();
		out.putString(this.name, 80);
		out.putFloats(this.position);
		out.putFloat(this.fieldOfView);
		out.putFloat(this.farClippingPlane);
		out.putFloat(this.nearClippingPlane);
		out.putFloats(this.targetPosition);
		// false writes every track not tagged KGTR, KGRT or KGSC.
		writeTimelines(out, false);
		out.endInclusive(start);
	}
}
