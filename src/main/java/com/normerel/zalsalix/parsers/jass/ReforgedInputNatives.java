/*
 * Registers the Reforged input natives on a program's native manager, bound to one viewer, its
 * simulation and an optional UI. register builds a single instance and adds the sync, key, mouse
 * and client/interface natives in that order, with lambdas that capture that instance. Polling
 * natives read the LocalUiLink input snapshot. Setters record the value in a field and send a
 * render command that later updates viewer.scriptUiState, and the matching getters answer from the
 * field. Trigger-event getters read a CommonTriggerExecutionScope and fall back to 0, false, "" or
 * a null handle without one.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.Gdx;
import com.normerel.interpreter.ast.function.ConvertedConstant;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.RenderCommands;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.SimThreadGuard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCacheSync;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The Reforged keyboard, mouse, client and script-interface natives. Key and
 * mouse queries read the LocalUiLink input snapshot; UI state changes are sent
 * as render commands.
 */
final class ReforgedInputNatives {
	/**
	 * Limit in UTF-8 bytes, not characters, for both the prefix and the data of BlzSendSyncData.
	 * For example, 100 characters of three bytes each make 300 bytes and are refused.
	 */
	private static final int MAX_SYNC_BYTES = 255;

	private final JassProgram program;
	private final War3MapViewer viewer;
	private final CSimulation simulation;
	private final ZalsalixUI ui;

	/**
	 * Source of the input snapshot and of the command channel that sends work to the render side.
	 */
	private final LocalUiLink link;
	private final RenderCommands commands;
	/**
	 * These three fields mirror the last value the script set and start as true. The getters read
	 * them, not scriptUiState, so a getter already reports the new value before the queued command
	 * has run.
	 */
	private boolean selectionEnabled = true;
	private boolean selectionCircleEnabled = true;
	private boolean targetIndicatorEnabled = true;

	private ReforgedInputNatives(final JassProgram program, final War3MapViewer viewer, final ZalsalixUI ui) {
		this.program = program;
		this.viewer = viewer;
		this.simulation = viewer.simulation;
		this.ui = ui;
		this.link = LocalUiLink.of(viewer, ui);
		// Needs link to be set first, because the command channel is taken from it.
		this.commands = this.link.commands();
	}

	/**
	 * Each native registered here is a lambda or method reference, and the lambdas capture this
	 * instance and its fields.
	 */
	private void add(final String name, final JassFunction function) {
		this.program.getJassNativeManager().createNative(name, function);
	}

	private static boolean bool(final List<JassValue> args, final int index) {
		return args.get(index).visit(BooleanJassValueVisitor.getInstance());
	}

	/** The sync sink of the UI, or null without a UI. */
	private CPlayerUnitOrderListener commandSink() {
		return this.ui == null ? null : this.ui.getUnitOrderListener();
	}

	/**
	 * Gives the int value of a ConvertedConstant argument and 0 for any other object, including a
	 * null handle. In BlzIsMouseButtonPressed that 0 falls through to the default case and yields
	 * false.
	 */
	private static int constant(final List<JassValue> args, final int index) {
		final Object object = object(args, index);
		return object instanceof ConvertedConstant ? ((ConvertedConstant) object).getValue() : 0;
	}

	/**
	 * Wraps a raw int as a converted constant of the named handle type, such as the oskeytype key
	 * code returned by BlzGetTriggerPlayerKey.
	 */
	private HandleJassValue converted(final GlobalScope globalScope, final String type, final int value) {
		final HandleJassType handleType = globalScope.getHandleType(type);
		return this.program.getJassNativeManager().convertedConstant(handleType, value);
	}

	private static int integer(final List<JassValue> args, final int index) {
		return args.get(index).visit(IntegerJassValueVisitor.getInstance());
	}

	private static JassValue getLocalClientWidth(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		SimThreadGuard.count("lobbyNative", "BlzGetLocalClientWidth");
		// Reads the size straight from Gdx and gives 0 when Gdx.graphics is not set.
		return IntegerJassValue.of(Gdx.graphics == null ? 0 : Gdx.graphics.getWidth());
	}

	private static JassValue getLocalClientHeight(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		SimThreadGuard.count("lobbyNative", "BlzGetLocalClientHeight");
		return IntegerJassValue.of(Gdx.graphics == null ? 0 : Gdx.graphics.getHeight());
	}

