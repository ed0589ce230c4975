package com.normerel.zalsalix.parsers.jass.ai;

import com.badlogic.gdx.math.Vector2;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitClassification;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CGroupMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrderNoTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The AI's army: its attack captain and everything to do with leading the
 * army. Stateless: all of the state lives in the controller.
 */
final class AIAttack {
	/**
	 * Only static members; the class is never instantiated.
	 */
	private AIAttack() {
	}

	/** Enemies within this of the captain attacking a member engage the captain. */
	private static final float ATTACKER_RADIUS = 1200;
	/** Units within this are counted as together. */
	private static final float GATHER_RADIUS = 400;
	/** The attack captain's home is placed this far from the mine, on the hall's side. */
	private static final float ATTACK_HOME_MINE_DISTANCE = 1075;
	/** A captain is this close to its goal, and it is there. */
	private static final float GOAL_REACHED_RADIUS = 500;
	/** Within this of home the captain is arrived. */
	private static final float HOME_RADIUS = 900;
	/** Creeps within this of the captain engage it. */
	private static final float CREEP_ENGAGE_RADIUS = 550;
	/** An enemy that close to the captain and the captain is engaged. */
	private static final float ENGAGE_RADIUS = 340;
	/** In a campaign, the captain takes a new suicide goal only with at least this much readiness. */
	private static final int CAMPAIGN_NEXT_TARGET_READINESS = 50;
	/** A member this close to the stage point has arrived there. */
	private static final float STAGE_REACHED_RADIUS = 250;
	/** Ticks the captain waits at the stage point. */
	private static final int STAGE_WAIT_TICKS = 70;
	/** Seven and a half seconds of game time, as ticks. */
	private static final int SUICIDE_DEPART_TICKS = CTimer.wholeSteps(7.5);
	/** Without progress toward the goal for this long, the attack gives up. */
	private static final int GIVE_UP_TICKS = CTimer.wholeSteps(60.0);
	/** Unit types that {@link #removeSiege} takes out of the attack captain. */
	private static final War3ID[] SIEGE_UNITS = new War3ID[] { War3ID.fromString("ushd"),
			War3ID.fromString("umtw"), War3ID.fromString("hmtm"), War3ID.fromString("hmtt"),
			War3ID.fromString("ebal"), War3ID.fromString("ocat"), };

	/**
	 * Add attackers of a type until there are enough of them for the next
	 * assault.
	 *
	 * @param attackN - requested number of units.
	 * @param unitId  - unit type we are adding.
	 * @return true if the members plus the injured units of the type reach the
	 *         requested number.
	 */
	public static boolean addAssault(final AIController controller, final int attackN, final int unitId) {
		final War3ID unitTypeId = new War3ID(unitId);
		boolean full = false;
		int nAttackers = 0;

		// The ones that are there already

		for (final CUnit unit : controller.attackCaptain.getMembers()) {
			if (unit.getTypeId().equals(unitTypeId)) {
				nAttackers++;
			}
		}

		// The ones that were just there

		for (final CUnit unit : controller.attackCaptain.getPreviousMembers()) {
			// The cap is checked before each claim, so no more units are added once attackN is
			// reached, but members above it are kept.
			if (nAttackers >= attackN) {
				break;
			}
			// Previous members are reclaimed before the rest of the army; injured ones stay out.
			if (unit.getTypeId().equals(unitTypeId) && controller.isArmyUnit(unit)
					&& !controller.attackCaptain.isMember(unit) && !isInjured(controller, unit)) {
				AIDefense.leavePost(controller, unit);
				controller.defenseCaptain.removeMember(unit);
				controller.attackCaptain.addMember(unit);
				nAttackers++;
			}
		}

		// Claim anything more from the rest of the army

		if (nAttackers < attackN) {
			// Units are taken in AIUnits' claim order, so the earliest matching units in that
			// order are claimed first.
			for (final CUnit unit : AIUnits.inClaimOrder(controller)) {
				if (nAttackers >= attackN) {
					break;
				}
				if (unit.getTypeId().equals(unitTypeId) && controller.isArmyUnit(unit) && !unit.isConstructing()
						&& !controller.attackCaptain.isMember(unit) && !isInjured(controller, unit)) {
					// A claimed unit is released from its defense post and taken out of the
					// defense captain before it joins the attack captain.
					AIDefense.leavePost(controller, unit);
					controller.defenseCaptain.removeMember(unit);
					controller.attackCaptain.addMember(unit);
					nAttackers++;
				}
			}
		}

		// The injured ones count toward the request

		for (final CUnit unit : controller.simulation.getUnits()) {
			if (unit.getTypeId().equals(unitTypeId) && controller.isArmyUnit(unit)
					&& !controller.attackCaptain.isMember(unit) && isInjured(controller, unit)) {
				controller.injured.add(unit);
			}
		}
		int injured = 0;
		for (final CUnit unit : controller.injured) {
			if (unit.getTypeId().equals(unitTypeId) && !controller.attackCaptain.isMember(unit)) {
				injured++;
			}
		}
		// Example: attackN 6, 4 members and 2 injured outside the captain gives full, though only
		// 4 will march.
		if ((nAttackers + injured) >= attackN) {
			full = true;
		}
		// Every call records its result with the captain, whether full or not.
		controller.attackCaptain.addRequestResult(full);
		return full;
	}

	/**
	 * Sends the captain to attack the unit, unless the unit is unreachable or
	 * across water.
	 */
	public static void attackMoveKill(final AIController controller, final CUnit unit) {
		// A null or dead target leaves the current goal untouched.
		if ((unit == null) || unit.isDead()) {
			return;
		}
		// A target already marked unreachable makes the captain retreat instead of trying again.
		if (controller.unreachable.contains(unit)) {
			retreat(controller);
			return;
		}
		// A target on another land mass sends the captain home instead of setting a goal.
		if (isAcrossWater(controller, unit.getX(), unit.getY())) {
			captainGoHome(controller);
			return;
		}
		// The goal must be set before driving, since driveAttackCaptain reads it.
		controller.attackCaptain.setGoal(unit, unit.getX(), unit.getY());
		controller.attackCaptain.setRetreating(false);
		driveAttackCaptain(controller);
	}

