/*
 * List box entry data for plain text: the string, an optional color and whether the entry can be
 * selected; a null color is drawn as white by ListItemStringDisplay.
 */
package com.normerel.zalsalix.util;

import com.badlogic.gdx.graphics.Color;

public class ListItemStringProperty extends AbstractListItemProperty {
	private boolean selectable = true;
	private Color color;

	public ListItemStringProperty(final String value) {
		super(ListItemEnum.ITEM_STRING, value);
	}

	public ListItemStringProperty(final String value, final Color color) {
		this(value);
		this.color = color;
	}

	/**
	 * Same as the two-argument constructor, but the entry is not selectable.
	 */
	public static ListItemStringProperty heading(final String value, final Color color) {
		final ListItemStringProperty result = new ListItemStringProperty(value, color);
		result.selectable = false;
		return result;
	}

	public Color getColor() {
		return this.color;
	}

	@Override
	public boolean isSelectable() {
		return this.selectable;
	}
}
