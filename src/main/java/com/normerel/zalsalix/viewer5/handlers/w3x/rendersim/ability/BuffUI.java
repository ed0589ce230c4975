/*
 * Holds, in fields set once, what AbilityDataUI.getBuffUI reads from a buff's row: the
 * button-style icon drawn on the buff bar and the names of its one-shot and looping sounds.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability;

/**
 * What the interface shows of a buff: its icon and tip on the unit's buff bar, and its sounds.
 */
public class BuffUI {
	private final IconUI iconUI;
	private final String effectSound;
	private final String effectSoundLooped;

	public BuffUI(final IconUI iconUI, final String effectSound, final String effectSoundLooped) {
		this.iconUI = iconUI;
		this.effectSound = effectSound;
		this.effectSoundLooped = effectSoundLooped;
	}

	public IconUI getIconUI() {
		return this.iconUI;
	}

	public String getEffectSound() {
		return this.effectSound;
	}

	public String getEffectSoundLooped() {
		return this.effectSoundLooped;
	}
}
