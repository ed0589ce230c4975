package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.creeps.CCreepCastAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.units.CAbilityPossession;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CUnitRace;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuffType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Automatic reactions of a unit: answering attacks and spells, calling for
 * help, creep camp alerts, fleeing, and guarding/returning to its post.
 */
final class CUnitAggro {
	/**
	 * Holds only static helpers; the per-unit state lives in each unit's aggro field.
	 */
	private CUnitAggro() {
	}

	static final float FLEE_DISTANCE = 300;
	static final float CRITTER_FLEE_DISTANCE = 500;
	static final float HIT_CAST_CHANCE = 0.1f;

	/**
	 * Fires acquired-target events for the attacker when an idle unit is hit
	 * and could attack back.
	 */
	public static void acquireAttackerOnHit(CUnit self, CSimulation game, CUnit attacker, float damage) {
		// Written as !(damage > 0) so a NaN damage is dropped along with zero and negative damage.
		if ((attacker == null) || (attacker == self) || !(damage > 0)) {
			return;
		}
		// A reply to a direct hit that is already queued takes precedence, so no acquire event
		// fires for this hit.
		final boolean busy = ((self.aggro.pendingAttackBackSource != null) && self.aggro.pendingAttackBackWasHit);
		if (busy || !(isIdleForAttack(self) || isReturningFromLostTarget(self))
				|| (attackBackAttack(self, game, attacker) == null)) {
			return;
		}
		self.fireAcquiredTargetEvents(game, attacker);
	}

	/**
	 * Alerts the camp of a killed unit against its killer after the current
	 * step.
	 */
	public static void alertCampOfKilled(CUnit dyingUnit, CSimulation game, CUnit attacker, float damageDealt) {
		// These checks run at once, while the dying unit's state is still readable; only the alert
		// itself is deferred.
		if ((attacker == null) || (attacker == dyingUnit) || (damageDealt <= 0) || (attackBackAttack(dyingUnit, game, attacker) == null)) {
			return;
		}
		// Runs after the step that killed the unit has finished.
		game.runAfterStep(() -> {
			// The killer may be gone by the time this runs.
			if (attacker.isDead() || attacker.isHidden() || attacker.isRemovedFromGame()) {
				return;
			}
			alertCreeps(dyingUnit, game, attacker);
		});
	}

	/**
	 * Wakes the members of the unit's creep camp and has them answer the
	 * attacker; those who answer also alert helpers around them.
	 */
	public static void alertCreeps(CUnit dyingUnit, CSimulation game, CUnit attacker) {
		// Only neutral aggressive units have camps; other owners are ignored.
		if ((attacker == null) || !game.isNeutralAggressive(dyingUnit.playerIndex)) {
			return;
		}
		// The camp is joined lazily, so creepCamp is non-null from here on.
		if (dyingUnit.aggro.creepCamp == null) {
			joinCreepCamp(dyingUnit, game);
		}
		final List<CUnit> answerers = new ArrayList<>();
		final List<CUnit> members = dyingUnit.aggro.creepCamp.members;
		// Stale members (dead, removed, or moved to another camp) are pruned while iterating.
		// index-- keeps the loop on the element that slid into the freed slot.
		for (int index = 0; index < members.size(); index++) {
			final CUnit member = members.get(index);
			if (member.isDead() || member.isRemovedFromGame() || (member.aggro.creepCamp != dyingUnit.aggro.creepCamp)) {
				members.remove(index--);
				continue;
			}
			// Members now owned by another player stay in the list but are not woken.
			if ((member == dyingUnit) || (member.playerIndex != dyingUnit.playerIndex)) {
				continue;
			}
			member.wakeUp(game);
			if (member.answerAlert(game, attacker)) {
				answerers.add(member);
			}
		}
		// Helpers are handled after the member loop, so the camp list is not walked and pruned at
		// the same time. A helper's own answer is not spread any further.
		for (final CUnit answerer : answerers) {
			for (final CUnit helper : answerer.helpersInRange(game, 800)) {
				helper.wakeUp(game);
				helper.answerAlert(game, attacker);
			}
		}
	}

