/*
 * Wraps a Vector4Definition, whose four components cannot change after construction, so it can sit
 * in a FrameDefinition's field map.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel.fields;

import com.normerel.zalsalix.parsers.fdf.datamodel.Vector4Definition;

/**
 * A field of four numbers, such as a colour, texture coordinates or insets.
 */
public class Vector4FrameDefinitionField implements FrameDefinitionField {
	private final Vector4Definition value;

	public Vector4FrameDefinitionField(final Vector4Definition value) {
		this.value = value;
	}

	public Vector4Definition getValue() {
		return this.value;
	}
}
