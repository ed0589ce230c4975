/*
 * Builds like the orc variant, but an ancient consumes its worker and frees that worker's food.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitClassification;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityBuildInProgress;

public class CBehaviorNightElfBuild extends CBehaviorOrcBuild {

	public CBehaviorNightElfBuild(final CUnit unit) {
		super(unit);
	}

	@Override
	public void onStructureCreated(final CSimulation simulation, final CUnit building, final CAbilityBuildInProgress buildInProgress) {
		if (building.getClassifications().contains(CUnitClassification.ANCIENT)) {
			building.setConstructionConsumesWorker(true);

			final CUnit worker = building.getWorker();
			// The worker is looked up from the building, so assignWorker must already have set it.
			simulation.getPlayer(worker.getPlayerIndex()).setUnitFoodUsed(worker, 0);
		}
	}
}
