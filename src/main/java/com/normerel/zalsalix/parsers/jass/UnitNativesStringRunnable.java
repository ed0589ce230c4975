/*
 * Stores a unit and a string so that a UnitNatives helper can run later through Runnable. Selector
 * 0 picks one helper and every other byte picks the second; each gets the stored natives, unit and
 * value.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final class UnitNativesStringRunnable implements Runnable {
	public final byte classId;
	public final UnitNatives natives;
	public final CUnit unit;
	public final String value;

	public UnitNativesStringRunnable(UnitNatives natives, CUnit unit, String value, byte classId) {
		this.classId = classId;
		this.natives = natives;
		this.unit = unit;
		this.value = value;
	}

	@Override
	public final void run() {
		byte classId = this.classId;
		String value = this.value;
		CUnit unit = this.unit;
		UnitNatives natives = this.natives;
		switch (classId) {
		case 0:
			UnitNatives.$r8$lambda$GwTBPAC_EGeFuu_Sg8h34LgS3Jw(natives, unit, value);
			return;
		default:
			UnitNatives.$r8$lambda$osPF44llkYDG5RNiCRGYVO10JQE(natives, unit, value);
			return;
		}
	}
}
