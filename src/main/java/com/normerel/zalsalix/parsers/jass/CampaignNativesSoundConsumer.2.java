/*
 * Holds an int id and, on accept(), passes it together with the argument to a static helper chosen
 * by classId. Both the helper's class and the argument's required type depend on the id.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CampaignNativesSoundConsumer implements java.util.function.Consumer {
	public final byte classId;
	public final int id;

	public CampaignNativesSoundConsumer(final int id, final byte classId) {
		this.classId = classId;
		this.id = id;
	}

	@Override
	public void accept(final java.lang.Object arg0) {
		// Ids 0, 3 and every unlisted value expect a CSound and call CampaignNatives. Ids 1 and 2
		// expect an OrderButtonUI and call AbilityBehaviorNatives. A wrong type throws
		// ClassCastException.
		switch (this.classId) {
		case 0: {
			CampaignNatives.$r8$lambda$P56y_ya_1ahRBgsxU6mQ1fxiokg(this.id, (com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound)arg0);
			break;
		}
		case 1: {
			AbilityBehaviorNatives.$r8$lambda$tKnzkI1h7KoWllU_RCc6mcABx2Q(this.id, (com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.OrderButtonUI)arg0);
			break;
		}
		case 2: {
			AbilityBehaviorNatives.$r8$lambda$QfhE5L63lwqmcD_esRy6OjmHo84(this.id, (com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.OrderButtonUI)arg0);
			break;
		}
		case 3: {
			CampaignNatives.$r8$lambda$gNYjHOkra4EysxUNGeA1tSojxZo(this.id, (com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound)arg0);
			break;
		}
		default: {
			CampaignNatives.$r8$lambda$A26tbkYdimLdEhCLyHxbceabdJ8(this.id, (com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound)arg0);
			break;
		}
		}
	}
}
