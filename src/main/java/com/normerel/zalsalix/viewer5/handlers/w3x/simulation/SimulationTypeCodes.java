/*
 * Maps a fixed set of simulation classes to short string codes and finds the code for any object
 * at run time. A static initializer fills one private map through add, which rejects a class
 * registered twice, so the table does not change once class initialization finishes. of tries the
 * object's exact class, then climbs its superclass chain, then applies two instanceof fallbacks,
 * and finally returns the caller's default. has only reports whether a class has its own entry.
 * Callers need no setup call, because Java runs the static block before the first use of either
 * method.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior.ABBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior.CBehaviorAbilityBuilderBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior.CBehaviorAbilityBuilderNoTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior.CBehaviorFinishTransformation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior.CBehaviorSendOrder;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.effects.ABGroupEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.effects.ABTerrainEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer.ABTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer.AltitudeAdjustmentTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer.DelayInstantTransformationTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer.DelayTimerTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer.ManaDepletedCheckTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer.TransformationMorphAnimationTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorBoardTransport;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorFollow;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorHoldPosition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorMoveIntoRangeFor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorMoveThroughWayGate;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorPatrol;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorStop;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorStun;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.AbstractCBehaviorBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.AbstractCBehaviorRepair;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.CBehaviorHumanBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.CBehaviorHumanRepair;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.CBehaviorNightElfBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.CBehaviorOrcBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.CBehaviorRepair;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.CBehaviorUndeadBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.cargohold.CBehaviorBoard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.cargohold.CBehaviorDrop;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.cargohold.CBehaviorLoad;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.harvest.CBehaviorAcolyteHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.harvest.CBehaviorHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.harvest.CBehaviorReturnResources;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.harvest.CBehaviorWispHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.inventory.CBehaviorDropItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.inventory.CBehaviorGetItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.inventory.CBehaviorGiveItemToHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.jass.CAbstractRangedBehaviorJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.jass.CBehaviorJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.jass.CRangedBehaviorJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.root.CBehaviorRoot;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.root.CBehaviorUproot;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills.CBehaviorNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills.CBehaviorTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills.undead.dreadlord.CBehaviorCarrionSwarmDummy;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAbilityProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAttackProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAttackProjectileInstant;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAttackProjectileMissile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CCollisionProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CJassProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CPseudoProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerDamagePoint;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerFacing;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerFlyHeight;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerJassBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerJassStruct;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerNativeEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerSleepAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members and cannot be instantiated, so the map below is the single lookup
 * table for every caller.
 */
final class SimulationTypeCodes {
	/**
	 * Keyed by Class objects, which compare by identity, so each key matches one exact runtime
	 * class. Only the keys are checked for duplicates; two classes could be given the same code
	 * string and the map would accept it.
	 */
	private static final Map<Class<?>, String> CODES = new HashMap<>();

	/**
	 * Private so the class cannot be instantiated; all access goes through the static methods.
	 */
	private SimulationTypeCodes() {
		// no impl
	}