	/**
	 * Attacks the alerting target if this unit is free to do so.
	 */
	public static boolean answerAlert(CUnit self, CSimulation game, CUnit attacker) {
		// Only a unit that is idle or walking back after losing its target answers; a busy unit
		// keeps its current order.
		if (self.isDead() || self.isHidden() || attacker.isDead() || attacker.isHidden() || attacker.isRemovedFromGame()
				|| !(isIdleForAttack(self) || isReturningFromLostTarget(self))) {
			return false;
		}
		if (!attackBack(self, game, attacker)) {
			return false;
		}
		self.fireAcquiredTargetEvents(game, attacker);
		return true;
	}

	/**
	 * Starts an attack on the given unit, if any attack can target it.
	 */
	public static boolean attackBack(CUnit self, CSimulation game, CUnit attacker) {
		final CUnitAttack attack = attackBackAttack(self, game, attacker);
		if (attack == null) {
			return false;
		}
		// True when the unit cannot move or its default behavior is hold position.
		final boolean holdPosition = self.movement.moveDisabled || (self.orders.defaultBehavior == self.holdPositionBehavior);
		final CBehaviorAttack behavior = self.getAttackBehavior();
		// 851983: attack order
		final CBehavior reset = behavior.reset(game, 851983, attack, attacker, holdPosition, CBehaviorAttackListener.DO_NOTHING);
		behavior.setThroughFog(true);
		// Only a fight started from idle (or from the walk back) counts as a post fight
		final boolean beginPostFight = isIdleForAttack(self) || isReturningFromLostTarget(self);
		self.beginBehavior(game, reset, true);
		beginPostFight(self, beginPostFight);
		return true;
	}

	/**
	 * Returns the first current attack that can target the attacker. Returns null for a null
	 * attacker, a passive owner, peons, a unit without attack behavior, or a disabled attack
	 * ability.
	 */
	public static CUnitAttack attackBackAttack(CUnit self, CSimulation game, CUnit attacker) {
		if ((attacker == null) || game.getPlayer(self.playerIndex).hasAlliance(attacker.getPlayerIndex(), CAllianceType.PASSIVE) || self.classifications.contains(CUnitClassification.PEON)) {
			return null;
		}
		final CAbilityAttack attackAbility = self.getFirstAbilityOfType(CAbilityAttack.class);
		if ((self.getAttackBehavior() == null) || ((attackAbility != null) && attackAbility.isDisabled())) {
			return null;
		}
		for (final CUnitAttack attack : self.getCurrentAttacks()) {
			final BooleanAbilityTargetCheckReceiver<CWidget> filterResult = new BooleanAbilityTargetCheckReceiver<>();
			if (attacker.canBeTargetedBy(game, self, true, attack.getTargetsAllowed(),
					filterResult, true)) {
				return attack;
			}
		}
		return null;
	}

	/**
	 * A post fight needs a recorded post. Guarding and hold-position units never enter one.
	 */
	public static void beginPostFight(CUnit self, boolean beginPostFight) {
		if (beginPostFight && self.aggro.postSet && !self.aggro.guarding
				&& (self.orders.defaultBehavior != self.holdPositionBehavior)) {
			self.aggro.postFight = true;
		}
	}

