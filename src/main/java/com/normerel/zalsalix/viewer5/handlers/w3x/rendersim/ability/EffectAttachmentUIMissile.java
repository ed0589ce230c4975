/*
 * Adds the flight arc to an attachment model; AbilityDataUI makes these from Missileart, with no
 * attachment points and the row's Missilearc as the arc.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability;

import java.util.List;

/**
 * The model of an ability's missile, with the arc it flies in.
 */
public class EffectAttachmentUIMissile extends EffectAttachmentUI {
	private final float arc;

	public EffectAttachmentUIMissile(final String modelPath, final List<String> attachmentPoint, final float arc) {
		super(modelPath, attachmentPoint);
		this.arc = arc;
	}

	public float getArc() {
		return this.arc;
	}
}
