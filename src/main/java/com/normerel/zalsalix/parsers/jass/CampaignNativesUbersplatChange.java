/*
 * Implements the UbersplatAction and SoundChange interfaces nested in CampaignNatives with one
 * object. It forwards read() and run() to CampaignNatives helpers together with the bound
 * instance. There is no classId, so each method always has exactly one target.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CampaignNativesUbersplatChange implements com.normerel.zalsalix.parsers.jass.CampaignNatives.UbersplatAction, com.normerel.zalsalix.parsers.jass.CampaignNatives.SoundChange {
	public final CampaignNatives natives;

	public CampaignNativesUbersplatChange(final CampaignNatives campaignNatives) {
		this.natives = campaignNatives;
	}

	@Override
	public java.util.function.Consumer read(final java.util.List parameters) {
		return CampaignNatives.$r8$lambda$jilmkmzMRGE8g6AylkDYNAqgl5k(this.natives, parameters);
	}

	@Override
	public void run(final com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentUbersplat instance, final java.util.List parameters) {
		CampaignNatives.$r8$lambda$yC3ToIeT6L_oYtv5fMaZoAJ__SM(this.natives, instance, parameters);
	}
}