	/**
	 * Calls nearby helpers against the target, at most once per second. The
	 * radius depends on whether the owner is neutral aggressive, a computer or
	 * a user.
	 */
	public static void callForHelp(CUnit self, CSimulation game, CUnit target) {
		// At most one call per second. The next allowed tick is set before helpers are summoned,
		// even if none answer.
		if ((target == null) || (game.getGameTurnTick() < self.aggro.nextCallForHelpTick)) {
			return;
		}
		// Critters call for help even against owners they are passive toward.
		if (!isCritter(self)
				&& game.getPlayer(self.playerIndex).hasAlliance(target.getPlayerIndex(), CAllianceType.PASSIVE)) {
			return;
		}
		self.aggro.nextCallForHelpTick = game.getGameTurnTick() + CTimer.wholeSteps(1.0);
		final CGameplayConstants gameplayConstants = game.getGameplayConstants();
		float callForHelpRadius;
		if (game.isNeutralAggressive(self.playerIndex)) {
			callForHelpRadius = gameplayConstants.getCreepCallForHelp();
		}
		else if (game.getPlayer(self.playerIndex).getController() == CMapControl.COMPUTER) {
			callForHelpRadius = gameplayConstants.getAICallForHelp();
		}
		else {
			callForHelpRadius = gameplayConstants.getCallForHelp();
		}
		// A non-positive creep or computer radius falls back to the normal call-for-help radius.
		if (callForHelpRadius <= 0) {
			callForHelpRadius = gameplayConstants.getCallForHelp();
		}
		summonHelpers(self, game, target, callForHelpRadius);
	}

	public static double distanceFromGuardSpot(CUnit self) {
		return Math.sqrt(self.distanceSquaredNoCollision(self.aggro.guardX, self.aggro.guardY));
	}

	/**
	 * Moves the unit the given distance directly away from the attacker.
	 * Self-casting non-creep units at the normal flee distance instead run
	 * from harmful areas.
	 */
	public static void flee(CUnit self, CSimulation game, CUnit attacker, float distance) {
		if (!self.unitType.isCanFlee() || self.isMovementDisabled() || (self.moveBehavior == null)
				|| (self.playerIndex == attacker.getPlayerIndex()) || holdsBackOnlyForPassive(self, game, attacker)
				|| (self.orders.defaultBehavior == self.holdPositionBehavior)) {
			return;
		}
		// Exact float match: only callers passing FLEE_DISTANCE take this branch. Critters flee
		// with 500 and always run straight.
		if ((distance == FLEE_DISTANCE) && game.castsSpellsByItself(self.playerIndex)
				&& !game.isNeutralAggressive(self.playerIndex)) {
			game.getHarmfulAreas().runFrom(game, self, attacker);
			return;
		}
		// The angle points from the attacker to the unit. Attacker at (0,0), unit at (100,0),
		// distance 300: the unit moves to (400,0).
		final double angle = attacker.angleTo(self);
		final double cos = StrictMath.cos(angle);
		final double sin = StrictMath.sin(angle);
		final AbilityPointTarget fleeTarget = new AbilityPointTarget(
				(float) ((cos * distance) + self.getX()),
				(float) ((sin * distance) + self.getY()));
		// 851986: move order
		if (!self.order(game, 851986, fleeTarget)) {
			self.beginBehavior(game, self.moveBehavior.reset(851986, fleeTarget), true);
		}
		else if (self.orders.currentBehavior == self.moveBehavior) {
			self.moveBehavior.reset(851986, fleeTarget);
		}
		// Remember which move is the flight, so isFleeing can recognize it.
		if (self.orders.currentBehavior == self.moveBehavior) {
			// Any later reset of the move changes its reset count, and isFleeing then returns
			// false.
			self.aggro.fleeMoveResetCount = self.moveBehavior.getResetCount();
		}
	}

	/**
	 * Living, visible units in range that are owned by the same player, or by
	 * an ally for help request and response.
	 */
	public static List<CUnit> helpersInRange(CUnit self, CSimulation game, float range) {
		final CPlayer player = game.getPlayer(self.playerIndex);
		final List<CUnit> helpers = new ArrayList<>();
		// Uses a shared static rectangle that each call overwrites. It holds only for the
		// enumeration that follows.
		CUnit.callForHelpRect.set(self.getX() - range, self.getY() - range, 2 * range, 2 * range);
		game.getWorldCollision().enumUnitsInRect(CUnit.callForHelpRect, helper -> {
			if ((helper != self) && !helper.isDead() && !helper.isHidden()
					&& ((helper.playerIndex == self.playerIndex)
							|| (player.hasAlliance(helper.playerIndex, CAllianceType.HELP_REQUEST)
									&& game.getPlayer(helper.playerIndex).hasAlliance(self.playerIndex,
											CAllianceType.HELP_RESPONSE)))) {
				// Measured to the edge of the helper, not its center.
				final double gap = helper.distance(self.getX(), self.getY()) - helper.unitType.getCollisionSize();
				if (gap <= range) {
					helpers.add(helper);
				}
			}
			return false;
		});
		return helpers;
	}

