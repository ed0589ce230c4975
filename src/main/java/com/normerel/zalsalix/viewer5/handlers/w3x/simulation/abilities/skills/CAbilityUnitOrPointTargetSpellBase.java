package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills;

import com.normerel.zalsalix.util.War3ID;

/**
 * A spell cast at a unit or at a point on the map. At a widget it is cast as a target spell is;
 * at a point, as a point spell is.
 */
public abstract class CAbilityUnitOrPointTargetSpellBase extends CAbilityTargetSpellBase {
	public CAbilityUnitOrPointTargetSpellBase(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}
}
