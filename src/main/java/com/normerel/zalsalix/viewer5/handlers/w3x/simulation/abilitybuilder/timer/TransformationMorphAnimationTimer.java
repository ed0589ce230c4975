/*
 * A one-shot timer whose timeout is the transformation time. CBehaviorFinishTransformation starts
 * it and watches whether it is still running to know when the morph is over. It changes only the
 * type, not the height.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * Ends the morph animation of a transforming unit: when the transformation time is over, the unit
 * becomes a unit of the new type and stands. A unit that has died or left the game by then stays
 * as it is.
 */
public class TransformationMorphAnimationTimer extends CTimer {
	private final CUnit unit;
	private final War3ID newTypeId;

	public TransformationMorphAnimationTimer(final CUnit unit, final War3ID newTypeId,
			final float transformationTime) {
		this.unit = unit;
		this.newTypeId = newTypeId;
		setTimeoutTime(transformationTime);
	}

	@Override
	public void onFire(final CSimulation simulation) {
		if (this.unit.isDead() || this.unit.isRemovedFromGame()) {
			return;
		}
		// The type changes first, so the stand animation plays on the unit after the change.
		this.unit.setTypeId(simulation, this.newTypeId);
		this.unit.getUnitAnimationListener().playStopAnimation();
	}
}
