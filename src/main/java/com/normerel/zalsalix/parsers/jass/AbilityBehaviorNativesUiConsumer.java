/*
 * Wraps one of two static methods of AbilityBehaviorNatives as a Consumer of OrderButtonUI. It
 * passes the stored text and the accepted button to the method chosen by classId: 0 picks the
 * first, and any other value picks the default.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.OrderButtonUI;

import java.util.function.Consumer;

public final class AbilityBehaviorNativesUiConsumer implements Consumer<OrderButtonUI> {
	public final String text;
	public final byte classId;

	public AbilityBehaviorNativesUiConsumer(final String text, final byte classId) {
		this.classId = classId;
		this.text = text;
	}

	@Override
	public void accept(final OrderButtonUI button) {
		switch (this.classId) {
		case 0:
			AbilityBehaviorNatives.$r8$lambda$OhOWwOaTgfTr_Ksn2c6EXnrZEHQ(this.text, button);
			// Without this break, case 0 would fall through and run the default method as well.
			break;
		default:
			AbilityBehaviorNatives.$r8$lambda$YQLib28zXgePzgMrsNLnyWi4MAg(this.text, button);
		}
	}

}
