/*
 * reset clears the target, the check calls back, and getTarget reads the result. targetOk keeps
 * the widget that the ability names, so the caller should act on getTarget rather than on the
 * widget it asked about.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;

/**
 * Keeps the widget that an ability takes an order at, which may be another one than asked; null
 * when the widget cannot be taken.
 */
public class CWidgetAbilityTargetCheckReceiver implements AbilityTargetCheckReceiver<CWidget> {
	/** The one receiver that the interface reuses for its checks; reset it before each. */
	public static final CWidgetAbilityTargetCheckReceiver INSTANCE = new CWidgetAbilityTargetCheckReceiver();

	private CWidget target;

	public CWidgetAbilityTargetCheckReceiver reset() {
		// Without this, a check that calls nothing would leave the previous check's widget in
		// place.
		this.target = null;
		return this;
	}

	public CWidget getTarget() {
		return this.target;
	}

	@Override
	public void targetOk(final CWidget target) {
		this.target = target;
	}

	@Override
	public void targetCheckFailed(final String commandStringErrorKey) {
		this.target = null;
	}

	@Override
	public void orderIdNotAccepted() {
		this.target = null;
	}
}
