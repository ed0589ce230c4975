/*
 * Registers JASS natives that read and change doodads in the map viewer. register builds one
 * instance bound to the program, the viewer and the command lane from LocalUiLink, then adds the
 * readers and then the setters. Readers take an integer index as their first argument, look it up
 * in viewer.doodadTable and answer 0 or 0.0 when the table gives no entry. Setters are wrapped by
 * callOrQueue, which runs them at once unless the lane reports it is queued, in which case it
 * sends a closure over a copy of the arguments. BlzSetSingleDoodadColor and
 * BlzSetSingleDoodadAnimation find their target in the viewer.doodads list instead of the table.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDoodad;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.RenderCommands;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDoodadTable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerColor;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

import java.util.ArrayList;
import java.util.List;

/**
 * Doodad natives. Readers answer from the doodad table; setters run directly
 * or, when the command lane is queued, are sent through it.
 */
final class ReforgedDoodadNatives {

	/**
	 * Every native is registered with this program's native manager.
	 */
	private final JassProgram program;
	private final War3MapViewer viewer;
	/**
	 * Fetched once at construction; callOrQueue asks it on every setter call whether it is queued.
	 */
	private final RenderCommands commands;

	private ReforgedDoodadNatives(final JassProgram program, final War3MapViewer viewer, final ZalsalixUI ui) {
		this.program = program;
		this.viewer = viewer;
		this.commands = LocalUiLink.of(viewer, ui).commands();
	}

	private void add(final String name, final JassFunction function) {
		program.getJassNativeManager().createNative(name, function);
	}

	/**
	 * The registered native always returns null, whether the setter ran at once or was only
	 * queued.
	 */
	private void addCommand(final String name, final JassFunction function) {
		add(name, (args, globalScope, triggerScope) -> callOrQueue(function, args, globalScope, triggerScope));
	}

	/**
	 * Adapts a float reader into a native that returns a real. For example, BlzGetDoodadX with
	 * index 3 returns entry 3's x, or 0.0 if the table has no entry 3.
	 */
	private void addReal(final String name, final RealReader reader) {
		add(name, (args, globalScope, triggerScope) -> readRealDoodad(reader, args, globalScope, triggerScope));
	}

	/**
	 * Unlike string and object, this does not check for a null argument before visiting it.
	 */
	private static boolean bool(final List<JassValue> args, final int i) {
		return args.get(i).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
	}

	/** The doodad at the index in the first argument, or null when out of range. */
	private RenderDoodad doodad(final List<JassValue> args) {
		// The handle is used as a plain list index. With 10 doodads, handles 0 to 9 resolve, while
		// -1 or 10 give null, and the setter then does nothing.
		final int handle = integer(args, 0);
		final List<RenderDoodad> doodads = viewer.doodads;
		return handle >= 0 && handle < doodads.size() ? doodads.get(handle) : null;
	}

	private static int integer(final List<JassValue> args, final int i) {
		return args.get(i).visit(IntegerJassValueVisitor.getInstance()).intValue();
	}

	/**
	 * Runs a queued command with its captured arguments.
	 */
	private static void invokeFunction(final JassFunction function, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		// Runs when the lane drains the sent command, and its return value is discarded.
		function.call(args, globalScope, triggerScope);
	}

	private JassValue callOrQueue(final JassFunction function, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		// When nothing is queued, the setter runs on the caller's thread before the native
		// returns.
		if (!commands.isQueued()) {
			function.call(args, globalScope, triggerScope);
			return null;
		}
		// Copies the list itself but not the values in it, so later changes to the caller's list
		// do not affect the queued call.
		final List<JassValue> captured = new ArrayList<>(args);
		// Both scopes are captured as they are and are used when the command finally runs.
		commands.send(() -> invokeFunction(function, captured, globalScope, triggerScope));
		return null;
	}

	private JassValue readRealDoodad(final RealReader reader, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		// The first argument is the table index, and a null entry yields 0.0 rather than calling
		// the reader.
		final CDoodadTable.Entry entry = viewer.doodadTable.get(integer(args, 0));
		return RealJassValue.of(entry == null ? 0.0 : reader.read(entry));
	}

	private static float getDoodadYaw(final CDoodadTable.Entry entry) {
		return entry.yaw;
	}

	private static float getDoodadPitch(final CDoodadTable.Entry entry) {
		return entry.pitch;
	}

	private static float getDoodadRoll(final CDoodadTable.Entry entry) {
		return entry.roll;
	}

	private JassValue getDoodadVariation(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CDoodadTable.Entry entry = viewer.doodadTable.get(integer(args, 0));
		// Returns 0 when the table has no entry at the index.
		return IntegerJassValue.of(entry != null ? entry.variation : 0);
	}

	private JassValue getDoodadId(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CDoodadTable.Entry entry = viewer.doodadTable.get(integer(args, 0));
		// Returns the raw integer value of the entry's type id, or 0 when the entry is missing.
		return IntegerJassValue.of(entry != null ? entry.typeId.getValue() : 0);
	}

	private static JassValue isUsingModelAxes(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// Always answers false, whatever the arguments.
		return BooleanJassValue.of(false);
	}

	private JassValue getDoodadCount(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// Counts the table entries, which is the same table the readers index into.
		return IntegerJassValue.of(viewer.doodadTable.size());
	}

	private static float getDoodadX(final CDoodadTable.Entry entry) {
		return entry.x;
	}

	private static float getDoodadY(final CDoodadTable.Entry entry) {
		return entry.y;
	}

	private static float getDoodadZ(final CDoodadTable.Entry entry) {
		return entry.z;
	}