	public static void attackMoveXY(final AIController controller, final float x, final float y) {
		if (isAcrossWater(controller, x, y)) {
			captainGoHome(controller);
			return;
		}
		controller.attackCaptain.setGoal(null, x, y);
		controller.attackCaptain.setRetreating(false);
		driveAttackCaptain(controller);
	}

	public static void captainGoHome(final AIController controller) {
		// Unlike retreat, this leaves the retreating flag unchanged and records the ordered units
		// in gatherOrdered.
		goHome(controller, 851988);
	}

	/** Attacks the player's unit nearest to the captain, only buildings if asked. */
	public static void captainVs(final AIController controller, final CPlayer player,
			final boolean buildingsOnly) {
		if (player != null) {
			// Nearest is measured from the captain's centre.
			final CUnit unit = nearestUnitOf(controller, player.getId(), buildingsOnly);
			if (unit != null) {
				attackMoveKill(controller, unit);
			}
		}
	}

	/**
	 * Somebody in the captain has not moved even though it has been ordered to. It
	 * will be re-ordered periodically and if the captain makes no headway to the
	 * goal for too long, the captain retreats.
	 */
	private static void checkStuck(final AIController controller) {
		final AICaptain captain = controller.attackCaptain;
		// Units that left the captain are dropped first, so lastPositions only ever holds members
		// here.
		controller.lastPositions.keySet().removeIf(candidate -> !captain.isMember(candidate));
		final AbilityPointTarget goal = new AbilityPointTarget(captain.getGoalX(), captain.getGoalY());
		for (final CUnit unit : captain.getMembers()) {
			if (AIZeppelins.isAboard(controller, unit)) {
				controller.goalProgressTick = controller.ticks; // riding to the goal is progress
				continue;
			}
			final float[] state = controller.lastPositions.get(unit);
			// On its first check a unit is only recorded with a zero count; counting starts on the
			// next check.
			if (state == null) {
				controller.lastPositions.put(unit, new float[] { unit.getX(), unit.getY(), 0 });
				continue;
			}
			// A check counts as stuck only while moving with pathfinding inactive and under 8
			// units from the last position; any other check resets the count.
			if ((unit.getCurrentBehavior() instanceof CBehaviorMove)
					&& !((CBehaviorMove) unit.getCurrentBehavior()).isPathfindingActive()
					&& (AIUnits.distance(state[0], state[1], unit.getX(), unit.getY()) < 8)) {
				state[2]++;
			}
			else {
				state[2] = 0;
			}
			state[0] = unit.getX();
			state[1] = unit.getY();
			// Re-ordered on every sixth consecutive stuck check (6, 12, 18...), but not while
			// within HOME_RADIUS of a goal unit.
			if ((state[2] > 0) && ((state[2] % 6) == 0) && ((captain.getGoalUnit() == null)
					|| (AIUnits.distance(unit.getX(), unit.getY(),
							captain.getGoalUnit().getX(), captain.getGoalUnit().getY()) >= HOME_RADIUS))) {
				// Stop, then attack toward the goal again
				unit.order(controller.simulation, 851972, null);
				unit.order(controller.simulation, 851983, goal);
				captain.markOrdered(unit);
			}
		}
		// Progress toward the goal
		final float goalDistance = AIUnits.distance(captain.getCenterX(), captain.getCenterY(),
				goal.x, goal.y);
		// Progress means more than 150 closer than the best distance so far: from a best of 2000
		// the centre must get under 1850. A new captain generation also resets the clock.
		if ((controller.goalProgressGeneration != captain.getGeneration()) || (goalDistance < (controller.bestGoalDistance - 150))) {
			// New goal or a significant progress, the clock starts again
			controller.goalProgressGeneration = captain.getGeneration();
			controller.bestGoalDistance = goalDistance;
			controller.goalProgressTick = controller.ticks;
		}
		else {
			// Not going anywhere new
			final boolean fighting = isCaptainInCombat(controller, true);
			// Fighting in place keeps the give-up clock from running out.
			if (fighting) {
				controller.goalProgressTick = controller.ticks;
			}
			else if ((controller.ticks - controller.goalProgressTick) > GIVE_UP_TICKS) {
				if ((captain.getGoalUnit() != null)
						&& controller.simulation.isNeutralAggressive(captain.getGoalUnit().getPlayerIndex())) {
					// An unreachable creep goal is remembered, so attackMoveKill retreats from it
					// next time.
					controller.unreachable.add(captain.getGoalUnit());
				}
				// Stuck counts restart from scratch after the retreat.
				controller.lastPositions.clear();
				retreat(controller);
			}
		}
	}

