package com.normerel.zalsalix.parsers.jass.ai;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitClassification;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityWispHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.harvest.CBehaviorHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.harvest.CBehaviorReturnResources;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.OrderIdUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Worker AI. Sides request harvesters per resource and town; the requests are
 * dealt out as jobs to the workers. Workers that mine from an overlay get the
 * town hall near the mine to entangle it when the town has no overlay yet.
 */
final class AIHarvest {
	static final int GOLD = 0;
	static final int WOOD = 1;
	private static final int SETTLE_TICKS = 5;
	/**
	 * Tick counts derived from seconds through CTimer.wholeSteps; SETTLE_TICKS is already in
	 * ticks.
	 */
	private static final int TREE_CACHE_TICKS = CTimer.wholeSteps(20f);
	private static final int LEFTOVER_RETRY_TICKS = CTimer.wholeSteps(30f);
	private static final int LEFTOVER_STEP_TICKS = CTimer.wholeSteps(2f);

	private AIHarvest() {
	}

	public static void assignHarvesters(final AIController ai) {
		// once the requests have settled, deal the jobs; then re-send idle job
		// holders and leftover wisps, and finally let workers repair if enabled
		final ArrayList<CUnit> workers = new ArrayList<>();
		for (final CUnit unit : ai.simulation.getUnits()) {
			if (ai.isOurs(unit) && !unit.isGuardPositionRemoved()
					&& !ai.isBuildJobWorker(unit)
					&& !ai.attackCaptain.isMember(unit)
					&& (AIUnits.canHarvestGold(unit) || AIUnits.canHarvestLumber(unit))) {
				workers.add(unit);
			}
		}
		// bound the sticky-job memory to the current workforce
		ai.harvestJobs.keySet().retainAll(new HashSet<>(workers));
		ai.harvestUnsent.retainAll(ai.harvestJobs.keySet());
		ai.harvestLeftoverWisps.keySet().retainAll(workers);
		// harvest() resets harvestCallTick on every call, so the pass runs only after SETTLE_TICKS
		// ticks with no new request.
		if (ai.harvestPassPending && (ai.ticks - ai.harvestCallTick) >= SETTLE_TICKS) {
			ai.harvestPassPending = false;
			// the first gold worker seen in the very first pass is never dealt a job
			if (!ai.harvestStarterChosen) {
				ai.harvestStarterChosen = true;
				for (CUnit unit : workers) {
					if (currentResource(unit) == GOLD) {
						ai.harvestStarter = unit;
						break;
					}
				}
			}
			// 1. requested jobs first
			dealJobs(ai, workers);
			// 2. free workers without a job go to gold, wisps to wood
			for (CUnit unit : workers) {
				if (!ai.harvestJobs.containsKey(unit)
						&& !unit.isHidden() && isFree(unit) && AIUnits.isWorkerType(unit)) {
					// Town 0 is preferred when gold can be mined there. Otherwise the town with a
					// mine is used, falling back to 0 when townWithMine returns a negative value.
					final int wtown = canDo(ai, unit, GOLD, 0) ? 0
							: Math.max(AITowns.townWithMine(ai), 0);
					if (isWisp(unit)) {
						if (canDo(ai, unit, WOOD, wtown)) {
							// tracked so the wisp is re-sent to further trees while it idles
							ai.harvestLeftoverWisps.put(unit, new int[] { ai.ticks, 0,
									ai.ticks });
							orderHarvest(ai, unit, WOOD, wtown);
						}
					} else if (canDo(ai, unit, GOLD, wtown)) {
						orderHarvest(ai, unit, GOLD, wtown);
					}
				}
			}
		}
		// re-send committed jobs while the worker is idle; anything else leaves the list
		final Iterator<CUnit> unsent = ai.harvestUnsent.iterator();
		while (unsent.hasNext()) {
			final CUnit unit = unsent.next();
			final int[] job = ai.harvestJobs.get(unit);
			// A hidden idle job holder stays in the list without an order, so it is re-sent once
			// it shows again. A busy one leaves the list.
			if ((AIUnits.isIdle(unit)) && job != null) {
				if (!unit.isHidden()) {
					orderHarvest(ai, unit, job[0], job[1]);
				}
			} else {
				unsent.remove();
			}
		}
		// leftover wisps: idle ones are sent to the next tree in turn,
		// pruned 30 s after they were first tracked
		final Iterator<Map.Entry<CUnit, int[]>> leftovers = ai.harvestLeftoverWisps.entrySet().iterator();
		while (leftovers.hasNext()) {
			final Map.Entry<CUnit, int[]> entry = leftovers.next();
			// After LEFTOVER_RETRY_TICKS the wisp is forgotten whatever its state.
			if ((ai.ticks - entry.getValue()[0]) > LEFTOVER_RETRY_TICKS) {
				leftovers.remove();
			} else if ((AIUnits.isIdle(entry.getKey())) && !entry.getKey().isHidden()
					&& (ai.ticks - entry.getValue()[2]) >= LEFTOVER_STEP_TICKS) {
				entry.getValue()[2] = ai.ticks;
				// Each re-send raises the tree rank by one, so the first retry skips the nearest
				// living tree, the second skips the two nearest, and so on. Sends are at least
				// LEFTOVER_STEP_TICKS apart.
				orderHarvest(ai, entry.getKey(), WOOD, Math.max(AITowns.townWithMine(ai), 0),
						++entry.getValue()[1]);
			}
		}
		if (ai.peonsRepair) {
			assignRepairs(ai, workers);
		}
	}

