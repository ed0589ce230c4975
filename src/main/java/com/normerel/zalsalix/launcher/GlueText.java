package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.ZalsalixGdxMapScreen;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.GameLanguage;
import com.normerel.zalsalix.datasources.GraphicsSettings;
import com.normerel.zalsalix.units.DataTable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the game's string files for the launcher's own labels, and splits the
 * game's colour escapes into coloured runs.
 */
public final class GlueText {
	private static final String CAMPAIGN_PREFIX = "CAMP_";

	/**
	 * Labels the launcher has its own text for; the game's text is used for them
	 * only when the data speaks the launcher's language.
	 */
	private static final Set<String> OWN_KEYS = new HashSet<String>(Arrays.asList("ADD", "ADVANCED_OPTIONS", "BACK",
			"CAMPAIGN_VERSION_CLASSIC", "CAMPAIGN_VERSION_REFORGED", "CANCEL", "CHANGE_PORTRAIT",
			"COLON_ELAPSED_TIME", "COLON_MAP_SIZE", "COLON_OBSERVERS", "COLON_PLAYERS", "COLON_RACE", "COLON_SAVED",
			"COLON_SUGGESTED_PLAYERS", "COLON_TILESET", "COLOR", "COMPUTER_INSANE", "COMPUTER_NEWBIE",
			"COMPUTER_NORMAL", "CONTINUE", "DEFEAT", "DELETE", "EASY", "HARD", "KEY_ADD", "KEY_CAMPAIGN",
			"KEY_CUSTOM_CAMPAIGNS", "KEY_CUSTOM_GAME", "KEY_DELETE", "KEY_LOAD_GAME", "KEY_LOAD_SAVED_GAME",
			"KEY_LOCAL_AREA_NETWORK", "KEY_NEUTRAL", "KEY_OPTIONS", "KEY_QUIT", "KEY_SELECT", "KEY_START_GAME",
			"KEY_VIEW_REPLAY", "KILLED", "LOAD_GAME", "LOCK_TEAMS", "MAP_SIZE", "NEW_PROFILE", "NONE", "NORMAL", "OK",
			"OPEN", "CLOSED", "PLAYER", "PLAYERS", "RACE", "RANDOM", "RANDOM_HERO", "RANDOM_RACES", "RAZED",
			"REPLAY_CONFIRM", "RESTART", "SCORE", "SCORE_TAB_HEROES", "SCORE_TAB_STRUCTURES", "SCORE_TAB_UNITS",
			"SELECT", "SELECT_DIFFICULTY_LEVEL", "SUGGESTED_PLAYERS", "TEAM", "TEAM_FORMAT", "TILESET", "VICTORY",
			"WATCH_REPLAY", "HUMAN", "ORC", "UNDEAD", "NIGHT_ELF", "COLOR_RED", "COLOR_BLUE", "COLOR_TEAL",
			"COLOR_PURPLE", "COLOR_YELLOW", "COLOR_ORANGE", "COLOR_GREEN", "COLOR_PINK", "COLOR_GRAY",
			"COLOR_LIGHT_BLUE", "COLOR_DARK_GREEN", "COLOR_BROWN", "COLOR_MAROON", "COLOR_NAVY", "COLOR_TURQUOISE",
			"COLOR_VIOLET", "COLOR_WHEAT", "COLOR_PEACH", "COLOR_MINT", "COLOR_LAVENDER", "COLOR_COAL", "COLOR_SNOW",
			"COLOR_EMERALD", "COLOR_PEANUT"));

	/**
	 * Matches KEY "text" with an optional trailing comma. The text runs to the last quote on the
	 * line, so quotes inside it are kept.
	 */
	private static final Pattern STRING_LINE = Pattern.compile("^\\s*([A-Za-z0-9_]+)\\s+\"(.*)\"\\s*,?\\s*$");

	private GlueText() {
	}

	/** Drops own labels whose text is the same as in the base, so they are not shown untranslated. */
	public static void dropUntranslated(final Map<String, String> strings, final Map<String, String> base) {
		// Changes strings in place, and only for the launcher's own labels.
		for (final String key : OWN_KEYS) {
			final String value = strings.get(key);
			if (value != null && value.equals(base.get(key))) {
				strings.remove(key);
			}
		}
	}

	/** The set of label keys the launcher has its own text for. */
	public static Set<String> ownKeys() {
		return OWN_KEYS;
	}

	private static void flush(final List<Run> runs, final StringBuilder run, final int colour) {
		// Empty runs are never added, so escapes next to each other leave no empty runs behind.
		if (run.length() > 0) {
			runs.add(new Run(run.toString(), colour));
			run.setLength(0);
		}
	}

	/** The string with its colour escapes removed. */
	public static String plain(final String raw) {
		final StringBuilder out = new StringBuilder();
		for (final Run run : runs(raw)) {
			out.append(run.text);
		}
		return out.toString();
	}

