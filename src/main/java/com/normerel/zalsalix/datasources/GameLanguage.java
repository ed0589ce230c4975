package com.normerel.zalsalix.datasources;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mpq.MPQArchive;

/**
 * The game language: the {@code Locale} value of the {@code Language} section of the preferences, and the
 * locale folders and archives derived from it. Locale modules are {@code _locales\{xxxx}.w3mod} folders
 * inside a {@code .w3mod}; archive sources use {@code {xxxx}-war3local.mpq}.
 */
public final class GameLanguage {

	/**
	 * Known locale codes with their display names, in menu order.
	 */
	private static final String[][] NAMES = { //
			{"enUS", "English (US)"}, {"enGB", "English (UK)"}, {"deDE", "Deutsch"}, {"esES", "Español"}, //
			{"esMX", "Español (México)"}, {"frFR", "Français"}, {"itIT", "Italiano"}, {"plPL", "Polski"}, //
			{"ptBR", "Português (Brasil)"}, {"ruRU", "Russian"}, {"koKR", "Korean"}, {"zhTW", "Chinese (Traditional)"}, //
			{"zhCN", "Chinese (Simplified)"}, {"jaJP", "Japanese"}};

	public static final String KEY_LOCALE = "Locale";

	public static final String SECTION = "Language";

	private static final java.util.regex.Pattern CODE = java.util.regex.Pattern.compile("(?i)[a-z]{4}");

	private static final java.util.regex.Pattern MODULE_LAYER = java.util.regex.Pattern
			.compile("(?i)(.*\\\\_locales\\\\)([a-z]{4})(\\.w3mod)");

	private static final java.util.regex.Pattern MPQ_LAYER = java.util.regex.Pattern
			.compile("(?i)([a-z]{4})(-war3local\\.mpq)");

	/**
	 * The language used in game, blank until {@link #useInGame} runs.
	 */
	private static volatile String inGame = "";

	private static volatile String skinLanguage = "";

	private GameLanguage() {
	}

	/**
	 * Stores a language in the Language section of {@code preferences}, creating the section when it is missing.
	 */
	public static void apply(final DataTable preferences, final String key) {
		if (preferences == null) {
			return;
		}
		Element section = preferences.get(SECTION);
		if (section == null) {
			section = new Element(SECTION, preferences);
			preferences.put(SECTION, section);
		}
		section.setField(KEY_LOCALE, canonical(key));
	}

	/**
	 * Archive locale ID for a language, {@code 1033} (enUS) for anything not listed.
	 */
	public static int archiveLocale(final String key) {
		return switch (canonical(key)) {
			case "deDE" -> 1031;
			case "esES" -> 1034;
			case "esMX" -> 2058;
			case "frFR" -> 1036;
			case "itIT" -> 1040;
			case "jaJP" -> 1041;
			case "koKR" -> 1042;
			case "plPL" -> 1045;
			case "ptBR" -> 1046;
			case "ruRU" -> 1049;
			case "zhCN" -> 2052;
			case "zhTW" -> 1028;
			default -> 1033;
		};
	}

	/**
	 * A four-letter locale code in {@code xxYY} form, or blank for anything else.
	 */
	public static String canonical(final String name) {
		// Any four letters pass, not only listed codes, so "abcd" becomes "abCD".
		if ((name == null) || !CODE.matcher(name.trim()).matches()) {
			return "";
		}
		final String trimmed = name.trim();
		// "ENUS" and " enus " both give "enUS".
		return trimmed.substring(0, 2).toLowerCase(Locale.ROOT) + trimmed.substring(2).toUpperCase(Locale.ROOT);
	}

	/**
	 * The locale folder inside a map for a language, or null for enUS and non-codes.
	 */
	public static String mapFolder(final String key) {
		final String name = canonical(key);
		// A blank result also covers null and codes that are not four letters.
		if (name.isEmpty() || name.equals("enUS")) {
			return null;
		}
		return "_Locales/" + name + ".w3mod/";
	}

