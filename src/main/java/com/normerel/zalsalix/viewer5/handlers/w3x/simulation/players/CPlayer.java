/*
 * Holds a player's running state on top of the settings of its config slot. Gold, lumber, food and
 * hero tokens change only through their setters, which tell the listeners, fire state-limit
 * triggers and, when food frees up, rerun the retries of producers that wait for food. Scripts
 * read and write through getPlayerState and setPlayerState: these route resource and food states
 * to those setters and keep every other state in a map. Three maps of counts per type (finished,
 * under way, most allowed) drive the limit and requirement checks, and a change of upgrade level
 * moves the effects on the player's units from the old level to the new one. Trigger events are
 * kept by event type and fired over copies, so a trigger may remove its own registration while it
 * runs.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.zalsalix.parsers.jass.JassAIEnvironment;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CGameplayConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CPlayerStateListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.parsers.jass.scope.CDamageEvent;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUpgradeType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityDisableType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CFogModifier;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CPlayerFogOfWar;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.upgrade.CUpgradeEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.ResourceType;

/**
 * A player of the running game: the slot's settings from the map config, then its race, its start
 * location, its resources and food, its tech tree, its heroes, its selection, its cheats, the triggers
 * registered on it and the interface parts that watch it. Every change of gold, lumber, food or hero tokens tells the state listeners.
 */
public class CPlayer extends CBasePlayer {
	/**
	 * Null until cacheHeroes runs. setRemovedResult fills it the first time the player gets a
	 * result, and a later result leaves the first list in place.
	 */
	private List<CUnit> cachedHeroes;
	/**
	 * Runs in parallel with cachedHeroes: entry i is the level of the i-th kept hero, and
	 * cacheHeroes refills both together.
	 */
	private final List<Integer> cachedHeroLevels = new ArrayList<>();
	/** The food ceiling until a script sets another. */
	private static final int DEFAULT_FOOD_CAP_CEILING = 100;
	/** The type whose tech tree limit is the most heroes a player may have. */
	private static final War3ID HERO = War3ID.fromString("HERO");

	private final CRace race;
	/**
	 * The array is held as passed and handed out by getStartLocation without a copy, so a change
	 * made through either reference shows in both.
	 */
	private final float[] startLocation;
	private int gold;
	private int lumber;
	private int heroTokens;
	private int foodCap;
	private int foodUsed;
	/** The food that each unit counted in the food used uses. */
	private final Map<CUnit, Integer> unitToFoodUsed = new HashMap<>();
	/** The food that each unit counted in the food cap makes. */
	private final Map<CUnit, Integer> unitToFoodMade = new HashMap<>();
	private int foodCapCeiling = DEFAULT_FOOD_CAP_CEILING;
	/** Producers whose first queued item waits for food, each with what retries it. */
	private final Map<CUnit, Runnable> foodWaiters = new LinkedHashMap<>();
	/** The states that only scripts set, such as GIVES_BOUNTY (which a kill reads) and the upkeep rates. */
	private final Map<CPlayerState, Integer> scriptStates = new EnumMap<>(CPlayerState.class);
	private final CPlayerSelection selection = new CPlayerSelection();
	/** The player's heroes, dead ones waiting to be revived too, in the order they came. */
	private final List<CUnit> heroes = new ArrayList<>();
	private CPlayerGameResult removedResult;
	/** The AI script that plays for a computer player; null for a player without one. */
	private JassAIEnvironment aiScript;
	/** What the player sees of the map; null in a game without a map. */
	private CPlayerFogOfWar fogOfWar;
	/** What else shows the player part of the map, each with whether it shows it to the players sharing its vision. */
	private final Map<CFogModifier, Boolean> fogModifiers = new LinkedHashMap<>();
	/** What the player's score counts so far. */
	private final Map<CPlayerScore, Integer> scores = new EnumMap<>(CPlayerScore.class);
	/** By unit, building or upgrade type: how many the player has, or the level researched. */
	private final Map<War3ID, Integer> techtreeUnlocked = new HashMap<>();
	/** By type: how many are being trained, built or researched. */
	private final Map<War3ID, Integer> techtreeInProgress = new HashMap<>();
	/** By type: the most the player may have; types without an entry have no limit. */
	private final Map<War3ID, Integer> techtreeMaxAllowed = new HashMap<>();
	/** The flags of the cheats that are on for this player, one bit each. */
	private int cheatFlags;
	/** The step of the last opening spell that a creep of the player cast, for their spacing. */
	private int lastCreepOpeningCastTick = Integer.MIN_VALUE / 2;
	/**
	 * Listeners are told in the order they were added, and one added twice is told twice.
	 */
	private final List<CPlayerStateListener> stateListeners = new ArrayList<>();
	/**
	 * A list for an event type is made on the first addEvent of that type, so a type that was
	 * never registered has no entry at all.
	 */
	private final Map<JassGameEventsWar3, List<CPlayerEvent>> eventTypeToEvents = new EnumMap<>(
			JassGameEventsWar3.class);

