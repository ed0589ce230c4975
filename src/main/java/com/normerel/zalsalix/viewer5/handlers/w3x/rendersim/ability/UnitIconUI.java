/*
 * Extends IconUI with a revive tip and an awaken tip, stored alongside whatever the parent
 * constructor keeps.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability;

import java.util.function.UnaryOperator;

public class UnitIconUI extends IconUI {
	private final String reviveTip;
	private final String awakenTip;

	/**
	 * This constructor forwards no cost-tip converter to the parent; the other one forwards it,
	 * and both store the two extra tips the same way.
	 */
	public UnitIconUI(final IconTexture iconSheetPath, final IconTexture iconSheetDisabledPath, final int iconX,
			final int iconY, final String label, final String tip, final char hotkey, final String reviveTip,
			final String awakenTip) {
		super(iconSheetPath, iconSheetDisabledPath, iconX, iconY, label, tip, hotkey);
		this.reviveTip = reviveTip;
		this.awakenTip = awakenTip;
	}

	public String getAwakenTip() {
		return this.awakenTip;
	}

	public String getReviveTip() {
		return this.reviveTip;
	}

	/**
	 * Takes a UnaryOperator<String> and passes it, with the other shared values, to the matching
	 * parent constructor.
	 */
	public UnitIconUI(final IconTexture iconSheetPath, final IconTexture iconSheetDisabledPath, final int iconX,
			final int iconY, final String label, final String tip, final UnaryOperator<String> costTipConverter,
			final char hotkey, final String reviveTip, final String awakenTip) {
		super(iconSheetPath, iconSheetDisabledPath, iconX, iconY, label, tip, costTipConverter, hotkey);
		this.reviveTip = reviveTip;
		this.awakenTip = awakenTip;
	}
}
