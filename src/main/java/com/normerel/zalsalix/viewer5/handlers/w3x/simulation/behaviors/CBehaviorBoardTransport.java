/*
 * Reuses the walk-into-range logic of CBehaviorMoveIntoRangeFor, passing itself as the locator
 * that decides which hold the unit may enter. The base class walks the unit until the hold is in
 * range. Then update loads the unit once and moves on to the next order.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityRanged;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold.CAbilityCargoHold;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold.CAbilityLoad;

/**
 * Walks a unit to a transport of its player that has room for it (a smart order on the
 * transport) and gets in once within the hold's range; the transport does not come to meet it.
 */
public class CBehaviorBoardTransport extends CBehaviorMoveIntoRangeFor
		implements CBehaviorMoveIntoRangeFor.PairAbilityLocator {
	public CBehaviorBoardTransport(final CUnit unit) {
		super(unit);
	}

	public CBehavior reset(final CSimulation game, final int highlightOrderId, final CUnit transport) {
		return reset(game, highlightOrderId, transport, this);
	}

	/** The transport's hold, when it may take the unit: same player, room left, not a building. */
	@Override
	public CAbilityRanged getPartnerAbility(final CSimulation game, final CUnit unitTarget, final CUnit targetTarget,
			final boolean checkSourcePathable, final boolean checkTargetPathable) {
		final CAbilityCargoHold cargoHold = targetTarget.getCargoData();
		// Here targetTarget is the transport and unitTarget is the unit boarding it. Null is
		// returned when there is no hold, when both are the same unit, or when the hold is full.
		// It is also returned when the boarder is a building or already loaded, belongs to another
		// player, or has a hold of its own.
		if ((cargoHold == null) || (targetTarget == unitTarget) || !cargoHold.hasRoom() || unitTarget.isBuilding()
				|| unitTarget.isLoaded() || (targetTarget.getPlayerIndex() != unitTarget.getPlayerIndex())
				|| (unitTarget.getCargoData() != null)) {
			return null;
		}
		return cargoHold;
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		// The cast relies on reset having been given a transport unit as the target.
		CAbilityLoad.loadUnit(game, (CUnit) this.target, this.unit, true);
		// Boarding is one-shot: after loading, the behavior gives way to the next order.
		return this.unit.pollNextOrderBehavior(game);
	}
}
