/*
 * Immutable holder for a font name, a fractional size and an extra string, all set once in the
 * constructor.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel;

public class FontDefinition {
	private final String fontName;
	private final float fontSize;
	private final String extra;

	public FontDefinition(final String fontName, final float fontSize, String extra) {
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.extra = extra;
	}

	public String getExtra() {
		return this.extra;
	}

	public String getFontName() {
		return this.fontName;
	}

	public float getFontSize() {
		return this.fontSize;
	}

}
