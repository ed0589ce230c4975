/*
 * Adds a target and the two range hooks to CBehaviorJass, so the unit's move behavior can treat
 * the script as a ranged one. Update, begin and end stay the inherited script calls. The range
 * check and the walk's end run the struct methods under keys METHOD_IS_WITHIN_RANGE and
 * METHOD_END_MOVE.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.jass;

import com.normerel.interpreter.ast.util.CExtensibleHandle;
import com.normerel.interpreter.ast.util.CHandle;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.StructJassValue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CRangedBehavior;

/**
 * A script struct's behavior that the unit's move behavior may walk toward a target: like
 * {@link CBehaviorJass}, with the struct's methods also telling when the target is in range and
 * hearing when the walk ends. The script walks the unit itself, by returning the move.
 */
public class CRangedBehaviorJass extends CBehaviorJass implements CRangedBehavior, CExtensibleHandle, CHandle {
	/**
	 * Null until setTarget is called; getTarget hands back whatever was set last.
	 */
	private AbilityTarget target;

	public CRangedBehaviorJass(final int handleId, final CUnit unit, final StructJassValue structValue) {
		super(handleId, unit, structValue);
	}

	public void setTarget(final AbilityTarget target) {
		this.target = target;
	}

	@Override
	public AbilityTarget getTarget() {
		return this.target;
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		// A null or non-Boolean script result counts as out of range.
		return Boolean.TRUE.equals(runMethod(game.getGlobalScope(), METHOD_IS_WITHIN_RANGE, "isWithinRange",
				args()));
	}

	@Override
	public void endMove(final CSimulation game, final boolean interrupted) {
		// Passes the interrupted flag as the script's only argument.
		runMethodReturnNothing(game.getGlobalScope(), METHOD_END_MOVE, args(BooleanJassValue.of(interrupted)));
	}

	@Override
	public <T> T visit(final CBehaviorVisitor<T> visitor) {
		// Overridden so that this is typed as CRangedBehaviorJass here, which lets the compiler
		// choose the visitor's most specific accept overload for this class.
		return visitor.accept(this);
	}
}
