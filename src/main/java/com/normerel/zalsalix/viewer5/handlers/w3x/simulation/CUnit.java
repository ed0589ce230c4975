/*
 * Holds one unit of the simulation: its type, owner, position and facing, life and mana,
 * abilities, weapons, behaviors and production queue. The state lives in small holder objects that
 * the helper classes (CUnitOrders, CUnitAggro, CUnitAcquisition, CUnitProduction, CUnitPlacement,
 * CUnitVisibility, CUnitDamage) read and change through package access, and most public methods
 * only hand the unit to one of them. Each game turn the simulation calls update, which dispatches
 * waiting region events, regenerates, lets the unit react to hits and spells, runs the current
 * behavior, works the build queue and ticks every ability. Buffs act through lists that the unit
 * folds together when asked: state mods OR-ed per state, stat buffs totalled, healing factors
 * multiplied, and attack listeners walked by priority. The type, the weapons and the move and
 * attack behaviors change together in setTypeId, when the unit transforms or finishes an upgrade.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.parsers.jass.scope.CDamageEvent;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.autocast.CAutocastAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.nightelf.root.CAbilityRoot;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold.CAbilityCargoHold;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityBuildInProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CLevelingAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.mine.CAbilityGoldMinable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.mine.CAbilityOverlayedMine;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.buff.CPausedTickingBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorBoardTransport;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorFollow;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorHoldPosition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorPatrol;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorStop;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorStun;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAreaTargetVisibility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDefenseType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackDamageTakenListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackDamageTakenModificationListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackDamageTakenModificationListenerDamageModResult;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackEvasionListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackFinalDamageTakenModificationListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrder;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrderNoTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrderTargetPoint;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrderTargetWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerScore;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region.CRegion;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region.CRegionManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CWidgetEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.NonStackingStatBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.NonStackingStatBuffType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.NonStackingStatBuffs;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuffType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.listeners.CUnitAbilityEffectReactionListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.replacement.CUnitAttackModifier;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.state.CUnitState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.listeners.CUnitAbilityProjReactionListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.listeners.CUnitAttackProjReactionListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackPreDamageListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackPreDamageListenerPriority;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackEffectListenerStacking;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackPreDamageListenerDamageModResult;
import java.util.EnumMap;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityDisableType;

/**
 * A unit of a player: its type, position, life and mana, and the abilities it holds.
 */
public class CUnit extends CWidget {
	/** The type changes when the unit transforms. */
	War3ID typeId;
	/**
	 * Read for everything the type gives: maxima, collision size, costs, food, movement type and
	 * weapons. setTypeId replaces it together with typeId, and copyAttacksOfType then refreshes
	 * the unit's own weapons from it, so the two must never be set apart.
	 */
	CUnitType unitType;
	/** Changes only through {@link #changeOwner}. */
	int playerIndex;
	/**
	 * In degrees: turnDrawnFacing folds differences with % 360 and compares them against the turn
	 * rate converted to degrees. The drawn facing in stats follows this value over several steps,
	 * while this one changes at once.
	 */
	private float facing;
	/**
	 * The unit's state, split by concern. Each holder is made with the unit and never replaced,
	 * and the helper classes of the package read and write its fields directly, so a field moved
	 * from one holder to another must be followed there as well.
	 */
	final CUnitStatsState stats = new CUnitStatsState();
	final CUnitVisibilityState visibility = new CUnitVisibilityState();
	final CUnitOrderState orders = new CUnitOrderState();
	final CUnitDeathState death = new CUnitDeathState();
	final CUnitAggroState aggro = new CUnitAggroState();
	final CUnitProductionState production = new CUnitProductionState();
	final CUnitMovementState movement = new CUnitMovementState();
	final CUnitPlacementState placement = new CUnitPlacementState();
	final CUnitFoodState food = new CUnitFoodState();
	final CUnitRescueState rescue = new CUnitRescueState();
	final CUnitAcquisitionState acquisition = new CUnitAcquisitionState();
	final CUnitBlockedState blocked = new CUnitBlockedState();
	final CUnitDefenseState defenseState = new CUnitDefenseState();
	final CUnitIllusionState illusionState = new CUnitIllusionState();
	/** The player whose unit the unit passes for in the target rules; its owner's but for a disguise. */
	int fakePlayerIndex;
	/** The marks that buffs put on the unit (a frozen building...), which the target rules read. */
	final Set<String> uniqueFlags = new HashSet<>();
	/** Set for a unit whose immunity to magic lets spells that allow it through. */
	boolean limitedMagicImmune;
	/** How many turns pass before a rescued unit may be rescued again (two seconds). */
	static final int RESCUE_REPEAT_TICKS = (int) (2 / CTimer.STEP_TIME);
	/** The regions that hold the unit's position, as of its last move. */
	Set<CRegion> containingRegions = new LinkedHashSet<>();
	/** The regions of the move before; swapped with {@link #containingRegions} on each move. */
	Set<CRegion> priorContainingRegions = new LinkedHashSet<>();
	/** While set, the unit's region events wait in {@link #pendingRegionEvents}. */
	boolean regionEventsDeferred;
	/** Deferred events run after the step, enters first. */
	boolean regionEventsLate;
	/** Deferred enters keep the enter triggers that the region had when the unit entered. */
	boolean regionEventsSnapshot;
	/**
	 * Null while nothing waits. update runs dispatchPendingRegionEvents only when this is not null
	 * and deferral is off, and the dispatch sets it back to null before any trigger fires.
	 */
	List<PendingRegionEvent> pendingRegionEvents;
	/** Null for a unit that cannot move. */
	CBehaviorMove moveBehavior;
	/** Null for a unit without weapons. */
	CBehaviorAttack attackBehavior;
	/** The behavior of a unit told to stop: it stands and attacks enemies that come near. */
	final CBehaviorStop stopBehavior;
	/** Like stopping, but the unit attacks only what its weapons reach from where it stands. */
	final CBehaviorHoldPosition holdPositionBehavior;
	/** Walks between points and fights what it meets on the way; null for a unit that cannot move. */
	final CBehaviorPatrol patrolBehavior;
	/** Walks to a point and fights what it meets on the way; null for a unit that cannot move or fight. */
	final CBehaviorAttackMove attackMoveBehavior;
	/** Keeps near another unit; null for a unit that cannot move. */
	final CBehaviorFollow followBehavior;
	/** Walks to a transport of the player's and gets in (a unit that cannot move only asks it). */
	final CBehaviorBoardTransport boardTransportBehavior;
	/** What a stunned or sleeping unit does: nothing. */
	final CBehaviorStun stunBehavior;
	/** The buffs' shares in the unit's states (stunned, asleep, invisible...). */
	final List<StateModBuff> stateModBuffs = new ArrayList<>();
	/** Per state, by ordinal, the mods' values put together: 0 while the state does not hold. */
	private final long[] stateModValues = new long[StateModBuffType.values().length];
	/** How far the unit looks for enemies to attack on its own. */
	float acquisitionRange;
	/** Tells the unit as drawn what to play; set by the renderer. */
	CUnitAnimationListener unitAnimationListener = CUnitAnimationListener.DO_NOTHING;
	/**
	 * Kept apart from playerIndex, so a change of owner leaves it as it is.
	 */
	private int teamColorOverride = -1;
	/** A name that a script gave the unit, or null for its type's. */
	private String name;
	/**
	 * Stored inverted, so that its default, false, leaves decay to the type: isDecays is true only
	 * when this is false and the type decays.
	 */
	private boolean decaySuspended;
	private boolean ignoreAlarm;
	private boolean usesAltMinimapIcon;
	private float[] vertexColor;
	/**
	 * The game turn from which the unit may attack again. The unit itself never reads it: it is
	 * only kept here, behind the getter and setter.
	 */
	private int attackCooldownEndTick;
	/**
	 * The unit's own copies (EnumSet.copyOf) of its type's sets, so that a change to them leaves
	 * the type alone. Both are final, and setTypeId clears and refills them in place, so
	 * references taken from the getters stay live across a transformation.
	 */
	final EnumSet<CTargetType> targetedAs;
	final EnumSet<CUnitClassification> classifications;
	/**
	 * Read by update each turn and written only through setPaused. Both pauseByScript and
	 * pauseCounted call setPaused, so whichever of them was called last decides.
	 */
	boolean paused;
	/**
	 * Read by update (a hidden unit does not cast by itself), by isUsableCorpse and by
	 * isUntargetableBy. setHidden also tells the state listeners.
	 */
	boolean hidden;
	private boolean hideHeroBar;
	private boolean hideHeroDeathMsg;
	/** Whether the minimap leaves out the hero's icon (it shows the unit's dot instead). */
	private boolean hideHeroMinimap;
	/** Whether the corpse can be raised, as a script set it; null for as the type says. */
	private Boolean raisableOverride;
	/** The scale and walk and run animation speeds of the model, as a script set them; null for the type's. */
	private Float scalingOverride;
	private Float animationWalkSpeedOverride;
	private Float animationRunSpeedOverride;
	/** The unit type whose model shows the unit, as a script set it; null for its own type's. */
	private War3ID scriptSkinId;
	/** Whether the hero may glow, and the unit shows its team glow, as the drawing shows them. */
	private boolean heroGlowAllowed = true;
	private boolean teamGlowShown = true;
	/** How many counted pauses hold the unit: it is paused while any does. */
	private int pauseCount;
	/** The game turn of the unit's last step of a move; none yet at first. */
	private int walkTick = Integer.MIN_VALUE;
	/**
	 * Read by the fade timer, so that a unit already taken out is not removed again, and by
	 * isUsableCorpse, so that a removed corpse is no usable corpse.
	 */
	boolean removedFromGame;
	/** Of a unit made before the start: its place in the order they were made; -1 for others. */
	private int startCreationIndex = -1;
	/**
	 * Pairs with startCreationIndex. setStartIndices sets both together, and both stay -1 for a
	 * unit made after the start.
	 */
	private int startTypeLastIndex = -1;
	/** The source of invulnerability of a worker inside the building it builds. */
	public static final int INSIDE_INVULNERABLE = 1;
	/** The source of invulnerability that a script gives. */
	public static final int SCRIPT_INVULNERABLE = 2;
	/** Tells the interface's listeners what of the unit changed. */
	final CUnitStateListener.CUnitStateNotifier stateNotifier = new CUnitStateListener.CUnitStateNotifier();
	/**
	 * Holds the bitmask of invulnerability sources and the flag derived from the mask and from the
	 * INVULNERABLE state mod. updateInvulnerable recomputes the flag whenever either input
	 * changes.
	 */
	final CUnitInvulnerabilityState invulnerability = new CUnitInvulnerabilityState();
	/**
	 * In the order added. getFirstAbilityOfType, getAbilityByRawcode and getAbility return the
	 * earliest match, and update ticks the abilities in this order over a copy.
	 */
	final List<CAbility> abilities = new ArrayList<>();
	/**
	 * The damage listener lists, each in the order added; they are added and removed through the
	 * methods below.
	 */
	final List<CUnitAttackDamageTakenModificationListener> damageTakenModificationListeners = new ArrayList<>();
	final List<CUnitAttackFinalDamageTakenModificationListener> finalDamageTakenModificationListeners = new ArrayList<>();
	final List<CUnitAttackDamageTakenListener> damageTakenListeners = new ArrayList<>();
	/** The area searched for the units that answer a call for help; shared, set before each search. */
	static final Rectangle callForHelpRect = new Rectangle();
	/** Whether the unit attacks, casts and is targeted by itself. */
	final CUnitAutoState auto = new CUnitAutoState();
	/** The kinds of target that the unit attacks first (ground, air, structures); null: none. */
	EnumSet<CTargetType> priorityAttackTargets;
	/** The order id that the unit's trigger events report while they fire; 0 outside of them. */
	private int eventOrderId;
	/** The place of the unit in the order of making, to settle ties between targets. */
	int creationOrder;
	/** Change the settings of the unit's attacks, in the order of their priority. */
	final List<CUnitAttackModifier> attackModifiers = new ArrayList<>();
	/** Each may keep an ability's effect from reaching the unit. */
	final List<CUnitAbilityEffectReactionListener> abilityEffectReactionListeners = new ArrayList<>();
	/** Each may keep an ability's missile from hitting the unit. */
	final List<CUnitAbilityProjReactionListener> abilityProjReactionListeners = new ArrayList<>();
	/** Each may keep an attack's missile from hitting the unit. */
	final List<CUnitAttackProjReactionListener> attackProjReactionListeners = new ArrayList<>();
	/** Act on each strike of the unit's attacks before the target takes it, by their priority. */
	private final Map<CUnitAttackPreDamageListenerPriority, List<CUnitAttackPreDamageListener>> preDamageListeners = new EnumMap<>(
			CUnitAttackPreDamageListenerPriority.class);
	/** Each may make an attack on the unit miss (evasion). */
	final List<CUnitAttackEvasionListener> evasionListeners = new ArrayList<>();
	/** The ability that the unit casts by itself, once its autocast is switched on; null for none. */
	CAutocastAbility autocastAbility;
	/**
	 * The first hero ability added, which add caches so that isUnitType and getName need no
	 * search. remove clears it when that very ability goes, even if another hero ability is still
	 * held.
	 */
	private CAbilityHero heroData;
	/**
	 * Cached the same way as heroData: the first inventory ability added, cleared when that one is
	 * removed.
	 */
	private CAbilityInventory inventoryData;
	/** The unit's cargo hold, for a transport; null for others. */
	private CAbilityCargoHold cargoData;
	/** Set while the unit rides in a transport's hold. */
	private boolean loaded;
	/** Whether the unit took a step of a move in the turn before the current one. */
	private boolean moving;
	/** The number a script keeps on the unit (its user data); the game does not read it. */
	private int triggerEditorCustomValue;
	/** By cooldown key (an ability's code or alias): the step on which the cooldown ends. */
	private final Map<War3ID, Integer> cooldownEndTicks = new HashMap<>();
	/** By cooldown key: how many steps the cooldown that runs, or ran last, lasts in all. */
	private final Map<War3ID, Integer> cooldownLengthTicks = new HashMap<>();
	/** The unit's own copies of its type's weapons. */
	private final List<CUnitAttack> unitSpecificAttacks = new ArrayList<>();
	/** The buffs' changes to the unit's stats. */
	private final NonStackingStatBuffs nonStackingStatBuffs = new NonStackingStatBuffs();
	/** The buffs' factors on the healing the unit receives. */
	private final List<Float> healingReceivedFactors = new ArrayList<>();

