/*
 * Chooses targets for units that act on their own. Each search grows a box around the unit,
 * enumerates the world collision units inside it into one of two reusable finder objects, and then
 * either orders an attack or autocast on the best candidate or only reports whether one exists.
 * Attack candidates are ranked by acquireRank, then by distance, then by takenFirstOnTie's grid
 * cells and creation order; autocast candidates are ranked as the ability's autocast type
 * dictates. Per-unit ticks in unit.acquisition throttle idle attack scans, autocast rescans and
 * creep spell thinks. Both finders are static and shared, so every search resets one right before
 * enumerating and reads its result before the next search.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.autocast.AutocastType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.autocast.CAutocastAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.creeps.CCreepCastAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.AbilityBuilderAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.BehaviorTargetUnitVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

import java.util.EnumSet;

/**
 * Unit target acquisition and auto-cast.
 */
final class CUnitAcquisition {
	/**
	 * Grid cell size and offset used to break distance ties.
	 */
	static final float TIE_CELL_SIZE = 256;
	static final float TIE_CELL_OFFSET = 32;
	/**
	 * Used both to widen the autocast search box and as the canReach radius that each autocast
	 * candidate must pass.
	 */
	static final float AUTOCAST_SEARCH_RANGE = 600;
	/**
	 * Gap between idle attack scans; also the modulus that spreads each unit's first scan across
	 * this gap.
	 */
	static final int IDLE_ACQUIRE_SCAN_TICKS = CTimer.wholeSteps(0.5);
	/**
	 * Minimum gap between two allowed creep cast thinks while the unit is fighting.
	 */
	static final int CREEP_CAST_INTERVAL_TICKS = CTimer.wholeSteps(1.0);
	// with nothing castable the autocast rescans at most this often
	static final int AUTOCAST_IDLE_RESCAN_TICKS = CTimer.wholeSteps(3.0);
	static final int AUTOCAST_COMBAT_SCAN_TICKS = CTimer.wholeSteps(0.5);
	/**
	 * Both finders are single shared instances: a search resets one, enumerates into it and reads
	 * its result, so a search started inside another's enumeration would overwrite that search's
	 * state.
	 */
	static transient AutoAttackTargetFinderEnum autoAttackTargetFinderEnum = new AutoAttackTargetFinderEnum();
	static transient AutocastTargetFinderEnum autocastTargetFinderEnum = new AutocastTargetFinderEnum();

	private CUnitAcquisition() {
	}

	/**
	 * Looks within acquisition range for a target matching the unit's
	 * priorityAttackTargets and attacks the nearest one.
	 */
	public static boolean acquirePriorityAttackTarget(final CUnit unit, final CSimulation game,
			final boolean disableMove) {
		// The search runs only when priority targets are set and the unit has at least one current
		// attack; otherwise false is returned and the shared finder is not touched.
		if ((unit.priorityAttackTargets != null) && !unit.getCurrentAttacks().isEmpty()) {
			// Currently i assume this will only allow getting a target if the attack is enabled. Can we be sure about
			// this?
			final Rectangle collisionRectangle = unit.placement.collisionRectangle;
			// Starts from the unit's collision box, or a zero-size box at its position, and grows
			// each side by the acquisition range: a 32 by 32 box at (100,100) with range 500
			// becomes the box at (-400,-400) sized 1032 by 1032. The rectangle is the shared
			// CWidget scratch, valid only until another caller reuses it.
			final Rectangle tempRect = CWidget.tempRect;
			if (collisionRectangle != null) {
				tempRect.set(collisionRectangle);
			}
			else {
				tempRect.set(unit.getX(), unit.getY(), 0, 0);
			}
			final float acquisitionRange = unit.acquisitionRange;
			tempRect.x -= acquisitionRange;
			tempRect.y -= acquisitionRange;
			tempRect.width += acquisitionRange * 2;
			tempRect.height += acquisitionRange * 2;
			// attackRangeOnly is false here, so every candidate is measured against the
			// acquisition range and the creep range test applies.
			game.getWorldCollision().enumUnitsInRectReadOnly(tempRect,
					autoAttackTargetFinderEnum.reset(game, unit, disableMove, unit.priorityAttackTargets, false),
					CUnitAggro.passiveOwners(game, game.getPlayer(unit.playerIndex)));
			return autoAttackTargetFinderEnum.attackNearest();
		}
		return false;
	}

	/**
	 * A target qualifies through any one listed category: AIR needs the FLYING type, GROUND a
	 * non-building with the GROUND type, STRUCTURE any building. An empty set matches nothing, so
	 * a priority search over it finds no target.
	 */
	public static boolean isPriorityAttackTarget(final CUnit target, final EnumSet<CTargetType> priorityTargets) {
		return (priorityTargets.contains(CTargetType.AIR) && target.isUnitType(CUnitTypeJass.FLYING))
				|| (priorityTargets.contains(CTargetType.GROUND) && !target.isBuilding()
						&& target.isUnitType(CUnitTypeJass.GROUND))
				|| (priorityTargets.contains(CTargetType.STRUCTURE) && target.isBuilding());
	}

	/**
	 * A neutral aggressive, unpaused target is too far when the unit is outside
	 * the target's own acquisition range.
	 */
	public static boolean isTooFarForCreep(final CSimulation game, final CUnit unit, final CUnit target) {
		// Only units of the neutral aggressive player that are not paused count; for them the
		// distance is tested against the target's acquisition range, not the searcher's, so such a
		// unit is engaged only from within the range at which it would notice the searcher. Any
		// other target gives false.
		return game.isNeutralAggressive(target.getPlayerIndex()) && !target.isPaused()
				&& (unit.distance(target) > target.acquisitionRange);
	}

