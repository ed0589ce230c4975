/*
 * Static helpers that settle what happens when a unit is hit. Listener checks on the target can
 * veto an ability effect or projectile, or make an attack miss. Priority-ordered passes let attack
 * modifiers rewrite attack settings. The damage pipeline runs as follows: skip dead, removed and
 * immune targets; fire "damaging" triggers that may rewrite the amount and types; apply listener,
 * attack-type, armor, handicap, cheat and illusion adjustments; fire "damaged" triggers; lower
 * life with clamps; then run damage-taken listeners and either kill the unit or update its aggro
 * state. All state read or written lives on the CUnit and the simulation, not here.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.parsers.jass.scope.CDamageEvent;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.listeners.CUnitAbilityEffectReactionListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDefenseType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackDamageTakenListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackDamageTakenModificationListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackDamageTakenModificationListenerDamageModResult;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackEvasionListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackFinalDamageTakenModificationListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.replacement.CUnitAttackModifier;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.replacement.CUnitAttackSettings;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.replacement.CUnitPriorityLoopData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAttackProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.listeners.CUnitAbilityProjReactionListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.listeners.CUnitAttackProjReactionListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CWidgetEvent;

import java.util.ArrayList;
import java.util.List;

final class CUnitDamage {
	/**
	 * Private constructor, so the class is only a holder of static methods.
	 */
	private CUnitDamage() {
	}

	/**
	 * Asks each ability-effect reaction listener on the target in turn and returns true only if
	 * none returned false. After the first false, later listeners are still iterated but not
	 * called. The list is copied, so a listener may add or remove listeners during onHit. An empty
	 * list yields true.
	 */
	public static boolean checkForAbilityEffectReaction(final CUnit targetUnit, final CSimulation simulation,
			final CUnit caster, final CAbility lightningAttackBase) {
		boolean result = true;
		for (final CUnitAbilityEffectReactionListener unitAbilityEffectReactionListener : new ArrayList<>(
				targetUnit.abilityEffectReactionListeners)) {
			if (result) {
				result &= unitAbilityEffectReactionListener.onHit(simulation, caster, targetUnit, lightningAttackBase);
			}
		}
		return result;
	}

	/**
	 * Same veto chain as checkForAbilityEffectReaction, but over the target's ability-projectile
	 * reaction listeners.
	 */
	public static boolean checkForAbilityProjReaction(final CUnit targetUnit, final CSimulation simulation,
			final CUnit caster, final CProjectile blizzardMissile) {
		boolean result = true;
		for (final CUnitAbilityProjReactionListener unitAbilityProjReactionListener : new ArrayList<>(
				targetUnit.abilityProjReactionListeners)) {
			if (result) {
				result &= unitAbilityProjReactionListener.onHit(simulation, caster, targetUnit, blizzardMissile);
			}
		}
		return result;
	}

	/**
	 * Applies attack modifiers one priority level at a time, starting at level 0. maxPriority
	 * grows as modifiers report higher levels, so the loop reaches the highest level seen. For
	 * example, with modifiers at priorities 0 and 2, pass 0 applies the first and raises
	 * maxPriority to 2, pass 1 applies none, and pass 2 applies the second. Negative priorities
	 * never match a level. Returns the same settings object it was given.
	 */
	public static CUnitAttackSettings checkForAttackModification(final CUnit unit, final CSimulation game,
			final AbilityTarget target, final CUnitAttack attack, CUnitAttackSettings attackSettings) {
		if (!unit.attackModifiers.isEmpty()) {
			final CUnitPriorityLoopData data = new CUnitPriorityLoopData();
			int maxPriority = 0;
			// Priority is asked again on every pass with the current settings, so earlier
			// modifications can change a modifier's level.
			for (int i = 0; i <= maxPriority; i++) {
				data.startLoop(i);
				for (final CUnitAttackModifier attackModifier : new ArrayList<>(unit.attackModifiers)) {
					final int priority = attackModifier.getPriority(game, unit, target, attack, attackSettings);
					if (priority > maxPriority) {
						maxPriority = priority;
					}
					// data can suppress the rest of the current level, and data.end() stops all
					// later levels.
					if ((priority == i) && !data.skipCurrentLevel()
							&& attackModifier.checkApplication(game, unit, target, attack, attackSettings)) {
						attackModifier.applyModification(game, unit, target, attack, attackSettings, data);
					}
				}
				if (data.end()) {
					break;
				}
			}
		}
		return attackSettings;
	}

	/**
	 * Same level-by-level loop as checkForAttackModification, but it uses the pre-launch check and
	 * apply hooks of each modifier.
	 */
	public static CUnitAttackSettings checkForAttackPreLaunchModification(final CUnit unit, final CSimulation game,
			final AbilityTarget target, final CUnitAttack attack, CUnitAttackSettings attackSettings) {
		if (!unit.attackModifiers.isEmpty()) {
			final CUnitPriorityLoopData data = new CUnitPriorityLoopData();
			int maxPriority = 0;
			for (int i = 0; i <= maxPriority; i++) {
				data.startLoop(i);
				for (final CUnitAttackModifier attackModifier : new ArrayList<>(unit.attackModifiers)) {
					final int priority = attackModifier.getPriority(game, unit, target, attack, attackSettings);
					if (priority > maxPriority) {
						maxPriority = priority;
					}
					if ((priority == i) && !data.skipCurrentLevel()
							&& attackModifier.checkPreLaunchApplication(game, unit, target, attack, attackSettings)) {
						attackModifier.applyPreLaunchModification(game, unit, target, attack, attackSettings, data);
					}
				}
				if (data.end()) {
					break;
				}
			}
		}
		return attackSettings;
	}

	/**
	 * Same veto chain as checkForAbilityProjReaction, but over attack-projectile reaction
	 * listeners.
	 */
	public static boolean checkForAttackProjReaction(final CUnit targetUnit, final CSimulation simulation,
			final CUnit caster, final CAttackProjectile blizzardMissile) {
		boolean result = true;
		for (final CUnitAttackProjReactionListener unitAbilityProjReactionListener : new ArrayList<>(
				targetUnit.attackProjReactionListeners)) {
			if (result) {
				result &= unitAbilityProjReactionListener.onHit(simulation, caster, targetUnit, blizzardMissile);
			}
		}
		return result;
	}

	/**
	 * Only attacks against non-illusions can be evaded. Listeners are asked in order until one
	 * reports a miss. Returns false for spells, for illusion targets and for an empty listener
	 * list.
	 */
	public static boolean checkForMiss(final CUnit targetUnit, final CSimulation simulation, final CUnit source,
			final boolean isAttack, final boolean isRanged, final CAttackType attackType,
			final CDamageType damageType, final float weaponDamage, final float attackDamage) {
		boolean miss = false;
		if (isAttack && !(targetUnit.illusionState.illusion)) {
			for (final CUnitAttackEvasionListener evasionListener : new ArrayList<>(targetUnit.evasionListeners)) {
				if (!miss) {
					miss |= evasionListener.onAttack(simulation, source, targetUnit, isAttack, isRanged, damageType);
				}
			}
		}
		return miss;
	}

	public static float damage(final CUnit targetUnit, final CSimulation simulation, final CUnit source,
			final CDamageFlags damageFlags, final CAttackType attackType, final CDamageType damageType,
			final String weaponSoundTypeName, final float attackDamage) {
		// Treats the whole amount as permanent damage with zero bonus.
		return damage(targetUnit, simulation, source, damageFlags, attackType, damageType, weaponSoundTypeName,
				attackDamage, 0);
	}

	public static float damage(final CUnit targetUnit, final CSimulation simulation, final CUnit source,
			final CDamageFlags damageFlags, CAttackType attackType, CDamageType damageType,
			String originalWeaponSoundTypeName, float permanentDamage, float bonusDamage) {
		// A dead, removed or pending-removal target returns 0 before any event or listener runs.
		final boolean alreadyDead = targetUnit.isDead();
		if (alreadyDead) {
			return 0;
		}
		if (targetUnit.isRemovedFromGame() || simulation.isRemovalPending(targetUnit)) {
			return 0;
		}
		// if the target is immune, then we do not fire damaging events or anything
		if (isImmuneToDamage(targetUnit, simulation, damageFlags, attackType, damageType)) {
			return 0;
		}
		float result = 0;
		String weaponSoundTypeName = originalWeaponSoundTypeName;
		// Life is lowered only if the target is vulnerable, or the flags ignore invulnerability,
		// or the flags limit damage to summons while the gameplay constant lets invulnerable
		// summons take it and the target is summoned. Otherwise result stays 0, but damage-taken
		// listeners and the death or aggro handling below still run.
		if (!targetUnit.invulnerability.invulnerable || ((damageFlags != null) && (damageFlags.isIgnoreInvulnerable()
				|| (damageFlags.isOnlyDamageSummons()
						&& simulation.getGameplayConstants().isInvulnerableSummonsTakeDispelDamage()
						&& targetUnit.isUnitType(CUnitTypeJass.SUMMONED))))) {
			final float syntheticDamage = permanentDamage + bonusDamage;
			final CDamageEvent instance = fireDamagingEvents(targetUnit, simulation, source, damageFlags, attackType,
					damageType, originalWeaponSoundTypeName, syntheticDamage);
			// If a damaging trigger changed the amount, the new amount becomes all permanent and
			// the bonus is dropped. For example, 10 permanent plus 5 bonus changed to 12 becomes
			// 12 and 0. Attack type, damage type and sound are always taken from the event.
			if (instance != null) {
				if (instance.getDamage() != syntheticDamage) {
					permanentDamage = instance.getDamage();
					bonusDamage = 0;
				}
				attackType = instance.getAttackType();
				damageType = instance.getDamageType();
				weaponSoundTypeName = instance.getWeaponSoundType();
			}

			// Modification listeners adjust the permanent and bonus parts held in result1, which
			// computeFinalDamage later combines.
			final CUnitAttackDamageTakenModificationListenerDamageModResult result1 = new CUnitAttackDamageTakenModificationListenerDamageModResult(
					permanentDamage, bonusDamage);
			for (final CUnitAttackDamageTakenModificationListener damageTakenModificationListener : new ArrayList<>(
					targetUnit.damageTakenModificationListeners)) {
				damageTakenModificationListener.onDamage(simulation, source, targetUnit, damageFlags, attackType,
						damageType, result1);
			}

			// Starts from the ratio of attack type against defense type. A building under
			// construction is treated as NORMAL defense.
			float remainingDamage = simulation.getGameplayConstants().getDamageRatioAgainst(attackType,
					targetUnit.isBuilding() && targetUnit.isConstructing() ? CDefenseType.NORMAL
							: targetUnit.getDefenseType());

			final float defense = targetUnit.defenseState.currentDefense;
			float defenseModifer;
			// Armor applies only to NORMAL damage on a unit that is not a building under
			// construction. With getDefenseArmor() of 0.06 and armor 5, the modifier is 1 -
			// 0.3/1.3 ≈ 0.769. With armor -2 it is 2 - 0.94^2 ≈ 1.116.
			if ((damageType == CDamageType.NORMAL) && (!targetUnit.isBuilding() || !targetUnit.isConstructing())) {
				if (defense >= 0) {
					defenseModifer = 1.0f
							- ((simulation.getGameplayConstants().getDefenseArmor() * defense)
									/ (1 + (simulation.getGameplayConstants().getDefenseArmor() * defense)));
				}
				else {
					defenseModifer = 2.0f
							- (float) StrictMath.pow(1.0f - simulation.getGameplayConstants().getDefenseArmor(),
									-defense);
				}

			}
			else {
				defenseModifer = 1.0f;
			}
			remainingDamage = remainingDamage * defenseModifer;

			// Scales ratio times armor modifier by the listener-adjusted damage. For example,
			// ratio 1.5, modifier 0.769 and final damage 20 give about 23.1.
			remainingDamage *= result1.computeFinalDamage();
			// cheat 1: the cheating attacker deals 100x damage, the cheating target takes none
			if ((source != null) && (remainingDamage > 0)) {
				// Handicap scales only positive damage from a known source. The source cheat
				// replaces the value with 100 times the final damage, discarding ratio, armor and
				// handicap.
				remainingDamage *= simulation.getPlayer(source.getPlayerIndex()).getHandicapDamage();
				if (simulation.getPlayer(source.getPlayerIndex()).hasCheat(1)) {
					remainingDamage = 100 * result1.computeFinalDamage();
				}
			}
			// The target's cheat zeroes positive damage, so it runs after the source cheat and
			// wins over it.
			if ((remainingDamage > 0) && simulation.getPlayer(targetUnit.getPlayerIndex()).hasCheat(1)) {
				remainingDamage = 0;
			}
			// Final listeners are chained: each receives the previous listener's output and
			// returns the new amount.
			for (final CUnitAttackFinalDamageTakenModificationListener damageTakenModificationListener : new ArrayList<>(
					targetUnit.finalDamageTakenModificationListeners)) {
				remainingDamage = damageTakenModificationListener.onDamage(simulation, source, targetUnit, damageFlags,
						attackType, damageType, remainingDamage);
			}
			if (targetUnit.illusionState.illusion) {
				remainingDamage *= targetUnit.illusionState.illusionDamageTakenFactor;
			}

			// Aggro acquisition uses the pre-mitigation permanent plus bonus amount, not
			// remainingDamage.
			CUnitAggro.acquireAttackerOnHit(targetUnit, simulation, source, permanentDamage + bonusDamage);

			final List<CWidgetEvent> list = targetUnit
					.getEventList(JassGameEventsWar3.EVENT_UNIT_DAMAGED);
			final CPlayer kingdomPlayer = simulation.getPlayer(targetUnit.getPlayerIndex());
			final boolean hasPlayerEvent = (kingdomPlayer != null) && kingdomPlayer
					.hasPlayerEvents(JassGameEventsWar3.EVENT_PLAYER_UNIT_DAMAGED);
			// The damaged event is built only when a unit or player trigger is registered.
			// Triggers may change its damage, which is read back afterwards.
			if (((list != null) && !list.isEmpty()) || hasPlayerEvent) {
				final boolean isAttack = (damageFlags != null) && damageFlags.isAttack();
				final boolean isRanged = (damageFlags != null) && damageFlags.isRanged();
				final CDamageEvent event = new CDamageEvent(targetUnit, source, false, isAttack, isRanged,
						remainingDamage, attackType, damageType, weaponSoundTypeName);
				if (list != null) {
					for (final CWidgetEvent trigger : CEventLists.firing(list)) {
						trigger.fire(targetUnit,
								CommonTriggerExecutionScope.unitDamageScope(
										JassGameEventsWar3.EVENT_UNIT_DAMAGED, trigger.getTrigger(), event, null));
					}
				}
				if (hasPlayerEvent) {
					kingdomPlayer.fireUnitDamageEvents(event, JassGameEventsWar3.EVENT_PLAYER_UNIT_DAMAGED);
				}
				remainingDamage = event.getDamage();
			}
			final float previousLife = targetUnit.life;
			// Records whether life was already above maximum before the hit, which decides the
			// healing clamp below.
			final boolean overlifed = previousLife > targetUnit.stats.maximumLife;
			targetUnit.life -= remainingDamage;
			// Negative final damage heals. Life is capped at maximum unless it was already over
			// it. With maximum 100 and life 95, damage -10 gives 105, capped to 100. From 120,
			// life becomes 130 uncapped.
			if ((result1.computeFinalDamage() < 0) && !overlifed) {
				if (targetUnit.life > targetUnit.stats.maximumLife) {
					targetUnit.life = targetUnit.stats.maximumLife;
				}
			}
			float newLife;
			// Nonlethal damage leaves at least 1 life. Otherwise life is floored at 0.
			if (damageFlags.isNonlethal() && (targetUnit.life < 1.0f)) {
				targetUnit.life = 1.0f;
				newLife = 1.0f;
			}
			else {
				newLife = targetUnit.life;
				if (newLife < 0.0f) {
					targetUnit.life = 0.0f;
					newLife = 0.0f;
				}
			}
			// result is the amount after events and before clamping, so it can exceed the life
			// actually lost.
			result = remainingDamage;

			final CUnitProductionState production = targetUnit.production;
			// Construction damage adds up the actual life lost, taken after the clamps.
			if (production.constructing && (newLife < previousLife)) {
				final float damageDone = previousLife - newLife;
				production.constructionDamage = damageDone + production.constructionDamage;
			}

			targetUnit.stateNotifier.lifeChanged();
			// previousLife lets the state check compare life before and after the change.
			CUnitStats.checkStateEvents(targetUnit, false, previousLife);
		}

		// Damage-taken listeners run for every non-immune call, with result 0 when the
		// invulnerability gate blocked the damage.
		for (final CUnitAttackDamageTakenListener damageTakenListener : new ArrayList<>(
				targetUnit.damageTakenListeners)) {
			damageTakenListener.onDamage(simulation, source, targetUnit, damageFlags, damageType, permanentDamage,
					bonusDamage, result);
		}

		// The damage event fires for every non-immune call. The attacked event fires only when a
		// source dealt positive damage.
		simulation.unitDamageEvent(targetUnit, weaponSoundTypeName, targetUnit.unitType.getArmorType());
		if ((source != null) && (result > 0)) {
			simulation.unitAttackedEvent(targetUnit, source);
		}
		if (targetUnit.isDead()) {
			if (!alreadyDead) {
				// Exploding damage marks non-hero units to explode before the kill is processed.
				if (damageFlags.isExplode() && !targetUnit.unitType.isHero()) {
					targetUnit.setExplodesOnDeath(true);
				}
				CUnitDeath.kill(targetUnit, simulation, source);
				CUnitAggro.alertCampOfKilled(targetUnit, simulation, source, permanentDamage + bonusDamage);
			}
		}
		else {
			// The target queues an attack back only for positive raw damage while it is idle,
			// returning from a lost target, attack-moving, stunned awake, or a fleeing critter.
			if ((permanentDamage + bonusDamage > 0) && (targetUnit.isIdleForAttack()
					|| CUnitAggro.isReturningFromLostTarget(targetUnit) || CUnitAggro.isAttackMoving(targetUnit)
					|| CUnitAggro.isStunnedAwake(targetUnit)
					|| (targetUnit.isFleeing() && targetUnit.isCritter()))) {
				targetUnit.queueAttackBack(simulation, source, true, false);
				// When the queued attack-back source is this attacker, a computer-controlled,
				// non-neutral-aggressive owner also flags the hit as coming from a harmful area
				// hurting the unit.
				if ((source != null) && (targetUnit.aggro.pendingAttackBackSource == source)) {
					if (simulation.castsSpellsByItself(targetUnit.getPlayerIndex())
							&& !simulation.isNeutralAggressive(targetUnit.getPlayerIndex())
							&& simulation.getHarmfulAreas().hurtsUnit(simulation, targetUnit, source)) {
						targetUnit.aggro.pendingAttackBackFromArea = true;
					}
				}
			}
			// Combat and hurt ticks share the current tick, which is then copied to the source so
			// both units count as in combat.
			targetUnit.aggro.lastCombatTick = simulation.getGameTurnTick();
			targetUnit.aggro.lastHurtTick = targetUnit.aggro.lastCombatTick;
			// Self-inflicted damage is not noted as a hit.
			if ((source != null) && (source != targetUnit)) {
				CUnitAggro.noteHit(targetUnit, simulation, source);
			}
			CUnitUpdate.wakeByHit(targetUnit, simulation);
			if (source != null) {
				source.aggro.lastCombatTick = targetUnit.aggro.lastCombatTick;
			}
			CUnitAggro.callForHelp(targetUnit, simulation, source);
		}
		return result;
	}

	/**
	 * Builds a damaging-phase event (the true flag) only when a unit or player trigger listens.
	 * Unit triggers fire before player ones, and all of them see the same event object. Returns
	 * null when nothing listens, which damage() treats as no change.
	 */
	private static CDamageEvent fireDamagingEvents(final CUnit targetUnit, final CSimulation simulation,
			final CUnit source, final CDamageFlags damageFlags, final CAttackType attackType,
			final CDamageType damageType, final String weaponSoundTypeName, float remainingDamage) {
		final List<CWidgetEvent> list = targetUnit
				.getEventList(JassGameEventsWar3.EVENT_UNIT_DAMAGING);
		final CPlayer kingdomPlayer = simulation.getPlayer(targetUnit.getPlayerIndex());
		final boolean hasPlayerEvent = (kingdomPlayer != null)
				&& kingdomPlayer.hasPlayerEvents(JassGameEventsWar3.EVENT_PLAYER_UNIT_DAMAGING);
		if (((list != null) && !list.isEmpty()) || hasPlayerEvent) {
			final boolean isAttack = (damageFlags != null) && damageFlags.isAttack();
			final boolean isRanged = (damageFlags != null) && damageFlags.isRanged();
			final CDamageEvent event = new CDamageEvent(targetUnit, source, true, isAttack, isRanged, remainingDamage,
					attackType, damageType, weaponSoundTypeName);
			if (list != null) {
				for (final CWidgetEvent trigger : CEventLists.firing(list)) {
					trigger.fire(targetUnit,
							CommonTriggerExecutionScope.unitDamageScope(JassGameEventsWar3.EVENT_UNIT_DAMAGING,
									trigger.getTrigger(), event, null));
				}
			}
			if (hasPlayerEvent) {
				kingdomPlayer.fireUnitDamageEvents(event, JassGameEventsWar3.EVENT_PLAYER_UNIT_DAMAGING);
			}
			return event;
		}
		return null;
	}

	/**
	 * Fires damaged-phase triggers for a spell hit with zero damage, SPELLS attack type, MAGIC
	 * damage type and a fixed sound name. It does not change life or call any listener.
	 */
	public static void fireSpellHitEvent(final CUnit targetUnit, final CSimulation simulation, final CUnit source) {
		final List<CWidgetEvent> list = targetUnit
				.getEventList(JassGameEventsWar3.EVENT_UNIT_DAMAGED);
		final CPlayer kingdomPlayer = simulation.getPlayer(targetUnit.getPlayerIndex());
		final boolean hasPlayerEvent = (kingdomPlayer != null)
				&& kingdomPlayer.hasPlayerEvents(JassGameEventsWar3.EVENT_PLAYER_UNIT_DAMAGED);
		if (((list != null) && !list.isEmpty()) || hasPlayerEvent) {
			final boolean isAttack = false;
			final boolean isRanged = false;
			final CDamageEvent event = new CDamageEvent(targetUnit, source, false, isAttack, isRanged, 0,
					CAttackType.SPELLS, CDamageType.MAGIC, "WHOKNOWS");
			if (list != null) {
				for (final CWidgetEvent trigger : CEventLists.firing(list)) {
					trigger.fire(targetUnit,
							CommonTriggerExecutionScope.unitDamageScope(JassGameEventsWar3.EVENT_UNIT_DAMAGED,
									trigger.getTrigger(), event, null));
				}
			}
			if (hasPlayerEvent) {
				kingdomPlayer.fireUnitDamageEvents(event, JassGameEventsWar3.EVENT_PLAYER_UNIT_DAMAGED);
			}
		}
	}

	/**
	 * Summon-only flags make every target that is neither an illusion nor summoned immune. Which
	 * immunity rules apply next depends on the gameplay constant.
	 */
	public static boolean isImmuneToDamage(final CUnit targetUnit, final CSimulation simulation,
			final CDamageFlags damageFlags, final CAttackType attackType, final CDamageType damageType) {
		if ((damageFlags != null) && damageFlags.isOnlyDamageSummons() && !(targetUnit.illusionState.illusion)
				&& !(targetUnit.isUnitType(CUnitTypeJass.SUMMONED))) {
			return true;
		}

		if (simulation.getGameplayConstants().isMagicImmuneResistsDamage()) {
			// Magic-ness is checked first, so a hit that is magic by either type never reaches the
			// ethereal check. Limited magic immunity is bypassed only by the pass flag.
			if (attackType.isMagic() || damageType.isMagic()) {
				if (targetUnit.isMagicImmune() || (targetUnit.isLimitedMagicImmune()
						&& !damageFlags.isPassLimitedMagicImmune())) {
					return true;
				}
			}
			else if (attackType.isPhysical() || damageType.isPhysical()) {
				if (targetUnit.isUnitType(CUnitTypeJass.ETHEREAL)) {
					return true;
				}
			}
		}
		else {
			// Without the constant, only the old magic damage type is resisted, and ethereal units
			// get no immunity here.
			if (damageType.isOldMagic()) {
				if (targetUnit.isMagicImmune() || (targetUnit.isLimitedMagicImmune()
						&& !damageFlags.isPassLimitedMagicImmune())) {
					return true;
				}
			}
		}
		return false;
	}
}