	/**
	 * Non-critters hold back against owners they are passive toward.
	 */
	public static boolean holdsBackOnlyForPassive(CUnit self, CSimulation game, CUnit attacker) {
		return !isCritter(self)
				&& game.getPlayer(self.getPlayerIndex()).hasAlliance(attacker.getPlayerIndex(), CAllianceType.PASSIVE);
	}

	public static boolean isAttackMoving(CUnit unit) {
		final CBehaviorAttackMove attackMoveBehavior = unit.getAttackMoveBehavior();
		return (attackMoveBehavior != null) && attackMoveBehavior.isCurrentOrder();
	}

	public static boolean isCritter(CUnit self) {
		return self.unitType.getRace() == CUnitRace.CRITTERS;
	}

	/**
	 * True only while the current move is the one started by flee.
	 */
	public static boolean isFleeing(CUnit self) {
		// A move with a ranged behavior is an order toward a target, not a flight.
		return (self.orders.currentBehavior == self.moveBehavior)
				&& (self.moveBehavior.getRangedBehavior() == null)
				&& (self.moveBehavior.getResetCount() == self.aggro.fleeMoveResetCount);
	}

	public static boolean isIdleForAttack(CUnit self) {
		final CBehavior current = self.orders.currentBehavior;
		// No current behavior counts as idle. Otherwise the default behavior must be current and
		// interruptable.
		return (current == null) || ((current == self.orders.defaultBehavior) && current.interruptable());
	}

	/**
	 * True while walking back to the guard spot after an idle-time return.
	 */
	public static boolean isReturningFromLostTarget(CUnit self) {
		// guardReturn 1 is the walk back started after an idle unit loses its target. Kind 2,
		// forced after fighting too long, does not count.
		return (self.aggro.guardReturn == 1)
				&& (self.orders.currentBehavior == self.moveBehavior)
				&& (self.moveBehavior.getRangedBehavior() == null);
	}

	/**
	 * True if the unit is stunned by an active stun buff and not asleep.
	 */
	public static boolean isStunnedAwake(CUnit unit) {
		final CBehavior currentBehavior = unit.orders.currentBehavior;
		// 851973: stunned order
		if ((currentBehavior == null) || (currentBehavior.getHighlightOrderId() != 851973)) {
			return false;
		}
		boolean stun = false;
		// Buffs with value 0 are inactive. Any active sleep buff wins over a stun.
		for (final StateModBuff buff : unit.stateModBuffs) {
			if (buff.getValue() != 0) {
				if (buff.getBuffType() == StateModBuffType.SLEEPING) {
					return false;
				}
				if (buff.getBuffType() == StateModBuffType.STUN) {
					stun = true;
				}
			}
		}
		return stun;
	}

	/**
	 * Joins the camp of the nearest camp founder of the same player within
	 * range, or founds a new camp.
	 */
	public static void joinCreepCamp(CUnit unit, CSimulation game) {
		// The search rectangle is widened by the unit's collision size. The joiner still requires
		// a center distance of at most 800.
		final float campMemberRadius = 800 + unit.unitType.getCollisionSize();
		// One-element arrays let the joiner hand its result back.
		final CUnit[] founder = new CUnit[1];
		final double[] founderDistance = new double[] { Double.MAX_VALUE };
		CUnit.callForHelpRect.set(unit.getX() - campMemberRadius, unit.getY() - campMemberRadius,
				campMemberRadius * 2, campMemberRadius * 2);
		game.getWorldCollision().enumUnitsInRect(CUnit.callForHelpRect, new CreepCampJoiner(unit, founderDistance, founder));
		// With no founder in range the unit gets a new camp of its own.
		unit.aggro.creepCamp = (founder[0] != null) ? founder[0].aggro.creepCamp : new CUnit.CreepCamp();
		unit.aggro.creepCamp.members.add(unit);
	}

