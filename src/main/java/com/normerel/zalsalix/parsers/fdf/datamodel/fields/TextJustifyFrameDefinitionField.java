/*
 * Wraps one TextJustify constant so an alignment can be stored under a key of a FrameDefinition
 * beside the other field kinds.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel.fields;

import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;

/**
 * A text alignment field, such as FontJustificationH.
 */
public class TextJustifyFrameDefinitionField implements FrameDefinitionField {
	private final TextJustify value;

	public TextJustifyFrameDefinitionField(final TextJustify value) {
		this.value = value;
	}

	public TextJustify getValue() {
		return this.value;
	}
}
