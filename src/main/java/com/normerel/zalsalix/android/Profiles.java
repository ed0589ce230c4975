package com.normerel.zalsalix.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/** The android profile store: shared platform code, android paths. */
final class Profiles extends com.normerel.zalsalix.launcher.Profiles {
	/** The classic prefs file. */
	private static final String LEGACY_PREFS = "WarsmashWC3Engine";

	public Profiles(final Context context, final SharedPreferences own) {
		// The classic prefs file is opened private to the app and handed to the shared code with
		// the app's own prefs and the saves folder.
		super(new AndroidStore(context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)),
				new AndroidStore(own), saves(context));
	}

	/** The folder holding the profiles. */
	public static File saves(final Context context) {
		return ProfileStorageAndroid.saves(context);
	}

	@Override
	public void changed() {
		// Every change is mirrored through the android storage helper.
		ProfileStorageAndroid.mirror(this);
	}
}
