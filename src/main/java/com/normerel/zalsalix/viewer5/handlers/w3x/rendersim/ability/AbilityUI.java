/*
 * Holds, in fields set once, what AbilityDataUI.getUI reads for one ability. Buttons are kept in
 * lists by level. The level getters clamp a level counted from 1 into those lists, while the art
 * getters return null past the end of theirs.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability;

import java.util.List;

/**
 * What the interface shows of an ability: its command card button at each level, switched on
 * (the default) and off (a toggle that is active), the button that learns it, and its art and
 * sounds.
 */
public class AbilityUI {
	private final List<IconUI> onIconUIs;
	private final List<IconUI> offIconUIs;
	private final IconUI learnIconUI;
	private final List<EffectAttachmentUI> casterArt;
	private final List<EffectAttachmentUI> targetArt;
	private final List<EffectAttachmentUIMissile> missileArt;
	private final String effectSound;
	private final String effectSoundLooped;

	public AbilityUI(final List<IconUI> onIconUIs, final List<IconUI> offIconUIs, final IconUI learnIconUI,
			final List<EffectAttachmentUI> casterArt, final List<EffectAttachmentUI> targetArt,
			final List<EffectAttachmentUIMissile> missileArt, final String effectSound, final String effectSoundLooped) {
		this.onIconUIs = onIconUIs;
		this.offIconUIs = offIconUIs;
		this.learnIconUI = learnIconUI;
		this.casterArt = casterArt;
		this.targetArt = targetArt;
		this.missileArt = missileArt;
		this.effectSound = effectSound;
		this.effectSoundLooped = effectSoundLooped;
	}

	public List<IconUI> getOnIconUIs() {
		return this.onIconUIs;
	}

	public List<IconUI> getOffIconUIs() {
		return this.offIconUIs;
	}

	/** The button at a level (from 1), the last one for a higher level. */
	public IconUI getOnIconUI(final int level) {
		// Level 1 is index 0; with three buttons, level 5 gives the last and level 0 the first, so
		// no level is out of range.
		return this.onIconUIs.get(Math.max(0, Math.min(level - 1, this.onIconUIs.size() - 1)));
	}

	/** The button of the switched off toggle at a level (from 1), the last one for a higher level. */
	public IconUI getOffIconUI(final int level) {
		// Clamped the same way; AbilityDataUI builds the off list as long as the on list.
		return this.offIconUIs.get(Math.max(0, Math.min(level - 1, this.offIconUIs.size() - 1)));
	}

	public IconUI getLearnIconUI() {
		return this.learnIconUI;
	}

	public int getLevelCount() {
		// Counts the on buttons, and AbilityDataUI always makes at least one.
		return this.onIconUIs.size();
	}

	/** The model shown on the caster, by its index in the data; null past the last. */
	public EffectAttachmentUI getCasterArt(final int index) {
		// The index must not be negative, as only the upper end is checked.
		return index < this.casterArt.size() ? this.casterArt.get(index) : null;
	}

	/** The model shown on the target, by its index in the data; null past the last. */
	public EffectAttachmentUI getTargetArt(final int index) {
		return index < this.targetArt.size() ? this.targetArt.get(index) : null;
	}

	/** The model of the missile, by its index in the data; null past the last. */
	public EffectAttachmentUIMissile getMissileArt(final int index) {
		return index < this.missileArt.size() ? this.missileArt.get(index) : null;
	}

	public String getEffectSound() {
		return this.effectSound;
	}

	public String getEffectSoundLooped() {
		return this.effectSoundLooped;
	}
}
