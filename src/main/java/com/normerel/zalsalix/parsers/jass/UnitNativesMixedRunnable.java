/*
 * Defers one call to either a UnitNatives or a CampaignNatives helper behind a plain Runnable.
 * Each constructor stores its arguments in shared Object fields and fixes the selector, and run()
 * casts them back to the types that constructor took.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CRarityControl;

// Shared by a UnitNatives and a CampaignNatives callback; classId selects which one runs.
public final class UnitNativesMixedRunnable implements Runnable {
	public final byte classId;
	public final Object natives;
	public final String name;
	/**
	 * Holds the CUnit for selector 0 or the Rectangle for selector 1; extra likewise holds the
	 * CRarityControl or the label string.
	 */
	public final Object target;
	public final Object extra;

	public UnitNativesMixedRunnable(UnitNatives natives, CUnit unit, String name, CRarityControl control) {
		this.classId = (byte) 0;
		this.natives = natives;
		this.target = unit;
		this.name = name;
		this.extra = control;
	}

	public UnitNativesMixedRunnable(CampaignNatives natives, String name, Rectangle rectangle, String label) {
		this.classId = (byte) 1;
		this.natives = natives;
		this.target = rectangle;
		this.name = name;
		this.extra = label;
	}

	@Override
	public final void run() {
		byte classId = this.classId;
		Object extra = this.extra;
		Object target = this.target;
		String name = this.name;
		Object natives = this.natives;
		// Only the constructors set classId, to 0 or 1, so each cast below matches what was
		// stored; null values also pass these casts.
		switch (classId) {
		case 0:
			UnitNatives.$r8$lambda$uTlbuVqbtJAZMwk_zHH6VFL_N3Y((UnitNatives) natives, (CUnit) target, name,
					(CRarityControl) extra);
			return;
		default:
			CampaignNatives.$r8$lambda$xecNe23UtyRI01rBbPo5IHyZM8s((CampaignNatives) natives, name,
					(Rectangle) target, (String) extra);
			return;
		}
	}
}
