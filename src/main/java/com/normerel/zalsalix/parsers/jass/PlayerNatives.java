/*
 * Implements the JASS natives that create and query forces (player lists) and read or change
 * player state, and registers them by name with the interpreter's native manager through
 * register(). Force natives treat a force handle as a list of players and fill it by scanning
 * every player slot of the simulation, passing each candidate to an optional boolean filter
 * through a filter scope. Player natives read or update the simulation's player objects and units,
 * and RemovePlayer may schedule an ObserverTimer on the simulation. Cripple exposure keeps one fog
 * modifier per (crippled player, viewing player) pair in a map, so repeated exposes or hides leave
 * at most one modifier per pair.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.debug.JassException;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.TriggerBooleanExpression;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.CodeJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.parsers.jass.triggers.CForce;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedFormerly;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUpgradeType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CUnitData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapFlag;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerGameResult;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerScore;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CCrippledPlayerFogModifier;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitTypeJass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PlayerNatives extends CommonNatives
{
	/**
	 * Cache from a unit legacy name to the set of unit type ids that carry that name plus every
	 * type reachable from them through upgrade links; each entry is built once on first use by
	 * typeAndUpgradesForLegacyName and then reused.
	 */
	private final Map<String, Set<War3ID>> typeAndUpgradesByLegacyName = new HashMap<>();
	/**
	 * Fog modifiers currently applied for crippling, keyed by the crippled player's id in the high
	 * 32 bits and the viewing player's id in the low 32 bits (see setCrippleExposed).
	 */
	private final Map<Long, CCrippledPlayerFogModifier> crippleModifiers = new HashMap<>();

	public PlayerNatives(final Jass2.CommonEnvironment common)
	{
		super(common);
	}

	/**
	 * Applies or removes cripple exposure of playerId to the listed players. Hiding with a null or
	 * empty list clears exposure toward every player slot, while hiding with a non-empty list only
	 * clears the listed ones; exposing with a null list changes nothing.
	 */
	private void crippleExpose(final int playerId, final List<CPlayerJass> players, final boolean expose)
	{
		if (!expose && ((players == null) || players.isEmpty()))
		{
			// force disabling of crippling, erase all the exposure stuff for this player
			for (int otherIndex = 0; otherIndex < this.simulation.getGameData().getMaxPlayers(); otherIndex++)
			{
				this.setCrippleExposed(playerId, otherIndex, false);
			}
		}
		else
		{
			if (players != null)
			{
				for (final CPlayerJass otherPlayer : players)
				{
					this.setCrippleExposed(playerId, otherPlayer.getId(), expose);
				}
			}
		}
	}

	/**
	 * Each call makes a new, empty force and wraps it in a fresh handle of the given type.
	 */
	private JassValue createForce(final HandleJassType type, final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		return newHandle(type, new CForce());
	}

	private JassValue releaseForce(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		// The handle's object is passed to the shared release helper; nothing else is done to the
		// force here.
		release(args.get(0).visit(ObjectJassValueVisitor.getInstance()));
		return null;
	}

	private JassValue addPlayerToForce(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final List<CPlayerJass> whichForce = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		final CPlayerJass addPlayer = args.get(1).visit(ObjectJassValueVisitor.getInstance());
		// A null force or null player is ignored. The add does not check membership, so adding the
		// same player twice leaves two entries and ForForce would then run its callback twice for
		// that player.
		if ((whichForce != null) && (addPlayer != null))
		{
			whichForce.add(addPlayer);
		}
		return null;
	}

	private JassValue removePlayerFromForce(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final List<CPlayerJass> whichForce = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		final CPlayerJass removePlayer = args.get(1).visit(ObjectJassValueVisitor.getInstance());
		if ((whichForce != null))
		{
			// A null player is still passed to the list; List.remove drops only the first matching
			// entry, so a player added twice needs two removals.
			whichForce.remove(removePlayer);
		}
		return null;
	}

	private JassValue clearForce(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final List<CPlayerJass> whichForce = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		if (whichForce == null)
		{
			return null;
		}
		whichForce.clear();
		return null;
	}

	/**
	 * Replaces the force's contents with every non-empty player slot that passes the optional
	 * filter, in slot order.
	 */
	private JassValue forceEnumPlayers(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final List<CPlayerJass> whichForce = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		if (whichForce == null)
		{
			return null;
		}
		// Clearing before the scan means the force ends up holding only this call's matches, not a
		// merge with earlier contents.
		whichForce.clear();
		final TriggerBooleanExpression filter = nullable(args, 1, ObjectJassValueVisitor.getInstance());
		for (int i = 0; i < this.simulation.getGameData().getMaxPlayers(); i++)
		{
			final CPlayerJass player = this.simulation.getPlayer(i);
			// The filter runs with a filter scope bound to the candidate, which is what lets
			// GetFilterPlayer inside the filter return that player; with no filter every non-empty
			// slot is taken.
			if ((player.getSlotState() != CPlayerSlotState.EMPTY) && ((filter == null) || filter.evaluate(globalScope,
				CommonTriggerExecutionScope.filterScope(triggerScope, player))))
			{
				whichForce.add(player);
			}
		}
		return null;
	}

	/**
	 * Same scan as forceEnumPlayers, but it stops once countLimit players have been added. For
	 * example, with countLimit 2 and slots 0, 1 and 3 all non-empty and passing, only slots 0 and
	 * 1 are added; a limit of zero or less adds nobody.
	 */
	private JassValue forceEnumPlayersCounted(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final List<CPlayerJass> whichForce = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		if (whichForce == null)
		{
			return null;
		}
		whichForce.clear();
		final TriggerBooleanExpression filter = nullable(args, 1, ObjectJassValueVisitor.getInstance());
		final Integer countLimit = args.get(2).visit(IntegerJassValueVisitor.getInstance());
		int i = 0;
		int added = 0;
		// The loop ends on whichever comes first, running out of slots or reaching the limit, so
		// any slot after the limit is never passed to the filter.
		while (i < this.simulation.getGameData().getMaxPlayers() && added < countLimit)
		{
			final CPlayerJass player = this.simulation.getPlayer(i);
			if ((player.getSlotState() != CPlayerSlotState.EMPTY) && ((filter == null) || filter.evaluate(globalScope,
				CommonTriggerExecutionScope.filterScope(triggerScope, player))))
			{
				whichForce.add(player);
				added++;
			}
			i++;
		}
		return null;
	}

	/**
	 * Fills the force with non-empty slots that pass the filter and have a passive alliance toward
	 * whichPlayer. The force is cleared before whichPlayer is checked, so a null player leaves it
	 * empty rather than unchanged.
	 */
	private JassValue forceEnumAllies(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final List<CPlayerJass> whichForce = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		if (whichForce == null)
		{
			return null;
		}
		whichForce.clear();
		final CPlayerJass whichPlayer = nullable(args, 1, ObjectJassValueVisitor.getInstance());
		final TriggerBooleanExpression filter = nullable(args, 2, ObjectJassValueVisitor.getInstance());
		if (whichPlayer == null)
		{
			return null;
		}
		for (int i = 0; i < this.simulation.getGameData().getMaxPlayers(); i++)
		{
			final CPlayerJass player = this.simulation.getPlayer(i);
			if (player.getSlotState() != CPlayerSlotState.EMPTY)
			{
				// The filter is evaluated before the alliance test, so it runs for every non-empty
				// slot, including players that are then rejected as non-allies.
				if ((filter == null)
						|| filter.evaluate(globalScope, CommonTriggerExecutionScope.filterScope(triggerScope, player)))
				{
					// The test asks whether the candidate holds a passive alliance toward
					// whichPlayer, not the reverse, so a one-sided alliance counts only when it
					// goes from candidate to whichPlayer.
					if (player.hasAlliance(whichPlayer.getId(), CAllianceType.PASSIVE))
					{
						whichForce.add(player);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Mirror of forceEnumAllies: after the filter, it keeps the non-empty slots that do not hold a
	 * passive alliance toward whichPlayer, and a null whichPlayer likewise leaves the force
	 * cleared.
	 */
	private JassValue forceEnumEnemies(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final List<CPlayerJass> whichForce = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		if (whichForce == null)
		{
			return null;
		}
		whichForce.clear();
		final CPlayerJass whichPlayer = nullable(args, 1, ObjectJassValueVisitor.getInstance());
		final TriggerBooleanExpression filter = nullable(args, 2, ObjectJassValueVisitor.getInstance());
		if (whichPlayer == null)
		{
			return null;
		}
		for (int i = 0; i < this.simulation.getGameData().getMaxPlayers(); i++)
		{
			final CPlayerJass player = this.simulation.getPlayer(i);
			if (player.getSlotState() != CPlayerSlotState.EMPTY)
			{
				if ((filter == null)
						|| filter.evaluate(globalScope, CommonTriggerExecutionScope.filterScope(triggerScope, player)))
				{
					if (!player.hasAlliance(whichPlayer.getId(), CAllianceType.PASSIVE))
					{
						whichForce.add(player);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Runs the callback once per player in the force, each with an enum scope so GetEnumPlayer
	 * returns that player inside the callback.
	 */
	private JassValue forForce(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final List<CPlayerJass> whichForce = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		final CodeJassValue callback = args.get(1).visit(CodeJassValueVisitor.getInstance());
		if (whichForce == null)
		{
			return null;
		}
		try
		{
			// Iterating over a copy lets the callback add to or remove from this same force
			// without disturbing the loop; changes take effect for later calls, not for the
			// current pass.
			for (final CPlayerJass j : new ArrayList<>(whichForce))
			{
				// Each callback thread is run to completion before the next player starts, so
				// callbacks never interleave.
				globalScope.runThreadUntilCompletion(globalScope.createThread(callback,
					CommonTriggerExecutionScope.enumScope(triggerScope, j)));
			}
		}
		catch (final Exception exc)
		{
			// Any failure inside a callback stops the remaining iterations and is rethrown as a
			// JassException carrying the global scope.
			throw new JassException(globalScope, "Exception during ForForce", exc);
		}
		return null;
	}

	private JassValue isPlayerInForce(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CPlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		final List<CPlayerJass> whichForce = args.get(1).visit(ObjectJassValueVisitor.getInstance());
		// Membership uses the list's contains check; a null player or a null force yields false
		// rather than an error.
		return BooleanJassValue.of((whichPlayer != null) && (whichForce != null) && whichForce.contains(whichPlayer));
	}

	private JassValue getFilterPlayer(final HandleJassType type, final List<JassValue> args,
		final GlobalScope globalScope, final TriggerExecutionScope triggerScope)
	{
		// Reads the filter player stored in the current trigger scope, which forceEnumPlayers and
		// its siblings set for each filter evaluation.
		return new HandleJassValue(type, CommonTriggerExecutionScope.of(triggerScope).getFilterPlayer());
	}

	private JassValue getEnumPlayer(final HandleJassType type, final List<JassValue> args,
		final GlobalScope globalScope, final TriggerExecutionScope triggerScope)
	{
		// Reads the enum player stored in the current trigger scope, which forForce sets for each
		// callback thread.
		return new HandleJassValue(type, CommonTriggerExecutionScope.of(triggerScope).getEnumPlayer());
	}

	private JassValue setPlayerState(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CPlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		final CPlayerState whichPlayerState = args.get(1).visit(ObjectJassValueVisitor.getInstance());
		final int value = args.get(2).visit(IntegerJassValueVisitor.getInstance());
		// The write is skipped when either the player or the state handle is null; the integer
		// value is passed through unchanged.
		if ((whichPlayer != null) && (whichPlayerState != null))
		{
			whichPlayer.setPlayerState(this.simulation, whichPlayerState, value);
		}
		return null;
	}

	private JassValue getPlayerHandicapXP(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CPlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		// A null player yields a handicap of 1.0 instead of failing.
		if (whichPlayer == null)
		{
			return RealJassValue.of(1.0);
		}
		return RealJassValue.of(whichPlayer.getHandicapXP());
	}

	private JassValue setPlayerHandicap(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CBasePlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		final float handicap = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
		if (whichPlayer == null)
		{
			return null;
		}
		// The player's handicap is stored first and then copied onto each unit the player owns,
		// including units just created, so existing units pick up the new value at once.
		whichPlayer.setHandicap(handicap);
		for (final CUnit unit : this.simulation.getUnitsIncludingNew())
		{
			if (unit.getPlayerIndex() == whichPlayer.getId())
			{
				unit.setHandicap(handicap);
			}
		}
		return null;
	}

	private JassValue cripplePlayer(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CBasePlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		final List<CPlayerJass> toWhichPlayers = args.get(1).visit(ObjectJassValueVisitor.getInstance());
		final boolean flag = args.get(2).visit(BooleanJassValueVisitor.getInstance());
		if (whichPlayer != null)
		{
			// The third argument decides between exposing and hiding; a null player makes the call
			// a no-op.
			crippleExpose(whichPlayer.getId(), toWhichPlayers, flag);
		}
		return null;
	}

	private JassValue removePlayer(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CPlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		if (whichPlayer != null)
		{
			final CPlayerGameResult gameResult = args.get(1).visit(ObjectJassValueVisitor.getInstance());
			if (gameResult != null)
			{
				// A player who is no longer playing, or who was already removed, only gets a
				// result recorded if none exists yet; the first recorded result is kept and no
				// state, slot or event change follows.
				if ((whichPlayer.getSlotState() != CPlayerSlotState.PLAYING)
						|| (whichPlayer.getRemovedResult() != null))
				{
					if (whichPlayer.getRemovedResult() == null)
					{
						whichPlayer.setRemovedResult(gameResult);
					}
				}
				else
				{
					// The result is recorded before the state change so a second RemovePlayer call
					// takes the branch above and does nothing further.
					whichPlayer.setRemovedResult(gameResult);
					// The GAME_RESULT player state receives the enum's ordinal, so its integer
					// value follows the declaration order of CPlayerGameResult.
					whichPlayer.setPlayerState(this.simulation, CPlayerState.GAME_RESULT, gameResult.ordinal());
					if (gameResult != CPlayerGameResult.VICTORY)
					{
						// Only a victory keeps the slot state as is; defeat and any other result
						// mark the slot LEFT.
						whichPlayer.setSlotState(CPlayerSlotState.LEFT);
					}

					final boolean local = whichPlayer.getId() == this.war3MapViewer.getLocalPlayerIndex();

					final boolean networkGame = this.war3MapViewer.isNetworkGame();
					// Events fire for remote players always, and for the local player only in a
					// network game. For example, the local player defeated in a single-player game
					// gets no defeat event, while a remote player defeated in the same game does.
					if (!local || networkGame)
					{
						final JassGameEventsWar3 whichEventType;
						// Defeat and victory map to their own events; any other result is reported
						// as a leave event.
						if (gameResult == CPlayerGameResult.DEFEAT)
						{
							whichEventType = JassGameEventsWar3.EVENT_PLAYER_DEFEAT;
						}
						else if (gameResult == CPlayerGameResult.VICTORY)
						{
							whichEventType = JassGameEventsWar3.EVENT_PLAYER_VICTORY;
						}
						else
						{
							whichEventType = JassGameEventsWar3.EVENT_PLAYER_LEAVE;
						}
						whichPlayer.firePlayerEvents(CommonTriggerExecutionScope::playerScope, whichEventType);
					}
					// The observer switch is scheduled only for a defeat, only when the map
					// enables observers on death, and only for the local player or in a network
					// game, so a remote player's single-player defeat never starts it.
					if ((local || networkGame) && (gameResult == CPlayerGameResult.DEFEAT)
							&& this.war3MapViewer.getMapConfig().isMapFlagSet(CMapFlag.MAP_OBSERVERS_ON_DEATH))
					{
						// The change to observer is not applied here but from a timer started on
						// the simulation with a 0.05 timeout.
						final CTimer timer = new ObserverTimer(whichPlayer, this.war3MapViewer);
						timer.setTimeoutTime(0.05F);
						timer.start(this.simulation);
					}
				}
			}
		}
		return null;
	}

	private JassValue getPlayerState(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CPlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		final CPlayerState whichPlayerState = args.get(1).visit(ObjectJassValueVisitor.getInstance());
		if ((whichPlayer != null) && (whichPlayerState != null))
		{
			// A null player or state yields zero instead of reading anything.
			return IntegerJassValue.of(whichPlayer.getPlayerState(this.simulation, whichPlayerState));
		}
		return IntegerJassValue.ZERO;
	}

	private JassValue getPlayerScore(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CPlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		final CPlayerScore whichPlayerScore = args.get(1).visit(ObjectJassValueVisitor.getInstance());
		if ((whichPlayer != null) && (whichPlayerScore != null))
		{
			// Like GetPlayerState, a null player or score handle returns zero.
			return IntegerJassValue.of(whichPlayer.getScore(whichPlayerScore));
		}
		return IntegerJassValue.ZERO;
	}

	private JassValue getFoodMade(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final Integer unitId = args.get(0).visit(IntegerJassValueVisitor.getInstance());
		// The raw integer argument is wrapped as a War3ID to look the unit type up; an unknown
		// type id gives zero food.
		final War3ID unitW3Id = new War3ID(unitId);
		final CUnitType unitType = this.simulation.getUnitData().getUnitType(unitW3Id);
		return IntegerJassValue.of(unitType != null ? unitType.getFoodMade() : 0);
	}

	private JassValue getFoodUsed(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final Integer unitId = args.get(0).visit(IntegerJassValueVisitor.getInstance());

		final War3ID unitW3Id = new War3ID(unitId);
		final CUnitType unitType = this.simulation.getUnitData().getUnitType(unitW3Id);
		// Same lookup as GetFoodMade, returning food used and zero for an unknown type.
		return IntegerJassValue.of(unitType != null ? unitType.getFoodUsed() : 0);
	}

	private JassValue getPlayerTechResearched(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CPlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		final int techid = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		final boolean specificonly = args.get(2).visit(BooleanJassValueVisitor.getInstance());
		final War3ID techID = new War3ID(techid);
		// Reports true when the player's tech count for the id is above zero, and false for a null
		// player.
		return BooleanJassValue.of((whichPlayer != null) && (whichPlayer.getTechCount(techID) > 0));
	}

	private JassValue getPlayerTechCount(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CPlayer whichPlayer = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final int techid = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		final boolean specificonly = args.get(2).visit(BooleanJassValueVisitor.getInstance());
		final War3ID techID = new War3ID(techid);
		// A null player reads as zero techs.
		if (whichPlayer != null)
		{
			return IntegerJassValue.of(whichPlayer.getTechCount(techID));
		}
		return IntegerJassValue.ZERO;
	}

	private JassValue setPlayerTechResearched(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CPlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		final int techid = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		final int levels = args.get(2).visit(IntegerJassValueVisitor.getInstance());

		final War3ID techID = new War3ID(techid);
		final CUpgradeType upgradeType = this.simulation.getUpgradeData().getType(techID);
		// Nothing happens unless the id resolves to a known upgrade type and the player is
		// non-null; unit or ability ids that are not upgrades are ignored here.
		if ((whichPlayer != null) && (upgradeType != null))
		{
			whichPlayer.setTechResearched(this.simulation, techID, levels);
		}
		return null;
	}

	private JassValue addPlayerTechResearched(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CPlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		final int techid = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		final int levels = args.get(2).visit(IntegerJassValueVisitor.getInstance());

		final War3ID techID = new War3ID(techid);
		final CUpgradeType upgradeType = this.simulation.getUpgradeData().getType(techID);
		// Same guards as SetPlayerTechResearched, but the level count is passed to
		// addTechResearched instead of setTechResearched.
		if ((whichPlayer != null) && (upgradeType != null))
		{
			whichPlayer.addTechResearched(this.simulation, techID, levels);
		}
		return null;
	}

	private JassValue setPlayerTechMaxAllowed(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CPlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		final int techid = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		final int maximum = args.get(2).visit(IntegerJassValueVisitor.getInstance());
		final War3ID techID = new War3ID(techid);
		if (whichPlayer != null)
		{
			// Unlike the research setters this does not check that the id is a known upgrade, so
			// any id, including a unit type id, can get a maximum.
			whichPlayer.setTechtreeMaxAllowed(techID, maximum);
		}
		return null;
	}

	private JassValue getPlayerTechMaxAllowed(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CPlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		final int techid = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		final War3ID techID = new War3ID(techid);
		if (whichPlayer == null)
		{
			return IntegerJassValue.ZERO;
		}
		final int maximum = whichPlayer.getTechtreeMaxAllowed(techID);
		// A negative stored maximum is reported as Integer.MAX_VALUE (2147483647), so a stored -1
		// reads back as that value; zero and positive maxima are returned as stored, and a null
		// player reads as zero.
		return IntegerJassValue.of((maximum < 0) ? Integer.MAX_VALUE : maximum);
	}

	private JassValue setPlayerAbilityAvailable(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CPlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		final int abilityId = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		final boolean avail = args.get(2).visit(BooleanJassValueVisitor.getInstance());
		if ((whichPlayer != null))
		{
			// The ability id is wrapped as a War3ID without checking it against any ability data;
			// a null player is ignored.
			whichPlayer.setAbilityEnabled(this.simulation, new War3ID(abilityId), avail);
		}
		return null;
	}

	private JassValue isPlayerObserver(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		// Read through the nullable helper so a null player handle returns false instead of
		// failing.
		final CPlayer player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		if (player == null)
		{
			return BooleanJassValue.FALSE;
		}
		return BooleanJassValue.of(player.isObserver());
	}

	private JassValue setPlayerHandicapXP(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CPlayer player = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		final float value = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
		if (player != null)
		{
			// The real argument is narrowed to float before it is stored, and a null player is
			// ignored.
			player.setHandicapXP(value);
		}
		return null;
	}

	private JassValue getPlayerHandicap(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CBasePlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		if (whichPlayer == null)
		{
			// A null player yields 1.0, matching GetPlayerHandicapXP.
			return RealJassValue.of(1.0);
		}
		return RealJassValue.of(whichPlayer.getHandicap());
	}

	private JassValue getPlayerRace(final HandleJassType type, final List<JassValue> args,
		final GlobalScope globalScope, final TriggerExecutionScope triggerScope)
	{
		final CPlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		if (whichPlayer == null)
		{
			// a null player falls back to race 1
			return new HandleJassValue(type, this.war3MapViewer.getGameData().getRaceManager().getRace(1));
		}
		// The race is wrapped in a handle of the race type passed in at registration.
		return new HandleJassValue(type, whichPlayer.getRace());
	}

	private JassValue getLocalPlayer(final HandleJassType type, final List<JassValue> args,
		final GlobalScope globalScope, final TriggerExecutionScope triggerScope)
	{
		// The result depends on the viewer's local player index, so different machines can get
		// different players from this call.
		return new HandleJassValue(type, this.simulation.getPlayer(this.war3MapViewer.getLocalPlayerIndex()));
	}

	/**
	 * Counts a player's living units that count as structures: buildings, plus non-buildings only
	 * while uprooted.
	 */
	private JassValue getPlayerStructureCount(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		int count = 0;
		final CBasePlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		if (whichPlayer == null)
		{
			return IntegerJassValue.ZERO;
		}
		final boolean includeIncomplete = args.get(1).visit(BooleanJassValueVisitor.getInstance());

		for (final CUnit unit : this.simulation.getUnitsIncludingNew())
		{
			if ((unit.getPlayerIndex() == whichPlayer.getId()) && !unit.isDead())
			{
				// Buildings count when finished, or while under construction if includeIncomplete
				// is true; non-buildings count only when uprooted. For example, one finished
				// building, one under construction and one uprooted unit give 2 without incomplete
				// and 3 with it.
				if (unit.isBuilding() ? (includeIncomplete || !unit.isConstructing()) : unit.isUprooted())
				{
					count++;
				}
			}
		}
		return IntegerJassValue.of(count);
	}

	/**
	 * Counts a player's units of a named type, optionally including types reachable by upgrade and
	 * units still queued for training.
	 */
	private JassValue getPlayerTypedUnitCount(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		final CBasePlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		if (whichPlayer == null)
		{
			return IntegerJassValue.ZERO;
		}
		final String unitName = args.get(1).visit(StringJassValueVisitor.getInstance());
		if (unitName == null)
		{
			return IntegerJassValue.ZERO;
		}
		final boolean includeIncomplete = args.get(2).visit(BooleanJassValueVisitor.getInstance());
		final boolean includeUpgrades = args.get(3).visit(BooleanJassValueVisitor.getInstance());

		final List<CUnit> units = this.simulation.getUnitsIncludingNew();
		int count = 0;
		// With includeUpgrades the match is against the cached type-and-upgrade id set; without
		// it, against each unit's legacy name directly.
		final Set<War3ID> typeAndUpgrades = includeUpgrades ? typeAndUpgradesForLegacyName(unitName) : null;
		for (final CUnit unit : units)
		{
			// Units in false death are still counted even though they report dead, while animated
			// corpses are always excluded.
			if ((unit.getPlayerIndex() == whichPlayer.getId())
					&& (!unit.isDead() || unit.isFalseDeath()) && !unit.isAnimatedCorpse())
			{
				if ((typeAndUpgrades != null)
						? typeAndUpgrades.contains(unit.getTypeId())
						: unitName.equals(unit.getUnitType().getLegacyName()))
				{
					// A matching unit under construction counts only when includeIncomplete is
					// true.
					if (includeIncomplete || !unit.isConstructing())
					{
						count++;
					}
				}
				// Every owned unit's training queue slots 0 to 6 are checked, but only when
				// includeIncomplete is true; each queued entry that matches adds one. For example,
				// two finished matching units and one owned building with one matching unit queued
				// give 3 with incomplete and 2 without.
				for (int j = 0; (j < 7) && includeIncomplete; j++)
				{
					final War3ID queuedTypeId = unit.getQueuedTrainingUnitTypeId(j);
					if (queuedTypeId != null)
					{
						final CUnitType queuedType = this.simulation.getUnitData().getUnitType(queuedTypeId);
						// In name mode an unknown queued type id counts as no match, while in
						// upgrade mode the id itself is looked up in the set.
						if ((typeAndUpgrades != null)
								? typeAndUpgrades.contains(queuedTypeId)
								: (queuedType != null) && unitName.equals(queuedType.getLegacyName()))
						{
							count++;
						}
					}
				}
			}
		}
		return IntegerJassValue.of(count);
	}

	/**
	 * Counts the player's living units that report the TOWNHALL unit type, whether or not they are
	 * still being built.
	 */
	private JassValue blzGetPlayerTownHallCount(final List<JassValue> args, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope)
	{
		int count = 0;
		final CBasePlayer whichPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		if (whichPlayer == null)
		{
			return IntegerJassValue.ZERO;
		}

		for (final CUnit unit : this.simulation.getUnitsIncludingNew())
		{
			if ((unit.getPlayerIndex() == whichPlayer.getId()) && !unit.isDead())
			{
				if (unit.isUnitType(CUnitTypeJass.TOWNHALL))
				{
					count++;
				}
			}
		}
		return IntegerJassValue.of(count);
	}

	/**
	 * Registers the force natives and the filter/enum player getters; the player handle type is
	 * looked up once here and captured by the two getter lambdas.
	 */
	private void registerForces()
	{
		final HandleJassType playerType = type("player");
		final HandleJassType forceType = type("force");
		this.jassProgramVisitor.getJassNativeManager().createNative("SetPlayerUnitsOwner",
			(args, globalScope, triggerScope) -> null);

		// CreateForce needs the force handle type, so it is bound through a lambda rather than a
		// method reference.
		this.jassProgramVisitor.getJassNativeManager().createNative("CreateForce",
			(args, globalScope, triggerScope) -> createForce(forceType, args, globalScope, triggerScope));

		this.jassProgramVisitor.getJassNativeManager().createNative("DestroyForce", this::releaseForce);
		this.jassProgramVisitor.getJassNativeManager().createNative("ForceAddPlayer", this::addPlayerToForce);
		this.jassProgramVisitor.getJassNativeManager().createNative("ForceRemovePlayer", this::removePlayerFromForce);
		this.jassProgramVisitor.getJassNativeManager().createNative("ForceClear", this::clearForce);
		this.jassProgramVisitor.getJassNativeManager().createNative("ForceEnumPlayers", this::forceEnumPlayers);
		this.jassProgramVisitor.getJassNativeManager().createNative("ForceEnumPlayersCounted",
			this::forceEnumPlayersCounted);
		this.jassProgramVisitor.getJassNativeManager().createNative("ForceEnumAllies", this::forceEnumAllies);
		this.jassProgramVisitor.getJassNativeManager().createNative("ForceEnumEnemies", this::forceEnumEnemies);
		this.jassProgramVisitor.getJassNativeManager().createNative("ForForce", this::forForce);
		this.jassProgramVisitor.getJassNativeManager().createNative("IsPlayerInForce", this::isPlayerInForce);
		this.jassProgramVisitor.getJassNativeManager().createNative("GetFilterPlayer",
			(args, globalScope, triggerScope) -> getFilterPlayer(playerType, args, globalScope, triggerScope));
		this.jassProgramVisitor.getJassNativeManager().createNative("GetEnumPlayer",
			(args, globalScope, triggerScope) -> getEnumPlayer(playerType, args, globalScope, triggerScope));
	}

	/**
	 * Registers the player natives; the natives that build handles get the race or player type
	 * captured by lambdas.
	 */
	private void registerPlayers()
	{
		final HandleJassType playerType = type("player");
		final HandleJassType raceType = type("race");
		this.jassProgramVisitor.getJassNativeManager().createNative("SetPlayerState", this::setPlayerState);

		this.jassProgramVisitor.getJassNativeManager().createNative("GetPlayerHandicapXP", this::getPlayerHandicapXP);

		this.jassProgramVisitor.getJassNativeManager().createNative("SetPlayerHandicap", this::setPlayerHandicap);
		this.jassProgramVisitor.getJassNativeManager().createNative("CripplePlayer", this::cripplePlayer);
		this.jassProgramVisitor.getJassNativeManager().createNative("RemovePlayer", this::removePlayer);
		this.jassProgramVisitor.getJassNativeManager().createNative("GetPlayerState", this::getPlayerState);

		this.jassProgramVisitor.getJassNativeManager().createNative("GetPlayerScore", this::getPlayerScore);

		this.jassProgramVisitor.getJassNativeManager().createNative("GetFoodMade", this::getFoodMade);
		this.jassProgramVisitor.getJassNativeManager().createNative("GetFoodUsed", this::getFoodUsed);

		this.jassProgramVisitor.getJassNativeManager().createNative("GetPlayerTechResearched",
			this::getPlayerTechResearched);
		this.jassProgramVisitor.getJassNativeManager().createNative("GetPlayerTechCount", this::getPlayerTechCount);
		this.jassProgramVisitor.getJassNativeManager().createNative("SetPlayerTechResearched",
			this::setPlayerTechResearched);
		this.jassProgramVisitor.getJassNativeManager().createNative("AddPlayerTechResearched",
			this::addPlayerTechResearched);

		this.jassProgramVisitor.getJassNativeManager().createNative("SetPlayerTechMaxAllowed",
			this::setPlayerTechMaxAllowed);
		this.jassProgramVisitor.getJassNativeManager().createNative("GetPlayerTechMaxAllowed",
			this::getPlayerTechMaxAllowed);

		this.jassProgramVisitor.getJassNativeManager().createNative("SetPlayerAbilityAvailable",
			this::setPlayerAbilityAvailable);

		this.jassProgramVisitor.getJassNativeManager().createNative("IsPlayerObserver", this::isPlayerObserver);

		this.jassProgramVisitor.getJassNativeManager().createNative("SetPlayerHandicapXP", this::setPlayerHandicapXP);

		this.jassProgramVisitor.getJassNativeManager().createNative("GetPlayerHandicap", this::getPlayerHandicap);
		this.jassProgramVisitor.getJassNativeManager().createNative("GetPlayerRace",
			(args, globalScope, triggerScope) -> getPlayerRace(raceType, args, globalScope, triggerScope));

		this.jassProgramVisitor.getJassNativeManager().createNative("GetLocalPlayer",
			(args, globalScope, triggerScope) -> getLocalPlayer(playerType, args, globalScope, triggerScope));

		this.jassProgramVisitor.getJassNativeManager().createNative("GetPlayerStructureCount",
			this::getPlayerStructureCount);

		this.jassProgramVisitor.getJassNativeManager().createNative("GetPlayerTypedUnitCount",
			this::getPlayerTypedUnitCount);

		this.jassProgramVisitor.getJassNativeManager().createNative("BlzGetPlayerTownHallCount",
			this::blzGetPlayerTownHallCount);

	}

	private void setCrippleExposed(final int playerId, final int otherId, final boolean expose)
	{
		// The key packs both ids into one long. For example, playerId 2 and otherId 5 give (2 <<
		// 32) | 5 = 8589934597.
		final long crippleKey = ((((long) playerId) << 32) | otherId);
		CCrippledPlayerFogModifier crippledPlayerFogModifier = this.crippleModifiers.get(crippleKey);
		// Exposing an already exposed pair and hiding a pair that is not exposed both do nothing,
		// so each pair holds at most one modifier and no modifier is added to fog twice.
		if (expose)
		{
			if (crippledPlayerFogModifier == null)
			{
				crippledPlayerFogModifier = new CCrippledPlayerFogModifier(playerId);
				this.crippleModifiers.put(crippleKey, crippledPlayerFogModifier);
				// The modifier is created for the crippled player but attached to the other
				// player's fog state, so the other player is the one whose vision changes.
				this.simulation.getPlayer(otherId).addFogModifer(this.simulation, crippledPlayerFogModifier, false);
			}
		}
		else
		{
			if (crippledPlayerFogModifier != null)
			{
				// The map entry is removed alongside the fog modifier so a later expose creates a
				// fresh modifier instead of finding the stale one.
				this.crippleModifiers.remove(crippleKey);
				this.simulation.getPlayer(otherId).removeFogModifer(this.simulation, crippledPlayerFogModifier);
			}
		}
	}

	/**
	 * Builds the set with a depth-first walk: the seeds are all types with the given legacy name,
	 * and each newly added type pushes its upgrade targets onto the pending stack.
	 */
	private Set<War3ID> typeAndUpgradesForLegacyName(final String unitName) {
		return this.typeAndUpgradesByLegacyName.computeIfAbsent(unitName, (name) -> {
			final CUnitData unitData = this.simulation.getUnitData();
			final Set<War3ID> typeAndUpgrades = new HashSet<>();
			final List<War3ID> pendingUpgrades = new ArrayList<>();
			for (final CUnitType unitType : unitData.getAllUnitTypesLightweight())
			{
				if (name.equals(unitType.getLegacyName()))
				{
					pendingUpgrades.add(unitType.getTypeId());
				}
			}

			while (!pendingUpgrades.isEmpty())
			{
				final War3ID current = pendingUpgrades.remove(pendingUpgrades.size() - 1);
				// The add check makes each type expand only once, which ends the walk on upgrade
				// cycles. For example, if A upgrades to B and B back to A, the result is {A, B}
				// and A is not expanded twice.
				if (typeAndUpgrades.add(current))
				{
					final CUnitType currentUnitType = unitData.getUnitType(current);
					// Upgrade targets with no unit type data stay in the set but add nothing
					// further.
					if (currentUnitType != null)
					{
						pendingUpgrades.addAll(currentUnitType.getUpgradesTo());
					}
				}
			}
			return typeAndUpgrades;
		});
	}

	@Override
	public void register()
	{
		// Force natives are registered before player natives; both register only by name through
		// the shared native manager.
		registerForces();
		registerPlayers();
	}

	/**
	 * Timer that, when fired, switches a player to observer state and, when that player is the
	 * viewer's local player, tells the local UI to swap to observer mode.
	 */
	private static final class ObserverTimer extends CTimer
	{
		@SavedFormerly(value = "val$war3MapViewer")
		private final War3MapViewer war3MapViewer;
		@SavedFormerly(value = "val$player")
		private final CPlayer player;

		private ObserverTimer(final CPlayer player, final War3MapViewer war3MapViewer)
		{
			this.player = player;
			this.war3MapViewer = war3MapViewer;
		}

		@Override
		public void onFire(final CSimulation simulation)
		{
			// 1 == observer
			this.player.setPlayerState(simulation, CPlayerState.OBSERVER, 1);

			// Only the machine whose local player is this player sends the swapObserver command;
			// the state change above happens for every player regardless.
			if (this.player.getId() == this.war3MapViewer.getLocalPlayerIndex())
			{
				LocalUiLink.of(this.war3MapViewer, null).commands().send(this.war3MapViewer::swapObserver);
			}
		}
	}
}