	private static void assignRepairs(final AIController ai, final List<CUnit> workers) {
		// No repairs at all while a threat is set.
		if (ai.threat != null) {
			return;
		}
		// no repairs while a worker outside a build job is building
		for (CUnit unit : workers) {
			if ((AIUnits.isBuilding(unit)) && !ai.isBuildJobWorker(unit)) {
				return;
			}
		}
		// the nearest wood worker within range repairs one damaged building
		for (CUnit building : ai.simulation.getUnits()) {
			if (ai.isOurs(building) && building.isBuilding()
					&& !building.isConstructing() && !building.isUpgrading()
					&& !(building.getLife() > (0.6f * building.getMaxLife()))) {
				CUnit nearest = null;
				// Only wood job holders strictly closer than 1500 qualify.
				float bd = 1500f;
				for (CUnit worker : workers) {
					final int[] job = ai.harvestJobs.get(worker);
					if ((!worker.isHidden()) && job != null && job[0] == WOOD) {
						final float d = AIUnits.distance(worker.getX(), worker.getY(),
								building.getX(), building.getY());
						if (d < bd) {
							bd = d;
							nearest = worker;
						}
					}
				}
				// At most one repair order per call. If the order is refused, the next damaged
				// building is tried.
				if (nearest != null && nearest.order(ai.simulation, AIUnits.repairOrderId(nearest), building)) {
					return;
				}
			}
		}
	}

	private static boolean canDo(final AIController ai, final CUnit unit, final int resource,
			final int town) {
		// Wood ignores the town. Gold needs a town with a mine and gold left.
		if (resource == WOOD) {
			return AIUnits.canHarvestLumber(unit);
		}
		if (!AIUnits.canHarvestGold(unit)) {
			return false;
		}
		final AITown t = AITowns.getTown(ai, town);
		if ((t == null) || (t.getMine() == null) || (t.getGold() <= 0)) {
			return false;
		}
		// Overlay miners need our overlay, except wisp harvesters, which orderHarvest may first
		// have the mine entangled for. Other miners need a town with no overlay.
		if (AIUnits.minesFromOverlay(unit)) {
			return AITowns.ownsOverlay(ai, t) || unit.getFirstAbilityOfType(CAbilityWispHarvest.class) != null;
		}
		return (t.getOverlay() == null);
	}

	private static int countJobs(final AIController ai, final int resource, final int town) {
		int n = 0;
		for (final int[] job : ai.harvestJobs.values()) {
			if ((job[0] == resource) && (job[1] == town)) {
				n++;
			}
		}
		return n;
	}

	/** resource being harvested now, GOLD/WOOD/-1 */
	private static int currentResource(final CUnit unit) {
		final CAbilityHarvest ability = unit.getFirstAbilityOfType(CAbilityHarvest.class);
		if (ability == null) {
			return -1;
		}
		// Classified by the last harvest target rather than by the current order.
		final CWidget target = ability.getLastHarvestTarget();
		if (target instanceof CDestructable) {
			return WOOD;
		}
		if (target instanceof CUnit) {
			return GOLD;
		}
		return -1;
	}