	private static boolean isAttackingAllyOf(final CSimulation game, final CUnit enemy, final CUnit ally) {
		// An enemy moving under a ranged behavior is judged by that wrapped behavior, so one
		// walking into range to attack still counts as attacking.
		CBehavior enemyBehavior = enemy.getCurrentBehavior();
		if (enemyBehavior instanceof CBehaviorMove) {
			enemyBehavior = ((CBehaviorMove) enemyBehavior).getRangedBehavior();
		}
		if (!(enemyBehavior instanceof CBehaviorAttack)) {
			return false;
		}
		// The attacked unit counts if it is the ally itself or is owned by a player the ally's
		// owner holds a PASSIVE alliance with, and the ally can reach it within the ally's own
		// acquisition range; a null target gives false.
		final CUnit attacked = enemyBehavior.visit(BehaviorTargetUnitVisitor.INSTANCE);
		return (attacked != null) && ((attacked == ally) || game.getPlayer(ally.getPlayerIndex())
				.hasAlliance(attacked.getPlayerIndex(), CAllianceType.PASSIVE))
				&& ally.canReach(attacked, ally.acquisitionRange);
	}

	/**
	 * Target rank, higher is preferred: units attacking the unit or its allies,
	 * then armed units, then unarmed/paused units and workers, then buildings that
	 * can attack the unit, then other buildings.
	 */
	public static int acquireRank(final CSimulation game, final CUnit unit, final CUnit target) {
		// Buildings rank 1 when they can strike the unit where it stands and 0 otherwise, so they
		// always lose to any non-building, which ranks at least 2.
		if (target.isBuilding()) {
			return target.canAttackFromHere(game, unit) ? 1 : 0;
		}
		else if (target.isPaused() || target.getCurrentAttacks().isEmpty() || target.isDisableAttacks()
				|| target.getClassifications().contains(CUnitClassification.PEON)) {
			// Paused, unarmed, attack-disabled or worker units rank 2; any other unit ranks 3,
			// raised to 4 when it is attacking this unit or one of its passive allies, though a
			// neutral aggressive searcher never gives rank 4.
			return 2;
		}
		// units that are not neutral aggressive prefer enemies attacking them or their allies
		return (!game.isNeutralAggressive(unit.getPlayerIndex()) && isAttackingAllyOf(game, target, unit)) ? 4 : 3;
	}

	private static boolean autoAcquireAttackTargets(final CUnit unit, final CSimulation game,
			final boolean disableMove, final boolean attackRangeOnly) {
		// Both checks come before the shared rectangle is built, so a worker or unarmed unit
		// leaves it untouched.
		if (unit.getCurrentAttacks().isEmpty() || unit.classifications.contains(CUnitClassification.PEON)) {
			return false; // workers don't auto-acquire
		}
		final Rectangle tempRect = attackSearchRect(unit, attackRangeOnly);
		// Priority targets get a full search of their own first; only when it orders nothing does
		// a second search over all targets run, reusing the same rectangle. The finder is reset
		// before each pass, so the second pass does not inherit the first pass's candidate.
		if (unit.priorityAttackTargets != null) {
			// if it has priority targets then check if it can do a priority attack before its
			// regular ones.
			game.getWorldCollision().enumUnitsInRectReadOnly(tempRect,
					autoAttackTargetFinderEnum.reset(game, unit, disableMove, unit.priorityAttackTargets, attackRangeOnly),
					CUnitAggro.passiveOwners(game, game.getPlayer(unit.playerIndex)));
			if (autoAttackTargetFinderEnum.attackNearest()) {
				return true;
			}
		}
		game.getWorldCollision().enumUnitsInRectReadOnly(tempRect,
				autoAttackTargetFinderEnum.reset(game, unit, disableMove, null, attackRangeOnly),
				CUnitAggro.passiveOwners(game, game.getPlayer(unit.playerIndex)));
		return autoAttackTargetFinderEnum.attackNearest();
	}

	/**
	 * The box in which the unit looks for an enemy to attack: about its collision, as far as its
	 * acquisition range, or with only its weapons counting, its longest weapon's reach if longer.
	 * It is the shared scratch rectangle.
	 */
	private static Rectangle attackSearchRect(final CUnit unit, final boolean attackRangeOnly) {
		final Rectangle collisionRectangle = unit.placement.collisionRectangle;
		final Rectangle tempRect = CWidget.tempRect;
		if (collisionRectangle != null) {
			tempRect.set(collisionRectangle);
		}
		else {
			tempRect.set(unit.getX(), unit.getY(), 0, 0);
		}
		// With attackRangeOnly the margin is the largest of the acquisition range and every
		// current attack's range: acquisition range 500 with attacks of 128 and 700 gives a margin
		// of 700, while without the flag it stays 500.
		float acquisitionRange = unit.acquisitionRange;
		if (attackRangeOnly) {
			for (final CUnitAttack attack : unit.getCurrentAttacks()) {
				final float range = attack.getRange();
				acquisitionRange = Math.max(acquisitionRange, range);
			}
		}
		tempRect.x -= acquisitionRange;
		tempRect.y -= acquisitionRange;
		tempRect.width += acquisitionRange * 2;
		tempRect.height += acquisitionRange * 2;
		return tempRect;
	}