	public CUnit(final War3ID typeId, final float x, final float y, final float facing, final int playerIndex,
			final CUnitType unitType) {
		// The widget starts at its type's full life. The stats below take the type's maxima, its
		// initial mana (which need not be full mana) and its speed.
		super(x, y, unitType.getMaxLife());
		this.typeId = typeId;
		this.unitType = unitType;
		this.playerIndex = playerIndex;
		this.fakePlayerIndex = playerIndex;
		this.facing = facing;
		this.placement.flyHeight = unitType.getDefaultFlyingHeight();
		this.stats.maximumLife = unitType.getMaxLife();
		this.stats.maximumMana = unitType.getMaxMana();
		this.stats.mana = unitType.getManaInitial();
		this.stats.baseSpeed = unitType.getSpeed();
		this.defenseState.currentDefense = unitType.getDefense();
		this.defenseState.defenseType = unitType.getDefenseType();
		this.targetedAs = EnumSet.copyOf(unitType.getTargetedAs());
		this.classifications = EnumSet.copyOf(unitType.getClassifications());
		// Behaviors that need moving or a weapon exist only when the type has them: there is no
		// move behavior for the DISABLED movement type and no attack behavior without attacks.
		// Patrol, follow and attack-move are built after and depend on those two, so this order of
		// steps is needed.
		this.moveBehavior = (unitType.getMovementType() == PathingGrid.MovementType.DISABLED) ? null
				: new CBehaviorMove(this);
		this.attackBehavior = unitType.getAttacks().isEmpty() ? null : new CBehaviorAttack(this);
		this.stopBehavior = new CBehaviorStop(this);
		this.holdPositionBehavior = new CBehaviorHoldPosition(this);
		this.patrolBehavior = (this.moveBehavior == null) ? null : new CBehaviorPatrol(this);
		this.attackMoveBehavior = ((this.moveBehavior == null) || (this.attackBehavior == null)) ? null
				: new CBehaviorAttackMove(this);
		this.followBehavior = (this.moveBehavior == null) ? null : new CBehaviorFollow(this);
		this.stunBehavior = new CBehaviorStun(this);
		this.boardTransportBehavior = new CBehaviorBoardTransport(this);
		this.acquisitionRange = unitType.getDefaultAcquisitionRange();
		this.placement.turnRate = unitType.getTurnRate();
		// Standing is the default until setDefaultBehavior or resurrect changes it. No behavior is
		// begun here, so currentBehavior starts out null and update runs no behavior until one is
		// begun.
		this.orders.defaultBehavior = this.stopBehavior;
		// Last, because it reads this.unitType, which is set above.
		copyAttacksOfType();
	}

	@Override
	public <T> T visit(final AbilityTargetVisitor<T> visitor) {
		// Double dispatch: the visitor's overload for a unit is the one called.
		return visitor.accept(this);
	}

	/**
	 * One game turn: runs the current behavior and switches to the one that it returns, then ticks
	 * the abilities. A dead unit does nothing; a paused one only ticks its paused-ticking buffs.
	 */
	public void update(final CSimulation game) {
		// A dead unit gets no turn at all: no regeneration, no behavior and no ability ticks, not
		// even for its buffs.
		if (isDead()) {
			return;
		}
		// Measured against the turn before. On turn 12 this asks isWalking(11), which holds when
		// the last step fell on turn 10 or later, so a unit still counts as moving for a turn
		// after its last step.
		this.moving = isWalking(game.getGameTurnTick() - 1);
		// Region events that waited while deferred run first, before the unit acts, and they also
		// run on a turn when the unit is paused.
		if (!this.regionEventsDeferred && (this.pendingRegionEvents != null)) {
			dispatchPendingRegionEvents(game.getRegionManager());
		}
		// A paused unit skips regeneration, its reactions, its behavior, the build queue and its
		// rescue check. The copy of the ability list lets a ticking buff remove itself.
		if (this.paused) {
			// A paused unit stands still; only the buffs that run while it is paused tick.
			for (final CAbility ability : new ArrayList<>(this.abilities)) {
				if (ability instanceof CPausedTickingBuff) {
					ability.onTick(game, this);
				}
			}
			return;
		}
		// Regeneration comes before anything the unit does this turn.
		CUnitUpdate.regenerate(this, game);
		// The unit's own reactions: it keeps its post, answers a hit or a spell, and one of a player
		// whose units cast by themselves tries its spells.
		CUnitAggro.updatePost(this, game);
		// Each pending answer is resolved only when it is set. Resolving one may begin a behavior,
		// and that behavior is the one run below, because currentBehavior is read after these
		// steps.
		if (this.aggro.pendingAttackBackSource != null) {
			CUnitAggro.resolveAttackBack(this, game);
		}
		if (this.aggro.pendingSpellAnswerSource != null) {
			CUnitAggro.resolveSpellAnswer(this, game);
		}
		// A hidden unit never casts by itself, even when its player's units do.
		if (game.castsSpellsByItself(this.playerIndex) && !this.hidden) {
			CUnitAcquisition.tryCreepCast(this, game);
		}
		// Kept in a local because the update may itself give the unit another behavior, through an
		// order or a stun, and the behavior it returns must then not overwrite that one.
		final CBehavior currentBehavior = this.orders.currentBehavior;
		if (currentBehavior != null) {
			final CBehavior next = currentBehavior.update(game);
			// Switches only when the behavior asked for another one and nothing replaced the
			// current behavior during its update. A behavior that returns itself keeps running
			// next turn.
			if ((next != currentBehavior) && (this.orders.currentBehavior == currentBehavior)) {
				beginBehavior(game, next);
			}
		}
		// While the building is being built or turned into another type, the queue waits and its
		// progress does not grow.
		if (!isConstructingOrUpgrading()) {
			updateBuildQueue(game);
		}
		// Rescue is checked each turn after the behavior and the queue.
		CUnitOwnership.checkRescue(this, game);
		// A copy, as an ability may take itself off while it ticks (a buff that runs out).
		for (final CAbility ability : new ArrayList<>(this.abilities)) {
			// The abilities tick last, after the behavior and the queue have run.
			ability.onTick(game, this);
		}
	}

	/**
	 * Ends the current behavior and begins the one given (null: the unit stands idle), by the order
	 * rules of {@link CUnitOrders}.
	 */
	public void beginBehavior(final CSimulation game, final CBehavior behavior) {
		CUnitOrders.beginBehavior(this, game, behavior);
	}

	/**
	 * @param repathImmediately whether the behavior that ends gives up its path search at once
	 */
	public void beginBehavior(final CSimulation game, final CBehavior behavior, final boolean repathImmediately) {
		CUnitOrders.beginBehavior(this, game, behavior, repathImmediately);
	}

	/**
	 * The behavior to run once the current one is done: a default behavior other than standing (a
	 * patrol, an attack-move, which go on after a fight), else the behavior that a stun cut short,
	 * else the next queued order's, else the default behavior.
	 */
	public CBehavior pollNextOrderBehavior(final CSimulation game) {
		return CUnitOrders.pollNextOrderBehavior(this, game);
	}

	/**
	 * Gives the unit the order, queued behind what it does or at once, by the order rules of
	 * {@link CUnitOrders}.
	 */
	public void order(final CSimulation game, final COrder order, final boolean queue) {
		CUnitOrders.order(this, game, order, queue);
	}

	/**
	 * @param triggersRelated whether the script gave the order rather than the player
	 */
	public void order(final CSimulation game, final COrder order, final boolean queue,
			final boolean triggersRelated) {
		CUnitOrders.order(this, game, order, queue, triggersRelated);
	}

	/**
	 * Gives the order to the first ability of the unit that can carry it out at the target (null:
	 * an order without a target).
	 *
	 * @return whether an ability took the order
	 */
	public boolean order(final CSimulation game, final int orderId, final AbilityTarget target) {
		return CUnitOrders.order(this, game, orderId, target);
	}

	/**
	 * @param triggersRelated whether the script gave the order rather than the player
	 */
	public boolean order(final CSimulation game, final int orderId, final AbilityTarget target,
			final boolean triggersRelated) {
		return CUnitOrders.order(this, game, orderId, target, triggersRelated);
	}

	/**
	 * Tells the triggers of the unit's player that the unit was given the order: an order without
	 * a target, at a point or at a widget.
	 */
	public void fireOrderEvents(final CSimulation game, final COrder order) {
		// The kind of event follows the order's target: a widget, then a point; anything else
		// counts as an order without a target.
		final JassGameEventsWar3 eventType;
		if (order instanceof COrderTargetWidget) {
			eventType = JassGameEventsWar3.EVENT_PLAYER_UNIT_ISSUED_TARGET_ORDER;
		}
		else if (order instanceof COrderTargetPoint) {
			eventType = JassGameEventsWar3.EVENT_PLAYER_UNIT_ISSUED_POINT_ORDER;
		}
		else {
			eventType = JassGameEventsWar3.EVENT_PLAYER_UNIT_ISSUED_ORDER;
		}
		// The target is taken once, before any trigger runs, so every trigger sees the same
		// target.
		final AbilityTarget target = order.getTarget(game);
		// Only the owner's triggers fire (chosen by playerIndex, not by fakePlayerIndex). Each
		// gets a scope with this unit, the order id and the target.
		game.getPlayer(this.playerIndex).firePlayerEvents((type, trigger, player) -> CommonTriggerExecutionScope
				.unitOrderScope(type, trigger, this, order.getOrderId(), target), eventType);
	}

	/**
	 * Sets the behavior that the unit takes up once its orders run out (null: it stands idle). One
	 * other than the stop behavior comes before the queued orders.
	 */
	public void setDefaultBehavior(final CBehavior defaultBehavior) {
		this.orders.defaultBehavior = defaultBehavior;
	}

	/** The order that the unit carries out now: the one last started. */
	public COrder getCurrentOrder() {
		return this.orders.lastStartedOrder;
	}

	/** The orders waiting behind the current one, first to start first. */
	public Queue<COrder> getOrderQueue() {
		return this.orders.orderQueue;
	}

	public CBehavior getCurrentBehavior() {
		return this.orders.currentBehavior;
	}

	public CBehaviorMove getMoveBehavior() {
		return this.moveBehavior;
	}

	public CBehaviorAttack getAttackBehavior() {
		return this.attackBehavior;
	}

	public CBehaviorStop getStopBehavior() {
		return this.stopBehavior;
	}

	public CBehaviorHoldPosition getHoldPositionBehavior() {
		return this.holdPositionBehavior;
	}

	public CBehaviorPatrol getPatrolBehavior() {
		return this.patrolBehavior;
	}

	public CBehaviorAttackMove getAttackMoveBehavior() {
		return this.attackMoveBehavior;
	}

	public CBehaviorFollow getFollowBehavior() {
		return this.followBehavior;
	}

	public CBehaviorBoardTransport getBoardTransportBehavior() {
		return this.boardTransportBehavior;
	}

	public int getTriggerEditorCustomValue() {
		return this.triggerEditorCustomValue;
	}

	public void setTriggerEditorCustomValue(final int triggerEditorCustomValue) {
		this.triggerEditorCustomValue = triggerEditorCustomValue;
	}

	/**
	 * Starts the cooldown under the key for the time in seconds, rounded up to whole steps; a
	 * cooldown under the key that still runs starts over.
	 */
	public void beginCooldown(final CSimulation game, final War3ID key, final float seconds) {
		// Example: a cooldown that rounds up to 5 steps, begun on turn 100, ends on turn 105. The
		// length is stored as well, so the display can set the time left against the whole.
		this.cooldownEndTicks.put(key, game.getGameTurnTick() + CTimer.ceilSteps(seconds));
		this.cooldownLengthTicks.put(key, CTimer.ceilSteps(seconds));
	}

	/** The steps that the cooldown under the key lasts in all, while it runs; 0 when none runs. */
	public int getCooldownLengthDisplayTicks(final CSimulation game, final War3ID key) {
		final Integer length = this.cooldownLengthTicks.get(key);
		// Zero when no cooldown ever ran under the key and also when the last one is over, even
		// though its length stays stored. After resetCooldowns it is 0 as well, because only the
		// end ticks are cleared.
		return (length == null) || (getCooldownRemainingTicks(game, key) <= 0) ? 0 : length;
	}

	/** Every cooldown of the unit's abilities is over. */
	public void resetCooldowns() {
		// Only the end ticks go; the lengths stay, and getCooldownLengthDisplayTicks ignores them
		// once nothing remains.
		this.cooldownEndTicks.clear();
	}

	/**
	 * Cancels the swing of the attack that the unit is making, before it strikes: it does not strike,
	 * and the unit may swing again at once.
	 */
	public void interruptAttack(final CSimulation game) {
		final CBehavior behavior = getCurrentBehavior();
		// Only an attack that is the current behavior is cut short; a unit doing anything else is
		// left alone.
		if (behavior instanceof CBehaviorAttack) {
			((CBehaviorAttack) behavior).interruptSwing(game);
		}
	}

	/** The steps left of the cooldown under the key; 0 when it is over or never ran. */
	public int getCooldownRemainingTicks(final CSimulation game, final War3ID key) {
		final Integer endTick = this.cooldownEndTicks.get(key);
		// Example: a cooldown ending on turn 105 gives 2 at turn 103, and 0 rather than -2 at turn
		// 107.
		return endTick == null ? 0 : Math.max(0, endTick - game.getGameTurnTick());
	}

	/** The ability of the creeps' sleep at night, whose art a sleeping creep shows. */
	public static final War3ID CREEP_SLEEP = War3ID.fromString("ACsp");