	/**
	 * @param race          the race the player plays, or null while a random race is not chosen
	 * @param startLocation x and y of the player's start location
	 * @param configPlayer  the slot of the map config that the player takes its settings from
	 */
	public CPlayer(final CRace race, final float[] startLocation, final CBasePlayer configPlayer) {
		// The slot's settings come through the base class. Gold, lumber, food and hero tokens
		// start at 0, and the food ceiling starts at 100.
		super(configPlayer);
		this.race = race;
		this.startLocation = startLocation;
	}

	public JassAIEnvironment getAiScript() {
		return this.aiScript;
	}

	/** Hands the player the AI script that plays for it, which the game then runs each step. */
	public void setAiScript(final JassAIEnvironment aiScript) {
		this.aiScript = aiScript;
	}

	public CRace getRace() {
		return this.race;
	}

	/** The x and y of the start location the player was given. */
	public float[] getStartLocation() {
		return this.startLocation;
	}

	public List<CUnit> getHeroes() {
		// The live list, not a copy, so a caller that adds or removes heroes also changes
		// getHeroCount, getExperienceGained and what cacheHeroes keeps.
		return this.heroes;
	}

	/** The units the player has selected. */
	public CPlayerFogOfWar getFogOfWar() {
		// Returns what setFogOfWar last stored, and null before that call.
		return this.fogOfWar;
	}

	public void setFogOfWar(final CPlayerFogOfWar fogOfWar) {
		this.fogOfWar = fogOfWar;
	}

	/**
	 * The modifier shows the player its part of the map from the next fog update on, and also to
	 * the players it shares its vision with when useSharedVision is set.
	 */
	public void addFogModifer(final CSimulation game, final CFogModifier fogModifier, final boolean useSharedVision) {
		// Adding a modifier that is already present keeps its place in the iteration order and
		// only replaces its shared-vision flag.
		this.fogModifiers.put(fogModifier, useSharedVision);
	}

	public void removeFogModifer(final CSimulation game, final CFogModifier fogModifier) {
		// Removing a modifier the player does not have changes nothing.
		this.fogModifiers.remove(fogModifier);
	}

	/** The player's fog modifiers, each with whether the players sharing its vision see what it shows. */
	public Map<CFogModifier, Boolean> getFogModifiers() {
		// A read-only view that follows later adds and removes, not a snapshot.
		return Collections.unmodifiableMap(this.fogModifiers);
	}

	public int getScore(final CPlayerScore score) {
		// A score that was never added to reads as 0.
		return this.scores.getOrDefault(score, 0);
	}

	/** Counts the amount into the player's score. */
	public void addScore(final CPlayerScore score, final int amount) {
		// Amounts add up: adding 5 and then 3 gives 8, and a negative amount lowers the score.
		this.scores.merge(score, amount, Integer::sum);
	}

	public CPlayerSelection getSelection() {
		return this.selection;
	}

	public void addStateListener(final CPlayerStateListener listener) {
		this.stateListeners.add(listener);
	}

	public void removeStateListener(final CPlayerStateListener listener) {
		this.stateListeners.remove(listener);
	}

	// ---- resources -----------------------------------------------------------------------------

	public int getGold() {
		return this.gold;
	}

	public void setGold(final int gold) {
		// The old value is kept so state-limit triggers can tell whether a limit was crossed.
		// Triggers run before the listeners, and both see the new gold.
		final int before = this.gold;
		this.gold = gold;
		fireStateEvents(CPlayerState.RESOURCE_GOLD, before, gold);
		for (final CPlayerStateListener listener : this.stateListeners) {
			listener.goldChanged();
		}
	}

	public void addGold(final int amount) {
		// A negative amount takes gold away through the same path, with the same triggers and
		// listeners.
		setGold(this.gold + amount);
	}

	public int getLumber() {
		return this.lumber;
	}

	public void setLumber(final int lumber) {
		// Lumber follows the same order as gold: state-limit triggers first, then lumberChanged.
		final int before = this.lumber;
		this.lumber = lumber;
		fireStateEvents(CPlayerState.RESOURCE_LUMBER, before, lumber);
		for (final CPlayerStateListener listener : this.stateListeners) {
			listener.lumberChanged();
		}
	}

	public void addLumber(final int amount) {
		setLumber(this.lumber + amount);
	}