	/** Orders the attack captain's members toward its goal, or toward the stage point. */
	private static void driveAttackCaptain(final AIController controller) {
		// During the suicide depart delay nothing is ordered.
		if (controller.ticks < controller.departTick) {
			return; // not leaving base yet
		}
		final AICaptain captain = controller.attackCaptain;
		// While staging, the stage point is the target instead of the goal
		final CUnit goalUnit;
		final Vector2 orderTarget;
		// updateStagePhase records arrival and clears orders, so it is called once per drive.
		if (updateStagePhase(controller)) {
			orderTarget = new AbilityPointTarget(controller.stageX, controller.stageY);
			// With a null goal unit, members never attack the goal directly while staging.
			goalUnit = null;
		}
		else {
			goalUnit = captain.getGoalUnit();
			orderTarget = new AbilityPointTarget(captain.getGoalX(), captain.getGoalY());
		}
		// Forget the targets of units that left the captain
		controller.orderedTargets.keySet().removeIf(candidate -> !captain.isMember(candidate));
		final boolean pathable = controller.simulation.getPathingGrid().isPathable(
				orderTarget.x, orderTarget.y, PathingGrid.MovementType.FOOT);
		final Vector2 homeTarget = new AbilityPointTarget(captain.getHomeX(), captain.getHomeY());
		// fightGeneration marks that this goal has seen a fight; updateCaptains retreats once that
		// fight is over.
		final boolean engaged = isEngaged(controller);
		if (engaged) {
			controller.fightGeneration = captain.getGeneration(); // a fight has started
		}
		// Members that need a new order, split by whether they can reach the target
		final List<CUnit> footCommand = new ArrayList<>();
		final List<CUnit> coastCommand = new ArrayList<>();
		for (final CUnit unit : captain.getMembers()) {
			if (AIZeppelins.isAboard(controller, unit)) {
				continue; // riding in
			}
			if (goalUnit != null) {
				final float goalDistance = AIUnits.distance(unit.getX(), unit.getY(),
						goalUnit.getX(), goalUnit.getY());
				if (goalDistance < HOME_RADIUS) {
					// A goal at hand is attacked directly instead of being moved to
					final boolean attacking = (unit.getCurrentBehavior() instanceof CBehaviorAttack)
							|| ((controller.orderedTargets.get(unit) == goalUnit)
									&& !AIUnits.isIdle(unit) && !isStuck(controller, unit));
					if (attacking) {
						continue;
					}
					// If the unit refuses, it falls through to the group orders below.
					if (unit.order(controller.simulation, 851983, goalUnit)) {
						controller.orderedTargets.put(unit, goalUnit);
						captain.markOrdered(unit);
						continue;
					}
				}
			}
			// Coast units are amphibious members of a non-amphibious AI whose target is not
			// pathable on foot.
			final boolean coast = !controller.amphibious && !pathable && isAmphibious(unit);
			// Members are re-ordered when the captain asks for it or when they are idle. When
			// engaged, moving members are re-ordered too, except coast units.
			if (captain.needsOrder(unit) || AIUnits.isIdle(unit) || (engaged && !coast && AIUnits.isAIMoving(unit))) {
				// The remembered target is dropped, so a later goal-unit check does not treat the
				// old order as current.
				controller.orderedTargets.remove(unit);
				(coast ? coastCommand : footCommand).add(unit);
			}
		}
		// Amphibious units that can't reach the target go home
		for (final CUnit unit : orderGroup(controller, coastCommand, 851988, homeTarget.x,
				homeTarget.y)) {
			captain.markOrdered(unit);
		}
		// With only creeps around, attack the nearest creep
		if (engaged && !footCommand.isEmpty()) {
			final CUnit creepAtHome = nearestCreepToCentre(controller);
			// Creeps are attacked directly only when no enemy other than a creep is within
			// ENGAGE_RADIUS of the centre.
			if ((creepAtHome != null)
					&& !regularEnemyNear(controller, captain.getCenterX(), captain.getCenterY(), ENGAGE_RADIUS)) {
				for (final Iterator<CUnit> iterator = footCommand.iterator(); iterator.hasNext();) {
					final CUnit unit = iterator.next();
					if (unit.order(controller.simulation, 851983, creepAtHome)) {
						controller.orderedTargets.put(unit, creepAtHome);
						captain.markOrdered(unit);
						// Units that took the creep order are left out of the group order below.
						iterator.remove();
					}
				}
			}
		}
		final int defaultOrder = engaged ? 851983 : 851988;
		final List<CUnit> footOrdered = orderGroup(controller, footCommand, defaultOrder, orderTarget.x,
				orderTarget.y);
		for (final CUnit unit : footOrdered) {
			captain.markOrdered(unit);
		}
		// Units that refused order 851983 get order 851988 instead. When 851988 was the first
		// order there is no second try.
		if (defaultOrder != 851988) {
			// Those that didn't take the first order get the other one
			footCommand.removeAll(footOrdered);
			for (final CUnit unit : orderGroup(controller, footCommand, 851988, orderTarget.x,
					orderTarget.y)) {
				captain.markOrdered(unit);
			}
		}
	}

	/** Any visible enemy within the radius, or null. */
	private static CUnit enemyNear(final AIController controller, final float x, final float y, final float radius) {
		final CUnit[] nearest = new CUnit[1];
		// No distances are compared, so the unit returned is any match, not necessarily the
		// nearest.
		controller.simulation.getWorldCollision().enumUnitsInRange(x, y, radius, (candidate) -> {
			if ((controller.isEnemy(candidate))
					&& candidate.isVisible(controller.simulation, controller.playerIndex)) {
				nearest[0] = candidate;
				return true;
			}
			return false;
		});
		return nearest[0];
	}

