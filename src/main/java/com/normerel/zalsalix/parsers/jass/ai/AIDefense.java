package com.normerel.zalsalix.parsers.jass.ai;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimedLife;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.inventory.CBehaviorGetItem;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Guard posts, guard positions, threat response, and item fetching for the AI.
 */
final class AIDefense {
	/** Distance within which a home town defender picks up an item. */
	private static final float HOME_ITEM_RANGE = 1000f;
	/** A item-fetching attacker detours to an in-path item only within this range. */
	private static final float PATH_ITEM_RANGE = 400f;
	/**
	 * An idle guard must stand at least this far from its post to be walked back.
	 */
	private static final float GUARD_RETURN_DISTANCE = 100f;
	/**
	 * How far around an owned town a hostile unit must stand to be answered by the
	 * defense.
	 */
	private static final float THREAT_RADIUS = 1_300f;

	private AIDefense() {
	}

	/**
	 * Commit army units of the given type to the defense captain until it holds a
	 * given number of them. Returns whether the defense has that many.
	 */
	public static boolean addDefenders(final AIController ai, final int count, final int unitTypeId) {
		final War3ID typeId = new War3ID(unitTypeId);
		// Living members already present count toward the target, so true can be returned without
		// adding anyone.
		int standing = 0;
		for (final CUnit member : ai.defenseCaptain.getMembers()) {
			if (!member.isDead() && member.getTypeId().equals(typeId)) {
				standing++;
			}
		}
		for (final CUnit unit : AIUnits.inClaimOrder(ai)) {
			if (standing >= count) {
				break;
			}
			// Units already in either captain are skipped, so none are counted twice or pulled off
			// the attack.
			if (unit.getTypeId().equals(typeId) && ai.isArmyUnit(unit)
					&& !unit.isConstructing()
					&& !ai.defenseCaptain.isMember(unit) && !ai.attackCaptain.isMember(unit)) {
				joinDefense(ai, unit);
				standing++;
			}
		}
		return standing >= count;
	}

	/**
	 * The nearest visible enemy unit close to any town with a hall, or
	 * {@code null} when nothing hostile is near home.
	 */
	private static CUnit findThreat(final AIController ai) {
		CUnit nearest = null;
		float bestDistance = Float.MAX_VALUE;
		for (final AITown town : ai.towns) {
			if (town.getHall() == null) {
				continue;
			}
			final float x = town.getCenterX();
			final float y = town.getCenterY();
			final CUnit[] closest = new CUnit[1];
			// Seeding with THREAT_RADIUS and comparing strictly means a target exactly on the
			// radius is never chosen. The one-element arrays let the lambda update values that
			// outer code reads afterwards.
			final float[] closestDistance = { THREAT_RADIUS };
			ai.simulation.getWorldCollision().enumUnitsInRange(x, y, THREAT_RADIUS,
					target -> {
						if (ai.isEnemy(target) && !target.isPaused()
								&& ((target.getInvisLevels() == 0)
										|| target.isVisible(ai.simulation, ai.playerIndex))) {
							final float distance = AIUnits.distance(x, y, target.getX(), target.getY());
							if (distance < closestDistance[0]) {
								closestDistance[0] = distance;
								closest[0] = target;
							}
						}
						return false;
					});
			// Only a town that found someone inside its radius competes. The nearest threat over
			// all towns wins, and on a tie the earlier town's target is kept.
			if (closest[0] != null && closestDistance[0] < bestDistance) {
				bestDistance = closestDistance[0];
				nearest = closest[0];
			}
		}
		return nearest;
	}

	/**
	 * Drop every remembered unit this player no longer owns, freeing any guard post
	 * it held.
	 */
	private static void forgetUnitsNoLongerOurs(final AIController ai) {
		// Removal goes through the iterator, since removing from the map during the loop would
		// throw ConcurrentModificationException.
		for (final Iterator<CUnit> iter = ai.guardPositions.keySet().iterator(); iter.hasNext();) {
			final CUnit ours = iter.next();
			if (ours.getPlayerIndex() != ai.playerIndex) {
				leavePost(ai, ours);
				iter.remove();
			}
		}
	}

	/**
	 * Whether the unit has an inventory with at least one empty slot.
	 */
	private static boolean hasFreeSlot(final CUnit hero) {
		final CAbilityInventory inventory = hero.getInventoryData();
		if (inventory == null) {
			return false;
		}
		for (int slot = 0; slot < inventory.getItemCapacity(); slot++) {
			if (inventory.getItemInSlot(slot) == null) {
				return true;
			}
		}
		return false;
	}

