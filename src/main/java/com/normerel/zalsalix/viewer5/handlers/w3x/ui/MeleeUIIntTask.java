/*
 * Binds a MeleeUI and one int into a Runnable; classId 0 passes the int to applyIndex and every
 * other value to selectIndex.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

/**
 * Shared runnable for several callbacks; classId selects which one runs.
 */
public final class MeleeUIIntTask implements Runnable {

	public final byte classId;
	public final MeleeUI owner;
	public final int value;

	public MeleeUIIntTask(final MeleeUI ui, final int col, final byte kind) {
		this.classId = kind;
		this.owner = ui;
		// The constructor's col argument is the int later given to whichever method classId
		// selects.
		this.value = col;
	}

	@Override
	public final void run() {
		final byte effectiveClassId = this.classId;
		final int effectiveValue = this.value;
		final MeleeUI effectiveOwner = this.owner;
		switch (effectiveClassId) {
		case 0: {
			final MeleeUI ui = effectiveOwner;
			ui.applyIndex(effectiveValue);
			break;
		}
		default: {
			final MeleeUI ui2 = effectiveOwner;
			ui2.selectIndex(effectiveValue);
			break;
		}
		}
	}

}
