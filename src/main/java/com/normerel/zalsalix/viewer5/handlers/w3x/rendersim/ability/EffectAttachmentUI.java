/*
 * Pairs a model path with a list of attachment point names; both are set once and returned as
 * stored, with the list reference kept rather than copied.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability;

import java.util.List;

public class EffectAttachmentUI {
	private final String modelPath;
	private final List<String> attachmentPoint;

	public EffectAttachmentUI(final String modelPath, final List<String> attachmentPoint) {
		this.modelPath = modelPath;
		this.attachmentPoint = attachmentPoint;
	}

	public List<String> getAttachmentPoint() {
		return this.attachmentPoint;
	}

	public String getModelPath() {
		return this.modelPath;
	}
}