	/** Whether a unit of this type is currently being produced. */
	private static boolean isInProduction(final AIController ai, final War3ID typeId) {
		return AIProduction.getUnitCount(ai, typeId.getValue(), false)
				> AIProduction.getUnitCount(ai, typeId.getValue(), true);
	}

	/**
	 * Whether the unit carries a timed lifetime, as summons and raised corpses do.
	 */
	private static boolean isTimedLife(final CUnit unit) {
		for (final CAbility ability : unit.getAbilities()) {
			if (ability instanceof CBuffTimedLife) {
				return true;
			}
		}
		return false;
	}

	/** Move a unit from its post (if it had one) to the defense captain. */
	private static void joinDefense(final AIController ai, final CUnit unit) {
		// Freeing the post first lets another unit of that type claim it.
		leavePost(ai, unit);
		ai.defenseCaptain.addMember(unit);
		final float dx = ai.defenseCaptain.getHomeX();
		final float dy = ai.defenseCaptain.getHomeY();
		// The captain's home becomes the guard position, so with no threat the defender is walked
		// back there.
		ai.guardPositions.put(unit, new float[] { dx, dy });
		unit.order(ai.simulation, 851988, new AbilityPointTarget(dx, dy));
	}

	public static void leavePost(final AIController ai, final CUnit unit) {
		// No break: every post naming this unit is cleared.
		for (final AIController.AIGuardPost post : ai.guardPosts) {
			if (post.unit == unit) {
				post.unit = null;
			}
		}
	}

	/**
	 * The nearest free guard post of the unit's type, or {@code null} when no such
	 * post is free.
	 */
	private static AIController.AIGuardPost nearestFreePost(final AIController ai, final CUnit unit) {
		AIController.AIGuardPost nearest = null;
		float bestDistance = Float.MAX_VALUE;
		for (final AIController.AIGuardPost post : ai.guardPosts) {
			if (post.typeId.equals(unit.getTypeId())
					&& ((post.unit == null) || post.unit.isDead())) {
				final float distance = AIUnits.distance(unit.getX(), unit.getY(), post.x, post.y);
				if (distance < bestDistance) {
					bestDistance = distance;
					nearest = post;
				}
			}
		}
		return nearest;
	}

	/**
	 * Remember a guard position for every new guard candidate. On the first pass,
	 * heroes are set aside and other units are recorded for replacement; later
	 * arrivals fill a pending replacement or, once gathering has stopped, take a
	 * free guard post or join the defense.
	 */
	public static void placeNewUnits(final AIController ai) {
		forgetUnitsNoLongerOurs(ai);
		ai.guardPositions.keySet().removeIf(CUnit::isDead);
		// Item homes are dropped with their unit, so a later owner or a dead unit keeps none.
		ai.itemHomes.keySet().removeIf(u -> u.isDead() || !ai.isOurs(u));
		updateReplacements(ai);
		// Until the first pass is done, units still being added are included, so they are recorded
		// as initial too.
		for (final CUnit unit : (ai.unitsSeen ? ai.simulation.getUnits() : ai.simulation.getUnitsIncludingNew())) {
			if (!ai.isGuardCandidate(unit) || ai.guardPositions.containsKey(unit)) {
				continue;
			}
			// Every new candidate gets a position here, even those that skip placement below. That
			// position is its guard spot unless a replacement, post or defense overwrites it.
			ai.guardPositions.put(unit, new float[] { unit.getX(), unit.getY() });
			if (!ai.unitsSeen && (unit.getHeroData() != null)) {
				ai.ignoredHeroes.add(unit);
			}
			if (!ai.unitsSeen && (unit.getHeroData() == null)) {
				ai.replacements.add(new AIController.AIReplacement(unit));
			}
			if (ai.unitsSeen && takeReplacement(ai, unit)) {
				continue;
			}
			// Units present on the first pass keep the position they stand on.
			if (!ai.unitsSeen) {
				continue;
			}
			// Before gathering stops, or for an attacker, the unit keeps the spot recorded above.
			if (!ai.gatheringStopped || ai.attackCaptain.isMember(unit)) {
				continue;
			}
			// Timed-life units with grouping on and no attack goal fall through to posts and
			// defense like any other unit.
			if (isTimedLife(unit)) {
				if (!ai.groupTimedLife) {
					ai.ignoredUnits.add(unit);
					continue;
				}
				if (ai.attackCaptain.hasGoal()) {
					ai.attackCaptain.addMember(unit);
					continue;
				}
			}
			final AIController.AIGuardPost post = nearestFreePost(ai, unit);
			if (post != null) {
				// A post held by a dead unit counts as free, so the dead holder is simply
				// overwritten.
				post.unit = unit;
				ai.guardPositions.put(unit, new float[] { post.x, post.y });
				unit.order(ai.simulation, 851983, new AbilityPointTarget(post.x, post.y));
			} else if (ai.isArmyUnit(unit)) {
				joinDefense(ai, unit);
			}
		}
		// Set only after the loop, so every unit enumerated in the first pass counts as initial.
		ai.unitsSeen = true;
		// Runs after takeReplacement, so only vacancies no new unit filled this pass get
		// production.
		produceReplacements(ai);
	}

