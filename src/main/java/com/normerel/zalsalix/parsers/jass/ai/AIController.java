/*
 * Holds one computer player's AI state and answers the natives that AI scripts call, mostly by
 * handing this controller to static helpers (attack, defense, production, towns, harvest, map
 * knowledge, zeppelins, construction) that read and change its package-private fields. update() is
 * the per-tick driver: it advances the controller's own tick counter, builds the town list lazily,
 * and runs the helper passes on staggered tick schedules. Captain movement natives reset the
 * suicide target and depart tick, record the order in the trace, then delegate. Script commands
 * are queued as {command, data} pairs and read back from the newest end.
 */
package com.normerel.zalsalix.parsers.jass.ai;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedTransient;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-player computer AI state and the natives that AI scripts call into.
 */
public class AIController {
	/**
	 * Bit flags read by setCaptainHome; a flag value of 3 selects both captains, as shiftTownSpot
	 * passes.
	 */
	public static final int ATTACK_CAPTAIN = 1;
	public static final int DEFENSE_CAPTAIN = 2;
	private static final int MEGA_TARGET_INTERVAL = 200;
	private CUnit allianceTarget;
	boolean amphibious;
	float bestGoalDistance;
	@SavedTransient
	List<AIMapKnowledge.Camp> campCache;
	private boolean campaign;
	CUnit enemyBase;
	boolean gatheringStopped;
	int goalProgressTick;
	boolean groupsFlee;
	int harvestCallTick;
	boolean harvestPassPending;
	CUnit harvestStarter;
	boolean harvestStarterChosen;
	CodeJassValue heroLevelsFunction;
	boolean heroesFlee;
	boolean heroesTakeItems;
	boolean ignoreInjured;
	@SavedTransient
	AILand land;
	CUnit levelingHero;
	int levelingHeroLevel;
	/**
	 * Assigned by update() only while watchMegaTargets is set, cleared when watching is turned
	 * off, and dropped lazily by getMegaTarget once the unit is removed from the game.
	 */
	private CUnit megaTarget;
	AITown pendingExpansion;
	boolean peonsRepair;
	int retreatTick;
	private boolean slowChopping;
	int stageArrivedTick;
	boolean stagePointSet;
	float stageX;
	float stageY;
	boolean suicideBuildings;
	CPlayer suicideTarget;
	boolean targetHeroes;
	CUnit threat;
	int ticks;
	boolean unitsFlee;
	boolean unitsSeen;
	private boolean watchMegaTargets;
	final List<AITown> towns = new ArrayList<>();
	final List<AIBuildJob> buildJobs = new ArrayList<>();
	final List<int[]> harvestRequests = new ArrayList<>();
	final Map<CUnit, int[]> harvestJobs = new LinkedHashMap<>();
	final Set<CUnit> harvestUnsent = new LinkedHashSet<>();
	final Map<CUnit, int[]> harvestLeftoverWisps = new LinkedHashMap<>();
	final Map<Integer, List<CDestructable>> townTrees = new HashMap<>();
	final Map<Integer, Integer> townTreesTick = new HashMap<>();
	final AICaptain attackCaptain = new AICaptain();
	final AICaptain defenseCaptain = new AICaptain();
	final Set<CUnit> injured = new LinkedHashSet<>();
	final Map<CUnit, float[]> lastPositions = new LinkedHashMap<>();
	final List<AIGuardPost> guardPosts = new ArrayList<>();
	final List<AIReplacement> replacements = new ArrayList<>();
	final Map<CUnit, float[]> guardPositions = new LinkedHashMap<>();
	final List<AIZepWave> zepWaves = new ArrayList<>();
	/**
	 * Both generation markers start at -1 so they match no generation value at first.
	 */
	int stagePassedGeneration = -1;
	int stageArrivedGeneration = -1;
	final Set<CUnit> unreachable = new LinkedHashSet<>();
	final Map<CUnit, CUnit> orderedTargets = new LinkedHashMap<>();
	final Set<CUnit> gatherOrdered = new LinkedHashSet<>();
	/**
	 * Each entry is {command, data}; command() appends at the tail, and getLastCommand,
	 * getLastData and popLastCommand all work on that tail, so the newest command is read and
	 * removed first.
	 */
	private final Deque<int[]> commands = new ArrayDeque<>();
	@SavedTransient
	final Map<War3ID, int[]> countCache = new HashMap<>();
	@SavedTransient
	int countCacheTick = -1;
	@SavedTransient
	int campCacheTick = -1;
	int enemyBaseSearchTick = -1;
	int fightGeneration = -1;
	/**
	 * Integer.MIN_VALUE is written back by every captain movement native and by
	 * clearCaptainTargets.
	 */
	int departTick = Integer.MIN_VALUE;
	int goalProgressGeneration = -1;
	@SavedTransient
	private final AITrace trace = new AITrace();
	boolean newHeroes = true;
	boolean groupTimedLife = true;
	final Set<CUnit> ignoredUnits = new LinkedHashSet<>();
	final Set<CUnit> ignoredHeroes = new LinkedHashSet<>();
	final Set<CUnit> itemFetchers = new LinkedHashSet<>();
	final Map<CUnit, float[]> itemHomes = new LinkedHashMap<>();
	/**
	 * Defaults to 3 until a script calls setReplacementCount.
	 */
	int replacementCount = 3;
	final CSimulation simulation;
	final GlobalScope globalScope;
	final int playerIndex;
	final CPlayer player;