	/** The player that the unit shows itself as: its owner's, unless it was given away unseen. */
	public int getFakePlayerIndex() {
		return this.fakePlayerIndex;
	}

	/** Whether the minimap shows no icon for the unit. */
	public boolean isHideMinimapIcon() {
		return this.visibility.hideMinimapIcon;
	}

	/** Whether the minimap shows no icon for the unit, as {@link #isHideMinimapIcon}. */
	public boolean isHideOnMinimap() {
		return this.visibility.hideMinimapIcon;
	}

	public void setHideOnMinimap(final boolean hideOnMinimap) {
		this.visibility.hideMinimapIcon = hideOnMinimap;
	}

	/** Whether the minimap shows the hero as a plain unit, without its hero icon. */
	public boolean isHideHeroMinimap() {
		return this.hideHeroMinimap;
	}

	public void setHideHeroMinimap(final boolean hideHeroMinimap) {
		this.hideHeroMinimap = hideHeroMinimap;
	}

	/** Whether the minimap shows the unit by the alternate icon that a script set. */
	public boolean isUsesAltMinimapIcon() {
		return this.usesAltMinimapIcon;
	}

	public void setUsesAltMinimapIcon(final boolean usesAltMinimapIcon) {
		this.usesAltMinimapIcon = usesAltMinimapIcon;
	}

	/** The unit as drawn, which plays the animations that the unit asks for. */
	public void setUnitAnimationListener(final CUnitAnimationListener unitAnimationListener) {
		this.unitAnimationListener = unitAnimationListener;
	}

	/** The player colour that the map gave the unit in place of its owner's, or -1 for none. */
	public int getTeamColorOverride() {
		return this.teamColorOverride;
	}

	public void setTeamColorOverride(final int teamColorOverride) {
		this.teamColorOverride = teamColorOverride;
	}

	/** The tint that the unit's model is shown in (red, green, blue, alpha), or null for none. */
	public float[] getVertexColor() {
		return this.vertexColor;
	}

	public void setVertexColor(final float[] vertexColor) {
		this.vertexColor = vertexColor;
	}

	public CUnitAnimationListener getUnitAnimationListener() {
		return this.unitAnimationListener;
	}

	/**
	 * An idle unit looks for an enemy to attack by the rules of {@link CUnitAcquisition}: within its
	 * acquisition range, or, when it may not move, within the reach of its weapons.
	 *
	 * @return whether the unit began an attack, or cast by itself
	 */
	public boolean autoAcquireIdleTargets(final CSimulation game, final boolean disableMove) {
		return CUnitAcquisition.autoAcquireIdleTargets(this, game, disableMove);
	}

	/** Whether the unit would find an enemy to attack now, without attacking it. */
	public boolean hasIdleTarget(final CSimulation game, final boolean disableMove) {
		return CUnitAcquisition.hasAttackTarget(this, game, disableMove);
	}

	/** The weapons of the unit: its own copies of its type's, which buffs and scripts may change. */
	public List<CUnitAttack> getCurrentAttacks() {
		// The live list: a change made through it is a change to the unit's weapons at once. Call
		// notifyAttacksChanged afterwards. getUnitSpecificAttacks returns the same list.
		return this.unitSpecificAttacks;
	}

	public List<CUnitAttack> getUnitSpecificAttacks() {
		return this.unitSpecificAttacks;
	}

		/** A weapon of the unit was changed in place: what shows the unit's weapons follows. */
	public void notifyAttacksChanged() {
		this.stateNotifier.attacksChanged();
	}

	/** The unit's items were gained, lost, moved or used: what shows them follows. */
	public void notifyInventoryChanged() {
		this.stateNotifier.inventoryChanged();
	}

	private void copyAttacksOfType() {
		// Cleared first, so a transformation drops the old type's weapons along with any changes
		// made to the unit's copies. Each weapon is copied, so changing the unit's weapon never
		// touches the type's.
		this.unitSpecificAttacks.clear();
		for (final CUnitAttack attack : this.unitType.getAttacks()) {
			this.unitSpecificAttacks.add(attack.copy());
		}
	}

	public int getAttackCooldownEndTick() {
		return this.attackCooldownEndTick;
	}

	public void setAttackCooldownEndTick(final int attackCooldownEndTick) {
		this.attackCooldownEndTick = attackCooldownEndTick;
	}

	/** Whether the player counts the unit's owner as an ally: it is passive toward it. */
	public boolean isUnitAlly(final CPlayer player) {
		// Asks the given player's alliance setting about this unit's owner.
		return player.hasAlliance(this.playerIndex, CAllianceType.PASSIVE);
	}

	public EnumSet<CUnitClassification> getClassifications() {
		return this.classifications;
	}

	public boolean isBuilding() {
		return this.unitType.isBuilding();
	}

	public boolean isHero() {
		return this.unitType.isHero();
	}

	/** Whether the unit is an ancient that has pulled up its roots: it walks as a unit, not a building. */
	public boolean isUprooted() {
		// A unit without the root ability is never uprooted.
		final CAbilityRoot root = getFirstAbilityOfType(CAbilityRoot.class);
		return (root != null) && !root.isRooted();
	}

	/**
	 * Whether the unit lies dead only for a while, as one that rises again; no ability of this game
	 * lets a unit rise from its own death, so a dead unit is dead.
	 */
	public boolean isFalseDeath() {
		return false;
	}

	/**
	 * Whether the unit is a corpse that a spell makes walk for a while; no ability of this game raises
	 * corpses so, so none is.
	 */
	public boolean isAnimatedCorpse() {
		return false;
	}

	/**
	 * Whether the unit is of the kind that scripts and spells test for. Plagued, snared, poisoned,
	 * polymorphed, resistant and ethereal are states that no buff of this game puts a unit in, so
	 * no unit is of those kinds.
	 */
	public boolean isUnitType(final CUnitTypeJass whichUnitType) {
		// HERO goes by the hero ability the unit holds, not by its type, so a hero type without
		// that ability answers false. Kinds not listed fall to the default and answer false.
		switch (whichUnitType) {
		case HERO:
			return this.heroData != null;
		case DEAD:
			return isDead();
		case STRUCTURE:
			return isBuilding();
		case FLYING:
			return this.targetedAs.contains(CTargetType.AIR);
		case GROUND:
			return this.targetedAs.contains(CTargetType.GROUND);
		// True when any of the unit's weapons allows the target type.
		case ATTACKS_FLYING:
			return attacksAny(CTargetType.AIR);
		case ATTACKS_GROUND:
			return attacksAny(CTargetType.GROUND);
		// Melee and ranged look only at the first weapon. A range of 100 is melee and 600 is
		// ranged; a unit without weapons is neither.
		case MELEE_ATTACKER:
			return !getCurrentAttacks().isEmpty() && (getCurrentAttacks().get(0).getRange() <= MELEE_RANGE);
		case RANGED_ATTACKER:
			return !getCurrentAttacks().isEmpty() && (getCurrentAttacks().get(0).getRange() > MELEE_RANGE);
		case GIANT:
			return this.classifications.contains(CUnitClassification.GIANT);
		case SUMMONED:
			return this.classifications.contains(CUnitClassification.SUMMONED);
		case STUNNED:
			return isStunned();
		case UNDEAD:
			return this.classifications.contains(CUnitClassification.UNDEAD);
		case MECHANICAL:
			return this.classifications.contains(CUnitClassification.MECHANICAL);
		case PEON:
			return this.classifications.contains(CUnitClassification.PEON);
		case SAPPER:
			return this.classifications.contains(CUnitClassification.SAPPER);
		case TOWNHALL:
			return this.classifications.contains(CUnitClassification.TOWNHALL);
		case ANCIENT:
			return this.classifications.contains(CUnitClassification.ANCIENT);
		case TAUREN:
			return this.classifications.contains(CUnitClassification.TAUREN);
		case SLEEPING:
			return isSleeping();
		case MAGIC_IMMUNE:
			return isMagicImmune();
		default:
			return false;
		}
	}

	/** Attacks whose range is at most this count as melee. */
	private static final int MELEE_RANGE = 128;

	private boolean attacksAny(final CTargetType targetType) {
		for (final CUnitAttack attack : getCurrentAttacks()) {
			if (attack.getTargetsAllowed().contains(targetType)) {
				return true;
			}
		}
		return false;
	}

	/** A neutral unit that wanders about its camp, which searches only a short way when it moves. */
	public boolean isWanderer() {
		return this.aggro.wanderer;
	}

	/** The unit's type and handle id for a log line, or "null" without a unit. */
	public static String maybeMeaningfulName(final CUnit unit) {
		if (unit == null) {
			return "null";
		}
		return unit.getTypeId() + "#" + unit.getHandleId();
	}

	/** A unit without unit collision neither blocks other units nor is blocked by them. */
	public boolean isNoUnitCollision() {
		return this.movement.pathingDisabled;
	}

	/** A script turns the unit's collision with other units off, or on again. */
	public void setPathingDisabled(final boolean pathingDisabled) {
		this.movement.pathingDisabled = pathingDisabled;
	}

	/** Whether the unit was on the move in the last turn. */
	public boolean isMoving() {
		return this.moving;
	}

	/** Whether the unit took a step of a move in this game turn or the one before. */
	public boolean isWalking(final int gameTurnTick) {
		// Example: a step on turn 10 makes this true for turns 10 and 11 and false from 12 on.
		// Before any step walkTick is Integer.MIN_VALUE, so it is false, and the subtraction falls
		// on the turn number, never on walkTick.
		return this.walkTick >= (gameTurnTick - 1);
	}

	/** A move took a step in this game turn. */
	public void setWalkTick(final int gameTurnTick) {
		this.walkTick = gameTurnTick;
	}

	/** Whether the unit is a building still being built. */
	public boolean isConstructing() {
		return this.production.constructing;
	}

	/** Whether the unit is turning into another type (an upgrade of a building). */
	public boolean isUpgrading() {
		return this.production.upgradeIdType != null;
	}

	public boolean isConstructingOrUpgrading() {
		return isConstructing() || isUpgrading();
	}

	/** The type that the unit is turning into, or null. */
	public War3ID getUpgradeIdType() {
		return this.production.upgradeIdType;
	}

	/**
	 * Starts turning the unit into the type, by the rules of {@link CUnitProduction}: the player pays
	 * its cost, and the unit's other abilities wait until it is done.
	 */
	public void beginUpgrade(final CSimulation game, final War3ID upgradeIdType) {
		CUnitProduction.beginUpgrade(this, game, upgradeIdType);
	}

	/** The gold that turning the unit into the type costs. */
	public int getUpgradeGoldCost(final CSimulation game, final CUnitType upgradeToType) {
		// With relative upgrade costs the current type's cost comes off: a new type at 320 and
		// this type at 200 cost 120. Otherwise the full 320 is due.
		return upgradeToType.getGoldCost()
				- (game.getGameplayConstants().isRelativeUpgradeCosts() ? this.unitType.getGoldCost() : 0);
	}

	/** The lumber that turning the unit into the type costs. */
	public int getUpgradeLumberCost(final CSimulation game, final CUnitType upgradeToType) {
		return upgradeToType.getLumberCost()
				- (game.getGameplayConstants().isRelativeUpgradeCosts() ? this.unitType.getLumberCost() : 0);
	}

	/**
	 * Ends the upgrade: a finished one turns the unit into the new type and gives it its abilities
	 * back; a cancelled one is undone by {@link CUnitProduction#cancelUpgrade}.
	 */
	public void endUpgrade(final CSimulation game, final boolean finished) {
		final War3ID upgradeIdType = this.production.upgradeIdType;
		// With no upgrade under way there is nothing to end, so a second call does nothing.
		if (upgradeIdType == null) {
			return;
		}
		if (!finished) {
			CUnitProduction.cancelUpgrade(this, game);
			return;
		}
		final CPlayer player = game.getPlayer(this.playerIndex);
		// Cleared first, so isUpgrading and isConstructingOrUpgrading are false for everything
		// that follows, and the build queue runs again from the next turn.
		this.production.upgradeIdType = null;
		this.production.constructing = false;
		this.production.constructionProgress = 0;
		// The build-in-progress ability goes before the other abilities are enabled again. remove
		// does nothing when the unit does not hold it.
		remove(game, getFirstAbilityOfType(CAbilityBuildInProgress.class));
		for (final CAbility ability : this.abilities) {
			// Only the CONSTRUCTION reason is lifted; an ability disabled for another reason stays
			// disabled.
			ability.setDisabled(false, CAbilityDisableType.CONSTRUCTION);
			ability.setIconShowing(true);
		}
		checkDisabledAbilities(game, false);
		// The tech in progress comes off before the type changes, and the new type counts as
		// unlocked only after the unit has become it.
		player.removeTechtreeInProgress(game, upgradeIdType);
		setTypeId(game, upgradeIdType);
		player.addTechtreeUnlocked(game, upgradeIdType);
		// Read after setTypeId, so the food made is the new type's.
		player.setUnitFoodMade(this, this.unitType.getFoodMade());
		// Fires last, once the unit already has its new type.
		CUnitEvents.firePlayerThenUnitEvents(this, game, JassGameEventsWar3.EVENT_UNIT_UPGRADE_FINISH,
				JassGameEventsWar3.EVENT_PLAYER_UNIT_UPGRADE_FINISH);
	}

	/**
	 * The reasons to disable the unit's abilities changed (an upgrade began or ended): what shows
	 * the unit's abilities hears of it.
	 */
	public void checkDisabledAbilities(final CSimulation game, final boolean disable) {
		this.stateNotifier.abilitiesChanged();
	}

	/**
	 * Its player cancels the structure's construction: the share of its cost that the rules say
	 * comes back, its cancel triggers run, and it dies.
	 */
	public void cancelConstruction(final CSimulation game) {
		// Production's cancel handling runs first, while the unit is still alive; then the unit
		// dies with no killer.
		CUnitProduction.cancelConstruction(this, game);
		CUnitDeath.kill(this, game, null);
	}

	/** A building starts or stops being built. */
	public void setConstructing(final boolean constructing) {
		this.production.constructing = constructing;
	}

