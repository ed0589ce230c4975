package com.normerel.zalsalix.android;

import android.content.Context;

/**
 * Engine settings built from this device's saves folder, current profile and skin ini file.
 */
final class EngineSettings extends com.normerel.zalsalix.launcher.EngineSettings {

	/**
	 * All three values are read from the context here, at construction.
	 */
	public EngineSettings(final Context context) {
		super(Profiles.saves(context), GameCatalog.currentProfile(context), SkinCache.iniFile(context));
	}
}