	/**
	 * The nearest attackable enemy closer than the current target, or the
	 * current target itself.
	 */
	public static CUnit nearestHelpTarget(CUnit unit, CSimulation game, CUnit currentTarget) {
		// Only units strictly closer than the current target can replace it.
		float radius = (float) unit.distance(currentTarget);
		final CPlayer player = game.getPlayer(unit.playerIndex);
		final CUnit[] nearestTarget = new CUnit[] { currentTarget };
		final double[] nearestTargetDistance = new double[] { radius };
		CUnit.callForHelpRect.set(unit.getX() - radius, unit.getY() - radius, 2 * radius, 2 * radius);
		// Units of passive owners are excluded through the owner mask.
		game.getWorldCollision().enumUnitsInRectReadOnly(CUnit.callForHelpRect,other-> {
			if ((other != unit) && (other != currentTarget)
					&& !player.hasAlliance(other.getPlayerIndex(), CAllianceType.PASSIVE)
					&& !other.isDead() && !other.isHidden() && other.isAutoTargetable() && !other.isInvulnerable()
					&& !other.isUnitType(CUnitTypeJass.SLEEPING)) {
				final double distance = unit.distance(other);
				// Strict comparison, so an equally distant unit does not replace an earlier pick.
				if (distance < nearestTargetDistance[0]) {
					// Any one current attack able to target the unit is enough.
					for (final CUnitAttack attack : unit.getCurrentAttacks()) {
						if (other.canBeTargetedBy(game, unit, attack.getTargetsAllowed())) {
							nearestTarget[0] = other;
							nearestTargetDistance[0] = distance;
							break;
						}
					}
				}
			}
			return false;
		},  passiveOwners(game, player));
		return nearestTarget[0];
	}

	/**
	 * With a small chance, remembers the source of a hit so a self-casting
	 * hero with a hit-cast spell can answer it.
	 */
	public static void noteHit(CUnit self, CSimulation game, CUnit source) {
		if ((self.getHeroData() == null) || !game.castsSpellsByItself(self.getPlayerIndex())
				|| game.isCampaignAiPlayer(self.getPlayerIndex()) || !CCreepCastAbility.hasHitCastSpell(self)) {
			return;
		}
		// A 10% roll per hit, drawn from the game's seeded random.
		if (game.getSeededRandom().nextFloat() < CUnitAggro.HIT_CAST_CHANCE) {
			self.aggro.hitCastSource = source;
			self.aggro.hitCastTick = game.getGameTurnTick();
		}
	}

	/**
	 * A spell took effect on the unit: raise a spell hit event where the spell
	 * hits at effect time, and note the caster for a reply.
	 */
	public static void onSpellEffect(CUnit self, CSimulation game, CUnit caster, CAbility ability) {
		// Once a missile from this caster has been noted, its effects raise no hit event and queue
		// no spell answer.
		if (self.aggro.spellMissileSource == caster) {
			return;
		}
		if ((caster != null) && !self.isDead()
				&& (caster.getPlayerIndex() != self.playerIndex)) {
			if (CUnitAggro.raisesHitEventAtEffect(game, ability)) {
				CUnitDamage.fireSpellHitEvent(self, game, caster);
			}
		}
		onTargetedBySpell(self, game, caster);
	}

	public static void onSpellMissileLaunched(CUnit self, CUnit caster) {
		// A launched missile cancels a pending spell answer from the same caster.
		if (self.aggro.pendingSpellAnswerSource == caster) {
			self.aggro.pendingSpellAnswerSource = null;
		}
		self.aggro.spellMissileSource = caster;
	}

	/**
	 * Notes a non-passive caster as the pending spell answer source.
	 */
	public static void onTargetedBySpell(CUnit self, CSimulation game, CUnit caster) {
		if (caster == null || caster == self || self.isDead()) {
			return;
		}
		if (game.getPlayer(self.playerIndex).hasAlliance(caster.getPlayerIndex(), CAllianceType.PASSIVE)) {
			return;
		}
		self.aggro.pendingSpellAnswerSource = caster;
	}

