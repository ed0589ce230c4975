package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills;

import com.normerel.zalsalix.util.War3ID;

/**
 * A spell cast with no target, around the caster.
 */
public abstract class CAbilityNoTargetSpellBase extends CAbilitySpellBase {
	public CAbilityNoTargetSpellBase(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}
}
