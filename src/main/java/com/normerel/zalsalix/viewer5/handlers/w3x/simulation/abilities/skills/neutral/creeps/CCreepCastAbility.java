/*
 * Chooses and issues spell orders for computer-controlled units by mapping each ability's base
 * order id to a cast rule and then looking for a suitable target. tryCreepCastRule is the main
 * entry point. It resolves the Rule, checks readiness from the think count, the attacking and
 * opening flags and the ability's own usability check, then hands off to tryRuleCast. tryRuleCast
 * dispatches to scanners (tryEnemyCast, tryAllyCast, tryGroupCast, tryCorpseCast, tryTreeCast)
 * that enumerate nearby units, corpses or trees through the world collision and order the best
 * match. tryIdleCreepCast and tryCastOnHitSource are separate entry points for out-of-combat
 * healing and for reacting to a hit. Shared state lives outside the interface: a per-player tick
 * of the last opening cast and per-unit cast-once marks.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.creeps;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWorldCollision;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityView;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.autocast.CAutocastAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericSingleIconActiveAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.demonhunter.CAbilityImmolation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.blademaster.CAbilityMirrorImage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.blademaster.CBuffWhirlWindCaster;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.AbilityBuilderAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.AbilityBuilderActiveAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.CAbilityAbilityBuilderGenericActive;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrderNoTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Creep spell-casting AI.
 */
public interface CCreepCastAbility {
	/**
	 * isMelee treats an attack with a range at or below this as melee. The scanners also add it to
	 * their search radius before canReach applies the exact range.
	 */
	int MELEE_RANGE = 128;
	/**
	 * trySelfHeal fires only at or below this fraction of maximum life; with 1000 maximum life the
	 * threshold is 550.
	 */
	float SELF_HEAL_LIFE_FRACTION = 0.55f;
	/**
	 * The AREA rule orders its no-target cast only when at least this many enemies touch the area.
	 */
	int AREA_CAST_MINIMUM_TARGETS = 3;
	/**
	 * tryGroupCast searches this multiple of the spell area around the target; an area of 200
	 * gives a search radius of 400.
	 */
	float GROUP_CAST_HERO_AREA_FACTOR = 2f;
	/**
	 * Used both as the least number of attackable units tryGroupCast needs and as the least number
	 * of nearby enemies tryCastOnHitSource needs.
	 */
	int GROUP_CAST_MINIMUM_TARGETS = 2;
	/**
	 * Added to the cast range in tryAllyCast when healing is prioritized; a 500 range becomes 800.
	 */
	float HEAL_EXTRA_REACH = 300f;
	/**
	 * Radius every attacker and enemy enumeration uses around the unit being checked.
	 */
	float ATTACKER_SEARCH_RANGE = 1000f;
	int SELF_BUFF_THINKS = 2;
	/**
	 * isSummonPending reports pending FIGHT or TREE casts only up to this many thinks.
	 */
	int SUMMON_WAIT_THINKS = 2;
	int OPENING_CAST_DELAY_TICKS = CTimer.wholeSteps(0.45f);
	int OPENING_CAST_BEAT_TICKS = CTimer.wholeSteps(0.5f);
	/**
	 * Least number of whole simulation steps between two opening casts by the same player,
	 * measured against the player's last opening cast tick.
	 */
	int OPENING_CAST_SPACING_TICKS = CTimer.wholeSteps(1.0f);

	/**
	 * isCreepSpell counts any ability implementing this interface as a creep spell, whatever its
	 * order id.
	 */
	boolean tryCreepCast(CSimulation game, CUnit caster, CUnit target, boolean immediateOrder);

	/**
	 * Cast rules that decide how a creep uses a spell, keyed by order id.
	 */
	enum Rule {
		AREA(true, 0),
		GROUP(false, 0),
		ALLY_BUFF(true, 1),
		ALLY_HEAL(true, 0),
		ENEMY_ATTACKING(true, 2),
		ENEMY(false, 1),
		TOGGLE_ON(false, 1),
		ENEMY_AIR(false, 1),
		ENEMY_RANGED(false, 0),
		ENEMY_FAERIE(false, 2),
		ENEMY_FIRST(false, 0),
		ENEMY_OPENING(false, 0),
		ENEMY_LATE(false, 3),
		ENEMY_HERO(false, 1),
		ARMOR(false, 1),
		SELF_BUFF(false, 1),
		SELF_HEAL(true, 0),
		CORPSES(false, 2),
		SLEEP(false, 1),
		FIGHT(false, 0),
		BLADESTORM(false, 1),
		TREE(false, 0),
		CORPSE_TARGET(false, 0),
		SUMMON(false, 0);

		/**
		 * When false, tryCreepCastRule lets the rule fire only while the caster is attacking;
		 * ENEMY_OPENING ignores this field.
		 */
		private final boolean everyTick;
		/**
		 * Least think count required before the rule may fire; for example, ENEMY_LATE needs
		 * thinks of at least 3.
		 */
		private final int minimumThinks;

		private Rule(final boolean everyTick, final int minimumThinks) {
			this.everyTick = everyTick;
			this.minimumThinks = minimumThinks;
		}

		/**
		 * Context-free mapping; unlisted ids yield null, which callers read as having no cast
		 * rule. Several ids share a rule, and the same rule appears on more than one line.
		 */
		public static Rule of(final int orderId) {
			return switch (orderId) {
			case 852066, 852101 -> ALLY_BUFF;
			case 852075, 852190 -> ENEMY_ATTACKING;
			case 852089 -> GROUP;
			case 852090, 852123, 852126, 852489, 852528 -> FIGHT;
			case 852095, 852171, 852179 -> ENEMY;
			case 852106 -> ENEMY_OPENING;
			case 852111, 852119, 852226, 852231, 852487, 852488, 852527 -> ENEMY;
			case 852127, 852253 -> AREA;
			case 852128 -> BLADESTORM;
			case 852144, 852224 -> ENEMY_FIRST;
			case 852149 -> ENEMY_FAERIE;
			case 852160 -> SELF_HEAL;
			case 852176 -> TREE;
			case 852177 -> TOGGLE_ON;
			case 852189 -> ENEMY_RANGED;
			case 852197 -> CORPSES;
			case 852209 -> SELF_BUFF;
			case 852218 -> ENEMY_LATE;
			case 852222 -> ENEMY_HERO;
			case 852225 -> ARMOR;
			case 852227 -> SLEEP;
			case 852248, 852501 -> ALLY_HEAL;
			case 852551 -> CORPSE_TARGET;
			default -> null;
			};
		}

