/*
 * Holds a libGDX Vector3 by reference, so changes made to the vector returned by getValue show up
 * in the field.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel.fields;

import com.badlogic.gdx.math.Vector3;

/**
 * A field of three numbers, such as a colour without alpha.
 */
public class Vector3FrameDefinitionField implements FrameDefinitionField {
	private final Vector3 value;

	public Vector3FrameDefinitionField(final Vector3 value) {
		this.value = value;
	}

	public Vector3 getValue() {
		return this.value;
	}
}
