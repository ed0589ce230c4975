/*
 * Makes a worker gather gold from a unit carrying an overlay mine. The range check uses the
 * overlay's mining-ring radius, or the ability's cast range when the target has no overlay. Once
 * in range, each update tries to join the overlay through addMiner, and retries on the next update
 * while that returns a negative value. After joining, servingMine is set and gold is taken once
 * per interval and credited to the worker's player. end leaves the overlay, so the worker's place
 * is freed however the behavior stops.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.harvest;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityAcolyteHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.mine.CAbilityOverlayedMine;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.ResourceType;

/**
 * A worker that walks to the ring around its player's overlay mine and, once the overlay takes it
 * on, gets the overlay's gold per interval for its player for as long as it stays there. While the
 * overlay serves as many workers as it can, the worker waits on the ring.
 */
public class CBehaviorAcolyteHarvest extends CAbstractRangedBehavior {
	private final CAbilityAcolyteHarvest abilityAcolyteHarvest;
	/**
	 * The overlay this worker joined, or null until addMiner succeeds. end uses it to remove the
	 * worker again.
	 */
	private CAbilityOverlayedMine servingMine;
	/**
	 * Game tick of the next gold payout. It is first set one interval after joining, so the
	 * joining update pays nothing.
	 */
	private int nextGoldTick;

	public CBehaviorAcolyteHarvest(final CUnit unit, final CAbilityAcolyteHarvest abilityAcolyteHarvest) {
		super(unit);
		this.abilityAcolyteHarvest = abilityAcolyteHarvest;
	}

	public CBehavior reset(final CUnit overlayMine) {
		return innerReset(overlayMine);
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		final CAbilityOverlayedMine overlay = ((CUnit) this.target).getOverlayedGoldMineData();
		// The cast-range fallback applies only when the target has no overlay, and
		// checkTargetStillValid fails in that case too.
		final float range = (overlay == null) ? this.abilityAcolyteHarvest.getCastRange()
				: overlay.getRadiusOfMiningRing();
		return this.unit.canReach(this.target, range);
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		return !((CUnit) this.target).isDead() && (((CUnit) this.target).getOverlayedGoldMineData() != null);
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		final CUnit overlayUnit = (CUnit) this.target;
		final CAbilityOverlayedMine overlay = overlayUnit.getOverlayedGoldMineData();
		if (this.servingMine == null) {
			// A negative result means the worker was not taken on. It waits where it is and tries
			// again on the next update.
			if (overlay.addMiner(this.unit) < 0) {
				return this;
			}
			this.servingMine = overlay;
			this.nextGoldTick = game.getGameTurnTick() + CTimer.wholeSteps(overlay.getIntervalDuration());
			return this;
		}
		if (game.getGameTurnTick() >= this.nextGoldTick) {
			// Rescheduled from the current tick, not from the old due tick, so a late update
			// pushes later payouts back instead of paying twice in a row.
			this.nextGoldTick = game.getGameTurnTick() + CTimer.wholeSteps(overlay.getIntervalDuration());
			// The player is credited with the amount takeGold returns, not with goldPerInterval
			// itself.
			final int gold = overlay.takeGold(game, overlayUnit, overlay.getGoldPerInterval());
			game.getPlayer(this.unit.getPlayerIndex()).addHarvested(game, ResourceType.GOLD, gold);
		}
		return this;
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		// The null check lets end run whether or not the worker ever joined. Clearing the field
		// afterwards keeps a second end from removing the worker twice.
		if (this.servingMine != null) {
			this.servingMine.removeMiner(this.unit);
			this.servingMine = null;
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
