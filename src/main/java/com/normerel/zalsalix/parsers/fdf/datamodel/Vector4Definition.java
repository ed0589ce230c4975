/*
 * Immutable holder of four floats read back by getX, getY, getZ and getW; what each component
 * means depends on the field that holds it.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel;

/**
 * Four numbers of an FDF field, such as texture coordinates or insets.
 */
public class Vector4Definition {
	private final float x;
	private final float y;
	private final float z;
	private final float w;

	public Vector4Definition(final float x, final float y, final float z, final float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}

	public float getZ() {
		return this.z;
	}

	public float getW() {
		return this.w;
	}
}
