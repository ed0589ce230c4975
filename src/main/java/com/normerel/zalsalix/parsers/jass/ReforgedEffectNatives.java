/*
 * Registers script natives that let a JASS program control a special effect's scripted animation,
 * sub-animation tags, blend time, speed and matrix scale, plus queries for animation names and
 * unit animation durations. register builds one instance, whose commands object comes from
 * LocalUiLink for the given viewer and UI, then installs each native into the program's native
 * manager through add, addCall or addCommand. Command natives run at once or, while commands are
 * queued, are sent with a copy of their arguments. Value natives run at once or go through
 * commands.call under the native's name. Each effect body resolves arg 0 to a live
 * RenderSpellEffect and does nothing, or returns 0, when there is none.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.ConvertedConstant;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.Sequence;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens;
import com.normerel.zalsalix.viewer5.handlers.w3x.IndexedSequence;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ScriptEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.RenderCommands;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Reforged special-effect script-animation natives, acting on the
 * {@link RenderSpellEffect} behind an effect handle.
 *
 * <p>Every {@code BlzSpecialEffect*} native is GUARDED: it acts only when the
 * handle's {@code RenderSpellEffect} is live. An expired / never-created effect
 * handle is a safe no-op.
 *
 * <p>When {@link RenderCommands} are queued, effect-mutating natives are sent as
 * commands, and value-returning natives go through
 * {@link RenderCommands#call}; otherwise both run directly.
 */
final class ReforgedEffectNatives {
	/**
	 * Program whose native manager receives every registration made by add.
	 */
	private final JassProgram program;
	/**
	 * Used only by the duration natives, to map a simulation CUnit to its RenderUnit peer and that
	 * peer's model.
	 */
	private final War3MapViewer viewer;
	/**
	 * Fixed at construction; each native invocation asks it whether commands are queued, so the
	 * direct or deferred path is chosen per call, not at registration time.
	 */
	private final RenderCommands commands;

	/**
	 * Private: register is the only way to create an instance, so every native registered here
	 * shares one program, viewer and commands object.
	 */
	private ReforgedEffectNatives(final JassProgram program, final War3MapViewer viewer, final ZalsalixUI ui) {
		this.program = program;
		this.viewer = viewer;
		this.commands = LocalUiLink.of(viewer, ui).commands();
	}

	/**
	 * Plain registration with no queue handling; BlzGetAnimName is the only native installed this
	 * way, so it always runs at once.
	 */
	private void add(final String name, final JassFunction fn) {
		this.program.getJassNativeManager().createNative(name, fn);
	}

	/**
	 * A value-returning native — run directly, or through {@link RenderCommands#call}
	 * under the builtin's name when commands are queued.
	 */
	private void addCall(final String name, final JassFunction fn) {
		// The wrapper is what gets registered; the queue check happens inside it each time the
		// script calls the native.
		add(name, (args, globals, ctx) -> runFunctionOrQueue(fn, name, args, globals, ctx));
	}

	/** A COMMAND native — void on the script side, run directly or sent as a command. */
	private void addCommand(final String name, final JassFunction body) {
		// The wrapper returns whatever runFunctionOrSend returns, which is null on both paths, so
		// the script never sees the body's result.
		add(name, (args, globals, ctx) -> runFunctionOrSend(body, args, globals, ctx));
	}

	/** Int constant of arg {@code index}, or {@code -1} for a non-ConvertedConstant. */
	private static int constant(final List<JassValue> args, final int index) {
		// Example: a ConvertedConstant holding 3 gives 3, while any other object, including a null
		// argument, gives -1. Here object's type parameter infers as Object, so no cast is made
		// before the instanceof test.
		final Object arg = object(args, index);
		return arg instanceof ConvertedConstant ? ((ConvertedConstant) arg).getValue() : -1;
	}

