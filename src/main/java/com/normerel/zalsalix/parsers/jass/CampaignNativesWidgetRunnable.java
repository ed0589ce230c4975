/*
 * Defers a call carrying an owner, a widget and four floats, then on run() passes them to one of
 * two helpers picked by classId. The owner is typed Object because the two targets belong to
 * different classes: id 0 needs a CampaignNatives owner and a CDestructable, and any other id
 * needs an ObjectFieldNatives owner and a CItem.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CampaignNativesWidgetRunnable implements java.lang.Runnable {
	public final byte classId;
	public final float fourthValue;
	public final float secondValue;
	public final float thirdValue;
	public final com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget widget;
	public final java.lang.Object owner;
	public final float firstValue;

	public CampaignNativesWidgetRunnable(final java.lang.Object owner, final com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget widget, final float firstValue, final float secondValue, final float thirdValue, final float fourthValue, final byte classId) {
		this.classId = classId;
		this.owner = owner;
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
			// A mismatched owner or widget throws ClassCastException here only when run()
			// executes, not at construction.
			CampaignNatives.$r8$lambda$OLX0m8WFor3r6CDLxs0yRvEHVgI((CampaignNatives)this.owner, (com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable)this.widget, this.firstValue, this.secondValue, this.thirdValue, this.fourthValue);
			break;
		}
		default: {
			ObjectFieldNatives.$r8$lambda$eZEMDDi97zKTs__NbIUqmKuaz0w((ObjectFieldNatives)this.owner, (com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem)this.widget, this.firstValue, this.secondValue, this.thirdValue, this.fourthValue);
			break;
		}
		}
	}
}