	/** How far the building is built, in seconds of its build time. */
	public float getConstructionProgress() {
		return this.production.constructionProgress;
	}

	public void setConstructionProgress(final float constructionProgress) {
		this.production.constructionProgress = constructionProgress;
	}

	/** A paused construction goes on only while workers build it (a human worker repairing it). */
	public boolean isConstructingPaused() {
		return this.production.constructingPaused;
	}

	public void setConstructingPaused(final boolean constructingPaused) {
		this.production.constructingPaused = constructingPaused;
	}

	/** The worker that builds the building, or null. */
	public CUnit getWorker() {
		return this.production.worker;
	}

	/**
	 * @param workerInside whether the worker waits inside the building until it is done
	 */
	public void setWorker(final CUnit worker, final boolean workerInside) {
		this.production.worker = worker;
		this.production.workerInside = workerInside;
	}

	public boolean isWorkerInside() {
		return this.production.workerInside;
	}

	/** Whether the worker inside is used up when the building is done. */
	public boolean isConstructionConsumesWorker() {
		return this.production.constructionConsumesWorker;
	}

	public void setConstructionConsumesWorker(final boolean constructionConsumesWorker) {
		this.production.constructionConsumesWorker = constructionConsumesWorker;
	}

	/** Workers that help build the building besides its own worker, each speeding it up. */
	public int getPowerWorkers() {
		return this.production.powerWorkers;
	}

	public void addPowerWorker() {
		this.production.powerWorkers++;
	}

	public void removePowerWorker() {
		this.production.powerWorkers--;
	}

	public boolean isPaused() {
		return this.paused;
	}

	/** The script pauses the unit, or lets it go on: a paused unit stands and does nothing. */
	public void pauseByScript(final boolean pause, final CSimulation simulation) {
		setPaused(pause);
	}

	public void setPaused(final boolean paused) {
		this.paused = paused;
	}

	/**
	 * A counted pause: each pause holds the unit until a release takes it back, and the unit goes on
	 * once no pause holds it.
	 */
	public void pauseCounted(final boolean pause, final CSimulation simulation) {
		// Example: two pauses make the count 2; one release leaves 1, so the unit is still paused;
		// a second release makes 0 and the unit goes on. A release with no pause stays at 0.
		// Setting paused from the count overrides whatever pauseByScript set.
		this.pauseCount = Math.max(0, this.pauseCount + (pause ? 1 : -1));
		setPaused(this.pauseCount > 0);
	}

	public void setX(final float x) {
		// Writes the coordinate alone. Moves that must enter regions or update collision go
		// through setPoint or setPointAndCheckUnstuck, which hand the work to CUnitPlacement.
		this.x = x;
	}

	public void setY(final float y) {
		this.y = y;
	}

	public EnumSet<CTargetType> getTargetedAs() {
		return this.targetedAs;
	}

	/**
	 * Whether the unit takes orders now; a worker inside the building it builds does not, and keeps
	 * the last one given for when it comes out.
	 */
	public boolean isAcceptingOrders() {
		return this.orders.acceptingOrders;
	}

	public void setAcceptingOrders(final boolean acceptingOrders) {
		this.orders.acceptingOrders = acceptingOrders;
	}

	/**
	 * Whether any source (or a buff's invulnerable state) makes the unit invulnerable now; damage
	 * does not hurt it then.
	 */
	public boolean isInvulnerable() {
		return this.invulnerability.invulnerable;
	}

	/**
	 * Sets or clears one source of invulnerability, such as {@link #INSIDE_INVULNERABLE}.
	 */
	public void setInvulnerableSource(final CSimulation simulation, final int source, final boolean invulnerable) {
		// Sources are bits. With both INSIDE_INVULNERABLE (1) and SCRIPT_INVULNERABLE (2) set,
		// sources is 3; clearing the first leaves 2, and the unit stays invulnerable. Setting a
		// bit that is already set, or clearing one that is clear, changes nothing.
		if (invulnerable) {
			this.invulnerability.sources |= source;
		}
		else {
			this.invulnerability.sources &= ~source;
		}
		updateInvulnerable();
	}

	private void updateInvulnerable() {
		// A source bit or any INVULNERABLE state mod keeps the flag set. This runs after every
		// change to either, from setInvulnerableSource and computeUnitState.
		this.invulnerability.invulnerable = (this.invulnerability.sources != 0)
				|| (this.stateModValues[StateModBuffType.INVULNERABLE.ordinal()] != 0);
	}

	/** A hidden unit stays in the game but cannot be seen, selected or targeted. */
	public boolean isHidden() {
		return this.hidden;
	}

	public void setHidden(final boolean hidden) {
		this.hidden = hidden;
		// The listeners are told even when the value stays the same.
		this.stateNotifier.hideStateChanged();
	}

	/** Whether the simulation has taken the unit out of the game for good. */
	public boolean isRemovedFromGame() {
		return this.removedFromGame;
	}

	/** Whether the unit was in the game before its first step: placed on the map or made at the start. */
	public boolean isMadeBeforeStart() {
		// Only setStartIndices gives a value of 0 or more; the default of -1 marks a unit made
		// during the game.
		return this.startCreationIndex >= 0;
	}

	/**
	 * Of a unit made before the start: the place in order of making of the last unit of its type
	 * made before the start; -1 for a unit made later.
	 */
	public int getStartTypeLastIndex() {
		return this.startTypeLastIndex;
	}

	/** Of a unit made before the start: its place in the order they were made; -1 for a unit made later. */
	public int getStartCreationIndex() {
		return this.startCreationIndex;
	}

	/** Tells the unit that it was made before the start, as the n-th unit, and the last of its type so far. */
	void setStartIndices(final int startCreationIndex, final int startTypeLastIndex) {
		this.startCreationIndex = startCreationIndex;
		this.startTypeLastIndex = startTypeLastIndex;
	}

	/** Whether the unit keeps a guard spot that it goes back to after a fight. */
	public boolean isGuarding() {
		return this.aggro.guarding;
	}

	public float getGuardX() {
		return this.aggro.guardX;
	}

	public float getGuardY() {
		return this.aggro.guardY;
	}

	/**
	 * Whether the unit was taken from the guard posts for good: a computer player no longer sends
	 * it to guard or to work, and it keeps no guard spot.
	 */
	public boolean isGuardPositionRemoved() {
		return this.aggro.guardPositionRemoved;
	}

	/**
	 * Also clears guarding, so isGuarding is false from now on; nothing in this class sets
	 * guardPositionRemoved back.
	 */
	public void removeGuardPosition() {
		this.aggro.guardPositionRemoved = true;
		this.aggro.guarding = false;
	}

	/** How far the unit looks for enemies to attack on its own. */
	public float getAcquisitionRange() {
		return this.acquisitionRange;
	}

	/** How many levels of invisibility the unit has; 0 for a unit that is not invisible. */
	public int getInvisLevels() {
		return this.visibility.invisLevels;
	}

	/**
	 * Whether the player sees the unit, by the rules of {@link CUnitVisibility}; in a game without
	 * fog of war, or with the map reveal cheat on, it sees each unit that invisibility does not
	 * hide from it.
	 */
	public boolean isVisible(final CSimulation simulation, final int playerIndex) {
		// For a viewer without fog of war, or under the reveal cheat, only invisibility can hide
		// the unit; otherwise CUnitVisibility decides.
		if ((simulation.getPlayer(playerIndex).getFogOfWar() == null) || simulation.isCheatRevealMap()) {
			return !isHiddenByInvisibility(simulation, playerIndex);
		}
		return CUnitVisibility.isVisible(this, simulation, playerIndex);
	}

	/** Whether the player has seen the unit at some time of the game. */
	public boolean isSeenBy(final int playerIndex) {
		// One bit per player index in a long, so indexes 0 to 63 each get a bit of their own.
		return (this.visibility.seenByPlayers & (1L << playerIndex)) != 0;
	}

	/** Has the unit share its vision with the player, or stop sharing it. */
	public void setVisionShared(final CSimulation simulation, final CPlayerJass player, final boolean share) {
		if (share) {
			// Sets or clears only this player's bit; the other players' bits stay as they are.
			this.visibility.visionSharedPlayers |= (1L << player.getId());
		}
		else {
			this.visibility.visionSharedPlayers &= ~(1L << player.getId());
		}
	}

	public boolean isVisionSharedWith(final int playerIndex) {
		return (this.visibility.visionSharedPlayers & (1L << playerIndex)) != 0;
	}

	/** Whether the source may target the unit with something that takes the target types. */
	public boolean canBeTargetedBy(final CSimulation simulation, final CUnit source,
			final Set<CTargetType> targetsAllowed) {
		// Uses the shared boolean receiver, reset first, because only the yes or no is wanted, and
		// checks visibility.
		return canBeTargetedBy(simulation, source, true, targetsAllowed,
				BooleanAbilityTargetCheckReceiver.getInstance().reset());
	}

	/**
	 * Whether the source may target the unit, by the full target rules of {@link CUnitVisibility},
	 * for an order given by the script or not.
	 */
	public boolean canBeTargetedBy(final CSimulation simulation, final CUnit source, final boolean checkVisible,
			final Set<CTargetType> targetsAllowed, final AbilityTargetCheckReceiver<CWidget> receiver,
			final boolean isScriptOrder) {
		return CUnitVisibility.canBeTargetedBy(this, simulation, source, checkVisible, targetsAllowed, receiver,
				isScriptOrder);
	}

	public boolean canBeTargetedBy(final CSimulation simulation, final CUnit source,
			final Set<CTargetType> targetsAllowed, final AbilityTargetCheckReceiver<CWidget> receiver) {
		return canBeTargetedBy(simulation, source, true, targetsAllowed, receiver);
	}

	/**
	 * Whether the source may target the unit with something that takes the target types, and if
	 * asked, only when the source's owner sees it, by the rules of {@link CUnitVisibility}. A
	 * rejection tells the receiver why; the receiver is not told of success.
	 */
	public boolean canBeTargetedBy(final CSimulation simulation, final CUnit source, final boolean checkVisible,
			final Set<CTargetType> targetsAllowed, final AbilityTargetCheckReceiver<CWidget> receiver) {
		return CUnitVisibility.canBeTargetedBy(this, simulation, source, checkVisible, targetsAllowed, receiver);
	}

	public boolean canBeAreaTargetedBy(final CSimulation game, final CUnit source,
			final CAreaTargetVisibility areaTargetVisibility, final Set<CTargetType> targetsAllowed) {
		// Same as above: the shared boolean receiver, reset first, since the reason for a
		// rejection is not wanted.
		return canBeAreaTargetedBy(game, source, areaTargetVisibility, targetsAllowed,
				BooleanAbilityTargetCheckReceiver.getInstance().reset());
	}

	/**
	 * Whether an effect of the source over an area may take the unit, by the rules of
	 * {@link CUnitVisibility}.
	 */
	public boolean canBeAreaTargetedBy(final CSimulation game, final CUnit source,
			final CAreaTargetVisibility areaTargetVisibility, final Set<CTargetType> targetsAllowed,
			final AbilityTargetCheckReceiver<CWidget> receiver) {
		return CUnitVisibility.canBeAreaTargetedBy(this, game, source, areaTargetVisibility, targetsAllowed, receiver);
	}

	/**
	 * Whether the unit's invisibility hides it from the player: a living invisible unit that the
	 * player does not detect, of another owner who shares no vision with the player.
	 */
	boolean isHiddenByInvisibility(final CSimulation simulation, final int playerIndex) {
		// For a viewer with fog the full rules of CUnitVisibility apply; the checks below serve a
		// viewer without fog.
		if (simulation.getPlayer(playerIndex).getFogOfWar() != null) {
			return CUnitVisibility.isHiddenByInvisibility(this, simulation, playerIndex);
		}
		// Not hidden when the unit is not invisible or is dead, when the viewer's bit is set in
		// detections, or when the viewer owns the unit.
		if ((this.visibility.invisLevels == 0) || isDead() || ((this.visibility.detections & (1L << playerIndex)) != 0)
				|| (playerIndex == this.playerIndex)) {
			return false;
		}
		final CPlayer owner = simulation.getPlayer(this.playerIndex);
		// Hidden unless the owner shares vision with the viewer, either by choice or by force.
		return !owner.hasAlliance(playerIndex, CAllianceType.SHARED_VISION)
				&& !owner.hasAlliance(playerIndex, CAllianceType.SHARED_VISION_FORCED);
	}

	public int getDeathTurnTick() {
		return this.death.deathTurnTick;
	}

	/** The corpse's decay starts over, counted from now. */
	public void resetCorpseDecay(final CSimulation game) {
		this.death.deathTurnTick = game.getGameTurnTick();
	}

	/** A unit that carries the corpse takes it up: it is hidden and does not decay meanwhile. */
	public void holdCorpse(final CSimulation game) {
		setHidden(true);
		resetCorpseDecay(game);
	}

	/** The carried corpse is put down at the point, where its decay starts over. */
	public void releaseCorpse(final CSimulation game, final float x, final float y) {
		setX(x);
		setY(y);
		setHidden(false);
		resetCorpseDecay(game);
	}

	/** The unit's speed with its bonuses, changed by the share that its stat buffs give. */
	public int getSpeed() {
		// Example: a base speed of 270, a bonus of 30 and a MVSPDPCT total of -0.5 give 300 * 0.5
		// = 150. A total of -1.5 clamps the share to 0 and the speed to 0. The result is cut to a
		// whole number.
		final float share = 1 + this.nonStackingStatBuffs.getTotal(NonStackingStatBuffType.MVSPDPCT);
		return Math.max(0, (int) ((this.stats.baseSpeed + this.stats.speedBonus) * Math.max(0, share)));
	}

	/**
	 * How much faster than its weapons' cooldowns the unit attacks: 1, changed by the share that
	 * its stat buffs give.
	 */
	public float getAttackSpeedMultiplier() {
		// Example: an ATKSPD total of 0.25 gives 1.25. A total of -0.9 would give 0.1 and is
		// raised to the floor of 0.2.
		return Math.max(0.2f, 1 + this.nonStackingStatBuffs.getTotal(NonStackingStatBuffType.ATKSPD));
	}

