package com.normerel.zalsalix.android;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.normerel.zalsalix.launcher.LauncherLanguage;

import java.util.Locale;

/**
 * Resources in one of the launcher's languages, made once and kept while the language and the
 * plain configuration stay the same.
 */
final class LanguageResources {
	private String code;
	private Configuration plain;
	private Resources resources;

	/** The resources in the launcher's current language. */
	Resources get(final Context context, final Resources base) {
		return get(context, base, LauncherLanguage.current());
	}

	/**
	 * The resources in the given language; an empty or unlisted code, or the language that the
	 * plain resources already have, gives the plain resources.
	 */
	synchronized Resources get(final Context context, final Resources base, final String code) {
		if (code == null || LauncherLanguage.index(code) < 0) {
			return base;
		}
		final Locale locale = LauncherLanguage.locale(code);
		final Configuration configuration = base.getConfiguration();
		if (locale.equals(configuration.getLocales().get(0))) {
			return base;
		}
		if (resources == null || !code.equals(this.code) || !configuration.equals(plain)) {
			final Configuration chosen = new Configuration(configuration);
			chosen.setLocale(locale);
			resources = context.createConfigurationContext(chosen).getResources();
			this.code = code;
			plain = new Configuration(configuration);
		}
		return resources;
	}
}
