/*
 * Runs one harvest trip for a worker with CAbilityHarvest: a unit target means mining and any
 * other widget means cutting. Both paths hand off to the ability's return-resources behavior once
 * the worker carries a load. That behavior later resets this one on the last target that reset
 * recorded, which forms the gather-and-return cycle. insideMine is shared between updateMining and
 * end, so a mine place taken by addMiner is released on every way out. Cutting is paced by
 * nextCutTick, which begin sets one swing ahead.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.harvest;

import java.util.List;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.mine.CAbilityGoldMine;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.ResourceType;

/**
 * A worker at its gold mine or tree. At a mine it goes inside, when there is room, for the mine's
 * mining duration and comes out with as much gold as it carries; at a tree it cuts lumber, one cut
 * per swing of its weapon, until it carries a full load. Then it takes the load back. A load of
 * the other resource is dropped first.
 */
public class CBehaviorHarvest extends CAbstractRangedBehavior {
	private final CAbilityHarvest abilityHarvest;
	/** The mine the worker is inside, or null. */
	private CAbilityGoldMine insideMine;
	/**
	 * Game tick at which the worker comes out of the mine, one mining duration after it went in.
	 */
	private int popoutTick;
	/**
	 * Game tick of the next allowed cut. begin sets it one swing ahead, so the first cut of a run
	 * waits one full swing.
	 */
	private int nextCutTick;

	public CBehaviorHarvest(final CUnit unit, final CAbilityHarvest abilityHarvest) {
		super(unit);
		this.abilityHarvest = abilityHarvest;
	}

	public CBehavior reset(final CWidget target) {
		this.abilityHarvest.setLastHarvestTarget(target);
		return innerReset(target);
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		return this.unit.canReach(this.target, this.abilityHarvest.getCastRange());
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		final CWidget target = (CWidget) this.target;
		if (target.isDead()) {
			return false;
		}
		// A unit target stays valid only while it still has a gold mine ability; any other widget,
		// such as a tree, only has to be alive.
		return !(target instanceof CUnit) || (((CUnit) target).getFirstAbilityOfType(CAbilityGoldMine.class) != null);
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		if (this.target instanceof CUnit) {
			return updateMining(game, (CUnit) this.target);
		}
		return updateCutting(game, (CWidget) this.target);
	}

	private CBehavior updateMining(final CSimulation game, final CUnit mine) {
		if (this.insideMine == null) {
			// Lumber brought to a mine is discarded, so the worker carries gold alone.
			if (this.abilityHarvest.getCarriedResourceType() == ResourceType.LUMBER) {
				this.abilityHarvest.setCarriedResources(null, 0);
			}
			// A worker that already carries at least a full gold load goes back without entering;
			// the null drop site asks for the nearest building.
			if (this.abilityHarvest.getCarriedResourceAmount() >= this.abilityHarvest.getGoldCapacity()) {
				return this.abilityHarvest.getBehaviorReturnResources().reset(game, null);
			}
			final CAbilityGoldMine goldMine = mine.getFirstAbilityOfType(CAbilityGoldMine.class);
			if (!goldMine.addMiner(this.unit)) {
				// The mine is full: the worker waits at its side.
				return this;
			}
			this.insideMine = goldMine;
			// For example, at tick 100 with a mining duration of 20 steps, the worker comes out at
			// tick 120.
			this.popoutTick = game.getGameTurnTick() + CTimer.wholeSteps(goldMine.getMiningDuration());
			return this;
		}
		if (game.getGameTurnTick() < this.popoutTick) {
			return this;
		}
		final CAbilityGoldMine goldMine = this.insideMine;
		// Cleared before removeMiner so that end, if it runs later, does not remove the worker a
		// second time.
		this.insideMine = null;
		// The request is capped at the gold capacity, and the worker carries whatever amount
		// takeGold returns.
		final int gold = goldMine.takeGold(game, this.abilityHarvest.getGoldCapacity());
		goldMine.removeMiner(this.unit);
		this.abilityHarvest.setCarriedResources(ResourceType.GOLD, gold);
		// A result of 0 sends the worker to its next order, since it has nothing to carry back.
		if (gold > 0) {
			return this.abilityHarvest.getBehaviorReturnResources().reset(game, null);
		}
		return this.unit.pollNextOrderBehavior(game);
	}

	private CBehavior updateCutting(final CSimulation game, final CWidget tree) {
		// Gold carried to a tree is discarded, so the worker carries lumber alone.
		if (this.abilityHarvest.getCarriedResourceType() == ResourceType.GOLD) {
			this.abilityHarvest.setCarriedResources(null, 0);
		}
		final int carried = this.abilityHarvest.getCarriedResourceAmount();
		if (carried >= this.abilityHarvest.getLumberCapacity()) {
			return this.abilityHarvest.getBehaviorReturnResources().reset(game, null);
		}
		if (game.getGameTurnTick() < this.nextCutTick) {
			return this;
		}
		// Each cut is capped by the room left. With capacity 10, 8 carried and damage 3, the cut
		// is 2 and the load becomes exactly 10.
		final int cut = Math.min(this.abilityHarvest.getDamageToTree(), this.abilityHarvest.getLumberCapacity() - carried);
		// The tree loses as much life as the lumber cut, and its life is floored at zero.
		tree.setLife(game, Math.max(0, tree.getLife() - cut));
		this.abilityHarvest.setCarriedResources(ResourceType.LUMBER, carried + cut);
		// The next cut is timed from now, so a worker that reaches a tree late does not get a
		// burst of cuts.
		this.nextCutTick = game.getGameTurnTick() + swingSteps();
		// A tree that died from this cut also ends the trip, even with a partial load.
		if ((carried + cut) >= this.abilityHarvest.getLumberCapacity() || tree.isDead()) {
			return this.abilityHarvest.getBehaviorReturnResources().reset(game, null);
		}
		return this;
	}

	/** The turns between two cuts: the cooldown of the worker's last weapon, else one second. */
	private int swingSteps() {
		final List<CUnitAttack> attacks = this.unit.getCurrentAttacks();
		final float cooldown = attacks.isEmpty() ? 1 : attacks.get(attacks.size() - 1).getCooldownTime();
		// Math.max keeps at least one tick between cuts when the cooldown rounds down to zero
		// steps.
		return Math.max(1, CTimer.wholeSteps(cooldown));
	}

	@Override
	public void begin(final CSimulation game) {
		// Clears insideMine without calling removeMiner; end is where a mine place is released.
		this.insideMine = null;
		this.nextCutTick = game.getGameTurnTick() + swingSteps();
	}

	/** A worker called away from inside the mine comes out with nothing. */
	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		if (this.insideMine != null) {
			this.insideMine.removeMiner(this.unit);
			this.insideMine = null;
		}
	}

	@Override
	public int getHighlightOrderId() {
		return CAbilityHarvest.ORDER_HARVEST;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.SPELL;
	}
}
