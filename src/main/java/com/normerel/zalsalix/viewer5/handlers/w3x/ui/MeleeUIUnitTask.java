/*
 * Defers a call that takes a handle and a boolean: either a unit flag update on a MeleeUI or a
 * board refresh on a MeleeUIMultiboard. Each constructor fixes classId itself, so the kind follows
 * from which constructor is used.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.interpreter.ast.util.CAllocatedHandle;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CMultiboard;

/**
 * Shared runnable for several callbacks; classId selects which one runs.
 */
public final class MeleeUIUnitTask implements Runnable {

	public final byte classId;
	public final Object owner;
	/**
	 * Typed as CAllocatedHandle so it can hold either a CUnit or a CMultiboard; run() casts it
	 * back to the one its branch needs.
	 */
	public final CAllocatedHandle target;
	public final boolean flag;

	public MeleeUIUnitTask(final MeleeUI ui, final CUnit unit, final boolean enabled) {
		this.classId = 0;
		this.owner = ui;
		this.target = unit;
		this.flag = enabled;
	}

	@Override
	public final void run() {
		final byte effectiveClassId = this.classId;
		final CAllocatedHandle effectiveTarget = this.target;
		final boolean effectiveFlag = this.flag;
		final Object effectiveOwner = this.owner;
		switch (effectiveClassId) {
		case 0: {
			final CUnit unit = (CUnit) effectiveTarget;
			final MeleeUI ui = (MeleeUI) effectiveOwner;
			ui.applyUnitFlag(unit, effectiveFlag);
			break;
		}
		default: {
			final CMultiboard multiboard = (CMultiboard) effectiveTarget;
			final MeleeUIMultiboard multiboard2 = (MeleeUIMultiboard) effectiveOwner;
			multiboard2.refreshBoard(effectiveFlag, multiboard);
			break;
		}
		}
	}

	/**
	 * Sets classId to 1, which run() reaches through its default branch.
	 */
	public MeleeUIUnitTask(final MeleeUIMultiboard multiboardUi, final boolean enabled, final CMultiboard multiboard) {
		this.classId = 1;
		this.owner = multiboardUi;
		this.flag = enabled;
		this.target = multiboard;
	}

}
