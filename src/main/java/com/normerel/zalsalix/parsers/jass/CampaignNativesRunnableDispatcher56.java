/*
 * Defers one of four CampaignNatives bodies until run is invoked. The natives instance and a
 * string are bound at construction, and classId picks the body: 0 to 2 are explicit and anything
 * else goes to the default.
 */
package com.normerel.zalsalix.parsers.jass;

// Runs one of CampaignNatives' lambda bodies with the captured natives and string, chosen by classId
public final class CampaignNativesRunnableDispatcher56 implements Runnable {
	public final byte classId;
	public final CampaignNatives natives;
	/**
	 * Bound once and passed unchanged as the second argument on each run, so repeated runs of one
	 * instance all see the same string.
	 */
	public final String value;

	public CampaignNativesRunnableDispatcher56(final CampaignNatives natives, final String value,
			final byte classId) {
		this.classId = classId;
		this.natives = natives;
		this.value = value;
	}

	@Override
	public final void run() {
		// A classId of 3, or any value outside 0 to 2, runs the default body.
		switch (this.classId) {
		case 0:
			CampaignNatives.$r8$lambda$O8_AMKmzhlxD51XbWBx_Etog2d4(this.natives, this.value);
			break;
		case 1:
			CampaignNatives.$r8$lambda$JqWdS_NhmSLtcBYQo33Oa1Z8M80(this.natives, this.value);
			break;
		case 2:
			CampaignNatives.$r8$lambda$T4zItgHpw8Bo_wu4DxEcKOBE_00(this.natives, this.value);
			break;
		default:
			CampaignNatives.$r8$lambda$A_3E0qXOC_wyrHSnx6doyam1xiU(this.natives, this.value);
			break;
		}
	}
}
