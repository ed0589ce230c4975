/*
 * Two callbacks for attack behaviors. CBehaviorAttack calls onFinish just before it polls the
 * unit's next order, and DO_NOTHING serves callers that want no reports.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;

/**
 * Told about the strikes of an attack behavior, for those that start one on their own behalf.
 */
public interface CBehaviorAttackListener {
	/**
	 * A shared no-op with no state, usable by any number of attacks at once.
	 */
	CBehaviorAttackListener DO_NOTHING = new CBehaviorAttackListener() {
		@Override
		public void onHit(final AbilityTarget target, final float damage) {
		}

		@Override
		public void onFinish(final CSimulation game) {
		}
	};

	/** A strike landed on the target for the damage rolled. */
	void onHit(AbilityTarget target, float damage);

	/** The attack behavior ended: the target died or was lost. */
	void onFinish(CSimulation game);
}
