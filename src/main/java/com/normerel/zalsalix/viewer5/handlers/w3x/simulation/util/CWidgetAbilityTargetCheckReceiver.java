package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;

/**
 * Keeps the widget that an ability takes an order at, which may be another one than asked; null
 * when the widget cannot be taken. The interface reuses {@link #INSTANCE}, resetting it before
 * each check.
 */
public class CWidgetAbilityTargetCheckReceiver implements AbilityTargetCheckReceiver<CWidget> {
	public static final CWidgetAbilityTargetCheckReceiver INSTANCE = new CWidgetAbilityTargetCheckReceiver();

	private CWidget target;

	public CWidgetAbilityTargetCheckReceiver reset() {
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