		/**
		 * Applies overrides only to hero casters owned by a campaign AI player; every other caster
		 * gets exactly of(orderId). An override can add a rule, change one, or, for 852487, remove
		 * it by returning null.
		 */
		public static Rule of(final CSimulation game, final CUnit caster, final int orderId) {
			if (caster.getHeroData() != null && game.isCampaignAiPlayer(caster.getPlayerIndex())) {
				switch (orderId) {
				// Campaign AI heroes use their own rules for these orders.
				case 852092 -> {
					return ALLY_HEAL;
				}
				case 852096 -> {
					return AREA;
				}
				case 852097 -> {
					return SUMMON;
				}
				case 852487 -> {
					return null;
				}
				case 852486 -> {
					return ENEMY_ATTACKING;
				}
				case 852488 -> {
					return ENEMY;
				}
				default -> {
				}
				}
			}
			return of(orderId);
		}
	}

	/**
	 * Returns whether the caster may aim the ability at the target unit. Autocast abilities use
	 * their auto-target check and all others the normal check. A unit passes only if it does not
	 * already carry one of the spell's buffs, except under ALLY_HEAL, where a buffed ally may be
	 * healed again.
	 */
	static boolean canTarget(final CSimulation game, final CUnit caster, final CAbility ability, final int orderId,
			final CUnit target) {
		final BooleanAbilityTargetCheckReceiver<CWidget> unitCheckReceiver = new BooleanAbilityTargetCheckReceiver<>();
		if (ability instanceof CAutocastAbility) {
			((CAutocastAbility) ability).checkCanAutoTarget(game, caster, caster.getPlayerIndex(), orderId, target,
					unitCheckReceiver);
		}
		else {
			ability.checkCanTarget(game, caster, caster.getPlayerIndex(), orderId, true, target, unitCheckReceiver);
		}
		// Some spells that cannot target the unit itself may still target its position.
		if (!unitCheckReceiver.isTargetable()) {
			// Only ENEMY_LATE orders and orders 852224 and 852488 fall back to aiming at the
			// unit's position when the unit itself is rejected.
			if (Rule.of(orderId) == Rule.ENEMY_LATE || orderId == 852224 || orderId == 852488) {
				final BooleanAbilityTargetCheckReceiver<AbilityPointTarget> pointCheckReceiver = new BooleanAbilityTargetCheckReceiver<>();
				ability.checkCanTarget(game, caster, caster.getPlayerIndex(), orderId, true,
						new AbilityPointTarget(target.getX(), target.getY()), pointCheckReceiver);
				return pointCheckReceiver.isTargetable();
			}
			return false;
		}
		// Uses the context-free Rule.of, so campaign-hero overrides do not affect this buff
		// exemption.
		return Rule.of(orderId) == Rule.ALLY_HEAL || !hasSpellBuff(ability, target);
	}

	/**
	 * Whether the ability is one the unit casts before attacking.
	 */
	static boolean castsFirst(final CSimulation game, final CUnit unit, final CAbility ability) {
		// Only single-icon actives expose a base order to classify. The game-aware Rule.of is
		// used, so campaign-hero overrides such as 852097 becoming SUMMON apply here.
		if (!(ability instanceof GenericSingleIconActiveAbility)) {
			return false;
		}
		final Rule rule = Rule.of(game, unit, ((GenericSingleIconActiveAbility) ability).getBaseOrderId());
		return rule == Rule.FIGHT || rule == Rule.TREE || rule == Rule.ARMOR || rule == Rule.SUMMON;
	}

	/**
	 * Counts living, visible enemies nearby that are attacking or approaching an
	 * ally of the given player.
	 */
	static int countEnemiesAround(final CSimulation game, final CUnit unit, final CPlayer neutralPlayer) {
		// The one-element array lets the lambda update the count. The callback returns false for
		// every unit, so all units in range are counted.
		final int[] count = { 0 };
		game.getWorldCollision().enumUnitsInRange(unit.getX(), unit.getY(), ATTACKER_SEARCH_RANGE, other -> {
			if (!other.isDead() && !other.isHidden() && !other.isUnitAlly(neutralPlayer)) {
				if (isAttackingOrApproaching(other, neutralPlayer)) {
					count[0]++;
				}
			}
			return false;
		});
		return count[0];
	}

	/**
	 * If the direct attacker is not a hero, prefers the nearest enemy hero that is
	 * attacking the unit; otherwise returns the direct attacker.
	 */
	private static CUnit findAttackingEnemyHero(final CSimulation game, final CUnit unit, final CPlayer neutralPlayer,
			final CUnit directAttacker) {
		// A hero that hit the unit directly is kept without searching.
		if (directAttacker.getHeroData() != null) {
			return directAttacker;
		}
		final CUnit[] attacker = { null };
		game.getWorldCollision().enumUnitsInRange(unit.getX(), unit.getY(), ATTACKER_SEARCH_RANGE, other -> {
			if (other.getHeroData() != null && !other.isDead() && !other.isHidden() && !other.isUnitAlly(neutralPlayer)) {
				// isAttacking first confirms an in-range attack on an ally of the neutral player;
				// only then is the behavior cast to an attack, and its unit target must be this
				// exact unit.
				final CUnit target = isAttacking(game, other, neutralPlayer) ? ((CBehaviorAttack) other.getCurrentBehavior()).getTarget().visit(AbilityTargetVisitor.UNIT) : null;
				// Keeps the closest qualifying hero; with heroes at 300 and 500 the one at 300
				// wins.
				if (target == unit && (attacker[0] == null || unit.distance(other) < unit.distance(attacker[0]))) {
					attacker[0] = other;
				}
			}
			return false;
		});
		// Falls back to the direct attacker when no hero qualifies.
		return attacker[0] != null ? attacker[0] : directAttacker;
	}