	static {
		// A class without its own code (for example a new behavior from a mod) falls
		// back to the code of its nearest registered super class.
		add(CBehavior.class, "Behavior");
		// The order of these calls does not change any lookup result, because of always starts at
		// the object's own class and walks upward. Order only matters if a class is listed twice:
		// add throws on the second listing and reports that listing's name.
		add(ABBehavior.class, "ABBehavior");
		add(CAbstractRangedBehavior.class, "AbstractRangedBehavior");
		add(AbstractCBehaviorBuild.class, "AbstractBehaviorBuild");
		add(AbstractCBehaviorRepair.class, "AbstractBehaviorRepair");
		add(CRangedBehavior.class, "RangedBehavior");
		add(CAbstractRangedBehaviorJass.class, "AbstractRangedBehaviorJass");
		add(CBehaviorAbilityBuilderBase.class, "BehaviorAbilityBuilderBase");
		add(CBehaviorAbilityBuilderNoTarget.class, "BehaviorAbilityBuilderNoTarget");
		add(CBehaviorAcolyteHarvest.class, "BehaviorAcolyteHarvest");
		add(CBehaviorAttack.class, "BehaviorAttack");
		add(CBehaviorAttackMove.class, "BehaviorAttackMove");
		add(CBehaviorBoard.class, "BehaviorBoard");
		add(CBehaviorBoardTransport.class, "BehaviorBoardTransport");
		add(CBehaviorCarrionSwarmDummy.class, "BehaviorCarrionSwarmDummy");
		add(CBehaviorDrop.class, "BehaviorDrop");
		add(CBehaviorDropItem.class, "BehaviorDropItem");
		add(CBehaviorFinishTransformation.class, "BehaviorFinishTransformation");
		add(CBehaviorFollow.class, "BehaviorFollow");
		add(CBehaviorGetItem.class, "BehaviorGetItem");
		add(CBehaviorGiveItemToHero.class, "BehaviorGiveItemToHero");
		add(CBehaviorHarvest.class, "BehaviorHarvest");
		add(CBehaviorHoldPosition.class, "BehaviorHoldPosition");
		add(CBehaviorHumanBuild.class, "BehaviorHumanBuild");
		add(CBehaviorHumanRepair.class, "BehaviorHumanRepair");
		add(CBehaviorJass.class, "BehaviorJass");
		add(CBehaviorLoad.class, "BehaviorLoad");
		add(CBehaviorMove.class, "BehaviorMove");
		add(CBehaviorMoveIntoRangeFor.class, "BehaviorMoveIntoRangeFor");
		add(CBehaviorMoveThroughWayGate.class, "BehaviorMoveThroughWayGate");
		add(CBehaviorNightElfBuild.class, "BehaviorNightElfBuild");
		add(CBehaviorNoTargetSpellBase.class, "BehaviorNoTargetSpellBase");
		add(CBehaviorOrcBuild.class, "BehaviorOrcBuild");
		add(CBehaviorPatrol.class, "BehaviorPatrol");
		add(CBehaviorRepair.class, "BehaviorRepair");
		add(CBehaviorReturnResources.class, "BehaviorReturnResources");
		add(CBehaviorRoot.class, "BehaviorRoot");
		add(CBehaviorSendOrder.class, "BehaviorSendOrder");
		add(CBehaviorStop.class, "BehaviorStop");
		add(CBehaviorStun.class, "BehaviorStun");
		add(CBehaviorTargetSpellBase.class, "BehaviorTargetSpellBase");
		add(CBehaviorUndeadBuild.class, "BehaviorUndeadBuild");
		add(CBehaviorUproot.class, "BehaviorUproot");
		add(CBehaviorWispHarvest.class, "BehaviorWispHarvest");
		add(CRangedBehaviorJass.class, "RangedBehaviorJass");
		add(CEffect.class, "Effect");
		add(CProjectile.class, "Projectile");
		add(CAttackProjectile.class, "AttackProjectile");
		add(CAbilityProjectile.class, "AbilityProjectile");
		add(CAttackProjectileInstant.class, "AttackProjectileInstant");
		add(CAttackProjectileMissile.class, "AttackProjectileMissile");
		add(CCollisionProjectile.class, "CollisionProjectile");
		add(CJassProjectile.class, "JassProjectile");
		add(CPseudoProjectile.class, "PseudoProjectile");
		add(CTimer.class, "Timer");
		add(CTimerJassBase.class, "TimerJassBase");
		add(CTimerJass.class, "TimerJass");
		add(CTimerJassStruct.class, "TimerJassStruct");
		add(CTimerNativeEvent.class, "TimerNativeEvent");
		add(CTimerSleepAction.class, "TimerSleepAction");
		add(CTimerDamagePoint.class, "TimerDamagePoint");
		add(CTimerFacing.class, "TimerFacing");
		add(CTimerFlyHeight.class, "TimerFlyHeight");
		// These nested classes are named through their outer types without an import, so those
		// outer types are in this package. They are keyed like any other class: of matches them
		// exactly or through their superclasses.
		add(CUnit.CTimerUnitFade.class, "TimerUnitFade");
		add(CSimulation.FogUpdateTimer.class, "FogUpdateTimer");
		add(CTerrainDeformations.UpdateTimer.class, "TerrainDeformationTimer");
		add(ABTimer.class, "ABTimer");
		add(AltitudeAdjustmentTimer.class, "AltitudeAdjustmentTimer");
		add(DelayInstantTransformationTimer.class, "DelayInstantTransformationTimer");
		add(DelayTimerTimer.class, "DelayTimerTimer");
		add(ManaDepletedCheckTimer.class, "ManaDepletedCheckTimer");
		add(TransformationMorphAnimationTimer.class, "TransformationMorphAnimationTimer");
		add(ABGroupEffect.class, "ABGroupEffect");
		add(ABTerrainEffect.class, "ABTerrainEffect");
	}

	/**
	 * Map.put returns the previous value for the key, so a non-null result means the class already
	 * had a code. The exception is thrown from the static initializer, so Java reports it as
	 * ExceptionInInitializerError on first use, and later uses fail with NoClassDefFoundError.
	 * Every name passed here is a non-null literal, which keeps the null check from being fooled
	 * by a stored null.
	 */
	private static void add(Class<?> theClass, String name) {
		if (CODES.put(theClass, name) != null) {
			throw new IllegalStateException("Two codes for one type: " + name);
		}
	}

	/**
	 * Checks exact registration only and does not walk superclasses. For example, an unregistered
	 * class whose parent maps to "Timer" gives false here, even though of would return "Timer" for
	 * an instance of it.
	 */
	public static boolean has(Class<?> clazz) {
		return CODES.containsKey(clazz);
	}

	/**
	 * A null object always yields "-", whatever defaultCode is. defaultCode is returned unchanged
	 * when nothing matches, so a null default can produce a null result.
	 */
	public static String of(Object object, String defaultCode) {
		if (object == null) {
			return "-";
		}
		// getClass returns the runtime class, so a subclass instance is looked up under its own
		// class first and not under the declared type of the variable.
		Class<?> clazz = object.getClass();
		// The loop ends when getSuperclass returns null, which happens after Object. Object has no
		// entry, so an unmatched chain falls through to the checks below. Example: class C extends
		// B, B extends A, and only A is registered as "X". C misses, B misses, A hits, and the
		// result is "X".
		while (clazz != null) {
			String value = CODES.get(clazz);
			if (value != null) {
				return value;
			}
			// Moves to the parent class on each miss, so the nearest registered ancestor wins over
			// any more distant one.
			clazz = clazz.getSuperclass();
		}
		// getSuperclass follows only the extends chain and never implemented interfaces. A type
		// that is a CBehavior only through an interface is therefore missed by the loop and gets
		// "Behavior" here. These checks run only after the whole chain misses, so a registered
		// ancestor always takes precedence.
		if (object instanceof CBehavior) {
			return CODES.get(CBehavior.class);
		}
		// Handles CEffect the same way. An object that is both a CBehavior and a CEffect gets
		// "Behavior", because that check comes first.
		if (object instanceof CEffect) {
			return CODES.get(CEffect.class);
		}
		// Reached only when no class in the chain is registered and neither instanceof check
		// holds.
		return defaultCode;
	}

}