	public AIController(final CSimulation simulation, final GlobalScope globalScope, final int playerIndex) {
		this.simulation = simulation;
		this.globalScope = globalScope;
		this.playerIndex = playerIndex;
		// The player is looked up once here, so the index must be valid for the simulation at
		// construction time.
		this.player = simulation.getPlayer(playerIndex);
	}

	/**
	 * Packs attack-captain flags into one int: bit 0 has a goal, bit 1 retreating, bit 2 home set;
	 * a captain with a goal and a home that is not retreating gives 1 | 4 = 5.
	 */
	private void traceCaptains() {
		final AICaptain captain = this.attackCaptain;
		this.trace.captainState(this.simulation.getGameTurnTick(), captain.size(), this.defenseCaptain.size(),
				(captain.hasGoal() ? 1 : 0) | (captain.isRetreating() ? 2 : 0)
						| (captain.isHomeSet() ? 4 : 0),
				captain.getGoalX(), captain.getGoalY());
	}

	public boolean addAssault(final int typeId, final int amount) {
		return AIAttack.addAssault(this, typeId, amount);
	}

	public boolean addDefenders(final int typeId, final int amount) {
		return AIDefense.addDefenders(this, typeId, amount);
	}

	public void addGuardPost(final int unitTypeId, final float x, final float y) {
		// The leading 0 goes to the public constructor, which ignores it; the post's unit stays
		// null until it is filled elsewhere.
		this.guardPosts.add(new AIGuardPost(0, new War3ID(unitTypeId), x, y));
	}

	public void attackMoveKill(final CUnit point) {
		this.suicideTarget = null;
		this.departTick = Integer.MIN_VALUE;
		// A null target is traced with NaN coordinates and handle 0, yet it is still passed on to
		// the attack helper.
		this.trace.captainCommand(this.simulation.getGameTurnTick(), "attack-move-kill",
				point == null ? Float.NaN : point.getX(), point == null ? Float.NaN : point.getY(),
				point == null ? 0 : point.getHandleId());
		AIAttack.attackMoveKill(this, point);
	}

	public void attackMoveXY(final float pointX, final float pointY) {
		this.suicideTarget = null;
		this.departTick = Integer.MIN_VALUE;
		this.trace.captainCommand(this.simulation.getGameTurnTick(), "attack-move", pointX, pointY, 0);
		AIAttack.attackMoveXY(this, pointX, pointY);
	}

