/*
 * Takes a harvesting worker's carried load to a drop site and credits it to the worker's player.
 * reset uses the building it is given, or scans every unit in the game for the nearest one that
 * passes takesIn for the carried type. The same takesIn test keeps the target valid while the
 * worker walks. On arrival, update passes the whole carried amount to the player's addHarvested
 * and empties the worker's load. Unless the harvest cycle was forgotten, it then resets the
 * ability's harvest behavior on the last harvest target.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.harvest;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityReturnResources;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.ResourceType;

/**
 * A worker taking its load to a building of its player that takes it in (the nearest one, unless
 * it was sent to one). The player gets the load, less its upkeep and taxes, and the worker goes
 * back to what it harvested last, unless a stop order made it forget its cycle.
 */
public class CBehaviorReturnResources extends CAbstractRangedBehavior {
	private final CAbilityHarvest abilityHarvest;

	public CBehaviorReturnResources(final CUnit unit, final CAbilityHarvest abilityHarvest) {
		super(unit);
		this.abilityHarvest = abilityHarvest;
	}

	/**
	 * @param dropSite where to take the load; null for the nearest building that takes it in
	 */
	public CBehavior reset(final CSimulation game, final CUnit dropSite) {
		// When no building qualifies, findDropSite returns null and that null becomes the target.
		return innerReset(dropSite != null ? dropSite : findDropSite(game));
	}

	private CUnit findDropSite(final CSimulation game) {
		CUnit nearest = null;
		// Starting at Double.MAX_VALUE lets the first qualifying unit win. Because the comparison
		// is a strict <, the earliest of several equally near units in the game's unit list is
		// kept.
		double nearestDistance = Double.MAX_VALUE;
		for (final CUnit other : game.getUnits()) {
			if (takesIn(other, this.unit.getPlayerIndex(), this.abilityHarvest.getCarriedResourceType())) {
				final double distance = other.distance(this.unit.getX(), this.unit.getY());
				if (distance < nearestDistance) {
					nearestDistance = distance;
					nearest = other;
				}
			}
		}
		return nearest;
	}

	/**
	 * Whether the unit is a finished, living building of the player that takes in loads of the
	 * resource.
	 */
	public static boolean takesIn(final CUnit unit, final int playerIndex, final ResourceType resourceType) {
		// A null resource type, which is what a worker carrying nothing has, matches no building.
		if ((resourceType == null) || unit.isDead() || unit.isConstructing() || (unit.getPlayerIndex() != playerIndex)) {
			return false;
		}
		for (final CAbility ability : unit.getAbilities()) {
			// One accepting CAbilityReturnResources is enough; the abilities are checked in the
			// unit's ability order.
			if ((ability instanceof CAbilityReturnResources) && ((CAbilityReturnResources) ability).accepts(resourceType)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		return this.unit.canReach(this.target, this.abilityHarvest.getCastRange());
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		// Rechecked while the worker walks. The target becomes invalid if the site dies, changes
		// player, starts constructing, or the carried type changes to one it does not accept.
		return takesIn((CUnit) this.target, this.unit.getPlayerIndex(), this.abilityHarvest.getCarriedResourceType());
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		// The full carried amount is passed on, and what the player keeps is decided by
		// addHarvested.
		game.getPlayer(this.unit.getPlayerIndex()).addHarvested(game, this.abilityHarvest.getCarriedResourceType(),
				this.abilityHarvest.getCarriedResourceAmount());
		this.abilityHarvest.setCarriedResources(null, 0);
		final CWidget lastHarvestTarget = this.abilityHarvest.getLastHarvestTarget();
		// The harvest resumes only if the cycle is remembered and the last target is still alive;
		// otherwise the worker takes its next queued order.
		if (!this.abilityHarvest.isCycleForgotten() && (lastHarvestTarget != null) && !lastHarvestTarget.isDead()) {
			return this.abilityHarvest.getBehaviorHarvest().reset(lastHarvestTarget);
		}
		return this.unit.pollNextOrderBehavior(game);
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
	}

	@Override
	public int getHighlightOrderId() {
		return CAbilityHarvest.ORDER_RETURN_RESOURCES;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.SPELL;
	}
}