	/** sticky job distribution with trimming */
	private static void dealJobs(final AIController ai, final List<CUnit> workers) {
		// total desire per (resource, town)
		final ArrayList<int[]> desire = new ArrayList<>();
		// Requests with the same resource and town are summed: {GOLD,0,3} and {GOLD,0,2} give a
		// desire of 5.
		for (final int[] request : ai.harvestRequests) {
			int[] entry = null;
			for (final int[] e : desire) {
				if (e[0] == request[0] && e[1] == request[1]) {
					entry = e;
				}
			}
			if (entry == null) {
				desire.add(new int[] { request[0], request[1], request[2] });
			} else {
				entry[2] += request[2];
			}
		}
		// trim jobs exceeding the desire, last job-holders first
		final ArrayList<CUnit> jobUnits = new ArrayList<>(ai.harvestJobs.keySet());
		// Walks the holders in reverse of the map's iteration order. countJobs is recomputed after
		// each removal, so trimming stops exactly at the desire. A job with no matching desire has
		// want 0 and is always dropped.
		for (int i = jobUnits.size() - 1; i >= 0; i--) {
			final CUnit unit = jobUnits.get(i);
			final int[] job = ai.harvestJobs.get(unit);
			int want = 0;
			for (final int[] entry : desire) {
				if (entry[0] == job[0] && entry[1] == job[1]) {
					want = entry[2];
				}
			}
			if (countJobs(ai, job[0], job[1]) > want) {
				ai.harvestJobs.remove(unit);
			}
		}
		// send the free job holders to their jobs
		for (final Map.Entry<CUnit, int[]> jobEntry : ai.harvestJobs.entrySet()) {
			final CUnit unit = jobEntry.getKey();
			if (!unit.isHidden() && isFree(unit)) {
				ai.harvestUnsent.add(unit);
				orderHarvest(ai, unit, jobEntry.getValue()[0], jobEntry.getValue()[1]);
			}
		}
		// fill the remaining desire: free workers first, then workers already on the
		// same resource, then workers busy with another resource
		for (final int[] entry : desire) {
			final int res = entry[0];
			final int town = entry[1];
			// Pass 1 only records the job, without a new order, since the worker already harvests
			// that resource, possibly at another town.
			for (int pass = 0; pass < 3; pass++) {
				for (CUnit unit : workers) {
					// Checked before each candidate so no pass overshoots the desire.
					if ((countJobs(ai, res, town) >= entry[2])) {
						break;
					}
					// The starter is skipped in every pass, so it keeps its current work.
					if ((ai.harvestJobs.containsKey(unit)) || unit == ai.harvestStarter
							|| unit.isHidden() || AIUnits.isBuilding(unit)
							|| !canDo(ai, unit, res, town)) {
						continue;
					}
					final boolean free = isFree(unit);
					switch (pass) {
						case 0:
							if (free) {
								ai.harvestJobs.put(unit, new int[] { res, town });
								ai.harvestUnsent.add(unit);
								orderHarvest(ai, unit, res, town);
							}
							break;
						case 1:
							if (!free) {
								final int m = currentResource(unit);
								if (m == res) {
									ai.harvestJobs.put(unit, new int[] { res, town });
								}
							}
							break;
						default:
							if (!free) {
								// switching resource: a carried load is returned first
								final int m = currentResource(unit);
								// Workers with no harvest target (-1) are never pulled over. m !=
								// -1 also means the harvest ability used below is non-null.
								if ((m != -1) && (m != res)) {
									ai.harvestJobs.put(unit, new int[] { res, town });
									if (unit.getFirstAbilityOfType(CAbilityHarvest.class)
											.getCarriedResourceAmount() > 0) {
										// This worker is not added to harvestUnsent, so its new
										// job is ordered only when a later pass finds it free.
										unit.order(ai.simulation, CAbilityHarvest.ORDER_RETURN_RESOURCES, null);
									} else {
										ai.harvestUnsent.add(unit);
										orderHarvest(ai, unit, res, town);
									}
								}
							}
							break;
					}
				}
			}
		}
	}

	private static void entangle(final AIController ai, final AITown town) {
		// a ready town hall near the mine casts entangle on it
		final int healid = OrderIdUtils.getOrderId("entangleinstant");
		for (CUnit unit : ai.simulation.getUnits()) {
			// Only the first matching town hall within 1200 of the mine is ordered.
			if (ai.isOurs(unit) && AIUnits.isReady(unit)
					&& unit.getClassifications().contains(CUnitClassification.TOWNHALL)
					&& AIUnits.distance(unit.getX(), unit.getY(),
					town.getMine().getX(), town.getMine().getY()) < 1200f) {
				unit.order(ai.simulation, healid, town.getMine());
				break;
			}
		}
	}