	private static JassValue triggerRegisterPlayerKeyEvent(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final Trigger trigger = (Trigger) object(args, 0);
		final CPlayer player = (CPlayer) object(args, 1);
		final HandleJassType eventType = globalScope.getHandleType("event");
		// When the trigger or player is missing, nothing is registered and the result is an event
		// handle that wraps null.
		if ((trigger == null) || (player == null)) {
			return new HandleJassValue(eventType, null);
		}
		// The arguments are the key constant (0 if it is not a converted constant), the integer
		// meta-key mask and the key-down flag.
		final Object event = player.addKeyEvent(globalScope, trigger, constant(args, 2), integer(args, 3),
				bool(args, 4));
		return new HandleJassValue(eventType, event);
	}

	private static JassValue getTriggerPlayerMetaKey(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CommonTriggerExecutionScope scope = asCommonScope(triggerScope);
		return IntegerJassValue.of(scope == null ? 0 : scope.getKeyMetaKeys());
	}

	private static JassValue getTriggerPlayerIsKeyDown(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CommonTriggerExecutionScope scope = asCommonScope(triggerScope);
		return BooleanJassValue.of(scope != null && scope.isKeyDown());
	}

	/** Apply the selection state to the shared script UI state. */
	private void setSelectionState(final boolean selectionEnabled, final boolean circleEnabled) {
		this.viewer.scriptUiState.setSelectionEnabled(selectionEnabled);
		this.viewer.scriptUiState.setSelectionCircleEnabled(circleEnabled);
	}

	private static JassValue triggerRegisterPlayerSyncEvent(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final Trigger trigger = (Trigger) object(args, 0);
		final CPlayer player = (CPlayer) object(args, 1);
		final HandleJassType eventType = globalScope.getHandleType("event");
		if ((trigger == null) || (player == null)) {
			return new HandleJassValue(eventType, null);
		}
		final String prefix = string(args, 2);
		final boolean fromServer = bool(args, 3);
		// A request for server-side sync registers no event and returns an event handle that wraps
		// null, like the missing-argument case.
		if (fromServer) {
			return new HandleJassValue(eventType, null);
		}
		final Object event = player.addSyncEvent(globalScope, trigger, prefix);
		return new HandleJassValue(eventType, event);
	}

	private static JassValue getTriggerSyncPrefix(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CommonTriggerExecutionScope scope = asCommonScope(triggerScope);
		// Both a missing common scope and an unset prefix give "", never a null string.
		return new StringJassValue(scope == null || scope.getSyncPrefix() == null ? "" : scope.getSyncPrefix());
	}

	private static JassValue getTriggerSyncData(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CommonTriggerExecutionScope scope = asCommonScope(triggerScope);
		return new StringJassValue(scope == null || scope.getSyncData() == null ? "" : scope.getSyncData());
	}

	private static <T> T object(final List<JassValue> args, final int index) {
		final JassValue value = args.get(index);
		// The generic return type is unchecked, so an argument of the wrong type throws
		// ClassCastException at the caller's cast, not here.
		return value == null ? null : value.visit(ObjectJassValueVisitor.getInstance());
	}

	public static void register(final JassProgram program, final War3MapViewer viewer, final ZalsalixUI ui) {
		ReforgedInputNatives natives = new ReforgedInputNatives(program, viewer, ui);
		natives.registerSync();
		natives.registerKeys();
		natives.registerMouse();
		natives.registerClientAndInterface();
	}

