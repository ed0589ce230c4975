/*
 * Binds the JASS natives for map setup and player configuration to a War3MapConfig, the player
 * objects and a CPlayerAPI. register creates each native as a lambda that reads script arguments
 * through the value visitors. The lambda passes them, with dependencies captured at registration,
 * to a private static body method. That method either writes to the config or a player and returns
 * null, or builds an integer, boolean, string or handle result. A null player or an unknown start
 * location id yields a fixed fallback value instead of a change. The one piece of state this file
 * creates is a color override map shared by SetPlayerColor and GetPlayerColor. Player and
 * GetPlayerId convert between script player numbers and slot ids through config.toSlot and
 * config.toNumber.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassType;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.UnknownEnumHandle;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.jass.triggers.LocationJass;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.HandleIdAllocator;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CCampaignProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CPlayerAPI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.PlayerSlotLayout;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfigStartLoc;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerColor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRacePreference;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CGameType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CMapDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static holder for the native bodies; the private constructor blocks instances, and register is
 * the single public entry point.
 */
final class ConfigNatives {
	// The last four player slots are the neutral players
	private static boolean isNeutralSlot(final CPlayerJass player) {
		return player.getId() >= ZalsalixConstants.MAX_PLAYERS - 4;
	}

	private ConfigNatives() {
	}

	/**
	 * The raw script string goes through rootFrame.getDisplayedTrigStr before it is stored, so the
	 * config holds the resolved display text rather than the script literal. SetPlayerName
	 * resolves its text through getTrigStr instead.
	 */
	private static JassValue setMapNameBody(final GameUI rootFrame, final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		config.setMapName(
				rootFrame.getDisplayedTrigStr(CommonNatives.nullable(args, 0, StringJassValueVisitor.getInstance())));
		return null;
	}

	/**
	 * Mirrors setMapNameBody: the description string is resolved with getDisplayedTrigStr before
	 * being written to the config.
	 */
	private static JassValue setMapDescriptionBody(final GameUI rootFrame,
			final War3MapConfig config, final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		config.setMapDescription(
				rootFrame.getDisplayedTrigStr(CommonNatives.nullable(args, 0, StringJassValueVisitor.getInstance())));
		return null;
	}