	/** Puts a buff's change to a stat on the unit; of one stacking key only the strongest counts. */
	public void addNonStackingStatBuff(final CSimulation game, final NonStackingStatBuff buff) {
		this.nonStackingStatBuffs.add(buff);
	}

	public void removeNonStackingStatBuff(final CSimulation game, final NonStackingStatBuff buff) {
		this.nonStackingStatBuffs.remove(buff);
	}

	/** Sets the unit's own speed, to which its bonuses add. */
	public void setSpeed(final int speed) {
		this.stats.baseSpeed = speed;
	}

	/** Whether the unit may not move now: it has no move behavior, or it is rooted. */
	public boolean isMovementDisabled() {
		// True when there is no move behavior (a type with DISABLED movement), even when
		// moveDisabled is false.
		return (this.moveBehavior == null) || this.movement.moveDisabled;
	}

	public void setMovementDisabled(final boolean movementDisabled) {
		this.movement.moveDisabled = movementDisabled;
	}

	public PathingGrid.MovementType getMovementType() {
		return this.unitType.getMovementType();
	}

	/**
	 * Moves the unit to the point; it enters and leaves the regions there.
	 */
	public void setPointAndCheckUnstuck(final float x, final float y, final CSimulation game) {
		CUnitPlacement.setPointAndCheckUnstuck(this, x, y, game);
	}

	public void setPoint(final float x, final float y, final CWorldCollision worldCollision,
			final CRegionManager regionManager) {
		CUnitPlacement.setPoint(this, x, y, worldCollision, regionManager);
	}

	public Rectangle getCollisionRectangle() {
		return this.placement.collisionRectangle;
	}

	/** A free place for the unit near the point; a building or a unit without pathing keeps it. */
	public float[] findFreePoint(final float x, final float y, final CSimulation game) {
		return CUnitPlacement.findFreePoint(this, x, y, game);
	}

	/** Puts the unit at the target's place, then on the nearest free spot there. */
	public void nudgeAround(final CSimulation game, final CUnit target) {
		CUnitPlacement.nudgeAround(this, game, target);
	}

	/** Takes the unit's pathing footprint off the map for good. */
	public void killPathingInstance() {
		// Nulled after removal, so a second call does nothing.
		if (this.placement.pathingInstance != null) {
			this.placement.pathingInstance.remove();
			this.placement.pathingInstance = null;
		}
	}

	/**
	 * While deferred, the unit's region events wait; once deferral ends they run on the unit's next
	 * turn.
	 */
	public void setRegionEventsDeferred(final boolean regionEventsDeferred) {
		this.regionEventsDeferred = regionEventsDeferred;
	}

	public void dispatchRegionEvent(final CRegionManager regionManager, final CRegion region, final boolean entering) {
		CUnitPlacement.dispatchRegionEvent(this, regionManager, region, entering);
	}

	/**
	 * Runs the region events that waited, in their order: an enter that kept its region's triggers
	 * runs those, the others whatever the region holds now.
	 */
	public void dispatchPendingRegionEvents(final CRegionManager regionManager) {
		final List<PendingRegionEvent> events = this.pendingRegionEvents;
		if (events == null) {
			return;
		}
		// Taken and cleared before any trigger runs. A call made again from inside a trigger
		// therefore finds nothing to run, and the loop walks a list the unit no longer holds.
		this.pendingRegionEvents = null;
		for (final PendingRegionEvent event : events) {
			// An enter that kept its triggers fires those alone, without going through the region
			// manager, so triggers added to the region after the unit entered do not fire for it.
			if (event.enterTriggers != null) {
				for (final CRegion.EnterRegistration registration : event.enterTriggers) {
					registration.fire(this);
				}
			}
			else if (event.entering) {
				regionManager.onUnitEnterRegion(this, event.region);
			}
			else {
				regionManager.onUnitLeaveRegion(this, event.region);
			}
		}
	}

	/**
	 * Whether the target lies within the range of the unit's edge (see {@link #distance(AbilityTarget)});
	 * a building or destructable with a pathing map is also reached near any solid cell of it.
	 */
	public boolean canReach(final AbilityTarget target, final float range) {
		return CUnitPlacement.canReach(this, target, range);
	}

	/** The distance between the centres less the collision sizes of the unit and of a unit target. */
	@Override
	public double distance(final AbilityTarget target) {
		// Edge to edge: centres 300 apart, this unit's collision size 32 and a target unit's 16
		// give 252. A target that is not a unit loses only this unit's size. The result falls
		// below zero when the two overlap.
		double distance = super.distance(target) - this.unitType.getCollisionSize();
		if (target instanceof CUnit) {
			distance -= ((CUnit) target).unitType.getCollisionSize();
		}
		return distance;
	}

	/** Whether the point lies within the range of the unit's edge. */
	public boolean canReach(final float x, final float y, final float range) {
		// Adds the unit's collision size to the range instead of taking it from the distance. With
		// a range of 100 and a size of 32, the bound on distance(x, y) is 132.
		return distance(x, y) <= (range + this.unitType.getCollisionSize());
	}

	/**
	 * The unit takes damage from the source (null when none) by the rules of {@link CUnitDamage}:
	 * immunity, the triggers, the listeners, armor and the attack type's ratio, death, and the
	 * unit's answer to the hit.
	 */
	@Override
	public float damage(final CSimulation simulation, final CUnit source, final CDamageFlags flags,
			final CAttackType attackType, final CDamageType damageType, final String weaponSoundType,
			final float damage) {
		return CUnitDamage.damage(this, simulation, source, flags, attackType, damageType, weaponSoundType, damage);
	}

	/** The armor the unit has now. */
	public float getDefense() {
		return this.defenseState.currentDefense;
	}

	public void setDefense(final float defense) {
		this.defenseState.currentDefense = defense;
	}

	/** The armor that the unit has in all, as a script sets it. */
	public void setTotalDefense(final float totalDefense) {
		// Writes the same field as setDefense, so the last of the two calls wins.
		this.defenseState.currentDefense = totalDefense;
	}

	public CDefenseType getDefenseType() {
		return this.defenseState.defenseType;
	}

	public void setDefenseType(final CDefenseType defenseType) {
		this.defenseState.defenseType = defenseType;
	}

	/** Kills the unit at once, with no unit to blame; a dead unit stays as it is. */
	public void kill(final CSimulation simulation) {
		if (!isDead()) {
			// Life drops to 0 before the death handling runs, so that handling finds a unit with
			// no life left.
			setLife(simulation, 0);
			CUnitDeath.kill(this, simulation, null);
		}
	}

	/**
	 * Gives a living unit life, up to its maximum: the amount times the healing factors that
	 * buffs put on it.
	 */
	public void heal(final CSimulation simulation, final float amount) {
		if (isDead()) {
			return;
		}
		// Example: 100 healing with factors 0.5 and 1.2 gives 60, and at 470 of 500 life the unit
		// gains only 30. A factor of 0 blocks all healing.
		float healing = amount;
		for (final float factor : this.healingReceivedFactors) {
			healing *= factor;
		}
		setLife(simulation, Math.min(getMaximumLife(), getLife() + healing));
	}

	/** A buff's factor on the healing the unit receives, until the buff takes it out again. */
	public void addHealingReceivedFactor(final float factor) {
		this.healingReceivedFactors.add(factor);
	}

	public void removeHealingReceivedFactor(final float factor) {
		// Boxed so that the list's remove-by-value is the one called, which takes out only the
		// first equal factor. Two buffs that added the same factor each take one out.
		this.healingReceivedFactors.remove(Float.valueOf(factor));
	}

	/**
	 * Brings a dead unit back to life, with full life, standing where it fell and taking orders
	 * again.
	 */
	public void resurrect(final CSimulation simulation) {
		if (!isDead()) {
			return;
		}
		// Full life, not the share the unit had at death. The default behavior goes back to
		// stopping and the stop behavior begins, so any patrol or order held before death is
		// dropped.
		setLife(simulation, getMaximumLife());
		this.orders.defaultBehavior = this.stopBehavior;
		beginBehavior(simulation, this.stopBehavior);
	}

	/** The listener is told from now on what of the unit changes (its queue, rally point...). */
	public void addStateListener(final CUnitStateListener listener) {
		this.stateNotifier.subscribe(listener);
	}

	public void removeStateListener(final CUnitStateListener listener) {
		this.stateNotifier.unsubscribe(listener);
	}

	public void addDamageTakenModificationListener(final CUnitAttackDamageTakenModificationListener listener) {
		this.damageTakenModificationListeners.add(listener);
	}

	public void removeDamageTakenModificationListener(final CUnitAttackDamageTakenModificationListener listener) {
		this.damageTakenModificationListeners.remove(listener);
	}

	public void addFinalDamageTakenModificationListener(
			final CUnitAttackFinalDamageTakenModificationListener listener) {
		this.finalDamageTakenModificationListeners.add(listener);
	}

	public void removeFinalDamageTakenModificationListener(
			final CUnitAttackFinalDamageTakenModificationListener listener) {
		this.finalDamageTakenModificationListeners.remove(listener);
	}

	public War3ID getTypeId() {
		return this.typeId;
	}

	public CUnitType getUnitType() {
		return this.unitType;
	}

	/**
	 * Turns the unit into a unit of another type, as a transformation does: it keeps its place,
	 * owner, orders and the share of life and mana that it has, and takes the new type's maxima,
	 * speed, targeting, classifications and weapons. Its height above the ground stays, for the
	 * transformation to change. An unknown type leaves the unit as it is.
	 */
	public void setTypeId(final CSimulation game, final War3ID typeId) {
		final CUnitType newType = game.getUnitData().getUnitType(typeId);
		// An id that the unit data does not know leaves the type, life and behaviors as they are.
		if (newType == null) {
			return;
		}
		// The unit leaves world collision before any field changes and rejoins after all have, so
		// the collision takes it back with the new type in place.
		game.getWorldCollision().removeUnit(this);
		this.typeId = typeId;
		this.unitType = newType;
		// Both maxima keep the unit's share through setMaximumLife and setMaximumMana: at 300 of
		// 400 life, a type with 600 gives 450.
		setMaximumLife(newType.getMaxLife());
		setMaximumMana(newType.getMaxMana());
		this.stats.baseSpeed = newType.getSpeed();
		this.targetedAs.clear();
		this.targetedAs.addAll(newType.getTargetedAs());
		this.classifications.clear();
		this.classifications.addAll(newType.getClassifications());
		this.acquisitionRange = newType.getDefaultAcquisitionRange();
		// Weapons are copied fresh from the new type, so changes made to the old copies are lost.
		copyAttacksOfType();
		// Moving and attacking come and go with the type, with the abilities that take their orders.
		if (newType.getMovementType() == PathingGrid.MovementType.DISABLED) {
			// The move ability goes along with the behavior. A unit that already moves keeps its
			// existing move behavior and that behavior's state.
			this.moveBehavior = null;
			remove(game, getFirstAbilityOfType(CAbilityMove.class));
		}
		else if (this.moveBehavior == null) {
			// A new move behavior and a move ability with a new handle id, for a new type that
			// moves when the old one did not.
			this.moveBehavior = new CBehaviorMove(this);
			add(game, new CAbilityMove(game.getHandleIdAllocator().createId()));
		}
		if (newType.getAttacks().isEmpty()) {
			this.attackBehavior = null;
			remove(game, getFirstAbilityOfType(CAbilityAttack.class));
		}
		else if (this.attackBehavior == null) {
			// A new attack behavior and attack ability with a new handle id, for a new type that
			// has weapons when the old one had none.
			this.attackBehavior = new CBehaviorAttack(this);
			add(game, new CAbilityAttack(game.getHandleIdAllocator().createId()));
		}
		game.getWorldCollision().addUnit(this);
		// The renderer is told only when a render controller is set.
		if (game.getSimulationRenderController() != null) {
			game.getSimulationRenderController().unitUpdatedType(this, typeId, true);
		}
	}

	public int getPlayerIndex() {
		return this.playerIndex;
	}

	/**
	 * The unit goes over to another player: its food, hero place, tech and the upgrades flagged to
	 * go with it move to the new owner, it stops what it does, and the change owner triggers run.
	 *
	 * @param changeColor whether the unit takes the new owner's colour
	 */
	public void changeOwner(final CSimulation simulation, final int newPlayerIndex, final boolean changeColor) {
		CUnitOwnership.changeOwner(this, simulation, newPlayerIndex, changeColor);
	}

	/** Sets the owner; the old owner's selection lets the unit go. */
	void setPlayerIndex(final CSimulation simulation, final int playerIndex, final boolean changeColor) {
		final int oldPlayerIndex = this.playerIndex;
		this.playerIndex = playerIndex;
		// A disguised unit, whose fake index differs from the old owner, keeps its disguise;
		// otherwise the fake index follows the owner.
		if (this.fakePlayerIndex == oldPlayerIndex) {
			this.fakePlayerIndex = playerIndex;
		}
		simulation.selectUnits(oldPlayerIndex, Collections.singletonList(this), Collections.emptyList());
		if (changeColor) {
			simulation.changeUnitColor(this, playerIndex);
		}
	}

	/** The owner counts the food that the unit uses. */
	public void setFoodUsedCounted(final int foodUsed) {
		this.food.foodUsed = foodUsed;
	}

	/** The owner counts the food that the unit makes. */
	public void setFoodMadeCounted(final int foodMade) {
		this.food.foodMade = foodMade;
	}

	/** Lets the player rescue the unit by coming near, or stops that. */
	public void setRescuable(final int playerIndex, final boolean rescuable) {
		if (rescuable) {
			// The two masks hold opposite bits for the player, so a player is never in both. They
			// are ints with one bit per index, so indexes 0 to 31 each get a bit of their own.
			this.rescue.rescuableByPlayers |= 1 << playerIndex;
			this.rescue.unrescuableByPlayers &= ~(1 << playerIndex);
		}
		else {
			this.rescue.rescuableByPlayers &= ~(1 << playerIndex);
			this.rescue.unrescuableByPlayers |= 1 << playerIndex;
		}
	}