	/**
	 * Bit mask of the player indices the player is passive toward.
	 */
	public static int passiveOwners(CSimulation game, CPlayer player) {
		// Capped at 31 players so 1 << i stays within the int's bits. Passive toward players 0 and
		// 3 gives 0b1001 = 9.
		final int playerCount = Math.min(game.getGameData().getMaxPlayers(), 31);
		int bits = 0;
		for (int i = 0; i < playerCount; i++) {
			if (player.hasAlliance(i, CAllianceType.PASSIVE)) {
				bits |= (1 << i);
			}
		}
		return bits;
	}

	public static void queueAttackBack(CUnit self, CSimulation game, CUnit attacker, boolean wasAttackedDirectly,
			boolean fromHelpCall) {
		if (attacker == null) {
			return;
		}
		// A queued reply is only replaced by a direct hit over a help call, or
		// for critters.
		if ((self.aggro.pendingAttackBackSource == null)
				|| ((wasAttackedDirectly && !self.aggro.pendingAttackBackWasHit && self.aggro.pendingAttackBackHelp)
				|| (isCritter(self) && (wasAttackedDirectly || !self.aggro.pendingAttackBackHelp)))) {
			self.aggro.pendingAttackBackSource = attacker;
			self.aggro.pendingAttackBackWasHit = wasAttackedDirectly;
			self.aggro.pendingAttackBackHelp = fromHelpCall;
			// A reply queued here never counts as coming from an area.
			self.aggro.pendingAttackBackFromArea = false;
		}
	}

	/**
	 * Whether the spell hit event is raised when the spell takes effect:
	 * abilities without missile art, or possession, except chain lightning.
	 */
	private static boolean raisesHitEventAtEffect(CSimulation game, CAbility ability) {
		if ((ability == null) || (ability.getAlias() == null)) {
			return false;
		}
		final GameObject row = game.getAbilityData().getEditorData(ability.getAlias().asStringValue());
		// Non-empty missile art means the spell flies as a missile. Possession counts as hitting
		// at effect time despite its missile art.
		if ((row == null) || (!row.getField("Missileart").isEmpty() && !(ability instanceof CAbilityPossession))) {
			return false;
		}
		// Compared without regard to case.
		if ("chainlightning".equalsIgnoreCase(row.getField("Order"))) {
			return false;
		}
		return true;
	}

	public static void resetFightAfterRevival(CUnit self) {
		self.aggro.postFight = false;
		self.aggro.postFightFromArea = false;
		self.aggro.guardEngaged = false;
		self.aggro.guardAwayTick = -1;
		self.aggro.guardReturn = 0;
		self.aggro.pendingAttackBackSource = null;
		self.aggro.pendingAttackBackFromArea = false;
		self.aggro.pendingSpellAnswerSource = null;
		self.aggro.fightFromHelpCall = false;
		// A guarding unit keeps its post through revival.
		if (!self.aggro.guarding) {
			self.aggro.postSet = false;
		}
	}