	/**
	 * Finds the nearest living destructable within cast range whose position passes the ability's
	 * point-target check, or returns null. The cheap distance comparison runs before the costlier
	 * target check.
	 */
	static CDestructable findTree(final CSimulation game, final CUnit unit, final CAbility ability, final int orderId) {
		final float range = getCastRange(ability);
		final CDestructable[] bestTree = { null };
		final double[] bestDistance = { 0 };
		game.getWorldCollision().enumDestructablesInRange(unit.getX(), unit.getY(), range, tree -> {
			final double distance = tree.distance(unit.getX(), unit.getY());
			if (bestTree[0] == null || distance < bestDistance[0]) {
				if (!tree.isDead()) {
					final BooleanAbilityTargetCheckReceiver<AbilityPointTarget> pointReceiver = new BooleanAbilityTargetCheckReceiver<>();
					ability.checkCanTarget(game, unit, unit.getPlayerIndex(), orderId, true,
							new AbilityPointTarget(tree.getX(), tree.getY()), pointReceiver);
					if (pointReceiver.isTargetable()) {
						bestTree[0] = tree;
						bestDistance[0] = distance;
					}
				}
			}
			return false;
		});
		return bestTree[0];
	}

	/**
	 * Ability builder and immolation abilities report their area directly. Any other ability is
	 * cast to GenericSingleIconActiveAbility, and a NaN UI area becomes 0.
	 */
	static float getArea(final CAbility ability) {
		if (ability instanceof AbilityBuilderAbility) {
			return ((AbilityBuilderAbility) ability).getArea();
		}
		if (ability instanceof CAbilityImmolation) {
			return ((CAbilityImmolation) ability).getAreaOfEffect();
		}
		final float area = ((GenericSingleIconActiveAbility) ability).getUIAreaOfEffect();
		return Float.isNaN(area) ? 0 : area;
	}

	/**
	 * Only spell-base and ability-builder abilities carry a cast range; every other ability
	 * reports 0.
	 */
	static float getCastRange(final CAbility ability) {
		if (ability instanceof CAbilitySpellBase) {
			return ((CAbilitySpellBase) ability).getCastRange();
		}
		if (ability instanceof AbilityBuilderAbility) {
			return ((AbilityBuilderAbility) ability).getCastRange();
		}
		return 0.0f;
	}

	/**
	 * A null result means no target-type restriction, and callers skip the canBeTargetedBy test
	 * when it is null.
	 */
	static EnumSet<CTargetType> getTargetsAllowed(final CAbility ability) {
		if (ability instanceof CAbilitySpellBase) {
			return ((CAbilitySpellBase) ability).getTargetsAllowed();
		}
		if (ability instanceof AbilityBuilderActiveAbility) {
			return ((AbilityBuilderActiveAbility) ability).getTargetsAllowed();
		}
		return null;
	}

