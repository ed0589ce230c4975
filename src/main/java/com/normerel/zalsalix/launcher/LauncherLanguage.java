package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.GameLanguage;
import com.normerel.zalsalix.units.DataTable;

import java.util.Locale;

/**
 * The launcher's language list and active selection.
 */
public final class LauncherLanguage {
	private LauncherLanguage() {
	}

	/** The English language code, the fallback for unknown codes. */
	public static final String ENGLISH = "enUS";

	/** Preference key for the launcher's own language choice. */
	public static final String KEY = "LauncherLanguage";

	/** Code + autonym pairs. */
	private static final String[][] LANGUAGES = {
			{"enUS", "English"},
			{"deDE", "Deutsch"},
			{"esES", "Español (España)"},
			{"esMX", "Español (Latinoamérica)"},
			{"frFR", "Français"},
			{"itIT", "Italiano"},
			{"koKR", "한국어"},
			{"plPL", "Polski"},
			{"ptBR", "Português (Brasil)"},
			{"ruRU", "Русский"},
			{"zhCN", "简体中文"},
			{"zhTW", "繁體中文"},
	};

	/** Resource folders in the same order, so a lookup is straightforward. */
	private static final String[] FOLDERS = {
			"values", "values-de", "values-es", "values-es-rMX", "values-fr", "values-it", "values-ko",
			"values-pl", "values-pt-rBR", "values-ru", "values-zh-rCN", "values-zh-rTW",
	};

	/**
	 * Exact, case-sensitive match on the code. Returns -1 for an unlisted code or null.
	 */
	public static int index(final String code) {
		for (int i = 0; i < LANGUAGES.length; i++) {
			if (LANGUAGES[i][0].equals(code)) {
				return i;
			}
		}
		return -1;
	}

	public static String folder(final String code) {
		final int index = index(code);
		// An unknown code gets index -1, clamped to 0, which is the English "values" folder.
		// FOLDERS must stay the same length and order as LANGUAGES.
		return FOLDERS[Math.max(0, index)];
	}

	public static Locale locale(final String code) {
		// supported() normalizes unknown codes to English.
		final String language = supported(code);
		// supported() always returns a listed four-letter code, split into language and region.
		// Example: "ptBR" gives Locale("pt", "BR").
		return new Locale(language.substring(0, 2), language.substring(2));
	}

	/** The ids and display names in the same order, for {@link #index}. */
	public static String[] codes() {
		final String[] codes = new String[LANGUAGES.length];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = LANGUAGES[i][0];
		}
		return codes;
	}

	public static String[] names() {
		final String[] names = new String[LANGUAGES.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = LANGUAGES[i][1];
		}
		return names;
	}

	/** The canonical id if it is listed, otherwise English. */
	public static String supported(final String code) {
		final String canonical = GameLanguage.canonical(code);
		return index(canonical) >= 0 ? canonical : ENGLISH;
	}

	/** The language the engine data plays with. */
	private static volatile String dataLanguage = ENGLISH;

	/** Sets the effective engine-data language (see {@link #dataLanguage}); null or empty means English. */
	public static void useData(final DataTable options) {
		// A null table stores English rather than an empty code.
		final String code = options == null ? "" : GameLanguage.effective(options);
		dataLanguage = code.isEmpty() ? ENGLISH : code;
	}

	/**
	 * Whether the engine data language is the launcher's current language.
	 */
	public static boolean dataSpeaksLauncherLanguage() {
		// current is always a listed code. A data language that is not listed never matches.
		return current.equals(dataLanguage);
	}

	/**
	 * volatile so a switch made on one thread is seen by readers on other threads.
	 */
	private static volatile String current = ENGLISH;

	/** The active launcher language. */
	public static String current() {
		return current;
	}

	/** Switches the launcher's language; unknown codes fall back to English. */
	public static void use(final String code) {
		current = supported(code);
	}
}
