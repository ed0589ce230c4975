/*
 * Human repair behavior that also powers construction of buildings whose construction is paused.
 * begin registers the worker as the building's primary worker or as an extra power worker, and end
 * undoes exactly that registration. setBuildRates derives per-tick gold, lumber and life from the
 * unit type. buildStep then advances progress and life each tick until progress reaches the build
 * time, after which update hands off to the next order.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityHumanRepair;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

public class CBehaviorHumanRepair extends AbstractCBehaviorRepair {
	/**
	 * Set by buildStep once progress reaches the build time; cleared in begin so each order starts
	 * unfinished.
	 */
	private boolean built;

	public CBehaviorHumanRepair(final CUnit unit, final CAbilityHumanRepair abilityHumanRepair) {
		super(unit, abilityHumanRepair);
	}

	private CAbilityHumanRepair humanAbility() {
		return (CAbilityHumanRepair) this.getAbility();
	}

	private static boolean isPowerBuildable(final CUnit target) {
		return target.isConstructing() && target.isConstructingPaused();
	}

	@Override
	public void begin(final CSimulation game) {
		this.built = false;

		final AbilityTarget target = this.target;
		if (target instanceof CUnit) {
			final CUnit unit = (CUnit) target;
			if (isPowerBuildable(unit)) {
				// The first worker becomes the primary worker and uses the normal build path; any
				// later ones are counted as power workers, which raises extraCharge.
				if (unit.getWorker() == null) {
					unit.setWorker(this.unit, false);
				}
				else {
					unit.addPowerWorker();
				}
			}
		}
	}

	@Override
	public CBehavior buildStep(final CSimulation simulation, final CUnit building) {
		final int buildTimeTicks = building.getUnitType().getBuildTime();
		// Primary worker example: build time 60, max life 1000, speed 1 gives STEP_TIME progress
		// and 1000*0.9*STEP_TIME/60 = 15*STEP_TIME life per tick, so a full build adds 90% of max
		// life.
		if (building.getWorker() == this.unit) {
			// Normal build path
			float constructionProgress = building.getConstructionProgress();
			constructionProgress += (simulation.getCheatBuildSpeed() * CTimer.STEP_TIME);
			building.setConstructionProgress(constructionProgress);
			final float percentageOfConstructionThisFrame = (simulation.getCheatBuildSpeed() * CTimer.STEP_TIME)
					/ buildTimeTicks;
			// Life is capped at maximum even if the building already had extra life.
			building.setLife(simulation,
					Math.min(building.getLife() + (building.getMaximumLife() * 0.90f * percentageOfConstructionThisFrame),
							building.getMaximumLife()));
		}
		else {
			// Power build path
			float constructionProgress = building.getConstructionProgress();
			// Power workers scale progress by the power build time ratio and use the hpPerUpdate
			// precomputed by setBuildRates.
			constructionProgress += simulation.getCheatBuildSpeed()
					* (this.humanAbility().getPowerBuildTimeRatio() * CTimer.STEP_TIME);
			building.setConstructionProgress(constructionProgress);
			building.setLife(simulation, Math.min(building.getLife() + (this.hpPerUpdate * simulation.getCheatBuildSpeed()), building.getMaximumLife()));
		}
		// Always returns this; finishing is signalled only through the flag, which update checks
		// next tick.
		if (building.getConstructionProgress() >= buildTimeTicks) {
			this.built = true;
		}

		return this;
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		final AbilityTarget target = this.target;
		if (target instanceof CUnit) {
			final CUnit unit = (CUnit) target;
			if (isPowerBuildable(unit)) {
				// Mirrors begin, so a primary worker releases the worker slot and a power worker
				// only lowers the count.
				if (unit.getWorker() == this.unit) {
					unit.setWorker(null, false);
				}
				else {
					unit.removePowerWorker();
				}
			}
		}
	}

	@Override
	public float extraCharge(final CUnit target, final float baseCharge) {
		if (!this.isBuildTarget(target)) {
			return 0;
		}
		// Example: base charge 2, ratio 0.5 and 3 power workers give 2*0.5*3 = 3; with no power
		// workers it is 0.
		return baseCharge * this.humanAbility().getPowerBuildTimeRatio() * target.getPowerWorkers();
	}

	@Override
	public boolean isBuildTarget(final CUnit target) {
		return (target != null) && isPowerBuildable(target);
	}

	@Override
	public boolean setBuildRates(final CUnit target) {
		// Returns false and leaves the rates untouched for buildings that are not paused
		// mid-construction.
		if (!isPowerBuildable(target)) {
			return false;
		}
		final CAbilityHumanRepair abilityHumanRepair = this.humanAbility();
		// Example: repair cost 100, cost ratio 0.3, build time 60 gives 100*0.3*STEP_TIME/60 =
		// 0.5*STEP_TIME gold per tick.
		this.goldPerUpdate = (target.getUnitType().getGoldRepairCost() * abilityHumanRepair.getPowerBuildCostRatio()
				* CTimer.STEP_TIME) / target.getUnitType().getBuildTime();
		this.lumberPerUpdate = (target.getUnitType().getLumberRepairCost() * abilityHumanRepair.getPowerBuildCostRatio()
				* CTimer.STEP_TIME) / target.getUnitType().getBuildTime();
		// Same 90% life share as the primary path, scaled by the time ratio: max life 1000, build
		// time 60, ratio 0.5 gives 7.5*STEP_TIME per tick.
		this.hpPerUpdate = (target.getMaxLife() * (CTimer.STEP_TIME / target.getUnitType().getBuildTime()) * .9f)
				* abilityHumanRepair.getPowerBuildTimeRatio();
		return true;
	}

	@Override
	public boolean stopsWhenUndamaged() {
		return true;
	}

	@Override
	public CBehavior update(final CSimulation game, final boolean whichTurn) {
		// Checked before the inherited update, so a finished build ends the order at once.
		if (this.built) {
			return this.unit.pollNextOrderBehavior(game);
		}
		return super.update(game, whichTurn);
	}
}
