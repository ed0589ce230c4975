/*
 * Captures a CampaignNatives instance, a widget and four ints at construction so the call can be
 * deferred. On run() it hands all of them to one of two static CampaignNatives helpers chosen by
 * classId.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CampaignNativesIntRunnable implements java.lang.Runnable {
	/**
	 * Selects the target helper: 0 picks the variant that takes a CUnit, and any other value picks
	 * the variant that takes a plain CWidget.
	 */
	public final byte classId;
	public final int fourthValue;
	public final int secondValue;
	public final int thirdValue;
	public final CampaignNatives natives;
	public final com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget widget;
	public final int firstValue;

	public CampaignNativesIntRunnable(final CampaignNatives campaignNatives, final com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget widget, final int firstValue, final int secondValue, final int thirdValue, final int fourthValue, final byte classId) {
		this.classId = classId;
		this.natives = campaignNatives;
		this.widget = widget;
		this.firstValue = firstValue;
		this.secondValue = secondValue;
		this.thirdValue = thirdValue;
		this.fourthValue = fourthValue;
	}

	@Override
	public void run() {
		switch (this.classId) {
		case 0: {
			// The widget must be a CUnit here, otherwise the cast throws ClassCastException when
			// run() executes rather than when the object is built.
			CampaignNatives.$r8$lambda$LrDiiXp6igp26uKGITYJIyCZmoE(this.natives, (com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit)this.widget, this.firstValue, this.secondValue, this.thirdValue, this.fourthValue);
			break;
		}
		default: {
			CampaignNatives.$r8$lambda$lngD9tzkgIJQtLFx1lkQPqE2Seg(this.natives, this.widget, this.firstValue, this.secondValue, this.thirdValue, this.fourthValue);
			break;
		}
		}
	}
}