	/** Duration, in seconds, of the sequence at {@code index}; 0 when out of range. */
	private static float duration(final MdxComplexInstance instance, final int index) {
		final List<Sequence> sequences = instance.model.getSequences();
		// Negative indexes and indexes past the last sequence both yield 0 instead of throwing.
		if ((index < 0) || (index >= sequences.size())) {
			return 0f;
		}
		final long[] interval = sequences.get(index).getInterval();
		// Example: an interval of {1000, 2667} gives 1667 / 1000f = 1.667 seconds; dividing by a
		// float keeps the fraction that long division would drop.
		return (interval[1] - interval[0]) / 1000f; // interval is in ms
	}

	/** The live {@link RenderSpellEffect} behind arg 0, or null if the handle expired. */
	private static RenderSpellEffect effect(final List<JassValue> args) {
		final ScriptEffect handle = object(args, 0);
		// An absent handle and an expired effect both come back as null, which is the single
		// condition every effect body checks.
		return handle == null ? null : handle.getLiveEffect();
	}

	private static JassValue runFunction(final JassFunction function, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		return function.call(arguments, globalScope, triggerExecutionScope);
	}

	private JassValue runFunctionOrQueue(final JassFunction function, final String commandName,
			final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		if (!commands.isQueued()) {
			// Without queued commands the body's value is returned straight to the script.
			return runFunction(function, arguments, globalScope, triggerExecutionScope);
		}
		// While queued, commands.call is given the native's name and a supplier wrapping the body,
		// and its result is handed back to the script.
		return commands.call(commandName,
				() -> runFunction(function, arguments, globalScope, triggerExecutionScope));
	}

	private static void runFunctionVoid(final JassFunction function, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		// The body's return value is discarded; command natives are void to the script.
		function.call(arguments, globalScope, triggerExecutionScope);
	}

	private JassValue runFunctionOrSend(final JassFunction function, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		if (!commands.isQueued()) {
			runFunctionVoid(function, arguments, globalScope, triggerExecutionScope);
			return null;
		}
		// Snapshot the arguments: the caller's list may change before the command runs.
		final ArrayList<JassValue> arguments_copy = new ArrayList<>(arguments);
		// The effect lookup inside the body happens when the command runs, not when it is sent, so
		// the handle's liveness is judged at that later moment.
		commands.send(() -> runFunctionVoid(function, arguments_copy, globalScope, triggerExecutionScope));
		return null;
	}

	// ---- anim-name queries ----

	/**
	 * Translate a script constant to the anim name it selects, or "" when
	 * unknown.
	 */
	private static JassValue scriptAnimName(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		// The constant from arg 0 goes through constant, so a non-constant argument reaches
		// animName as -1; a null name becomes the empty string rather than a null value.
		final String name = ScriptAnimTypes.animName(constant(args, 0));
		return new StringJassValue(name == null ? "" : name);
	}

	/** {@code BlzGetUnitAnimationDuration(unit, name)} — duration of a named state. */
	private JassValue animationDurationBySequence(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final CUnit unit = object(args, 0);
		final RenderUnit rh = unit == null ? null : viewer.getRenderPeer(unit);
		final String name = string(args, 1);
		// A null unit, a unit with no render peer, or a null name all return 0 without touching
		// any model.
		if (rh == null || name == null) {
			return RealJassValue.ZERO;
		}
		final EnumSet<AnimationTokens.PrimaryTag> tokens = EnumSet.noneOf(AnimationTokens.PrimaryTag.class);
		final EnumSet<AnimationTokens.SecondaryTag> equipment = EnumSet.noneOf(AnimationTokens.SecondaryTag.class);
		// Parses the name into primary and secondary tag sets; the boolean result decides whether
		// name matching is tried below.
		final boolean tagsParsed = Sequence.populateTags(tokens, equipment, name);
		final List<Sequence> sequences = rh.instance.model.getSequences();
		// Match by name only when the name doesn't parse into tags, then fall back
		// to the tag selection.
		IndexedSequence seq = tagsParsed ? null
				: SequenceUtils.selectSequenceByName(name, sequences, false, () -> Math.random());
		if (seq == null) {
			// Reached both when tags parsed and when the name match found nothing; selection uses
			// any of the parsed primary tags plus the parsed secondary tags.
			seq = SequenceUtils.selectSequence(Sequence.any(tokens), equipment, sequences, false);
		}
		// No matching sequence yields 0; otherwise the selected sequence's index is looked up
		// through duration, which also bounds-checks it.
		return RealJassValue.of(seq == null ? 0f : duration(rh.instance, seq.index));
	}

