/*
 * Maps each behavior hook to a struct method, looked up by the integer keys defined here, and runs
 * it with the simulation's global scope. The static helpers args and next are shared with the two
 * ranged variants in this package: args builds the argument list for a script call, and next turns
 * whatever the script's update returned into the behavior the unit runs next. The highlight order,
 * interruptibility and category are plain fields that scripts set through the setters, and the
 * struct itself can be replaced through setStructValue.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.jass;

import java.util.ArrayList;
import java.util.List;

import com.normerel.interpreter.ast.util.CExtensibleHandle;
import com.normerel.interpreter.ast.util.CHandle;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.StructJassValue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorVisitor;

/**
 * A behavior backing a script struct: the struct's methods, found in its type's method table
 * under the keys below, do what the behavior does each turn, at its begin and at its end. Its
 * update method returns the behavior to run next; none ends it, and the unit takes its next
 * order.
 */
public class CBehaviorJass implements CBehavior, CExtensibleHandle, CHandle {
	/** The method keys of the struct methods that stand for the behavior's own. */
	public static final Integer METHOD_UPDATE = 0;
	/**
	 * The keys are distinct small integers; a struct type's method table must file its methods
	 * under these exact numbers for the hooks to find them.
	 */
	public static final Integer METHOD_BEGIN = 1;
	public static final Integer METHOD_END = 2;
	/**
	 * Keys 3 to 5 are called by the ranged variants, CRangedBehaviorJass and
	 * CAbstractRangedBehaviorJass.
	 */
	public static final Integer METHOD_IS_WITHIN_RANGE = 3;
	public static final Integer METHOD_END_MOVE = 4;
	public static final Integer METHOD_CHECK_TARGET_STILL_VALID = 5;

	private final int handleId;
	private final CUnit unit;
	private StructJassValue structValue;
	/**
	 * Stays 0 until setHighlightOrderId is called; getHighlightOrderId returns it unchanged.
	 */
	private int highlightOrderId;
	/**
	 * Starts true, so an order can cut the behavior short unless the script turns this off.
	 */
	private boolean interruptable = true;
	private CBehaviorCategory behaviorCategory = CBehaviorCategory.SPELL;

	public CBehaviorJass(final int handleId, final CUnit unit, final StructJassValue structValue) {
		this.handleId = handleId;
		this.unit = unit;
		this.structValue = structValue;
	}

	/** The arguments of a method call: the value given, or none. */
	static List<JassValue> args(final JassValue... values) {
		// Each call makes a new list. With no values the list is empty. For example,
		// args(BooleanJassValue.of(true)) yields a list of one element.
		final List<JassValue> args = new ArrayList<>();
		for (final JassValue value : values) {
			args.add(value);
		}
		return args;
	}

	/** What a script's update method returned as the next behavior; none is the unit's next order. */
	static CBehavior next(final Object result, final CUnit unit, final CSimulation game) {
		// A null result fails the instanceof test too. So a script update that returns nothing
		// makes the unit poll its next order, while returning this behavior keeps it running.
		return (result instanceof CBehavior) ? (CBehavior) result : unit.pollNextOrderBehavior(game);
	}

	@Override
	public CBehavior update(final CSimulation game) {
		// Takes no arguments, unlike the ranged variant's update, which passes the facing-window
		// flag.
		return next(runMethod(game.getGlobalScope(), METHOD_UPDATE, "update", args()), this.unit, game);
	}

	@Override
	public void begin(final CSimulation game) {
		runMethodReturnNothing(game.getGlobalScope(), METHOD_BEGIN, args());
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		// The flag is passed as the script's only argument. begin, by contrast, passes none.
		runMethodReturnNothing(game.getGlobalScope(), METHOD_END, args(BooleanJassValue.of(interrupted)));
	}

	@Override
	public int getHighlightOrderId() {
		return this.highlightOrderId;
	}

	public void setHighlightOrderId(final int highlightOrderId) {
		this.highlightOrderId = highlightOrderId;
	}

	@Override
	public boolean interruptable() {
		// Returns the field as set, with no script call involved.
		return this.interruptable;
	}

	public void setInterruptable(final boolean interruptable) {
		this.interruptable = interruptable;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return this.behaviorCategory;
	}

	public void setBehaviorCategory(final CBehaviorCategory behaviorCategory) {
		this.behaviorCategory = behaviorCategory;
	}

	@Override
	public <T> T visit(final CBehaviorVisitor<T> visitor) {
		return visitor.accept(this);
	}

	@Override
	public int getHandleId() {
		return this.handleId;
	}

	@Override
	public StructJassValue getStructValue() {
		return this.structValue;
	}

	@Override
	public void setStructValue(final StructJassValue structValue) {
		this.structValue = structValue;
	}
}