	/**
	 * Gold or lumber that the player's workers bring in: the upkeep level of the food used takes its
	 * tax off, each player that a tax rate names gets its share of the rest, and the player keeps
	 * what is left. The score counts what was brought in, kept and lost, and what the others
	 * received.
	 */
	public void addHarvested(final CSimulation game, final ResourceType resource, final int amount) {
		final boolean gold = resource == ResourceType.GOLD;
		final CGameplayConstants gameplay = game.getGameplayConstants();
		final float[] upkeepTax = gold ? gameplay.getUpkeepGoldTax() : gameplay.getUpkeepLumberTax();
		// Levels past the table take its last tax; an empty table takes none.
		final int level = Math.min(gameplay.getUpkeepLevel(this.foodUsed), upkeepTax.length - 1);
		// The tax is rounded: 100 harvested at a rate of 0.3 loses 30 and leaves 70. A negative
		// level takes no tax.
		final int afterUpkeep = amount - ((level < 0) ? 0 : Math.round(amount * upkeepTax[level]));
		// The totals score the gross amount, before upkeep and shares.
		addScore(gold ? CPlayerScore.GOLD_MINED_TOTAL : CPlayerScore.LUMBER_TOTAL, amount);
		addScore(gold ? CPlayerScore.GOLD_LOST_UPKEEP : CPlayerScore.LUMBER_LOST_UPKEEP, amount - afterUpkeep);
		if (gold) {
			// Only gold has a score for what is left after upkeep; lumber has none.
			addScore(CPlayerScore.GOLD_MINED_UPKEEP, afterUpkeep);
		}
		final CPlayerState state = gold ? CPlayerState.RESOURCE_GOLD : CPlayerState.RESOURCE_LUMBER;
		int kept = afterUpkeep;
		// Each player in turn gets afterUpkeep times its rate over 100, truncated: with 70 left, a
		// rate of 15 gives 1050 / 100 = 10. Since kept caps each share, rates that add up past 100
		// leave the later players with less or nothing.
		for (final CPlayer other : game.getPlayers()) {
			// The rate is a percentage of what the upkeep left; the shares take no more than that.
			final int tax = Math.min(kept, (afterUpkeep * getTaxRate(other.getId(), state)) / 100);
			if (tax > 0) {
				kept -= tax;
				// The share goes through the other player's setPlayerState, so its listeners and
				// state-limit triggers hear of it.
				other.setPlayerState(game, state, other.getPlayerState(game, state) + tax);
				addScore(gold ? CPlayerScore.GOLD_LOST_TAX : CPlayerScore.LUMBER_LOST_TAX, tax);
				other.addScore(gold ? CPlayerScore.GOLD_RECEIVED : CPlayerScore.LUMBER_RECEIVED, tax);
			}
		}
		// What is left is added in one step, so this player's listeners and triggers hear of the
		// whole kept amount at once.
		setPlayerState(game, state, getPlayerState(game, state) + kept);
	}

	/**
	 * Takes the cost of something the player orders; the caller has checked that the player can
	 * pay it.
	 */
	public void charge(final int goldCost, final int lumberCost) {
		// Nothing here checks the stock. Gold is set before lumber, so listeners and triggers hear
		// of two separate changes.
		setGold(this.gold - goldCost);
		setLumber(this.lumber - lumberCost);
	}

	/** Gives back what a cancelled or undone order cost, or the share of it that the rules say. */
	public void refund(final int goldCost, final int lumberCost) {
		// Works like charge in reverse: two separate changes, gold first.
		setGold(this.gold + goldCost);
		setLumber(this.lumber + lumberCost);
	}

	/** Takes the cost of a unit of the type that the player trains. */
	public void chargeFor(final CUnitType unitType) {
		charge(unitType.getGoldCost(), unitType.getLumberCost());
	}

	/** Takes the cost of the next level of the research, the one after what the player has. */
	public void chargeFor(final CUpgradeType upgradeType) {
		// The level the player has now is what the cost getters are given; before any research it
		// is 0.
		final int level = getTechtreeUnlocked(upgradeType.getTypeId());
		charge(upgradeType.getGoldCost(level), upgradeType.getLumberCost(level));
	}

	public int getLastCreepOpeningCastTick() {
		return this.lastCreepOpeningCastTick;
	}

	public void setLastCreepOpeningCastTick(final int lastCreepOpeningCastTick) {
		this.lastCreepOpeningCastTick = lastCreepOpeningCastTick;
	}

	public int getHeroTokens() {
		return this.heroTokens;
	}

	public void setHeroTokens(final int heroTokens) {
		// Unlike gold and lumber, no state-limit trigger fires here; only setPlayerState fires
		// them for hero tokens.
		this.heroTokens = heroTokens;
		for (final CPlayerStateListener listener : this.stateListeners) {
			listener.heroTokensChanged();
		}
	}

	// ---- food ----------------------------------------------------------------------------------

	public int getFoodUsed() {
		return this.foodUsed;
	}

	public void setFoodUsed(final int foodUsed) {
		// Only a drop counts as freed: going from 10 to 8 reruns the waiters, and going from 8 to
		// 10 does not.
		final boolean freed = foodUsed < this.foodUsed;
		this.foodUsed = foodUsed;
		fireFoodChanged();
		if (freed) {
			// The retries run after the new value is stored and the listeners are told, so a retry
			// sees the food that was freed.
			runFoodWaiters();
		}
	}

	/**
	 * The producer waits for food: the retry runs each time food frees up (less used, or more
	 * made), until the producer is taken off the list.
	 */
	public void addFoodWaiter(final CUnit unit, final Runnable retry) {
		// Adding a producer again replaces its retry but keeps its first place, and retries run in
		// that order, so earlier waiters get freed food first.
		this.foodWaiters.put(unit, retry);
	}

	public void removeFoodWaiter(final CUnit unit) {
		this.foodWaiters.remove(unit);
	}

	private void runFoodWaiters() {
		// A retry takes its producer off the list, and may use the food up for the next ones.
		for (final Runnable retry : new ArrayList<>(this.foodWaiters.values())) {
			// A copy is walked, so a producer taken off by an earlier retry still has its retry
			// run in this pass.
			retry.run();
		}
	}