	/**
	 * Order production for every pending replacement whose type is not already in
	 * production.
	 */
	private static void produceReplacements(final AIController ai) {
		for (final AIController.AIReplacement replacement : ai.replacements) {
			// Skipping types already in production keeps each call from queueing another unit for
			// the same vacancy.
			if (replacement.pending && !isInProduction(ai, replacement.typeId)) {
				AIProduction.setProduce(ai, 1, replacement.typeId.getValue(), -1);
			}
		}
	}

	/**
	 * Retarget a unit's current AI move to the destination; an order already on
	 * target is left to finish.
	 */
	private static void redirectAIMove(final AIController ai, final CUnit unit, final AbilityPointTarget destination) {
		final AbilityTarget currentTarget = unit.getCurrentOrder().getTarget(ai.simulation);
		if ((currentTarget == null)
				|| (AIUnits.distance(currentTarget.getX(), currentTarget.getY(), destination.x, destination.y) > 1f)) {
			unit.order(ai.simulation, 851988, destination);
		}
	}

	/** Order guards that have strayed from their guard position back to it. */
	public static void returnGuardPosts(final AIController ai) {
		forgetUnitsNoLongerOurs(ai);
		for (final Map.Entry<CUnit, float[]> entry : ai.guardPositions.entrySet()) {
			final CUnit unit = entry.getKey();
			final float[] position = entry.getValue();
			if (unit.isDead() || unit.isHidden() || unit.isGuardPositionRemoved()
					|| ai.attackCaptain.isMember(unit) || ai.defenseCaptain.isMember(unit)
					|| unit.getCurrentBehavior() instanceof CBehaviorAttack) {
				continue;
			}
			// A unit exactly 100 away is sent back here, but not by updateDefense, which requires
			// more than 100.
			if (AIUnits.distance(unit.getX(), unit.getY(), position[0], position[1]) < GUARD_RETURN_DISTANCE) {
				continue;
			}
			unit.order(ai.simulation, 851983, new AbilityPointTarget(position[0], position[1]));
		}
	}

	/**
	 * Retire item fetchers that are dead, no longer ours, or no longer fetching. A
	 * guard that has finished keeps guarding from where it stands, unless it is
	 * marching with the attack captain.
	 */
	public static void settleItemFetchers(final AIController ai) {
		for (final Iterator<CUnit> iter = ai.itemFetchers.iterator(); iter.hasNext();) {
			final CUnit fetcher = iter.next();
			if (!ai.isOurs(fetcher) || fetcher.isDead()) {
				iter.remove();
				continue;
			}
			if (fetcher.getCurrentBehavior() instanceof CBehaviorGetItem) {
				continue;
			}
			iter.remove();
			// An attacker on the march keeps its old guard position; only a settled guard
			// re-anchors where it stands.
			if (ai.attackCaptain.isMember(fetcher) && ai.attackCaptain.hasGoal()) {
				continue;
			}
			if (ai.guardPositions.containsKey(fetcher)) {
				// Guard from where it stands.
				ai.guardPositions.put(fetcher, new float[] { fetcher.getX(), fetcher.getY() });
			}
		}
	}

