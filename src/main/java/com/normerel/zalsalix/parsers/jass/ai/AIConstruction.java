package com.normerel.zalsalix.parsers.jass.ai;

import com.badlogic.gdx.math.Vector2;
import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitClassification;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.AbstractCAbilityBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrder;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.BuildOnBuildingIntersector;

import java.util.Iterator;

/** Worker-driven building: build orders go to our workers and are tracked as build jobs until the structure is
 * laid down, the worker dies, or the job stalls. */
final class AIConstruction {
	/**
	 * Spacing between candidate slots on a search ring, and the offset used to probe for walking
	 * room around a building.
	 */
	private static final float BUILDING_GAP = 96;
	/** A build may sit unstarted this long before the job is dropped. */
	private static final int BUILD_JOB_TIMEOUT_TICKS = CTimer.wholeSteps(90.0);
	/** Grace period in which the worker has not yet picked up its build order. */
	private static final int BUILD_JOB_GRACE_TICKS = CTimer.wholeSteps(2.0);

	private AIConstruction() {
		// static helper
	}

	/** Attempts up to {@code amount} structures of {@code type} while they are affordable. {@code townId}
	 * {@code -1} means the main town, or for structures built on others the town needing one. Returns true if
	 * any order was placed or money ran out. */
	public static boolean buildStructures(final AIController ai, final int amount, CUnitType type, final int townId) {
		boolean built = false;
		if (!AIProduction.requirementsMet(ai, type)) {
			return false;
		}
		// With money in hand, wait while any build job is pending. Without money the loop below
		// returns true at once, so an unaffordable type counts as handled. An amount of 0 returns
		// false.
		if (AIProduction.canAfford(ai, type) && hasBuilderOnTheWay(ai)) {
			return false;
		}
		for (int i = 0; i < amount; i++) {
			if (!AIProduction.canAfford(ai, type)) {
				return true;
			}
			// -1 falls back to town 0, the main town.
			AITown town = AITowns.getTown(ai, townId == -1 ? 0 : townId);
			if (type.isCanBeBuiltOnThem() && (townId == -1)) {
				town = AITowns.townNeedingOverlay(ai);
			}
			if (town == null) {
				return built;
			}
			final float homeX = town.getCenterX();
			final float homeY = town.getCenterY();
			final int townId2 = town.getId();
			// Distance is ignored here; the town penalty still favours workers of that town.
			final CUnit builder = findBuilder(ai, type, homeX, homeY, townId2, false);
			if (builder == null) {
				return built;
			}
			AbilityPointTarget location;
			// Structures built on others, and a town hall for a town still without one, go to the
			// town-tied spot. Everything else uses the general search.
			if (type.isCanBeBuiltOnThem()
					|| (type.getClassifications().contains(CUnitClassification.TOWNHALL)
							&& !AITowns.townHasHall(ai, town.getId()))) {
				location = findTownStructureLocation(ai, type, builder, town);
			}
			else {
				location = findBuildLocation(ai, type, builder, town);
			}
			// A failed order ends the loop, but earlier successes still return true.
			if ((location == null) || !orderBuild(ai, builder, type, location, town.getId())) {
				return built;
			}
			built = true;
		}
		return built;
	}

	/** True if any of our units can build {@code type}. */
	public static boolean canBeBuiltByUs(final AIController ai, final CUnitType type) {
		for (final CUnit base : ai.simulation.getUnits()) {
			if (ai.isOurs(base)) {
				final AbstractCAbilityBuild buildAbility = AIUnits.getBuildAbility(base);
				if ((buildAbility != null) && buildAbility.getStructuresBuilt().contains(type.getTypeId())) {
					return true;
				}
			}
		}
		return false;
	}

