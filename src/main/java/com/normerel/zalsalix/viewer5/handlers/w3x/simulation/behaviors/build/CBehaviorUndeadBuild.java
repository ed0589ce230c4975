/*
 * Starts a structure on the worker's first update and sends the worker straight back to its order
 * queue. The worker only steps aside once the structure has started; it is not tied to the
 * structure afterwards.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityBuildInProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;

/**
 * The worker calls the structure up and is free at once: the structure builds itself.
 */
public class CBehaviorUndeadBuild extends AbstractCBehaviorBuild {
	/**
	 * Set on the first update so startStructure runs once per placement. resetStructure clears it,
	 * so a later update places the structure again.
	 */
	private boolean structurePlaced;

	public CBehaviorUndeadBuild(final CUnit unit) {
		super(unit);
	}

	/**
	 * Left empty: no worker is bound to the structure being raised.
	 */
	@Override
	public void assignWorker(final CUnit target) {
	}

	@Override
	public void onStructureStarted(final CSimulation simulation, final CUnit building, final CUnitType unitType,
			final CAbilityBuildInProgress buildInProgress) {
		// This is the worker's only reaction to the started structure; stepAside is given the
		// structure's unit type.
		stepAside(simulation, unitType);
	}

	@Override
	public void resetStructure() {
		this.structurePlaced = false;
	}

	@Override
	public CBehavior update(final CSimulation simulation, final boolean needsTargetCheck) {
		if (!this.structurePlaced) {
			this.structurePlaced = true;
			startStructure(simulation);
		}
		// The next queued order's behavior is returned on the very update that placed the
		// structure, so the build never holds the worker for a second update.
		return this.unit.pollNextOrderBehavior(simulation);
	}
}
