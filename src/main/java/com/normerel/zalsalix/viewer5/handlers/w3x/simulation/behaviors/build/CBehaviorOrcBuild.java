/*
 * Builds by putting the worker inside the structure: assignWorker makes it the building's worker,
 * and onStructureStarted hides it, stops it accepting orders and makes it invulnerable. update
 * starts the structure once, then keeps returning itself while the structure is still
 * constructing. After that, control passes to the next queued order.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityBuildInProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;

public class CBehaviorOrcBuild extends AbstractCBehaviorBuild {
	/**
	 * Holds the structure across updates; resetStructure nulls it so the next update starts a new
	 * one.
	 */
	private CUnit constructedStructure = null;

	public CBehaviorOrcBuild(final CUnit unit) {
		super(unit);
	}

	@Override
	public void assignWorker(final CUnit target) {
		target.setWorker(this.unit, true);
	}

	/**
	 * Empty hook for subclasses, called last in onStructureStarted after the worker has been
	 * hidden.
	 */
	public void onStructureCreated(final CSimulation simulation, final CUnit building, final CAbilityBuildInProgress buildInProgress) {

	}

	@Override
	public void onStructureStarted(final CSimulation simulation, final CUnit building, final CUnitType unitType,
			final CAbilityBuildInProgress buildInProgress) {
		this.unit.setHidden(true);
		this.unit.setAcceptingOrders(false);
		this.unit.setInvulnerableSource(simulation, CUnit.INSIDE_INVULNERABLE, true);

		onStructureCreated(simulation, building, buildInProgress);
	}

	@Override
	public void resetStructure() {
		this.constructedStructure = null;
	}

	@Override
	public CBehavior update(final CSimulation simulation, final boolean needsTargetCheck) {
		CUnit constructedStructure = this.constructedStructure;
		if (constructedStructure == null) {
			constructedStructure = startStructure(simulation);
			this.constructedStructure = constructedStructure;
			// A failed start abandons the order rather than retrying each tick.
			if (constructedStructure == null) {
				return this.unit.pollNextOrderBehavior(simulation);
			}
		}
		// The worker stays in this behavior, hidden, until construction finishes.
		if (constructedStructure.isConstructing()) {
			return this;
		}

		return this.unit.pollNextOrderBehavior(simulation);
	}
}
