/*
 * Routes a target object and a List to one of thirty static helpers chosen by classId: fourteen on
 * CampaignNatives and sixteen on ScriptObjectNatives. Unlike the leaderboard consumer it holds no
 * CampaignNatives instance, so only the two accept() arguments reach the helper. The type arg0
 * must have depends on the id: CLeaderboard for 0 to 13, CMultiboard.Item for 14 to 17,
 * CMultiboard for 18 to 20 and for the default, and CImage for 21 to 28.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CampaignNativesListConsumer implements java.util.function.BiConsumer {
	/**
	 * The only declared field. It fixes both the helper that runs and the type arg0 must have, so
	 * a caller has to pair each id with a matching object. arg1 is always cast to List whatever
	 * the id.
	 */
	public final byte classId;

	public CampaignNativesListConsumer(final byte classId) {
		this.classId = classId;
	}

	/**
	 * Silences unchecked warnings that arise because the raw BiConsumer arguments are handed on as
	 * a raw List.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void accept(final java.lang.Object arg0, final java.lang.Object arg1) {
		// Cases are grouped by the type of arg0, and a mismatch fails in the cast, before any
		// helper runs. Example: classId 16 with a CMultiboard rather than a CMultiboard.Item
		// throws ClassCastException.
		switch (this.classId) {
		case 0: {
			// Ids 0 to 13 all treat arg0 as a CLeaderboard and call static CampaignNatives helpers
			// that take no CampaignNatives instance.
			CampaignNatives.$r8$lambda$DLvZKCmKTfZp7aDNE76d5k_C3Ss((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		case 1: {
			CampaignNatives.$r8$lambda$ujcKF5ye36Pw1q9h_lnM_CGp8Y8((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		case 2: {
			CampaignNatives.$r8$lambda$6NHYKtIFK4r9DVk2EqUVTshP0UA((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		case 3: {
			CampaignNatives.$r8$lambda$jqvHSodf9VYdB_L5Y_K_uq1eBr4((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		case 4: {
			CampaignNatives.$r8$lambda$_FmaDEii4exN1_u8n2bGtyE3e5o((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		case 5: {
			CampaignNatives.$r8$lambda$5LS6eF_P4OBjmbvFkfTfnQuZimI((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		case 6: {
			CampaignNatives.$r8$lambda$qgK0AymvkKHEfDxftcQxHVpGGL4((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		case 7: {
			CampaignNatives.$r8$lambda$yn98nDfMyEmiScYlqVAYpDHvP5g((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		case 8: {
			CampaignNatives.$r8$lambda$sShy1E3yR6eYb4YhdAiW6LVOSaw((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		case 9: {
			CampaignNatives.$r8$lambda$Te_yRo_gwV_EM8cqen5UJo8MpYU((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		case 10: {
			CampaignNatives.$r8$lambda$_RbIdg4mIY9RR0Z89GQLmClwQsc((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		case 11: {
			CampaignNatives.$r8$lambda$3T6hAyRzPwJ9stSPH9k7wsnkriQ((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		case 12: {
			CampaignNatives.$r8$lambda$8mziACxhUbVQEKeW7Ls75J3emDk((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		case 13: {
			CampaignNatives.$r8$lambda$vt87NfFJzvHHkd8RS9PIwsvwjv0((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard)arg0, (java.util.List)arg1);
			break;
		}
		case 14: {
			// From id 14 on, every target, the default included, is a ScriptObjectNatives helper.
			// Ids 14 to 17 expect a single multiboard item.
			ScriptObjectNatives.$r8$lambda$YM2dX6yYy5IEtQcmKLoRq6qAg_E((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CMultiboard.Item)arg0, (java.util.List)arg1);
			break;
		}
		case 15: {
			ScriptObjectNatives.$r8$lambda$lfBdZNaaQOdl9t6X8CSobrVIe_g((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CMultiboard.Item)arg0, (java.util.List)arg1);
			break;
		}
		case 16: {
			ScriptObjectNatives.$r8$lambda$I10rR5FEH_LY43FRcQDmKkqvjuI((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CMultiboard.Item)arg0, (java.util.List)arg1);
			break;
		}
		case 17: {
			ScriptObjectNatives.$r8$lambda$wY3xNKVBdN2gO66PYoIuzVwsleQ((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CMultiboard.Item)arg0, (java.util.List)arg1);
			break;
		}
		case 18: {
			// Ids 18 to 20 expect the whole CMultiboard, the same type the default case uses.
			ScriptObjectNatives.$r8$lambda$5rs68URTs7WEBxeddwU_nuxZzDY((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CMultiboard)arg0, (java.util.List)arg1);
			break;
		}
		case 19: {
			ScriptObjectNatives.$r8$lambda$qxSO8K7EcugVsJ8iXWeiFVS222Q((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CMultiboard)arg0, (java.util.List)arg1);
			break;
		}
		case 20: {
			ScriptObjectNatives.$r8$lambda$9Y7TJbtiYqYuP94VkAuu1h4iWGs((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CMultiboard)arg0, (java.util.List)arg1);
			break;
		}
		case 21: {
			// Ids 21 to 28 expect a CImage.
			ScriptObjectNatives.$r8$lambda$qEzDKP7zdWbR_tvhh6UMY8UIDX0((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CImage)arg0, (java.util.List)arg1);
			break;
		}
		case 22: {
			ScriptObjectNatives.$r8$lambda$RsBHjSCNKNEup0xAA6_WmWwRXFw((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CImage)arg0, (java.util.List)arg1);
			break;
		}
		case 23: {
			ScriptObjectNatives.$r8$lambda$0P6lF5aSIw9_kEgZquEwvQQX0rU((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CImage)arg0, (java.util.List)arg1);
			break;
		}
		case 24: {
			ScriptObjectNatives.$r8$lambda$d0cnLY5B7lHybgjs54nbDr9_lQQ((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CImage)arg0, (java.util.List)arg1);
			break;
		}
		case 25: {
			ScriptObjectNatives.$r8$lambda$_Vap9HOkAkfYyYFjUamAGk5d6vQ((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CImage)arg0, (java.util.List)arg1);
			break;
		}
		case 26: {
			ScriptObjectNatives.$r8$lambda$yuux0pq6M_d7bLXKHHOmsoJJc1Q((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CImage)arg0, (java.util.List)arg1);
			break;
		}
		case 27: {
			ScriptObjectNatives.$r8$lambda$nLdpYvfeHxrobwIsrB2gF9Ku9NQ((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CImage)arg0, (java.util.List)arg1);
			break;
		}
		case 28: {
			ScriptObjectNatives.$r8$lambda$9dNbUUlbsXxuFaH0aWC2A4HSi7I((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CImage)arg0, (java.util.List)arg1);
			break;
		}
		default: {
			// Reached by 29 and by every other id outside 0 to 28, including negative bytes. arg0
			// must then be a CMultiboard.
			ScriptObjectNatives.$r8$lambda$4Jux5oPzIMhAWcvRKPLHauFiZ28((com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CMultiboard)arg0, (java.util.List)arg1);
			break;
		}
		}
	}
}
