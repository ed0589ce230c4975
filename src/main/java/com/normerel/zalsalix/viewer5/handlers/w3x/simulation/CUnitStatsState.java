/*
 * Package-private holder for a unit's life, mana, speed, regeneration and drawn-facing values; it
 * has no logic, so simulation code reads and writes the fields directly.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedDefault;

final class CUnitStatsState {
	/**
	 * Facing starts as NaN rather than zero, and the annotation declares that same NaN default.
	 */
	@SavedDefault("NaN")
	float drawnFacing = Float.NaN;
	float drawnTurnVelocity;
	int drawnFacingTick;
	int maximumLife;
	int maximumMana;
	int speedBonus;
	int minSpeed;
	int maxSpeed;
	int baseMaximumLife;
	float baseLifeRegenPerTick;
	float currentLifeRegenPerTick;
	int baseMaximumMana;
	float currentManaRegenPerTick;
	int baseSpeed;
	float mana;
	float lifeAfterRegen;
	float manaAfterRegen;
	float lifeRegen;
	float manaRegen;
	float lifeRegenBonus;
	float manaRegenBonus;
	float lifeRegenGiven;
	float manaRegenGiven;
	float lifeRegenStrengthBonus;
	float manaRegenIntelligenceBonus;
	int regenTick = -1;

	public CUnitStatsState() {
	}
}
