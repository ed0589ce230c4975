/*
 * Defers a call on a MeleeUI that takes an int array: classId 0 applies the slots and any other
 * value refreshes them.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

/**
 * Shared runnable for several callbacks; classId selects which one runs.
 */
public final class MeleeUIIdsTask implements Runnable {

	public final byte classId;
	public final MeleeUI owner;
	public final int[] ids;

	public MeleeUIIdsTask(final MeleeUI ui, final int[] values, final byte kind) {
		this.classId = kind;
		this.owner = ui;
		// The array reference is kept as passed, so later writes by the caller are what run()
		// hands on.
		this.ids = values;
	}

	@Override
	public final void run() {
		final byte effectiveClassId = this.classId;
		final int[] effectiveIds = this.ids;
		final MeleeUI effectiveOwner = this.owner;
		switch (effectiveClassId) {
		case 0: {
			final MeleeUI ui = effectiveOwner;
			ui.applySlots(effectiveIds);
			break;
		}
		default: {
			final MeleeUI ui2 = effectiveOwner;
			ui2.refreshSlots(effectiveIds);
			break;
		}
		}
	}

}
