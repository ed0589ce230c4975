/*
 * Holds a libGDX Vector2 by reference; since Vector2 is mutable, changing the returned vector
 * changes the stored field.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel.fields;

import com.badlogic.gdx.math.Vector2;

/**
 * A field of two numbers, such as a text offset.
 */
public class Vector2FrameDefinitionField implements FrameDefinitionField {
	private final Vector2 value;

	public Vector2FrameDefinitionField(final Vector2 value) {
		this.value = value;
	}

	public Vector2 getValue() {
		return this.value;
	}
}
