/*
 * Each update recomputes the per-step rates from the target: build rates when a subclass builds
 * it, repair rates otherwise. It then pays for the step and applies it. goldOwed and lumberOwed
 * carry the part coins from one step to the next, so rounding neither loses nor adds money; reset
 * clears them. When payment fails, or a target at full life needs no more, the behavior hands over
 * to the unit's next order. The defaults here only repair; subclasses override isBuildTarget,
 * setBuildRates, buildStep and stopsWhenUndamaged to build.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.AbstractCAbilityRepair;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * A worker repairing a unit: each step the unit gets back life and the player pays for it, so that
 * a repair from no life to full takes the unit's repair time and costs its repair cost, each times
 * the ability's share. The player pays whole coins as the share of each step adds up; when the
 * player cannot pay, the repair stops. A structure that the worker can help to build is built
 * instead, the way that the race builds.
 */
public abstract class AbstractCBehaviorRepair extends CAbstractRangedBehavior {
	private final AbstractCAbilityRepair ability;
	/**
	 * These per-step rates are set anew from the target at each update, before paying.
	 */
	protected float goldPerUpdate;
	protected float lumberPerUpdate;
	protected float hpPerUpdate;
	/** What the steps so far cost that was not paid yet, less than a whole coin. */
	private float goldOwed;
	private float lumberOwed;

	public AbstractCBehaviorRepair(final CUnit unit, final AbstractCAbilityRepair ability) {
		super(unit);
		this.ability = ability;
	}

	public CBehavior reset(final CUnit target) {
		// Cleared so that a new target does not inherit the last target's part coins.
		this.goldOwed = 0;
		this.lumberOwed = 0;
		return innerReset(target);
	}

	public AbstractCAbilityRepair getAbility() {
		return this.ability;
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		return this.unit.canReach(this.target, this.ability.getCastRange());
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		return !((CUnit) this.target).isDead();
	}

	@Override
	public CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		final CUnit target = (CUnit) this.target;
		// Build rates come first; repair rates are set only when the subclass does not build this
		// target.
		if (!setBuildRates(target)) {
			setRepairRates(target);
		}
		if (isBuildTarget(target)) {
			// Only a helping worker pays for building; the structure's own worker paid for it.
			if ((target.getWorker() != this.unit) && !pay(game)) {
				return this.unit.pollNextOrderBehavior(game);
			}
			// A build step skips the full-life check, so building goes on whatever the structure's
			// life.
			return buildStep(game, target);
		}
		if (target.getLife() >= target.getMaximumLife()) {
			// At full life a plain repair ends and takes the next order; a subclass that keeps
			// going returns this behavior and waits without paying.
			return stopsWhenUndamaged() ? this.unit.pollNextOrderBehavior(game) : this;
		}
		if (!pay(game)) {
			return this.unit.pollNextOrderBehavior(game);
		}
		return repairStep(game, target);
	}

	/** The rates of a plain repair of the target. */
	private void setRepairRates(final CUnit target) {
		final CUnitType unitType = target.getUnitType();
		float repairTime = unitType.getRepairTime() * this.ability.getRepairTimeRatio();
		// A repair time of zero or less would divide by zero or turn the rates negative, so it
		// becomes one step and the whole repair happens in a single step.
		if (repairTime <= 0) {
			repairTime = CTimer.STEP_TIME;
		}
		// share is the part of a full repair done each step: with a step of 0.05 and a repair time
		// of 20 it is 0.0025, so 1000 maximum life gives 2.5 life a step.
		final float share = CTimer.STEP_TIME / repairTime;
		this.hpPerUpdate = target.getMaximumLife() * share;
		// The cost per step follows the same share: a repair cost of 200 gold gives 0.5 gold a
		// step.
		this.goldPerUpdate = unitType.getGoldRepairCost() * this.ability.getRepairCostRatio() * share;
		this.lumberPerUpdate = unitType.getLumberRepairCost() * this.ability.getRepairCostRatio() * share;
	}

	/**
	 * Adds the cost of one step to what is owed and charges the whole coins of it.
	 *
	 * @return false when the player cannot pay
	 */
	private boolean pay(final CSimulation game) {
		final CPlayer player = game.getPlayer(this.unit.getPlayerIndex());
		// The owed amounts are summed first and only their whole part is charged; at 0.5 a step
		// the charges go 0, 1, 0, 1, with the half kept as owed in between.
		final float goldOwed = this.goldOwed + this.goldPerUpdate;
		final float lumberOwed = this.lumberOwed + this.lumberPerUpdate;
		final int gold = (int) goldOwed;
		final int lumber = (int) lumberOwed;
		// When the player is short, nothing is charged and the owed amounts stay as they were, so
		// a later attempt starts from the same debt.
		if ((player.getGold() < gold) || (player.getLumber() < lumber)) {
			return false;
		}
		player.charge(gold, lumber);
		this.goldOwed = goldOwed - gold;
		this.lumberOwed = lumberOwed - lumber;
		return true;
	}

	/** One step of repair: the target gets back life, not above its maximum. */
	protected CBehavior repairStep(final CSimulation simulation, final CUnit target) {
		// The cheat build speed multiplies the gain, and min keeps the life at or below the
		// maximum.
		target.setLife(simulation, Math.min(target.getLife() + (this.hpPerUpdate * simulation.getCheatBuildSpeed()),
				target.getMaximumLife()));
		return this;
	}

	/** One step on a structure that the worker helps to build; a plain repairer only repairs it. */
	public CBehavior buildStep(final CSimulation simulation, final CUnit building) {
		return repairStep(simulation, building);
	}

	/** The extra cost that helping workers add to a charge of the target; none for plain repair. */
	public float extraCharge(final CUnit target, final float baseCharge) {
		return 0;
	}

	/** Whether the worker builds the target rather than repairing it; a plain repairer never does. */
	public boolean isBuildTarget(final CUnit target) {
		return false;
	}

	/**
	 * Sets the rates of building the target, when the worker builds it.
	 *
	 * @return whether it does
	 */
	public boolean setBuildRates(final CUnit target) {
		return false;
	}

	/** Whether the repair ends once the target has all its life. */
	public boolean stopsWhenUndamaged() {
		return true;
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
	}

	@Override
	public int getHighlightOrderId() {
		return this.ability.getBaseOrderId();
	}

	/** Building a structure counts as building; other repair as a spell. */
	@Override
	public CBehaviorCategory getBehaviorCategory() {
		// The instanceof test guards the cast; a target that is not a unit counts as a spell.
		return (this.target instanceof CUnit) && isBuildTarget((CUnit) this.target) ? CBehaviorCategory.BUILD
				: CBehaviorCategory.SPELL;
	}
}
