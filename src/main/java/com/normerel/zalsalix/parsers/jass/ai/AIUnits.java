package com.normerel.zalsalix.parsers.jass.ai;

import com.normerel.zalsalix.parsers.jass.triggers.UnitGroup;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitClassification;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitTypeRequirement;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.AbstractCAbilityBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.AbstractCAbilityRepair;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityRepair;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityAcolyteHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityWispHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorHoldPosition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless helpers about single units: what they can harvest, build or repair, whether they are
 * idle or ready, and distances. None of it issues orders.
 */
final class AIUnits {

	private AIUnits() {
	}

	/**
	 * Can this unit harvest gold: an acolyte or wisp harvester, or a harvester with gold capacity.
	 */
	public static boolean canHarvestGold(CUnit unit) {
		for (CAbility ability : unit.getAbilities()) {
			// Acolyte and wisp harvesters count whatever their capacity. A plain harvester needs
			// gold capacity above zero.
			if (ability instanceof CAbilityAcolyteHarvest || ability instanceof CAbilityWispHarvest) {
				return true;
			}
			if (ability instanceof CAbilityHarvest && ((CAbilityHarvest) ability).getGoldCapacity() > 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean canHarvestLumber(CUnit unit) {
		for (CAbility ability : unit.getAbilities()) {
			if (ability instanceof CAbilityWispHarvest) {
				return true;
			}
			if (ability instanceof CAbilityHarvest && ((CAbilityHarvest) ability).getLumberCapacity() > 0) {
				return true;
			}
		}
		return false;
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		final float dx = x1 - x2;
		final float dy = y1 - y2;
		return (float) Math.sqrt((dx * dx) + (dy * dy));
	}

	/** Distance from the point (px, py) to the segment from (ax, ay) to (bx, by). */
	public static float distanceToSegment(final float px, final float py, final float ax, final float ay, final float bx,
			final float by) {
		final float dx = bx - ax;
		final float dy = by - ay;
		final float lengthSquared = (dx * dx) + (dy * dy);
		// If both ends coincide, lengthSquared is 0 and t is forced to 0, so the result is the
		// distance to that end and there is no division by zero. Otherwise t is where p projects
		// onto the line, with 0 at a and 1 at b.
		float t = lengthSquared == 0 ? 0 : (((px - ax) * dx) + ((py - ay) * dy)) / lengthSquared;
		// Clamping t to [0, 1] keeps the nearest point on the segment. For a=(0,0), b=(10,0) and
		// p=(15,3), t is 1.5, clamps to 1, and the distance is taken to (10,0): sqrt(25 + 9) ≈
		// 5.83.
		t = Math.max(0, Math.min(1, t));
		return distance(px, py, ax + (t * dx), ay + (t * dy));
	}

	/** The unit's first build ability, or null if it has none. */
	public static AbstractCAbilityBuild getBuildAbility(CUnit unit) {
		for (CAbility ability : unit.getAbilities()) {
			// If a unit has several build abilities, the order of getAbilities decides which one
			// is returned.
			if (ability instanceof AbstractCAbilityBuild) {
				return (AbstractCAbilityBuild) ability;
			}
		}
		return null;
	}

	/**
	 * All of this controller's units, sorted by {@link UnitGroup#precedes}.
	 */
	public static List<CUnit> inClaimOrder(AIController controller) {
		final List<CUnit> units = new ArrayList<>();
		for (CUnit other : controller.simulation.getUnits()) {
			if (controller.isOurs(other)) {
				units.add(other);
			}
		}
		// Units where neither precedes the other compare equal. List.sort is stable, so those keep
		// the order the simulation lists them in.
		units.sort((unitA, unitB) -> {
			if (UnitGroup.precedes(unitA, unitB)) {
				return -1;
			}
			if (UnitGroup.precedes(unitB, unitA)) {
				return 1;
			}
			return 0;
		});
		return units;
	}

	/**
	 * Is this unit busy carrying out an order with id 851988 (the AI move order)?
	 */
	public static boolean isAIMoving(CUnit unit) {
		// The idle check comes first, so a leftover current order on an idle unit does not count
		// as moving.
		return !isIdle(unit)
				&& (unit.getCurrentOrder() != null) && (unit.getCurrentOrder().getOrderId() == 851988);
	}

	public static boolean isBuilding(CUnit unit) {
		final CBehavior behavior = unit.getCurrentBehavior();
		return (behavior != null) && (behavior.getBehaviorCategory() == CBehaviorCategory.BUILD);
	}

	/**
	 * Idle means no behavior, the unit's stop behavior, or holding position.
	 */
	public static boolean isIdle(CUnit unit) {
		final CBehavior behavior = unit.getCurrentBehavior();
		return (behavior == null) || (behavior == unit.getStopBehavior())
				|| (behavior instanceof CBehaviorHoldPosition);
	}

	/**
	 * Not under construction, not upgrading and not hidden.
	 */
	public static boolean isReady(CUnit unit) {
		return !unit.isConstructing() && !unit.isUpgrading() && !unit.isHidden();
	}

	/**
	 * Is this a worker, judged by the PEON classification rather than by its abilities?
	 */
	public static boolean isWorkerType(CUnit unit) {
		return unit.getClassifications().contains(CUnitClassification.PEON);
	}

	/**
	 * Does this unit harvest through an acolyte or wisp harvest ability?
	 */
	public static boolean minesFromOverlay(CUnit unit) {
		for (CAbility ability : unit.getAbilities()) {
			if ((ability instanceof CAbilityAcolyteHarvest) || (ability instanceof CAbilityWispHarvest)) {
				return true;
			}
		}
		return false;
	}

	public static int queueLength(CUnit unit) {
		int count = 0;
		for (War3ID id : unit.getBuildQueue()) {
			// Null slots are empty queue entries and are not counted.
			if (id != null) {
				count++;
			}
		}
		return count;
	}

	/** The base order id of the unit's repair ability, or 852024 if it has none. */
	public static int repairOrderId(CUnit unit) {
		for (CAbility ability : unit.getAbilities()) {
			if (ability instanceof CAbilityRepair) {
				return ((CAbilityRepair) ability).getBaseOrderId();
			}
		}
		// This order id is returned when the unit has no repair ability.
		return AbstractCAbilityRepair.ORDER_REPAIR;
	}

	public static boolean requirementsUnlocked(CPlayer player, java.util.List<CUnitTypeRequirement> requirements) {
		// An empty requirement list counts as unlocked.
		for (CUnitTypeRequirement requirement : requirements) {
			if (!player.isRequirementMet(requirement.getRequirement(), requirement.getRequiredLevel())) {
				return false;
			}
		}
		return true;
	}

}
