package com.normerel.zalsalix.parsers.jass.ai;

import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitClassification;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only estimates of the world outside the bases: where the enemy is, what sits in the
 * neutral camps, and how strong armies are. Everything here is derived from the live
 * simulation on each call (camps are cached for one game tick), so a dead target or a
 * cleared camp simply stops matching.
 */
final class AIMapKnowledge {

	private AIMapKnowledge() {
	}

	/**
	 * This is also the grid cell size in campsOf, so any unit within linking distance lies in the
	 * same or a neighbouring cell.
	 */
	private static final float CAMP_LINK_DISTANCE = 600f;

	static final class Camp {
		final List<CUnit> members = new ArrayList<>();
		float x;
		float y;
		// sum of the members' unit type levels
		int level;
		// whether any member flies
		boolean flyers;
		// the member with the highest unit type level
		CUnit strongest;
	}

	/** Whether any living neutral aggressive unit is on the map. */
	public static boolean creepsOnMap(AIController ai) {
		for (CUnit unit : ai.simulation.getUnits()) {
			if (!unit.isDead() && ai.simulation.isNeutralAggressive(unit.getPlayerIndex())) {
				return true;
			}
		}
		return false;
	}

	/** The nearest known enemy base, cached on the controller until it is gone. */
	public static CUnit getEnemyBase(AIController ai) {
		if ((ai.enemyBaseSearchTick == ai.simulation.getGameTurnTick()) && (ai.enemyBase != null) && !ai.isGone(ai.enemyBase)) {
			return ai.enemyBase;
		}
		if ((ai.enemyBase == null) || ai.isGone(ai.enemyBase)) {
			ai.enemyBase = findEnemyBase(ai, -1);
		}
		return ai.enemyBase;
	}

	/**
	 * The opposing town hall or mine closest to our first town that is not near its owner's
	 * start location.
	 */
	public static CUnit getEnemyExpansion(AIController ai) {
		// Distances are measured from our first town, so without one there is no answer.
		AITown town = AITowns.getTown(ai, 0);
		if (town == null) {
			return null;
		}
		CUnit best = null;
		float bestDistance = Float.MAX_VALUE;
		for (CUnit unit : ai.simulation.getUnits()) {
			if (unit.isDead() || !ai.isOpponent(unit.getPlayerIndex())
				|| (!unit.getClassifications().contains(CUnitClassification.TOWNHALL) && (unit.getOverlayedGoldMineData() == null))) {
				continue;
			}
			// skip the start location - that's the base
			float[] start = ai.simulation.getPlayer(unit.getPlayerIndex()).getStartLocation();
			// Town halls and mines within 1500 of their owner's start location count as the main
			// base, not an expansion.
			if (AIUnits.distance(unit.getX(), unit.getY(), start[0], start[1]) < 1500f) {
				continue;
			}
			float distance = AIUnits.distance(town.getX(), town.getY(), unit.getX(), unit.getY());
			if (distance < bestDistance) {
				bestDistance = distance;
				best = unit;
			}
		}
		return best;
	}

	public static int getEnemyPower(AIController ai) {
		return 0;
	}

	/** Total "power" of a player's army: level sum (hero level counts double). */
	private static int armyPower(AIController ai, int playerIndex) {
		int power = 0;
		for (CUnit unit : ai.simulation.getUnits()) {
			if ((unit.getPlayerIndex() != playerIndex) || unit.isDead() || unit.isBuilding() || AIUnits.isWorkerType(unit)) {
				continue;
			}
			CAbilityHero hero = unit.getHeroData();
			// A hero counts twice its hero level, and any other unit counts its unit type level.
			// Buildings and workers add nothing.
			power += (hero != null) ? (hero.getHeroLevel() * 2) : unit.getUnitType().getLevel();
		}
		return power;
	}

	/**
	 * The nearest building of the first opponent whose army power is at most a third of ours.
	 * Null while our own army power is below 20.
	 */
	public static CUnit getMegaTarget(AIController ai) {
		int ourPower = armyPower(ai, ai.playerIndex);
		// Below 20 no opponent is considered at all.
		if (ourPower < 20) {
			return null;
		}
		CUnit best = null;
		for (int i = 0; i < ai.simulation.getGameData().getMaxPlayers(); i++) {
			if (!ai.isOpponent(i)) {
				continue;
			}
			// We need to be at least three times as strong
			if (armyPower(ai, i) * 3 <= ourPower) {
				// With our power at 30, an opponent of power 10 qualifies but one of 11 does not.
				CUnit base = findEnemyBase(ai, i, false);
				if (base != null) {
					best = base;
					break;
				}
			}
		}
		return best;
	}

