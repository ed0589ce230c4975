/*
 * Reads and writes a collision shape after its node: the type, then as many corner or centre
 * points as that type needs, then a radius for spheres and cylinders.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

/**
 * A collision shape: type 0 box and 1 plane (two corners), 2 sphere (centre and radius), 3 cylinder
 * (two end centres and radius).
 */
public class MdlxCollisionShape extends MdlxGenericObject {
	public int type;
	public float[][] vertices = new float[2][3];
	public float boundsRadius;

	private int vertexCount() {
		return this.type == 2 ? 1 : 2;
	}

	private boolean hasRadius() {
		return (this.type == 2) || (this.type == 3);
	}

	@Override
	void readMdx(final ByteBuffer buffer, final int version) {
		readNode(buffer);
		this.type = buffer.getInt();
		// The array is rebuilt to the type's count: type 2 gets one point, every other type gets
		// two.
		this.vertices = new float[vertexCount()][3];
		for (final float[] vertex : this.vertices) {
			MdxBinary.readFloats(buffer, vertex);
		}
		if (hasRadius()) {
			this.boundsRadius = buffer.getFloat();
		}
	}

	@Override
	void writeMdx(final MdxBinary out, final int version) {
		writeNode(out);
		out.putInt(this.type);
		// Writes vertexCount() points, so after a change of type, vertices must hold at least that
		// many.
		for (int i = 0; i < vertexCount(); i++) {
			out.putFloats(this.vertices[i]);
		}
		if (hasRadius()) {
			out.putFloat(this.boundsRadius);
		}
	}
}