	/** {@code BlzGetUnitAnimationDurationByIndex(unit, index)} — by sequence index. */
	private JassValue animationDurationByIndex(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final CUnit unit = object(args, 0);
		final RenderUnit rh = unit == null ? null : viewer.getRenderPeer(unit);
		// The index argument is read as an integer; an index outside the model's sequences yields
		// 0 through duration.
		return RealJassValue.of(rh == null ? 0f
				: duration(rh.instance, args.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue()));
	}

	// ---- script-animation layer (guarded on a live effect) ----

	private static JassValue addSubAnimation(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final RenderSpellEffect effect = effect(args);
		final AnimationTokens.SecondaryTag tag = ScriptAnimTypes.subAnim(constant(args, 1));
		// Needs both a live effect and a sub-animation tag that ScriptAnimTypes maps from arg 1;
		// otherwise nothing changes.
		if ((effect != null) && (tag != null)) {
			effect.addScriptSubAnimation(tag);
		}
		return null;
	}

	private static JassValue removeSubAnimation(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final RenderSpellEffect effect = effect(args);
		final AnimationTokens.SecondaryTag tag = ScriptAnimTypes.subAnim(constant(args, 1));
		// Same guard as adding: an unmapped constant leaves the sub-animation set unchanged.
		if ((effect != null) && (tag != null)) {
			effect.removeScriptSubAnimation(tag);
		}
		return null;
	}

	private static JassValue clearSubAnimations(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final RenderSpellEffect effect = effect(args);
		if (effect != null) {
			effect.clearScriptSubAnimations();
		}
		return null;
	}

	private static JassValue playAnimation(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final RenderSpellEffect effect = effect(args);
		if (effect != null) {
			// The name is passed as read from arg 1, with no mapping through ScriptAnimTypes,
			// unlike the constant-based natives.
			effect.playScriptAnimation(string(args, 1));
		}
		return null;
	}

	private static JassValue queueAnimation(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final RenderSpellEffect effect = effect(args);
		if (effect != null) {
			effect.queueScriptAnimation(string(args, 1));
		}
		return null;
	}

	private static JassValue playAnimationByConstant(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final RenderSpellEffect effect = effect(args);
		final String name = ScriptAnimTypes.animName(constant(args, 1));
		// Both a live effect and a name mapped from the constant in arg 1 are required.
		if ((effect != null) && (name != null)) {
			effect.playScriptAnimation(name);
		}
		return null;
	}

	private static JassValue setAnimationBlendTime(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final RenderSpellEffect effect = effect(args);
		// The model instance is checked separately because a live effect may have none; blend time
		// is written straight to its field.
		if ((effect != null) && (effect.getModelInstance() != null)) {
			effect.getModelInstance().blendTime = real(args, 1);
		}
		return null;
	}

	private static JassValue playAnimationWithSpeed(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final RenderSpellEffect effect = effect(args);
		final String name = ScriptAnimTypes.animName(constant(args, 1));
		if ((effect != null) && (name != null)) {
			// The animation is started even when there is no model instance; only the speed change
			// below needs one.
			effect.playScriptAnimation(name);
			if (effect.getModelInstance() != null) {
				// Speed is set after the animation starts, so it applies to the animation just
				// played.
				effect.getModelInstance().setAnimationSpeed(real(args, 2));
			}
		}
		return null;
	}

