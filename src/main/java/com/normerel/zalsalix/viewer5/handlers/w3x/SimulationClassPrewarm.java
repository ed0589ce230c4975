/*
 * Loads and statically initializes a fixed list of classes so that work happens during map loading
 * rather than when each class is first touched. names builds the list, qualified turns each entry
 * into a binary class name, and load resolves one entry through Class.forName with initialization
 * turned on. queue passes the whole list, with load as the per-entry action, to the map loader's
 * addSlices. Failures are absorbed one name at a time, so a bad entry does not stop the others. No
 * state is kept between calls, and the list is rebuilt on every call to names.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import java.io.IOException;
import java.util.Arrays;

/**
 * Loads and initializes simulation, rendering and JASS classes ahead of their
 * first use by queuing one map loader slice per class name. Names that do not
 * start with "com." are relative to the simulation package.
 */
final class SimulationClassPrewarm {

	/**
	 * Prefix for every entry that does not start with "com.". It ends in a dot, so plain
	 * concatenation with "CUnitStats" or "unit.StateModBuff" gives a complete package-qualified
	 * name with no separator to add.
	 */
	private static final String SIMULATION = "com.normerel.zalsalix.viewer5.handlers.w3x.simulation.";

	/**
	 * The class has only static members, so the private constructor keeps it from being
	 * instantiated.
	 */
	private SimulationClassPrewarm() {
	}

