/*
 * Binds a CampaignNatives instance so that a leaderboard and a list, received through the raw
 * BiConsumer interface, reach one of four CampaignNatives helpers. classId picks the helper: 0, 1,
 * 2, or any other value.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CampaignNativesLeaderboardConsumer implements java.util.function.BiConsumer {
	public final byte classId;
	public final CampaignNatives natives;

	public CampaignNativesLeaderboardConsumer(final CampaignNatives campaignNatives, final byte classId) {
		this.classId = classId;
		this.natives = campaignNatives;
	}

	/**
	 * The raw BiConsumer supplies Object arguments. arg0 must be a CLeaderboard and arg1 a List,
	 * or the casts throw ClassCastException before any helper runs.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void accept(final java.lang.Object arg0, final java.lang.Object arg1) {
		switch (this.classId) {
		case 0: {
			CampaignNatives.$r8$lambda$T957RP0YTgfCiUPcwAf8SOzd1Ro(this.natives, (com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		case 1: {
			CampaignNatives.$r8$lambda$XKZ6u6F_unUAAkMOzTXxtniLuBQ(this.natives, (com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		case 2: {
			CampaignNatives.$r8$lambda$uurzJZ78MF9fpU432V0O8_mWplI(this.natives, (com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		default: {
			CampaignNatives.$r8$lambda$wlACOjKjTQtfy9u3m_ztboFZIrk(this.natives, (com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		}
	}
}