	private static float getDoodadScaleX(final CDoodadTable.Entry entry) {
		return entry.scaleX;
	}

	private static float getDoodadScaleY(final CDoodadTable.Entry entry) {
		return entry.scaleY;
	}

	private static float getDoodadScaleZ(final CDoodadTable.Entry entry) {
		return entry.scaleZ;
	}

	/** BlzSetSingleDoodadColor: doodad index plus player color. */
	private JassValue setDoodadPlayerColor(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final RenderDoodad doodad = doodad(args);
		// Only a CPlayerColor is acted on, and its ordinal is passed as the color index; any other
		// object is silently ignored.
		final Object color = object(args, 1);
		if ((doodad != null) && (color instanceof CPlayerColor)) {
			doodad.setPlayerColor(((CPlayerColor) color).ordinal());
		}
		return null;
	}

	/** BlzSetSingleDoodadAnimation: doodad index, animation name and a flag. */
	private JassValue playDoodadAnimation(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final RenderDoodad doodad = doodad(args);
		final String anim = string(args, 1);
		// The flag at argument 2 is read only when both the doodad and the animation name are
		// present.
		if ((doodad != null) && (anim != null)) {
			doodad.playAnimation(anim, bool(args, 2));
		}
		return null;
	}

	/** SetDoodadColor: three reals, doodad type id, a flag and player color. */
	private JassValue setDoodadColor(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// Argument layout: reals at 0 to 2, type id at 3, flag at 4, color at 5. A call whose
		// color is not a CPlayerColor changes nothing.
		final Object color = object(args, 5);
		if (color instanceof CPlayerColor) {
			// The integer type id goes through War3ID to its string form, and the area is passed
			// as null, where SetDoodadColorRect passes its rectangle.
			viewer.setDoodadColor(new War3ID(integer(args, 3)).toString(), null, real(args, 0), real(args, 1),
					real(args, 2), bool(args, 4), ((CPlayerColor) color).ordinal());
		}
		return null;
	}

	/** SetDoodadColorRect: area rectangle, doodad type id and player color. */
	private JassValue setDoodadColorRect(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// The unchecked cast to Rectangle takes effect at this assignment.
		final Rectangle area = object(args, 0);
		final Object color = object(args, 2);
		if ((area != null) && (color instanceof CPlayerColor)) {
			// Zero reals and a false flag fill the slots that SetDoodadColor takes from its
			// arguments.
			viewer.setDoodadColor(new War3ID(integer(args, 1)).toString(), area, 0, 0, 0, false,
					((CPlayerColor) color).ordinal());
		}
		return null;
	}

	@SuppressWarnings("unchecked") // callers pick the expected type
	private static <T> T object(final List<JassValue> args, final int i) {
		final JassValue value = args.get(i);
		// A null argument gives null without visiting.
		return value == null ? null : (T) value.visit(ObjectJassValueVisitor.getInstance());
	}

	private static float real(final List<JassValue> args, final int i) {
		return args.get(i).visit(RealJassValueVisitor.getInstance()).floatValue();
	}

	/**
	 * Entry point: builds the instance, then registers all readers followed by all setters on the
	 * given program.
	 */
	public static void register(final JassProgram program, final War3MapViewer viewer, final ZalsalixUI ui) {
		final ReforgedDoodadNatives natives = new ReforgedDoodadNatives(program, viewer, ui);

		natives.registerReaders();

		natives.registerSetters();
	}

	private void registerReaders() {
		// Answers the size of the doodad table, so valid indices run from 0 to that count minus
		// one.
		add("BlzGetNumDoodads", this::getDoodadCount);
		addReal("BlzGetDoodadX", ReforgedDoodadNatives::getDoodadX);
		addReal("BlzGetDoodadY", ReforgedDoodadNatives::getDoodadY);
		addReal("BlzGetDoodadZ", ReforgedDoodadNatives::getDoodadZ);
		addReal("BlzGetDoodadScaleX", ReforgedDoodadNatives::getDoodadScaleX);
		addReal("BlzGetDoodadScaleY", ReforgedDoodadNatives::getDoodadScaleY);
		addReal("BlzGetDoodadScaleZ", ReforgedDoodadNatives::getDoodadScaleZ);
		addReal("BlzGetDoodadYaw", ReforgedDoodadNatives::getDoodadYaw);
		addReal("BlzGetDoodadPitch", ReforgedDoodadNatives::getDoodadPitch);
		addReal("BlzGetDoodadRoll", ReforgedDoodadNatives::getDoodadRoll);
		add("BlzGetDoodadVariation", this::getDoodadVariation);
		add("BlzGetDoodadId", this::getDoodadId);
		// Reports false for every index.
		add("BlzGetDoodadIsUsingModelAxes", ReforgedDoodadNatives::isUsingModelAxes);
	}

	/**
	 * Picks one float field from a table entry, and addReal turns it into a real-returning native.
	 */
	interface RealReader {
		float read(CDoodadTable.Entry entry);
	}

	private void registerSetters() {
		// Every setter goes through addCommand, so each one is subject to the queued check.
		addCommand("BlzSetSingleDoodadColor", this::setDoodadPlayerColor);
		addCommand("BlzSetSingleDoodadAnimation", this::playDoodadAnimation);
		addCommand("SetDoodadColor", this::setDoodadColor);
		addCommand("SetDoodadColorRect", this::setDoodadColorRect);
	}

	private static String string(final List<JassValue> args, final int i) {
		final JassValue value = args.get(i);
		// A null argument gives a null string, which playDoodadAnimation treats as nothing to
		// play.
		return value == null ? null : value.visit(StringJassValueVisitor.getInstance());
	}
}