	// ---- matrix ----

	private static JassValue setMatrixScale(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final RenderSpellEffect effect = effect(args);
		if (effect != null) {
			// Args 1, 2 and 3 give the three scale factors in that order.
			effect.setScriptMatrixScale(real(args, 1), real(args, 2), real(args, 3));
		}
		return null;
	}

	private static JassValue resetMatrix(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final RenderSpellEffect effect = effect(args);
		if (effect != null) {
			effect.resetScriptMatrix();
		}
		return null;
	}

	private static JassValue getScale(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final RenderSpellEffect effect = effect(args);
		// An expired effect reports 0 rather than a default scale of 1.
		return RealJassValue.of(effect == null ? 0f : effect.getScriptScale());
	}

	/**
	 * Unchecked generic: the caller's declared type chooses T, and a mismatched handle type fails
	 * with ClassCastException at the caller's assignment; a null argument yields null.
	 */
	private static <T> T object(final List<JassValue> args, final int index) {
		final JassValue arg = args.get(index);
		return arg == null ? null : arg.visit(ObjectJassValueVisitor.getInstance());
	}

	private static float real(final List<JassValue> args, final int index) {
		return args.get(index).visit(RealJassValueVisitor.getInstance()).floatValue();
	}

	private static String string(final List<JassValue> args, final int index) {
		final JassValue arg = args.get(index);
		// A null argument yields null instead of an empty string.
		return arg == null ? null : arg.visit(StringJassValueVisitor.getInstance());
	}

	public static void register(final JassProgram jassProgram, final War3MapViewer viewer, final ZalsalixUI ui) {
		// Each group method only adds natives under distinct names, so one instance serves all
		// three groups.
		final ReforgedEffectNatives e = new ReforgedEffectNatives(jassProgram, viewer, ui);
		e.registerAnimations();
		e.registerMatrix();
		e.registerAnimationDurations();
	}

	private void registerAnimationDurations() {
		// Both duration queries return values, so while commands are queued they go through
		// commands.call under these names.
		addCall("BlzGetUnitAnimationDuration", this::animationDurationBySequence);
		addCall("BlzGetUnitAnimationDurationByIndex", this::animationDurationByIndex);
	}

	private void registerAnimations() {
		// Registered with plain add, so this name lookup is never deferred or routed through
		// commands.
		add("BlzGetAnimName", ReforgedEffectNatives::scriptAnimName);
		addCommand("BlzSetSpecialEffectAnimation", ReforgedEffectNatives::playAnimation);
		addCommand("BlzQueueSpecialEffectAnimation", ReforgedEffectNatives::queueAnimation);
		addCommand("BlzPlaySpecialEffect", ReforgedEffectNatives::playAnimationByConstant);
		addCommand("BlzPlaySpecialEffectWithTimeScale", ReforgedEffectNatives::playAnimationWithSpeed);
		addCommand("BlzSetSpecialEffectAnimationBlendTime", ReforgedEffectNatives::setAnimationBlendTime);
		addCommand("BlzSpecialEffectAddSubAnimation", ReforgedEffectNatives::addSubAnimation);
		addCommand("BlzSpecialEffectRemoveSubAnimation", ReforgedEffectNatives::removeSubAnimation);
		addCommand("BlzSpecialEffectClearSubAnimations", ReforgedEffectNatives::clearSubAnimations);
	}

	private void registerMatrix() {
		addCommand("BlzSetSpecialEffectMatrixScale", ReforgedEffectNatives::setMatrixScale);
		addCommand("BlzResetSpecialEffectMatrix", ReforgedEffectNatives::resetMatrix);
		// The only matrix native that returns a value, hence addCall; the two mutating matrix
		// natives are commands.
		addCall("BlzGetSpecialEffectScale", ReforgedEffectNatives::getScale);
	}
}
