/*
 * Holds a unit so that one of two UnitNatives helpers can run on it later through Runnable;
 * selector 0 runs the first and any other byte, for example 1 or -3, runs the second.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final class UnitNativesUnitRunnable implements Runnable {
	public final byte classId;
	public final UnitNatives natives;
	public final CUnit unit;

	public UnitNativesUnitRunnable(UnitNatives natives, CUnit unit, byte classId) {
		this.classId = classId;
		this.natives = natives;
		this.unit = unit;
	}

	@Override
	public final void run() {
		byte classId = this.classId;
		CUnit unit = this.unit;
		UnitNatives natives = this.natives;
		switch (classId) {
		case 0:
			UnitNatives.$r8$lambda$noF2kGwpNRk5AzDFAD3VKriXV98(natives, unit);
			return;
		default:
			UnitNatives.$r8$lambda$t4vaYdWfg2YsvapkYYBST1w_6yY(natives, unit);
			return;
		}
	}
}