	/**
	 * Sets the food that the unit uses: the player's food used changes by the difference to what
	 * the unit used before (nothing, for a unit not counted yet).
	 */
	public void setUnitFoodUsed(final CUnit unit, final int foodUsed) {
		// put returns what the unit was counted at before. Moving a unit from 2 to 3 adds 1 to the
		// food used, and a new unit at 2 adds 2. Setting 0 keeps the entry at 0 rather than
		// removing it.
		final Integer previous = this.unitToFoodUsed.put(unit, foodUsed);
		unit.setFoodUsedCounted(foodUsed);
		// Because only the difference is applied, the waiters rerun only when this unit's food
		// goes down.
		setFoodUsed(this.foodUsed + (foodUsed - (previous == null ? 0 : previous)));
	}

	/**
	 * Sets the food that the unit makes: the player's food cap changes by the difference to what
	 * the unit made before (nothing, for a unit not counted yet).
	 */
	public void setUnitFoodMade(final CUnit unit, final int foodMade) {
		final Integer previous = this.unitToFoodMade.put(unit, foodMade);
		unit.setFoodMadeCounted(foodMade);
		// As with food used, only the difference changes the cap, and the waiters rerun only when
		// the unit's food made goes up.
		setFoodCap(this.foodCap + (foodMade - (previous == null ? 0 : previous)));
	}

	/** The food that the player's farms and halls make, before the ceiling. */
	public int getFoodCap() {
		return this.foodCap;
	}

	public void setFoodCap(final int foodCap) {
		// Raising the cap frees food; lowering it does not.
		final boolean freed = foodCap > this.foodCap;
		this.foodCap = foodCap;
		fireFoodChanged();
		if (freed) {
			runFoodWaiters();
		}
	}

	public int getFoodCapCeiling() {
		return this.foodCapCeiling;
	}

	public void setFoodCapCeiling(final int foodCapCeiling) {
		// Raising the ceiling can free food when the cap is above the old ceiling, so the waiters
		// rerun then too.
		final boolean freed = foodCapCeiling > this.foodCapCeiling;
		this.foodCapCeiling = foodCapCeiling;
		fireFoodChanged();
		if (freed) {
			runFoodWaiters();
		}
	}

	/** The food the player has to spend, as shown: its limit. */
	public int getFoodCapShown() {
		return getFoodCapLimit();
	}

	/** The food the player has to spend: what is made, but never more than the ceiling. */
	public int getFoodCapLimit() {
		// With 120 made and a ceiling of 100, the player has 100 to spend.
		return Math.min(this.foodCap, this.foodCapCeiling);
	}

	/**
	 * The key of the message that tells the player that the food for a unit that uses the amount is
	 * lacking: more farms would help, or the ceiling is reached.
	 */
	public String getFoodErrorKey(final int foodUsed) {
		// The check uses the ceiling, not the cap. At 98 used, a unit needing 4 reaches 102, which
		// is past a ceiling of 100, so the key is Foodmax. At 90 used the same unit reaches 94, so
		// the shortfall must come from the cap, and the key is Nofood.
		return ((getFoodUsed() + foodUsed) > this.foodCapCeiling) ? "Foodmax" : "Nofood";
	}

	private void fireFoodChanged() {
		// The scores keep the highest values seen: food used going from 40 to 30 leaves
		// FOOD_MAXUSED at 40. The scores are updated before the listeners are told.
		this.scores.merge(CPlayerScore.FOOD_MAXUSED, this.foodUsed, Math::max);
		this.scores.merge(CPlayerScore.FOOD_MAXPROD, this.foodCap, Math::max);
		for (final CPlayerStateListener listener : this.stateListeners) {
			listener.foodChanged();
		}
	}

	// ---- cheats -------------------------------------------------------------------------------

	public boolean hasCheat(final int flag) {
		// A flag with several bits set is reported on when any one of them is on.
		return (this.cheatFlags & flag) != 0;
	}

	public void setCheat(final int flag, final boolean enabled) {
		if (enabled) {
			this.cheatFlags |= flag;
		}
		else {
			// Clears only the given bits; the other cheats keep their state.
			this.cheatFlags &= ~flag;
		}
	}

	// ---- tech tree -----------------------------------------------------------------------------

	/** How many of the type the player has finished, or the level of the upgrade researched. */
	public int getTechtreeUnlocked(final War3ID typeId) {
		return this.techtreeUnlocked.getOrDefault(typeId, 0);
	}

	public void addTechtreeUnlocked(final CSimulation simulation, final War3ID typeId) {
		// The old level is read before the count rises, so the effects move from exactly that
		// level to the new one.
		final int previous = getTechtreeUnlocked(typeId);
		this.techtreeUnlocked.merge(typeId, 1, Integer::sum);
		researchLevelChanged(simulation, typeId, previous);
	}

	public void removeTechtreeUnlocked(final CSimulation simulation, final War3ID typeId) {
		final int previous = getTechtreeUnlocked(typeId);
		// A count that would fall to 0 or below is removed, so the map never holds 0 or a negative
		// count.
		decrement(this.techtreeUnlocked, typeId);
		researchLevelChanged(simulation, typeId, previous);
	}

