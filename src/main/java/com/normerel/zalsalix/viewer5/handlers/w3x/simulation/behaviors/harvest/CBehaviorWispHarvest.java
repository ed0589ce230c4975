/*
 * Gathers resources without carrying a load: each interval the player is credited directly. When
 * the target is a unit, the harvester joins that unit's overlay mine, is hidden while inside, and
 * earns overlay gold each interval of the overlay. Any other widget earns lumber per interval from
 * the ability's settings. insideOverlay links update and end, because end uses it to leave the
 * overlay and unhide the unit. begin clears started, so each new run waits one full interval
 * before its first lumber.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.harvest;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityWispHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.mine.CAbilityOverlayedMine;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.ResourceType;

/**
 * A harvester beside a tree, gathering lumber for its player every interval, or inside its
 * player's overlay mine, hidden, gathering the overlay's gold every interval of the overlay. It
 * goes on until it is given another order or its target is gone.
 */
public class CBehaviorWispHarvest extends CAbstractRangedBehavior {
	private final CAbilityWispHarvest abilityWispHarvest;
	/**
	 * The overlay mine unit the harvester is hidden inside, or null.
	 */
	private CUnit insideOverlay;
	/**
	 * Used by both paths: the next gold tick inside an overlay, or the next lumber tick at a tree.
	 */
	private int nextTick;
	/**
	 * False until the lumber path has scheduled its first payout in this run.
	 */
	private boolean started;

	public CBehaviorWispHarvest(final CUnit unit, final CAbilityWispHarvest abilityWispHarvest) {
		super(unit);
		this.abilityWispHarvest = abilityWispHarvest;
	}

	public CBehavior reset(final CWidget target) {
		return innerReset(target);
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		return this.unit.canReach(this.target, this.abilityWispHarvest.getCastRange());
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		final CWidget target = (CWidget) this.target;
		return !target.isDead() && (!(target instanceof CUnit) || (((CUnit) target).getOverlayedGoldMineData() != null));
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		if (this.target instanceof CUnit) {
			final CUnit overlayUnit = (CUnit) this.target;
			final CAbilityOverlayedMine overlay = overlayUnit.getOverlayedGoldMineData();
			if (this.insideOverlay == null) {
				// A negative result means the harvester was not taken in. It stays visible outside
				// and tries again on the next update.
				if (overlay.addMiner(this.unit) < 0) {
					return this;
				}
				this.insideOverlay = overlayUnit;
				// The unit is hidden only after addMiner succeeds, so end unhides exactly the
				// units it hid.
				this.unit.setHidden(true);
				this.nextTick = game.getGameTurnTick() + CTimer.wholeSteps(overlay.getIntervalDuration());
			}
			else if (game.getGameTurnTick() >= this.nextTick) {
				// Rescheduled from the current tick. For example, with an interval of 5 steps, a
				// payout at tick 40 sets the next one for tick 45.
				this.nextTick = game.getGameTurnTick() + CTimer.wholeSteps(overlay.getIntervalDuration());
				final int gold = overlay.takeGold(game, overlayUnit, overlay.getGoldPerInterval());
				game.getPlayer(this.unit.getPlayerIndex()).addHarvested(game, ResourceType.GOLD, gold);
			}
			return this;
		}
		// The first update in range only schedules, so the first lumber arrives one interval
		// later.
		if (!this.started) {
			this.started = true;
			this.nextTick = game.getGameTurnTick() + CTimer.wholeSteps(this.abilityWispHarvest.getIntervalDuration());
		}
		else if (game.getGameTurnTick() >= this.nextTick) {
			this.nextTick = game.getGameTurnTick() + CTimer.wholeSteps(this.abilityWispHarvest.getIntervalDuration());
			// The configured amount is credited directly; this behavior does not change the tree's
			// life.
			game.getPlayer(this.unit.getPlayerIndex()).addHarvested(game, ResourceType.LUMBER,
					this.abilityWispHarvest.getLumberPerInterval());
		}
		return this;
	}

	@Override
	public void begin(final CSimulation game) {
		this.started = false;
	}

	/** A harvester called out of its mine comes out again. */
	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		if (this.insideOverlay != null) {
			// The overlay is looked up again and may be gone by now. In that case removeMiner is
			// skipped, but the unit is still unhidden.
			final CAbilityOverlayedMine overlay = this.insideOverlay.getOverlayedGoldMineData();
			if (overlay != null) {
				overlay.removeMiner(this.unit);
			}
			this.insideOverlay = null;
			this.unit.setHidden(false);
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