	public void captainGoHome() {
		this.suicideTarget = null;
		this.departTick = Integer.MIN_VALUE;
		this.trace.captainCommand(this.simulation.getGameTurnTick(), "go-home", this.attackCaptain.getHomeX(),
				this.attackCaptain.getHomeY(), 0);
		AIAttack.captainGoHome(this);
	}

	public void captainVs(final CPlayer otherPlayer, final boolean armyOnly) {
		this.suicideTarget = null;
		this.departTick = Integer.MIN_VALUE;
		// armyOnly picks the trace label only; a null player is traced with id -1.
		this.trace.captainCommand(this.simulation.getGameTurnTick(), armyOnly ? "captain-vs-buildings" : "captain-vs",
				Float.NaN, Float.NaN, otherPlayer == null ? -1 : otherPlayer.getId());
		AIAttack.captainVs(this, otherPlayer, armyOnly);
	}

	/**
	 * Clears the goal without writing a trace entry, unlike the movement natives.
	 */
	public void clearCaptainTargets() {
		this.suicideTarget = null;
		this.departTick = Integer.MIN_VALUE;
		this.attackCaptain.clearGoal();
	}

	public void clearHarvestAI() {
		// Drops queued harvest requests and flags a new pass; the call time uses the controller's
		// own tick counter, not the game turn tick.
		this.harvestRequests.clear();
		this.harvestPassPending = true;
		this.harvestCallTick = this.ticks;
	}

	/**
	 * Queues a script command.
	 *
	 * @param command The command code.
	 * @param data    Its data word.
	 */
	public void command(final int command, final int data) {
		this.commands.addLast(new int[] { command, data });
	}

	public boolean convertUnits(final int unitTypeId, final int amount) {
		return AIProduction.convertUnits(this, unitTypeId, amount);
	}

	/**
	 * Counts a player's units of a type.
	 */
	public int countUnits(final int playerIndex, final War3ID entry, final boolean allClasses,
			final int upgradeDelta) {
		return AIProduction.countUnits(this, playerIndex, entry, allClasses, upgradeDelta);
	}

	public void createCaptains() {
		// Builds towns first when there are none, the same lazy step update() takes, so
		// resetCaptainLocations runs with towns in place.
		if (this.towns.isEmpty()) {
			AITowns.initTowns(this);
		}
		resetCaptainLocations();
	}

	public boolean creepsOnMap() {
		return AIMapKnowledge.creepsOnMap(this);
	}

	public void fillGuardPosts() {
		AIDefense.placeNewUnits(this);
	}

	public CUnit getBuilding(final CPlayer targetPlayer) {
		if (targetPlayer == null) {
			return null;
		}
		CUnit best = null;
		// Scans every simulation unit and keeps overwriting best, so the result is the last
		// living, non-pending-removal building of that player in iteration order, not the nearest;
		// null when none match.
		for (final CUnit candidate : this.simulation.getUnits()) {
			if ((candidate.getPlayerIndex() == targetPlayer.getId()) && !candidate.isDead() && candidate.isBuilding()
					&& !this.simulation.isRemovalPending(candidate)) {
				best = candidate;
			}
		}
		return best;
	}

	public int getCaptainGroupSize() {
		// Prunes membership through the attack helper before sizing, so the count reflects the
		// pruned list.
		AIAttack.pruneMembers(this);
		return this.attackCaptain.getMembers().size();
	}

	public int getCaptainReadiness() {
		// Plain readiness is the hit-point based readiness.
		return getCaptainReadinessHP();
	}

	public int getCaptainReadinessHP() {
		return AIAttack.getCaptainReadinessHP(this);
	}

	public int getCaptainReadinessMa() {
		return AIAttack.getCaptainReadinessMa(this);
	}