	/**
	 * The level researched of an upgrade changed: the player's units that use it give back the
	 * effects of the level before and take on those of the new one.
	 */
	private void researchLevelChanged(final CSimulation simulation, final War3ID typeId, final int previousLevel) {
		final CUpgradeType upgradeType = simulation.getUpgradeData().getType(typeId);
		final int level = getTechtreeUnlocked(typeId);
		// Unit and building types have no upgrade type, so counting them never touches effects; a
		// change that leaves the level as it was does nothing either.
		if ((upgradeType == null) || (level == previousLevel)) {
			return;
		}
		for (final CUnit unit : simulation.getUnits()) {
			// Only this player's units whose type lists the upgrade are touched. Going from level
			// 1 to 2 unapplies level 1 before applying level 2, so bonuses are not counted twice.
			if ((unit.getPlayerIndex() == getId()) && unit.getUnitType().getUpgradesUsed().contains(typeId)) {
				for (final CUpgradeEffect effect : upgradeType.getEffects()) {
					effect.unapply(simulation, unit, previousLevel);
					effect.apply(simulation, unit, level);
				}
			}
		}
	}

	/**
	 * Sets the level researched of the upgrade, no higher than its last level; 0 forgets it.
	 */
	public void setTechResearched(final CSimulation simulation, final War3ID typeId, final int level) {
		final CUpgradeType upgradeType = simulation.getUpgradeData().getType(typeId);
		// With 3 levels, asking for 5 stores 3. A type with no upgrade data is stored as given,
		// and 0 or below removes the entry.
		final int capped = (upgradeType == null) ? level : Math.min(level, upgradeType.getLevelCount());
		final int previous = getTechtreeUnlocked(typeId);
		if (capped > 0) {
			this.techtreeUnlocked.put(typeId, capped);
		}
		else {
			this.techtreeUnlocked.remove(typeId);
		}
		researchLevelChanged(simulation, typeId, previous);
	}

	/** Raises the level researched of the upgrade by the given levels. */
	public void addTechResearched(final CSimulation simulation, final War3ID typeId, final int levels) {
		// The sum goes through setTechResearched, so it is capped at the last level the same way.
		setTechResearched(simulation, typeId, getTechtreeUnlocked(typeId) + levels);
	}

	/** Lowers the level researched of the upgrade by the given levels, to none at the least. */
	public void decTechResearched(final CSimulation simulation, final War3ID typeId, final int levels) {
		// A drop of 3 from level 2 gives max(0, -1) = 0, which removes the entry.
		setTechResearched(simulation, typeId, Math.max(0, getTechtreeUnlocked(typeId) - levels));
	}

	/**
	 * Makes the ability of the id available to the player's units or takes it from them: each unit
	 * of the player has its abilities of that id disabled, as a script disables them, or enabled.
	 */
	public void setAbilityEnabled(final CSimulation simulation, final War3ID abilityId, final boolean enabled) {
		// The units include new ones, and abilities are matched by their alias. Only the TRIGGER
		// kind of disabling is switched, so disabling that comes from other causes is left as it
		// was.
		for (final CUnit unit : simulation.getUnitsIncludingNew()) {
			if (unit.getPlayerIndex() == getId()) {
				for (final CAbility ability : unit.getAbilities()) {
					if (abilityId.equals(ability.getAlias())) {
						ability.setDisabled(!enabled, CAbilityDisableType.TRIGGER);
					}
				}
			}
		}
	}

	/** How many of the type are under way: trained, built or researched. */
	public int getTechtreeInProgress(final War3ID typeId) {
		// A type with nothing under way reads as 0.
		return this.techtreeInProgress.getOrDefault(typeId, 0);
	}

	public void addTechtreeInProgress(final CSimulation simulation, final War3ID typeId) {
		this.techtreeInProgress.merge(typeId, 1, Integer::sum);
	}

	public void removeTechtreeInProgress(final CSimulation simulation, final War3ID typeId) {
		// Uses the same decrement as the finished counts, so the count never goes below 0.
		decrement(this.techtreeInProgress, typeId);
	}

	/** The counts and levels of {@link #getTechtreeUnlocked}, by type; read only, as the checksum does. */
	public Map<War3ID, Integer> getTechtreeUnlockedLevels() {
		// The view follows later changes and cannot be written through.
		return Collections.unmodifiableMap(this.techtreeUnlocked);
	}

	/** The counts of {@link #getTechtreeInProgress}, by type; read only. */
	public Map<War3ID, Integer> getTechtreeInProgressCounts() {
		return Collections.unmodifiableMap(this.techtreeInProgress);
	}

	/** What scripts count of the type: the finished ones, or the level researched. */
	public int getTechCount(final War3ID typeId) {
		return getTechtreeUnlocked(typeId);
	}

	/** The most of the type that the player may have; negative for no limit. */
	public int getTechtreeMaxAllowed(final War3ID typeId) {
		// -1 here means the type has no entry and so no limit.
		return this.techtreeMaxAllowed.getOrDefault(typeId, -1);
	}

