/*
 * Runs a transformation as a behavior. begin starts the morph animation and a one-shot morph timer
 * for the transformation time. It also starts an altitude timer when the new type exists and its
 * default flying height differs from the unit's. update holds the behavior until the morph timer
 * is no longer running, then takes the unit's next order. end kills the timers only while the
 * morph is still under way. The morph timer does the type change, so this class never changes the
 * unit's type itself.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer.AltitudeAdjustmentTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer.TransformationMorphAnimationTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;

/**
 * A unit that transforms: it plays its morph animation for the transformation time, rising or
 * sinking to the new type's height meanwhile, and then becomes a unit of the new type and goes on
 * with its orders. Orders given meanwhile wait, as the transformation may not be broken off.
 */
public class CBehaviorFinishTransformation extends ABBehavior {
	private final War3ID newTypeId;
	private final float transformationTime;
	/**
	 * Created in begin; update and end both read it, so they rely on begin having run first.
	 */
	private TransformationMorphAnimationTimer morphTimer;
	private AltitudeAdjustmentTimer altitudeTimer;

	public CBehaviorFinishTransformation(final CUnit unit, final int orderId, final War3ID newTypeId,
			final float transformationTime) {
		super(unit, orderId);
		this.newTypeId = newTypeId;
		this.transformationTime = transformationTime;
	}

	@Override
	public void begin(final CSimulation game) {
		this.unit.getUnitAnimationListener().playAnimation(true, PrimaryTag.MORPH, SequenceUtils.EMPTY, 1.0f,
				true);
		this.morphTimer = new TransformationMorphAnimationTimer(this.unit, this.newTypeId, this.transformationTime);
		this.morphTimer.start(game);
		final CUnitType newType = game.getUnitData().getUnitType(this.newTypeId);
		// With an unknown new type, or a height that already matches, no altitude timer starts,
		// and end skips it as null.
		if ((newType != null) && (newType.getDefaultFlyingHeight() != this.unit.getFlyHeight())) {
			this.altitudeTimer = new AltitudeAdjustmentTimer(this.unit, newType.getDefaultFlyingHeight(),
					this.transformationTime);
			this.altitudeTimer.start(game);
		}
	}

	@Override
	public CBehavior update(final CSimulation game) {
		if (this.morphTimer.isRunning()) {
			return this;
		}
		return this.unit.pollNextOrderBehavior(game);
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		// A unit taken out of the game, or given another behavior by force, does not transform.
		if (this.morphTimer.isRunning()) {
			this.morphTimer.kill(game);
			if (this.altitudeTimer != null) {
				this.altitudeTimer.kill(game);
			}
		}
	}

	@Override
	public boolean interruptable() {
		return false;
	}
}
