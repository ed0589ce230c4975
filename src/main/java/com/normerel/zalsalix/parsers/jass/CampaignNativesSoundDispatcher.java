/*
 * Holds three float values captured at construction and, each time it is applied to a CSound,
 * passes them with that sound to one of three CampaignNatives bodies chosen by classId.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound;

import java.util.function.Consumer;

// Applies one of CampaignNatives' sound lambda bodies with the captured values, chosen by classId
public final class CampaignNativesSoundDispatcher implements Consumer<CSound> {
	public final byte classId;
	/**
	 * x, y and z are final, so every sound this consumer is applied to receives the same three
	 * values in the same order.
	 */
	public final float x;
	public final float y;
	public final float z;

	public CampaignNativesSoundDispatcher(final float x, final float y, final float z, final byte classId) {
		this.classId = classId;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public final void accept(final CSound cSound) {
		// Values 0 and 1 have their own bodies; 2 or any other byte uses the default.
		switch (this.classId) {
		case 0:
			CampaignNatives.$r8$lambda$sx6BaUdJg3VL3XV_nX2r5Y_3ie8(this.x, this.y, this.z, cSound);
			break;
		case 1:
			CampaignNatives.$r8$lambda$0He4ubxhhyyzNpDSTI6tiShVfew(this.x, this.y, this.z, cSound);
			break;
		default:
			CampaignNatives.$r8$lambda$iZdeSCau6czwqwmqmwVfSoFM7o0(this.x, this.y, this.z, cSound);
			break;
		}
	}
}