	/**
	 * Send free heroes with an empty slot to the nearest item. Guards take an item
	 * within range of home ({@link #HOME_ITEM_RANGE}); an attacker on the march
	 * takes one within {@link #PATH_ITEM_RANGE} of where it stands.
	 */
	public static void takeItems(final AIController ai) {
		for (final CUnit unit : ai.simulation.getUnits()) {
			if (!ai.isOurs(unit) || unit.isHidden() || (unit.getHeroData() == null)
					|| ai.ignoredHeroes.contains(unit)
					|| unit.getCurrentBehavior() instanceof CBehaviorAttack
					|| unit.getCurrentBehavior() instanceof CBehaviorGetItem || !hasFreeSlot(unit)) {
				continue;
			}
			final boolean onMarch = ai.attackCaptain.isMember(unit) && ai.attackCaptain.hasGoal();
			// An item home outranks the guard position. After a fetch rewrites the guard position
			// to where the unit stopped, the next search is still measured from the first home.
			final float[] home = ai.itemHomes.containsKey(unit) ? ai.itemHomes.get(unit) : ai.guardPositions.get(unit);
			final float range = (onMarch ? PATH_ITEM_RANGE : HOME_ITEM_RANGE);
			final float fromX = (onMarch || (home == null)) ? unit.getX() : home[0];
			final float fromY = (onMarch || (home == null)) ? unit.getY() : home[1];
			CItem best = null;
			// Starting at the range limits the search; an item exactly at the range is not taken.
			float bestDistance = range;
			for (final CItem item : ai.simulation.getItems()) {
				if (item.isDead() || item.isHidden() || (item.getContainedUnit() != null)) {
					continue;
				}
				final float distance = AIUnits.distance(fromX, fromY, item.getX(), item.getY());
				if (distance < bestDistance) {
					bestDistance = distance;
					best = item;
				}
			}
			// A unit counts as a fetcher only if the order was accepted.
			if ((best != null) && unit.order(ai.simulation, 851981, best)) {
				ai.itemFetchers.add(unit);
				if (!onMarch && (home != null)) {
					// putIfAbsent keeps the earliest home, so repeated fetches never creep the
					// search centre away from it.
					ai.itemHomes.putIfAbsent(unit, home);
				}
			}
		}
	}

	/**
	 * A fresh unit of a lost type takes that vacancy's guard place.
	 */
	private static boolean takeReplacement(final AIController ai, final CUnit unit) {
		for (final AIController.AIReplacement replacement : ai.replacements) {
			if (replacement.pending && replacement.typeId.equals(unit.getTypeId())) {
				replacement.pending = false;
				replacement.unit = unit;
				ai.guardPositions.put(unit, new float[] { replacement.x, replacement.y });
				unit.order(ai.simulation, 851983, new AbilityPointTarget(replacement.x, replacement.y));
				return true;
			}
		}
		return false;
	}

	/**
	 * Find the nearest threat to a town and send the defense (and an idle attack
	 * force) to meet it; without a threat, walk idle defenders back to their
	 * positions.
	 */
	public static void updateDefense(final AIController ai) {
		ai.threat = findThreat(ai);
		// Read before any order is given below, so this update's orders do not change it.
		final boolean idleAttackers = !ai.attackCaptain.hasGoal() && !ai.attackCaptain.isRetreating();
		final List<CUnit> snapshot = ai.defenseCaptain.getMembers();
		ai.defenseCaptain.removeMembersIf(u -> !ai.isArmyUnit(u));
		if (ai.threat != null) {
			// Rally at the midpoint between home and the threat.
			final float rallyX = (ai.defenseCaptain.getHomeX() + ai.threat.getX()) / 2;
			final float rallyY = (ai.defenseCaptain.getHomeY() + ai.threat.getY()) / 2;
			final AbilityPointTarget rally = new AbilityPointTarget(rallyX, rallyY);
			for (final CUnit unit : snapshot) {
				// A unit on an AI move is redirected; any other unit not attacking
				// is sent to the rally.
				if (AIUnits.isAIMoving(unit)) {
					redirectAIMove(ai, unit, rally);
				} else if (!(unit.getCurrentBehavior() instanceof CBehaviorAttack)) {
					unit.order(ai.simulation, 851983, rally);
				}
			}
			if (idleAttackers) {
				// With no attack under way, the attack force answers too.
				for (final CUnit unit : ai.attackCaptain.getMembers()) {
					if (!(unit.getCurrentBehavior() instanceof CBehaviorAttack)) {
						unit.order(ai.simulation, 851983, rally);
					}
				}
			}
		} else {
			for (final CUnit unit : snapshot) {
				final float[] post = ai.guardPositions.get(unit);
				if ((post != null) && AIUnits.isIdle(unit)
						&& (AIUnits.distance(unit.getX(), unit.getY(), post[0], post[1]) > GUARD_RETURN_DISTANCE)) {
					unit.order(ai.simulation, 851988, new AbilityPointTarget(post[0], post[1]));
				}
			}
		}
	}

	/**
	 * Mark a replacement pending again when its unit has died, up to the
	 * replacement limit.
	 */
	private static void updateReplacements(final AIController ai) {
		for (final AIController.AIReplacement replacement : ai.replacements) {
			// With replacementCount 2, a vacancy refills after the first two deaths. After the
			// third it stays empty, and the null unit stops it being checked again.
			if (!replacement.pending && (replacement.unit != null) && replacement.unit.isDead()) {
				replacement.unit = null;
				if (replacement.used < ai.replacementCount) {
					replacement.used++;
					replacement.pending = true;
				}
			}
		}
	}

}
