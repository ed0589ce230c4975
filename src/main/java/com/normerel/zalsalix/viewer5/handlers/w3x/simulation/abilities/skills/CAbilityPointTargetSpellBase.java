package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills;

import com.normerel.zalsalix.util.War3ID;

/**
 * A spell cast at a point on the map.
 */
public abstract class CAbilityPointTargetSpellBase extends CAbilitySpellBase {
	public CAbilityPointTargetSpellBase(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}
}