	/**
	 * Whether the unit's search for an enemy to attack would find one now, within its acquisition
	 * range (or, when it may not move, its weapons' reach), without attacking it.
	 */
	public static boolean hasAttackTarget(final CUnit unit, final CSimulation game, final boolean disableMove) {
		// Hidden units report false here, as autoAcquireTargets also skips them. disableMove
		// doubles as attackRangeOnly, so a unit that may not move counts only targets its weapons
		// reach, and the creep range test is not applied.
		if (unit.hidden || unit.getCurrentAttacks().isEmpty() || unit.classifications.contains(CUnitClassification.PEON)) {
			return false;
		}
		final Rectangle tempRect = attackSearchRect(unit, disableMove);
		final int passiveOwners = CUnitAggro.passiveOwners(game, game.getPlayer(unit.playerIndex));
		if (unit.priorityAttackTargets != null) {
			// nearestTarget is read directly instead of calling attackNearest, so no order is
			// issued and no events fire, though the shared finder still holds the candidate
			// afterwards.
			game.getWorldCollision().enumUnitsInRectReadOnly(tempRect, autoAttackTargetFinderEnum.reset(game, unit,
					disableMove, unit.priorityAttackTargets, disableMove), passiveOwners);
			if (autoAttackTargetFinderEnum.nearestTarget != null) {
				return true;
			}
		}
		game.getWorldCollision().enumUnitsInRectReadOnly(tempRect,
				autoAttackTargetFinderEnum.reset(game, unit, disableMove, null, disableMove), passiveOwners);
		return autoAttackTargetFinderEnum.nearestTarget != null;
	}