	public int getCommandsWaiting() {
		return this.commands.size();
	}

	public CUnit getCreepCamp(final int goldDo, final int itemDo, final boolean neutralHostileDo) {
		return AIMapKnowledge.getCreepCamp(this, goldDo, itemDo, neutralHostileDo);
	}

	public CUnit getEnemyBase() {
		return AIMapKnowledge.getEnemyBase(this);
	}

	public CUnit getEnemyExpansion() {
		return AIMapKnowledge.getEnemyExpansion(this);
	}

	public int getEnemyPower() {
		return AIMapKnowledge.getEnemyPower(this);
	}

	public CUnit getExpansionFoe() {
		return AITowns.getExpansionFoe(this);
	}

	public CUnit getExpansionPeon() {
		return AITowns.getExpansionPeon(this);
	}

	public int getExpansionX() {
		if (this.pendingExpansion == null) {
			return -1;
		}
		// Returns -1 when no expansion is pending; otherwise the coordinate is cast, truncating
		// toward zero, so 1234.7 gives 1234 and -5.5 gives -5.
		return (int) this.pendingExpansion.getX();
	}

	public int getExpansionY() {
		if (this.pendingExpansion == null) {
			return -1;
		}
		return (int) this.pendingExpansion.getY();
	}

	public int getGoldOwned() {
		return AITowns.getGoldOwned(this);
	}

	public int getIgnoredUnits(final int unitTypeId) {
		final War3ID typeId = new War3ID(unitTypeId);
		int count = 0;
		// Both ignored sets are counted and each unit must still be ours and alive; a unit present
		// in both sets counts twice.
		for (final CUnit ignored : this.ignoredUnits) {
			if (isOurs(ignored) && ignored.getTypeId().equals(typeId)) {
				count++;
			}
		}
		for (final CUnit hero : this.ignoredHeroes) {
			if (isOurs(hero) && hero.getTypeId().equals(typeId)) {
				count++;
			}
		}
		return count;
	}

	public int getLastCommand() {
		// 0 when the queue is empty; otherwise the newest command's code.
		return this.commands.isEmpty() ? 0 : this.commands.peekLast()[0];
	}

	public int getLastData() {
		return this.commands.isEmpty() ? 0 : this.commands.peekLast()[1];
	}

	public int getLevelingHeroId() {
		return this.levelingHero == null ? 0 : this.levelingHero.getTypeId().getValue();
	}

	public int getLevelingHeroLevel() {
		return this.levelingHeroLevel;
	}

	public CUnit getMegaTarget() {
		// Only removal clears the target here; a dead but not yet removed unit is still returned.
		if ((this.megaTarget != null) && this.megaTarget.isRemovedFromGame()) {
			this.megaTarget = null;
		}
		return this.megaTarget;
	}

	public int getMeleeDifficulty() {
		// No difficulty and every level other than NEWBIE or INSANE map to 2; NEWBIE maps to 1 and
		// INSANE to 3.
		if (this.player.getAIDifficulty() == null) {
			return 2;
		}
		switch (this.player.getAIDifficulty()) {
		case NEWBIE:
			return 1;
		case INSANE:
			return 3;
		default:
			return 2;
		}
	}

	public int getMinesOwned() {
		return AITowns.getMinesOwned(this);
	}

	public int getNextExpansion() {
		return AITowns.getNextExpansion(this);
	}

	public CUnit getOwnAllianceTarget() {
		// Cleared once dead or removed (isGone), a stricter test than getMegaTarget uses.
		if ((this.allianceTarget != null) && isGone(this.allianceTarget)) {
			this.allianceTarget = null;
		}
		return this.allianceTarget;
	}

	public CPlayer getPlayer() {
		return this.player;
	}

	public AITown getTown(final int id) {
		return AITowns.getTown(this, id);
	}