	/**
	 * Acts on the queued attack-back: attack the source (or the nearest target
	 * for a help call), alert the camp, or flee.
	 */
	public static void resolveAttackBack(CUnit self, CSimulation game) {
		// The reply stays queued while the unit is stunned and awake, and is tried again later.
		if (isStunnedAwake(self)) {
			return;
		}
		// Precondition: a reply is queued; the source is dereferenced without a null check.
		final CUnit defender = self.aggro.pendingAttackBackSource;
		final boolean shouldFlee = self.aggro.pendingAttackBackWasHit;
		final boolean fromArea = self.aggro.pendingAttackBackFromArea;
		// Cleared before the checks below, so a reply that cannot be carried out is dropped, not
		// retried.
		self.aggro.pendingAttackBackSource = null;
		self.aggro.pendingAttackBackFromArea = false;

		final boolean critter = isCritter(self);
		// Attack-moving units may also answer, and so may critters that are fleeing.
		if (defender.isDead() || defender.isHidden() || defender.isRemovedFromGame()
				|| !(isIdleForAttack(self) || isReturningFromLostTarget(self) || isAttackMoving(self)
						|| (critter && isFleeing(self)))) {
			return;
		}
		final boolean fromHelpCall = self.aggro.pendingAttackBackHelp;
		// A help call attacks the nearest attackable enemy, not necessarily the unit named in the
		// call.
		final CUnit target = fromHelpCall ? nearestHelpTarget(self, game, defender) : defender;
		final boolean occupied = attackBack(self, game, target);
		if (fromHelpCall && occupied) {
			self.aggro.fightFromHelpCall = true;
		}
		if (fromArea && occupied && self.aggro.postFight) {
			self.aggro.postFightFromArea = true;
		}
		// Only a direct hit alerts the creep camp.
		if (shouldFlee && occupied) {
			alertCreeps(self, game, target);
		}
		else if (fromHelpCall && occupied) {
			self.fireAcquiredTargetEvents(game, target);
		}
		// Could not fight back: flee from a direct hit, critters always.
		else if ((shouldFlee || critter) && !fromArea) {
			flee(self, game, defender, critter ? CRITTER_FLEE_DISTANCE : FLEE_DISTANCE);
		}
	}

	public static void resolveSpellAnswer(CUnit self, CSimulation game) {
		// Precondition: a spell answer is pending.
		final CUnit spellCaster = self.aggro.pendingSpellAnswerSource;
		self.aggro.pendingSpellAnswerSource = null;
		if (self.isHidden() || spellCaster.isDead() || spellCaster.isHidden()
				|| spellCaster.isRemovedFromGame()) {
			return;
		}
		// The attack reply is queued only when idle. Calling for help happens either way, limited
		// by callForHelp's one-second throttle.
		if (isIdleForAttack(self) || isReturningFromLostTarget(self)) {
			queueAttackBack(self, game, spellCaster, false, false);
		}
		callForHelp(self, game, spellCaster);
	}

	/**
	 * Wakes helpers in range and queues a help-call attack-back for those set
	 * to auto-attack that are idle, or critters that are fleeing.
	 */
	public static void summonHelpers(CUnit self, CSimulation game, CUnit target, float callForHelpRadius) {
		for (final CUnit helper : helpersInRange(self, game, callForHelpRadius)) {
			helper.wakeUp(game);
			// Every helper in range is woken. Only auto-attacking ones that are idle, or critters
			// that are fleeing, queue a help-call reply.
			if (helper.auto.autoAttack
					&& (helper.isIdleForAttack() || (helper.isFleeing() && helper.isCritter()))) {
				helper.queueAttackBack(game, target, false, true);
			}
		}
	}