	/**
	 * Living trees around the town center, nearest first; cached for 20 s while
	 * the list is not empty.
	 */
	private static List<CDestructable> getTrees(final AIController ai, final AITown town) {
		final Integer tick = ai.townTreesTick.get(town.getId());
		final List<CDestructable> cached = ai.townTrees.get(town.getId());
		// An empty list is never served from the cache, so a town without trees rescans on every
		// call.
		if (cached != null && tick != null && (ai.ticks - tick) <= TREE_CACHE_TICKS && !cached.isEmpty()) {
			return cached;
		}
		final ArrayList<CDestructable> trees = new ArrayList<>();
		final float startX = town.getCenterX();
		final float startY = town.getCenterY();
		for (final CDestructable destructable : ai.simulation.getDestructables()) {
			if ((!destructable.isDead())
					&& destructable.getDestType().getTargetedAs().contains(CTargetType.TREE)
					&& AIUnits.distance(startX, startY, destructable.getX(), destructable.getY()) < 2500f) {
				trees.add(destructable);
			}
		}
		trees.sort((a, b) -> Float.compare(AIUnits.distance(startX, startY, a.getX(), a.getY()),
				AIUnits.distance(startX, startY, b.getX(), b.getY())));
		// The list stored here is the one returned, and orderHarvest removes dead trees from it in
		// place.
		ai.townTrees.put(town.getId(), trees);
		ai.townTreesTick.put(town.getId(), ai.ticks);
		return trees;
	}

	/**
	 * Stores the request and issues no orders - the distribution runs once
	 * SETTLE_TICKS have passed, so consecutive calls combine into one assignment.
	 */
	public static void harvest(final AIController ai, final int resource, final int town, final int amount) {
		// Even an amount of 0 or less restarts the settle delay and schedules a pass, though it
		// adds no request.
		ai.harvestPassPending = true;
		ai.harvestCallTick = ai.ticks;
		if (amount > 0) {
			ai.harvestRequests.add(new int[] { resource, town, amount });
		}
	}

	/** idle, or a worker that is not harvesting, returning resources or building */
	private static boolean isFree(final CUnit unit) {
		// A worker with no harvest target yet counts as free unless it is building, harvesting or
		// returning.
		return AIUnits.isIdle(unit)
				|| (AIUnits.isWorkerType(unit) && currentResource(unit) == -1
				&& !AIUnits.isBuilding(unit)
				&& !(unit.getCurrentBehavior() instanceof CBehaviorHarvest)
				&& !(unit.getCurrentBehavior() instanceof CBehaviorReturnResources));
	}

	private static boolean isWisp(final CUnit unit) {
		return unit.getFirstAbilityOfType(CAbilityWispHarvest.class) != null;
	}

	/** gold = the mine (its overlay for overlay miners), anything else = trees */
	private static void orderHarvest(final AIController ai, final CUnit unit, final int resource, final int town) {
		orderHarvest(ai, unit, resource, town, 0);
	}

	private static void orderHarvest(final AIController ai, final CUnit unit, final int resource, final int town,
			final int treeRank) {
		final AITown t = AITowns.getTown(ai, town);
		if (t == null) {
			return;
		}
		if (resource != GOLD) {
			// skip the first treeRank trees, then try up to six in order of distance;
			// dead trees are dropped from the cached list
			int tries = 0;
			int skip = 0;
			final Iterator<CDestructable> it = getTrees(ai, t).iterator();
			while (it.hasNext() && tries < 6) {
				final CWidget tree = it.next();
				if (tree.isDead()) {
					it.remove();
				} else if (skip < treeRank) {
					skip++;
				} else {
					tries++;
					if (orderHarvestTarget(ai, unit, tree)) {
						return;
					}
				}
			}
			return;
		}
		// Without our overlay, an overlay miner gets no harvest order. The town hall entangles the
		// mine if it has no overlay, and nothing happens if an overlay we don't own is there.
		if (AIUnits.minesFromOverlay(unit)) {
			if (AITowns.ownsOverlay(ai, t)) {
				orderHarvestTarget(ai, unit, t.getOverlay());
			} else if ((t.getOverlay() == null) && (t.getMine() != null)) {
				entangle(ai, t);
			}
		} else {
			if (t.getMine() != null) {
				orderHarvestTarget(ai, unit, t.getMine());
			}
		}
	}

	private static boolean orderHarvestTarget(final AIController ai, final CUnit unit, final CWidget target) {
		// False only when the worker carries nothing, or when both the harvest order and the
		// return fallback are refused.
		if (unit.order(ai.simulation, CAbilityHarvest.ORDER_HARVEST, target)) {
			return true;
		}
		// a loaded worker that rejects the order returns its load, remembering the target
		final CAbilityHarvest carrying = unit.getFirstAbilityOfType(CAbilityHarvest.class);
		if (carrying != null && carrying.getCarriedResourceAmount() > 0) {
			carrying.setLastHarvestTarget(target);
			return unit.order(ai.simulation, CAbilityHarvest.ORDER_RETURN_RESOURCES, null);
		}
		return false;
	}
}
