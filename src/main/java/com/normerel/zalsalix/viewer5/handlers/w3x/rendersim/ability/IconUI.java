package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability;

import java.util.function.UnaryOperator;

/**
 * What a command card button shows for an ability, unit or item: its icon and the disabled icon,
 * its place on the card, its tool tip and uber tip, and its hotkey.
 */
public class IconUI {
	private final IconTexture icon;
	private final IconTexture iconDisabled;
	private int buttonPositionX;
	private int buttonPositionY;
	private String toolTip;
	private String uberTip;
	/** Fills the cost into the uber tip; null where the tip shows no cost. */
	private final UnaryOperator<String> costTipConverter;
	private final char hotkey;

	public IconUI(final IconTexture icon, final IconTexture iconDisabled, final int buttonPositionX,
			final int buttonPositionY, final String toolTip, final String uberTip, final char hotkey) {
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
}
