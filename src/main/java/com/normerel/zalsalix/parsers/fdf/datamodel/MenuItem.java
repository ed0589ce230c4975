/*
 * Immutable pairing of a menu entry's display text with an integer value, both fixed at
 * construction.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel;

public class MenuItem {
	private final String text;
	private final int numericValue;

	public MenuItem(final String text, final int numericValue) {
		this.text = text;
		this.numericValue = numericValue;
	}

	public int getNumericValue() {
		return this.numericValue;
	}

	public String getText() {
		return this.text;
	}
}