	/** A build spot around the town centre, searched outward along the axis pointing away from the mine (or toward
	 * the map centre without one) and kept clear of the mine. Returns null when nothing fits. */
	private static AbilityPointTarget findBuildLocation(final AIController ai, final CUnitType type, final CUnit builder,
			final AITown town) {
		final float homeX = town.getCenterX();
		final float homeY = town.getCenterY();
		final CUnit mine = town.getMine();
		// The fallback axis points toward the map centre. With a mine, the search axis points from
		// the mine through the town centre, away from the mine.
		final float axis = (float) StrictMath.atan2(mapCenterY(ai) - homeY, mapCenterX(ai) - homeX);
		final float mineAxis = (mine != null)
				? (float) StrictMath.atan2(homeY - mine.getY(), homeX - mine.getX())
				: axis;
		// Starts beyond the footprint plus margin and never under 256, e.g. a footprint 4 pixels
		// wide gives 64 + 288 = 352.
		final float startRadius = Math.max(256, halfWidth(type) + 160 + 128);
		return searchLocation(ai, type, builder, homeX, homeY, startRadius, 1800, mineAxis, mine);
	}

	/** The best of our free workers able to build {@code producedType} (any builder when null). Workers without a
	 * harvest job are preferred, then those whose job kind is 1, and workers outside {@code townId} are penalised.
	 * {@code byDistance} also weighs the distance to {@code (nearX, nearY)}. */
	public static CUnit findBuilder(final AIController ai, final CUnitType producedType, final float nearX,
			final float nearY, final int townId, final boolean byDistance) {
		CUnit best = null;
		float bestScore = Float.MAX_VALUE;
		// Ties keep the earliest unit in claim order, since only a strictly lower score replaces
		// the best.
		for (final CUnit base : AIUnits.inClaimOrder(ai)) {
			if ((ai.isOurs(base)) && !base.isHidden() && !ai.isBuildJobWorker(base)
					&& !AIUnits.isBuilding(base) && !ai.attackCaptain.isMember(base)) {
				final AbstractCAbilityBuild buildAbility = AIUnits.getBuildAbility(base);
				if ((buildAbility != null)
						&& ((producedType == null) || buildAbility.getStructuresBuilt().contains(producedType.getTypeId()))) {
					float score;
					if (byDistance) {
						score = AIUnits.distance(nearX, nearY, base.getX(), base.getY());
					}
					else {
						score = 0;
					}
					// Example scores without distance: an idle worker in another town gets -4000 +
					// 3000 = -1000, losing to a kind-1 worker in the town at -2000.
					final int[] harvestJob = ai.harvestJobs.get(base);
					if (harvestJob == null) {
						score -= 4000;
					}
					else if (harvestJob[0] == 1) {
						score -= 2000;
					}
					if ((townId != -1) && (AITowns.townOf(ai, base.getX(), base.getY()) != townId)) {
						// Prefer workers already in the requested town.
						score += 3000;
					}
					if (score < bestScore) {
						bestScore = score;
						best = base;
					}
				}
			}
		}
		return best;
	}

	/** A build spot tied to one town: the mine itself for structures built on others, the town's own spot in the
	 * main town when free, otherwise a ring around the mine clear of both footprints. */
	public static AbilityPointTarget findTownStructureLocation(final AIController ai, final CUnitType type,
			final CUnit builder, final AITown town) {
		if (type.isCanBeBuiltOnThem()) {
			if (town.getMine() == null) {
				return null;
			}
			return new AbilityPointTarget(town.getMine().getX(), town.getMine().getY());
		}
		if (town.getId() == 0) {
			// Main town: try the town's own spot first.
			final AbilityPointTarget atHall = new AbilityPointTarget(town.getX(), town.getY());
			AbstractCAbilityBuild.roundTargetPoint(atHall, type);
			if (!isObstructed(ai, type, builder, atHall.x, atHall.y)) {
				return atHall;
			}
		}
		final CUnit mine = town.getMine();
		if (mine == null) {
			return null;
		}
		// Ring around the mine, clear of both footprints.
		final float ringRadius = (float) halfWidth(mine.getUnitType()) + halfWidth(type) + 160;
		final float ringAxis = (float) StrictMath.atan2(mapCenterY(ai) - mine.getY(), mapCenterX(ai) - mine.getX());
		return searchLocation(ai, type, builder, mine.getX(), mine.getY(), ringRadius, ringRadius + 384, ringAxis,
				null);
	}