	/**
	 * The layer list with the language's locale layer inserted right after the first layer that has a locale
	 * form, or the list unchanged when that layer already is in the language.
	 */
	public static List<String> prefixes(final List<String> bases, final String key) {
		final String name = canonical(key);
		if (name.isEmpty()) {
			return bases;
		}
		final String locale = name.toLowerCase(Locale.ROOT);
		for (int i = 0; i < bases.size(); i++) {
			// Slashes become backslashes so either form matches, and the inserted layer keeps
			// backslashes.
			final String base = bases.get(i).trim().replace('/', '\\');
			final java.util.regex.Matcher module = MODULE_LAYER.matcher(base);
			final java.util.regex.Matcher mpq = MPQ_LAYER.matcher(base);
			// Swaps only the code. "x\_locales\enus.w3mod" with deDE gives
			// "x\_locales\dede.w3mod", and "enUS-war3local.mpq" gives "dede-war3local.mpq". A
			// module path needs a backslash before "_locales".
			final String localized = module.matches() ? module.group(1) + locale + module.group(3)
					: (mpq.matches() ? locale + mpq.group(2) : null);
			if (localized == null) {
				continue;
			}
			// The comparison ignores case, so a layer already in this language ends the search.
			// Only the first layer with a locale form is ever considered.
			if (localized.equalsIgnoreCase(base)) {
				break;
			}
			// Only this path copies the list; every other return hands back the caller's own list.
			final List<String> layered = new ArrayList<>(bases);
			layered.add(i + 1, localized);
			return layered;
		}
		return bases;
	}

	/**
	 * {@code folder}, a locale module, swapped to the sibling module for a language, or null when the language is
	 * not a code or the folder is no locale module.
	 */
	public static String siblingFolder(final String folder, final String key) {
		final String name = canonical(key);
		final String path = folder.replace('/', '\\');
		final java.util.regex.Matcher qualified = MODULE_LAYER.matcher(path);
		if (!name.isEmpty() && qualified.matches()) {
			return qualified.group(1) + name.toLowerCase(Locale.ROOT) + qualified.group(3);
		}
		return null;
	}

	/**
	 * The {@code _locales/{xxxx}.w3mod} child of {@code parent} for a language, or null when the language is not a
	 * code, the parent is blank, or the parent already is a locale module.
	 */
	public static String childFolder(final String parent, final String key) {
		final String name = canonical(key);
		// A null parent throws here rather than returning null.
		if (name.isEmpty() || parent.trim().isEmpty() || MODULE_LAYER.matcher(parent.replace('/', '\\')).matches()) {
			return null;
		}
		// Built with the platform separator, unlike siblingFolder, which always returns
		// backslashes.
		return new File(new File(parent, "_locales"), name.toLowerCase(Locale.ROOT) + ".w3mod").getPath();
	}

	public static String configured(final DataTable preferences) {
		final Element section = preferences == null ? null : preferences.get(SECTION);
		return section == null ? "" : canonical(section.getField(KEY_LOCALE));
	}

	/**
	 * The display name for a locale code, or the code itself when it is not listed.
	 */
	public static String displayName(final String key) {
		for (final String[] name : NAMES) {
			if (name[0].equalsIgnoreCase(key)) {
				return name[1];
			}
		}
		return key;
	}

	/**
	 * The configured language, or the graphics settings' locale when none is configured.
	 */
	public static String effective(final DataTable preferences) {
		final String configured = configured(preferences);
		return configured.isEmpty() ? canonical(GraphicsSettings.locale(preferences)) : configured;
	}

	/**
	 * The language used in game, enUS when none is set.
	 */
	public static String inGame() {
		// Blank before useInGame runs, or when neither the Language section nor the graphics
		// settings yield a code.
		return inGame.isEmpty() ? "enUS" : inGame;
	}

	public static String skinLanguage() {
		return skinLanguage;
	}

	/**
	 * The codes in menu order, followed by unlisted ones sorted and without duplicates.
	 */
	public static List<String> sorted(final List<String> keys) {
		final ArrayList<String> ordered = new ArrayList<>();
		for (final String[] name : NAMES) {
			// Membership is case-sensitive, so "enus" is not matched to "enUS" and lands among the
			// unlisted codes.
			if (keys.contains(name[0])) {
				ordered.add(name[0]);
			}
		}
		final ArrayList<String> unknown = new ArrayList<>();
		for (final String key : keys) {
			if (!ordered.contains(key) && !unknown.contains(key)) {
				unknown.add(key);
			}
		}
		Collections.sort(unknown);
		ordered.addAll(unknown);
		return ordered;
	}

	public static void useForSkin(final String key) {
		skinLanguage = canonical(key);
	}

	/**
	 * Sets the in-game language from the preferences and makes archives prefer its locale.
	 */
	public static void useInGame(final DataTable preferences) {
		inGame = effective(preferences);
		// Keeps the low 16 bits of the locale ID, e.g. 1031 for deDE.
		MPQArchive.preferredLocale = archiveLocale(inGame) & 0xFFFF;
	}
}