	/** Whether a finished, armed enemy building stands close to 'unit'. */
	public static boolean isTowered(AIController ai, CUnit unit) {
		if (unit == null) {
			return false;
		}
		for (CUnit other : ai.simulation.getUnits()) {
			// Only finished enemy buildings whose unit type has at least one attack count.
			// Buildings under construction do not.
			if (other.isDead() || !other.isBuilding() || other.isConstructing() || !ai.isEnemyPlayer(other.getPlayerIndex())
				|| other.getUnitType().getAttacks().isEmpty()) {
				continue;
			}
			// Strictly closer than 1000 to the unit's current position.
			if (AIUnits.distance(other.getX(), other.getY(), unit.getX(), unit.getY()) < 1000f) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The opposing building nearest to our first town (or start location), falling back to
	 * the nearest visible opposing unit. A player index of -1 matches any opponent.
	 */
	public static CUnit findEnemyBase(AIController ai, int playerIndex) {
		return findEnemyBase(ai, playerIndex, true);
	}

	private static CUnit findEnemyBase(AIController ai, int playerIndex, boolean includeMovers) {
		AITown town = AITowns.getTown(ai, 0);
		float x;
		float y;
		if (town == null) {
			// Without a first town, distances are measured from our start location.
			float[] loc = ai.player.getStartLocation();
			x = loc[0];
			y = loc[1];
		} else {
			x = town.getX();
			y = town.getY();
		}
		CUnit bestStructure = null;
		float bestStructureDistance = Float.MAX_VALUE;
		CUnit bestMover = null;
		float bestMoverDistance = Float.MAX_VALUE;
		for (CUnit unit : ai.simulation.getUnits()) {
			if (unit.isDead() || !ai.isOpponent(unit.getPlayerIndex())
				|| ((playerIndex != -1) && (unit.getPlayerIndex() != playerIndex))) {
				continue;
			}
			float distance = AIUnits.distance(x, y, unit.getX(), unit.getY());
			if (unit.isBuilding()) {
				if (distance < bestStructureDistance) {
					bestStructureDistance = distance;
					bestStructure = unit;
				}
			} else if (includeMovers && !unit.isHidden() && (distance < bestMoverDistance)) {
				bestMoverDistance = distance;
				bestMover = unit;
			}
		}
		// Any building wins over a moving unit regardless of distance. Movers are only a fallback
		// and are never returned when includeMovers is false.
		return (bestStructure != null) ? bestStructure : bestMover;
	}

	/**
	 * The strongest member of the creep camp in the given level band that is nearest to the
	 * attack captain's home, skipping camps with unreachable members or near enemy buildings.
	 * Flyer camps only if we can hit the air.
	 */
	public static CUnit getCreepCamp(AIController ai, int minLevel, int maxLevel, boolean canShootFlyers) {
		float x = ai.attackCaptain.getHomeX();
		float y = ai.attackCaptain.getHomeY();
		List<Camp> camps = campsOf(ai);
		Camp best = null;
		float bestDistance = Float.MAX_VALUE;
		List<CUnit> enemyBases = null;
		for (Camp camp : camps) {
			// Both bounds are inclusive and apply to the summed member levels. For example, a camp
			// of levels 2, 2 and 3 has level 7.
			if ((camp.level < minLevel) || (camp.level > maxLevel) || (camp.flyers && !canShootFlyers)) {
				continue;
			}
			// one unreachable member excludes the whole camp
			boolean reachable = true;
			for (CUnit unit : camp.members) {
				reachable &= !ai.unreachable.contains(unit);
			}
			if (!reachable) {
				continue;
			}
			// skip camps right next to enemy buildings
			if (enemyBases == null) {
				enemyBases = enemyBuildings(ai);
			}
			if (nearEnemyBase(enemyBases, camp.x, camp.y)) {
				continue;
			}
			float distance = AIUnits.distance(x, y, camp.x, camp.y);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = camp;
			}
		}
		return (best != null) ? best.strongest : null;
	}

	private static List<CUnit> enemyBuildings(AIController ai) {
		List<CUnit> buildings = new ArrayList<>();
		for (CUnit unit : ai.simulation.getUnits()) {
			if (!unit.isDead() && unit.isBuilding() && ai.isOpponent(unit.getPlayerIndex())) {
				buildings.add(unit);
			}
		}
		return buildings;
	}

	private static boolean nearEnemyBase(List<CUnit> enemyBuildings, float x, float y) {
		for (CUnit building : enemyBuildings) {
			if (AIUnits.distance(x, y, building.getX(), building.getY()) < 1500f) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Groups the living, visible neutral aggressive non-building units into camps of units
	 * linked by less than CAMP_LINK_DISTANCE. Cached for the current game tick.
	 */
	private static List<Camp> campsOf(AIController ai) {
		int tick = ai.simulation.getGameTurnTick();
		// The same list is handed to every caller within a tick, so callers must not modify it.
		if ((ai.campCache != null) && (ai.campCacheTick == tick)) {
			return ai.campCache;
		}
		List<CUnit> neutrals = new ArrayList<>();
		for (CUnit unit : ai.simulation.getUnits()) {
			if (!unit.isDead() && !unit.isHidden() && ai.simulation.isNeutralAggressive(unit.getPlayerIndex())
				&& !unit.isBuilding()) {
				neutrals.add(unit);
			}
		}
		// bucket unit indices by grid cell
		Map<Long, List<Integer>> buckets = new HashMap<>();
		for (int i = 0; i < neutrals.size(); i++) {
			CUnit unit = neutrals.get(i);
			buckets.computeIfAbsent(cellKey(cellOf(spotX(unit)), cellOf(spotY(unit))), key -> new ArrayList<>()).add(i);
		}
		boolean[] visited = new boolean[neutrals.size()];
		List<Camp> camps = new ArrayList<>();
		List<Integer> candidates = new ArrayList<>();
		for (int start = 0; start < neutrals.size(); start++) {
			if (visited[start]) {
				continue;
			}
			Camp camp = new Camp();
			List<CUnit> cluster = camp.members;
			cluster.add(neutrals.get(start));
			visited[start] = true;
			// The cluster grows while it is walked, and size() is re-read each pass, so new
			// members are expanded too. A chain of units each under 600 apart becomes one camp
			// even when its ends are farther apart.
			for (int c = 0; c < cluster.size(); c++) {
				CUnit unit = cluster.get(c);
				int cellX = cellOf(spotX(unit));
				int cellY = cellOf(spotY(unit));
				// gather units from this cell and the eight neighbouring cells
				candidates.clear();
				for (int dx = -1; dx <= 1; dx++) {
					for (int dy = -1; dy <= 1; dy++) {
						List<Integer> bucket = buckets.get(cellKey(cellX + dx, cellY + dy));
						if (bucket != null) {
							candidates.addAll(bucket);
						}
					}
				}
				Collections.sort(candidates); // keep the original scan order
				for (int other : candidates) {
					CUnit otherUnit = neutrals.get(other);
					// Exactly CAMP_LINK_DISTANCE apart does not link. Setting visited puts each
					// unit in exactly one camp.
					if (visited[other] || (AIUnits.distance(spotX(unit), spotY(unit), spotX(otherUnit), spotY(otherUnit)) >= CAMP_LINK_DISTANCE)) {
						continue;
					}
					visited[other] = true;
					cluster.add(otherUnit);
				}
			}
			for (CUnit unit : cluster) {
				camp.level += unit.getUnitType().getLevel();
				camp.flyers |= (unit.getUnitType().getMovementType() == PathingGrid.MovementType.FLY);
				// A strict comparison, so on equal levels the member met first in scan order stays
				// strongest.
				if ((camp.strongest == null)
					|| (unit.getUnitType().getLevel() > camp.strongest.getUnitType().getLevel())) {
					camp.strongest = unit;
				}
				camp.x += spotX(unit);
				camp.y += spotY(unit);
			}
			// The cluster always holds at least its start unit, so this never divides by zero. The
			// camp position is the mean spot of its members.
			camp.x /= cluster.size();
			camp.y /= cluster.size();
			camps.add(camp);
		}
		ai.campCache = camps;
		ai.campCacheTick = tick;
		return camps;
	}

	private static int cellOf(float coordinate) {
		// Math.floor rather than a cast, so negative coordinates fall into the lower cell. For
		// example, -100 maps to cell -1 and not 0, which keeps cells -1 and 0 apart.
		return (int) Math.floor(coordinate / CAMP_LINK_DISTANCE);
	}

	private static long cellKey(int x, int y) {
		// x fills the high 32 bits and y is masked to the low 32, so a negative y cannot
		// sign-extend over x. For example, cellKey(1, -1) is 0x00000001FFFFFFFF.
		return ((long) x << 32) ^ (y & 0xffffffffL);
	}

	/** A guarding unit is placed at its guard position, otherwise at its current position. */
	private static float spotX(CUnit unit) {
		return unit.isGuarding() ? unit.getGuardX() : unit.getX();
	}

	private static float spotY(CUnit unit) {
		return unit.isGuarding() ? unit.getGuardY() : unit.getY();
	}
}
