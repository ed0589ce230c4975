/*
 * A delayed type change whose delay is the timer's timeout. onFire checks the unit, swaps its
 * type, and then looks up the new type to get its default flying height.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * Transforms a unit at once, with no morph and without stopping what it does, once a delay is
 * over, as when a transformation that lasts a while turns back. The unit takes the new type's
 * height at once. A unit that has died or left the game by then stays as it is.
 */
public class DelayInstantTransformationTimer extends CTimer {
	private final CUnit unit;
	private final War3ID newTypeId;

	public DelayInstantTransformationTimer(final CUnit unit, final War3ID newTypeId, final float delay) {
		this.unit = unit;
		this.newTypeId = newTypeId;
		setTimeoutTime(delay);
	}

	@Override
	public void onFire(final CSimulation simulation) {
		if (this.unit.isDead() || this.unit.isRemovedFromGame()) {
			return;
		}
		this.unit.setTypeId(simulation, this.newTypeId);
		final CUnitType newType = simulation.getUnitData().getUnitType(this.newTypeId);
		// An unknown type id still changes the type but leaves the height as it is.
		if (newType != null) {
			simulation.setUnitFlyHeight(this.unit, newType.getDefaultFlyingHeight(), 0);
		}
	}
}