	/**
	 * Whether the unit has an enabled active ability cast in response to being hit.
	 */
	static boolean hasHitCastSpell(final CUnit unit) {
		// Only enabled single-icon actives whose base order passes isHitCastOrder count.
		for (final CAbilityView ability : unit.getAbilities()) {
			if (!ability.isDisabled() && ability instanceof GenericSingleIconActiveAbility) {
				final int order = ((GenericSingleIconActiveAbility) ability).getBaseOrderId();
				if (isHitCastOrder(order)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Matches the aliases of buffs already on the target against the builder ability's buff ids. A
	 * null or empty id list, or any other ability type, means no buff is found.
	 */
	static boolean hasSpellBuff(final CAbility ability, final CUnit target) {
		if (!(ability instanceof CAbilityAbilityBuilderGenericActive)) {
			return false;
		}
		final List<War3ID> buffIds = ((CAbilityAbilityBuilderGenericActive) ability).getBuffIds();
		if (buffIds == null || buffIds.isEmpty()) {
			return false;
		}
		for (final CAbility existing : target.getAbilities()) {
			if (existing instanceof CBuff && buffIds.contains(((CBuff) existing).getAlias())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A campaign AI casting order 852092 heals only allies below half life; everyone else heals
	 * any ally below full life. With 1000 maximum life and the 0.5 limit, an ally at 400 qualifies
	 * and one at 600 does not.
	 */
	private static float healLimit(final CSimulation game, final CUnit caster, final int orderId) {
		return orderId == 852092 && game.isCampaignAiPlayer(caster.getPlayerIndex()) ? 0.5f : 1f;
	}

	/**
	 * Returns whether any living non-ally of the neutral player within the search radius targets
	 * this unit with an attack. The quick test unwraps a move behavior to its ranged behavior, so
	 * a unit still walking into attack range also counts.
	 */
	static boolean isAttacked(final CSimulation game, final CUnit target, final CPlayer neutralPlayer) {
		return game.getWorldCollision().anyUnitInRange(target.getX(), target.getY(), ATTACKER_SEARCH_RANGE,
				new CWorldCollision.UnitMatcher() {
					@Override
					public boolean quick(final CUnit other) {
						CBehavior behavior = other.getCurrentBehavior();
						if (behavior instanceof CBehaviorMove) {
							behavior = ((CBehaviorMove) behavior).getRangedBehavior();
						}
						AbilityTarget attackTarget;
						return behavior instanceof CBehaviorAttack
								&& (attackTarget = ((CBehaviorAttack) behavior).getTarget()) != null
								&& attackTarget.visit(AbilityTargetVisitor.UNIT) == target;
					}

					@Override
					public boolean exact(final CUnit other) {
						return !other.isDead() && !other.isUnitAlly(neutralPlayer);
					}
				});
	}

	/**
	 * Counts only attacks already within range, through isFighting, which also guarantees a
	 * non-null unit target for the ally check below.
	 */
	static boolean isAttacking(final CSimulation game, final CUnit attacker, final CPlayer neutralPlayer) {
		if (!isFighting(game, attacker)) {
			return false;
		}
		final CBehaviorAttack attack = (CBehaviorAttack) attacker.getCurrentBehavior();
		final CUnit targetUnit = attack.getTarget().visit(AbilityTargetVisitor.UNIT);
		return targetUnit.isUnitAlly(neutralPlayer);
	}

	/**
	 * Unlike isAttacking, needs no range check: an attacker still moving toward an ally of the
	 * neutral player counts, because the move behavior is unwrapped to its ranged behavior.
	 */
	static boolean isAttackingOrApproaching(final CUnit attacker, final CPlayer neutralPlayer) {
		CBehavior behavior = attacker.getCurrentBehavior();
		if (behavior instanceof CBehaviorMove) {
			behavior = ((CBehaviorMove) behavior).getRangedBehavior();
		}
		if (!(behavior instanceof CBehaviorAttack)) {
			return false;
		}
		final CUnit targetUnit = ((CBehaviorAttack) behavior).getTarget().visit(AbilityTargetVisitor.UNIT);
		return targetUnit != null && targetUnit.isUnitAlly(neutralPlayer);
	}

	/**
	 * Whether the ability is a creep-cast ability or an active ability whose order
	 * has a cast rule.
	 */
	static boolean isCreepSpell(final CAbility ability) {
		// Since && binds tighter than ||, the Rule lookup applies only to the single-icon active
		// branch.
		return ability instanceof CCreepCastAbility
				|| ability instanceof GenericSingleIconActiveAbility
						&& Rule.of(((GenericSingleIconActiveAbility) ability).getBaseOrderId()) != null;
	}

	/**
	 * True only while attacking a unit target that is already within attack range.
	 */
	static boolean isFighting(final CSimulation game, final CUnit unit) {
		// An attack aimed at a point, or one not yet in range, does not count as fighting.
		final CBehavior behavior = unit.getCurrentBehavior();
		if (behavior instanceof CBehaviorAttack) {
			final CBehaviorAttack attack = (CBehaviorAttack) behavior;
			return attack.getTarget().visit(AbilityTargetVisitor.UNIT) != null && attack.isWithinRange(game);
		}
		return false;
	}

	/**
	 * tryCreepCastRule skips these two orders for players that are not campaign AI, leaving them
	 * to tryCastOnHitSource.
	 */
	static boolean isHitCastOrder(final int orderId) {
		return orderId == 852488 || orderId == 852527;
	}

	/**
	 * Whether a living enemy nearby is attacking the unit or one of its mirror
	 * images from within its attack range.
	 */
	static boolean isHitInReach(final CSimulation game, final CUnit unit) {
		// The player fetched here is the unit's own, so only units not allied to it are
		// considered.
		final CPlayer enemyPlayer = game.getPlayer(unit.getPlayerIndex());
		final boolean[] awaitingHit = { false };
		game.getWorldCollision().enumUnitsInRange(unit.getX(), unit.getY(), ATTACKER_SEARCH_RANGE, other -> {
			if (!other.isDead() && !other.isUnitAlly(enemyPlayer)) {
				final CBehavior behavior = other.getCurrentBehavior();
				final CUnit targetUnit = behavior instanceof CBehaviorAttack
						? ((CBehaviorAttack) behavior).getTarget().visit(AbilityTargetVisitor.UNIT) : null;
				// Attacks on one of the unit's mirror images count the same as attacks on the
				// unit.
				if (targetUnit != null && (targetUnit == unit || isOwnImage(unit, targetUnit))
						&& ((CBehaviorAttack) behavior).isWithinRange(game)) {
					awaitingHit[0] = true;
					// Returns true from the callback after the first match, since one attacker is
					// enough.
					return true;
				}
			}
			return false;
		});
		return awaitingHit[0];
	}

	/**
	 * Every attack must reach no further than MELEE_RANGE. Attacks of 100 and 500 make the unit
	 * ranged, and a unit with no attacks is not melee.
	 */
	static boolean isMelee(final CUnit unit) {
		for (final CUnitAttack attack : unit.getCurrentAttacks()) {
			if (attack.getRange() > MELEE_RANGE) {
				return false;
			}
		}
		return !unit.getCurrentAttacks().isEmpty();
	}

	static boolean isOwnImage(final CUnit unit, final CUnit target) {
		for (final CAbility ability : unit.getAbilities()) {
			if (ability instanceof CAbilityMirrorImage && ((CAbilityMirrorImage) ability).isImage(target)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first enabled single-icon ability with this base order decides the result; if the unit
	 * has none, the result is false.
	 */
	static boolean isReadyToCast(final CSimulation game, final CUnit unit, final int orderId) {
		for (final CAbilityView ability : unit.getAbilities()) {
			if (ability instanceof GenericSingleIconActiveAbility && !ability.isDisabled()
					&& ((GenericSingleIconActiveAbility) ability).getBaseOrderId() == orderId) {
				final BooleanAbilityActivationReceiver activation = new BooleanAbilityActivationReceiver();
				ability.checkCanUse(game, unit, unit.getPlayerIndex(), orderId, true, activation);
				return activation.isOk();
			}
		}
		return false;
	}

	/**
	 * Only AIR, RANGED and HERO narrow the candidates; every other rule, and null, accepts any
	 * unit.
	 */
	static boolean isRuleTarget(final Rule rule, final CUnit target) {
		if (rule == Rule.ENEMY_AIR) {
			return target.getMovementType() == PathingGrid.MovementType.FLY;
		}
		if (rule == Rule.ENEMY_RANGED) {
			return !isMelee(target);
		}
		if (rule == Rule.ENEMY_HERO) {
			return target.getHeroData() != null;
		}
		// FAERIE, LATE and FIRST all use the ordinary ENEMY target filter.
		return true;
	}

	/**
	 * Reports whether a FIGHT or TREE spell is usable now, with TREE also needing a valid tree.
	 * Once thinks exceeds SUMMON_WAIT_THINKS, the result is false regardless.
	 */
	static boolean isSummonPending(final CSimulation game, final CUnit unit, final int thinks) {
		if (thinks > SUMMON_WAIT_THINKS) {
			return false;
		}
		for (final CAbility ability : unit.getAbilities()) {
			if (!ability.isDisabled() && ability instanceof GenericSingleIconActiveAbility) {
				final int orderId = ((GenericSingleIconActiveAbility) ability).getBaseOrderId();
				final Rule rule = Rule.of(game, unit, orderId);
				if (rule == Rule.FIGHT || rule == Rule.TREE) {
					final BooleanAbilityActivationReceiver activation = new BooleanAbilityActivationReceiver();
					ability.checkCanUse(game, unit, unit.getPlayerIndex(), orderId, true, activation);
					if (activation.isOk()
							&& (rule == Rule.FIGHT || findTree(game, unit, ability, orderId) != null)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True while the unit carries the whirlwind caster buff; tryCreepCastRule then blocks every
	 * hero cast.
	 */
	static boolean isWhirlingAround(final CUnit unit) {
		for (final CAbility ability : unit.getAbilities()) {
			if (ability instanceof CBuffWhirlWindCaster) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false only when some mirror image ability still has living images and no bladestorm
	 * has followed its cast.
	 */
	static boolean mayCastMirrorImage(final CUnit unit) {
		for (final CAbility ability : unit.getAbilities()) {
			if (ability instanceof CAbilityMirrorImage) {
				final CAbilityMirrorImage image = (CAbilityMirrorImage) ability;
				if (image.hasLivingImages() && !image.isBladestormSinceCast()) {
					return false;
				}
			}
		}
		// A caster without the ability cannot be holding back for it.
		return true;
	}

	/**
	 * Picks an ally other than the caster within cast range, plus HEAL_EXTRA_REACH when healing.
	 * For heals, it picks the lowest life fraction among allies below the heal limit (and under
	 * attack if required), so 200/1000 (0.2) beats 500/800 (0.625). Otherwise it picks the nearest
	 * ally that is under attack, or that is fighting when requireAttacked is false. When nobody
	 * fits and allowSelf is set, the caster targets itself if it is damaged (heals) or, otherwise,
	 * if it is fighting or the rule is ARMOR.
	 */
	static boolean tryAllyCast(final CSimulation game, final CUnit caster, final CAbility ability, final int orderId,
			final boolean prioritizeHealing, final boolean requireAttacked, final boolean allowSelf) {
		final float range = getCastRange(ability) + (prioritizeHealing ? HEAL_EXTRA_REACH : 0f);
		final CPlayer neutralPlayer = game.getPlayer(caster.getPlayerIndex());
		final CUnit[] bestTarget = { null };
		final double[] bestScore = { 0 };
		game.getWorldCollision().enumUnitsInRange(caster.getX(), caster.getY(), MELEE_RANGE + range, other -> {
			if (other == caster || other.isDead() || other.isHidden() || !other.isUnitAlly(neutralPlayer)
					|| !caster.canReach(other, range)) {
				return false;
			}
			final double score;
			if (prioritizeHealing) {
				if (other.getLife() >= other.getMaximumLife() * healLimit(game, caster, orderId)
						|| (requireAttacked && !isAttacked(game, other, neutralPlayer))) {
					return false;
				}
				score = other.getLife() / other.getMaximumLife();
			}
			else {
				if (requireAttacked ? !isAttacked(game, other, neutralPlayer) : !isFighting(game, other)) {
					return false;
				}
				score = caster.distance(other);
			}
			// The cheap score comparison runs before canTarget, so the full target check runs only
			// for would-be improvements.
			if ((bestTarget[0] == null || score < bestScore[0])
					&& canTarget(game, caster, ability, orderId, other)) {
				bestTarget[0] = other;
				bestScore[0] = score;
			}
			return false;
		});
		CUnit target = bestTarget[0];
		if (target == null && allowSelf
				&& (prioritizeHealing ? caster.getLife() < caster.getMaximumLife()
						: isFighting(game, caster) || Rule.of(orderId) == Rule.ARMOR)
				&& canTarget(game, caster, ability, orderId, caster)) {
			target = caster;
		}
		// True only when the order itself is accepted.
		return target != null && caster.order(game, orderId, target, true);
	}

	/**
	 * Orders the first usable FIGHT-rule spell as a no-target cast; a dead or hidden unit casts
	 * nothing.
	 */
	static boolean tryCastAfterBladestorm(final CSimulation game, final CUnit unit) {
		if (unit.isDead() || unit.isHidden()) {
			return false;
		}
		for (final CAbilityView ability : unit.getAbilities()) {
			if (!ability.isDisabled() && ability instanceof GenericSingleIconActiveAbility) {
				final int orderId = ((GenericSingleIconActiveAbility) ability).getBaseOrderId();
				if (Rule.of(game, unit, orderId) == Rule.FIGHT) {
					final BooleanAbilityActivationReceiver activation = new BooleanAbilityActivationReceiver();
					ability.checkCanUse(game, unit, unit.getPlayerIndex(), orderId, true, activation);
					if (activation.isOk() && unit.order(game, orderId, (AbilityTarget) null, true)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * When hit by an enemy while enough enemies are around, casts an on-hit spell
	 * at the attacker, or at an enemy hero attacking the caster.
	 */
	static boolean tryCastOnHitSource(final CSimulation game, final CUnit caster, final CUnit hitAttacker) {
		// Requires a living, visible enemy attacker and at least two enemies around the caster
		// before anything else is checked.
		final CPlayer neutralPlayer = game.getPlayer(caster.getPlayerIndex());
		if (hitAttacker.isDead() || hitAttacker.isHidden() || hitAttacker.isUnitAlly(neutralPlayer)
				|| countEnemiesAround(game, caster, neutralPlayer) < GROUP_CAST_MINIMUM_TARGETS) {
			return false;
		}
		// A hero already attacking the caster may replace the direct attacker as the spell target.
		final CUnit attacker = findAttackingEnemyHero(game, caster, neutralPlayer, hitAttacker);
		final CBehavior current = caster.getCurrentBehavior();
		// The caster does not start a hit response while its current behavior is a spell.
		if (current != null && current.getBehaviorCategory() == CBehaviorCategory.SPELL) {
			return false;
		}
		for (final CAbility ability : caster.getAbilities()) {
			if (!ability.isDisabled() && ability instanceof GenericSingleIconActiveAbility) {
				final int orderId = ((GenericSingleIconActiveAbility) ability).getBaseOrderId();
				// Order 852527 is aimed only at heroes; order 852488 may target any attacker.
				if (isHitCastOrder(orderId)
						&& (orderId != 852527 || attacker.getHeroData() != null)) {
					final BooleanAbilityActivationReceiver activation = new BooleanAbilityActivationReceiver();
					ability.checkCanUse(game, caster, caster.getPlayerIndex(), orderId, true, activation);
					// Needs usability, reach within cast range, target validity and an accepted
					// order, checked in that order.
					if (activation.isOk() && caster.canReach(attacker, getCastRange(ability))
							&& canTarget(game, caster, ability, orderId, attacker)
							&& caster.order(game, orderId, attacker, true)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Scans a square of side twice the cast range centered on the unit, then keeps corpses within
	 * reach; a 400 range covers x-400 to x+400. The nearest corpse that passes canTarget is
	 * ordered.
	 */
	static boolean tryCorpseCast(final CSimulation game, final CUnit unit, final CAbility ability, final int orderId) {
		final float range = getCastRange(ability);
		final CUnit[] bestCorpse = { null };
		final double[] bestDistance = { 0 };
		game.getWorldCollision().enumCorpsesInRect(
				new Rectangle(unit.getX() - range, unit.getY() - range, range * 2.0f, range * 2.0f), target -> {
					if (unit.canReach(target, range)) {
						final double distance = unit.distance(target);
						if ((bestCorpse[0] == null || distance < bestDistance[0])
								&& canTarget(game, unit, ability, orderId, target)) {
							bestCorpse[0] = target;
							bestDistance[0] = distance;
						}
					}
					return false;
				});
		final CUnit target = bestCorpse[0];
		return target != null && unit.order(game, orderId, target, true);
	}

	static boolean tryCreepCastRule(final CSimulation game, final CUnit caster, final CAbility ability,
			final CUnit target, final boolean attacking, final boolean opening, final int thinks) {
		if (!(ability instanceof GenericSingleIconActiveAbility)) {
			return false;
		}
		final int orderId = ((GenericSingleIconActiveAbility) ability).getBaseOrderId();
		// Outside campaign AI, hit-cast orders are used only through tryCastOnHitSource.
		if (isHitCastOrder(orderId) && !game.isCampaignAiPlayer(caster.getPlayerIndex())) {
			return false;
		}
		Rule rule = Rule.of(game, caster, orderId);
		// Uses the game-aware Rule.of, so campaign-hero overrides apply before any checks.
		final boolean heroGroup = rule == Rule.GROUP && caster.getHeroData() != null;
		// Heroes cast a group spell only once, as a first-strike enemy spell.
		if (heroGroup) {
			if (caster.hasCastOnce(orderId)) {
				return false;
			}
			rule = Rule.ENEMY_FIRST;
		}
		// Heroes never cast TOGGLE_ON or ENEMY_LATE spells, and cast nothing while whirling.
		if (caster.getHeroData() != null
				&& (rule == Rule.TOGGLE_ON || rule == Rule.ENEMY_LATE || isWhirlingAround(caster))) {
			return false;
		}
		// Abilities whose order has no rule are left alone.
		if (rule == null) {
			return false;
		}
		// ENEMY_OPENING is ready on an opening or on an attack after at least one think. Every
		// other rule needs everyTick or attacking, plus enough thinks: ALLY_HEAL is always ready,
		// while ENEMY_LATE needs an attack and at least 3 thinks.
		final boolean ready = rule == Rule.ENEMY_OPENING ? opening || attacking && thinks >= 1
				: (rule.everyTick || attacking) && thinks >= rule.minimumThinks;
		if (!ready) {
			return false;
		}
		final BooleanAbilityActivationReceiver activation = new BooleanAbilityActivationReceiver();
		ability.checkCanUse(game, caster, caster.getPlayerIndex(), orderId, true, activation);
		if (!activation.isOk()) {
			return false;
		}
		final boolean ordered = tryRuleCast(game, caster, ability, orderId, rule, target, thinks, opening);
		// The cast-once mark is set only after an accepted order, so a failed attempt can be
		// retried.
		if (ordered && heroGroup) {
			caster.markCastOnce(orderId);
		}
		return ordered;
	}

	/**
	 * Scans enemies in reach, skipping the given target, and keeps the nearest one that passes the
	 * filter rule and canTarget. With attacking set, candidates must be attacking an ally of the
	 * neutral player. The given target is used only when no other enemy qualifies. A rejected unit
	 * order is retried as an order at the chosen unit's position.
	 */
	static boolean tryEnemyCast(final CSimulation game, final CUnit caster, final CAbility ability, final int orderId,
			final CUnit target, final boolean attacking, final Rule filterRule, final float extraRange) {
		final float range = getCastRange(ability) + extraRange;
		// Non-melee casters aim faerie fire at flying units.
		final Rule effectiveFilterRule = filterRule == Rule.ENEMY_FAERIE && !isMelee(caster)
				? Rule.ENEMY_AIR
				: filterRule;
		final CPlayer neutralPlayer = game.getPlayer(caster.getPlayerIndex());
		final CUnit[] retainedTarget = { null };
		final double[] retainedDistance = { 0 };
		game.getWorldCollision().enumUnitsInRange(caster.getX(), caster.getY(), MELEE_RANGE + range, other -> {
			if (other == target || other.isDead() || other.isHidden() || other.isUnitAlly(neutralPlayer)
					|| !caster.canReach(other, range)
					|| (attacking && !isAttacking(game, other, neutralPlayer))
					|| !isRuleTarget(effectiveFilterRule, other)) {
				return false;
			}
			final double distance = caster.distance(other);
			if ((retainedTarget[0] == null || distance < retainedDistance[0])
					&& canTarget(game, caster, ability, orderId, other)) {
				retainedTarget[0] = other;
				retainedDistance[0] = distance;
			}
			return false;
		});
		CWidget spellTarget = retainedTarget[0];
		if (spellTarget == null && caster.canReach(target, range)
				&& (!attacking || isAttacking(game, target, neutralPlayer))
				&& isRuleTarget(effectiveFilterRule, target)
				&& canTarget(game, caster, ability, orderId, target)) {
			spellTarget = target;
		}
		return spellTarget != null
				&& (caster.order(game, orderId, spellTarget, true)
						|| caster.order(game, orderId, new AbilityPointTarget(spellTarget.getX(), spellTarget.getY()),
								true));
	}

	static boolean tryGroupCast(final CSimulation game, final CUnit caster, final CAbility ability, final int orderId,
			final CUnit target, final float enemyRange) {
		// Requires a non-hero target beyond the spell area but inside cast range. With area 200
		// and range 600, a target 400 away passes.
		if (target.getHeroData() != null || caster.canReach(target, enemyRange) || !caster.canReach(target, getCastRange(ability))) {
			return false;
		}
		final CPlayer neutralPlayer = game.getPlayer(caster.getPlayerIndex());
		final EnumSet<CTargetType> targetsAllowed = getTargetsAllowed(ability);
		final int[] attackable = { 0 };
		final boolean[] hero = { false };
		// A living enemy hero that can reach the target within twice the area cancels the cast.
		final float searchRange = enemyRange * GROUP_CAST_HERO_AREA_FACTOR;
		game.getWorldCollision().enumUnitsInRange(target.getX(), target.getY(), searchRange, other -> {
			if (other.isDead() || other.isHidden() || other.isUnitAlly(neutralPlayer)) {
				return false;
			}
			if (other.getHeroData() != null) {
				// Heroes never add to the attackable count; they only set the cancel flag.
				hero[0] |= other.canReach(target, searchRange);
			}
			else if (other.canReach(target, enemyRange)
					&& (targetsAllowed == null || other.canBeTargetedBy(game, caster, targetsAllowed))) {
				attackable[0]++;
			}
			return false;
		});
		return !hero[0] && attackable[0] >= GROUP_CAST_MINIMUM_TARGETS && caster.order(game, orderId, target, true);
	}

	/**
	 * Handles only the ALLY_HEAL, ARMOR and SELF_HEAL rules, using the context-free Rule.of. Ally
	 * casts here require the ally to be under attack and never fall back to the caster.
	 */
	static boolean tryIdleCreepCast(final CSimulation game, final CUnit caster, final CAbility ability) {
		if (!(ability instanceof GenericSingleIconActiveAbility)) {
			return false;
		}
		final int orderId = ((GenericSingleIconActiveAbility) ability).getBaseOrderId();
		final Rule rule = Rule.of(orderId);
		if (rule != Rule.ALLY_HEAL && rule != Rule.ARMOR && rule != Rule.SELF_HEAL) {
			return false;
		}
		final BooleanAbilityActivationReceiver activation = new BooleanAbilityActivationReceiver();
		ability.checkCanUse(game, caster, caster.getPlayerIndex(), orderId, true, activation);
		if (!activation.isOk()) {
			return false;
		}
		return rule == Rule.SELF_HEAL ? trySelfHeal(game, caster, ability, orderId)
				: tryAllyCast(game, caster, ability, orderId, rule == Rule.ALLY_HEAL, true, false);
	}

	/**
	 * Dispatches one rule to its targeting logic. It returns whether an order was issued, except
	 * for CORPSES, which always reports success.
	 */
	private static boolean tryRuleCast(final CSimulation game, final CUnit caster, final CAbility ability,
			final int orderId, final Rule rule, final CUnit target, final int thinks, final boolean openingHit) {
		switch (rule) {
		case ENEMY_OPENING: {
			final CPlayer neutralPlayer = game.getPlayer(caster.getPlayerIndex());
			final int currentTick = game.getGameTurnTick();
			// Opening casts are spaced out per player.
			if (openingHit && currentTick - neutralPlayer.getLastCreepOpeningCastTick() >= OPENING_CAST_SPACING_TICKS
					&& tryEnemyCast(game, caster, ability, orderId, target, false, rule, 64.0f)) {
				neutralPlayer.setLastCreepOpeningCastTick(currentTick);
				return true;
			}
			// After the first think, falls back to flying enemies within normal range.
			return thinks >= 1 && tryEnemyCast(game, caster, ability, orderId, target, false, Rule.ENEMY_AIR);
		}
		case AREA: {
			// An area spell is considered only while the caster is fighting.
			if (!isFighting(game, caster)) {
				return false;
			}
			final float area = getArea(ability);
			final EnumSet<CTargetType> targetsAllowed = getTargetsAllowed(ability);
			final CPlayer neutralPlayer = game.getPlayer(caster.getPlayerIndex());
			final int[] nearby = { 0 };
			// Counts enemies whose collision edge lies within the area.
			game.getWorldCollision().enumUnitsInRange(caster.getX(), caster.getY(), area + MELEE_RANGE, other -> {
				if (other == caster || other.isDead() || other.isHidden() || other.isUnitAlly(neutralPlayer)) {
					return false;
				}
				// Distance to the enemy's collision edge. A center 250 away with collision size 48
				// gives 202, which counts for an area of 250 but not 200.
				final double surfaceDistance = StrictMath.hypot(other.getX() - caster.getX(), other.getY() - caster.getY())
						- other.getUnitType().getCollisionSize();
				if (surfaceDistance <= area && (targetsAllowed == null || other.canBeTargetedBy(game, caster, targetsAllowed))) {
					nearby[0]++;
				}
				return false;
			});
			return nearby[0] >= AREA_CAST_MINIMUM_TARGETS && caster.order(game, orderId, (AbilityTarget) null, true);
		}
		case GROUP:
			// The spell area doubles as the enemy range that tryGroupCast compares against.
			return tryGroupCast(game, caster, ability, orderId, target, getArea(ability));

		case TOGGLE_ON: {
			final float area = getArea(ability);
			final CPlayer neutralPlayer = game.getPlayer(caster.getPlayerIndex());
			final boolean[] playerInRange = { false };
			// Stops at the first enemy the caster can reach within the area, then orders the
			// no-target toggle.
			game.getWorldCollision().enumUnitsInRange(caster.getX(), caster.getY(), area + MELEE_RANGE, other -> {
				if (!other.isDead() && !other.isHidden() && !other.isUnitAlly(neutralPlayer)
						&& caster.canReach(other, area)) {
					playerInRange[0] = true;
					return true;
				}
				return false;
			});
			return playerInRange[0] && caster.order(game, orderId, (AbilityTarget) null, true);
		}
		case ALLY_HEAL:
		case ALLY_BUFF:
			// Allows the caster to target itself only from the second think on.
			return tryAllyCast(game, caster, ability, orderId, rule == Rule.ALLY_HEAL, false, thinks >= 2);

		case BLADESTORM:
			// Holds off while order 852123 is ready and mirror image casting is allowed.
			if (isReadyToCast(game, caster, 852123) && mayCastMirrorImage(caster)) {
				return false;
			}
			// Falls through to FIGHT.
		case FIGHT:
			// Since && binds tighter than ||, the mirror image check applies only to order 852123.
			// All casts here also need the caster to be fighting and about to be hit.
			if (orderId == 852123 && !mayCastMirrorImage(caster) || !isFighting(game, caster)
					|| !isHitInReach(game, caster)) {
				return false;
			}
			return caster.order(game, orderId, (AbilityTarget) null, true);

		case SLEEP:
			// Only enemies that are attacking an ally of the neutral player are put to sleep.
			return tryEnemyCast(game, caster, ability, orderId, target, true, Rule.ENEMY);

		case SUMMON:
			// Summons are ordered only while the caster is fighting.
			return isFighting(game, caster) && caster.order(game, orderId, (AbilityTarget) null, true);

		case TREE:
			// Needs the caster to be fighting and about to be hit before a tree is searched for.
			return isFighting(game, caster) && isHitInReach(game, caster) && tryTreeCast(game, caster, ability, orderId);

		case ENEMY_HERO:
			// Tries enemy heroes first, then any enemy.
			return tryEnemyCast(game, caster, ability, orderId, target, false, Rule.ENEMY_HERO)
					|| tryEnemyCast(game, caster, ability, orderId, target, false, Rule.ENEMY);
		case ENEMY_ATTACKING:
		case ENEMY:
			// Only ENEMY_ATTACKING requires the chosen enemy to be attacking an ally.
			return tryEnemyCast(game, caster, ability, orderId, target, rule == Rule.ENEMY_ATTACKING);

		case ENEMY_AIR:
		case ENEMY_RANGED:
		case ENEMY_FAERIE:
		case ENEMY_FIRST:
		case ENEMY_LATE:
			// Each of these rules is also the filter passed to isRuleTarget.
			return tryEnemyCast(game, caster, ability, orderId, target, false, rule);

		case ARMOR:
			// Ally search without a life filter; the caster itself is allowed.
			return tryAllyCast(game, caster, ability, orderId, false, false, true);

		case SELF_BUFF:
			// Self-targeted, so the buff check in canTarget stops a recast while the buff is still
			// on.
			return canTarget(game, caster, ability, orderId, caster) && caster.order(game, orderId, caster, true);

		case CORPSES:
			// The order's result is ignored; the cast always counts as made.
			caster.order(game, new COrderNoTarget(caster.getPlayerIndex(), ability.getHandleId(), orderId, false, true),
					false, true);
			return true;

		case CORPSE_TARGET:
			// Picks the nearest targetable corpse within cast range.
			return tryCorpseCast(game, caster, ability, orderId);

		default:
			return false;
		}
	}

	/**
	 * Requires life at or below SELF_HEAL_LIFE_FRACTION of maximum (500 of 1000 passes), an
	 * attacker on the caster, and a valid self-target.
	 */
	static boolean trySelfHeal(final CSimulation game, final CUnit caster, final CAbility ability, final int orderId) {
		return caster.getLife() <= caster.getMaximumLife() * SELF_HEAL_LIFE_FRACTION
				&& isAttacked(game, caster, game.getPlayer(caster.getPlayerIndex()))
				&& canTarget(game, caster, ability, orderId, caster)
				&& caster.order(game, orderId, caster, true);
	}

	/**
	 * Orders the cast at the nearest valid tree's position, or returns false when none is found.
	 */
	static boolean tryTreeCast(final CSimulation game, final CUnit caster, final CAbility ability, final int orderId) {
		final CDestructable tree = findTree(game, caster, ability, orderId);
		return tree != null && caster.order(game, orderId, new AbilityPointTarget(tree.getX(), tree.getY()), true);
	}

	static boolean tryEnemyCast(final CSimulation game, final CUnit caster, final CAbility ability, final int orderId,
			final CUnit target, final boolean attacking, final Rule rule) {
		// Same search with no extra range beyond the cast range.
		return tryEnemyCast(game, caster, ability, orderId, target, attacking, rule, 0.0f);
	}

	static boolean tryEnemyCast(final CSimulation game, final CUnit caster, final CAbility ability, final int orderId,
			final CUnit target, final boolean attacking) {
		// A null filter rule passes every candidate through isRuleTarget.
		return tryEnemyCast(game, caster, ability, orderId, target, attacking, null);
	}
}
