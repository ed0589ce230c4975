/*
 * Adapts a MeleeUI to DoubleSupplier so a consumer can re-read one of two arena limits on each
 * getAsDouble() call; the byte given at construction fixes which owner method answers.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import java.util.function.DoubleSupplier;

/**
 * Shared double supplier for several callbacks; classId selects which one runs.
 */
public final class MeleeUIArenaLimitSupplier implements DoubleSupplier {

	public final byte classId;
	public final MeleeUI owner;

	public MeleeUIArenaLimitSupplier(final MeleeUI ui, final byte kind) {
		this.classId = kind;
		this.owner = ui;
	}

	@Override
	public final double getAsDouble() {
		final byte effectiveClassId = this.classId;
		final MeleeUI effectiveOwner = this.owner;
		switch (effectiveClassId) {
		case 0: {
			final MeleeUI ui = effectiveOwner;
			return ui.computeArenaLimit();
		}
		// Any classId other than 0 reads arenaTopLimit(), negative bytes included.
		default: {
			final MeleeUI ui2 = effectiveOwner;
			return ui2.arenaTopLimit();
		}
		}
	}

}
