/*
 * Declares a screen that shows one model with fog settings, can optionally play a mission, and can
 * swap the model to an alternate form and back.
 */
package com.normerel.zalsalix;

import com.normerel.zalsalix.viewer5.FogSettings;

public interface SingleModelScreen {

	public void setModel(String modelFullPath, FogSettings fgSettings);

	/**
	 * Returns false unless an implementer overrides it, so implementers need not support mission
	 * playback.
	 */
	default boolean playModelMission(final String path, final int campaign, final String missionName,
			final String difficulty) {
		return false;
	}

	public void unAlternateModelBackToNormal();

	public void alternateModelToBattlenet();
}