	/**
	 * If any member is fighting a live enemy unit in range, the rest of it joins
	 * in on the same unit instead of picking their own targets.
	 */
	private static void focusFire(final AIController controller) {
		CUnit focus = null;
		fight: for (final CUnit unit : controller.attackCaptain.getMembers()) {
			final CBehavior behavior = unit.getCurrentBehavior();
			// Only an attacker already in range supplies the focus. Creeps, dead units and
			// non-enemies are skipped, and the search goes on.
			if ((behavior instanceof CBehaviorAttack) && ((CBehaviorAttack) behavior).isWithinRange(controller.simulation)) {
				focus = ((CBehaviorAttack) behavior).getTarget().visit(AbilityTargetVisitor.UNIT);
				if ((focus != null) && !focus.isDead() && controller.isEnemy(focus)
						&& !controller.simulation.isNeutralAggressive(focus.getPlayerIndex())) {
					break fight;
				}
				// Reset, so an unsuitable target is never used if the loop ends without a match.
				focus = null;
			}
		}
		if (focus == null) {
			return;
		}
		for (final CUnit unit : controller.attackCaptain.getMembers()) {
			if (AIZeppelins.isAboard(controller, unit)
					|| unit.getUnitType().getAttacks().isEmpty()
					|| (unit.getCurrentBehavior() instanceof CBehaviorAttack) || AIUnits.isIdle(unit)
					|| (unit.getCurrentOrder() == null)) {
				continue; // already attacking, or no order to redirect
			}
			final int order = unit.getCurrentOrder().getOrderId();
			// Only members carrying order 851988 or 851983, with the focus inside their
			// acquisition range, are redirected.
			if (((order != 851988) && (order != 851983))
					|| (AIUnits.distance(unit.getX(), unit.getY(), focus.getX(), focus.getY())
							> unit.getAcquisitionRange())) {
				continue;
			}
			if (unit.order(controller.simulation, 851983, focus)) {
				controller.attackCaptain.markOrdered(unit);
			}
		}
	}

	public static int getCaptainReadinessHP(final AIController controller) {
		pruneMembers(controller);
		final List<CUnit> units = controller.attackCaptain.getMembers();
		if (units.isEmpty()) {
			return 0;
		}
		float life = 0;
		for (final CUnit unit : units) {
			life += (unit.getLife() / unit.getMaxLife());
		}
		// Average life fraction as a percentage: members at 100%, 50% and 30% give 180 / 3 = 60.
		// An empty captain reads 0.
		return (int)((life * 100) / units.size());
	}

	public static int getCaptainReadinessMa(final AIController controller) {
		pruneMembers(controller);
		float mana = 0;
		int units = 0;
		for (final CUnit unit : controller.attackCaptain.getMembers()) {
			// Only units with mana count
			if (unit.getMaximumMana() > 0) {
				mana += (unit.getMana() / unit.getMaximumMana());
				units++;
			}
		}
		if (units == 0) {
			// With no mana users the captain reads as fully ready.
			return 100;
		}
		return (int)((mana * 100) / units);
	}

	/** Clears the goal and orders the captain home. */
	private static void goHome(final AIController controller, final int order) {
		controller.attackCaptain.clearGoal();
		// Units that accept are recorded in gatherOrdered, so the gather step does not order them
		// again.
		controller.gatherOrdered.addAll(orderGroup(controller, controller.attackCaptain.getMembers(), order,
				controller.attackCaptain.getHomeX(), controller.attackCaptain.getHomeY()));
	}

	/**
	 * Whether the point is on another land mass than the captain, when the captain
	 * has amphibious members and the AI isn't amphibious.
	 */
	private static boolean isAcrossWater(final AIController controller, final float x, final float y) {
		if (controller.amphibious) {
			return false;
		}
		pruneMembers(controller);
		boolean water = false;
		for (final CUnit unit : controller.attackCaptain.getMembers()) {
			// The land-mass test only applies when some member is amphibious.
			water |= isAmphibious(unit);
		}
		if (!water) {
			return false;
		}
		final AILand land = AILand.of(controller);
		// The goal's mass is searched within 64 units of it, the captain's within GATHER_RADIUS of
		// its centre.
		final int goalMass = land.massNear(x, y, 64);
		if (goalMass == -1) {
			return false; // no land mass at the target
		}
		final int homeMass = land.massNear(controller.attackCaptain.getCenterX(), controller.attackCaptain.getCenterY(),
				GATHER_RADIUS);
		// If the captain's own mass is unknown, the point is treated as reachable.
		return (homeMass != -1) && (homeMass != goalMass);
	}

	private static boolean isAmphibious(final CUnit unit) {
		return unit.getUnitType().getMovementType() == PathingGrid.MovementType.AMPHIBIOUS;
	}

	/** Whether the captain is near its goal; without one, whether it is home. */
	public static boolean isCaptainAtGoal(final AIController controller) {
		pruneMembers(controller);
		if (controller.attackCaptain.getMembers().isEmpty()) {
			// An empty captain counts as being at its goal.
			return true;
		}
		if (!controller.attackCaptain.hasGoal()) {
			return isCaptainHome(controller);
		}
		// This uses 600, which is wider than GOAL_REACHED_RADIUS.
		return AIUnits.distance(controller.attackCaptain.getCenterX(), controller.attackCaptain.getCenterY(),
				controller.attackCaptain.getGoalX(), controller.attackCaptain.getGoalY()) < 600;
	}