	public int getTownUnitCount(final int unitTypeId, final int includeUpgrades, final boolean mustBeComplete) {
		// Argument order differs from this method's: mustBeComplete goes into countUnits'
		// allClasses slot and includeUpgrades into its upgradeDelta slot.
		return AIProduction.countUnits(this, this.playerIndex, new War3ID(unitTypeId), mustBeComplete,
				includeUpgrades);
	}

	public int getUnitCount(final int unitTypeId, final boolean withUpgrades) {
		return AIProduction.getUnitCount(this, unitTypeId, withUpgrades);
	}

	public int getUpgradeGoldCost(final int upgradeTypeId) {
		return AIProduction.getUpgradeGoldCost(this, upgradeTypeId);
	}

	public int getUpgradeLevel(final int upgradeTypeId) {
		return AIProduction.getUpgradeLevel(this, upgradeTypeId);
	}

	public int getUpgradeWoodCost(final int upgradeTypeId) {
		return AIProduction.getUpgradeWoodCost(this, upgradeTypeId);
	}

	public void harvestGold(final int amount, final int townId) {
		// Resource code 0 asks for gold; harvestWood passes 1 for wood.
		AIHarvest.harvest(this, 0, amount, townId);
	}

	public void harvestWood(final int amount, final int townId) {
		AIHarvest.harvest(this, 1, amount, townId);
	}

	public void initAssault() {
		this.attackCaptain.beginAssault();
	}

	public boolean isArmyUnit(final CUnit unit) {
		// An army unit is a guard candidate that holds no harvest job, is no build-job worker and
		// is not in the ignored units set.
		return isGuardCandidate(unit) && !this.harvestJobs.containsKey(unit) && !isBuildJobWorker(unit)
				&& !this.ignoredUnits.contains(unit);
	}

	public boolean isBuildJobWorker(final CUnit worker) {
		// Linear scan comparing workers by identity.
		for (final AIBuildJob job : this.buildJobs) {
			if (job.getWorker() == worker) {
				return true;
			}
		}
		return false;
	}

	public boolean isCampaign() {
		return this.campaign;
	}

	public boolean isCaptainAtGoal() {
		return AIAttack.isCaptainAtGoal(this);
	}

	public boolean isCaptainEmpty() {
		AIAttack.pruneMembers(this);
		return this.attackCaptain.getMembers().isEmpty();
	}

	public boolean isCaptainFull() {
		return AIAttack.isCaptainFull(this);
	}

	public boolean isCaptainHome() {
		return AIAttack.isCaptainHome(this);
	}

	/** Asks whether the captain is in combat and traces the answer. */
	public boolean isCaptainInCombat(final boolean attackGroup) {
		final boolean inCombat = AIAttack.isCaptainInCombat(this, attackGroup);
		this.trace.combat(this.simulation.getGameTurnTick(), attackGroup, inCombat);
		return inCombat;
	}

	public boolean isCaptainRetreating() {
		return this.attackCaptain.isRetreating();
	}

	public boolean isEnemy(final CUnit unit) {
		// Dead or hidden units never count as enemies, whatever their owner.
		return !unit.isDead() && !unit.isHidden() && isEnemyPlayer(unit.getPlayerIndex());
	}

	public boolean isEnemyPlayer(final int otherPlayerIndex) {
		// Ourselves and players we hold a passive alliance with are excluded before the
		// neutral-slot test; for example, if getMaxPlayers returned 16, indices 12 to 15 would be
		// neutral.
		if ((otherPlayerIndex == this.playerIndex)
				|| this.player.hasAlliance(otherPlayerIndex, CAllianceType.PASSIVE)) {
			return false;
		}
		// The last four slots are neutral; of those only neutral aggressive counts as an enemy.
		return otherPlayerIndex < (this.simulation.getGameData().getMaxPlayers() - 4)
				|| this.simulation.isNeutralAggressive(otherPlayerIndex);
	}

	public boolean isGone(final CUnit unit) {
		return unit.isDead() || unit.isRemovedFromGame();
	}