	/**
	 * Returns a new array on each call, so a caller such as queue gets its own copy and cannot
	 * change the list seen by later callers. Array order is the order in which the entries reach
	 * the loader. Entries either are relative to SIMULATION or are fully qualified with "com.".
	 * Entries with '$' name nested or anonymous classes, such as "CSimulation$1". A repeated entry
	 * would only resolve the class that is already loaded, because Class.forName returns the same
	 * Class object for a name it has already loaded.
	 */
	public static String[] names() {
		// The blank lines inside the initializer only group entries visually. They add no elements
		// and do not change the order.
		return new String[] {
			"campaign.CImage",
			"com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUbersplat",
			"sound.AbstractCSound",
			"sound.CSoundFromLabel",
			"sound.CSoundParameters",
			"com.normerel.zalsalix.parsers.jass.WorldNatives$1",
			"sound.CSoundFilename",
			"com.normerel.zalsalix.viewer5.handlers.w3x.SharedFileSounds$Entry",
			"com.normerel.zalsalix.parsers.jass.triggers.CRect",
			"com.normerel.zalsalix.viewer5.handlers.w3x.camera.CameraSetup$1",
			"CSimulation$1",
			"com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer$CreatedDestructable",
			"com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid$PathingType",
			"com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderItem",
			"com.normerel.zalsalix.viewer5.handlers.w3x.SplatModel",
			"com.normerel.zalsalix.viewer5.handlers.w3x.SplatModel$SplatMover",
			"com.normerel.zalsalix.viewer5.handlers.w3x.SplatModel$Batch",
			"unit.StateModBuff",
			"unit.NonStackingStatBuffs",
			"CUnitDeathState",
			"CUnitAggroState",
			"CUnitProductionState",
			"CUnit$QueueItemType",
			"CUnitVisibilityState",
			"CUnitAcquisitionState",
			"CUnitOrderState",
			"CUnitRescueState",
			"CUnitStatsState",
			"CUnitDefenseState",
			"CUnitIllusionState",
			"CUnitMovementState",
			"CUnitInvulnerabilityState",
			"CUnitPlacementState",
			"CUnitBlockedState",
			"CUnitFoodState",
			"CUnitAutoState",
			"CUnitStateListener$CUnitStateNotifier",
			"behaviors.CBehaviorStop",
			"combat.attacks.listeners.CUnitDefaultAccuracyCheckListener",
			"players.vision.CUnitAttackVisionFogModifier",
			"CUnitStats",
			"unit.CUnitStateEvent",
			"CUnitStats$1",
			"combat.attacks.listeners.CUnitDefaultLifestealListener",
			"combat.attacks.listeners.CUnitDefaultThornsListener",
			"combat.CSpellDamageFlags",

			"com.normerel.zalsalix.viewer5.handlers.mdx.EventObjectUbr",
			"com.normerel.zalsalix.viewer5.handlers.mdx.EventObjectSpn",
			"com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.OrientationInterpolation",
			"abilities.GetAbilityByRawcodeVisitor",
			"abilities.generic.AbstractCAbilityDoNothing",
			"abilities.CAbilityGenericDoNothing",
			"CUnitPlacement",
			"region.CRegionEnumFunction",
			"CUnitPlacement$RegionCheckerImpl",
			"CUnitOrders",
			"CUnitAcquisition",
			"CUnitAcquisition$AutoAttackTargetFinderEnum",
			"CUnitAcquisition$AutocastTargetFinderEnum",
			"util.BooleanAbilityTargetCheckReceiver",
			"CUnitVisibility",
			"CUnitVisionStamp",
			"CUnitUpdate",
			"abilities.hero.CAbilityHero",
			"CUnitProduction",
			"CComputerWorkers",
			"abilities.types.CAbilityType$LevelDataFactory",
			"abilities.generic.GenericNoIconAbility",
			"abilities.generic.AbstractGenericNoIconAbility",
			"abilities.generic.AbstractCAbilityPassiveNoOrders",
			"abilities.combat.CAbilityInvulnerable",
			"abilitybuilder.types.impl.CAbilityTypeAbilityTemplateBuilder$1",
			"abilities.generic.GenericSingleIconPassiveAbility",
			"abilities.generic.AbilityGenericSingleIconPassiveAbility",
			"abilitybuilder.ability.template.AbstractCAbilityAbilityBuilderAuraTemplate",
			"abilitybuilder.ability.template.CAbilityAbilityBuilderStatAuraTemplate",
			"abilitybuilder.ability.template.AuraCheckClock",
			"abilitybuilder.parser.template.StatBuffType$1",
			"abilitybuilder.ability.template.CAbilityAbilityBuilderStatAuraTemplate$1",
			"abilitybuilder.buff.ABGenericAuraBuff",
			"com.normerel.zalsalix.viewer5.handlers.w3x.MapViewerEffects$1",
			"util.SimulationRenderComponentModel$1",
			"com.normerel.interpreter.ast.scope.trigger.Trigger$ActionsThread",
			"com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent$DoNothing",
			"com.normerel.zalsalix.parsers.jass.triggers.TriggerEventHandle",
			"com.normerel.interpreter.ast.value.visitor.CodeJassValueVisitor",
			"com.normerel.interpreter.ast.scope.trigger.Trigger$JassThreadActionFunc",
			"com.normerel.zalsalix.parsers.jass.triggers.TriggerAction",
			"com.normerel.zalsalix.viewer5.handlers.mdx.RibbonEmitter",
			"com.normerel.zalsalix.viewer5.handlers.mdx.Ribbon",
			"abilities.upgrade.CAbilityUpgrade",
			"abilities.blight.CAbilityBlight",
			"abilitybuilder.types.impl.CAbilityTypeAbilityBuilder$1",
			"abilitybuilder.ability.AbilityBuilderAbility",
			"abilitybuilder.ability.AbilityBuilderPassiveAbility",
			"abilitybuilder.ability.CAbilityAbilityBuilderPassive",
			"abilities.CAbilityDisableType",
			"abilities.queue.CAbilityReviveHero",
			"com.normerel.zalsalix.viewer5.handlers.mdx.EventObjectSpl",

			"abilities.CAbilityMove",
			"behaviors.CBehaviorMove",
			"behaviors.CBehaviorMove$TargetVisitingResetter",
			"behaviors.CRangedBehavior",
			"behaviors.CAbstractRangedBehavior",
			"behaviors.CBehaviorFollow",
			"behaviors.CBehaviorPatrol",
			"behaviors.CBehaviorHoldPosition",
			"behaviors.CBehaviorMoveIntoRangeFor$PairAbilityLocator",
			"behaviors.CBehaviorMoveIntoRangeFor",
			"behaviors.CBehaviorBoardTransport",
			"abilities.CAbilityRangedView",
			"abilities.CAbilityRanged",
			"behaviors.cargohold.CBehaviorBoard",
			"abilities.CAbilityAttack",
			"util.ExternStringMsgTargetCheckReceiver",
			"behaviors.CBehaviorAttack",
			"timers.CExactExpiry",
			"timers.CExactExpiry$1",
			"abilities.targeting.AbilityTargetStillAliveAndTargetableVisitor",
			"behaviors.CBehaviorAttackMove",
			"CUnitAggro",
			"CUnit$CreepCamp",
			"behaviors.CBehaviorStun",
			"combat.attacks.listeners.CUnitDefaultSleepListener",
			"com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.SpellEffectModel",
			"com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWidget$QueuedAnimation",
			"abilities.ScriptFieldOverlay",
			"behaviors.skills.CBehaviorTargetSpellBase",
			"abilitybuilder.listener.ABAttackEvasionListener",
			"abilities.neutral.CAbilityWander",
			"abilities.autocast.CAutocastAbility",
			"abilitybuilder.ability.AbilityBuilderActiveAbility",
			"abilitybuilder.ability.CAbilityAbilityBuilderGenericActive",
			"abilitybuilder.ability.CAbilityAbilityBuilderActiveNoTarget",
			"abilitybuilder.behavior.ABBehavior",
			"orders.OrderIdUtils",
			"orders.OrderIds",
			"abilities.inventory.CAbilityInventory",
			"abilities.hero.CAbilityHero$HeroStatValue",
			"abilities.hero.CAbilityHero$1",
			"behaviors.inventory.CBehaviorGetItem",
			"behaviors.inventory.CBehaviorDropItem",
			"behaviors.inventory.CBehaviorGiveItemToHero",
			"behaviors.build.AbstractCBehaviorBuild",
			"behaviors.build.CBehaviorUndeadBuild",
			"abilities.harvest.CAbilityAcolyteHarvest",
			"behaviors.harvest.CBehaviorAcolyteHarvest",
			"abilities.build.AbstractCAbilityRepair",
			"abilities.build.CAbilityRepair",
			"behaviors.build.AbstractCBehaviorRepair",
			"behaviors.build.CBehaviorRepair",
			"abilities.generic.CPairingAbility",
			"abilitybuilder.ability.CAbilityAbilityBuilderActivePairing",
			"abilities.harvest.CAbilityHarvest",
			"abilities.harvest.CAbilityWispHarvest",
			"abilitybuilder.ability.CAbilityAbilityBuilderActiveUnitTarget",
			"abilitybuilder.core.ABLocalStoreKeys",
			"abilitybuilder.ability.CAbilityAbilityBuilderActiveAutoTarget",
			"abilitybuilder.behavior.CBehaviorAbilityBuilderBase",
			"abilitybuilder.behavior.ABAbilityTargetStillTargetableVisitor",
			"abilitybuilder.listener.ABAttackPreDamageListener",
			"abilitybuilder.listener.ABDamageTakenModificationListener",
			"abilitybuilder.listener.ABAttackProjReactionListener",
			"CUnitTypes",
			"unit.CUnitAppliedUpgrade",
			"abilitybuilder.ability.CAbilityAbilityBuilderActivePointTarget",
			"upgrade.CUpgradeEffect$Util",
			"com.normerel.interpreter.ast.scope.trigger.TriggerBooleanExpression",
			"com.normerel.zalsalix.parsers.jass.triggers.BoolExprCondition",
			"com.normerel.interpreter.ast.value.visitor.SuperTypeVisitor",
			"com.normerel.zalsalix.parsers.jass.triggers.CForce",
			"com.normerel.interpreter.ast.value.visitor.ArrayJassValueVisitor",
			"com.normerel.interpreter.ast.value.visitor.ArithmeticLeftHandHandleJassValueVisitor",
			"com.normerel.interpreter.ast.value.visitor.ArithmeticLeftHandBooleanJassValueVisitor",
			"com.normerel.interpreter.ast.scope.variableevent.VariableEvent",
			"CSimulation$TimeOfDayVariableEvent",
			"com.normerel.interpreter.ast.value.visitor.NotJassValueVisitor",
			"com.normerel.zalsalix.parsers.jass.triggers.TriggerCondition",
			"region.CRegion",
			"region.CRegion$EnterRegistration",
			"region.CRegion$LeaveRegistration",
			"region.CRegionTriggerEnter",
			"timers.CTimerNativeEvent",
			"region.CRegionTriggerLeave",
			"campaign.CSaveStorage$Writer",
			"com.normerel.interpreter.ast.scope.variableevent.VariableEvent$1",
			"sound.CStackedSounds$Stack",
			"sound.CStackedSounds$Area",
			"com.normerel.zalsalix.util.JassRandom",
			"timers.CTimerSleepAction",
			"util.BooleanAbilityActivationReceiver",
			"abilitybuilder.behavior.CBehaviorAbilityBuilderNoTarget",
			"CUnitEvents",
			"com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope$UnitEventScopeBuilder",
			"campaign.CGameCache$Data",
			"com.normerel.zalsalix.parsers.jass.triggers.LocationJass",
			"util.PointAbilityTargetCheckReceiver",
			"orders.COrderTargetPoint",
			"util.ExternStringMsgAbilityActivationReceiver",
			"behaviors.skills.CBehaviorNoTargetSpellBase",
			"players.CPlayerSelection",
			"players.CPlayerSelection$Events",
			"com.normerel.zalsalix.viewer5.handlers.w3x.CasterSoundLoops$Caster",
			"CUnitAnimationListener$1",
			"CUnitOwnership",
			"abilities.skills.neutral.creeps.CCreepCastAbility",
			"behaviors.BehaviorTargetUnitVisitor",
			"abilitybuilder.ability.template.AbstractCAbilityAbilityBuilderAuraTemplate$1",
			"combat.CAreaTargetVisibility",
			"CUnitVisibility$1",
			"abilities.skills.neutral.creeps.CCreepCastAbility$Rule",
			"CUnitUpdate$1",
			"CUnit$StateListenerUpdateType",
			"abilities.targeting.AbilityTargetVisitor$1",
			"abilities.targeting.AbilityTargetVisitor$2",
			"abilities.targeting.AbilityTargetVisitor$3",
			"abilities.targeting.AbilityTargetVisitor$4",
			"pathing.CPathPoint",
			"CUnitAcquisition$1",
			"unit.NonStackingFx",
			"com.normerel.zalsalix.viewer5.handlers.mdx.ShadowMesh$Key",
			"com.normerel.zalsalix.viewer5.handlers.mdx.LightInstance$1",
			"pathing.CPathfindingProcessor$SharedGraph",
			"pathing.CPathfindingProcessor$Reachability",
			"pathing.CPathfindingProcessor$PathfindingJob",
			"pathing.CPathfindingProcessor$SearchGrid",
			"pathing.CPathfindingProcessor$GridMapping",
			"pathing.CPathfindingProcessor$GridMapping$1",
			"pathing.CPathfindingProcessor$GridMapping$2",
			"pathing.CPathfindingProcessor$1",
			"pathing.CPathfindingProcessor$Direction",
			"abilities.mine.CAbilityGoldMinable",
			"abilities.mine.CAbilityOverlayedMine",
			"SimulationTypeCodes",
			"behaviors.jass.CAbstractRangedBehaviorJass",
			"behaviors.cargohold.CBehaviorDrop",
			"abilitybuilder.behavior.CBehaviorFinishTransformation",
			"behaviors.CBehaviorAttackListener",
			"behaviors.harvest.CBehaviorHarvest",
			"behaviors.build.CBehaviorHumanBuild",
			"behaviors.build.CBehaviorHumanRepair",
			"behaviors.jass.CBehaviorJass",
			"behaviors.cargohold.CBehaviorLoad",
			"behaviors.CBehaviorMoveThroughWayGate",
			"behaviors.build.CBehaviorOrcBuild",
			"behaviors.build.CBehaviorNightElfBuild",
			"behaviors.harvest.CBehaviorReturnResources",
			"behaviors.root.CBehaviorRoot",
			"abilitybuilder.behavior.CBehaviorSendOrder",
			"behaviors.root.CBehaviorUproot",
			"behaviors.harvest.CBehaviorWispHarvest",
			"behaviors.jass.CRangedBehaviorJass",
			"combat.projectile.CAttackProjectileInstant",
			"timers.CTimerJassStruct",
			"timers.CTimerDamagePoint",
			"timers.CTimerFacing",
			"timers.CTimerFlyHeight",
			"CUnit$CTimerUnitFade",
			"abilitybuilder.timer.AltitudeAdjustmentTimer",
			"abilitybuilder.timer.DelayInstantTransformationTimer",
			"abilitybuilder.timer.DelayTimerTimer",
			"abilitybuilder.timer.ManaDepletedCheckTimer",
			"abilitybuilder.timer.TransformationMorphAnimationTimer",
		};
	}