	public void setRescuable(final CPlayerJass player, final boolean rescuable) {
		setRescuable(player.getId(), rescuable);
	}

	/** How near a unit of a rescuing player must come. */
	public void setRescueRange(final float rescueRange) {
		this.rescue.rescueRange = rescueRange;
	}

	public float getFacing() {
		return this.facing;
	}

	public void setFacing(final float facing) {
		this.facing = facing;
	}

	@Override
	public float getFlyHeight() {
		return this.placement.flyHeight;
	}

	/** Missiles hit the unit at its type's impact height. */
	@Override
	public float getImpactZ() {
		return this.unitType.getImpactZ();
	}

	public void setFlyHeight(final float flyHeight) {
		this.placement.flyHeight = flyHeight;
	}

	/** The facing that the unit is drawn at; a unit not yet drawn shows its facing. */
	public float getDrawnFacing() {
		// NaN marks a unit that has not been drawn yet.
		return Float.isNaN(this.stats.drawnFacing) ? this.facing : this.stats.drawnFacing;
	}

	/**
	 * Turns the drawn facing toward the facing, the shortest way, by at most the turn rate (in
	 * radians a step), or at once when the rate is not above zero or the unit was not yet drawn.
	 */
	void turnDrawnFacing() {
		// The difference is folded into the range -180 to 180, so the turn goes the short way. A
		// facing of 10 with a drawn facing of 350 gives ((-340 % 360) + 540) % 360 - 180 = 20: a
		// turn of +20 rather than -340.
		final float turn = ((((this.facing - getDrawnFacing()) % 360) + 540) % 360) - 180;
		final float most = (float) Math.toDegrees(this.placement.turnRate);
		// With a turn rate of 0.1 radians (about 5.73 degrees), the drawn facing moves from 350 to
		// about 355.73. Later steps go on until the difference fits within the rate, and then it
		// takes the facing exactly. The drawn facing is not wrapped back into 0 to 360.
		this.stats.drawnFacing = ((most <= 0) || (Math.abs(turn) <= most)) ? this.facing
				: this.stats.drawnFacing + Math.copySign(most, turn);
	}

	/** Turns the unit at once, and the unit as drawn with it, without a turn shown in between. */
	public void setFacingAndDrawnFacing(final float facing) {
		setFacing(facing);
		this.stats.drawnFacing = facing;
		// Also clears the turn velocity kept for the drawing, so no leftover turn shows
		// afterwards.
		this.stats.drawnTurnVelocity = 0;
	}

	public float getMana() {
		return this.stats.mana;
	}

	@Override
	public float getMaxLife() {
		return this.stats.maximumLife;
	}

	/**
	 * The same value as getMaxLife, as an int.
	 */
	public int getMaximumLife() {
		return this.stats.maximumLife;
	}

	/**
	 * Changing the maximum keeps the share of life that the unit has.
	 */
	public void setMaximumLife(final int maximumLife) {
		final int previous = this.stats.maximumLife;
		this.stats.maximumLife = maximumLife;
		// A previous maximum of 0 leaves life as it is, which also keeps the division off zero.
		// Example: 300 of 400 life with a new maximum of 600 gives 450.
		if (previous > 0) {
			this.life = (this.life * maximumLife) / previous;
		}
	}

	/**
	 * The owner's handicap: the unit's most life is that of its type times the handicap, and it keeps
	 * its share of life.
	 */
	public void setHandicap(final float handicap) {
		// Example: a type maximum of 500 and a handicap of 0.9 give 450, rounded. It starts from
		// the type's maximum, so calling it twice does not compound the handicap.
		setMaximumLife(Math.round(this.unitType.getMaxLife() * handicap));
	}

	public void setMana(final float mana) {
		final float before = this.stats.mana;
		// Nothing is clamped here; setUnitState clamps before calling. The old value goes to
		// CUnitStats.checkStateEvents so that mana state events can compare before and after.
		this.stats.mana = mana;
		CUnitStats.checkStateEvents(this, true, before);
	}

	public int getMaximumMana() {
		return this.stats.maximumMana;
	}

	/**
	 * Changing the maximum keeps the share of mana that the unit has.
	 */
	public void setMaximumMana(final int maximumMana) {
		final int previous = this.stats.maximumMana;
		this.stats.maximumMana = maximumMana;
		// Example: 50 of 200 mana with a new maximum of 300 gives 75. Unlike setMana, this fires
		// no state events.
		if (previous > 0) {
			this.stats.mana = (this.stats.mana * maximumMana) / previous;
		}
	}

	public CAbilityHero getHeroData() {
		return this.heroData;
	}

	public CAbilityInventory getInventoryData() {
		return this.inventoryData;
	}

	public CAbilityCargoHold getCargoData() {
		return this.cargoData;
	}

	/** Whether the unit rides in a transport's hold. */
	public boolean isLoaded() {
		return this.loaded;
	}

	public void setLoaded(final boolean loaded) {
		this.loaded = loaded;
	}

	/** The first ability of the unit that is of the class, or null. */
	public <T extends CAbility> T getFirstAbilityOfType(final Class<T> type) {
		// A linear search in the order added; isInstance lets subclasses match.
		for (final CAbility ability : this.abilities) {
			if (type.isInstance(ability)) {
				return type.cast(ability);
			}
		}
		return null;
	}

	public List<CAbility> getAbilities() {
		return this.abilities;
	}

