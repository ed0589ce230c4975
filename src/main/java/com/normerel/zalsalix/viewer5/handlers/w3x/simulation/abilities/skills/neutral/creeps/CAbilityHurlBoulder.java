package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.creeps;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.human.mountainking.CAbilityThunderBolt;

/**
 * Reuses the thunder-bolt ability unchanged except for the base order id it reports, so it is
 * issued through a different order.
 */
public class CAbilityHurlBoulder extends CAbilityThunderBolt {

	public CAbilityHurlBoulder(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public int getBaseOrderId() {
		return 852252;
	}
}