	/**
	 * Finishes a walk back to the guard spot, or sends the unit back once it
	 * has been fighting away from the spot for too long.
	 */
	public static void updateGuard(CUnit self, CSimulation game) {
		if ((self.moveBehavior == null) || self.isMovementDisabled()) {
			return;
		}
		final CBehavior current = self.orders.currentBehavior;
		if (self.aggro.guardReturn != 0) {
			// The walk back ends as soon as another order or a targeted move replaces it.
			if ((current != self.moveBehavior) || (self.moveBehavior.getRangedBehavior() != null)) {
				// The walk back was replaced by another order.
				self.aggro.guardReturn = 0;
			}
			else {
				if (self.aggro.guardReturn == 1) {
					// Close to the spot: place the unit and resume its default behavior.
					final double distance = distanceFromGuardSpot(self);
					// Waits until the unit is within 48 of the spot.
					if (distance > 48) {
						return;
					}
					// Distance 24 gives about 2.01. Math.max keeps the divisor at least 1, so
					// distance 0.5 gives 48.25 instead of dividing by a tiny number.
					final float alpha = (float) (48.25 / Math.max(distance, 1));
					self.setPoint(
							((self.getX() - self.aggro.guardX) * alpha) + self.aggro.guardX,
							((self.getY() - self.aggro.guardY) * alpha) + self.aggro.guardY,
							game.getWorldCollision(), game.getRegionManager());
					self.aggro.guardReturn = 0;
					self.performDefaultBehavior(game);
				}
				// A return of kind 2 is not placed; it ends only when the move is replaced.
				return;
			}
		}
		final int gameTurnTick = game.getGameTurnTick();
		final CGameplayConstants gameplayConstants = game.getGameplayConstants();
		// Engaged means attacking, or moving toward an attack target.
		final boolean engaged = (current instanceof CBehaviorAttack)
				|| ((current == self.moveBehavior) && (self.moveBehavior.getRangedBehavior() instanceof CBehaviorAttack));
		if (!engaged) {
			self.aggro.guardAwayTick = -1;
			if (self.aggro.guardEngaged && isIdleForAttack(self)) {
				self.aggro.guardEngaged = false;
				final double distance = distanceFromGuardSpot(self);
				// An idle unit within 48 of its spot stays where it is.
				if (distance > 48) {
					walkToGuardSpot(self, game, 1, self.aggro.guardX, self.aggro.guardY);
				}
			}
			return;
		}
		self.aggro.guardEngaged = true;
		final double distance = distanceFromGuardSpot(self);
		// The away timer starts on the first engaged tick beyond the guard distance. No return is
		// judged on that tick.
		if (self.aggro.guardAwayTick < 0) {
			if (distance > gameplayConstants.getGuardDistance()) {
				self.aggro.guardAwayTick = gameTurnTick;
			}
			return;
		}
		// A post fight started from an area reply is never cut short.
		if (self.aggro.postFightFromArea) {
			return;
		}
		// Return after the guard return time, if too far or not hurt recently.
		final boolean allowed = gameTurnTick - self.aggro.guardAwayTick
				>= CUnit.secondsToTicks(gameplayConstants.getGuardReturnTime() + 1.5f);
		final boolean tooFar = (distance > gameplayConstants.getMaxGuardDistance())
				|| (gameTurnTick - self.aggro.lastHurtTick >= CUnit.secondsToTicks(gameplayConstants.getGuardReturnTime()));
		if (allowed && tooFar) {
			walkToGuardSpot(self, game, 2, self.aggro.guardX, self.aggro.guardY);
		}
	}

	/**
	 * Records the guard spot while the unit idles in its default behavior, and
	 * runs the guard logic during a post fight or walk back.
	 */
	public static void updatePost(CUnit self, CSimulation game) {
		if ((self.moveBehavior == null) || self.isMovementDisabled()) {
			return;
		}
		if (self.aggro.postFight || (self.aggro.guardReturn != 0)) {
			if (self.aggro.postSet) {
				updateGuard(self, game);
			}
		}
		else {
			self.aggro.postFightFromArea = false;

			final CUnitOrderState orders = self.orders;
			// While idle in a non-hold default behavior, the spot is rerecorded every update, so
			// it follows where the unit rests.
			if ((orders.currentBehavior == orders.defaultBehavior) && (orders.defaultBehavior != null)
					&& (orders.defaultBehavior != self.holdPositionBehavior)) {
				self.aggro.postSet = true;
				self.aggro.guardX = self.getX();
				self.aggro.guardY = self.getY();
				self.aggro.guardEngaged = false;
				self.aggro.guardAwayTick = -1;
			}
		}
	}

	/**
	 * Ends the post fight and moves the unit back to the guard spot, noting the
	 * kind of return.
	 */
	public static void walkToGuardSpot(CUnit self, CSimulation game, int failMode, float guardX, float guardY) {
		self.aggro.guardEngaged = false;
		self.aggro.guardAwayTick = -1;
		self.aggro.postFight = false;
		self.aggro.postFightFromArea = false;
		// 851986: move order
		self.beginBehavior(game, self.moveBehavior.reset(851986, new AbilityPointTarget(guardX, guardY)),
				true);
		// 1 for an idle return after losing the target, 2 for a forced return after fighting away
		// too long.
		self.aggro.guardReturn = failMode;
	}
}