	/**
	 * Maps a list entry to the binary name that Class.forName expects. The name must not be null,
	 * because startsWith is called on it. Only the four-character prefix "com." is tested, so any
	 * entry in any package starting with "com." passes through unchanged.
	 */
	public static String qualified(final String name) {
		// The check needs the dot as well as the letters. For "combat.CSpellDamageFlags" the
		// fourth character is 'b', so the check fails and the entry correctly gains the simulation
		// prefix. "com.normerel.zalsalix.viewer5.handlers.mdx.Ribbon" matches and is used as
		// written.
		if (name.startsWith("com.")) {
			// Fully qualified entries are returned as given, with no check that they resolve. A
			// wrong name only shows up later as the ClassNotFoundException that load catches.
			return name;
		}
		// For example, "CUnitStats" becomes
		// "com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitStats". "unit.StateModBuff"
		// gains the same prefix, and "CUnit$QueueItemType" keeps its '$' because Class.forName
		// expects binary names.
		return SIMULATION + name;
	}

	/**
	 * Resolves and initializes one entry. It returns nothing, because the aim is the side effect
	 * of loading and running static initializers, not the Class object.
	 */
	private static void load(final String name) {
		// Each call has its own try block, so one failing entry is absorbed without affecting the
		// entries the loader runs after it.
		try {
			// Passing true for initialize makes the JVM run static initializers now instead of at
			// first active use, which plain loading would not do. Using this class's own class
			// loader means every name must be visible to that loader. ExceptionInInitializerError
			// and NoClassDefFoundError are both subclasses of LinkageError, so the catch below
			// also absorbs a static initializer that throws. After such a failure, the JVM raises
			// NoClassDefFoundError on later attempts to use that class.
			Class.forName(qualified(name), true, SimulationClassPrewarm.class.getClassLoader());
		}
		catch (final ClassNotFoundException | LinkageError ignored) {
			// Classes that are missing or fail to link are skipped.
		}
	}

	/**
	 * Hands the prewarm work to the given loader and adds no logic of its own. The loader must not
	 * be null, because addSlices is called on it directly. The only checked exception that can
	 * leave this method is the IOException declared here, and it can only come from the addSlices
	 * call.
	 */
	public static void queue(final War3MapViewer.MapLoader loader) throws IOException {
		// Arrays.asList wraps the fresh array from names in a fixed-size list: set works, but add
		// and remove throw UnsupportedOperationException. The method reference
		// SimulationClassPrewarm::load is the action applied to each entry. The third argument is
		// a no-argument lambda with an empty body, so it has no effect.
		loader.addSlices(Arrays.asList(names()), SimulationClassPrewarm::load, () -> {
		});
	}
}
