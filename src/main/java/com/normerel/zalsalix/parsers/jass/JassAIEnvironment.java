/*
 * Connects one AI player's JASS program to the game simulation. The constructor registers natives
 * on the program's native manager; most of them convert their JASS arguments with the static
 * visitor helpers and forward the call to an AIController built for the same player and global
 * scope. Each update runs the scope's threads and then the controller, unless the environment is
 * paused. Exceptions thrown during an update are caught and counted, and only the first twenty are
 * logged. Natives that return a unit wrap it in the scope's "unit" handle type, and stop pauses
 * the environment and drops its sleep timers from the simulation.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassLog;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.CodeJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.jass.ai.AIController;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

import java.util.List;

public class JassAIEnvironment {
	private final JassProgram jassProgram;
	private final CSimulation simulation;
	private final AIController controller;
	private final int playerIndex;
	/**
	 * Handle type named "unit", looked up once in the constructor; unit() uses it both to wrap a
	 * live CUnit and to supply the null handle when a controller query finds nothing.
	 */
	private final HandleJassType unitType;
	/**
	 * While true, update returns at once, so neither script threads nor the controller advance;
	 * only setPaused and stop write it.
	 */
	private boolean paused;
	/**
	 * The script file and main function names are only recorded by setScript and returned by the
	 * getters; nothing here loads or calls them.
	 */
	private String scriptFile;
	private String mainFunction;
	/**
	 * Counts every exception caught in update, including those past the reporting limit, so it
	 * keeps growing after logging stops.
	 */
	private int errors;
	private static final int MAX_REPORTED_ERRORS = 20;

	public void setScript(final String file, final String main) {
		scriptFile = file;
		mainFunction = main;
	}

	public String getScriptFile() {
		return scriptFile;
	}

	public String getMainFunction() {
		return mainFunction;
	}

	public AIController getController() {
		return this.controller;
	}

	public JassProgram getProgram() {
		return this.jassProgram;
	}

	public GlobalScope getGlobalScope() {
		return this.jassProgram.getGlobalScope();
	}

	/**
	 * The controller has to exist before any native is registered, because the lambdas below
	 * capture it. Natives only take effect when the script calls them, which is always after
	 * construction.
	 */
	public JassAIEnvironment(final JassProgram jassProgramVisitor, final DataSource dataSource, final Viewport uiViewport,
			final Scene uiScene, final CSimulation simulation, final int playerIndex, final ZalsalixUI meleeUI) {
		this.jassProgram = jassProgramVisitor;
		this.simulation = simulation;
		this.playerIndex = playerIndex;
		// The controller shares this program's global scope and player index, so its state and the
		// script's view of the game refer to the same player.
		this.controller = new AIController(simulation, jassProgramVisitor.getGlobalScope(), playerIndex);
		this.unitType = jassProgramVisitor.getGlobalScope().getHandleType("unit");

		final JassNativeManager natives = jassProgramVisitor.getJassNativeManager();
		// Effectively final local captured by every native lambda below in place of the field.
		final AIController ai = this.controller;
		// Argument 0 must be a code value. A thread is created for it in the global scope and
		// handed to queueThread rather than being called inline. The native returns null because
		// it yields no value.
		natives.createNative("StartThread", (List<JassValue> arguments, GlobalScope globalScope, TriggerExecutionScope triggerScope) -> {
			final CodeJassValue threadFunction = arguments.get(0).visit(CodeJassValueVisitor.getInstance());
			globalScope.queueThread(globalScope.createThread(threadFunction));
			return null;
		});

		// Always reports that script debugging is off.
		natives.createNative("DoAiScriptDebug", (List<JassValue> a, GlobalScope g, TriggerExecutionScope t) -> BooleanJassValue.FALSE);
		// Returns the player index fixed at construction, whatever the arguments are.
		natives.createNative("GetAiPlayer", (a, g, t) -> IntegerJassValue.of(playerIndex));
		natives.createNative("MeleeDifficulty", (a, g, t) -> IntegerJassValue.of(ai.getMeleeDifficulty()));
		natives.createNative("GetHeroId", (a, g, t) -> IntegerJassValue.of(ai.getLevelingHeroId()));
		natives.createNative("GetHeroLevelAI", (a, g, t) -> IntegerJassValue.of(ai.getLevelingHeroLevel()));
		// The boolean passed to getUnitCount is the only difference between this native and
		// GetUnitCountDone, which passes true.
		natives.createNative("GetUnitCount", (a, g, t) -> IntegerJassValue.of(ai.getUnitCount(integer(a, 0), false)));
		natives.createNative("GetUnitCountDone", (a, g, t) -> IntegerJassValue.of(ai.getUnitCount(integer(a, 0), true)));
		// A null player yields zero without asking the controller. Otherwise the player's id and
		// the type id from argument 1 go to countUnits with false and -1 as the last two
		// arguments.
		natives.createNative("GetPlayerUnitTypeCount", (a, g, t) -> {
			final CPlayer p = object(a, 0);
			return (p == null) ? IntegerJassValue.ZERO
					: IntegerJassValue.of(ai.countUnits(p.getId(), new War3ID(integer(a, 1)), false, -1));
		});
		natives.createNative("GetTownUnitCount", (a, g, t) -> IntegerJassValue
				.of(ai.getTownUnitCount(integer(a, 0), integer(a, 1), bool(a, 2))));
		// The local unitType hides the field of the same name. Unknown types and heroes both
		// report a cost of 0, so a hero never shows a gold cost here; GetUnitWoodCost follows the
		// same rule for lumber.
		natives.createNative("GetUnitGoldCost", (a, g, t) -> {
			final CUnitType unitType = simulation.getUnitData().getUnitType(new War3ID(integer(a, 0)));
			return IntegerJassValue.of((unitType == null || unitType.isHero()) ? 0 : unitType.getGoldCost());
		});
		natives.createNative("GetUnitWoodCost", (a, g, t) -> {
			final CUnitType unitType = simulation.getUnitData().getUnitType(new War3ID(integer(a, 0)));
			return IntegerJassValue.of((unitType == null || unitType.isHero()) ? 0 : unitType.getLumberCost());
		});
		natives.createNative("IgnoredUnits", (a, g, t) -> IntegerJassValue.of(ai.getIgnoredUnits(integer(a, 0))));
		natives.createNative("GetMinesOwned", (a, g, t) -> IntegerJassValue.of(ai.getMinesOwned()));
		natives.createNative("GetGoldOwned", (a, g, t) -> IntegerJassValue.of(ai.getGoldOwned()));
		natives.createNative("TownWithMine", (a, g, t) -> IntegerJassValue.of(ai.townWithMine()));
		natives.createNative("TownHasMine", (a, g, t) -> BooleanJassValue.of(ai.townHasMine(integer(a, 0))));
		natives.createNative("TownHasHall", (a, g, t) -> BooleanJassValue.of(ai.townHasHall(integer(a, 0))));
		natives.createNative("GetNextExpansion", (a, g, t) -> IntegerJassValue.of(ai.getNextExpansion()));
		// unit() turns a null foe into the unit type's null handle instead of returning Java null.
		natives.createNative("GetExpansionFoe", (a, g, t) -> unit(ai.getExpansionFoe()));
		natives.createNative("GetExpansionX", (a, g, t) -> IntegerJassValue.of(ai.getExpansionX()));
		natives.createNative("GetExpansionY", (a, g, t) -> IntegerJassValue.of(ai.getExpansionY()));
		natives.createNative("GetExpansionPeon", (a, g, t) -> unit(ai.getExpansionPeon()));
		natives.createNative("SetExpansion", (a, g, t) -> BooleanJassValue.of(ai.setExpansion(object(a, 0), integer(a, 1))));
		natives.createNative("SetProduce", (a, g, t) -> BooleanJassValue
				.of(ai.setProduce(integer(a, 0), integer(a, 1), integer(a, 2))));
		natives.createNative("SetUpgrade", (a, g, t) -> BooleanJassValue.of(ai.setUpgrade(integer(a, 0))));
		natives.createNative("GetUpgradeLevel", (a, g, t) -> IntegerJassValue.of(ai.getUpgradeLevel(integer(a, 0))));
		natives.createNative("GetUpgradeGoldCost", (a, g, t) -> IntegerJassValue.of(ai.getUpgradeGoldCost(integer(a, 0))));
		natives.createNative("GetUpgradeWoodCost", (a, g, t) -> IntegerJassValue.of(ai.getUpgradeWoodCost(integer(a, 0))));
		// A null argument clears the hero-level function by passing null to the controller;
		// otherwise the argument is converted to a code value.
		natives.createNative("SetHeroLevels", (a, g, t) -> {
			ai.setHeroLevelsFunction((a.get(0) == null) ? null : a.get(0).visit(CodeJassValueVisitor.getInstance()));
			return null;
		});
		// setter reads argument 0 as a boolean and hands it to the given consumer; the native
		// itself returns null.
		natives.createNative("SetNewHeroes", setter(value -> ai.setNewHeroes(value)));
		// Accepted without doing anything and returns null.
		natives.createNative("PurchaseZeppelin", (a, g, t) -> null);
		natives.createNative("MergeUnits", (a, g, t) -> BooleanJassValue
				.of(ai.mergeUnits(integer(a, 0), integer(a, 1), integer(a, 2), integer(a, 3))));
		natives.createNative("ConvertUnits", (a, g, t) -> BooleanJassValue.of(ai.convertUnits(integer(a, 0), integer(a, 1))));
		natives.createNative("Unsummon", (a, g, t) -> {
			ai.unsummon(object(a, 0));
			return null;
		});
		natives.createNative("SetCampaignAI", (a, g, t) -> {
			ai.setCampaign(true);
			return null;
		});
		natives.createNative("SetMeleeAI", (a, g, t) -> {
			ai.setCampaign(false);
			return null;
		});
		natives.createNative("SetTargetHeroes", setter(value -> ai.setTargetHeroes(value)));
		natives.createNative("SetPeonsRepair", setter(value -> ai.setPeonsRepair(value)));
		natives.createNative("SetHeroesFlee", setter(value -> ai.setHeroesFlee(value)));
		natives.createNative("SetUnitsFlee", setter(value -> ai.setUnitsFlee(value)));
		natives.createNative("SetGroupsFlee", setter(value -> ai.setGroupsFlee(value)));
		natives.createNative("SetIgnoreInjured", setter(value -> ai.setIgnoreInjured(value)));
		natives.createNative("SetHeroesTakeItems", setter(value -> ai.setHeroesTakeItems(value)));
		// these settings are accepted but have no effect
		for (final String ignored : new String[] { "SetRandomPaths", "SetDefendPlayer", "SetHeroesBuyItems",
				"SetCaptainChanges", "SetSmartArtillery" }) {
			// Each name gets its own native around an empty consumer. The boolean argument is
			// still converted, so a call passing the wrong type fails the same way it would for a
			// working setter.
			natives.createNative(ignored, setter(value -> {
			}));
		}
		natives.createNative("SetWatchMegaTargets", setter(value -> ai.setWatchMegaTargets(value)));
		natives.createNative("SetSlowChopping", setter(value -> ai.setSlowChopping(value)));
		natives.createNative("GroupTimedLife", setter(value -> ai.setGroupTimedLife(value)));
		natives.createNative("SetReplacementCount", (a, g, t) -> {
			ai.setReplacementCount(integer(a, 0));
			return null;
		});
		// Accepted without doing anything and returns null.
		natives.createNative("DisablePathing", (a, g, t) -> null);
		natives.createNative("SetAmphibious", (a, g, t) -> {
			ai.setAmphibious();
			return null;
		});
		natives.createNative("ClearHarvestAI", (a, g, t) -> {
			ai.clearHarvestAI();
			return null;
		});
		natives.createNative("HarvestGold", (a, g, t) -> {
			ai.harvestGold(integer(a, 0), integer(a, 1));
			return null;
		});
		natives.createNative("HarvestWood", (a, g, t) -> {
			ai.harvestWood(integer(a, 0), integer(a, 1));
			return null;
		});
		natives.createNative("StopGathering", (a, g, t) -> {
			ai.stopGathering();
			return null;
		});
		natives.createNative("AddGuardPost", (a, g, t) -> {
			ai.addGuardPost(integer(a, 0), real(a, 1), real(a, 2));
			return null;
		});
		natives.createNative("FillGuardPosts", (a, g, t) -> {
			ai.fillGuardPosts();
			return null;
		});
		natives.createNative("ReturnGuardPosts", (a, g, t) -> {
			ai.returnGuardPosts();
			return null;
		});
		natives.createNative("CreateCaptains", (a, g, t) -> {
			ai.createCaptains();
			return null;
		});
		natives.createNative("SetCaptainHome", (a, g, t) -> {
			ai.setCaptainHome(integer(a, 0), real(a, 1), real(a, 2));
			return null;
		});
		natives.createNative("ResetCaptainLocs", (a, g, t) -> {
			ai.resetCaptainLocations();
			return null;
		});
		natives.createNative("ShiftTownSpot", (a, g, t) -> {
			ai.shiftTownSpot(real(a, 0), real(a, 1));
			return null;
		});
		natives.createNative("TeleportCaptain", (a, g, t) -> {
			ai.teleportCaptain(real(a, 0), real(a, 1));
			return null;
		});
		natives.createNative("ClearCaptainTargets", (a, g, t) -> {
			ai.clearCaptainTargets();
			return null;
		});
		natives.createNative("CaptainAttack", (a, g, t) -> {
			// CaptainAttack reads real coordinates while AttackMoveXY reads integer ones, yet both
			// pass them to the same controller method name.
			ai.attackMoveXY(real(a, 0), real(a, 1));
			return null;
		});
		natives.createNative("AttackMoveXY", (a, g, t) -> {
			ai.attackMoveXY(integer(a, 0), integer(a, 1));
			return null;
		});
		natives.createNative("AttackMoveKill", (a, g, t) -> {
			ai.attackMoveKill(object(a, 0));
			return null;
		});
		natives.createNative("CaptainVsUnits", (a, g, t) -> {
			// The boolean tells captainVs whether argument 0 is a player (true, in
			// CaptainVsPlayer) or a group of units (false, here).
			ai.captainVs(object(a, 0), false);
			return null;
		});
		natives.createNative("CaptainVsPlayer", (a, g, t) -> {
			ai.captainVs(object(a, 0), true);
			return null;
		});
		natives.createNative("CaptainGoHome", (a, g, t) -> {
			ai.captainGoHome();
			return null;
		});
		natives.createNative("CaptainIsHome", (a, g, t) -> BooleanJassValue.of(ai.isCaptainHome()));
		natives.createNative("CaptainIsFull", (a, g, t) -> BooleanJassValue.of(ai.isCaptainFull()));
		natives.createNative("CaptainIsEmpty", (a, g, t) -> BooleanJassValue.of(ai.isCaptainEmpty()));
		natives.createNative("CaptainGroupSize", (a, g, t) -> IntegerJassValue.of(ai.getCaptainGroupSize()));
		natives.createNative("CaptainReadiness", (a, g, t) -> IntegerJassValue.of(ai.getCaptainReadiness()));
		natives.createNative("CaptainReadinessHP", (a, g, t) -> IntegerJassValue.of(ai.getCaptainReadinessHP()));
		natives.createNative("CaptainReadinessMa", (a, g, t) -> IntegerJassValue.of(ai.getCaptainReadinessMa()));
		natives.createNative("CaptainRetreating", (a, g, t) -> BooleanJassValue.of(ai.isCaptainRetreating()));
		natives.createNative("CaptainAtGoal", (a, g, t) -> BooleanJassValue.of(ai.isCaptainAtGoal()));
		natives.createNative("CaptainInCombat", (a, g, t) -> BooleanJassValue.of(ai.isCaptainInCombat(bool(a, 0))));
		natives.createNative("InitAssault", (a, g, t) -> {
			ai.initAssault();
			return null;
		});
		natives.createNative("AddAssault", (a, g, t) -> BooleanJassValue.of(ai.addAssault(integer(a, 0), integer(a, 1))));
		natives.createNative("AddDefenders", (a, g, t) -> BooleanJassValue.of(ai.addDefenders(integer(a, 0), integer(a, 1))));
		natives.createNative("RemoveInjuries", (a, g, t) -> {
			ai.removeInjuries();
			return null;
		});
		natives.createNative("RemoveSiege", (a, g, t) -> {
			ai.removeSiege();
			return null;
		});
		natives.createNative("SetStagePoint", (a, g, t) -> {
			ai.setStagePoint(real(a, 0), real(a, 1));
			return null;
		});
		natives.createNative("LoadZepWave", (a, g, t) -> {
			ai.loadZepWave(integer(a, 0), integer(a, 1));
			return null;
		});
		// SuicidePlayer passes true as the third argument to suicidePlayer and SuicidePlayerUnits
		// passes false; the player and boolean arguments are forwarded unchanged.
		natives.createNative("SuicidePlayer", (a, g, t) -> BooleanJassValue
				.of(ai.suicidePlayer(object(a, 0), bool(a, 1), true)));
		natives.createNative("SuicidePlayerUnits", (a, g, t) -> BooleanJassValue
				.of(ai.suicidePlayer(object(a, 0), bool(a, 1), false)));
		// -1 fills the third controller argument that SuicideUnitEx takes from the script's
		// argument 2.
		natives.createNative("SuicideUnit", (a, g, t) -> {
			ai.suicideUnit(integer(a, 0), integer(a, 1), -1);
			return null;
		});
		natives.createNative("SuicideUnitEx", (a, g, t) -> {
			ai.suicideUnit(integer(a, 0), integer(a, 1), integer(a, 2));
			return null;
		});
		natives.createNative("GetCreepCamp", (a, g, t) -> unit(ai.getCreepCamp(integer(a, 0), integer(a, 1), bool(a, 2))));
		natives.createNative("CreepsOnMap", (a, g, t) -> BooleanJassValue.of(ai.creepsOnMap()));
		natives.createNative("StartGetEnemyBase", (a, g, t) -> {
			ai.startGetEnemyBase();
			return null;
		});
		// Calls the controller's wait method and then always returns false, whatever the outcome.
		natives.createNative("WaitGetEnemyBase", (a, g, t) -> {
			ai.waitEnemyBase();
			return BooleanJassValue.FALSE;
		});
		natives.createNative("GetEnemyBase", (a, g, t) -> unit(ai.getEnemyBase()));
		natives.createNative("GetEnemyExpansion", (a, g, t) -> unit(ai.getEnemyExpansion()));
		natives.createNative("GetMegaTarget", (a, g, t) -> unit(ai.getMegaTarget()));
		natives.createNative("GetEnemyPower", (a, g, t) -> IntegerJassValue.of(ai.getEnemyPower()));
		natives.createNative("GetBuilding", (a, g, t) -> unit(ai.getBuilding(object(a, 0))));
		natives.createNative("IsTowered", (a, g, t) -> BooleanJassValue.of(ai.isTowered(object(a, 0))));
		natives.createNative("TownThreatened", (a, g, t) -> BooleanJassValue.of(ai.isTownThreatened()));
		natives.createNative("SetAllianceTarget", (a, g, t) -> {
			ai.setAllianceTarget(object(a, 0));
			return null;
		});
		// Uses this class's own lookup, which can fall back to an allied AI's target, rather than
		// asking the controller directly.
		natives.createNative("GetAllianceTarget", (a, g, t) -> unit(getAllianceTarget()));
		// A null unit counts as not alive instead of raising an error.
		natives.createNative("UnitAlive", (a, g, t) -> {
			final CUnit u = object(a, 0);
			return BooleanJassValue.of(u != null && !u.isDead());
		});
		// A unit counts as invisible when it has at least one invisibility level; a null unit is
		// not invisible.
		natives.createNative("UnitInvis", (a, g, t) -> {
			final CUnit u = object(a, 0);
			return BooleanJassValue.of(u != null && u.getInvisLevels() > 0);
		});
		natives.createNative("CommandsWaiting", (a, g, t) -> IntegerJassValue.of(ai.getCommandsWaiting()));
		natives.createNative("GetLastCommand", (a, g, t) -> IntegerJassValue.of(ai.getLastCommand()));
		natives.createNative("GetLastData", (a, g, t) -> IntegerJassValue.of(ai.getLastData()));
		natives.createNative("PopLastCommand", (a, g, t) -> {
			ai.popLastCommand();
			return null;
		});
	}

	/**
	 * Lets many boolean-setting natives share one shape. Only argument 0 is read, and the returned
	 * function always yields null.
	 */
	private static JassFunction setter(final BooleanSetter setter) {
		return (a, g, t) -> {
			setter.set(bool(a, 0));
			return null;
		};
	}

	/**
	 * Calls visit on the argument directly, so a null argument fails with a NullPointerException;
	 * object is the only helper here that accepts null.
	 */
	private static int integer(final List<JassValue> arguments, final int index) {
		return arguments.get(index).visit(IntegerJassValueVisitor.getInstance());
	}

	/**
	 * The visitor's numeric result is narrowed to float, so a double-precision script real can
	 * lose precision here.
	 */
	private static float real(final List<JassValue> arguments, final int index) {
		return arguments.get(index).visit(RealJassValueVisitor.getInstance()).floatValue();
	}

	private static boolean bool(final List<JassValue> arguments, final int index) {
		return arguments.get(index).visit(BooleanJassValueVisitor.getInstance());
	}

	/**
	 * The cast is unchecked, so a value of the wrong type only fails with a ClassCastException
	 * where the caller assigns the result. A null argument returns null, which lets natives such
	 * as UnitAlive test for it.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T object(final List<JassValue> arguments, final int index) {
		final JassValue value = arguments.get(index);
		return (value == null) ? null : (T) value.visit(ObjectJassValueVisitor.getInstance());
	}

	/**
	 * Maps Java null to the handle type's null value, so scripts always receive a unit-typed
	 * value.
	 */
	private JassValue unit(final CUnit unit) {
		if (unit == null) {
			return unitType.getNullValue();
		}
		return new HandleJassValue(unitType, unit);
	}

	/**
	 * Uses this AI's own alliance target if it has one. Otherwise players are scanned from index 0
	 * upward, skipping this player, and the first non-null target is returned from an AI-scripted
	 * player where each side has a PASSIVE alliance with the other. For example, if player 2 has
	 * no target and players 0 and 3 are both mutual passive allies with scripts, player 0's target
	 * wins unless it is null, in which case player 3's is used. Returns null when nothing is
	 * found.
	 */
	private CUnit getAllianceTarget() {
		final CUnit target = controller.getOwnAllianceTarget();
		if (target != null) {
			return target;
		}
		final CPlayer mine = simulation.getPlayer(this.playerIndex);
		for (int i = 0; i < simulation.getGameData().getMaxPlayers(); i++) {
			if (i == this.playerIndex) {
				continue;
			}
			final CPlayer other = simulation.getPlayer(i);
			if ((other.getAiScript() != null) &&
					((mine.hasAlliance(i, CAllianceType.PASSIVE)) && (other.hasAlliance(this.playerIndex, CAllianceType.PASSIVE)))) {
				// The other player's script is an environment of this same class, so its private
				// controller field can be read directly.
				final CUnit otherTarget = other.getAiScript().controller.getOwnAllianceTarget();
				if (otherTarget != null) {
					return otherTarget;
				}
			}
		}
		return null;
	}

	public JassProgram getJassProgram() {
		return this.jassProgram;
	}

	public void setPaused(final boolean val) {
		paused = val;
	}

	public boolean isPaused() {
		return paused;
	}

	public void command(final int command, final int data) {
		controller.command(command, data);
	}

	/**
	 * Pauses this AI and removes its pending sleep timers from the simulation.
	 */
	public void stop() {
		paused = true;
		simulation.unregisterSleepTimersOf(jassProgram.getGlobalScope());
	}

	public void update() {
		// Returns before either step, so a paused AI neither runs script threads nor updates its
		// controller.
		if (paused) {
			return;
		}
		try {
			// Script threads run before the controller update, so settings the script changes in
			// this call are already in place when the controller runs.
			this.jassProgram.getGlobalScope().runThreads();
			controller.update();
		}
		catch (final Exception exc) {
			// The post-increment compares the old count, so counts 0 through 19 are reported,
			// which is twenty errors. Every later exception is still caught and counted but not
			// logged.
			if (errors++ < MAX_REPORTED_ERRORS) {
				Log.error(exc);
				JassLog.report(exc);
			}
		}
	}

	/**
	 * Single-method callback that lets setter accept a lambda forwarding a boolean to one
	 * controller setting.
	 */
	private interface BooleanSetter {
		void set(boolean value);
	}
}