	private void registerClientAndInterface() {
		// Unlike registerClientSize, this width and the height below come from the link's input
		// snapshot, not from Gdx.graphics.
		this.add("BlzGetLocalClientWidth", (args, gs, ts) -> IntegerJassValue.of(this.link.input().width()));
		this.add("BlzGetLocalClientHeight", (args, gs, ts) -> IntegerJassValue.of(this.link.input().height()));
		this.add("BlzIsLocalClientActive",
				(args, gs, ts) -> BooleanJassValue.of(this.viewer.scriptUiState.isClientActive()));
		// The getters mirror the last set value.
		this.add("BlzIsSelectionEnabled", (args, gs, ts) -> BooleanJassValue.of(this.selectionEnabled));
		// Updates the mirror fields at once, then sends a command that applies the same values.
		// The lambda captures the final locals, so a later call cannot change a command that is
		// still queued.
		this.add("BlzEnableSelections", (args, gs, ts) -> {
			final boolean enabled = bool(args, 0);
			final boolean circle = bool(args, 1);
			this.selectionEnabled = enabled;
			this.selectionCircleEnabled = circle;
			this.commands.send(() -> this.setSelectionState(enabled, circle));
			return null;
		});
		this.add("BlzIsSelectionCircleEnabled",
				(args, gs, ts) -> BooleanJassValue.of(this.selectionCircleEnabled));
		this.add("BlzEnableTargetIndicator", (args, gs, ts) -> {
			final boolean enabled = bool(args, 0);
			this.targetIndicatorEnabled = enabled;
			this.commands.send(() -> this.viewer.scriptUiState.setTargetIndicatorEnabled(enabled));
			return null;
		});
		this.add("BlzIsTargetIndicatorEnabled",
				(args, gs, ts) -> BooleanJassValue.of(this.targetIndicatorEnabled));
		// Sends the message through the player command host.
		this.add("BlzDisplayChatMessage", (args, gs, ts) -> {
			// Nothing is sent when the player argument is null or the message is null. Argument 1
			// is passed on unchanged as the second chatMessage argument, and -1 is a fixed third
			// argument.
			final CBasePlayer player = (CPlayer) object(args, 0);
			final String message = string(args, 2);
			if ((player != null) && (message != null)) {
				this.simulation.getPlayerCommandHost().chatMessage(player.getId(), integer(args, 1), -1, message);
			}
			return null;
		});
	}

	/**
	 * Registers only the client size natives, read straight from the Gdx
	 * graphics.
	 */
	public static void registerClientSize(final JassProgram program) {
		program.getJassNativeManager().createNative("BlzGetLocalClientWidth",
				ReforgedInputNatives::getLocalClientWidth);
		program.getJassNativeManager().createNative("BlzGetLocalClientHeight",
				ReforgedInputNatives::getLocalClientHeight);
	}

	private void registerKeys() {
		this.add("BlzTriggerRegisterPlayerKeyEvent", ReforgedInputNatives::triggerRegisterPlayerKeyEvent);
		this.add("BlzGetTriggerPlayerKey", (args, scope, ts) -> {
			final CommonTriggerExecutionScope triggerScope = asCommonScope(ts);
			// Outside a common scope, or when the scope has no event id, the result is the
			// oskeytype null value, not a converted 0.
			if ((triggerScope == null) || (triggerScope.getTriggerEventId() == null)) {
				return scope.getHandleType("oskeytype").getNullValue();
			}
			return this.converted(scope, "oskeytype", triggerScope.getKeyCode());
		});
		this.add("BlzGetTriggerPlayerMetaKey", ReforgedInputNatives::getTriggerPlayerMetaKey);
		this.add("BlzGetTriggerPlayerIsKeyDown", ReforgedInputNatives::getTriggerPlayerIsKeyDown);
		// Live polling reads the local input snapshot.
		this.add("BlzIsKeyPressed", (args, scope, ts) -> {
			// OsKeys.toGdx returns a negative value for a constant it cannot map, and such a key
			// is reported as not pressed without reading the snapshot.
			final int key = OsKeys.toGdx(constant(args, 0));
			return BooleanJassValue.of((key >= 0) && this.link.input().key(key));
		});
		this.add("BlzIsMetaKeyPressed", (args, scope, ts) -> {
			final int kmMask = integer(args, 0);
			// Every bit of the mask must be held, and a mask of 0 is always false. With mask 3 and
			// metaKeys 1, 1 & 3 = 1 ≠ 3 gives false; with metaKeys 7, 7 & 3 = 3 gives true.
			return BooleanJassValue.of((kmMask != 0) && ((this.link.input().metaKeys() & kmMask) == kmMask));
		});
	}

