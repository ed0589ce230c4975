/*
 * The double dispatch for ability targets. Each target's visit calls the overload of accept that
 * fits its own type, so the answer depends on what the target is, with no instanceof checks. The
 * interface also holds two shared visitors that extract the target as a unit or as a destructable.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * An operation on an ability's target that depends on what the target is: a point, a unit, a
 * destructable or an item.
 */
public interface AbilityTargetVisitor<T> {
	/** The target if it is a unit, else null. */
	AbilityTargetVisitor<CUnit> UNIT = AbilityTargetUnitVisitor.INSTANCE;

	/** The target if it is a destructable, else null. */
	AbilityTargetVisitor<CDestructable> DESTRUCTABLE = new AbilityTargetVisitor<CDestructable>() {
		@Override
		public CDestructable accept(final AbilityPointTarget target) {
			return null;
		}

		@Override
		public CDestructable accept(final CUnit target) {
			return null;
		}

		@Override
		public CDestructable accept(final CDestructable target) {
			return target;
		}

		@Override
		public CDestructable accept(final CItem target) {
			return null;
		}
	};

	/**
	 * One overload for each kind of target; a new kind of target needs a new overload here and in
	 * every visitor.
	 */
	T accept(AbilityPointTarget target);

	T accept(CUnit target);

	T accept(CDestructable target);

	T accept(CItem target);
}