	public void setTechtreeMaxAllowed(final War3ID typeId, final int maximum) {
		// A negative maximum means no limit, as isTechtreeAllowedByMax reads it, and 0 forbids the
		// type.
		this.techtreeMaxAllowed.put(typeId, maximum);
	}

	/** Whether one more of the type, counting those under way, stays within the player's limit. */
	public boolean isTechtreeAllowedByMax(final War3ID typeId) {
		final int maximum = getTechtreeMaxAllowed(typeId);
		// With a maximum of 2, one finished and one under way make 2, which is not below 2, so the
		// answer is false.
		return (maximum < 0) || ((getTechtreeUnlocked(typeId) + getTechtreeInProgress(typeId)) < maximum);
	}

	/**
	 * Whether the player has the type, counted as the requirement counts: units and buildings by
	 * how many are finished, upgrades by the level researched.
	 */
	public boolean isRequirementMet(final War3ID typeId, final int requiredLevel) {
		// A required level of 0 or below is always met.
		return getTechtreeUnlocked(typeId) >= requiredLevel;
	}

	/**
	 * How many heroes the player has, dead ones waiting to be revived too, and with the heroes
	 * being trained when asked.
	 */
	public int getHeroCount(final CSimulation simulation, final boolean includeInProgress) {
		int count = this.heroes.size();
		if (includeInProgress) {
			// Entries that are not unit types, such as upgrades under way, have no unit type and
			// are skipped.
			for (final Map.Entry<War3ID, Integer> entry : this.techtreeInProgress.entrySet()) {
				final CUnitType type = simulation.getUnitData().getUnitType(entry.getKey());
				if ((type != null) && type.isHero()) {
					count += entry.getValue();
				}
			}
		}
		return count;
	}

	/**
	 * Whether one more hero, counting those being trained, stays within the most heroes that the
	 * player may have (the limit set on the type HERO).
	 */
	public boolean isHeroCountAllowedByMax(final CSimulation simulation) {
		final int maximum = getTechtreeMaxAllowed(HERO);
		// The limit applies to finished heroes, dead ones waiting to be revived and heroes in
		// training together: with a limit of 3, two heroes and one in training already refuse
		// another.
		return (maximum < 0) || (getHeroCount(simulation, true) < maximum);
	}

	private static void decrement(final Map<War3ID, Integer> counts, final War3ID typeId) {
		final int count = counts.getOrDefault(typeId, 0) - 1;
		if (count > 0) {
			// Counts that reach 0 are removed rather than stored, so the maps hold only positive
			// counts.
			counts.put(typeId, count);
		}
		else {
			counts.remove(typeId);
		}
	}

	// ---- alliances -----------------------------------------------------------------------------

	/** Also tells the state listeners when the alliance changes. */
	@Override
	public void setAlliance(final int otherPlayerIndex, final CAllianceType allianceType, final boolean value) {
		// Setting an alliance to what it already is returns early, so listeners and triggers hear
		// only of real changes.
		if (hasAlliance(otherPlayerIndex, allianceType) == value) {
			return;
		}
		super.setAlliance(otherPlayerIndex, allianceType, value);
		for (final CPlayerStateListener listener : this.stateListeners) {
			listener.allianceChanged(otherPlayerIndex, allianceType, value);
		}
		for (final CPlayerEvent event : eventsOf(JassGameEventsWar3.EVENT_PLAYER_ALLIANCE_CHANGED)) {
			// Only triggers registered for this alliance type run, each in a player scope naming
			// this player.
			if ((event instanceof CPlayerAllianceEvent)
					&& (((CPlayerAllianceEvent) event).getAllianceType() == allianceType)) {
				event.fire(CommonTriggerExecutionScope.playerScope(JassGameEventsWar3.EVENT_PLAYER_ALLIANCE_CHANGED,
						event.getTrigger(), this));
			}
		}
	}

	/** The triggers waiting for the state to reach their limit run, when it came to. */
	private void fireStateEvents(final CPlayerState state, final int before, final int now) {
		for (final CPlayerEvent event : eventsOf(JassGameEventsWar3.EVENT_PLAYER_STATE_LIMIT)) {
			if ((event instanceof CPlayerStateEvent) && (((CPlayerStateEvent) event).getState() == state)
					&& ((CPlayerStateEvent) event).isMatching(now) && !((CPlayerStateEvent) event).isMatching(before)) {
				event.fire(CommonTriggerExecutionScope.stateLimitScope(JassGameEventsWar3.EVENT_PLAYER_STATE_LIMIT,
						event.getTrigger(), null, this, state));
			}
		}
	}

	// ---- script states -------------------------------------------------------------------------