	private static int halfHeight(final CUnitType type) {
		final ArgbImage pixels = type.getBuildingPathingPixelMap();
		if (pixels == null) {
			return 64;
		}
		// Footprint pixels times 16, so 8 pixels give 128. Without a pathing map, 64 is assumed.
		return pixels.getHeight() << 4;
	}

	private static int halfWidth(final CUnitType type) {
		final ArgbImage pixels = type.getBuildingPathingPixelMap();
		if (pixels == null) {
			return 64;
		}
		return pixels.getWidth() << 4;
	}

	/** True while any build job is still pending. */
	private static boolean hasBuilderOnTheWay(final AIController ai) {
		// Stale jobs are pruned first so a finished or dead job does not hold up new builds.
		updateBuildJobs(ai);
		if (!ai.buildJobs.isEmpty()) {
			return true;
		}
		return false;
	}

	/** True once a structure of ours of the job's type stands within 64 units of the job's spot. */
	public static boolean isLaidDown(final AIController ai, final AIBuildJob job) {
		for (final CUnit base : ai.simulation.getUnits()) {
			if (ai.isOurs(base) && base.getTypeId().equals(job.getTypeId())
					&& (AIUnits.distance(base.getX(), base.getY(), job.getX(), job.getY()) < 64)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isObstructed(final AIController ai, final CUnitType type, final CUnit unit, final float x,
			final float y) {
		return AbstractCAbilityBuild.isBuildLocationObstructed(ai.simulation, type, type.getBuildingPathingPixelMap(),
				type.isCanBeBuiltOnThem(), x, y, unit, BuildOnBuildingIntersector.INSTANCE.reset(x, y));
	}

	private static float mapCenterX(final AIController ai) {
		final PathingGrid grid = ai.simulation.getPathingGrid();
		// Midpoint between the world positions of the first and last grid cells.
		return (grid.getWorldX(0) + grid.getWorldX(grid.getWidth() - 1)) / 2.0f;
	}

	private static float mapCenterY(final AIController ai) {
		final PathingGrid grid = ai.simulation.getPathingGrid();
		return (grid.getWorldY(0) + grid.getWorldY(grid.getHeight() - 1)) / 2.0f;
	}

	/** Orders the build and, when accepted, records it as a build job and frees the builder from harvesting. */
	public static boolean orderBuild(final AIController ai, final CUnit builder, final CUnitType type,
			final AbilityPointTarget target, final int townId) {
		if (!builder.order(ai.simulation, type.getTypeId().getValue(), target)) {
			return false;
		}
		// The builder stops counting as a harvester, and cached counts are dropped so they see the
		// new job.
		ai.harvestJobs.remove(builder);
		ai.buildJobs.add(
				new AIBuildJob(builder, type, target.x, target.y, townId, ai.simulation.getGameTurnTick()));
		ai.countCache.clear();
		return true;
	}

	private static boolean overlapsBuildJob(final AIController ai, final CUnitType type, final float x, final float y) {
		for (final AIBuildJob build : ai.buildJobs) {
			// Boxes must overlap on both axes, with a 64-unit margin. Two 64-wide footprints must
			// be at least 192 apart on an axis.
			if ((Math.abs(build.getX() - x) < (halfWidth(type) + halfWidth(build.getType()) + 64))
					&& (Math.abs(build.getY() - y) < (halfHeight(type) + halfHeight(build.getType()) + 64))) {
				return true;
			}
		}
		return false;
	}

	/** Rings out from {@code (centerX, centerY)} and fans alternately to both sides of {@code axis}, returning the
	 * first spot {@code type} fits: clear of {@code avoid} and the path to it, clear of the attack captain's home,
	 * clear of every build job in flight, and free enough to walk around. */
	private static AbilityPointTarget searchLocation(final AIController ai, final CUnitType type, final CUnit unit,
			final float centerX, final float centerY, final float startRadius, final float maxRadius,
			final float axis, final CUnit avoid) {
		// One scratch point is reused across candidates, and the result is returned as a fresh
		// copy.
		final Vector2 candidate = new AbilityPointTarget(0, 0);
		final float occupancy = Math.max(halfWidth(type), halfHeight(type));
		for (float radius = startRadius; radius <= maxRadius; radius += 64) {
			// At least 8 slots, otherwise about one per BUILDING_GAP of circumference; radius 352
			// gives 23.
			final int slots = Math.max(8, (int) ((2 * StrictMath.PI * radius) / BUILDING_GAP));
			for (int slot = 0; slot < slots; slot++) {
				// Slot order 0, -1, 1, -2, 2, ... fans out alternately on both sides of the axis.
				final int slotIndex = (slot & 1) == 0 ? (slot / 2) : -((slot / 2) + 1);
				final double angle = ((2 * StrictMath.PI / slots) * slotIndex) + axis;
				candidate.x = centerX + (float) (radius * StrictMath.cos(angle));
				candidate.y = centerY + (float) (radius * StrictMath.sin(angle));
				// Rounded before any test so every check covers the point the order will actually
				// target.
				AbstractCAbilityBuild.roundTargetPoint(candidate, type);
				// Keeps 320 plus the occupancy away from the avoided unit, and 160 plus it away
				// from the line between the centre and that unit.
				if ((avoid != null)
						&& ((AIUnits.distance(candidate.x, candidate.y, avoid.getX(), avoid.getY())
								< (320 + occupancy))
								|| (AIUnits.distanceToSegment(candidate.x, candidate.y, centerX, centerY,
										avoid.getX(), avoid.getY())
										< (160 + occupancy)))) {
					continue;
				}
				if ((ai.attackCaptain.isHomeSet()) && (AIUnits.distance(candidate.x, candidate.y,
						ai.attackCaptain.getHomeX(), ai.attackCaptain.getHomeY()) < (400 + occupancy))) {
					// Keep clear of the attack captain's home.
					continue;
				}
				if (overlapsBuildJob(ai, type, candidate.x, candidate.y)) {
					continue;
				}
				if (isObstructed(ai, type, unit, candidate.x, candidate.y)) {
					continue;
				}
				// Structures built on others skip the walking-room probe.
				if (!type.isCanBeBuiltOnThem()) {
					// Leave room to walk around the building.
					if (isObstructed(ai, type, unit, candidate.x + BUILDING_GAP, candidate.y)
							|| isObstructed(ai, type, unit, candidate.x - BUILDING_GAP, candidate.y)
							|| isObstructed(ai, type, unit, candidate.x, candidate.y + BUILDING_GAP)
							|| isObstructed(ai, type, unit, candidate.x, candidate.y - BUILDING_GAP)) {
						continue;
					}
				}
				return new AbilityPointTarget(candidate.x, candidate.y);
			}
		}
		return null;
	}

	/** Drops jobs whose building exists, whose worker died, or which timed out. After the grace period a job is
	 * also dropped when its worker is not building and carries no order for the job's type. */
	public static void updateBuildJobs(final AIController ai) {
		final int tick = ai.simulation.getGameTurnTick();
		final Iterator<AIBuildJob> it = ai.buildJobs.iterator();
		while (it.hasNext()) {
			final AIBuildJob job = it.next();
			final CUnit worker = job.getWorker();
			// Death, a standing structure or the timeout end the job regardless of order state.
			boolean done = worker.isDead() || isLaidDown(ai, job)
					|| ((tick - job.getIssuedTick()) > BUILD_JOB_TIMEOUT_TICKS);
			// Inside the grace period the worker may not yet carry its order, so the order is not
			// checked.
			if (!done && ((tick - job.getIssuedTick()) > BUILD_JOB_GRACE_TICKS)) {
				final COrder order = worker.getCurrentOrder();
				// Build orders carry the structure's type id value as their order id, as in
				// orderBuild. Both operands are always evaluated, and the result equals that of
				// &&.
				done = (order == null || order.getOrderId() != job.getTypeId().getValue())
						& !AIUnits.isBuilding(worker);
			}
			if (done) {
				it.remove();
			}
		}
	}
}