	/** True for our own living, visible, mobile units that are neither buildings nor workers. */
	public boolean isGuardCandidate(final CUnit unit) {
		return isOurs(unit) && !unit.isGuardPositionRemoved() && !unit.isBuilding() && !unit.isHidden()
				&& !AIUnits.isWorkerType(unit)
				&& (unit.getUnitType().getMovementType() != PathingGrid.MovementType.DISABLED);
	}

	/**
	 * True when another non-neutral player is an enemy whose slot is playing and
	 * controlled by a user or the computer.
	 */
	public boolean isOpponent(final int otherPlayerIndex) {
		// Neutral slots are refused outright here, so even neutral aggressive, which isEnemyPlayer
		// accepts, is never an opponent.
		if ((otherPlayerIndex >= (this.simulation.getGameData().getMaxPlayers() - 4))
				|| !isEnemyPlayer(otherPlayerIndex)) {
			return false;
		}
		final CBasePlayer other = this.simulation.getPlayer(otherPlayerIndex);
		return (other.getSlotState() == CPlayerSlotState.PLAYING)
				&& ((other.getController() == CMapControl.USER) || (other.getController() == CMapControl.COMPUTER));
	}

	public boolean isOurs(final CUnit unit) {
		// Ownership also requires the unit to be alive, so every caller of isOurs skips dead
		// units.
		return (unit.getPlayerIndex() == this.playerIndex) && !unit.isDead();
	}

	public boolean isTowered(final CUnit unit) {
		return AIMapKnowledge.isTowered(this, unit);
	}

	public boolean isTownThreatened() {
		return this.threat != null;
	}

	public void loadZepWave(final int heroTypeId, final int cargoTypeId) {
		AIZeppelins.loadZepWave(this, heroTypeId, cargoTypeId);
	}

	public boolean mergeUnits(final int fromTypeId, final int toTypeId, final int quantity,
			final int upgradeDelta) {
		return AIProduction.mergeUnits(this, fromTypeId, toTypeId, quantity, upgradeDelta);
	}

	public void popLastCommand() {
		this.commands.pollLast();
	}

	public void removeInjuries() {
		AIAttack.removeInjuries(this);
	}

	public void removeSiege() {
		AIAttack.removeSiege(this);
	}

	public void resetCaptainLocations() {
		AIAttack.resetCaptainLocations(this);
	}

	public void returnGuardPosts() {
		AIDefense.returnGuardPosts(this);
	}

	/**
	 * While slow chopping is on, divides the amount by the divisor (at least ten),
	 * never returning less than one.
	 */
	public int scaleHarvestedAmount(final int amount, final int tenths) {
		// Example with slow chopping on: amount 25, divisor 4 becomes max(10, 4) = 10, and 25 / 10
		// = 2; amount 5 gives 0, raised to 1. With it off the amount passes through unchanged.
		return this.slowChopping ? Math.max(1, amount / Math.max(10, tenths)) : amount;
	}

	public void setAllianceTarget(final CUnit unit) {
		this.allianceTarget = unit;
	}

	public void setAmphibious() {
		this.amphibious = true;
	}

	public void setCampaign(final boolean campaign) {
		this.campaign = campaign;
	}

	public void setCaptainHome(final int captainFlag, final float x, final float y) {
		// Flags are tested bitwise, so 1 sets the attack home, 2 the defense home, 3 both and 0
		// neither.
		if ((captainFlag & ATTACK_CAPTAIN) != 0) {
			this.attackCaptain.setHome(x, y);
		}
		if ((captainFlag & DEFENSE_CAPTAIN) != 0) {
			this.defenseCaptain.setHome(x, y);
		}
	}

	public boolean setExpansion(final CUnit peon, final int otherTownId) {
		return AITowns.setExpansion(this, peon, otherTownId);
	}

	public void setGroupTimedLife(final boolean enabled) {
		this.groupTimedLife = enabled;
	}