	/**
	 * Sets a state as a script does: resources and food go through their setters, so that the
	 * listeners hear of them; the other states are kept as given.
	 */
	public void setPlayerState(final CSimulation simulation, final CPlayerState state, final int value) {
		// The old value is read before the setters run, for the crossing test at the end.
		final int before = getPlayerState(simulation, state);
		switch (state) {
		case RESOURCE_GOLD:
			setGold(value);
			break;
		case RESOURCE_LUMBER:
			setLumber(value);
			break;
		case RESOURCE_HERO_TOKENS:
			setHeroTokens(value);
			break;
		case RESOURCE_FOOD_CAP:
			setFoodCap(value);
			break;
		case RESOURCE_FOOD_USED:
			setFoodUsed(value);
			break;
		case FOOD_CAP_CEILING:
			setFoodCapCeiling(value);
			break;
		case GOLD_UPKEEP_RATE:
		case LUMBER_UPKEEP_RATE:
			// The upkeep rates are stored like any other script state, but the listeners hear of
			// them through upkeepChanged.
			this.scriptStates.put(state, value);
			for (final CPlayerStateListener listener : this.stateListeners) {
				listener.upkeepChanged();
			}
			break;
		default:
			this.scriptStates.put(state, value);
			break;
		}
		// Gold and lumber told their triggers as they were set.
		if ((state != CPlayerState.RESOURCE_GOLD) && (state != CPlayerState.RESOURCE_LUMBER)) {
			// Hero tokens, the food states and the other stored states have their state-limit
			// triggers fired here, since their setters fire none.
			fireStateEvents(state, before, value);
		}
	}

	/** A state as scripts read it; one that was never set reads as 0. */
	public int getPlayerState(final CSimulation simulation, final CPlayerState state) {
		// Resource and food states are read from their fields, so they match what the setters
		// stored; the simulation is not read.
		switch (state) {
		case RESOURCE_GOLD:
			return this.gold;
		case RESOURCE_LUMBER:
			return this.lumber;
		case RESOURCE_HERO_TOKENS:
			return this.heroTokens;
		case RESOURCE_FOOD_CAP:
			return this.foodCap;
		case RESOURCE_FOOD_USED:
			return this.foodUsed;
		case FOOD_CAP_CEILING:
			return this.foodCapCeiling;
		default:
			return this.scriptStates.getOrDefault(state, 0);
		}
	}

	/** Watches the game without playing, once the script has set the observer state. */
	public boolean isObserver() {
		// Passing null is fine because getPlayerState never reads the simulation.
		return getPlayerState(null, CPlayerState.OBSERVER) != 0;
	}

	/** How the player left the game, or null while it plays on. */
	public CPlayerGameResult getRemovedResult() {
		return this.removedResult;
	}

	public void setRemovedResult(final CPlayerGameResult removedResult) {
		this.removedResult = removedResult;
		// Only the first result keeps the heroes, so a later result cannot overwrite what the
		// score screen shows.
		if ((removedResult != null) && (this.cachedHeroes == null)) {
			cacheHeroes();
		}
	}

	// ---- trigger events ------------------------------------------------------------------------

	public void addEvent(final CPlayerEvent event) {
		// The same event added twice is stored twice and fires twice.
		this.eventTypeToEvents.computeIfAbsent(event.getEventType(), type -> new ArrayList<>()).add(event);
	}

	/** Registers the trigger for a key of the player going down, or up, with the meta keys held. */
	public CPlayerKeyEvent addKeyEvent(final GlobalScope globalScope, final Trigger trigger, final int key,
			final int metaKey, final boolean keyDown) {
		final CPlayerKeyEvent event = new CPlayerKeyEvent(globalScope, this, trigger, key, metaKey, keyDown);
		addEvent(event);
		return event;
	}

	/** Registers the trigger for data that the player syncs under the prefix. */
	public CPlayerSyncEvent addSyncEvent(final GlobalScope globalScope, final Trigger trigger, final String prefix) {
		final CPlayerSyncEvent event = new CPlayerSyncEvent(globalScope, this, trigger, prefix);
		addEvent(event);
		return event;
	}

	/** Fires the player's triggers for data that the player synced under the prefix. */
	public void fireSyncEvents(final String prefix, final String data) {
		// The cast requires that only sync events are registered under this type. Each one is
		// handed the prefix and data to match for itself.
		for (final CPlayerEvent event : eventsOf(JassGameEventsWar3.EVENT_PLAYER_SYNC_DATA)) {
			((CPlayerSyncEvent) event).fireSync(prefix, data);
		}
	}

	/** Fires the player's triggers for a chat message that the player sent, the ones that it matches. */
	public void fireChatEvents(final String message) {
		// The same cast rule holds for chat: only chat events may be registered under
		// EVENT_PLAYER_CHAT.
		for (final CPlayerEvent event : eventsOf(JassGameEventsWar3.EVENT_PLAYER_CHAT)) {
			((CPlayerChatEvent) event).fireChat(message);
		}
	}

	/** Fires the player's triggers for the key going down, or up, with the meta keys held. */
	public void fireKeyEvents(final int key, final int metaKey, final boolean keyDown) {
		// A key going down fires only the key-down registrations, and a key going up only the
		// key-up ones.
		for (final CPlayerEvent event : eventsOf(
				keyDown ? JassGameEventsWar3.EVENT_PLAYER_KEY_DOWN : JassGameEventsWar3.EVENT_PLAYER_KEY_UP)) {
			((CPlayerKeyEvent) event).fireKey(key, metaKey, keyDown);
		}
	}