	/**
	 * The integer is unboxed from the visitor result and stored as is; no range check against
	 * MAX_PLAYERS is made here.
	 */
	private static JassValue setPlayerCountBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		config.setPlayerCount(args.get(0).visit(IntegerJassValueVisitor.getInstance()));
		return null;
	}

	/**
	 * Stores the team count without validation; GetTeams later returns exactly this value.
	 */
	private static JassValue setTeamCountBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		config.setTeamCount(args.get(0).visit(IntegerJassValueVisitor.getInstance()));
		return null;
	}

	private static JassValue getPlayerCountBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return IntegerJassValue.of(config.getPlayerCount());
	}

	private static JassValue getTeamCountBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return IntegerJassValue.of(config.getTeamCount());
	}

	/**
	 * The game type handle and the boolean flag are forwarded together; the boolean is unboxed
	 * when passed to the config.
	 */
	private static JassValue setGameTypeSupportedBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CGameType gameType = args.get(0).visit(ObjectJassValueVisitor.<CGameType>getInstance());
		final Boolean value = args.get(1).visit(BooleanJassValueVisitor.getInstance());
		config.setGameTypeSupported(gameType, value);
		return null;
	}

	/**
	 * Accepts either a real CGameType or an UnknownEnumHandle, so a script can query several game
	 * types at once with a combined id.
	 */
	private static JassValue isGameTypeSupportedBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		Object gameType = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		if (gameType instanceof UnknownEnumHandle) {
			// An unknown game type handle is treated as a bit mask of game types
			final int id = ((UnknownEnumHandle) gameType).getHandleId();
			// The result is true when any CGameType sharing at least one bit with the id is
			// supported. For example, id 5 (bits 1 and 4) returns TRUE if a type whose id has bit
			// 1 or bit 4 set is supported; otherwise it falls through to FALSE.
			for (final CGameType type : CGameType.VALUES) {
				if ((type.getId() & id) != 0) {
					if (config.isGameTypeSupported(type)) {
						return BooleanJassValue.TRUE;
					}
				}
			}
			// Reached when no type matching the mask is supported, including a mask of 0, which
			// matches nothing.
			return BooleanJassValue.FALSE;
		}
		// Any object that is not an UnknownEnumHandle is cast to CGameType here, so the argument
		// must be a game type handle or an unknown enum handle.
		return BooleanJassValue.of(config.isGameTypeSupported((CGameType) gameType));
	}

	/**
	 * Wraps whatever selected game type the config holds in the handle type supplied at
	 * registration (gameTypeType).
	 */
	private static JassValue getGameTypeSelectedBody(final HandleJassType genericHandleType,
			final War3MapConfig config, final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return new HandleJassValue(genericHandleType, config.getGameTypeSelected());
	}

	/**
	 * The flag object is passed to the config without a type check; the boolean in the second
	 * argument is read first, then the flag.
	 */
	private static JassValue setMapFlagBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final Boolean value = args.get(1).visit(BooleanJassValueVisitor.getInstance());
		config.setMapFlag(args.get(0).visit(ObjectJassValueVisitor.getInstance()), value);
		return null;
	}

	private static JassValue isMapFlagSetBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return BooleanJassValue.of(config.isMapFlagSet(args.get(0).visit(ObjectJassValueVisitor.getInstance())));
	}

	/**
	 * Stores the placement object as is; GetGamePlacement wraps the same object in placementType.
	 */
	private static JassValue setGamePlacementBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		config.setPlacement(args.get(0).visit(ObjectJassValueVisitor.getInstance()));
		return null;
	}

	/**
	 * Returns the config placement wrapped in the placement handle type.
	 */
	private static JassValue getPlacementBody(final HandleJassType genericHandleType, final War3MapConfig config,
			final List<JassValue> args, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return new HandleJassValue(genericHandleType, config.getPlacement());
	}

	private static JassValue setGameSpeedBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		config.setGameSpeed(args.get(0).visit(ObjectJassValueVisitor.getInstance()));
		return null;
	}

	private static JassValue getGameSpeedBody(final HandleJassType genericHandleType, final War3MapConfig config,
			final List<JassValue> args, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return new HandleJassValue(genericHandleType, config.getGameSpeed());
	}

	/**
	 * The visitor is typed for CMapDifficulty, so the stored value is what GetGameDifficulty and
	 * the fallback in getDefaultDifficultyBody later return.
	 */
	private static JassValue setGameDifficultyBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		config.setGameDifficulty(args.get(0).visit(ObjectJassValueVisitor.<CMapDifficulty>getInstance()));
		return null;
	}

	private static JassValue getGameDifficultyBody(final HandleJassType genericHandleType, final War3MapConfig config,
			final List<JassValue> args, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return new HandleJassValue(genericHandleType, config.getGameDifficulty());
	}

	/**
	 * The default difficulty comes from campaign progress first and from the map config second, so
	 * a campaign-wide setting wins over the map value.
	 */
	private static JassValue getDefaultDifficultyBody(final HandleJassType genericHandleType,
			final War3MapConfig config, final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final int campaignDefaultDifficulty = CCampaignProgress.getDefaultDifficulty();
		final CMapDifficulty defaultDifficulty;
		// Only indices inside CMapDifficulty.VALUES are used. For example, -1 or an index equal to
		// VALUES.length falls to the else branch instead of throwing an array index error.
		if ((campaignDefaultDifficulty >= 0) && (campaignDefaultDifficulty < CMapDifficulty.VALUES.length)) {
			defaultDifficulty = CMapDifficulty.VALUES[campaignDefaultDifficulty];
		}
		else {
			// Fallback when campaign progress holds no usable index: the current game difficulty
			// of this map stands in as the default.
			defaultDifficulty = config.getGameDifficulty();
		}
		return new HandleJassValue(genericHandleType, defaultDifficulty);
	}

	/**
	 * Writes campaign progress, not the map config. The value is stored as an ordinal, which
	 * getDefaultDifficultyBody reads back as an index into CMapDifficulty.VALUES.
	 */
	private static JassValue setDefaultDifficultyBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CMapDifficulty difficulty = CommonNatives.nullable(args, 0, ObjectJassValueVisitor.getInstance());
		// A null difficulty leaves the stored campaign default unchanged.
		if (difficulty != null) {
			CCampaignProgress.setDefaultDifficulty(difficulty.ordinal());
		}
		return null;
	}

	/**
	 * Stores the density object as is; the same densityType handle type wraps both resource and
	 * creature density on the way out.
	 */
	private static JassValue setResourceDensityBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		config.setResourceDensity(args.get(0).visit(ObjectJassValueVisitor.getInstance()));
		return null;
	}

	private static JassValue getResourceDensityBody(final HandleJassType genericHandleType,
			final War3MapConfig config, final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return new HandleJassValue(genericHandleType, config.getResourceDensity());
	}

	private static JassValue setCreatureDensityBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		config.setCreatureDensity(args.get(0).visit(ObjectJassValueVisitor.getInstance()));
		return null;
	}

	private static JassValue getCreatureDensityBody(final HandleJassType genericHandleType,
			final War3MapConfig config, final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return new HandleJassValue(genericHandleType, config.getCreatureDensity());
	}

	/**
	 * Looks up the start location by its integer index; the X and Y getters repeat the lookup
	 * separately for each call.
	 */
	private static JassValue getStartLocationXBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final War3MapConfigStartLoc loc = config
				.findStartLoc(args.get(0).visit(IntegerJassValueVisitor.getInstance()).intValue());
		// An unknown start location index reports 0 rather than failing, so scripts cannot tell a
		// missing location from one at the origin.
		return RealJassValue.of(loc == null ? 0 : loc.getX());
	}

	private static JassValue getStartLocationYBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final War3MapConfigStartLoc loc = config
				.findStartLoc(args.get(0).visit(IntegerJassValueVisitor.getInstance()).intValue());
		return RealJassValue.of(loc == null ? 0 : loc.getY());
	}

	/**
	 * Builds a fresh location object from the stored start coordinates on each call.
	 */
	private static JassValue getStartLocationLocBody(final War3MapConfig config,
			final HandleJassType genericHandleType, final HandleIdAllocator handleIdAllocator, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final War3MapConfigStartLoc loc = config
				.findStartLoc(args.get(0).visit(IntegerJassValueVisitor.getInstance()).intValue());
		// An unknown index yields a handle value wrapping null instead of a location.
		if (loc == null) {
			return new HandleJassValue(genericHandleType, null);
		}
		// Each call allocates a new handle id, so two calls for the same start location return
		// distinct location objects with equal coordinates.
		return new HandleJassValue(genericHandleType,
				new LocationJass(loc.getX(), loc.getY(), handleIdAllocator.createHandleId()));
	}

	/**
	 * A null player is ignored; the team integer is unboxed when passed to setTeam.
	 */
	private static JassValue setPlayerTeamBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final Integer team = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		if (player != null) {
			player.setTeam(team);
		}
		return null;
	}

	/**
	 * Three cases: a null player reports 0, an empty non-neutral slot reports -1, and everything
	 * else reports the stored team.
	 */
	private static JassValue getPlayerTeamBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		// Returning 0 for a missing player keeps the native total instead of throwing on a null
		// handle.
		if (player == null) {
			return IntegerJassValue.ZERO;
		}
		else if (!isNeutralSlot(player) && player.getSlotState() == CPlayerSlotState.EMPTY) {
			return IntegerJassValue.of(-1);
		}
		else {
			return IntegerJassValue.of(player.getTeam());
		}
	}

	private static JassValue setPlayerStartLocationBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final Integer startLocation = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		if (player != null) {
			player.setStartLocationIndex(startLocation);
		}
		return null;
	}

	/**
	 * Distinguishes three results: 0 for a null player, -1 when no start location has been
	 * assigned, otherwise the assigned index.
	 */
	private static JassValue getPlayerStartLocationBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		// The isStartLocationAssigned check lets -1 signal an unassigned player, separate from a
		// player assigned to location 0.
		return IntegerJassValue.of(player == null ? 0
				: player.isStartLocationAssigned() ? player.getStartLocationIndex() : -1);
	}

	/**
	 * Same argument shape as SetPlayerStartLocation but calls forceStartLocation on the player; a
	 * null player is ignored.
	 */
	private static JassValue forcePlayerStartLocationBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final Integer startLocation = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		if (player != null) {
			player.forceStartLocation(startLocation);
		}
		return null;
	}

	/**
	 * Keeps colorOverrides in step with the player color so GetPlayerColor can return the exact
	 * value the script passed.
	 */
	private static JassValue setPlayerColorBody(final Map<Integer, Integer> colorOverrides, final CPlayerAPI api, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final Object playerColor = args.get(1).visit(ObjectJassValueVisitor.getInstance());
		if (player != null) {
			// A known color removes any earlier override for this player before applying the
			// color, so GetPlayerColor goes back to reporting the player's own color.
			if (playerColor instanceof CPlayerColor) {
				colorOverrides.remove(player.getId());
				api.setColor(player, (CPlayerColor) playerColor);
			}
			else if (playerColor instanceof UnknownEnumHandle) {
				final int colorIndex = ((UnknownEnumHandle) playerColor).getHandleId();
				colorOverrides.put(player.getId(), colorIndex);
				// Non-negative indices wrap onto the known colors by modulo. With n colors in
				// VALUES, index n + 2 applies color 2. A negative index records the override but
				// leaves the applied color unchanged. Color objects of any other kind, including
				// null, change nothing.
				if (colorIndex >= 0) {
					api.setColor(player,
						CPlayerColor.VALUES[colorIndex % CPlayerColor.VALUES.length]);
				}
			}
		}
		return null;
	}

	/**
	 * Reads the shared override map first so a color set from an unknown enum handle round-trips
	 * unchanged.
	 */
	private static JassValue getPlayerColorBody(final Map<Integer, Integer> colorOverrides,
			final HandleJassType genericHandleType, final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		// With an override present, the result is built by getUnknownEnumValue from the stored raw
		// index. That is the same index SetPlayerColor received, not the wrapped color that was
		// applied.
		if (player != null && colorOverrides.containsKey(player.getId())) {
			return genericHandleType.getUnknownEnumValue(colorOverrides.get(player.getId()));
		}
		else {
			// Without an override, the player's color index is turned into a CPlayerColor. A null
			// player falls back to color index 0 rather than returning a null handle.
			return new HandleJassValue(genericHandleType,
				CPlayerColor.getColorByIndex(player == null ? 0 : player.getColor()));
		}
	}

	/**
	 * Sets one alliance flag from player toward otherPlayer, keyed by the other player's slot id;
	 * the reverse direction is not touched.
	 */
	private static JassValue setPlayerAllianceBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final CPlayerJass otherPlayer = args.get(1).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final CAllianceType allianceType = args.get(2).visit(ObjectJassValueVisitor.<CAllianceType>getInstance());
		final Boolean value = args.get(3).visit(BooleanJassValueVisitor.getInstance());
		// All three handles must be non-null or the call does nothing; the boolean is unboxed only
		// when setAlliance runs.
		if (player != null && otherPlayer != null && allianceType != null) {
			player.setAlliance(otherPlayer.getId(), allianceType, value);
		}
		return null;
	}

	/**
	 * Queries the one-directional alliance flag that SetPlayerAlliance writes.
	 */
	private static JassValue getPlayerAllianceBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final CPlayerJass otherPlayer = args.get(1).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final CAllianceType allianceType = args.get(2).visit(ObjectJassValueVisitor.<CAllianceType>getInstance());
		if (player != null && otherPlayer != null && allianceType != null) {
			return BooleanJassValue.of(player.hasAlliance(otherPlayer.getId(), allianceType));
		}
		// Any null argument yields FALSE instead of an error.
		return BooleanJassValue.FALSE;
	}

	/**
	 * Overwrites the coordinates of an existing start location; no new location is created for an
	 * unknown index.
	 */
	private static JassValue defineStartLocationBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final Integer startLocId = args.get(0).visit(IntegerJassValueVisitor.getInstance());
		final Double x = args.get(1).visit(RealJassValueVisitor.getInstance());
		final Double y = args.get(2).visit(RealJassValueVisitor.getInstance());
		final War3MapConfigStartLoc loc = config.findStartLoc(startLocId);
		if (loc != null) {
			// The script supplies doubles, which are narrowed to float for storage.
			loc.setX(x.floatValue());
			loc.setY(y.floatValue());
		}
		return null;
	}

	/**
	 * Takes the coordinates from a point target instead of separate X and Y reals.
	 */
	private static JassValue defineStartLocationLocBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final Integer startLocId = args.get(0).visit(IntegerJassValueVisitor.getInstance());
		final AbilityPointTarget startLoc = args.get(1).visit(ObjectJassValueVisitor.<AbilityPointTarget>getInstance());
		// A null location returns before the start location lookup, so nothing is changed.
		if (startLoc == null) {
			return null;
		}
		final War3MapConfigStartLoc loc = config.findStartLoc(startLocId);
		if (loc != null) {
			loc.setX(startLoc.x);
			loc.setY(startLoc.y);
		}
		return null;
	}

	/**
	 * The start location index and the count both come from CommonNatives.intArg; an unknown index
	 * is ignored.
	 */
	private static JassValue setEnemyStartLocPrioCountBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final Integer startLocId = CommonNatives.intArg(args, 0);
		final War3MapConfigStartLoc loc = config.findStartLoc(startLocId);
		if (loc != null) {
			loc.setEnemyStartLocPrioCount(CommonNatives.intArg(args, 1));
		}
		return null;
	}

	private static JassValue setStartLocPrioCountBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final Integer startLocId = CommonNatives.intArg(args, 0);
		final War3MapConfigStartLoc loc = config.findStartLoc(startLocId);
		if (loc != null) {
			loc.setStartLocPrioCount(CommonNatives.intArg(args, 1));
		}
		return null;
	}

	/**
	 * Forwards two integers and an object to setEnemyStartLocPrio on the chosen start location,
	 * with the object read through CommonNatives.nullable; an unknown start location index is
	 * ignored.
	 */
	private static JassValue setEnemyStartLocPrioBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final Integer startLocId = CommonNatives.intArg(args, 0);
		final War3MapConfigStartLoc loc = config.findStartLoc(startLocId);
		if (loc != null) {
			loc.setEnemyStartLocPrio(CommonNatives.intArg(args, 1),
					CommonNatives.intArg(args, 2),
					CommonNatives.nullable(args, 3, ObjectJassValueVisitor.getInstance()));
		}
		return null;
	}

	/**
	 * Returns 0 when the start location index is unknown; otherwise asks the location for the slot
	 * stored at the given priority index.
	 */
	private static JassValue getStartLocPrioSlotBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final Integer startLocId = CommonNatives.intArg(args, 0);
		final War3MapConfigStartLoc loc = config.findStartLoc(startLocId);
		return IntegerJassValue.of(
				loc != null ? loc.getStartLocPrioSlot(CommonNatives.intArg(args, 1)) : 0);
	}

	/**
	 * Same shape as setEnemyStartLocPrioBody but writes the regular priority list through
	 * setStartLocPrio.
	 */
	private static JassValue setStartLocPrioBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final Integer startLocId = CommonNatives.intArg(args, 0);
		final War3MapConfigStartLoc loc = config.findStartLoc(startLocId);
		if (loc != null) {
			loc.setStartLocPrio(CommonNatives.intArg(args, 1),
					CommonNatives.intArg(args, 2),
					CommonNatives.nullable(args, 3, ObjectJassValueVisitor.getInstance()));
		}
		return null;
	}

	/**
	 * Wraps the priority object in startLocPrioType; a handle wrapping null is returned for an
	 * unknown start location.
	 */
	private static JassValue getStartLocPrioBody(final War3MapConfig config, final HandleJassType genericHandleType,
			final List<JassValue> args, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final Integer startLocId = CommonNatives.intArg(args, 0);
		final War3MapConfigStartLoc loc = config.findStartLoc(startLocId);
		return new HandleJassValue(genericHandleType,
				loc == null ? null : loc.getStartLocPrio(CommonNatives.intArg(args, 1)));
	}

	/**
	 * Alliance here means the PASSIVE alliance type from player toward otherPlayer, so
	 * IsPlayerAlly is a fixed-type form of GetPlayerAlliance.
	 */
	private static JassValue isPlayerAllyBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final CPlayerJass otherPlayer = args.get(1).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		if (player != null && otherPlayer != null) {
			return BooleanJassValue
					.of(player.hasAlliance(otherPlayer.getId(), CAllianceType.PASSIVE));
		}
		return BooleanJassValue.FALSE;
	}

	/**
	 * Negates the same PASSIVE check as isPlayerAllyBody.
	 */
	private static JassValue isPlayerEnemyBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final CPlayerJass otherPlayer = args.get(1).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		if (player != null && otherPlayer != null) {
			return BooleanJassValue
					.of(!player.hasAlliance(otherPlayer.getId(), CAllianceType.PASSIVE));
		}
		// A null player or other player gives FALSE here as in IsPlayerAlly, so the two natives
		// are not strict opposites: both report FALSE when a handle is missing.
		return BooleanJassValue.FALSE;
	}

	/**
	 * The tax rate is unboxed into an int before the null checks. It is stored per other player
	 * slot and per player state, and only when all three handles are present.
	 */
	private static JassValue setPlayerTaxRateBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final CPlayerJass otherPlayer = args.get(1).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final CPlayerState playerState = args.get(2).visit(ObjectJassValueVisitor.<CPlayerState>getInstance());
		final int taxRate = args.get(3).visit(IntegerJassValueVisitor.getInstance());
		if (player != null && otherPlayer != null && playerState != null) {
			player.setTaxRate(otherPlayer.getId(), playerState, taxRate);
		}
		return null;
	}

	/**
	 * Reads the rate written by SetPlayerTaxRate; a missing handle yields 0.
	 */
	private static JassValue getPlayerTaxRateBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final CPlayerJass otherPlayer = args.get(1).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final CPlayerState playerState = args.get(2).visit(ObjectJassValueVisitor.<CPlayerState>getInstance());
		if (player != null && otherPlayer != null && playerState != null) {
			return IntegerJassValue.of(player.getTaxRate(otherPlayer.getId(), playerState));
		}
		return IntegerJassValue.ZERO;
	}

	/**
	 * Stores the race preference object, which may be null, on a non-null player.
	 */
	private static JassValue setPlayerRacePreferenceBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final CRacePreference racePreference = args.get(1).visit(ObjectJassValueVisitor.<CRacePreference>getInstance());
		if (player != null) {
			player.setRacePref(racePreference);
		}
		return null;
	}

	/**
	 * Both arguments are read through CommonNatives.nullable, and the skin argument is handled as
	 * a plain Object.
	 */
	private static JassValue setPlayerRaceSkinBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = CommonNatives.nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final Object raceSkin = CommonNatives.nullable(args, 1, ObjectJassValueVisitor.getInstance());
		if (player != null) {
			// Only a CRacePreference is applied as a skin; any other object, including null,
			// clears the skin by passing null.
			player.setRaceSkin(raceSkin instanceof CRacePreference ? (CRacePreference) raceSkin : null);
		}
		return null;
	}

	/**
	 * The short-circuit makes a null player report false without calling isRacePrefSet.
	 */
	private static JassValue isPlayerRacePrefSetBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final CRacePreference racePreference = args.get(1).visit(ObjectJassValueVisitor.<CRacePreference>getInstance());
		return BooleanJassValue.of(player != null && player.isRacePrefSet(racePreference));
	}

	/**
	 * Stores the selectable flag on a non-null player; the boolean is unboxed when passed.
	 */
	private static JassValue setPlayerRaceSelectableBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final Boolean selectable = args.get(1).visit(BooleanJassValueVisitor.getInstance());
		if (player != null) {
			player.setRaceSelectable(selectable);
		}
		return null;
	}

	/**
	 * Reports false for a null player, otherwise the flag written by SetPlayerRaceSelectable.
	 */
	private static JassValue getPlayerSelectableBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		return BooleanJassValue.of(player != null && player.isRaceSelectable());
	}

	/**
	 * Updates the controller and the map-computer flag together so the two cannot drift apart.
	 */
	private static JassValue setPlayerControllerBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final CMapControl playerControl = args.get(1).visit(ObjectJassValueVisitor.<CMapControl>getInstance());
		if (player != null) {
			player.setController(playerControl);
			// Only COMPUTER sets the flag; any other controller, including null, clears it.
			player.setMapComputer(playerControl == CMapControl.COMPUTER);
		}
		return null;
	}

	/**
	 * Three cases: NONE for a null player, CREEP for any neutral slot whatever its stored
	 * controller, and otherwise the stored controller.
	 */
	private static JassValue getPlayerControllerBody(final HandleJassType genericHandleType,
			final List<JassValue> args, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = CommonNatives.nullable(args, 0, ObjectJassValueVisitor.getInstance());
		if (player == null) {
			return new HandleJassValue(genericHandleType, CMapControl.NONE);
		}
		else if (isNeutralSlot(player)) {
			return new HandleJassValue(genericHandleType, CMapControl.CREEP);
		}
		else {
			return new HandleJassValue(genericHandleType, player.getController());
		}
	}

	/**
	 * The name is resolved through rootFrame.getTrigStr, not the getDisplayedTrigStr call used for
	 * the map name.
	 */
	private static JassValue setPlayerNameBody(final GameUI rootFrame, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		// The lookup runs before the player check, so the string is resolved even when the player
		// turns out to be null.
		final String name = rootFrame
				.getTrigStr(CommonNatives.nullable(args, 1, StringJassValueVisitor.getInstance()));
		if (player != null) {
			// A null resolved name leaves the current player name in place instead of clearing it.
			if (name != null) {
				player.setName(name);
			}
		}
		return null;
	}

	/**
	 * Stores the score screen flag on a non-null player; the boolean is unboxed when passed.
	 */
	private static JassValue setPlayerOnScoreScreenBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		final Boolean flag = args.get(1).visit(BooleanJassValueVisitor.getInstance());
		if (player != null) {
			player.setOnScoreScreen(flag);
		}
		return null;
	}

	/**
	 * Returns the stored name as a new string value each call.
	 */
	private static JassValue getPlayerNameBody(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		if (player == null) {
			// A null player gets the string type's null value rather than an empty string.
			return JassType.STRING.getNullValue();
		}
		else {
			return new StringJassValue(player.getName());
		}
	}

	/**
	 * Reports EMPTY for a null player and PLAYING for every neutral slot, so neutral players
	 * always appear active; other players report their stored state.
	 */
	private static JassValue getPlayerSlotStateBody(final HandleJassType genericHandleType,
			final List<JassValue> args, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		return new HandleJassValue(genericHandleType,
				player == null ? CPlayerSlotState.EMPTY
						: isNeutralSlot(player) ? CPlayerSlotState.PLAYING : player.getSlotState());
	}

	/**
	 * Returns the script-facing number of a player: its slot id mapped through config.toNumber,
	 * the counterpart of the toSlot call in the Player native. A null player reports 0.
	 */
	private static JassValue getPlayerIdBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CPlayerJass player = args.get(0).visit(ObjectJassValueVisitor.<CPlayerJass>getInstance());
		if (player == null) {
			return IntegerJassValue.of(0);
		}
		// getId is the slot id, so without toNumber a script would see slot ids that may not match
		// the numbers it passes to Player.
		return IntegerJassValue.of(config.toNumber(player.getId()));
	}

	/**
	 * The four neutral natives return the script numbers of the four highest slots: MAX_PLAYERS -
	 * 4 here, then - 3, - 2 and - 1 below.
	 */
	private static JassValue getPlayerNeutralAggressiveBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return IntegerJassValue.of(config.toNumber(ZalsalixConstants.MAX_PLAYERS - 4));
	}

	/**
	 * Script number of the second neutral slot, MAX_PLAYERS - 3.
	 */
	private static JassValue getBJPlayerNeutralVictimBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return IntegerJassValue.of(config.toNumber(ZalsalixConstants.MAX_PLAYERS - 3));
	}

	/**
	 * Script number of the third neutral slot, MAX_PLAYERS - 2.
	 */
	private static JassValue getBJPlayerNeutralExtraBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return IntegerJassValue.of(config.toNumber(ZalsalixConstants.MAX_PLAYERS - 2));
	}

	/**
	 * Script number of the last slot, MAX_PLAYERS - 1.
	 */
	private static JassValue getPlayerNeutralPassiveBody(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return IntegerJassValue.of(config.toNumber(ZalsalixConstants.MAX_PLAYERS - 1));
	}

	/**
	 * The player count seen by scripts depends on the map's legacy slot setting, computed by
	 * PlayerSlotLayout from MAX_PLAYERS.
	 */
	private static JassValue getBJMaxPlayersBodyCount(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return IntegerJassValue.of(PlayerSlotLayout.scriptPlayers(config.isLegacyPlayerSlots(), ZalsalixConstants.MAX_PLAYERS));
	}

	/**
	 * Same as getBJMaxPlayersBodyCount but asks PlayerSlotLayout for the total slot count instead
	 * of the player count.
	 */
	private static JassValue getBJMaxPlayerSlotsBodyCount(final War3MapConfig config, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return IntegerJassValue.of(PlayerSlotLayout.scriptSlots(config.isLegacyPlayerSlots(), ZalsalixConstants.MAX_PLAYERS));
	}

	/**
	 * Registers the map configuration and player setup natives.
	 */
	public static void register(final JassProgram program, final War3MapConfig config,
			final HandleJassType startLocPrioType, final HandleJassType gameTypeType,
			final HandleJassType placementType, final HandleJassType gameSpeedType,
			final HandleJassType gameDifficultyType, final HandleJassType densityType,
			final HandleJassType locationType, final HandleJassType playerType,
			final HandleJassType playerColorType, final HandleJassType playerControllerType,
			final HandleJassType playerSlotStateType,
			final CPlayerAPI api, final HandleIdAllocator handleIdAllocator, final GameUI ui) {
		// Created once per register call and captured by the SetPlayerColor and GetPlayerColor
		// lambdas only. Overrides therefore live as long as these natives and are shared by every
		// script call made through this program.
		final Map<Integer, Integer> colorOverrides = new HashMap<>();
		// Each native lambda only forwards to its body method, adding the dependencies captured
		// from register's parameters, such as ui, config and the handle types.
		program.getJassNativeManager().createNative("SetMapName", (args, globalScope, triggerScope) -> {
			return setMapNameBody(ui, config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetMapDescription", (args, globalScope, triggerScope) -> {
			return setMapDescriptionBody(ui, config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetPlayers", (args, globalScope, triggerScope) -> {
			return setPlayerCountBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetTeams", (args, globalScope, triggerScope) -> {
			return setTeamCountBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("DefineStartLocation", (args, globalScope, triggerScope) -> {
			return defineStartLocationBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("DefineStartLocationLoc", (args, globalScope, triggerScope) -> {
			return defineStartLocationLocBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetStartLocPrioCount", (args, globalScope, triggerScope) -> {
			return setStartLocPrioCountBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetStartLocPrio", (args, globalScope, triggerScope) -> {
			return setStartLocPrioBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetStartLocPrioSlot", (args, globalScope, triggerScope) -> {
			return getStartLocPrioSlotBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetStartLocPrio", (args, globalScope, triggerScope) -> {
			return getStartLocPrioBody(config, startLocPrioType, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetEnemyStartLocPrioCount",
				(args, globalScope, triggerScope) -> {
					return setEnemyStartLocPrioCountBody(config, args, globalScope, triggerScope);
				});
		program.getJassNativeManager().createNative("SetEnemyStartLocPrio", (args, globalScope, triggerScope) -> {
			return setEnemyStartLocPrioBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetGameTypeSupported", (args, globalScope, triggerScope) -> {
			return setGameTypeSupportedBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetMapFlag", (args, globalScope, triggerScope) -> {
			return setMapFlagBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetGamePlacement", (args, globalScope, triggerScope) -> {
			return setGamePlacementBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetGameSpeed", (args, globalScope, triggerScope) -> {
			return setGameSpeedBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetGameDifficulty", (args, globalScope, triggerScope) -> {
			return setGameDifficultyBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetResourceDensity", (args, globalScope, triggerScope) -> {
			return setResourceDensityBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetCreatureDensity", (args, globalScope, triggerScope) -> {
			return setCreatureDensityBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetTeams", (args, globalScope, triggerScope) -> {
			return getTeamCountBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetPlayers", (args, globalScope, triggerScope) -> {
			return getPlayerCountBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("IsGameTypeSupported", (args, globalScope, triggerScope) -> {
			return isGameTypeSupportedBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetGameTypeSelected", (args, globalScope, triggerScope) -> {
			return getGameTypeSelectedBody(gameTypeType, config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("IsMapFlagSet", (args, globalScope, triggerScope) -> {
			return isMapFlagSetBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetGamePlacement", (args, globalScope, triggerScope) -> {
			return getPlacementBody(placementType, config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetGameSpeed", (args, globalScope, triggerScope) -> {
			return getGameSpeedBody(gameSpeedType, config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetGameDifficulty", (args, globalScope, triggerScope) -> {
			return getGameDifficultyBody(gameDifficultyType, config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetDefaultDifficulty", (args, globalScope, triggerScope) -> {
			return getDefaultDifficultyBody(gameDifficultyType, config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetDefaultDifficulty", (args, globalScope, triggerScope) -> {
			return setDefaultDifficultyBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetResourceDensity", (args, globalScope, triggerScope) -> {
			return getResourceDensityBody(densityType, config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetCreatureDensity", (args, globalScope, triggerScope) -> {
			return getCreatureDensityBody(densityType, config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetStartLocationX", (args, globalScope, triggerScope) -> {
			return getStartLocationXBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetStartLocationY", (args, globalScope, triggerScope) -> {
			return getStartLocationYBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetStartLocationLoc", (args, globalScope, triggerScope) -> {
			return getStartLocationLocBody(config, locationType, handleIdAllocator, args, globalScope,
					triggerScope);
		});
		program.getJassNativeManager().createNative("SetPlayerTeam", (args, globalScope, triggerScope) -> {
			return setPlayerTeamBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetPlayerStartLocation", (args, globalScope, triggerScope) -> {
			return setPlayerStartLocationBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("ForcePlayerStartLocation", (args, globalScope, triggerScope) -> {
			return forcePlayerStartLocationBody(args, globalScope, triggerScope);
		});
		// Shares colorOverrides with the GetPlayerColor native registered further down; both must
		// receive the same map.
		program.getJassNativeManager().createNative("SetPlayerColor", (args, globalScope, triggerScope) -> {
			return setPlayerColorBody(colorOverrides, api, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetPlayerAlliance", (args, globalScope, triggerScope) -> {
			return setPlayerAllianceBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetPlayerAlliance", (args, globalScope, triggerScope) -> {
			return getPlayerAllianceBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("IsPlayerAlly", (args, globalScope, triggerScope) -> {
			return isPlayerAllyBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("IsPlayerEnemy", (args, globalScope, triggerScope) -> {
			return isPlayerEnemyBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetPlayerTaxRate", (args, globalScope, triggerScope) -> {
			return setPlayerTaxRateBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetPlayerRacePreference", (args, globalScope, triggerScope) -> {
			return setPlayerRacePreferenceBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetPlayerRaceSkin", (args, globalScope, triggerScope) -> {
			return setPlayerRaceSkinBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetPlayerRaceSelectable", (args, globalScope, triggerScope) -> {
			return setPlayerRaceSelectableBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetPlayerController", (args, globalScope, triggerScope) -> {
			return setPlayerControllerBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetPlayerName", (args, globalScope, triggerScope) -> {
			return setPlayerNameBody(ui, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("SetPlayerOnScoreScreen", (args, globalScope, triggerScope) -> {
			return setPlayerOnScoreScreenBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetPlayerTeam", (args, globalScope, triggerScope) -> {
			return getPlayerTeamBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetPlayerStartLocation", (args, globalScope, triggerScope) -> {
			return getPlayerStartLocationBody(args, globalScope, triggerScope);
		});
		// Uses playerColorType both for known colors and, through getUnknownEnumValue, for
		// overridden color indices.
		program.getJassNativeManager().createNative("GetPlayerColor", (args, globalScope, triggerScope) -> {
			return getPlayerColorBody(colorOverrides, playerColorType, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetPlayerSelectable", (args, globalScope, triggerScope) -> {
			return getPlayerSelectableBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetPlayerController", (args, globalScope, triggerScope) -> {
			return getPlayerControllerBody(playerControllerType, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetPlayerSlotState", (args, globalScope, triggerScope) -> {
			return getPlayerSlotStateBody(playerSlotStateType, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetPlayerTaxRate", (args, globalScope, triggerScope) -> {
			return getPlayerTaxRateBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("IsPlayerRacePrefSet", (args, globalScope, triggerScope) -> {
			return isPlayerRacePrefSetBody(args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetPlayerName", (args, globalScope, triggerScope) -> {
			return getPlayerNameBody(args, globalScope, triggerScope);
		});
		// Maps a script player number to a player handle, assigning a handle id on first use.
		program.getJassNativeManager().createNative("Player", (args, globalScope, triggerScope) -> {
			final int playerId = args.get(0).visit(IntegerJassValueVisitor.getInstance());
			// The range check is made on the script number before toSlot runs; out of range values
			// return the player type's null value instead of a player.
			if ((playerId < 0) || (playerId >= ZalsalixConstants.MAX_PLAYERS)) {
				return playerType.getNullValue();
			}
			// config.toSlot converts the script number into the slot id expected by api.getPlayer;
			// GetPlayerId reverses this with toNumber.
			final CBasePlayer player = api.getPlayer(config.toSlot(playerId));
			// A handle id of 0 marks a player that has not yet been given one. The first Player
			// call allocates it, and later calls reuse it, so repeated calls return the same
			// handle id.
			if (player.getHandleId() == 0) {
				player.setHandleId(handleIdAllocator.createHandleId());
			}
			return new HandleJassValue(playerType, player);
		});
		// Pairs with Player above: a number passed to Player comes back unchanged from GetPlayerId
		// when toNumber reverses toSlot.
		program.getJassNativeManager().createNative("GetPlayerId", (args, globalScope, triggerScope) -> {
			return getPlayerIdBody(config, args, globalScope, triggerScope);
		});
		// The neutral natives take no script arguments; each returns the script number of one
		// fixed slot among the last four.
		program.getJassNativeManager().createNative("GetPlayerNeutralAggressive",
				(args, globalScope, triggerScope) -> {
					return getPlayerNeutralAggressiveBody(config, args, globalScope, triggerScope);
				});
		program.getJassNativeManager().createNative("GetBJPlayerNeutralVictim",
				(args, globalScope, triggerScope) -> {
					return getBJPlayerNeutralVictimBody(config, args, globalScope, triggerScope);
				});
		program.getJassNativeManager().createNative("GetBJPlayerNeutralExtra", (args, globalScope, triggerScope) -> {
			return getBJPlayerNeutralExtraBody(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetPlayerNeutralPassive", (args, globalScope, triggerScope) -> {
			return getPlayerNeutralPassiveBody(config, args, globalScope, triggerScope);
		});
		// Both BJ count natives read config.isLegacyPlayerSlots on each call, so they reflect the
		// config's setting at call time rather than at registration.
		program.getJassNativeManager().createNative("GetBJMaxPlayers", (args, globalScope, triggerScope) -> {
			return getBJMaxPlayersBodyCount(config, args, globalScope, triggerScope);
		});
		program.getJassNativeManager().createNative("GetBJMaxPlayerSlots", (args, globalScope, triggerScope) -> {
			return getBJMaxPlayerSlotsBodyCount(config, args, globalScope, triggerScope);
		});
	}
}
