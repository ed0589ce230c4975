/*
 * Wraps one string for a FrameDefinition's field map; FrameDefinition.get returns it typed as the
 * interface.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel.fields;

/**
 * A text field, such as Text or File.
 */
public class StringFrameDefinitionField implements FrameDefinitionField {
	private final String value;

	public StringFrameDefinitionField(final String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