	public void setGroupsFlee(final boolean can) {
		this.groupsFlee = can;
	}

	public void setHeroLevelsFunction(final CodeJassValue function) {
		this.heroLevelsFunction = function;
	}

	public void setHeroesFlee(final boolean can) {
		this.heroesFlee = can;
	}

	public void setHeroesTakeItems(final boolean taker) {
		this.heroesTakeItems = taker;
	}

	public void setIgnoreInjured(final boolean enable) {
		this.ignoreInjured = enable;
	}

	public void setNewHeroes(final boolean me) {
		this.newHeroes = me;
	}

	public void setPeonsRepair(final boolean can) {
		this.peonsRepair = can;
	}

	public boolean setProduce(final int unitTypeId, final int quantity, final int includeUpgrades) {
		return AIProduction.setProduce(this, unitTypeId, quantity, includeUpgrades);
	}

	public void setReplacementCount(final int count) {
		this.replacementCount = count;
	}

	public void setSlowChopping(final boolean slow) {
		this.slowChopping = slow;
	}

	public void setStagePoint(final float x, final float y) {
		this.stagePointSet = true;
		this.stageX = x;
		this.stageY = y;
	}

	public void setTargetHeroes(final boolean in) {
		this.targetHeroes = in;
	}

	public void setUnitsFlee(final boolean can) {
		this.unitsFlee = can;
	}

	public boolean setUpgrade(final int upgradeTypeId) {
		return AIProduction.setUpgrade(this, upgradeTypeId);
	}

	public void setWatchMegaTargets(final boolean watch) {
		this.watchMegaTargets = watch;
		// Turning watching off also drops the current target, so getMegaTarget returns null until
		// watching resumes and update() refreshes it.
		if (!watch) {
			this.megaTarget = null;
		}
	}

	public void shiftTownSpot(final float x, final float y) {
		// 3 is ATTACK_CAPTAIN | DEFENSE_CAPTAIN, moving both homes to the new spot.
		setCaptainHome(3, x, y);
	}

	public void startGetEnemyBase() {
		// Searches immediately with -1 and stamps the game turn tick; waitEnemyBase puts that
		// stamp back to -1.
		this.enemyBase = AIMapKnowledge.findEnemyBase(this, -1);
		this.enemyBaseSearchTick = this.simulation.getGameTurnTick();
	}

	public void stopGathering() {
		// Same reset as clearHarvestAI, plus the gatheringStopped flag.
		this.harvestRequests.clear();
		this.harvestPassPending = true;
		this.harvestCallTick = this.ticks;
		this.gatheringStopped = true;
	}

	public boolean suicidePlayer(final CPlayer otherPlayer, final boolean civilians, final boolean buildingsOnly) {
		// Unlike the movement natives, this does not reset the suicide target or depart tick
		// before delegating.
		this.trace.captainCommand(this.simulation.getGameTurnTick(),
				buildingsOnly ? "suicide-buildings" : "suicide-player", Float.NaN, Float.NaN,
				otherPlayer == null ? -1 : otherPlayer.getId());
		return AIAttack.suicidePlayer(this, otherPlayer, civilians, buildingsOnly);
	}

	public void suicideUnit(final int unitTypeId, final int injuryTolerance, final int clusterDistance) {
		AIAttack.suicideUnit(this, unitTypeId, injuryTolerance, clusterDistance);
	}

	public void teleportCaptain(final float x, final float y) {
		// Moves every listed member without pruning first, so members the prune would drop are
		// moved as well.
		for (final CUnit member : this.attackCaptain.getMembers()) {
			member.setPointAndCheckUnstuck(x, y, this.simulation);
		}
	}

	public boolean townHasHall(final int townId) {
		return AITowns.townHasHall(this, townId);
	}

	public boolean townHasMine(final int townId) {
		return AITowns.townHasMine(this, townId);
	}