	/** Whether the requests are met and, at home, everyone has gathered. */
	public static boolean isCaptainFull(final AIController controller) {
		if (!controller.attackCaptain.isRequestsFull()) {
			return false;
		}
		// At the home, the captain isn't full until everyone has arrived, no matter how big the requests were.
		if (controller.attackCaptain.hasGoal() || (controller.isCampaign() && isCaptainInCombat(controller, true))) {
			return true;
		}
		for (final CUnit unit : controller.attackCaptain.getMembers()) {
			if (!isGathered(controller, unit)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isCaptainHome(final AIController controller) {
		pruneMembers(controller);
		return AIUnits.distance(controller.attackCaptain.getCenterX(), controller.attackCaptain.getCenterY(),
				controller.attackCaptain.getHomeX(), controller.attackCaptain.getHomeY()) < HOME_RADIUS;
	}

	public static boolean isCaptainInCombat(final AIController controller, final boolean strict) {
		pruneMembers(controller);
		if (!strict) {
			// The non-strict check ignores the captain's own members and looks only at the threat
			// and at army units outside the captain.
			if (controller.threat != null) {
				return true;
			}
			// Any army unit outside the captain that is attacking
			for (final CUnit unit : controller.simulation.getUnits()) {
				if (controller.isArmyUnit(unit) && !controller.attackCaptain.isMember(unit)
						&& (unit.getCurrentBehavior() instanceof CBehaviorAttack)) {
					return true;
				}
			}
			return false;
		}
		// Only the captain's own fights count
		for (final CUnit unit : controller.attackCaptain.getMembers()) {
			if (unit.getCurrentBehavior() instanceof CBehaviorAttack) {
				return true;
			}
		}
		// Enemies near a sample of at most eight members
		final List<CUnit> members = controller.attackCaptain.getMembers();
		final int samples = Math.min(members.size(), 8);
		for (int i = 0; i < samples; i++) {
			// Evenly spaced indices: with 20 members the samples are 0, 2, 5, 7, 10, 12, 15 and
			// 17.
			final CWidget unit = members.get((members.size() * i) / samples);
			if (enemyNear(controller, unit.getX(), unit.getY(), 500) != null) {
				return true;
			}
		}
		return false;
	}

	/** Whether the captain is fighting, or enemies near it are. */
	private static boolean isEngaged(final AIController controller) {
		final AICaptain captain = controller.attackCaptain;
		final List<CUnit> members = captain.getMembers();
		if (members.isEmpty()) {
			return false;
		}
		// Any member attacking
		for (final CUnit unit : members) {
			if (unit.getCurrentBehavior() instanceof CBehaviorAttack) {
				return true;
			}
		}
		final float centerX = captain.getCenterX();
		final float centerY = captain.getCenterY();
		if (enemyNear(controller, centerX, centerY, ENGAGE_RADIUS) != null) {
			return true;
		}
		// Visible creeps near the captain
		final boolean[] creepNear = new boolean[1];
		// Creeps count from CREEP_ENGAGE_RADIUS, which is wider than ENGAGE_RADIUS used for other
		// enemies.
		controller.simulation.getWorldCollision().enumUnitsInRange(centerX, centerY,
				CREEP_ENGAGE_RADIUS, (candidate) -> {
					if (controller.isEnemy(candidate)
							&& controller.simulation.isNeutralAggressive(candidate.getPlayerIndex())
							&& candidate.isVisible(controller.simulation, controller.playerIndex)) {
						creepNear[0] = true;
						return true;
					}
					return false;
				});
		if (creepNear[0]) {
			return true;
		}
		// Enemies attacking a member
		final boolean[] attacker = new boolean[1];
		// Enemies within ATTACKER_RADIUS whose attack target is a member also engage the captain.
		controller.simulation.getWorldCollision().enumUnitsInRange(centerX, centerY,
				ATTACKER_RADIUS, (candidate) -> {
					if (controller.isEnemy(candidate) && (candidate.getCurrentBehavior() instanceof CBehaviorAttack)
							&& captain.isMember(((CBehaviorAttack) candidate.getCurrentBehavior()).getTarget())) {
						attacker[0] = true;
						return true;
					}
					return false;
				});
		return attacker[0];
	}

	private static boolean isGathered(final AIController controller, final CUnit unit) {
		// Gathered means within 1200 of home, which is looser than HOME_RADIUS.
		return AIUnits.distance(unit.getX(), unit.getY(), controller.attackCaptain.getHomeX(),
				controller.attackCaptain.getHomeY()) < 1200;
	}

	private static boolean isInjured(final AIController controller, final CUnit unit) {
		// The 40% life test applies only when ignoreInjured is set.
		return controller.injured.contains(unit)
				|| (controller.ignoreInjured && unit.getLife() < unit.getMaxLife() * .4f);
	}

	/** A member that has not moved over six stuck checks in a row. */
	private static boolean isStuck(final AIController controller, final CUnit unit) {
		final float[] state = controller.lastPositions.get(unit);
		// The threshold of 6 matches the re-order step in checkStuck.
		return (state != null) && (state[2] >= 6);
	}

	private static CUnit mainBuildingOf(final AIController controller, final int player) {
		final float[] startLocation = controller.simulation.getPlayer(player).getStartLocation();
		// Without a start location, the search is measured from the captain's centre.
		if (startLocation == null) {
			return nearestUnitOf(controller, player, true);
		}
		return nearestUnitOf(controller, player, true, startLocation[0], startLocation[1]);
	}

	/** The nearest visible live creep to the captain's centre, within the creep radius. */
	private static CUnit nearestCreepToCentre(final AIController controller) {
		final float x = controller.attackCaptain.getCenterX();
		final float y = controller.attackCaptain.getCenterY();
		final CUnit[] nearest = new CUnit[1];
		final float[] nearestDistance = new float[] { Float.MAX_VALUE };
		controller.simulation.getWorldCollision().enumUnitsInRange(x, y,
				CREEP_ENGAGE_RADIUS, (candidate) -> {
					if (controller.isEnemy(candidate)
							&& controller.simulation.isNeutralAggressive(candidate.getPlayerIndex())
							&& !candidate.isDead()
							&& candidate.isVisible(controller.simulation, controller.playerIndex)) {
						final float candidateDistance = AIUnits.distance(x, y, candidate.getX(),
								candidate.getY());
						if (candidateDistance < nearestDistance[0]) {
							nearestDistance[0] = candidateDistance;
							nearest[0] = candidate;
						}
					}
					// Returning false lets every candidate be compared.
					return false;
				});
		return nearest[0];
	}

	private static CUnit nearestUnitOf(final AIController controller, final int player, final boolean buildingsOnly,
			final float x, final float y) {
		CUnit nearest = null;
		float nearestDistance = Float.MAX_VALUE;
		for (final CUnit unit : controller.simulation.getUnits()) {
			if ((unit.getPlayerIndex() == player) && !unit.isDead()
					&& !unit.isHidden() && (!buildingsOnly || unit.isBuilding())) {
				float distance = AIUnits.distance(x, y, unit.getX(), unit.getY());
				if (buildingsOnly && unit.getClassifications().contains(CUnitClassification.TOWNHALL)) {
					// Example: a hall 2500 away scores 500 and beats another building 600 away.
					// The bonus applies only to building searches.
					distance -= 2000; // Main bases are a priority
				}
				if (distance < nearestDistance) {
					nearest = unit;
					nearestDistance = distance;
				}
			}
		}
		return nearest;
	}

	private static List<CUnit> orderGroup(final AIController controller, final List<CUnit> units, final int order,
			final float x, final float y) {
		final List<CUnit> ordered = new ArrayList<>();
		// The list is copied, so callers may pass the live member list. Only units that accepted
		// the order are returned.
		CGroupMove.order(controller.simulation, new ArrayList<>(units), order, x, y,
				(unit, targetX, targetY) -> {
					if (unit.order(controller.simulation, order, new AbilityPointTarget(targetX, targetY))) {
						ordered.add(unit);
						return true;
					}
					return false;
				});
		return ordered;
	}

	public static void pruneMembers(final AIController controller) {
		final Iterator<CUnit> members = controller.attackCaptain.memberIterator();
		while (members.hasNext()) {
			final CUnit unit = members.next();
			if (!controller.isOurs(unit) || (unit.isHidden() && !AIZeppelins.isAboard(controller, unit))) {
				// Hidden units stay only while aboard a zeppelin
				members.remove();
			}
		}
		// Injured units leave the list once lost or healed
		controller.injured.removeIf(unit -> !controller.isOurs(unit) || (unit.getLife() >= (unit.getMaxLife() * .85f)));
	}

	/** Whether a visible enemy other than a creep is within the radius. */
	private static boolean regularEnemyNear(final AIController controller, final float x, final float y,
			final float radius) {
		final boolean[] enemy = new boolean[1];
		controller.simulation.getWorldCollision().enumUnitsInRange(x, y, radius, (candidate) -> {
			if (controller.isEnemy(candidate) && !controller.simulation.isNeutralAggressive(candidate.getPlayerIndex())
					&& candidate.isVisible(controller.simulation, controller.playerIndex)) {
				enemy[0] = true;
				return true;
			}
			return false;
		});
		return enemy[0];
	}

	public static void removeInjuries(final AIController controller) {
		final Iterator<CUnit> members = controller.attackCaptain.memberIterator();
		while (members.hasNext()) {
			final CUnit unit = members.next();
			// Members below half life leave the captain and are marked injured.
			if (unit.getLife() < (unit.getMaxLife() * .5f)) {
				members.remove();
				controller.injured.add(unit);
			}
		}
	}

	public static void removeSiege(final AIController controller) {
		final Iterator<CUnit> members = controller.attackCaptain.memberIterator();
		while (members.hasNext()) {
			final CUnit unit = members.next();
			for (final War3ID siege : SIEGE_UNITS) {
				if (siege.equals(unit.getTypeId())) {
					// Siege units are removed from the captain but get no new order.
					members.remove();
					break;
				}
			}
		}
	}

	/** Places the captains' homes around the main town's hall and mine. */
	public static void resetCaptainLocations(final AIController controller) {
		AITown town = AITowns.getTown(controller, 0);
		// With no hall, home falls back to the player's start location.
		final float[] startLocation = controller.player.getStartLocation();
		final CWidget halls;
		final CWidget mines;
		if (town == null) {
			halls = null;
			mines = null;
		}
		else {
			halls = town.getHall();
			mines = town.getMine();
		}
		final float homeX;
		final float homeY;
		if (halls == null) {
			homeX = startLocation[0];
			homeY = startLocation[1];
		}
		else {
			homeX = halls.getX();
			homeY = halls.getY();
		}
		if (mines == null) {
			controller.attackCaptain.setHome(homeX, homeY);
			controller.defenseCaptain.setHome(homeX, homeY);
		}
		else {
			// Defense home halfway between the base and the mine
			final float defendX = (mines.getX() - homeX) / 2;
			final float defendY = (mines.getY() - homeY) / 2;
			controller.defenseCaptain.setHome(homeX + defendX, homeY + defendY);

			final float mineDistance = AIUnits.distance(homeX, homeY, mines.getX(), mines.getY());
			// A mine on the hall or farther than 1075 mirrors the defense home across the hall: a
			// mine at (1400,0) puts the attack home at (-700,0).
			if ((mineDistance < 1) || (mineDistance > ATTACK_HOME_MINE_DISTANCE)) {
				controller.attackCaptain.setHome(homeX - defendX, homeY - defendY);
			} else {
				// On the line from the mine through the base, the fixed distance from the mine
				final float drive = ATTACK_HOME_MINE_DISTANCE / mineDistance;
				controller.attackCaptain.setHome(mines.getX() + ((homeX - mines.getX()) * drive), mines.getY()
						+ ((homeY - mines.getY()) * drive));
			}
		}
	}

	/** Drops the goal and moves the captain home. */
	private static void retreat(final AIController controller) {
		final AICaptain captain = controller.attackCaptain;
		captain.clearGoal();
		captain.setRetreating(true);
		// retreatTick lets updateCaptains keep the retreat going for at least 100 ticks.
		controller.retreatTick = controller.ticks;
		orderGroup(controller, captain.getMembers(), 851986, captain.getHomeX(), captain.getHomeY());
	}

	public static boolean suicidePlayer(final AIController controller, final CPlayer suicideTarget,
			final boolean requiredAttackers, final boolean suicideBuildings) {
		if ((suicideTarget == null) || (requiredAttackers && !isCaptainFull(controller))) {
			return false;
		}
		final CUnit unit = nearestUnitOf(controller, suicideTarget.getId(), suicideBuildings);
		if (unit == null) {
			return false;
		}
		// The delay is set before attackMoveKill, so the drive inside it returns at once.
		controller.departTick = controller.ticks + SUICIDE_DEPART_TICKS;
		attackMoveKill(controller, unit);
		// Kept so that updateCaptains can pick this player's next unit when the goal unit is lost.
		controller.suicideTarget = suicideTarget;
		controller.suicideBuildings = suicideBuildings;
		return true;
	}

	/**
	 * Sends up to the given number of army units of a type, outside the captain, to
	 * attack a player's main building, or the enemy base.
	 */
	public static void suicideUnit(final AIController controller, final int attacks, final int unitId,
			final int playerIndex) {
		final War3ID unitTypeId = new War3ID(unitId);
		int send = 0;
		for (final CUnit unit : AIUnits.inClaimOrder(controller)) {
			if (send >= attacks) {
				// A zero or negative attacks value sends nobody.
				return;
			}
			if (controller.isArmyUnit(unit) && unit.getTypeId().equals(unitTypeId)
					&& !controller.attackCaptain.isMember(unit)) {
				final CWidget goal;
				// A negative playerIndex targets the enemy base instead of a player's main
				// building. The goal is looked up again for each unit.
				if (playerIndex >= 0) {
					goal = mainBuildingOf(controller, playerIndex);
				}
				else {
					goal = AIMapKnowledge.getEnemyBase(controller);
				}
				if (goal != null) {
					// Release the unit and attack the goal's position
					unit.fireOrderEvents(controller.simulation,
							new COrderNoTarget(unit.getPlayerIndex(), 0, 851982, false));
					unit.removeGuardPosition();
					unit.order(controller.simulation, 851983,
							new AbilityPointTarget(goal.getX(), goal.getY()));
					// A unit counts as sent whether or not it accepted the order.
					send++;
				}
			}
		}
	}

	/**
	 * Members attacking a non-hero they can't reach yet switch to the nearest
	 * visible enemy hero within acquisition range.
	 */
	private static void targetHeroes(final AIController controller) {
		for (final CUnit unit : controller.attackCaptain.getMembers()) {
			if (AIZeppelins.isAboard(controller, unit) || unit.getUnitType().getAttacks().isEmpty()) {
				continue; // aboard, or unable to attack
			}
			final CBehavior behavior = unit.getCurrentBehavior();
			final CUnit target = (behavior instanceof CBehaviorAttack)
					? ((CBehaviorAttack) behavior).getTarget().visit(AbilityTargetVisitor.UNIT)
					: null;
			// Only members attacking a non-hero that is out of range switch targets.
			if ((target != null) && (target.getHeroData() == null)
					&& !((CBehaviorAttack) behavior).isWithinRange(controller.simulation)) {
				final CUnit[] nearest = new CUnit[1];
				final float[] bestDistance = new float[] { Float.MAX_VALUE };
				controller.simulation.getWorldCollision().enumUnitsInRange(unit.getX(), unit.getY(),
						unit.getAcquisitionRange(), (candidate) -> {
					if ((candidate.getHeroData() != null) && controller.isEnemy(candidate)
							&& candidate.isVisible(controller.simulation, controller.playerIndex)) {
						final float candidateDistance = AIUnits.distance(unit.getX(), unit.getY(),
								candidate.getX(), candidate.getY());
						if (candidateDistance < bestDistance[0]) {
							bestDistance[0] = candidateDistance;
							nearest[0] = candidate;
						}
					}
					// Returning false lets every hero in range be compared.
					return false;
				});
				if ((nearest[0] != null) && unit.order(controller.simulation, 851983, nearest[0])) {
					controller.attackCaptain.markOrdered(unit);
				}
			}
		}
	}

	public static void updateCaptains(final AIController controller) {
		// Pruning first keeps the counts below limited to current members.
		pruneMembers(controller);
		controller.attackCaptain.forgetRemovedPreviousMembers();
		controller.attackCaptain.forgetOrders();
		final AICaptain captain = controller.attackCaptain;
		// A lost goal unit is replaced by the suicide target's next unit, or dropped
		if ((captain.getGoalUnit() != null) && (captain.getGoalUnit().isDead() || captain.getGoalUnit().isHidden())) {
			final CUnit unit = (controller.suicideTarget == null) ? null
					: nearestUnitOf(controller, controller.suicideTarget.getId(),
							controller.suicideBuildings);
			// In a campaign, readiness under 50 drops the goal instead of moving to the next unit.
			if ((unit == null) || controller.unreachable.contains(unit)
					|| isAcrossWater(controller, unit.getX(), unit.getY())
					|| (controller.isCampaign()
							&& (getCaptainReadinessHP(controller) < CAMPAIGN_NEXT_TARGET_READINESS))) {
				captain.clearGoal();
			} else {
				captain.setGoal(unit, unit.getX(), unit.getY());
			}
		}
		final AbilityPointTarget homeTarget = new AbilityPointTarget(captain.getHomeX(), captain.getHomeY());
		// Badly hurt members leave the captain and go home
		for (final Iterator<CUnit> iterator = captain.memberIterator(); iterator.hasNext();) {
			final CUnit unit = iterator.next();
			final boolean hero = unit.getHeroData() != null;
			final float lifePercent = unit.getLife() / unit.getMaxLife();
			// Heroes leave below 25% life and other units below 15%, each only when its flee flag
			// is set.
			if ((hero && controller.heroesFlee && (lifePercent < .25f))
					|| (!hero && controller.unitsFlee && (lifePercent < .15f))) {
				iterator.remove();
				controller.injured.add(unit);
				unit.order(controller.simulation, 851986, homeTarget);
			}
		}
		// Retreating with the entire group when the readiness (health) is very poor
		if (controller.groupsFlee && captain.hasGoal() && !captain.getMembers().isEmpty()
				&& (getCaptainReadinessHP(controller) < 30) && isCaptainInCombat(controller, true)) {
			retreat(controller);
		}
		// Back home, the retreat is over
		if (captain.isRetreating() && isCaptainHome(controller) && ((controller.ticks - controller.retreatTick) > 100)) {
			captain.setRetreating(false);
		}
		// A point goal reached without a fight: go home
		if (captain.hasGoal() && (captain.getGoalUnit() == null) && !captain.getMembers().isEmpty()
				&& (AIUnits.distance(captain.getCenterX(), captain.getCenterY(), captain.getGoalX(),
						captain.getGoalY()) < GOAL_REACHED_RADIUS)
				&& !isCaptainInCombat(controller, true)) {
			goHome(controller, 851986);
		}
		// A fight that has ended means a retreat, except for a campaign suicide attack
		if ((!controller.isCampaign() || (controller.suicideTarget == null)) && captain.hasGoal()
				&& !captain.getMembers().isEmpty()
				&& (controller.fightGeneration == captain.getGeneration()) && !isEngaged(controller)) {
			retreat(controller);
		}
		final boolean stillDeparting = captain.hasGoal() && (controller.ticks < controller.departTick);
		if (captain.hasGoal() && !stillDeparting) {
			// checkStuck may retreat and clear the goal, which is why hasGoal is checked again
			// before driving.
			checkStuck(controller);
		}
		if (captain.hasGoal() && !stillDeparting) {
			driveAttackCaptain(controller);
		}
		else if ((captain.isRetreating() || isCaptainInCombat(controller, true))) {
			// In a campaign, members moving home while fighting attack toward home instead
			if (controller.isCampaign() && !captain.isRetreating()) {
				// Only in a campaign, and only while not retreating.
				for (final CUnit unit : captain.getMembers()) {
					if (AIZeppelins.isAboard(controller, unit) || unit.getUnitType().getAttacks().isEmpty()) {
						continue; // aboard, or unable to attack
					}
					if (controller.gatherOrdered.contains(unit) && AIUnits.isAIMoving(unit)) {
						if (unit.order(controller.simulation, 851983, homeTarget)) {
							controller.gatherOrdered.remove(unit);
						}
					}
				}
			}
		}
		else {
			// Gather at home
			controller.gatherOrdered.removeIf(unit -> !captain.isMember(unit));
			final List<CUnit> gatherNow = new ArrayList<>();
			for (final CUnit unit : captain.getMembers()) {
				// Gather members that are not attacking and have no home order yet, or are idle
				// and still GATHER_RADIUS or more from home.
				if (!(unit.getCurrentBehavior() instanceof CBehaviorAttack)
						&& (!controller.gatherOrdered.contains(unit)
								|| (AIUnits.isIdle(unit) && (AIUnits
										.distance(unit.getX(), unit.getY(), homeTarget.x, homeTarget.y) >= GATHER_RADIUS)))) {
					// Not arrived to home yet
					gatherNow.add(unit);
				}
			}
			controller.gatherOrdered.addAll(orderGroup(controller, gatherNow, 851988, homeTarget.x,
					homeTarget.y));
		}
		if (captain.hasGoal() && !stillDeparting) {
			// Cleared while out on a goal, so every member is ordered home again when gathering
			// resumes.
			controller.gatherOrdered.clear();
			if (controller.targetHeroes) {
				targetHeroes(controller);
			}
			else {
				focusFire(controller);
			}
		}
		// Idle injured units away from home go home
		for (final CUnit unit : controller.injured) {
			// Injured units idle farther than HOME_RADIUS from home are sent back with order
			// 851986.
			if (AIUnits.isIdle(unit) && (AIUnits.distance(unit.getX(), unit.getY(), homeTarget.x,
					homeTarget.y) > HOME_RADIUS)) {
				unit.order(controller.simulation, 851986, homeTarget);
			}
		}
		// Defense is updated last, after the attack captain has settled.
		AIDefense.updateDefense(controller);
	}

	/**
	 * With a stage point set and a unit goal, the captain first gathers at the
	 * stage point and waits there, then clears its orders and goes on. Returns true
	 * as long as the stage point is the target.
	 */
	private static boolean updateStagePhase(final AIController controller) {
		final AICaptain captain = controller.attackCaptain;
		// Staging is skipped with no stage point, with no goal unit, or once this generation has
		// passed the stage point.
		if (!controller.stagePointSet || (captain.getGoalUnit() == null)
				|| (controller.stagePassedGeneration == captain.getGeneration())) {
			return false;
		}
		if (controller.stageArrivedGeneration == captain.getGeneration()) {
			if ((controller.ticks - controller.stageArrivedTick) >= STAGE_WAIT_TICKS) {
				// Charge!
				controller.stagePassedGeneration = captain.getGeneration();
				// Orders are cleared so that every member takes a fresh order toward the goal.
				captain.clearOrders();
				return false;
			}
			return true;
		}
		// Arrived once any member is near the stage point
		for (final CWidget unit : captain.getMembers()) {
			// A single member reaching the stage point starts the wait for the whole captain.
			if (AIUnits.distance(unit.getX(), unit.getY(), controller.stageX, controller.stageY) < STAGE_REACHED_RADIUS) {
				controller.stageArrivedGeneration = captain.getGeneration();
				controller.stageArrivedTick = controller.ticks;
				break;
			}
		}
		return true;
	}

	private static CUnit nearestUnitOf(final AIController controller, final int player, final boolean buildingsOnly) {
		return nearestUnitOf(controller, player, buildingsOnly, controller.attackCaptain.getCenterX(),
				controller.attackCaptain.getCenterY());
	}
}