	private void registerMouse() {
		this.add("BlzIsMouseButtonPressed", (args, scope, ts) -> {
			// Maps the mouse button constant to the Gdx button index.
			final int button = constant(args, 0);
			// Constant 1 reads Gdx index 0 (LEFT), 2 reads index 2 (MIDDLE) and 3 reads index 1
			// (RIGHT), so the last two are swapped between the two numberings.
			switch (button) {
			case 1:
				return BooleanJassValue.of(this.link.input().mouseButton(0));
			case 2:
				return BooleanJassValue.of(this.link.input().mouseButton(2));
			case 3:
				return BooleanJassValue.of(this.link.input().mouseButton(1));
			default:
				return BooleanJassValue.FALSE;
			}
		});
		this.add("BlzGetMouseScreenPosX", (args, scope, ts) -> IntegerJassValue.of(this.link.input().mouseX()));
		this.add("BlzGetMouseScreenPosY", (args, scope, ts) -> IntegerJassValue.of(this.link.input().mouseY()));
		// Moving the cursor is sent as a render command.
		this.add("BlzSetMousePos", (args, scope, ts) -> {
			final int x = integer(args, 0);
			final int y = integer(args, 1);
			// The cursor moves only when the command runs, using the captured x and y, and the
			// move is skipped if Gdx.input is not set at that time.
			this.commands.send(() -> {
				if (Gdx.input != null) {
					Gdx.input.setCursorPosition(x, y);
				}
			});
			return null;
		});
		// The unit under the cursor: from the hovered handle of the input
		// snapshot when commands are queued, otherwise from the UI's own pick.
		this.add("BlzGetMouseFocusUnit", (args, scope, ts) -> {
			CUnit unit = null;
			// A hovered handle of 0 means no unit is under the cursor, so no lookup is made.
			// Without a UI and without a command queue the unit stays null.
			if (this.commands.isQueued()) {
				final int handle = this.link.input().hoveredUnitHandle();
				if (handle != 0) {
					unit = this.simulation.getUnit(handle);
				}
			}
			else if (this.ui != null) {
				unit = this.ui.getMouseFocusUnit();
			}
			// A unit that has been removed from the game is reported as a null unit handle.
			return new HandleJassValue(scope.getHandleType("unit"),
					((unit != null) && !unit.isRemovedFromGame()) ? unit : null);
		});
		this.add("BlzEnableCursor", (args, scope, ts) -> {
			final boolean enabled = bool(args, 0);
			// The cursor state has no mirror field, unlike the selection and target indicator
			// states.
			this.commands.send(() -> this.viewer.scriptUiState.setCursorEnabled(enabled));
			return null;
		});
	}

	private void registerSync() {
		this.add("BlzTriggerRegisterPlayerSyncEvent", ReforgedInputNatives::triggerRegisterPlayerSyncEvent);
		this.add("BlzSendSyncData", (args, scope, ts) -> {
			final String prefix = string(args, 0);
			final String data = string(args, 1);
			final CPlayerUnitOrderListener commandSink = this.commandSink();
			// Any of these cases returns false and sends nothing: no UI sink, a null or empty
			// prefix, a null data string, a prefix that CGameCacheSync.isCacheSync accepts, or
			// either string longer than MAX_SYNC_BYTES in UTF-8.
			if ((commandSink == null) || (prefix == null) || (data == null) || prefix.isEmpty()
					|| CGameCacheSync.isCacheSync(prefix)
					|| (prefix.getBytes(StandardCharsets.UTF_8).length > MAX_SYNC_BYTES)
					|| (data.getBytes(StandardCharsets.UTF_8).length > MAX_SYNC_BYTES)) {
				return BooleanJassValue.FALSE;
			}
			// The data is handed to the UI's unit order listener, and true only means the call
			// passed the checks above.
			commandSink.syncData(prefix, data);
			return BooleanJassValue.TRUE;
		});
		this.add("BlzGetTriggerSyncPrefix", ReforgedInputNatives::getTriggerSyncPrefix);
		this.add("BlzGetTriggerSyncData", ReforgedInputNatives::getTriggerSyncData);
	}

	private static CommonTriggerExecutionScope asCommonScope(final TriggerExecutionScope triggerScope) {
		// A null or different scope type gives null, and each caller then picks its own default.
		return triggerScope instanceof CommonTriggerExecutionScope ? (CommonTriggerExecutionScope) triggerScope
				: null;
	}

	private static String string(final List<JassValue> args, final int index) {
		final JassValue value = args.get(index);
		// A null argument stays null, which the callers check for before using the string.
		return value == null ? null : value.visit(StringJassValueVisitor.getInstance());
	}
}