	/**
	 * Fires the player's triggers for its mouse going down, up or moving over the ground at the
	 * point, with the button (0 for a move).
	 */
	public void fireMouseEvents(final JassGameEventsWar3 eventType, final float x, final float y, final int button) {
		firePlayerEvents((type, trigger, player) -> CommonTriggerExecutionScope.mouseScope(type, trigger, player, x, y,
				button), eventType);
	}

	/** A copy of the player's events of the type, since a trigger may remove its own. */
	private List<CPlayerEvent> eventsOf(final JassGameEventsWar3 eventType) {
		final List<CPlayerEvent> events = this.eventTypeToEvents.get(eventType);
		// Callers get a fresh list in every case, an empty one when nothing was registered, so
		// changing it never touches the registrations.
		return (events == null) ? new ArrayList<>() : new ArrayList<>(events);
	}

	public void removeEvent(final CPlayerEvent event) {
		// Only the first matching registration is removed, and an emptied list stays in the map.
		final List<CPlayerEvent> events = this.eventTypeToEvents.get(event.getEventType());
		if (events != null) {
			events.remove(event);
		}
	}

	public boolean hasPlayerEvents(final JassGameEventsWar3 eventType) {
		final List<CPlayerEvent> events = this.eventTypeToEvents.get(eventType);
		return (events != null) && !events.isEmpty();
	}

	/**
	 * Fires every trigger registered on this player for the event, each in a scope that the
	 * builder makes.
	 */
	/** A unit of the player was rescued: the player's rescue triggers run. */
	public void fireUnitRescuedEvents(final CUnit unit, final CUnit rescuer) {
		// The scope carries the rescued unit, the rescuer and this player.
		firePlayerEvents((eventType, trigger, player) -> CommonTriggerExecutionScope.unitRescuedScope(eventType,
				trigger, unit, rescuer, player), JassGameEventsWar3.EVENT_PLAYER_UNIT_RESCUED);
	}

	/** A unit of the player is about to take or took a hit: the player's damage triggers run. */
	public void fireUnitDamageEvents(final CDamageEvent event, final JassGameEventsWar3 eventType) {
		firePlayerEvents((type, trigger, player) -> CommonTriggerExecutionScope.unitDamageScope(type, trigger, event,
				player), eventType);
	}

	/**
	 * Returns at once when nothing was registered for the type. Otherwise each event runs its own
	 * trigger in a scope that the builder makes for this player.
	 */
	public void firePlayerEvents(final CPlayerEvent.ScopeBuilder scopeBuilder, final JassGameEventsWar3 eventType) {
		final List<CPlayerEvent> events = this.eventTypeToEvents.get(eventType);
		if (events == null) {
			return;
		}
		// A trigger may remove its own event while it is queued, so a copy is walked.
		for (final CPlayerEvent event : new ArrayList<>(events)) {
			event.fire(scopeBuilder.create(eventType, event.getTrigger(), this));
		}
	}

	/**
	 * Fires every trigger registered on this player for the event of one of its units (or of a unit
	 * that deals with one of them), each in a scope that the builder makes.
	 */
	public void firePlayerUnitEvents(final CUnit unit, final UnitScopeBuilder scopeBuilder,
			final JassGameEventsWar3 eventType) {
		// The builder is given the unit instead of the player, which firePlayerEvents passes but
		// this lambda drops.
		firePlayerEvents((type, trigger, player) -> scopeBuilder.create(type, trigger, unit), eventType);
	}

	/**
	 * Makes the scope that a trigger of a player's unit event runs in.
	 */
	public interface UnitScopeBuilder {
		TriggerExecutionScope create(JassGameEventsWar3 eventType, Trigger trigger, CUnit unit);
	}

	/** The heroes kept for the score screen when the player left the game; null while it plays. */
	public List<CUnit> getCachedHeroes() {
		return this.cachedHeroes;
	}

	/** The level of a kept hero, by its place among them. */
	public int getCachedHeroLevel(final int index) {
		// Throws IndexOutOfBoundsException when nothing is kept at that place, as happens before
		// cacheHeroes has run.
		return this.cachedHeroLevels.get(index);
	}

	/** Keeps the player's heroes and their levels as they are now, for the score screen. */
	public void cacheHeroes() {
		// Copies the list, so heroes gained or lost later do not change what is kept. A hero
		// without hero data is kept at level 0.
		this.cachedHeroes = new ArrayList<>(this.heroes);
		this.cachedHeroLevels.clear();
		for (final CUnit hero : this.heroes) {
			this.cachedHeroLevels.add(hero.getHeroData() == null ? 0 : hero.getHeroData().getHeroLevel());
		}
	}

	/** How many heroes the player has had. */
	public int getHeroesUsed() {
		// Counts the same live list as getHeroes, dead heroes waiting to be revived included.
		return this.heroes.size();
	}

	/** The experience that the player's heroes gained. */
	public int getExperienceGained() {
		// Adds up the experience of every hero in the list and skips those without hero data.
		int experience = 0;
		for (final CUnit hero : this.heroes) {
			if (hero.getHeroData() != null) {
				experience += hero.getHeroData().getXp();
			}
		}
		return experience;
	}

	/** Whether a trigger of the script listens to the player's events of that type. */
	public boolean isListening(final JassGameEventsWar3 eventType) {
		return hasPlayerEvents(eventType);
	}
}
