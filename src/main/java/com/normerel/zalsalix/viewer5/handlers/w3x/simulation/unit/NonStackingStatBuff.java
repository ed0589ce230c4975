/*
 * Holds values only; NonStackingStatBuffs groups them by type and stacking key and sums each key's
 * strongest. The class keeps Object's equality, so removal finds the very instance that was added.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit;

/**
 * One buff's change to a stat of a unit. Of the changes to one stat under one stacking key (a
 * kind of spell), only the strongest counts; changes under different keys add up.
 */
public class NonStackingStatBuff {
	private final NonStackingStatBuffType buffType;
	private final String stackingKey;
	/**
	 * The sign counts: -0.3 beats +0.2 by size.
	 */
	private final float value;

	public NonStackingStatBuff(final NonStackingStatBuffType buffType, final String stackingKey, final float value) {
		this.buffType = buffType;
		this.stackingKey = stackingKey;
		this.value = value;
	}

	public NonStackingStatBuffType getBuffType() {
		return this.buffType;
	}

	public String getStackingKey() {
		return this.stackingKey;
	}

	/** The change: a share of the stat for speeds, points for defense; below 0 it lowers it. */
	public float getValue() {
		return this.value;
	}
}
