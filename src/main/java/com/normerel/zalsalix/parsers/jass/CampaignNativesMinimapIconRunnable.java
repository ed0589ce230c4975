/*
 * Captures a CampaignNatives instance and a ScriptMinimapIcon so that a later run() can pass both
 * to one of two CampaignNatives helpers. classId 0 selects the first helper, and any other value
 * selects the second.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CampaignNativesMinimapIconRunnable implements java.lang.Runnable {
	public final byte classId;
	public final com.normerel.zalsalix.viewer5.handlers.w3x.ui.ScriptMinimapIcon icon;
	public final CampaignNatives natives;

	public CampaignNativesMinimapIconRunnable(final CampaignNatives campaignNatives, final com.normerel.zalsalix.viewer5.handlers.w3x.ui.ScriptMinimapIcon icon, final byte classId) {
		this.classId = classId;
		this.natives = campaignNatives;
		this.icon = icon;
	}

	@Override
	public void run() {
		switch (this.classId) {
		case 0: {
			CampaignNatives.$r8$lambda$3rGi4AhqOyJzsM4PI8gr4vpoRys(this.natives, this.icon);
			break;
		}
		default: {
			CampaignNatives.$r8$lambda$4u28NyS6ZkollhlBynmNAwOXrVo(this.natives, this.icon);
			break;
		}
		}
	}
}
