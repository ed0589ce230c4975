/*
 * Registers the JASS natives that AI scripts call, on the native manager of the program held by
 * the CommonNatives environment. The per-player natives in register() find a CPlayer argument and
 * either start an AI script through Jass2.doAIScript or act on the script the player already runs.
 * register() then calls the static registerSharedCommonAIFunctions, whose natives use only its
 * four parameters. Those natives handle sleeping, debug and player text, and build-time lookups.
 * Sleep suspends the calling JassThread on a one-shot simulation timer. Text output goes both to
 * the UI, posted through a RenderSide, and to the log.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.debug.JassException;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ai.AIDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerSleepAction;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

import java.util.List;
import java.util.Locale;

/**
 * The fields passed to doAIScript and used below (dataSource, simulation, meleeUI and others) are
 * not declared here, so they come from the CommonNatives environment given to the constructor.
 */
final class AINatives extends CommonNatives {
	public AINatives(final Jass2.CommonEnvironment commonEnvironment) {
		super(commonEnvironment);
	}

	@Override
	public void register() {
		// The handle type is looked up once, at registration, and captured by the GetAIDifficulty
		// closure, so every call wraps its result in the same type object.
		final HandleJassType aidifficultyType = type("aidifficulty");
		this.jassProgramVisitor.getJassNativeManager().createNative("StartMeleeAI",
				(call, globalScope, triggerExecutionScope) -> {
					final CPlayer cPlayer = nullable(call, 0, ObjectJassValueVisitor.getInstance());
					final String code = nullable(call, 1, StringJassValueVisitor.getInstance());
					// A null player or null script name turns the call into a no-op returning null
					// rather than an error.
					if ((cPlayer != null) && (code != null)) {
						// A player who already has a script keeps it, so a second start call for
						// the same player is ignored instead of replacing the running script.
						if (cPlayer.getAiScript() == null) {
							Jass2.doAIScript(this.dataSource, this.uiViewport, this.uiScene, this.war3MapViewer,
									cPlayer, code, this.meleeUI, this.originalFiles, this.jassProgramVisitor,
									this.simulation, "main", true);
						}
					}

					return null;
				});

		// Takes the same path as StartMeleeAI with identical doAIScript arguments, so melee and
		// campaign scripts are started the same way here.
		this.jassProgramVisitor.getJassNativeManager().createNative("StartCampaignAI",
				(call, globalScope, triggerExecutionScope) -> {
					final CPlayer cPlayer = nullable(call, 0, ObjectJassValueVisitor.getInstance());
					final String code = nullable(call, 1, StringJassValueVisitor.getInstance());
					if ((cPlayer != null) && (code != null)) {
						if (cPlayer.getAiScript() == null) {
							Jass2.doAIScript(this.dataSource, this.uiViewport, this.uiScene, this.war3MapViewer,
									cPlayer, code, this.meleeUI, this.originalFiles, this.jassProgramVisitor,
									this.simulation, "main", true);
						}
					}

					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("CommandAI",
				(call, globalScope, triggerExecutionScope) -> {
					final CPlayer cPlayer = nullable(call, 0, ObjectJassValueVisitor.getInstance());
					// Commands sent to a player with no running script are dropped, and the two
					// integers go to command() unchanged.
					if ((cPlayer != null) && (cPlayer.getAiScript() != null)) {
						cPlayer.getAiScript().command(
								call.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue(),
								call.get(2).visit(IntegerJassValueVisitor.getInstance()).intValue());
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("GetAIDifficulty",
				(call, globalScope, triggerExecutionScope) -> {
					final CPlayer cPlayer = (CPlayer) (nullable(call, 0, ObjectJassValueVisitor.getInstance()));
					// Falls back to NORMAL when the player is null or has no difficulty set, so
					// the script always gets a non-null aidifficulty handle.
					final AIDifficulty difficulty = cPlayer == null ? null : cPlayer.getAIDifficulty();
					return new HandleJassValue(aidifficultyType,
							difficulty == null ? AIDifficulty.NORMAL : difficulty);
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("PauseCompAI",
				(call, globalScope, triggerExecutionScope) -> {
					final CPlayer cPlayer = nullable(call, 0, ObjectJassValueVisitor.getInstance());
					// The flag is read whatever the player, but it is applied only when that
					// player has a running script.
					final boolean pause = call.get(1).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
					if ((cPlayer != null) && (cPlayer.getAiScript() != null)) {
						cPlayer.getAiScript().setPaused(pause);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("GetPlayerUnitTypeCount",
				(call, globalScope, triggerExecutionScope) -> {
					// Only getId() is needed, so the CPlayer is held through its CBasePlayer type.
					final CBasePlayer cPlayer = (CPlayer) (nullable(call, 0, ObjectJassValueVisitor.getInstance()));
					final Integer unitType = call.get(1).visit(IntegerJassValueVisitor.getInstance());
					if ((cPlayer != null) && (unitType != null)) {
						// The integer is the unit type's raw id wrapped in a War3ID, and a null
						// player or type gives ZERO instead.
						return IntegerJassValue.of(
								playerUnitTypeCount(this.simulation, cPlayer.getId(), new War3ID(unitType.intValue())));
					}
					return IntegerJassValue.ZERO;
				});
		AINatives.registerSharedCommonAIFunctions(this.jassProgramVisitor, this.war3MapViewer, this.meleeUI,
				this.simulation);
	}

	/**
	 * Static and built only from its parameters, so it can be called without an AINatives
	 * instance; register() calls it last with the instance's own program, viewer, UI and
	 * simulation.
	 */
	public static void registerSharedCommonAIFunctions(final JassProgram jassProgramVisitor,
			final War3MapViewer war3MapViewer, final ZalsalixUI ui, final CSimulation simulation) {
		// One RenderSide is created per registration and shared by every display native below,
		// which hand their UI work to it through post().
		final RenderSide side = RenderSide.of(war3MapViewer);
		jassProgramVisitor.getJassNativeManager().createNative("Sleep", (call, globalScope, triggerExecutionScope) -> {
			final Double sleepTime = call.get(0).visit(RealJassValueVisitor.getInstance());
			final JassThread currentThread = globalScope.getCurrentThread();
			// Sleep has to run inside a thread, since that thread is what gets suspended; calling
			// it elsewhere throws a JassException naming the requested duration.
			if (currentThread == null) {
				throw new JassException(globalScope, ("Needs to sleep " + sleepTime + " but no thread was found"),
						null);
			}
			// The thread is flagged as sleeping and handed to a one-shot timer started on the
			// simulation, so Sleep(2.5) sets a 2.5 timeout.
			currentThread.setSleeping(true);
			final CTimerSleepAction newTimer = new CTimerSleepAction(currentThread);
			newTimer.setRepeats(false);
			newTimer.setTimeoutTime(sleepTime.floatValue());
			newTimer.start(simulation);
			return null;
		});

		jassProgramVisitor.getJassNativeManager().createNative("DebugS", (call, globalScope, triggerExecutionScope) -> {
			// Java string concatenation turns a null argument into the text "DebugS: null".
			final String message = ("DebugS: " + nullable(call, 0, StringJassValueVisitor.getInstance()));
			side.post(1,
					() -> ui.displayTimedText(0f, 0f, 20f, message));
			// Each debug message is shown on screen and also logged as a warning, so it stays in
			// the log after the on-screen text is gone.
			Log.warn(message);
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("DebugFI", (call, globalScope, triggerExecutionScope) -> {
			// The integer fills the format's specifier, so a format of "gold %d" with 50 gives
			// "DebugFI: gold 50", and a null format gives "DebugFI: ".
			final String message = ("DebugFI: " + formatted(nullable(call, 0, StringJassValueVisitor.getInstance()),
					call.get(1).visit(IntegerJassValueVisitor.getInstance())));
			side.post(1,
					() -> ui.displayTimedText(0f, 0f, 20f, message));
			Log.warn(message);
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("DebugUnitID", (call, globalScope, triggerExecutionScope) -> {
			final String message = ("DebugUnitID: " + formatted(nullable(call, 0, StringJassValueVisitor.getInstance()),
					new War3ID(call.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue())));
			side.post(1,
					() -> ui.displayTimedText(0f, 0f, 20f, message));
			Log.warn(message);
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("DisplayText", (call, globalScope, triggerExecutionScope) -> {
			final int playerIndex = call.get(0).visit(IntegerJassValueVisitor.getInstance()).intValue();
			final String message = nullable(call, 1, StringJassValueVisitor.getInstance());
			// Text appears on screen only when playerIndex is the player being viewed, but it is
			// logged for every index.
			if (war3MapViewer.isViewedPlayer(playerIndex)) {
				// A null message shows as an empty string on screen but is logged as "null".
				side.post(1,
						() -> ui.displayTimedText(0f, 0f, 20f, message == null ? "" : message));
			}
			Log.warn(playerIndex + ": " + message);
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("DisplayTextI",
				(call, globalScope, triggerExecutionScope) -> {
					final int playerIndex = call.get(0).visit(IntegerJassValueVisitor.getInstance()).intValue();
					// formatted() already turns a null format into "", so these variants need no
					// null check before posting.
					final String message = formatted(nullable(call, 1, StringJassValueVisitor.getInstance()),
							call.get(2).visit(IntegerJassValueVisitor.getInstance()));
					if (war3MapViewer.isViewedPlayer(playerIndex)) {
						side.post(1,
								() -> ui.displayTimedText(0f, 0f, 20f, message));
					}
					Log.warn(playerIndex + ": " + message);
					return null;
				});
		jassProgramVisitor.getJassNativeManager().createNative("DisplayTextII",
				(call, globalScope, triggerExecutionScope) -> {
					final int playerIndex = call.get(0).visit(IntegerJassValueVisitor.getInstance()).intValue();
					final String message = formatted(nullable(call, 1, StringJassValueVisitor.getInstance()),
							call.get(2).visit(IntegerJassValueVisitor.getInstance()),
							call.get(3).visit(IntegerJassValueVisitor.getInstance()));
					if (war3MapViewer.isViewedPlayer(playerIndex)) {
						side.post(1,
								() -> ui.displayTimedText(0f, 0f, 20f, message));
					}
					Log.warn(playerIndex + ": " + message);
					return null;
				});
		jassProgramVisitor.getJassNativeManager().createNative("DisplayTextIII",
				(call, globalScope, triggerExecutionScope) -> {
					final int playerIndex = call.get(0).visit(IntegerJassValueVisitor.getInstance()).intValue();
					final String message = formatted(nullable(call, 1, StringJassValueVisitor.getInstance()),
							call.get(2).visit(IntegerJassValueVisitor.getInstance()),
							call.get(3).visit(IntegerJassValueVisitor.getInstance()),
							call.get(4).visit(IntegerJassValueVisitor.getInstance()));
					if (war3MapViewer.isViewedPlayer(playerIndex)) {
						side.post(1,
								() -> ui.displayTimedText(0f, 0f, 20f, message));
					}
					Log.warn(playerIndex + ": " + message);
					return null;
				});
		jassProgramVisitor.getJassNativeManager().createNative("GetUnitBuildTime",
				(call, globalScope, triggerExecutionScope) -> {
					final Integer typeId = call.get(0).visit(IntegerJassValueVisitor.getInstance());
					// An id with no matching unit type gives ZERO rather than an error.
					final War3ID alias = new War3ID(typeId);
					final CUnitType unitType = simulation.getUnitData().getUnitType(alias);
					if (unitType != null) {
						return IntegerJassValue.of(unitType.getBuildTime());
					}
					return IntegerJassValue.ZERO;
				});
	}

	/**
	 * Locale.ROOT keeps number formatting the same whatever the machine's default locale is. A
	 * format whose specifiers don't match the arguments makes String.format throw.
	 */
	static String formatted(final String format, final Object... args) {
		if (format == null) {
			return "";
		}
		return String.format(Locale.ROOT, format, args);
	}

	// Counts the player's living units of the given type, including ones being upgraded into it,
	// queued for training, or queued for hero revival.
	public static int playerUnitTypeCount(final CSimulation simulation, final int playerId, final War3ID unitType) {
		int count = 0;
		// Units added but not yet merged into the main list are included, so a unit created this
		// tick is counted too.
		for (final CUnit unit : simulation.getUnitsIncludingNew()) {
			if (unit.getPlayerIndex() == playerId && !unit.isDead()) {
				// An upgrading unit counts only toward its target type: a unit upgrading from A to
				// B adds one to B's count and none to A's.
				if (unit.isUpgrading()) {
					if (unitType.equals(unit.getUpgradeIdType())) {
						count++;
					}
				}
				else if (unitType.equals(unit.getTypeId())) {
					count++;
				}
				// Every living unit of the player has its queue scanned, whether or not the unit
				// itself matched above, and empty slots are skipped.
				final War3ID[] buildQueue = unit.getBuildQueue();
				final CUnit.QueueItemType[] buildQueueTypes = unit.getBuildQueueTypes();
				for (int i = 0; i < buildQueue.length; i++) {
					if (buildQueue[i] != null) {
						if (buildQueueTypes[i] == CUnit.QueueItemType.UNIT && unitType.equals(buildQueue[i])) {
							count++;
						}
						else if (buildQueueTypes[i] == CUnit.QueueItemType.HERO_REVIVE) {
							// For a hero-revive slot the War3ID value is used as a unit lookup key
							// in the simulation, and the resolved hero counts when its type
							// matches.
							final CUnit unitFoundByUUID = simulation.getUnit(buildQueue[i].getValue());
							if (unitFoundByUUID != null && unitType.equals(unitFoundByUUID.getTypeId())) {
								count++;
							}
						}
					}
				}
			}
		}
		return count;
	}

}
