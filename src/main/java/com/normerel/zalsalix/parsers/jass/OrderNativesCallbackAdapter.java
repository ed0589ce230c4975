/*
 * Adapts one captured object to three callback interfaces, and each method casts captured to a
 * different type before forwarding: a boolean array for call, a FrameNatives for frameEvent and a
 * CampaignNatives.EffectSetter for prepare. An instance can therefore only serve the interface
 * whose type matches what it captured. Invoking any other method on it throws ClassCastException
 * when captured is non-null.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitEnumFunction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CFrameEventHandler;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;

import java.util.List;

public final class OrderNativesCallbackAdapter implements CampaignNatives.EffectChangePreparer, CFrameEventHandler,
		CUnitEnumFunction {
	/**
	 * Typed as Object so one field can hold any of the three expected types.
	 */
	public final Object captured;

	public OrderNativesCallbackAdapter(final Object captured) {
		this.captured = captured;
	}

	@Override
	public final boolean call(final CUnit unit) {
		return OrderNatives.$r8$lambda$QEB9C_I5mhASN1ZJzQUXLBdtezg((boolean[]) this.captured, unit);
	}

	@Override
	public final void frameEvent(final CPlayer player, final int index, final int frameId, final float value,
			final String text) {
		FrameNatives.$r8$lambda$Y7HTw9fd_OTaRPf3aCbmvyiPLN0((FrameNatives) this.captured, player, index, frameId, value,
				text);
	}

	@Override
	public final CampaignNatives.EffectChange prepare(final List arguments) {
		return CampaignNatives.$r8$lambda$rjEd9vsaAc0M98CzDrdqqAFT4hM((CampaignNatives.EffectSetter) this.captured,
				arguments);
	}
}
