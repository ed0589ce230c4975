package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills;

import com.normerel.zalsalix.util.War3ID;

/**
 * A spell cast at a unit or another widget.
 */
public abstract class CAbilityTargetSpellBase extends CAbilitySpellBase {
	public CAbilityTargetSpellBase(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}
}
