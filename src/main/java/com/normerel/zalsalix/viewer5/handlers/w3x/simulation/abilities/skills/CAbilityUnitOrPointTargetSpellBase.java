/*
 * Adds point targets to a widget-target spell. A point with the base order passes without the unit
 * target-type checks. The point cast goes through the inherited beginCast. Widget and point casts
 * therefore share one behavior, which each new order resets.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * A spell cast at a unit or at a point on the map. At a widget it is cast as a target spell is;
 * at a point, as a point spell is.
 */
public abstract class CAbilityUnitOrPointTargetSpellBase extends CAbilityTargetSpellBase {
	public CAbilityUnitOrPointTargetSpellBase(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget target,
			final AbilityTargetCheckReceiver<AbilityPointTarget> receiver) {
		if (orderId == getBaseOrderId()) {
			// No target types apply to a point, so any point passes with the base order.
			receiver.targetOk(target);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget point) {
		// A point order resets the same behavior a widget order would use, so the newest order
		// replaces the earlier target.
		return beginCast(game, caster, point);
	}
}
