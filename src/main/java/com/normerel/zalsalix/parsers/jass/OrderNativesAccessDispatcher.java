/*
 * Serves two callback interfaces from one class. The order method forwards a unit and two floats
 * to a single OrderNatives helper, while run picks one of four AbilityFieldNatives helpers by
 * classId. Both paths pass the stored index as the helper's second argument, so the same index
 * field carries meaning for either use.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.AbstractCAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CGroupMove;

import java.util.List;

public final class OrderNativesAccessDispatcher implements AbilityFieldNatives.Access, CGroupMove.PointOrderAction {
	public final byte classId;
	public final Object target;
	public final int index;

	public OrderNativesAccessDispatcher(final Object target, final int index, final byte classId) {
		this.classId = classId;
		this.target = target;
		this.index = index;
	}

	/**
	 * Ignores classId entirely, so target must be an OrderNatives whenever this instance is used
	 * as a PointOrderAction, whatever classId holds.
	 */
	@Override
	public final boolean order(final CUnit unit, final float n, final float n2) {
		return OrderNatives.$r8$lambda$Z_vHzLuvX4dClWhHkjAS4jzHOPI((OrderNatives) this.target, this.index, unit, n,
				n2);
	}

	@Override
	public final JassValue run(final AbstractCAbility ability, final AbilityFieldNatives.Meta meta, final int level,
			final int basicDataId, final List args) {
		switch (this.classId) {
			case 1: {
				return AbilityFieldNatives.$r8$lambda$DGnX6sMU7plVtFnuD0Th7nQFNm0((AbilityFieldNatives) this.target,
						this.index, ability, meta, level, basicDataId, args);
			}
			case 2: {
				return AbilityFieldNatives.$r8$lambda$C_qLpBwOjZXJ4u7MJZ_HmJLZ0Qg((AbilityFieldNatives) this.target,
						this.index, ability, meta, level, basicDataId, args);
			}
			case 3: {
				return AbilityFieldNatives.$r8$lambda$Sk_IQJI9VvRqKpXfS2BwY5ioqa0((AbilityFieldNatives) this.target,
						this.index, ability, meta, level, basicDataId, args);
			}
			// Reached for classId 0 as well as every value outside 1 to 3; target must be an
			// AbilityFieldNatives on all four paths.
			default: {
				return AbilityFieldNatives.$r8$lambda$wAiVwiJpe84IWOvfrI2k_K7z23w((AbilityFieldNatives) this.target,
						this.index, ability, meta, level, basicDataId, args);
			}
		}
	}
}
