/*
 * Wraps a FontDefinition so a font can sit in a frame's field map; reading it back through
 * FrameDefinition.get needs a cast to this class.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel.fields;

import com.normerel.zalsalix.parsers.fdf.datamodel.FontDefinition;

/**
 * A font field: font name, size and, for frame fonts, the font flags.
 */
public class FontFrameDefinitionField implements FrameDefinitionField {
	private final FontDefinition value;

	public FontFrameDefinitionField(final FontDefinition value) {
		this.value = value;
	}

	public FontDefinition getValue() {
		return this.value;
	}
}
