/*
 * Drives a worker that lays down a structure and then keeps building it through its repair
 * ability. On the first update it starts the structure once, looks for a CAbilityHumanRepair that
 * can be used and can target the new structure, fires the matching order events and hands control
 * to that ability's behavior. If none qualifies, or the structure was not created, it falls back
 * to the unit's next queued order. Unlike the orc variant, the worker is never placed inside the
 * building; assignWorker only pauses construction.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityBuildInProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityHumanRepair;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrderTargetWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

public class CBehaviorHumanBuild extends AbstractCBehaviorBuild {
	/**
	 * Guards startStructure so it runs at most once per structure; resetStructure clears it for
	 * the next attempt.
	 */
	private boolean unitCreated = false;

	public CBehaviorHumanBuild(final CUnit unit) {
		super(unit);
	}

	@Override
	public void assignWorker(final CUnit target) {
		// Pausing construction makes the building pass CBehaviorHumanRepair.isPowerBuildable
		// (constructing and paused), which is what lets repair workers advance it.
		target.setConstructingPaused(true);
	}

	@Override
	public void onStructureStarted(final CSimulation simulation, final CUnit building, final CUnitType unitType,
			final CAbilityBuildInProgress buildInProgress) {
		// The worker stays outside and visible; it only calls the inherited stepAside with the
		// structure's type.
		stepAside(simulation, unitType);
	}

	@Override
	public void resetStructure() {
		this.unitCreated = false;
	}

	@Override
	public CBehavior update(final CSimulation simulation, final boolean needsTargetCheck) {
		if (!this.unitCreated) {
			// Set before startStructure, so a null result is not retried on later updates.
			this.unitCreated = true;
			final CWidget unitThatIsBuilding = startStructure(simulation);

			// switch the worker over to repairing the new structure
			if (unitThatIsBuilding != null) {
				// The first repair ability that passes both checks wins; the behavior returned by
				// begin replaces this one.
				for (final CAbility ab : this.unit.getAbilities()) {
					if (ab instanceof CAbilityHumanRepair) {
						final int orderId = ((CAbilityHumanRepair) ab).getBaseOrderId();
						final BooleanAbilityActivationReceiver receiver = new BooleanAbilityActivationReceiver();
						ab.checkCanUse(simulation, this.unit, this.unit.getPlayerIndex(), orderId, false, receiver);
						if (receiver.isOk()) {
							final BooleanAbilityTargetCheckReceiver<CWidget> targetReceiver = new BooleanAbilityTargetCheckReceiver<>();
							ab.checkCanTarget(simulation, this.unit, this.unit.getPlayerIndex(), orderId, false,
									unitThatIsBuilding, targetReceiver);
							if (targetReceiver.isTargetable()) {
								// Order events fire before begin, so listeners see the repair
								// order as if the player had issued it.
								this.unit.fireOrderEvents(simulation,
										new COrderTargetWidget(this.unit.getPlayerIndex(), ab.getHandleId(), orderId,
												unitThatIsBuilding.getHandleId(), false));
								return ab.begin(simulation, this.unit, this.unit.getPlayerIndex(), orderId, false,
										unitThatIsBuilding);
							}
						}
					}
				}
			}
		}
		// Reached when creation failed, no repair ability qualified, or on any update after the
		// first.
		return this.unit.pollNextOrderBehavior(simulation);
	}
}