	/**
	 * Read the game's string files from a source, whatever its kind.
	 *
	 * @return the strings, or null when the source lacks the first string file
	 */
	public static Map<String, String> read(final DataSource source) throws IOException {
		// Without the first string file the source counts as having no strings at all. Later files
		// are read only when present.
		if (!source.has(SkinArt.STRING_FILES[0])) {
			return null;
		}
		final Map<String, String> strings = new LinkedHashMap<String, String>();
		for (final String file : SkinArt.STRING_FILES) {
			if (!source.has(file)) {
				continue;
			}
			try (InputStream input = source.getResourceAsStream(file);
					BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					final Matcher matcher = STRING_LINE.matcher(line);
					if (matcher.matches()) {
						// Keys are upper-cased, and the first file to define a key wins.
						strings.putIfAbsent(matcher.group(1).toUpperCase(Locale.ROOT), matcher.group(2));
					}
				}
			}
		}
		return strings;
	}

	/**
	 * Split a string into runs by its {@code |c} colour and {@code |r} reset
	 * escapes.
	 */
	public static List<Run> runs(final String raw) {
		final ArrayList<Run> out = new ArrayList<Run>();
		final StringBuilder run = new StringBuilder();
		int colour = 0;
		// Example: "|cffff0000Red|r done" gives "Red" in 0xffff0000, then " done" with colour
		// zero.
		for (int i = 0; i < raw.length();) {
			final char c = raw.charAt(i);
			if (c == '|' && i + 1 < raw.length()) {
				final char code = Character.toLowerCase(raw.charAt(i + 1));
				// A colour escape needs eight hex digits after "|c"; a shorter tail is kept as
				// text.
				if (code == 'c' && i + 10 <= raw.length()) {
					try {
						// Parsed as a long and narrowed, so all 32 bits are kept: "ffff0000" would
						// overflow Integer.parseInt, and here comes out as a negative int.
						final int next = (int) Long.parseLong(raw.substring(i + 2, i + 10), 16);
						flush(out, run, colour);
						colour = next;
						i += 10;
						continue;
					} catch (final NumberFormatException ignored) {
						// A malformed escape is kept as text.
					}
				} else if (code == 'r') {
					flush(out, run, colour);
					colour = 0;
					i += 2;
					continue;
				}
			}
			// A lone "|" or an unknown escape is kept as text, and the character after it is read
			// on its own.
			run.append(c);
			++i;
		}
		flush(out, run, colour);
		return out;
	}

	/**
	 * Read the game's string files. When the configured language differs from the
	 * data's locale, campaign strings missing from them are taken from the base
	 * data, and own labels that say the same as the base are dropped.
	 */
	public static Map<String, String> read(final DataTable dataTable, final DataSource source)
			throws IOException {
		final Map<String, String> strings = read(source);
		final String locale = GameLanguage.configured(dataTable);
		// Filling in happens only when a language is configured and it differs from the data's
		// locale after canonical().
		if (strings != null && !locale.isEmpty() && !locale.equals(GameLanguage.canonical(GraphicsSettings.locale(dataTable)))) {
			final DataSource base = ZalsalixGdxMapScreen.parseDataSources(dataTable, "");
			try {
				final Map<String, String> template = read(base);
				if (template != null) {
					for (final Map.Entry<String, String> entry : template.entrySet()) {
						if (entry.getKey().startsWith(CAMPAIGN_PREFIX)) {
							// putIfAbsent keeps the data's own campaign strings; only missing
							// CAMP_ keys come from the base.
							strings.putIfAbsent(entry.getKey(), entry.getValue());
						}
					}
					dropUntranslated(strings, template);
				}
			} finally {
				// The base is closed even when reading it throws.
				base.close();
			}
		}
		return strings;
	}

	/**
	 * The string to paint: the game's when it may be used, otherwise the caller's
	 * own.
	 *
	 * @param key  the label key
	 * @param own  what the game's files say, or null when they say nothing
	 * @param ours the launcher's own text
	 */
	public static String shown(final String key, final String own, final String ours) {
		// The key is upper-cased to match OWN_KEYS. When the game's files say nothing, the
		// launcher's text is always used.
		if (own == null || (!LauncherLanguage.dataSpeaksLauncherLanguage() && OWN_KEYS.contains(key.toUpperCase(Locale.ROOT)))) {
			return ours;
		}
		return own;
	}

	/** One run of text with the colour it is drawn in. */
	public static final class Run {
		/** The text to draw. */
		public final String text;

		/** The colour from the escape before it, as written; zero where there is none. */
		public final int colour;

		public Run(final String text, final int colour) {
			this.text = text;
			this.colour = colour;
		}
	}
}
