package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * Aggro, creep-camp, guard and pending attack-back state grouped out of {@link CUnit}.
 */
final class CUnitAggroState {
	int fleeMoveResetCount = -1;
	// -1073741824 is a tick sentinel meaning "never happened".
	int lastHurtTick = -1073741824;
	/**
	 * Starts at the same never-happened sentinel as lastHurtTick.
	 */
	int hitCastTick = -1073741824;
	CUnit spellMissileSource;
	CUnit hitCastSource;
	int nextCallForHelpTick;
	CUnit.CreepCamp creepCamp;
	boolean wanderer;
	boolean guardPositionRemoved;
	boolean pendingAttackBackFromArea;
	CUnit pendingAttackBackSource;
	boolean pendingAttackBackWasHit;
	boolean pendingAttackBackHelp;
	boolean fightFromHelpCall;
	boolean postFightFromArea;
	boolean postFight;
	boolean postSet;
	CUnit pendingSpellAnswerSource;
	int lastCombatTick;
	boolean guardEngaged;
	/**
	 * The unit's guard anchor. Valid only while {@link #guarding}.
	 */
	float guardX;
	/**
	 * Pairs with guardX, and is equally meaningless while guarding is false.
	 */
	float guardY;
	boolean guarding;
	int guardReturn = 0;
	/**
	 * Starts at -1, not the sentinel above, so the two checks are not interchangeable.
	 */
	int guardAwayTick = -1;
	public CUnitAggroState() {}
}
