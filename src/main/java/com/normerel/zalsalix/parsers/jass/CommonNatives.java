/*
 * Shared base for the groups of Jass natives that register themselves through register(), holding
 * the interpreter's global scope and, when built from a CommonEnvironment, the simulation, viewer
 * and UI objects the natives act on. Static helpers turn interpreter values into Java ints,
 * floats, booleans, strings and enum handles. Instance helpers wrap simulation objects in handle
 * values, assigning handle ids from either a private allocator or the simulation's allocator. The
 * helpers also answer fog and visibility questions, and they route render natives through a
 * LocalUiLink. scriptWait suspends the running Jass thread on a one-shot simulation timer.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.interpreter.ast.debug.JassException;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent;
import com.normerel.interpreter.ast.util.CAllocatedHandle;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.JassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.jass.triggers.TriggerEventHandle;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.HandleIdAllocator;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CFogModifierJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerSleepAction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightning;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

abstract class CommonNatives {
	final Jass2.CommonEnvironment environment;
	final JassProgram jassProgramVisitor;
	final GlobalScope globals;
	final DataSource dataSource;
	final Viewport uiViewport;
	final Scene uiScene;
	final War3MapViewer war3MapViewer;
	/**
	 * Non-null only with the second constructor; newHandle and release check it first and
	 * otherwise fall back to the simulation's allocator.
	 */
	private final HandleIdAllocator ownHandleIds;
	final ZalsalixUI meleeUI;
	final String[] originalFiles;
	final CSimulation simulation;
	final GameUI gameUI;
	final Rectangle tempRect;
	final LocalUiLink link;

	/**
	 * Steps added on top of the rounded wait length in scriptWait.
	 */
	static final int SCRIPT_WAIT_LATENCY_STEPS = 3;
	/**
	 * Minimum number of game steps a script wait lasts.
	 */
	static final int SCRIPT_WAIT_MIN_STEPS = 4;
	/**
	 * Concurrent key set, so reportMissingDestructorOnce can be called from several threads and
	 * still warns at most once per message.
	 */
	static final Set<String> REPORTED_MISSING_DESTRUCTORS = ConcurrentHashMap.newKeySet();

	/**
	 * Copies every dependency out of the environment; handle ids then come from the simulation's
	 * allocator because ownHandleIds is null.
	 */
	public CommonNatives(final Jass2.CommonEnvironment environment) {
		this.ownHandleIds = null;
		this.environment = environment;
		this.jassProgramVisitor = environment.jassProgramVisitor;
		this.globals = this.jassProgramVisitor.getGlobalScope();
		this.dataSource = environment.dataSource;
		this.uiViewport = environment.uiViewport;
		this.uiScene = environment.uiScene;
		this.war3MapViewer = environment.war3MapViewer;
		this.meleeUI = environment.meleeUI;
		this.originalFiles = environment.originalFiles;
		this.simulation = environment.simulation;
		this.gameUI = environment.gameUI;
		this.tempRect = environment.tempRect;
		this.link = LocalUiLink.of(this.war3MapViewer, this.meleeUI);
	}

	/**
	 * Standalone mode: only the program, its global scope and a private id allocator are set.
	 * Methods that read simulation, such as fogState, newLightning or newFogModifier, need the
	 * first constructor.
	 */
	public CommonNatives(final JassProgram jassProgram, final HandleIdAllocator ownHandleIds) {
		this.ownHandleIds = ownHandleIds;
		this.environment = null;
		this.jassProgramVisitor = jassProgram;
		this.globals = this.jassProgramVisitor.getGlobalScope();
		this.dataSource = null;
		this.uiViewport = null;
		this.uiScene = null;
		this.war3MapViewer = null;
		this.meleeUI = null;
		this.originalFiles = null;
		this.simulation = null;
		this.gameUI = null;
		this.tempRect = null;
		this.link = LocalUiLink.direct(null);
	}

	public abstract void register();

	/**
	 * Scans the enum's constants by exact, case-sensitive name. A null name or no match yields the
	 * type's null value, not an exception.
	 */
	public static <E extends Enum<E>> HandleJassValue enumByName(final HandleJassType handleJassType,
			final Class<E> enumClass, final String name) {
		if (name != null) {
			for (final E e : enumClass.getEnumConstants()) {
				if (e.name().equals(name)) {
					return new HandleJassValue(handleJassType, e);
				}
			}
		}

		return handleJassType.getNullValue();
	}

	/**
	 * Treats the int as an index into the array. For example, with 4 values, ids 0 to 3 map to
	 * elements and -1 or 4 go to getUnknownEnumValue with that id.
	 */
	public static HandleJassValue enumValue(final HandleJassType handleJassType, final Object[] enumValues,
			final int playerId) {
		if ((playerId >= 0) && (playerId < enumValues.length)) {
			return new HandleJassValue(handleJassType, enumValues[playerId]);
		}
		else {
			return handleJassType.getUnknownEnumValue(playerId);
		}
	}

	/**
	 * The int is used only to build the unknown value when the enum object is null.
	 */
	public static HandleJassValue enumValue(final HandleJassType handleJassType, final Object enumValue,
			final int n) {
		if (enumValue == null) {
			return handleJassType.getUnknownEnumValue(n);
		}
		return new HandleJassValue(handleJassType, enumValue);
	}

	/**
	 * Returns the unit if it is still in the game, or the destructable if it
	 * hasn't been removed, or null if the widget is a unit or destructable and they
	 * are removed. Returns the parameter if it is not a unit or destructable.
	 */
	public static <T extends CWidget> T inGame(final T widget) {
		if (widget instanceof CUnit) {
			if (((CUnit) widget).isRemovedFromGame()) {
				return null;
			}
		}
		else if (widget instanceof CDestructable) {
			if (((CDestructable) widget).isRemovedFromGame()) {
				return null;
			}
		}
		return widget;
	}

	/**
	 * Each typed helper visits the argument with a shared visitor instance; a null list entry is
	 * not handled here, unlike in nullable.
	 */
	public static float realArg(final List<JassValue> arguments, final int n) {
		return arguments.get(n).visit(RealJassValueVisitor.getInstance()).floatValue();
	}

	public static int intArg(final List<JassValue> arguments, final int n) {
		return arguments.get(n).visit(IntegerJassValueVisitor.getInstance()).intValue();
	}

	public static boolean booleanArg(final List<JassValue> arguments, final int n) {
		return arguments.get(n).visit(BooleanJassValueVisitor.getInstance());
	}

	/** The string argument; null for a null string. */
	public static String stringArg(final List<JassValue> arguments, final int n) {
		return arguments.get(n).visit(StringJassValueVisitor.getInstance());
	}

	/**
	 * Returns null for a null entry without visiting it, so natives can accept an absent argument.
	 */
	public static <T> T nullable(final List<JassValue> arguments, final int n, final JassValueVisitor<T> jassValueVisitor) {
		final JassValue jassValue = arguments.get(n);
		if (jassValue == null) {
			return null;
		}
		return jassValue.visit(jassValueVisitor);
	}

	/**
	 * Works on 32-unit cells and excludes the rectangle's edge cells. For x=0, width=128, the
	 * cells are 0 to 4 and only cells 1 to 3 pass: x=32 is inside, x=0 and x=128 are not. Floor
	 * keeps negative coordinates in the right cell (-1 gives cell -1, not 0).
	 */
	public static boolean rectCellsContain(final Rectangle rectangle, final float x, final float y) {
		final int cellX = (int) StrictMath.floor(x / 32.0f);
		final int cellY = (int) StrictMath.floor(y / 32.0f);
		return cellX > (int) StrictMath.floor(rectangle.x / 32.0f)
				&& cellX < (int) StrictMath.floor((rectangle.x + rectangle.width) / 32.0f)
				&& cellY > (int) StrictMath.floor(rectangle.y / 32.0f)
				&& cellY < (int) StrictMath.floor((rectangle.y + rectangle.height) / 32.0f);
	}

	/**
	 * Calls the function directly with no link involved, unlike natives registered through
	 * createRenderNative.
	 */
	public static JassValue callNativeFunction(final JassFunction jassFunction,
			final List<JassValue> list, final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		return createRenderNativeBody0(jassFunction, list, globalScope, triggerExecutionScope);
	}

	private static JassValue createRenderNativeBody0(final JassFunction jassFunction, final List<JassValue> list,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		return jassFunction.call(list, globalScope, triggerExecutionScope);
	}

	/**
	 * Registers a wrapper under the name rather than the function itself, so each call goes
	 * through callRenderNative and the instance's link.
	 */
	public void createRenderNative(final String name, final JassFunction function) {
		this.jassProgramVisitor.getJassNativeManager().createNative(name,
			(args, global, trigger) -> callRenderNative(this, name, function, args, global, trigger));
	}

	public static JassValue callRenderNative(final CommonNatives commonNatives, final String name,
			final JassFunction function, final List<JassValue> list, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		return commonNatives.createRenderNativeBody1(name, function, list, globalScope, triggerExecutionScope);
	}

	private JassValue createRenderNativeBody1(final String name, final JassFunction jassFunction, final List<JassValue> list,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		// Runs the native through the link under its name.
		return this.link.onRender(name,
				() -> createRenderNativeBody0(jassFunction, list, globalScope, triggerExecutionScope));
	}

	/**
	 * Set.add returns false for a string already present, so repeated calls with the same text log
	 * nothing.
	 */
	public static void reportMissingDestructorOnce(final String s) {
		if (CommonNatives.REPORTED_MISSING_DESTRUCTORS.add(s)) {
			Log.warn(s
					+ " called but in Java we don't have a destructor, so we need to unregister later when that is implemented (reported once)");
		}
	}

	/**
	 * A neutral player always gets MASKED whatever the position; other players ask their own
	 * fog-of-war grid.
	 */
	public CFogState fogState(final CPlayer cPlayer, final float x, final float y) {
		if (this.simulation.isNeutralPlayer(cPlayer.getId())) {
			return CFogState.MASKED;
		}
		return cPlayer.getFogOfWar().getFogState(this.simulation, this.simulation.getPathingGrid(), x, y);
	}

	/**
	 * Checks run in order and the first matching branch decides. Shared vision makes the unit
	 * visible outright. A neutral player relies only on the unit's own visibility test. Any other
	 * player needs the unit's spot to be VISIBLE in fog. Even then, an invisible unit of another
	 * owner without shared vision must also pass the visibility test. Fogged or masked spots give
	 * false.
	 */
	public boolean isUnitVisibleToPlayer(final CUnit cUnit, final CPlayer cPlayer) {
		boolean visible = false;
		if (this.simulation.isUnitVisionShared(cUnit, cPlayer)) {
			visible = true;
		}
		else if (this.simulation.isNeutralPlayer(cPlayer.getId())) {
			if (cUnit.isVisible(this.simulation, cPlayer.getId())) {
				visible = true;
			}
		}
		else if (this.fogState(cPlayer, cUnit.getX(), cUnit.getY()) == CFogState.VISIBLE) {
			if ((cUnit.getInvisLevels() > 0) && (cUnit.getPlayerIndex() != cPlayer.getId())
					&& !this.simulation.getPlayer(cUnit.getPlayerIndex())
							.hasAlliance(cPlayer.getId(), CAllianceType.SHARED_VISION)) {
				if (cUnit.isVisible(this.simulation, cPlayer.getId())) {
					visible = true;
				}
			}
			else {
				visible = true;
			}
		}
		return visible;
	}

	/**
	 * Lowers MASKED to FOGGED once the player has seen the unit, except for neutral players, whose
	 * state stays MASKED from fogState.
	 */
	public CFogState unitFogState(final CUnit cUnit, final CPlayer cPlayer) {
		final CFogState fogState = this.fogState(cPlayer, cUnit.getX(), cUnit.getY());
		if ((fogState == CFogState.MASKED) && cUnit.isSeenBy(cPlayer.getId())
				&& !this.simulation.isNeutralPlayer(cPlayer.getId())) {
			return CFogState.FOGGED;
		}
		return fogState;
	}

	/**
	 * Looks the handle type up by its Jass type name in the global scope.
	 */
	public HandleJassType type(final String s) {
		return this.globals.getHandleType(s);
	}

	/**
	 * A null handle still yields a handle value of the given type, holding null and using up no
	 * id.
	 */
	public HandleJassValue newHandle(final HandleJassType handleJassType, final CAllocatedHandle cAllocatedHandle) {
		if (this.ownHandleIds != null) {
			return new HandleJassValue(handleJassType,
					(cAllocatedHandle == null) ? null : this.ownHandleIds.assign(cAllocatedHandle));
		}
		return new HandleJassValue(handleJassType,
				(cAllocatedHandle == null) ? null : this.simulation.getHandleIdAllocator().assign(cAllocatedHandle));
	}

	/**
	 * Sets a lightning id only when the object's id is still 0, so wrapping the same object twice
	 * keeps its first id. This path never uses ownHandleIds.
	 */
	public HandleJassValue newLightning(final HandleJassType handleJassType,
			final SimulationRenderComponentLightning simulationRenderComponentLightning) {
		if ((simulationRenderComponentLightning instanceof CAllocatedHandle)
				&& (((CAllocatedHandle) simulationRenderComponentLightning).getHandleId() == 0)) {
			((CAllocatedHandle) simulationRenderComponentLightning)
					.setHandleId(this.simulation.getHandleIdAllocator().createLightningId());
		}
		return new HandleJassValue(handleJassType, simulationRenderComponentLightning);
	}

	/**
	 * The modifier is applied to the simulation before it gets a handle id.
	 */
	public HandleJassValue newFogModifier(final HandleJassType handleJassType, final CFogModifierJass cFogModifierJass) {
		cFogModifierJass.applyNow(this.simulation);
		return this.newHandle(handleJassType, cFogModifierJass);
	}

	/**
	 * Wraps the event in a TriggerEventHandle so it can receive a handle id; a null event gives a
	 * null-holding handle.
	 */
	public HandleJassValue newEvent(final HandleJassType handleJassType,
			final RemovableTriggerEvent removableTriggerEvent) {
		return this.newHandle(handleJassType, (removableTriggerEvent == null) ? null
				: new TriggerEventHandle(removableTriggerEvent));
	}

	/**
	 * Objects that are not CAllocatedHandle are ignored. The id goes back to the same allocator
	 * that newHandle would have used.
	 */
	public void release(final Object o) {
		if (o instanceof CAllocatedHandle) {
			if (this.ownHandleIds != null) {
				this.ownHandleIds.release((CAllocatedHandle) o);
			}
			else {
				this.simulation.getHandleIdAllocator().release((CAllocatedHandle) o);
			}
		}
	}

	/**
	 * Needs a current Jass thread, or throws a JassException naming the requested time.
	 */
	public static void scriptWait(final CSimulation simulation, final GlobalScope globalScope, final float n) {
		final JassThread currentThread = globalScope.getCurrentThread();
		if (currentThread == null) {
			throw new JassException(globalScope, "Needs to sleep " + n + " but no thread was found", null);
		}
		// A thread flagged to end on sleep is halted at once and no timer is started.
		if (currentThread.isSleepEndsThread()) {
			currentThread.halt();
		}
		else {
			// Marks the thread as sleeping before the one-shot timer that holds it is started on
			// the simulation.
			currentThread.setSleeping(true);
			final CTimerSleepAction cTimerSleepAction = new CTimerSleepAction(currentThread);
			cTimerSleepAction.setRepeats(false);
			// Sleeps in whole 0.05 s steps, rounded from n and padded by 3, with a floor of 4
			// steps. Negative n counts as 0. For example, n=1 gives max(4, 20+3) = 23 steps (1.15
			// s), and n=0 gives 4 steps (0.2 s).
			cTimerSleepAction.setTimeoutTime(Math.max(SCRIPT_WAIT_MIN_STEPS,
					Math.round(Math.max(0.0f, n) / CTimer.STEP_TIME) + SCRIPT_WAIT_LATENCY_STEPS) * CTimer.STEP_TIME);
			cTimerSleepAction.start(simulation);
		}
	}
}