	public int townOf(final float x, final float y) {
		return AITowns.townOf(this, x, y);
	}

	public int townWithMine() {
		return AITowns.townWithMine(this);
	}

	public AITrace trace() {
		return this.trace;
	}

	public void unsummon(final CUnit unit) {
		AIProduction.unsummon(this, unit);
	}

	public void update() {
		// Incremented first, so the first call runs with ticks equal to 1 and the 10-tick pass
		// first runs on tick 10.
		this.ticks++;

		if (this.towns.isEmpty()) {
			AITowns.initTowns(this);
		}

		// Every tenth tick (10, 20, 30 and so on) the build, hero-skill, placement, zeppelin,
		// item-fetcher and captain passes run in this order, then the captain state is traced.
		if ((this.ticks % 10) == 0) {
			AIConstruction.updateBuildJobs(this);
			AIProduction.updateHeroSkills(this);
			AIDefense.placeNewUnits(this);
			AIZeppelins.updateZepWaves(this);
			AIDefense.settleItemFetchers(this);
			AIAttack.updateCaptains(this);

			traceCaptains();

			if (this.heroesTakeItems) {
				AIDefense.takeItems(this);
			}
		}
		// Ticks 190, 390 and so on; since 190 is a multiple of 10, the mega-target refresh shares
		// a tick with the pass above and runs after the captains update.
		if (this.watchMegaTargets && ((this.ticks % 200) == 190)) {
			this.megaTarget = AIMapKnowledge.getMegaTarget(this);
		}
		// Ticks 5, 25, 45 and so on never fall on a multiple of 10, so town refresh and harvester
		// assignment never share a tick with the 10-tick pass; towns refresh before harvesters are
		// assigned.
		if ((this.ticks % 20) == 5) {
			AITowns.refreshTowns(this);
			AIHarvest.assignHarvesters(this);
		}
	}

	public void waitEnemyBase() {
		// Resets the search stamp that startGetEnemyBase sets.
		this.enemyBaseSearchTick = -1;
	}

	public int scaleHarvestedAmount(final int amount) {
		// A divisor of 10 means slow chopping divides by ten, for example 37 becomes 3.
		return scaleHarvestedAmount(amount, 10);
	}

	/**
	 * A guard post: a unit type to be held at a point.
	 */
	static final class AIGuardPost {
		/**
		 * Stays null until a unit is assigned to hold this post.
		 */
		CUnit unit;
		final War3ID typeId;
		final float x;
		final float y;

		private AIGuardPost(final War3ID typeId, final float x, final float y) {
			this.typeId = typeId;
			this.x = x;
			this.y = y;
		}

		/**
		 * The int argument is ignored; all fields come from the private constructor.
		 */
		public AIGuardPost(final int unused, final War3ID typeId, final float x, final float y) {
			this(typeId, x, y);
		}
	}

	/** A zeppelin with its cargo and destination. */
	static final class AIZepWave {
		/**
		 * Starts false with an empty cargo list; the zeppelin and destination are fixed at
		 * construction.
		 */
		boolean flying;
		final List<CUnit> cargo = new ArrayList<>();
		final CUnit zeppelin;
		final float x;
		final float y;

		public AIZepWave(final CUnit zeppelin, final float x, final float y) {
			this.zeppelin = zeppelin;
			this.x = x;
			this.y = y;
		}
	}

	/** A unit's type and position, kept so it can be replaced. */
	static final class AIReplacement {
		boolean pending;
		int used;
		final War3ID typeId;
		final float x;
		final float y;
		CUnit unit;

		/**
		 * Copies the type and position at construction, so later movement of the unit does not
		 * change where the replacement goes; pending starts false and used at 0.
		 */
		public AIReplacement(final CUnit unit) {
			this.typeId = unit.getTypeId();
			this.x = unit.getX();
			this.y = unit.getY();
			this.unit = unit;
		}
	}
}
