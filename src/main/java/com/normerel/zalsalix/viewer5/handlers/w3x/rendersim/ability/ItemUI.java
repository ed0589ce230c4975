/*
 * Holds the display data for one item: a fixed icon plus a name, description and drag icon path
 * that the setters can replace after construction.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability;

public class ItemUI {
	private final IconUI iconUI;
	private String name;
	private String description;
	private String itemIconPathForDragging;

	/**
	 * Values are stored exactly as given; nothing is copied or checked for null here.
	 */
	public ItemUI(final IconUI iconUI, final String name, final String description,
			final String itemIconPathForDragging) {
		this.iconUI = iconUI;
		this.name = name;
		this.description = description;
		this.itemIconPathForDragging = itemIconPathForDragging;
	}

	public String getDescription() {
		return this.description;
	}

	public IconUI getIconUI() {
		return this.iconUI;
	}

	public String getItemIconPathForDragging() {
		return this.itemIconPathForDragging;
	}

	public String getName() {
		return this.name;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setItemIconPathForDragging(final String itemIconPathForDragging) {
		this.itemIconPathForDragging = itemIconPathForDragging;
	}

	public void setName(final String name) {
		this.name = name;
	}
}
