/*
 * Packages one unit and one float so that a UnitNatives helper can run later as a Runnable. The
 * byte fixed at construction picks which of three static helpers run() calls with the stored
 * values.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final class UnitNativesFloatRunnable implements Runnable {
	public final byte classId;
	public final UnitNatives natives;
	public final CUnit unit;
	public final float amount;

	public UnitNativesFloatRunnable(UnitNatives natives, CUnit unit, float amount, byte classId) {
		this.classId = classId;
		this.natives = natives;
		this.unit = unit;
		this.amount = amount;
	}

	@Override
	public final void run() {
		byte classId = this.classId;
		float amount = this.amount;
		CUnit unit = this.unit;
		UnitNatives natives = this.natives;
		switch (classId) {
		case 0:
			UnitNatives.$r8$lambda$E_ikgQ78n6zj_fdpYYv3z5ulsSs(natives, unit, amount);
			return;
		case 1:
			UnitNatives.$r8$lambda$cZdIyR9q4ddhp3YqwQaN6uhQknc(natives, unit, amount);
			return;
		// Any classId other than 0 or 1, such as 2 or -5, lands here.
		default:
			UnitNatives.$r8$lambda$rJNBSbNGK_qMkD4d1QZhJtxADHs(natives, unit, amount);
			return;
		}
	}
}
