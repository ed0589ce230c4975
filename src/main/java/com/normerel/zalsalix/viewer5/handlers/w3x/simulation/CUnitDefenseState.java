/*
 * Each unit starts with the normal defense type and zero armor; other code sets both, and the type
 * is never null at first.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDefenseType;

/**
 * A unit's armor: its defense type and the armor it has now, which scale down (or, when
 * negative, up) the damage it takes.
 */
final class CUnitDefenseState {
	float currentDefense;
	CDefenseType defenseType = CDefenseType.NORMAL;
}