	/** The first result other than null of the visitor over the unit's abilities, or null. */
	public <T> T getAbility(final CAbilityVisitor<T> visitor) {
		// The visitor answers null for abilities it does not care about, and the first other
		// answer wins.
		for (final CAbility ability : this.abilities) {
			final T result = ability.visit(visitor);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	public CAutocastAbility getAutocastAbility() {
		return this.autocastAbility;
	}

	/** Switches the unit's autocast to the ability (null: none casts by itself). */
	public void setAutocastAbility(final CAutocastAbility autocastAbility) {
		this.autocastAbility = autocastAbility;
	}

	/** The whole number of game steps in the seconds, rounded down. */
	static int secondsToTicks(final float seconds) {
		// Rounds down, unlike beginCooldown, which rounds up with ceilSteps.
		return CTimer.wholeSteps(seconds);
	}

	public EnumSet<CTargetType> getPriorityAttackTargets() {
		return this.priorityAttackTargets;
	}

	/** The kinds of target that the unit attacks first from now on; null: none. */
	public void setPriorityAttackTargets(final EnumSet<CTargetType> priorityAttackTargets) {
		this.priorityAttackTargets = priorityAttackTargets;
	}

	public static boolean isPriorityAttackTarget(final CUnit target, final EnumSet<CTargetType> priorityTargets) {
		return CUnitAcquisition.isPriorityAttackTarget(target, priorityTargets);
	}

	/** Attacks the nearest enemy of a priority kind within the acquisition range; whether it found one. */
	public boolean acquirePriorityAttackTarget(final CSimulation game, final boolean disableMove) {
		return CUnitAcquisition.acquirePriorityAttackTarget(this, game, disableMove);
	}

	/** The order id that the unit's trigger events report; 0 outside of them. */
	public int getEventOrderId() {
		return this.eventOrderId;
	}

	public void setEventOrderId(final int eventOrderId) {
		this.eventOrderId = eventOrderId;
	}

	public int getCreationOrder() {
		return this.creationOrder;
	}

	/** The unit dies in an explosion: it leaves no corpse. */
	public void setExplodesOnDeath(final boolean explodesOnDeath) {
		this.death.explodesOnDeath = explodesOnDeath;
	}

	public boolean isIllusion() {
		return this.illusionState.illusion;
	}

	/** The illusion of the source reports the levels of the source's abilities as its own. */
	public void setIllusionSource(final CUnit source) {
		// A snapshot of the source's levels at the time of the call, keyed by alias: a later
		// level-up of the source is not seen. Only leveling abilities are copied.
		for (final CAbility ability : source.getAbilities()) {
			if (ability instanceof CLevelingAbility) {
				this.illusionState.sourceAbilityLevels.put(ability.getAlias(), ((CLevelingAbility) ability).getLevel());
			}
		}
	}

	/** The level that an illusion reports of an ability of its source, by its alias; 0 for none. */
	public int getIllusionAbilityLevel(final int rawcode) {
		final Integer level = this.illusionState.sourceAbilityLevels.get(new War3ID(rawcode));
		// Gives 0 until setIllusion has marked the unit, even when levels were copied; the two
		// calls may come in either order.
		return (this.illusionState.illusion && (level != null)) ? level : 0;
	}

	public void setIllusion(final float damageDealtFactor, final float damageTakenFactor) {
		this.illusionState.illusion = true;
		this.illusionState.illusionDamageDealtFactor = damageDealtFactor;
		this.illusionState.illusionDamageTakenFactor = damageTakenFactor;
	}

	/** How many times the damage of its attacks the unit deals: 1 but for an illusion. */
	public float getDamageDealtFactor() {
		return this.illusionState.illusionDamageDealtFactor;
	}

	/** Whether enemies find the unit when they look for something to attack or cast at by themselves. */
	public boolean isAutoTargetable() {
		return this.auto.autoTargetable;
	}

	/** Whether the unit stands in its default behavior, free to answer an attack. */
	public boolean isIdleForAttack() {
		return CUnitAggro.isIdleForAttack(this);
	}

	/** Whether the unit runs from an attacker now. */
	public boolean isFleeing() {
		return CUnitAggro.isFleeing(this);
	}

	public boolean isCritter() {
		return CUnitAggro.isCritter(this);
	}

	/** The unit is to answer the attacker on its next step (see {@link CUnitAggro#queueAttackBack}). */
	public void queueAttackBack(final CSimulation game, final CUnit attacker, final boolean wasAttackedDirectly,
			final boolean fromHelpCall) {
		CUnitAggro.queueAttackBack(this, game, attacker, wasAttackedDirectly, fromHelpCall);
	}

	/** A creep asleep for the night wakes up. */
	public void wakeUp(final CSimulation game) {
		CUnitUpdate.wakeFromNaturalSleep(this, game);
	}

	/** Whether the unit sleeps at night, as a script set it. */
	public boolean canSleep() {
		return this.acquisition.canSleep;
	}

	public void setCanSleep(final boolean canSleep) {
		this.acquisition.canSleep = canSleep;
	}

	/** Whether the unit sleeps the night through. */
	public boolean isNaturallyAsleep() {
		return this.acquisition.naturalSleep != null;
	}

	/** Falls asleep if it may sleep and it is night; wakes otherwise. */
	public void updateNightSleep(final CSimulation game) {
		CUnitUpdate.updateNightSleep(this, game);
	}

	/** Attacks the one who alerted the unit's camp, if the unit is free to; whether it does. */
	public boolean answerAlert(final CSimulation game, final CUnit attacker) {
		return CUnitAggro.answerAlert(this, game, attacker);
	}

	/** The units that answer the unit's call for help within the range. */
	public List<CUnit> helpersInRange(final CSimulation game, final float range) {
		return CUnitAggro.helpersInRange(this, game, range);
	}

	/** Wakes the unit's creep camp against the target. */
	public void alertCreeps(final CSimulation game, final CUnit target) {
		CUnitAggro.alertCreeps(this, game, target);
	}

	/** The unit's triggers for the target that it acquired. */
	public void fireAcquiredTargetEvents(final CSimulation game, final CUnit target) {
		final List<CWidgetEvent> events = getEventList(JassGameEventsWar3.EVENT_UNIT_ACQUIRED_TARGET);
		if (events != null) {
			for (final CWidgetEvent event : CEventLists.firing(events)) {
				event.fire(this, CommonTriggerExecutionScope.unitScope(JassGameEventsWar3.EVENT_UNIT_ACQUIRED_TARGET,
						event.getTrigger(), this));
			}
		}
	}

	/**
	 * The unit takes up another behavior; nothing in the game listens to this change yet.
	 *
	 * @param sameTurn whether the change comes with the end of a game turn
	 */
	void fireBehaviorChangeEvent(final CSimulation game, final CBehavior newBehavior, final boolean sameTurn) {
	}

	/** Another unit was ordered to attack this one (see {@link CUnitAcquisition#onAttackOrdered}). */
	public void onAttackOrdered(final CSimulation game, final CUnit attacker) {
		CUnitAcquisition.onAttackOrdered(this, game, attacker);
	}

	/** Whether the unit's attack is switched off: without its attack ability, or with it disabled. */
	public boolean isDisableAttacks() {
		final CAbilityAttack attack = getFirstAbilityOfType(CAbilityAttack.class);
		return (attack == null) || attack.isDisabled();
	}

	/** Whether a weapon of the unit reaches and may strike the enemy from where the unit stands. */
	public boolean canAttackFromHere(final CSimulation game, final CUnit enemy) {
		return CUnitAcquisition.canAttackFromHere(this, game, enemy);
	}

	/**
	 * The unit that hit the unit lately, for a spell cast in answer, taken once: null when none
	 * hit it within the last second.
	 */
	public CUnit takeHitCastSource(final int gameTurnTick) {
		final CUnit source = this.aggro.hitCastSource;
		// Cleared on every read, so one hit answers at most one cast. A hit older than one
		// second's whole steps gives null.
		this.aggro.hitCastSource = null;
		return ((source != null) && ((gameTurnTick - this.aggro.hitCastTick) <= CTimer.wholeSteps(1.0f))) ? source
				: null;
	}

	/** Whether the unit has cast the spell of the order once already (a hero's group spell). */
	public boolean hasCastOnce(final int orderId) {
		return (this.acquisition.creepCastOnce != null) && this.acquisition.creepCastOnce.contains(orderId);
	}

	public void markCastOnce(final int orderId) {
		// The set is made only on first use, and hasCastOnce treats a missing set as no casts.
		if (this.acquisition.creepCastOnce == null) {
			this.acquisition.creepCastOnce = new HashSet<>();
		}
		this.acquisition.creepCastOnce.add(orderId);
	}

	/** The unit's ability of the alias (the ability's id in the data), or null. */
	public CAbility getAbilityByRawcode(final War3ID rawcode) {
		for (final CAbility ability : this.abilities) {
			if (rawcode.equals(ability.getAlias())) {
				return ability;
			}
		}
		return null;
	}

	/** The orders that wait in the unit's queue are dropped; what it does goes on. */
	public void clearQueuedOrders(final CSimulation game) {
		CUnitOrders.clearQueuedOrders(this, game);
	}

	/** The unit takes up its default behavior again (stands when it has none). */
	public void performDefaultBehavior(final CSimulation game) {
		// Repaths at once and falls back to the stop behavior when no default is set.
		beginBehavior(game, (this.orders.defaultBehavior == null) ? this.stopBehavior : this.orders.defaultBehavior,
				true);
	}

	public void addPreDamageListener(final CUnitAttackPreDamageListenerPriority priority,
			final CUnitAttackPreDamageListener listener) {
		// A list is made per priority on first use. Removing a listener can leave an empty list,
		// which the firing loop passes over.
		this.preDamageListeners.computeIfAbsent(priority, key -> new ArrayList<>()).add(listener);
	}

	public void removePreDamageListener(final CUnitAttackPreDamageListenerPriority priority,
			final CUnitAttackPreDamageListener listener) {
		final List<CUnitAttackPreDamageListener> listeners = this.preDamageListeners.get(priority);
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * A strike of the unit's attack lands: the unit's pre-damage listeners act on it by their
	 * priority, until one leaves nothing to the others.
	 *
	 * @return the strike's damage as they leave it, and whether it misses
	 */
	public CUnitAttackPreDamageListenerDamageModResult firePreDamageListeners(final CSimulation game,
			final AbilityTarget target, final AbilityTarget impactLocation, final CUnitAttack attack,
			final float damage) {
		final CUnitAttackPreDamageListenerDamageModResult result = new CUnitAttackPreDamageListenerDamageModResult(
				damage);
		// Priorities run in their enum order. Within one priority, listeners run in the order
		// added, over a copy so that a listener may remove itself.
		for (final CUnitAttackPreDamageListenerPriority priority : CUnitAttackPreDamageListenerPriority.values()) {
			final List<CUnitAttackPreDamageListener> listeners = this.preDamageListeners.get(priority);
			boolean allowStacking = true;
			if (listeners != null) {
				for (final CUnitAttackPreDamageListener listener : new ArrayList<>(listeners)) {
					final CUnitAttackEffectListenerStacking stacking = listener.onAttack(game, this, target,
							impactLocation, attack, null, result);
					// A single listener that forbids stacking is enough to stop the later
					// priorities, but the rest of its own priority still runs unless same-priority
					// stacking is forbidden as well.
					allowStacking &= stacking.isAllowStacking();
					// Forbidding same-priority stacking ends this priority at once; allowStacking,
					// as gathered so far, then decides whether later priorities run.
					if (!stacking.isAllowSamePriorityStacking()) {
						break;
					}
				}
			}
			if (!allowStacking) {
				break;
			}
		}
		return result;
	}

	/** Whether the unit's evasion makes the strike of the source miss, by {@link CUnitDamage}. */
	public boolean checkForMiss(final CSimulation simulation, final CUnit source, final boolean isAttack,
			final boolean isRanged, final CAttackType attackType, final CDamageType damageType,
			final float weaponDamage, final float attackDamage) {
		return CUnitDamage.checkForMiss(this, simulation, source, isAttack, isRanged, attackType, damageType,
				weaponDamage, attackDamage);
	}

	public void addEvasionListener(final CUnitAttackEvasionListener listener) {
		this.evasionListeners.add(listener);
	}

	public void removeEvasionListener(final CUnitAttackEvasionListener listener) {
		this.evasionListeners.remove(listener);
	}

	/** What makes the unit a gold mine, or null when it is none. */
	public CAbilityGoldMinable getGoldMineData() {
		return getFirstAbilityOfType(CAbilityGoldMinable.class);
	}

	/** What makes the unit a mine laid over a gold mine, or null when it is none. */
	public CAbilityOverlayedMine getOverlayedGoldMineData() {
		return getFirstAbilityOfType(CAbilityOverlayedMine.class);
	}

	/** The gold left in the unit when it is a gold mine or a mine laid over one; else 0. */
	public int getGold() {
		final CAbilityGoldMinable goldMineData = getGoldMineData();
		if (goldMineData != null) {
			return goldMineData.getGold();
		}
		final CAbilityOverlayedMine overlayedGoldMineData = getOverlayedGoldMineData();
		return overlayedGoldMineData == null ? 0 : overlayedGoldMineData.getGold();
	}

	/** Sets the gold left in the unit when it is a gold mine or a mine laid over one. */
	public void setGold(final int gold) {
		final CAbilityGoldMinable goldMineData = getGoldMineData();
		if (goldMineData != null) {
			goldMineData.setGold(gold);
		}
		else {
			final CAbilityOverlayedMine overlayedGoldMineData = getOverlayedGoldMineData();
			if (overlayedGoldMineData != null) {
				overlayedGoldMineData.setGold(gold);
			}
		}
	}

	public void add(final CSimulation simulation, final CAbility ability) {
		// Added to the list before onAdd, so the ability finds itself on the unit during onAdd.
		// Only the first hero, inventory and cargo ability is cached; later ones stay in the list
		// only.
		this.abilities.add(ability);
		if ((ability instanceof CAbilityHero) && (this.heroData == null)) {
			this.heroData = (CAbilityHero) ability;
		}
		if ((ability instanceof CAbilityInventory) && (this.inventoryData == null)) {
			this.inventoryData = (CAbilityInventory) ability;
		}
		if ((ability instanceof CAbilityCargoHold) && (this.cargoData == null)) {
			this.cargoData = (CAbilityCargoHold) ability;
		}
		ability.onAdd(simulation, this);
	}

	/**
	 * Takes the ability off the unit; nothing happens when the unit does not hold it.
	 */
	public void remove(final CSimulation simulation, final CAbility ability) {
		// An ability the unit does not hold returns here, so onRemove never runs for it. The
		// caches are cleared before onRemove, so while the ability cleans up it no longer shows as
		// the unit's hero, inventory, cargo or autocast data.
		if (!this.abilities.remove(ability)) {
			return;
		}
		if (this.heroData == ability) {
			this.heroData = null;
		}
		if (this.inventoryData == ability) {
			this.inventoryData = null;
		}
		if (this.cargoData == ability) {
			this.cargoData = null;
		}
		if (this.autocastAbility == ability) {
			this.autocastAbility = null;
		}
		ability.onRemove(simulation, this);
	}

	public void addStateModBuff(final StateModBuff stateModBuff) {
		// Only the list changes; the unit's state stays as it was until computeUnitState runs for
		// the buff's type.
		this.stateModBuffs.add(stateModBuff);
	}

	public void removeStateModBuff(final StateModBuff stateModBuff) {
		this.stateModBuffs.remove(stateModBuff);
	}

	/**
	 * Puts together the mods of one state after a buff added or took out one. A unit that becomes
	 * stunned or falls asleep drops what it was doing until the state ends, and then takes it up
	 * again (or what came in its place: a patrol, an order given meanwhile).
	 */
	public void computeUnitState(final CSimulation game, final StateModBuffType type) {
		long value = 0;
		// The mods of one type are OR-ed together: values 1 and 4 give 5. The state holds while
		// the result is not 0, and it ends only once the last mod is removed and this runs again.
		for (final StateModBuff stateModBuff : this.stateModBuffs) {
			if (stateModBuff.getBuffType() == type) {
				value |= stateModBuff.getValue();
			}
		}
		this.stateModValues[type.ordinal()] = value;
		if (type == StateModBuffType.INVULNERABLE) {
			updateInvulnerable();
		}
		if (type == StateModBuffType.INVISIBLE) {
			// The low byte holds the levels of invisibility; higher bits mark its kind (0x100: a
			// ghost's).
			this.visibility.invisLevels = (byte) (value & 0xFF);
		}
		if ((type == StateModBuffType.STUN) || (type == StateModBuffType.SLEEPING)) {
			final boolean disabled = isStunned() || isSleeping();
			// Entering the state saves the running behavior and starts the stun behavior, unless
			// the stun behavior already runs, as with a stun on top of sleep, when nothing is
			// saved again.
			if (disabled && (this.orders.currentBehavior != this.stunBehavior)) {
				this.orders.interruptedBehavior = this.orders.currentBehavior;
				beginBehavior(game, this.stunBehavior);
			}
			else if (!disabled && (this.orders.currentBehavior == this.stunBehavior)) {
				// Polled before interruptedBehavior is cleared, because the poll may return the
				// saved behavior. Clearing it afterwards keeps a later stun from finding a stale
				// one.
				final CBehavior next = pollNextOrderBehavior(game);
				this.orders.interruptedBehavior = null;
				beginBehavior(game, next);
			}
		}
	}

	public boolean isStunned() {
		return this.stateModValues[StateModBuffType.STUN.ordinal()] != 0;
	}

	public boolean isSleeping() {
		return this.stateModValues[StateModBuffType.SLEEPING.ordinal()] != 0;
	}

	public boolean hasUniqueFlag(final String flag) {
		return this.uniqueFlags.contains(flag);
	}

	public boolean isLimitedMagicImmune() {
		return this.limitedMagicImmune;
	}

	/** Whether the unit's corpse can be raised. */
	public boolean isRaisable() {
		return this.raisableOverride == null ? this.unitType.isRaisable() : this.raisableOverride;
	}

	public boolean isDecays() {
		return !this.decaySuspended && this.unitType.isDecays();
	}

	/** A script suspends the decay of the unit's corpse (false), or lets it decay as its type does. */
	public void setDecays(final boolean decays) {
		this.decaySuspended = !decays;
	}

	/** A script gives the unit a name of its own. */
	public void setName(final String name) {
		this.name = name;
	}

	/** Whether the unit takes no part in its town's alarm; whether it took the setting. */
	public boolean setIgnoreAlarm(final boolean ignoreAlarm) {
		// Always takes the setting and answers true.
		this.ignoreAlarm = ignoreAlarm;
		return true;
	}

	public boolean isIgnoreAlarmToggled() {
		return this.ignoreAlarm;
	}

	/** Whether the unit is a corpse that lies on the map for a spell to take: dead, neither carried nor gone. */
	public boolean isUsableCorpse() {
		return isDead() && !this.hidden && !this.removedFromGame;
	}

	public boolean isMagicImmune() {
		return this.stateModValues[StateModBuffType.MAGIC_IMMUNE.ordinal()] != 0;
	}

	/**
	 * One more source lets the unit see as far at night as by day.
	 */
	public void addUltravision() {
		// Counted, so two sources need two removals before the unit loses ultravision.
		this.visibility.ultravisionSources++;
	}

	public void removeUltravision() {
		this.visibility.ultravisionSources--;
	}

	/**
	 * The fading of a dead unit: when the fade is over, the unit leaves the game, unless it rose
	 * again meanwhile.
	 */
	public static final class CTimerUnitFade extends CTimer {
		private final CUnit unit;

		public CTimerUnitFade(final CUnit unit, final float fadeTime) {
			this.unit = unit;
			setTimeoutTime(fadeTime);
		}

		@Override
		public void onFire(final CSimulation simulation) {
			// Checked when the timer fires, not when it was made: a unit raised since, or already
			// removed, stays as it is.
			if (this.unit.isDead() && !this.unit.isRemovedFromGame()) {
				simulation.removeUnit(this.unit);
			}
		}
	}

	/** The ids of the queue's slots, the first being worked on: unit types, or a hero's handle id. */
	public War3ID[] getBuildQueue() {
		return this.production.buildQueue;
	}

	public QueueItemType[] getBuildQueueTypes() {
		return this.production.buildQueueTypes;
	}

	/** The unit type that the slot of the queue trains, or null when it trains none. */
	public War3ID getQueuedTrainingUnitTypeId(final int index) {
		// For any kind of slot other than UNIT, and for an empty slot, the answer is null.
		return this.production.buildQueueTypes[index] == QueueItemType.UNIT ? this.production.buildQueue[index] : null;
	}

	/** How long the item in the slot of the queue takes, in seconds; 0 for an empty slot. */
	public float getBuildQueueItemTime(final CSimulation game, final int index) {
		return CUnitProduction.buildQueueItemTime(this, game, index);
	}

	/** Whether the queue has something to work on. */
	public boolean isBuildQueueActive() {
		// Slot 0 is the slot worked on; the queue is idle when it is empty.
		return this.production.buildQueue[0] != null;
	}

	/** Where the units that the building makes go; null for none. */
	public AbilityTarget getRallyPoint() {
		return this.production.rallyPoint;
	}

	public void setRallyPoint(final AbilityTarget rallyPoint) {
		this.production.rallyPoint = rallyPoint;
		this.stateNotifier.rallyPointChanged();
	}

	/** Queues a unit of the type to train, when the queue has room (see {@link CUnitProduction}). */
	public void queueTrainingUnit(final CSimulation game, final War3ID unitId) {
		CUnitProduction.queueTrainingUnit(this, game, unitId);
	}

	/** Queues the next level of the research, when the queue has room. */
	public void queueResearch(final CSimulation game, final War3ID researchId) {
		CUnitProduction.queueResearch(this, game, researchId);
	}

	/** Queues the dead hero to be revived, when the queue has room and it is not being revived already. */
	public void queueRevivingHero(final CSimulation game, final CUnit hero) {
		CUnitProduction.queueRevivingHero(this, game, hero);
	}

	/** The gold that reviving this hero costs at its level, by the gameplay constants. */
	public int getHeroReviveGoldCost(final CSimulation game) {
		// Reads the hero level through getHeroData, so it is meant for units that hold a hero
		// ability.
		return game.getGameplayConstants().getHeroReviveGoldCost(this.unitType.getGoldCost(),
				getHeroData().getHeroLevel());
	}

	/** The lumber that reviving this hero costs at its level, by the gameplay constants. */
	public int getHeroReviveLumberCost(final CSimulation game) {
		return game.getGameplayConstants().getHeroReviveLumberCost(this.unitType.getLumberCost(),
				getHeroData().getHeroLevel());
	}

	/**
	 * Takes the item out of the queue and gives its cost back at the refund rate of its kind, as a
	 * cancel order does (see {@link CUnitProduction}).
	 */
	public void cancelBuildQueueItem(final CSimulation game, final int index) {
		CUnitProduction.cancelBuildQueueItemByOrder(this, game, index);
	}

	/** A script revives the dead hero at the point, with or without its eye candy. */
	public void reviveHeroAtPoint(final CSimulation game, final float x, final float y, final boolean doEyecandy) {
		CUnitProduction.reviveHeroAtPoint(this, game, x, y, doEyecandy);
	}

	/** Fires the hero's own triggers for the event of its revival, then its player's. */
	public void fireHeroReviveEvents(final CSimulation game, final JassGameEventsWar3 unitEventType,
			final JassGameEventsWar3 playerEventType) {
		final List<CWidgetEvent> events = getEventList(unitEventType);
		if (events != null) {
			for (final CWidgetEvent event : CEventLists.firing(events)) {
				event.fire(this, CommonTriggerExecutionScope.unitScope(unitEventType, event.getTrigger(), this));
			}
		}
		game.getPlayer(this.playerIndex).firePlayerUnitEvents(this, CommonTriggerExecutionScope::unitScope,
				playerEventType);
	}

	/** The food that the item in the slot of the queue uses: a unit's or a hero's, none for a research. */
	private int queuedFood(final CSimulation game, final int index) {
		// For HERO_REVIVE the slot's id holds the hero's handle id, so the hero is found by
		// getUnit and its type's food counts. RESEARCH and any other kind use no food.
		final War3ID id = this.production.buildQueue[index];
		switch (this.production.buildQueueTypes[index]) {
		case UNIT:
			return game.getUnitData().getUnitType(id).getFoodUsed();
		case HERO_REVIVE:
			return game.getUnit(id.getValue()).getUnitType().getFoodUsed();
		default:
			return 0;
		}
	}

	/**
	 * The first item of the queue is worked on each step once it has its food; once its time is up
	 * the research reaches its next level, or the unit is trained or the hero revived beside the
	 * building, and sent to the rally point when there is one; the next item then starts.
	 */
	private void updateBuildQueue(final CSimulation game) {
		final War3ID id = this.production.buildQueue[0];
		// Nothing runs with an empty first slot or before the first item's food has been paid.
		if ((id == null) || !this.production.queuedUnitFoodPaid) {
			return;
		}
		// Each turn, progress grows by the step time times the build speed cheat, so at a speed of
		// 10 an item is ready in a tenth of the turns.
		this.production.constructionProgress += game.getCheatBuildSpeed() * CTimer.STEP_TIME;
		if (this.production.constructionProgress < CUnitProduction.buildQueueItemTime(this, game, 0)) {
			return;
		}
		final CPlayer player = game.getPlayer(this.playerIndex);
		final QueueItemType itemType = this.production.buildQueueTypes[0];
		// Reset before the item is made, so the next item starts from 0.
		this.production.constructionProgress = 0;
		// The food taken passes to the unit made; the item leaves the queue before it is made.
		player.setFoodUsed(player.getFoodUsed() - queuedFood(game, 0));
		this.production.buildQueue[0] = null;
		CUnit madeUnit = null;
		// A research makes no unit, so madeUnit stays null and no rally order follows.
		if (itemType == QueueItemType.RESEARCH) {
			// The research's next level is the player's.
			player.removeTechtreeInProgress(game, id);
			player.addTechtreeUnlocked(game, id);
			CUnitEvents.fireResearchEvents(this, game, JassGameEventsWar3.EVENT_UNIT_RESEARCH_FINISH,
					JassGameEventsWar3.EVENT_PLAYER_UNIT_RESEARCH_FINISH, id);
		}
		else if (itemType == QueueItemType.HERO_REVIVE) {
			// Hero revive: the hero, found by its handle id, is revived at this building and
			// charged its food again, after the queue's share was taken off above.
			madeUnit = game.getUnit(id.getValue());
			final CGameplayConstants constants = game.getGameplayConstants();
			CUnitProduction.reviveHeroAt(madeUnit, game, this, 1, constants.getHeroReviveManaFactor(),
					constants.getHeroReviveManaStart());
			player.setUnitFoodUsed(madeUnit, madeUnit.getUnitType().getFoodUsed());
			madeUnit.fireHeroReviveEvents(game, JassGameEventsWar3.EVENT_UNIT_HERO_REVIVE_FINISH,
					JassGameEventsWar3.EVENT_PLAYER_HERO_REVIVE_FINISH);
		}
		else {
			// Any other kind is made as a unit of the slot's id at this building's place and
			// facing, then placed by CUnitProduction.
			madeUnit = game.createUnitSimple(id, this.playerIndex, this.x, this.y, this.facing);
			CUnitProduction.placeTrainedUnit(madeUnit, game, this, this.production.rallyPoint);
			player.removeTechtreeInProgress(game, id);
			player.addTechtreeUnlocked(game, id);
			player.addScore(CPlayerScore.UNITS_TRAINED, 1);
			CUnitEvents.fireTrainEvents(this, game, JassGameEventsWar3.EVENT_UNIT_TRAIN_FINISH,
					JassGameEventsWar3.EVENT_PLAYER_UNIT_TRAIN_FINISH, id, madeUnit);
		}
		// The queue moves forward only after the item is done; then the next item's start events
		// fire and the listeners hear of the new queue.
		CUnitProduction.shiftBuildQueue(this, game, 0);
		CUnitProduction.fireBuildQueueStartEvents(this, game);
		this.stateNotifier.queueChanged();
		final AbilityTarget rallyPoint = this.production.rallyPoint;
		// Only a made unit is sent, only when there is a rally point, and not when the rally point
		// is the building itself. The point is read from the target now, so a unit used as rally
		// point sends the new unit to where that unit stands at this moment; 851986 is the order
		// id given.
		if ((madeUnit != null) && (rallyPoint != null) && (rallyPoint != this)) {
			madeUnit.order(game, 851986, new AbilityPointTarget(rallyPoint.getX(), rallyPoint.getY()));
		}
	}

	/**
	 * What a production queue slot holds: a unit to train, a hero to revive, a research, or a
	 * sacrifice.
	 */
	public enum QueueItemType {
		UNIT, HERO_REVIVE, RESEARCH, SACRIFICE;
	}

	/**
	 * Creeps standing together, who answer when one of them is hurt or killed. The first unit to
	 * join founds the camp.
	 */
	/** A region event of the unit that waits while its region events are deferred. */
	static final class PendingRegionEvent {
		final CRegion region;
		final boolean entering;
		/** The region's enter triggers when the unit entered; null: those it holds when the event runs. */
		final List<CRegion.EnterRegistration> enterTriggers;

		PendingRegionEvent(final CRegion region, final boolean entering) {
			// Without kept triggers, the event looks up the region's triggers when it runs.
			this(region, entering, null);
		}

		PendingRegionEvent(final CRegion region, final boolean entering,
				final List<CRegion.EnterRegistration> enterTriggers) {
			this.region = region;
			this.entering = entering;
			this.enterTriggers = enterTriggers;
		}
	}

	/** The unit's name as shown: the name a script gave it, else a hero's own name, else its type's. */
	public String getName() {
		// A name set by a script comes first; a hero's proper name counts only when it is not
		// null.
		if (this.name != null) {
			return this.name;
		}
		final CAbilityHero heroData = getHeroData();
		return (heroData != null) && (heroData.getProperName() != null) ? heroData.getProperName()
				: this.unitType.getName();
	}

	/**
	 * The unit's life or mana, or their maxima, as scripts read them.
	 */
	public float getScriptUnitState(final CSimulation simulation, final CUnitState state) {
		switch (state) {
		case LIFE:
			return getLife();
		case MAX_LIFE:
			return getMaximumLife();
		case MANA:
			return getMana();
		default:
			// Any other state reads the maximum mana.
			return getMaximumMana();
		}
	}

	/**
	 * A script sets the unit's life or mana, within their maxima, or a maximum; a living unit whose
	 * life it sets to nothing dies.
	 */
	public void setUnitState(final CSimulation simulation, final CUnitState state, final float value) {
		switch (state) {
		case LIFE:
			// A value of 0 or less kills a living unit (kill does nothing to a dead one). A
			// positive value on a dead unit is ignored, so this never revives a unit.
			if (value <= 0) {
				kill(simulation);
			}
			else if (!isDead()) {
				setLife(simulation, Math.min(value, getMaximumLife()));
			}
			break;
		case MAX_LIFE:
			// At least 1 and cut to a whole number: 250.7 becomes 250 and 0 becomes 1. Life keeps
			// its share.
			setMaximumLife(Math.max(1, (int) value));
			break;
		case MANA:
			// Example with a maximum of 200: 250 becomes 200 and -5 becomes 0.
			setMana(Math.max(0, Math.min(value, getMaximumMana())));
			break;
		default:
			// Any other state sets the maximum mana, not below 0. Mana keeps its share unless the
			// old maximum was 0.
			setMaximumMana(Math.max(0, (int) value));
			break;
		}
	}

	/** The life and mana that the unit regains each second over its type's (life) or its own (mana). */
	public float getLifeRegenBonus() {
		return this.stats.lifeRegenBonus;
	}

	public void setLifeRegenBonus(final float lifeRegenBonus) {
		this.stats.lifeRegenBonus = lifeRegenBonus;
	}

	/** The mana that the unit regains each second, as its type gives it. */
	public float getManaRegen() {
		return this.unitType.getManaRegen();
	}

	public float getManaRegenBonus() {
		return this.stats.manaRegenBonus;
	}

	public void setManaRegenBonus(final float manaRegenBonus) {
		this.stats.manaRegenBonus = manaRegenBonus;
	}

	/** How fast the unit turns: its type's, until a script sets another. */
	public float getTurnRate() {
		return this.placement.turnRate;
	}

	public void setTurnRate(final float turnRate) {
		this.placement.turnRate = turnRate;
	}

	public void setAcquisitionRange(final float acquisitionRange) {
		this.acquisitionRange = acquisitionRange;
	}

	/** How far the unit sees now: by day or by night. */
	public float getCurrentSightRadius(final CSimulation simulation) {
		return CUnitVisibility.getCurrentSightRadius(this, simulation);
	}

	public void setRaisable(final boolean raisable) {
		this.raisableOverride = raisable;
	}

	public Float getScalingOverride() {
		return this.scalingOverride;
	}

	public void setScalingOverride(final float scalingOverride) {
		this.scalingOverride = scalingOverride;
	}

	public Float getAnimationWalkSpeedOverride() {
		return this.animationWalkSpeedOverride;
	}

	public void setAnimationWalkSpeedOverride(final float animationWalkSpeedOverride) {
		this.animationWalkSpeedOverride = animationWalkSpeedOverride;
	}

	public Float getAnimationRunSpeedOverride() {
		return this.animationRunSpeedOverride;
	}

	public void setAnimationRunSpeedOverride(final float animationRunSpeedOverride) {
		this.animationRunSpeedOverride = animationRunSpeedOverride;
	}

	public War3ID getScriptSkinId() {
		return this.scriptSkinId;
	}

	public void setScriptSkinId(final War3ID scriptSkinId) {
		this.scriptSkinId = scriptSkinId;
	}

	public boolean isHeroGlowAllowed() {
		return this.heroGlowAllowed;
	}

	public void setHeroGlowAllowed(final boolean heroGlowAllowed) {
		this.heroGlowAllowed = heroGlowAllowed;
	}

	public void setTeamGlowShown(final boolean teamGlowShown) {
		this.teamGlowShown = teamGlowShown;
	}

	/** Whether the hero bar leaves the hero out. */
	public boolean isHideHeroBar() {
		return this.hideHeroBar;
	}

	public void setHideHeroBar(final boolean hideHeroBar) {
		this.hideHeroBar = hideHeroBar;
	}

	/** Whether the hero's death is told to no player. */
	public boolean isHideHeroDeathMsg() {
		return this.hideHeroDeathMsg;
	}

	public void setHideHeroDeathMsg(final boolean hideHeroDeathMsg) {
		this.hideHeroDeathMsg = hideHeroDeathMsg;
	}

	/** Whether the unit may go onto water: fliers, hovering and amphibious units. */
	public boolean isMovementOnWaterAllowed() {
		final PathingGrid.MovementType movementType = getMovementType();
		return (movementType == PathingGrid.MovementType.FLY) || (movementType == PathingGrid.MovementType.HOVER)
				|| (movementType == PathingGrid.MovementType.AMPHIBIOUS);
	}

	/** The speed that the unit has over its type's. */
	public float getSpeedBonus() {
		// Includes the share from stat buffs: a base of 300, no flat bonus and a MVSPDPCT total of
		// 0.2 give 360 - 300 = 60.
		return getSpeed() - this.stats.baseSpeed;
	}

	/** The armor that the unit's buffs give it for now. */
	public float getTotalTemporaryDefenseBonus() {
		return this.nonStackingStatBuffs.getTotal(NonStackingStatBuffType.DEF);
	}

	/**
	 * Whether the player cannot aim at the unit: a hidden unit, or one that no order may target;
	 * its owner can aim at a hidden one that it placed in a transport or building.
	 */
	public boolean isUntargetableBy(final int playerIndex) {
		// Reads the type's target types, not the unit's own set, so a change made through
		// getTargetedAs does not count here.
		return getUnitType().getTargetedAs().isEmpty() || (isHidden() && (playerIndex != getPlayerIndex()));
	}

	/** The seconds that the first item of the build queue has been made for. */
	public float getBuildQueueTimeElapsed() {
		return this.production.constructionProgress;
	}


	static final class CreepCamp {
		/**
		 * In the order of joining; the founder is whoever is first in the list.
		 */
		final List<CUnit> members = new ArrayList<>();

		/**
		 * An empty camp has no founder.
		 */
		CUnit founder() {
			return this.members.isEmpty() ? null : this.members.get(0);
		}
	}
}