	public static boolean autoAcquireAutocastTargets(final CUnit unit, final CSimulation game,
			final boolean disableMove) {
		final CAutocastAbility autocastAbility = unit.autocastAbility;

		if (autocastAbility == null || autocastAbility.isDisabled()) {
			return false;
		}

		// NOAUTOCASTBEHAVIOR and NONE never cast here; NOTARGET casts without a target, and every
		// other type searches for a unit.
		if (unit.autocastAbility.getAutocastType() == AutocastType.NOAUTOCASTBEHAVIOR) {
			return false;
		}

		if (unit.autocastAbility.getAutocastType() == AutocastType.NOTARGET) {
			// A no-target ability is checked once against the caster and, when the check passes,
			// ordered with a null target; the order call's own result is returned.
			final BooleanAbilityTargetCheckReceiver<Void> booleanAbilityTargetCheckReceiver = new BooleanAbilityTargetCheckReceiver<>();
			autocastAbility.checkCanAutoTargetNoTarget(game, unit, unit.playerIndex, autocastAbility.getBaseOrderId(),
					booleanAbilityTargetCheckReceiver);
			if (booleanAbilityTargetCheckReceiver.isTargetable()) {
				return unit.order(game, unit.autocastAbility.getBaseOrderId(), null, true);
			}
		}
		else {
			if (unit.autocastAbility.getAutocastType() != AutocastType.NONE) {
				// The box is grown by AUTOCAST_SEARCH_RANGE on every side, and the finder repeats
				// that range as a canReach test per unit, so the box only narrows which units are
				// visited.
				final Rectangle collisionRectangle = unit.placement.collisionRectangle;
				final Rectangle tempRect = CWidget.tempRect;
				if (collisionRectangle != null) {
					tempRect.set(collisionRectangle);
				}
				else {
					tempRect.set(unit.getX(), unit.getY(), 0, 0);
				}
				tempRect.x -= AUTOCAST_SEARCH_RANGE;
				tempRect.y -= AUTOCAST_SEARCH_RANGE;
				tempRect.width += AUTOCAST_SEARCH_RANGE * 2;
				tempRect.height += AUTOCAST_SEARCH_RANGE * 2;
				// Unlike the attack searches, no passive owners are passed; the autocast types
				// apply their own alliance tests, and several of them (NEARESTVALID, HIGESTHP,
				// LOWESTHP, FARTHESTVALID) apply none in this class.
				game.getWorldCollision().enumUnitsInRect(tempRect,
						autocastTargetFinderEnum.reset(game, unit, unit.autocastAbility, disableMove));
				// A chosen unit is ordered and true is returned whatever the order call yields.
				if (autocastTargetFinderEnum.currentUnitTarget != null) {
					unit.order(game, unit.autocastAbility.getBaseOrderId(), autocastTargetFinderEnum.currentUnitTarget,
							true);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares the grid cells of two coordinates. double keeps the result exact
	 * for every representable float.
	 */
	private static int cellOrder(float a, float b) {
		// Each coordinate is shifted down by 32 and split into 256-wide cells before comparing:
		// 300 falls in cell floor(268/256)=1 and 280 in cell floor(248/256)=0, so cellOrder(300,
		// 280) is positive although the values are close, while 100 and 200 both land in cell 0
		// and compare equal.
		return Double.compare(StrictMath.floor((a - TIE_CELL_OFFSET) / TIE_CELL_SIZE),
				StrictMath.floor((b - TIE_CELL_OFFSET) / TIE_CELL_SIZE));
	}

	/**
	 * Equal-range targets go to the unit in the lower grid row, then in the
	 * lower grid column, then to the one created later.
	 */
	public static boolean takenFirstOnTie(final CUnit a, final CUnit b) {
		// Returns true when a should be kept over b; callers pass the new candidate as a and the
		// kept one as b. Rows decide first, so a lower row wins even with a higher column, and
		// only identical cells fall back to the larger creation order. A unit compared with itself
		// gives false, so the kept choice is unchanged.
		int order = cellOrder(a.getY(), b.getY());
		if (order == 0) {
			order = cellOrder(a.getX(), b.getX());
		}
		if (order == 0) {
			return a.getCreationOrder() > b.getCreationOrder();
		}
		return order < 0;
	}

	/**
	 * Spreads the units' first idle acquisition scan over the scan interval by
	 * hashing the handle id.
	 */
	public static int firstIdleAcquireScanDelay(final CUnit creep) {
		// The handle id is multiplied by a fixed constant with int overflow, then the xor folds
		// the high half into the low half, so consecutive handle ids land on scattered offsets.
		// floorMod keeps the result within 0 to IDLE_ACQUIRE_SCAN_TICKS - 1 even when h is
		// negative, where % would give a negative delay.
		int h = creep.getHandleId() * -1640531535;
		h = h ^ (h >>> 16);
		return Math.floorMod(h, IDLE_ACQUIRE_SCAN_TICKS);
	}

	public static int autocastCooldownTicks(final CUnit unit, final CSimulation game) {
		// Builder abilities report their own remaining cooldown, spell-based abilities are looked
		// up on the unit by their cooldown key, and any other autocast ability, or none, reports
		// 0, which autoAcquireTargets treats as no cooldown to wait for.
		final CAutocastAbility autocast = unit.autocastAbility;
		if (autocast instanceof AbilityBuilderAbility) {
			return ((AbilityBuilderAbility) autocast).getCooldownRemainingTicks(game, unit);
		}
		if (autocast instanceof CAbilitySpellBase) {
			return unit.getCooldownRemainingTicks(game, ((CAbilitySpellBase) autocast).getCooldownKey());
		}
		return 0;
	}

	public static boolean canAttackFromHere(final CUnit unit, final CSimulation game, final CUnit enemyUnit) {
		// Paused units, units with attacks disabled and units without an attack behavior never
		// can. Otherwise true as soon as one current attack both reaches the enemy at its own
		// range and may target it; minimum range, ethereal and magic immunity are not checked
		// here, unlike in the attack finder.
		if (unit.paused || unit.isDisableAttacks() || (unit.attackBehavior == null)) {
			return false;
		}
		for (final CUnitAttack attack : unit.getCurrentAttacks()) {
			if (unit.canReach(enemyUnit, attack.getRange())
					&& enemyUnit.canBeTargetedBy(game, unit, attack.getTargetsAllowed())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When a unit that casts spells by itself is ordered to attack a non-allied
	 * target, its next idle scan is brought forward if it has a creep spell.
	 */
	public static void onAttackOrdered(final CUnit unit, final CSimulation game, final CUnit target) {
		// Self-targets, players that do not cast by themselves, dead units and passive-allied
		// targets leave the scan schedule as it is.
		if ((target == unit) || !game.castsSpellsByItself(unit.playerIndex) || unit.isDead()
				|| game.getPlayer(unit.playerIndex).hasAlliance(target.playerIndex, CAllianceType.PASSIVE)) {
			return;
		}
		for (final CAbility ability : unit.abilities) {
			if (!ability.isDisabled() && CCreepCastAbility.isCreepSpell(ability)) {
				// Math.min only moves the scan earlier, never later, so an already due scan keeps
				// its tick; one matching ability is enough, so the loop stops there.
				unit.acquisition.nextIdleAcquireScanTick = Math.min(unit.acquisition.nextIdleAcquireScanTick,
						game.getGameTurnTick());
				return;
			}
		}
	}

	public static void tryCreepCast(final CUnit unit, final CSimulation game) {
		final int tick = game.getGameTurnTick();
		final CUnitAcquisitionState a = unit.acquisition;
		// Integer.MIN_VALUE marks an unset opening tick, so the delay counts from the first call.
		// Example: a first call at tick 100 with an opening delay of 20 sets tick 120; calls from
		// 100 to 119 pass false, the first call at 120 or later passes true and sets
		// creepCastOpened, and every later call passes false.
		if (a.creepCastOpeningTick == Integer.MIN_VALUE) {
			a.creepCastOpeningTick = tick + CCreepCastAbility.OPENING_CAST_DELAY_TICKS;
		}
		// the opening cast is allowed once, after the opening delay has passed
		final boolean initialCast = !a.creepCastOpened && (tick >= a.creepCastOpeningTick);
		a.creepCastOpened |= initialCast;
		tryCreepCast(unit, game, initialCast);
	}

	private static void tryCreepCast(final CUnit unit, final CSimulation game, final boolean initialCast) {
		final CUnitAcquisitionState a = unit.acquisition;
		// The after-whirl flag is one-shot: it is cleared before the attempt, so a failed attempt
		// is not retried and control falls through to the checks below.
		if (a.creepCastAfterWhirl) {
			a.creepCastAfterWhirl = false;
			if (CCreepCastAbility.tryCastAfterBladestorm(game, unit)) {
				return;
			}
		}
		// A unit that recently hit this one gets a reaction cast before any behavior-based cast is
		// considered.
		final CUnit hitSource = unit.takeHitCastSource(game.getGameTurnTick());
		if ((hitSource != null) && CCreepCastAbility.tryCastOnHitSource(game, unit, hitSource)) {
			return;
		}
		// A move wrapping a ranged behavior is unwrapped, so a unit closing in on its attack
		// target is treated as fighting.
		CBehavior behavior = unit.orders.currentBehavior;
		if (behavior instanceof CBehaviorMove) {
			behavior = ((CBehaviorMove) behavior).getRangedBehavior();
		}
		if (!(behavior instanceof CBehaviorAttack)) {
			// Leaving combat clears the fighting flag, so the next fight's first think is allowed
			// at once and its think count starts afresh.
			a.creepCastFighting = false;
			// out of combat, units on their default behavior may cast idle spells
			if (unit.orders.currentBehavior == unit.orders.defaultBehavior) {
				// The first ability whose idle cast succeeds ends the loop, so at most one idle
				// spell is cast per call.
				for (final CAbility ability : unit.abilities) {
					if (!ability.isDisabled() && CCreepCastAbility.tryIdleCreepCast(game, unit, ability)) {
						break;
					}
				}
			}
			return;
		}
		final CUnit target = behavior.visit(BehaviorTargetUnitVisitor.INSTANCE);
		// A missing or dead target ends the call without touching the fighting flag or the think
		// counter.
		if ((target == null) || target.isDead()) {
			return;
		}
		final int tick = game.getGameTurnTick();
		// Entering a fight sets the count to -1 so that the first allowed think below raises it to
		// 0; creepCastThinks thus counts the allowed thinks since the fight began, starting at 0.
		if (!a.creepCastFighting) {
			a.creepCastThinks = -1;
		}
		// while fighting, this unit gets at most one cast think per interval
		boolean allowed = !a.creepCastFighting || (tick >= a.nextCreepCastTick);
		// An allowed think marks the fight, schedules the next one CREEP_CAST_INTERVAL_TICKS later
		// and counts itself. Example: if the interval came to 30 ticks, a fight starting at tick
		// 200 thinks at 200 and not again before 230, even when called every tick.
		if (allowed) {
			a.creepCastFighting = true;
			a.nextCreepCastTick = tick + CREEP_CAST_INTERVAL_TICKS;
			a.creepCastThinks++;
		}

		// Whether the target is within attack range is computed once and shared by every ability
		// in every pass.
		final boolean inRange = ((CBehaviorAttack) behavior).isWithinRange(game);
		// heroes make two passes: abilities that cast first, then the rest
		final int passes = unit.getHeroData() != null ? 2 : 1;
		for (int pass = 0; pass < passes; pass++) {
			for (final CAbility ability : unit.abilities) {
				// For heroes, pass 0 keeps only abilities for which castsFirst is true and pass 1
				// only the others, so each ability is tried once; for other units passes is 1 and
				// the castsFirst filter is skipped.
				if (ability.isDisabled() || ((passes == 2) && (CCreepCastAbility.castsFirst(game, unit, ability) != (pass == 0)))) {
					continue;
				}
				// Creep cast abilities cast only on allowed thinks, while the rule-based cast
				// below is called every time, receiving allowed, the opening flag and the think
				// count to decide itself; the first success of either ends the method.
				if (allowed && (ability instanceof CCreepCastAbility)
						&& ((CCreepCastAbility) ability).tryCreepCast(game, unit, target, inRange)) {
					return;
				}
				if (CCreepCastAbility.tryCreepCastRule(game, unit, ability, target, allowed, initialCast, a.creepCastThinks)) {
					return;
				}
			}
			// a pending summon skips the second pass
			if ((pass == 0) && (passes == 2) && CCreepCastAbility.isSummonPending(game, unit, a.creepCastThinks)) {
				return;
			}
		}
	}

	public static boolean autoAcquireIdleTargets(final CUnit unit, final CSimulation game, final boolean disableMove) {
		final int tick = game.getGameTurnTick();
		final CUnitAcquisitionState a = unit.acquisition;
		// attack targets are only searched once per idle scan interval
		final boolean scanDue = tick >= a.nextIdleAcquireScanTick;
		// The scan tick advances only when a scan is due, so between scans idle is false and only
		// the autocast part of autoAcquireTargets can act.
		if (scanDue) {
			a.nextIdleAcquireScanTick = tick + IDLE_ACQUIRE_SCAN_TICKS;
		}
		// disableMove is also passed as attackRangeOnly, so a unit that may not move looks only as
		// far as its weapons reach.
		return autoAcquireTargets(unit, game, disableMove, scanDue, disableMove);
	}

	public static boolean autoAcquireTargets(final CUnit unit, final CSimulation game, final boolean disableMove,
			final boolean idle) {
		return autoAcquireTargets(unit, game, disableMove, idle, false);
	}

	public static boolean autoAcquireTargets(final CUnit unit, final CSimulation game, final boolean disableMove) {
		return autoAcquireTargets(unit, game, disableMove, true);
	}

	/**
	 * @param idle
	 *            whether attack targets are searched when no autocast order was
	 *            issued.
	 */
	private static boolean autoAcquireTargets(final CUnit unit, final CSimulation game, final boolean disableMove,
			final boolean idle, final boolean attackRangeOnly) {
		boolean ordered = false;
		// Hidden units neither autocast nor attack.
		if (unit.hidden) {
			return false;
		}
		final int tick = game.getGameTurnTick();
		// The autocast search runs only when the autocast toggle is on, an autocast ability exists
		// and its own rescan tick has come; this tick is kept apart from the idle attack scan
		// tick.
		if (unit.auto.autoCast && (unit.autocastAbility != null) && (tick >= unit.acquisition.nextIdleAutocastScanTick)) {
			ordered = autoAcquireAutocastTargets(unit, game, disableMove);
			if (!ordered) {
				// A failed autocast search pushes the next one back by the remaining cooldown when
				// that is shorter than AUTOCAST_IDLE_RESCAN_TICKS, otherwise by the full interval.
				// Example: a 10-tick cooldown against a longer interval schedules the next search
				// 10 ticks away; no cooldown schedules the full interval. A successful order
				// leaves the tick unchanged.
				final int cooldownTicks = autocastCooldownTicks(unit, game);
				unit.acquisition.nextIdleAutocastScanTick = tick + ((cooldownTicks > 0)
						? Math.min(cooldownTicks, AUTOCAST_IDLE_RESCAN_TICKS)
						: AUTOCAST_IDLE_RESCAN_TICKS);
			}
		}
		// The attack search is skipped when the autocast issued an order, when this is not an idle
		// scan, or when the auto-attack toggle is off; in the last two cases the autocast result
		// is returned.
		if (!ordered && idle && unit.auto.autoAttack) {
			return autoAcquireAttackTargets(unit, game, disableMove, attackRangeOnly);
		}
		return ordered;
	}

	/**
	 * Finds someone in the region and immediately issues an attack order.
	 */
	public static boolean autoAcquireAttackTargets(final CUnit unit, final CSimulation game, final boolean disableMove) {
		// attackRangeOnly is false, so the search box and each candidate use the acquisition range
		// and the creep range test applies.
		return autoAcquireAttackTargets(unit, game, disableMove, false);
	}

	/**
	 * Enumeration function that selects the autocast target.
	 */
	static final class AutocastTargetFinderEnum implements CUnitEnumFunction {
		/**
		 * One receiver is reused for every enumerated unit and reset before each check, so a
		 * result never carries over from the previous unit.
		 */
		final BooleanAbilityTargetCheckReceiver<CWidget> targetCheckReceiver = new BooleanAbilityTargetCheckReceiver<>();
		CSimulation game;
		CUnit source;
		CAutocastAbility ability;
		boolean disableMove;
		AutocastType type;
		CUnit currentUnitTarget;
		/**
		 * Holds the kept candidate's distance or life fraction, depending on the type; reset sets
		 * it to NaN, but it is only compared once currentUnitTarget is set, so the NaN is never
		 * used.
		 */
		double comparisonValue;

		public AutocastTargetFinderEnum() {

		}

		@Override
		public boolean call(final CUnit enumUnit) {
			// These filters hold for every type: units that are not auto-targetable, hidden units,
			// a NONE type and units beyond AUTOCAST_SEARCH_RANGE are skipped. Every path of this
			// method returns false.
			if (!enumUnit.isAutoTargetable() || enumUnit.isHidden() || (type == AutocastType.NONE)
					|| !source.canReach(enumUnit, AUTOCAST_SEARCH_RANGE)) {
				return false;
			}
			switch (type) {
			case ATTACKINGALLY:
			case ATTACKINGENEMY:
				// Only units running a ranged behavior whose highlight order is the attack order
				// are considered, so a unit walking or casting does not count.
				if ((enumUnit.getCurrentBehavior() == null) || !(enumUnit.getCurrentBehavior() instanceof CRangedBehavior)) {
					break;
				}
				final CRangedBehavior currentAttackBehavior = (CRangedBehavior) enumUnit.getCurrentBehavior();
				// attack order
				if (currentAttackBehavior.getHighlightOrderId() != 851983) {
					break;
				}
				final CUnit attackedUnit = currentAttackBehavior.getTarget().visit(AbilityTargetVisitor.UNIT);
				// The candidate is kept only when the unit it attacks fits the type: for
				// ATTACKINGALLY that unit's owner must be a passive ally of the caster's owner,
				// for ATTACKINGENEMY it must not be; a null attacked unit is skipped. The chosen
				// unit is the attacker, not the one attacked.
				if ((attackedUnit == null)
						|| !((type == AutocastType.ATTACKINGALLY)
								&& game.getPlayer(source.getPlayerIndex()).hasAlliance(attackedUnit.getPlayerIndex(),
										CAllianceType.PASSIVE))
						&& !((type == AutocastType.ATTACKINGENEMY)
								&& !game.getPlayer(source.getPlayerIndex()).hasAlliance(attackedUnit.getPlayerIndex(),
										CAllianceType.PASSIVE))) {
					break;
				}
				this.targetCheckReceiver.reset();
				ability.checkCanAutoTarget(game, source, source.playerIndex, ability.getBaseOrderId(), enumUnit,
						this.targetCheckReceiver);
				if (!this.targetCheckReceiver.isTargetable()) {
					break;
				}
				// select the nearest of these
				if (currentUnitTarget == null) {
					currentUnitTarget = enumUnit;
					comparisonValue = source.distance(enumUnit);
				}
				else {
					final double distance = source.distance(enumUnit);
					// Equal distances go to takenFirstOnTie with the new unit first, so ties are
					// settled by position and creation order rather than by which unit was visited
					// first.
					if ((distance < comparisonValue)
							|| ((distance == comparisonValue) && CUnitAcquisition.takenFirstOnTie(enumUnit, currentUnitTarget))) {
						currentUnitTarget = enumUnit;
						comparisonValue = distance;
					}
				}
				break;
			case ATTACKTARGETING:
				// Passive allies and dead, invulnerable or sleeping units are never picked; any
				// other unit is a candidate when a current attack can target it within the
				// caster's acquisition range and beyond the unit type's minimum attack range.
				if (game.getPlayer(source.getPlayerIndex()).hasAlliance(enumUnit.getPlayerIndex(), CAllianceType.PASSIVE) || enumUnit.isDead()
						|| enumUnit.isInvulnerable() || enumUnit.isUnitType(CUnitTypeJass.SLEEPING)) {
					break;
				}
				// The same unit may pass for several attacks; comparing it again with itself at
				// equal distance leaves the choice unchanged.
				for (final CUnitAttack attack : source.getCurrentAttacks()) {
					if (source.canReach(enumUnit, source.acquisitionRange) && enumUnit.canBeTargetedBy(game, source, attack.getTargetsAllowed())) {
						// additionally check the min range
						if (!(source.distance(enumUnit) >= source.getUnitType().getMinimumAttackRange())) {
							continue;
						}
						this.targetCheckReceiver.reset();
						ability.checkCanAutoTarget(game, source, source.playerIndex, ability.getBaseOrderId(), enumUnit,
								this.targetCheckReceiver);
						if (!this.targetCheckReceiver.isTargetable()) {
							continue;
						}
						// select the nearest of these
						if (currentUnitTarget == null) {
							currentUnitTarget = enumUnit;
							comparisonValue = source.distance(enumUnit);
						}
						else {
							final double distance = source.distance(enumUnit);
							if ((distance < comparisonValue)
									|| ((distance == comparisonValue) && CUnitAcquisition.takenFirstOnTie(enumUnit, currentUnitTarget))) {
								currentUnitTarget = enumUnit;
								comparisonValue = distance;
							}
						}
					}
				}
				break;
			case HIGESTHP:
				this.targetCheckReceiver.reset();
				ability.checkCanAutoTarget(game, source, source.playerIndex, ability.getBaseOrderId(), enumUnit,
						this.targetCheckReceiver);
				if (!this.targetCheckReceiver.isTargetable()) {
					break;
				}
				if (currentUnitTarget == null) {
					currentUnitTarget = enumUnit;
					// The highest life fraction wins: 450 of 500 (0.9) beats 300 of 600 (0.5).
					comparisonValue = enumUnit.getLife() / enumUnit.getMaximumLife();
				}
				else {
					final double hpPercent = enumUnit.getLife() / enumUnit.getMaximumLife();
					if ((hpPercent > comparisonValue)
							|| ((hpPercent == comparisonValue) && CUnitAcquisition.takenFirstOnTie(enumUnit, currentUnitTarget))) {
						currentUnitTarget = enumUnit;
						comparisonValue = hpPercent;
					}
				}
				break;
			case LOWESTHP:
				this.targetCheckReceiver.reset();
				ability.checkCanAutoTarget(game, source, source.playerIndex, ability.getBaseOrderId(), enumUnit,
						this.targetCheckReceiver);
				// Units at or above full life are skipped, so a search among only unhurt units
				// picks nothing; among the rest the lowest fraction wins, so 0.5 beats 0.9.
				if (!this.targetCheckReceiver.isTargetable() || enumUnit.getLife() >= enumUnit.getMaximumLife()) {
					break;
				}
				if (currentUnitTarget == null) {
					currentUnitTarget = enumUnit;
					comparisonValue = enumUnit.getLife() / enumUnit.getMaximumLife();
				}
				else {
					final double hpPercent = enumUnit.getLife() / enumUnit.getMaximumLife();
					if ((hpPercent < comparisonValue)
							|| ((hpPercent == comparisonValue) && CUnitAcquisition.takenFirstOnTie(enumUnit, currentUnitTarget))) {
						currentUnitTarget = enumUnit;
						comparisonValue = hpPercent;
					}
				}
				break;
			// Same acceptance as NEARESTVALID but keeps the largest distance, which the canReach
			// filter above still caps at AUTOCAST_SEARCH_RANGE.
			case FARTHESTVALID:
				this.targetCheckReceiver.reset();
				ability.checkCanAutoTarget(game, source, source.getPlayerIndex(), ability.getBaseOrderId(), enumUnit,
						this.targetCheckReceiver);
				if (!this.targetCheckReceiver.isTargetable()) {
					break;
				}
				if (currentUnitTarget == null) {
					currentUnitTarget = enumUnit;
					comparisonValue = source.distance(enumUnit);
				}
				else {
					final double distance = source.distance(enumUnit);
					if ((distance > comparisonValue)
							|| ((distance == comparisonValue) && CUnitAcquisition.takenFirstOnTie(enumUnit, currentUnitTarget))) {
						currentUnitTarget = enumUnit;
						comparisonValue = distance;
					}
				}
				break;
			// Any unit the ability's own check accepts, with no alliance filter in this class.
			case NEARESTVALID:
				this.targetCheckReceiver.reset();
				ability.checkCanAutoTarget(game, source, source.playerIndex, ability.getBaseOrderId(), enumUnit,
						this.targetCheckReceiver);
				if (!this.targetCheckReceiver.isTargetable()) {
					break;
				}
				if (currentUnitTarget == null) {
					currentUnitTarget = enumUnit;
					comparisonValue = source.distance(enumUnit);
				}
				else {
					final double distance = source.distance(enumUnit);
					if ((distance < comparisonValue)
							|| ((distance == comparisonValue) && CUnitAcquisition.takenFirstOnTie(enumUnit, currentUnitTarget))) {
						currentUnitTarget = enumUnit;
						comparisonValue = distance;
					}
				}
				break;
			case NEARESTENEMY:
				this.targetCheckReceiver.reset();
				ability.checkCanAutoTarget(game, source, source.playerIndex, ability.getBaseOrderId(), enumUnit,
						this.targetCheckReceiver);
				// As NEARESTVALID, but passive allies of the caster's owner are excluded.
				if (!this.targetCheckReceiver.isTargetable() || game.getPlayer(source.getPlayerIndex())
						.hasAlliance(enumUnit.getPlayerIndex(), CAllianceType.PASSIVE)) {
					break;
				}
				if (currentUnitTarget == null) {
					currentUnitTarget = enumUnit;
					comparisonValue = source.distance(enumUnit);
				}
				else {
					final double distance = source.distance(enumUnit);
					if ((distance < comparisonValue)
							|| ((distance == comparisonValue) && CUnitAcquisition.takenFirstOnTie(enumUnit, currentUnitTarget))) {
						currentUnitTarget = enumUnit;
						comparisonValue = distance;
					}
				}
				break;
			// Any other type selects nothing.
			default:
				break;

			}
			return false;
		}

		/**
		 * Must be called before each enumeration; it takes the type from the ability at that
		 * moment and clears the previous choice.
		 */
		public AutocastTargetFinderEnum reset(final CSimulation game, final CUnit source, final CAutocastAbility ability,
				final boolean disableMove) {
			this.game = game;
			this.source = source;
			this.ability = ability;
			this.disableMove = disableMove;
			this.type = ability.getAutocastType();
			this.currentUnitTarget = null;
			this.comparisonValue = Double.NaN;
			return this;
		}
	}

	/**
	 * Enumeration function that selects nearest target and pushes attack order.
	 */
	static final class AutoAttackTargetFinderEnum implements CUnitEnumFunction {
		CSimulation game;
		CUnit source;
		boolean disableMove;
		EnumSet<CTargetType> priorityTargets;
		CUnit nearestTarget;
		boolean attackRangeOnly;
		CUnitAttack nearestTargetAttack;
		/**
		 * reset starts the distance at Double.MAX_VALUE and the rank at Integer.MIN_VALUE, so the
		 * first unit that passes every filter always replaces the empty choice, since acquireRank
		 * never returns below 0.
		 */
		double nearestTargetDistance;
		int nearestTargetRank;
		/**
		 * Set only by attackNearest after it orders an attack; reset clears it.
		 */
		boolean foundAnyTarget;

		public AutoAttackTargetFinderEnum() {

		}

		/**
		 * The attack behavior is reset with the attack order, the kept attack and target, and a
		 * DO_NOTHING listener, wrapped by delayFirstSwing and begun; target-acquired events then
		 * fire and nearby creeps are alerted.
		 */
		public boolean attackNearest() {
			if (nearestTarget != null) {
				final CSimulation game = this.game;
				final CUnit unit = this.source;
				// 851983 is the attack order
				final CBehavior attackBehavior = unit.getAttackBehavior()
						.delayFirstSwing(
								game, unit.getAttackBehavior().reset(game, 851983, nearestTargetAttack,
										nearestTarget, this.disableMove, CBehaviorAttackListener.DO_NOTHING));
				// The idle state is read before beginBehavior replaces the current behavior, so
				// beginPostFight gets what the unit was doing before this attack.
				final boolean idle = CUnitAggro.isIdleForAttack(unit);
				unit.beginBehavior(game, attackBehavior, true);
				CUnitAggro.beginPostFight(unit, idle);
				this.foundAnyTarget = true;
				unit.fireAcquiredTargetEvents(game, nearestTarget);
				unit.alertCreeps(game, nearestTarget);
				return true;
			}
			// With no candidate it returns foundAnyTarget, which reset clears, so after a fresh
			// reset and an empty search the result is false.
			return this.foundAnyTarget;
		}

		@Override
		public boolean call(final CUnit enumUnit) {
			// With priority targets set, units outside those categories are dropped before any
			// other test.
			if (this.priorityTargets != null) {
				if (!isPriorityAttackTarget(enumUnit, this.priorityTargets)) {
					return false;
				}
			}
			// The source-side checks (hidden, no attack behavior, attack ability disabled) are
			// repeated for every enumerated unit; passive allies and dead, invulnerable or
			// sleeping units are never candidates.
			if (!enumUnit.isAutoTargetable() || enumUnit.isHidden() || this.source.isHidden()
					|| (this.source.getAttackBehavior() == null)
					|| this.source.getFirstAbilityOfType(CAbilityAttack.class).isDisabled()
					|| game.getPlayer(this.source.getPlayerIndex()).hasAlliance(enumUnit.getPlayerIndex(),
							CAllianceType.PASSIVE) || enumUnit.isDead() || enumUnit.isInvulnerable()
					|| enumUnit.isUnitType(CUnitTypeJass.SLEEPING)) {
				return false;
			}
			// Attacks are tried in order and the first one that passes every filter decides the
			// comparison: the method returns right after it, so later attacks are not tried even
			// when that comparison loses.
			for (final CUnitAttack attack : this.source.getCurrentAttacks()) {
				// Reach is the attack's own range when attackRangeOnly is set and the acquisition
				// range otherwise; the creep range test applies only in the latter case.
				if (!this.source.canReach(enumUnit,
						this.attackRangeOnly ? attack.getRange() : this.source.acquisitionRange)) {
					continue;
				}
				if (!this.attackRangeOnly && isTooFarForCreep(this.game, this.source, enumUnit)) {
					continue;
				}
				if (!enumUnit.canBeTargetedBy(this.game, this.source, attack.getTargetsAllowed())) {
					continue;
				}
				// additionally check the min range
				if (!(this.source.distance(enumUnit) >= this.source.getUnitType().getMinimumAttackRange())) {
					continue;
				}
				// an etheral is immune to physical only
				if (enumUnit.isUnitType(CUnitTypeJass.ETHEREAL) && (attack.getAttackType() != CAttackType.MAGIC)
						&& (attack.getAttackType() != CAttackType.SPELLS)) {
					continue;
				}
				// magic attacks skip magic immune targets when the gameplay
				// constants make them resist damage
				if (this.game.getGameplayConstants().isMagicImmuneResistsDamage()
						&& enumUnit.isUnitType(CUnitTypeJass.MAGIC_IMMUNE) && (attack.getAttackType() == CAttackType.MAGIC)) {
					continue;
				}
				// The ranking distance comes from distanceSquaredNoCollision to the target's
				// position, a measure separate from the canReach tests above.
				final double distance = StrictMath.sqrt(this.source.distanceSquaredNoCollision(enumUnit.getX(), enumUnit.getY()));
				final int rank = CUnitAcquisition.acquireRank(this.game, this.source, enumUnit);
				// A higher rank replaces the kept candidate whatever the distance, an equal rank
				// needs a shorter distance or a tie won by takenFirstOnTie, and a lower rank never
				// replaces it. Example: a rank 4 unit at 600 beats a kept rank 3 unit at 100.
				if (rank > this.nearestTargetRank) {
					// a strictly better rank wins outright
				}
				else if (rank == this.nearestTargetRank) {
					// equal rank: nearest wins; equal distance is settled by takenFirstOnTie
					if (!(distance < this.nearestTargetDistance)
							&& !((distance == this.nearestTargetDistance) && CUnitAcquisition.takenFirstOnTie(enumUnit, this.nearestTarget))) {
						return false;
					}
				}
				else {
					return false;
				}
				this.nearestTarget = enumUnit;
				this.nearestTargetAttack = attack;
				this.nearestTargetDistance = distance;
				this.nearestTargetRank = rank;
				return false;
			}
			return false;
		}

		/**
		 * Must precede each enumeration because this finder is a shared static; it clears the kept
		 * candidate, its attack, distance and rank, and the foundAnyTarget flag.
		 */
		public AutoAttackTargetFinderEnum reset(final CSimulation game, final CUnit source, final boolean disableMove,
				final EnumSet<CTargetType> priorityTargets, final boolean attackRangeOnly) {
			this.game = game;
			this.source = source;
			this.disableMove = disableMove;
			this.priorityTargets = priorityTargets;
			this.attackRangeOnly = attackRangeOnly;
			this.foundAnyTarget = false;
			this.nearestTarget = null;
			this.nearestTargetAttack = null;
			this.nearestTargetDistance = Double.MAX_VALUE;
			this.nearestTargetRank = Integer.MIN_VALUE;
			return this;
		}
	}
}
