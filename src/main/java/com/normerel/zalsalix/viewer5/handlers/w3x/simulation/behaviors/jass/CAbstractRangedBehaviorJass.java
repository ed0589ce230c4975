/*
 * Adapts a script struct to the ranged behavior base, so the base's walking toward the target
 * drives the struct's methods. Every hook runs the struct method filed under the matching key of
 * CBehaviorJass, through runMethod or runMethodReturnNothing, with the simulation's global scope.
 * Yes-or-no answers count only when the script returns exactly TRUE. The update result goes
 * through CBehaviorJass.next. Callers set the order and target through reset before the base runs
 * the behavior, and the struct may be swapped at any time through setStructValue.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.jass;

import com.normerel.interpreter.ast.util.CExtensibleHandle;
import com.normerel.interpreter.ast.util.CHandle;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.StructJassValue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;

/**
 * A ranged behavior backing a script struct: the unit's move behavior walks it to the target as
 * for any ranged behavior, and the struct's methods (keys of {@link CBehaviorJass}) tell when the
 * target is in range and still valid, and act once in range.
 */
public class CAbstractRangedBehaviorJass extends CAbstractRangedBehavior implements CExtensibleHandle, CHandle {
	/**
	 * Fixed at construction; it is what getHandleId reports for this behavior.
	 */
	private final int handleId;
	private StructJassValue structValue;
	private int highlightOrderId;
	/**
	 * SPELL until a script calls setBehaviorCategory; the getter reports whatever was last set.
	 */
	private CBehaviorCategory behaviorCategory = CBehaviorCategory.SPELL;

	public CAbstractRangedBehaviorJass(final int handleId, final CUnit unit, final StructJassValue structValue) {
		super(unit);
		this.handleId = handleId;
		this.structValue = structValue;
	}

	/**
	 * Stores the highlight order before handing the target to the base's innerReset, and returns
	 * what innerReset returns, so the caller gets the behavior to run.
	 */
	public CBehavior reset(final CSimulation game, final int highlightOrderId, final AbilityTarget target) {
		this.highlightOrderId = highlightOrderId;
		return innerReset(target);
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		// Boolean.TRUE.equals makes a null or non-Boolean result count as out of range. A script
		// method that returns nothing therefore never lets the unit act at the target.
		return Boolean.TRUE.equals(runMethod(game.getGlobalScope(), CBehaviorJass.METHOD_IS_WITHIN_RANGE,
				"isWithinRange", CBehaviorJass.args()));
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		// The script gets the facing-window flag as its only argument. If it returns null or
		// anything that is not a behavior, the unit polls its next order.
		return CBehaviorJass.next(runMethod(game.getGlobalScope(), CBehaviorJass.METHOD_UPDATE, "update",
				CBehaviorJass.args(BooleanJassValue.of(withinFacingWindow))), this.unit, game);
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		// As with range, a result that is not exactly TRUE counts as an invalid target.
		return Boolean.TRUE.equals(runMethod(game.getGlobalScope(), CBehaviorJass.METHOD_CHECK_TARGET_STILL_VALID,
				"checkTargetStillValid", CBehaviorJass.args()));
	}

	@Override
	public void endMove(final CSimulation game, final boolean interrupted) {
		// The interrupted flag reaches the script as a boolean argument, so the script can tell a
		// broken-off walk from a finished one.
		runMethodReturnNothing(game.getGlobalScope(), CBehaviorJass.METHOD_END_MOVE,
				CBehaviorJass.args(BooleanJassValue.of(interrupted)));
	}

	@Override
	public void begin(final CSimulation game) {
		runMethodReturnNothing(game.getGlobalScope(), CBehaviorJass.METHOD_BEGIN, CBehaviorJass.args());
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		// Same argument shape as endMove: one boolean telling the script whether the behavior was
		// cut short.
		runMethodReturnNothing(game.getGlobalScope(), CBehaviorJass.METHOD_END,
				CBehaviorJass.args(BooleanJassValue.of(interrupted)));
	}

	@Override
	public int getHighlightOrderId() {
		return this.highlightOrderId;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return this.behaviorCategory;
	}

	public void setBehaviorCategory(final CBehaviorCategory behaviorCategory) {
		this.behaviorCategory = behaviorCategory;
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
