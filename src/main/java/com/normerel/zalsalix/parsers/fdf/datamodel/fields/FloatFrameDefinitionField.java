/*
 * Wraps one float so it can be stored in a FrameDefinition's field map beside other field kinds.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel.fields;

/**
 * A number field, such as Width or Height.
 */
public class FloatFrameDefinitionField implements FrameDefinitionField {
	private final float value;

	public FloatFrameDefinitionField(final float value) {
		this.value = value;
	}

	public float getValue() {
		return this.value;
	}
}
