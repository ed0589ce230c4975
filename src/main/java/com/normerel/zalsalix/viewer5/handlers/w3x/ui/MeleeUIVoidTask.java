/*
 * Wraps one MeleeUI as a Runnable that calls one of eight numbered handler methods, so any of them
 * can be passed wherever a Runnable is accepted.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

/**
 * Shared runnable for several callbacks; classId selects which one runs.
 */
public final class MeleeUIVoidTask implements Runnable {

	public final byte classId;
	public final MeleeUI owner;

	public MeleeUIVoidTask(final MeleeUI ui, final byte kind) {
		this.classId = kind;
		this.owner = ui;
	}

	@Override
	public final void run() {
		final byte effectiveClassId = this.classId;
		final MeleeUI effectiveOwner = this.owner;
		// classId 0 to 6 map directly to handleAction0 to handleAction6.
		switch (effectiveClassId) {
		case 0: {
			final MeleeUI ui = effectiveOwner;
			ui.handleAction0();
			break;
		}
		case 1: {
			final MeleeUI ui2 = effectiveOwner;
			ui2.handleAction1();
			break;
		}
		case 2: {
			final MeleeUI ui3 = effectiveOwner;
			ui3.handleAction2();
			break;
		}
		case 3: {
			final MeleeUI ui4 = effectiveOwner;
			ui4.handleAction3();
			break;
		}
		case 4: {
			final MeleeUI ui5 = effectiveOwner;
			ui5.handleAction4();
			break;
		}
		case 5: {
			final MeleeUI ui6 = effectiveOwner;
			ui6.handleAction5();
			break;
		}
		case 6: {
			final MeleeUI ui7 = effectiveOwner;
			ui7.handleAction6();
			break;
		}
		// 7 and any value outside 0 to 6, including negative bytes, call handleAction7.
		default: {
			final MeleeUI ui8 = effectiveOwner;
			ui8.handleAction7();
			break;
		}
		}
	}

}
