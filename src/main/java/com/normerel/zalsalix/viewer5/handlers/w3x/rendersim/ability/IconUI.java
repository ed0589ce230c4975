/*
 * Holds one button's look and text, shared by everyone who got it from AbilityDataUI, so its
 * setters change the button wherever it is shown. The icons are IconTexture handles, resolved
 * through IconTexture.get at each call of getIcon or getIconDisabled. The uber tip can pass
 * through a cost converter on the way out.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability;

import com.badlogic.gdx.graphics.Texture;

import java.util.function.UnaryOperator;

/**
 * What a command card button shows for an ability, unit or item: its icon and the disabled icon,
 * its place on the card, its tool tip and uber tip, and its hotkey.
 */
public class IconUI {
	private IconTexture icon;
	private IconTexture iconDisabled;
	private int buttonPositionX;
	private int buttonPositionY;
	private String toolTip;
	private String uberTip;
	/** Fills the cost into the uber tip; null where the tip shows no cost. */
	private final UnaryOperator<String> costTipConverter;
	/**
	 * Final, unlike the other fields, so a button keeps the key it was made with.
	 */
	private final char hotkey;

	public IconUI(final IconTexture icon, final IconTexture iconDisabled, final int buttonPositionX,
			final int buttonPositionY, final String toolTip, final String uberTip, final char hotkey) {
		// No converter, so getReformattedUberTip gives the uber tip unchanged.
		this(icon, iconDisabled, buttonPositionX, buttonPositionY, toolTip, uberTip, null, hotkey);
	}

	public IconUI(final IconTexture icon, final IconTexture iconDisabled, final int buttonPositionX,
			final int buttonPositionY, final String toolTip, final String uberTip,
			final UnaryOperator<String> costTipConverter, final char hotkey) {
		this.icon = icon;
		this.iconDisabled = iconDisabled;
		this.buttonPositionX = buttonPositionX;
		this.buttonPositionY = buttonPositionY;
		this.toolTip = toolTip;
		this.uberTip = uberTip;
		this.costTipConverter = costTipConverter;
		this.hotkey = hotkey;
	}

	/**
	 * Replaces both handles together; AbilityDataUI.setIconPath passes a matching pair.
	 */
	public void setIcons(final IconTexture icon, final IconTexture iconDisabled) {
		this.icon = icon;
		this.iconDisabled = iconDisabled;
	}

	public Texture getIcon() {
		return this.icon.get();
	}

	public Texture getIconDisabled() {
		return this.iconDisabled.get();
	}

	public String getIconPath() {
		return this.icon.getPath();
	}

	public int getButtonPositionX() {
		return this.buttonPositionX;
	}

	public int getButtonPositionY() {
		return this.buttonPositionY;
	}

	public void setButtonPositionX(final int buttonPositionX) {
		this.buttonPositionX = buttonPositionX;
	}

	public void setButtonPositionY(final int buttonPositionY) {
		this.buttonPositionY = buttonPositionY;
	}

	public String getToolTip() {
		return this.toolTip;
	}

	public void setToolTip(final String toolTip) {
		this.toolTip = toolTip;
	}

	public String getUberTip() {
		return this.uberTip;
	}

	public void setUberTip(final String uberTip) {
		this.uberTip = uberTip;
	}

	/**
	 * The uber tip with its cost filled in, where the tip shows one.
	 */
	public String getReformattedUberTip() {
		// Converts the current uber tip, so a tip set by setUberTip is converted too; the stored
		// tip is left as it was.
		return this.costTipConverter == null ? this.uberTip : this.costTipConverter.apply(this.uberTip);
	}

	public char getHotkey() {
		return this.hotkey;
	}
}
