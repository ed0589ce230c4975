package com.normerel.zalsalix.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The launcher's record of the games played, one line per game.
 *
 * <p>The file is tab-separated. The first line is {@code #v<version>} and the
 * lines beginning with {@code #} are comments. A {@code #columns} line names the
 * fields of the lines that follow it, so that each field is found by its name
 * rather than by its place; a column that a line does not have is read as a
 * missing value.
 */
public final class MatchLog {
	/** The name of the log file in the data folder. */
	public static final String FILE = "matches.tsv";

	/** The version of the file format. */
	public static final int VERSION = 4;

	/** The start of the line that names the columns. */
	private static final String COLUMNS_MARK = "#columns";

	/** The line that gives the version of the format. */
	private static final String VERSION_LINE = "#v" + VERSION;

	/**
	 * The columns in the order in which they are written, also used for lines
	 * that come before any columns line.
	 */
	static final String[] COLUMNS = { "time", "source", "result", "race", "map", "mapName", "campaign",
		"customCampaign", "seconds", "difficulty", "totalScore", "heroScore", "unitScore", "resourceScore", "flags",
		"kind", "mapKey", "mapHash", "opponents", "actions", "replay", "chosenRace", "heroesKilled", "unitsKilled",
		"unitsTrained", "structuresBuilt", "structuresRazed", "team", "color" };

	/** The value of a number that is missing. */
	private static final int NONE = -1;

	/** The flag of a game whose result reports cheats. */
	public static final String FLAG_CHEAT = "cheat";

	/** The flag of a game that was started from a saved game. */
	public static final String FLAG_SAVE_LOADED = "saveLoaded";

	/** The flag of a game that was watched as an observer. */
	public static final String FLAG_OBSERVER = "observer";

	/** The flag of a game that left a replay. */
	public static final String FLAG_REPLAY = "replay";

	/** The flag of the lines taken over from the old statistics file. */
	public static final String FLAG_LEGACY = "legacy";

	/** The old statistics file that the log takes over. */
	private static final String STATS_FILE = "stats";

	/**
	 * A game that ended.
	 *
	 * <p>Missing texts are empty; missing numbers are {@link #NONE}.
	 */
	public static final class Match {
		public long time;

		public String source = "";

		public String result = "";

		public int race;

		public String map = "", mapName = "";

		public int campaign = NONE;
		public String customCampaign = "";

		public int seconds = NONE;

		public String difficulty = "";

		public int totalScore = NONE, heroScore = NONE, unitScore = NONE, resourceScore = NONE;

		public int heroesKilled = NONE, unitsKilled = NONE, unitsTrained = NONE, structuresBuilt = NONE;

		public int structuresRazed = NONE;

		public int team = NONE, color = NONE;

		public String mapKey = "";

		public String mapHash = "";

		/** The opponents' tokens, separated by commas. */
		public String opponents = "";

		public int actions = NONE;

		/** The file name of the replay, without its folder. */
		public String replay = "";

		public int chosenRace = NONE;

		/** The flags, separated by commas. */
		public String flags = "";

		public String kind = "";

		/** Builds the record of a game from its result. */
		public static Match of(GameResult result, int race, long time) {
			Match match = new Match();
			match.time = time;
			match.source = text(result.source);
			match.result = text(result.result);
			match.race = race;
			match.map = text(result.map);
			match.mapName = text(result.mapName);
			// Any negative campaign collapses to NONE, which is -1, so a missing value and a
			// negative one read back alike.
			match.campaign = (result.campaign < 0) ? NONE : result.campaign;
			match.customCampaign = text(result.customCampaign);
			// The seconds are kept only with a score; a negative count is stored as 0, so only a
			// game without a score has no seconds.
			match.seconds = (result.score != null) ? Math.max(0, result.seconds) : NONE;
			match.difficulty = text(result.difficulty);
			if (result.score != null) {
				match.totalScore = result.score.totalScore;
				match.heroScore = result.score.heroScore;
				match.unitScore = result.score.unitScore;
				match.resourceScore = result.score.resourceScore;
				match.heroesKilled = result.score.heroesKilled;
				match.unitsKilled = result.score.unitsKilled;
				match.unitsTrained = result.score.unitsTrained;
				match.structuresBuilt = result.score.structuresBuilt;
				match.structuresRazed = result.score.structuresRazed;
			}
			match.kind = text(result.kind);
			match.mapKey = text(result.mapKey);
			match.mapHash = text(result.mapHash);
			StringBuilder opponents = new StringBuilder();
			for (GameResult.Opponent opponent : result.opponents) {
				opponents.append((opponents.length() > 0) ? "," : "").append(opponent.token());
			}
			match.opponents = opponents.toString();
			// Zero actions is stored as missing, not as 0.
			match.actions = (result.actions > 0) ? result.actions : NONE;
			match.chosenRace = (result.chosenRace < 0) ? NONE : result.chosenRace;
			match.team = (result.team < 0) ? NONE : result.team;
			match.color = (result.color < 0) ? NONE : result.color;
			List<String> flags = new ArrayList<>();
			if (result.cheat) {
				flags.add(FLAG_CHEAT);
			}
			if (result.saveLoaded) {
				flags.add(FLAG_SAVE_LOADED);
			}
			if (result.observer) {
				flags.add(FLAG_OBSERVER);
			}
			String replayPath = text(result.replay);
			if (!replayPath.isEmpty()) {
				flags.add(FLAG_REPLAY);
				// With no slash of either kind, lastIndexOf gives -1 and the whole path is kept;
				// "maps\\r/a.w3g" gives "a.w3g".
				match.replay = replayPath.substring(
					Math.max(replayPath.lastIndexOf('/'), replayPath.lastIndexOf('\\')) + 1);
			}
			// An empty list joins to "", so a game without flags writes an empty field.
			match.flags = String.join(",", flags);
			return match;
		}

		private static String text(String value) {
			return (value == null) ? "" : value;
		}

		public boolean hasFlag(String flag) {
			// A flag containing a comma could never be found, as the field is split on commas.
			return java.util.Arrays.asList(flags.split(",")).contains(flag);
		}

		public boolean hasScore() {
			// Only the total is checked; Match.of sets all the scores together, from the same
			// result.
			return totalScore != NONE;
		}

		public boolean legacy() {
			return hasFlag(FLAG_LEGACY);
		}

		/** The opponents, parsed from the tokens in {@link #opponents}. */
		public List<GameResult.Opponent> opponentList() {
			List<GameResult.Opponent> list = new ArrayList<>();
			if (!opponents.isEmpty()) {
				for (String token : opponents.split(",")) {
					GameResult.Opponent opponent = GameResult.Opponent.ofToken(token);
					if (opponent != null) {
						list.add(opponent);
					}
				}
			}
			return list;
		}
	}

	private final File file;

	private final File stats;

	public MatchLog(File dataDir) {
		this.file = new File(dataDir, FILE);
		this.stats = new File(dataDir, STATS_FILE);
	}

	/** The columns line of the current format. */
	private static String columnsLine() {
		return COLUMNS_MARK + "\t" + String.join("\t", COLUMNS) + "\n";
	}

	/** Whether the last columns line in the file is that of the current format. */
	private static boolean currentColumns(File file) throws IOException {
		String last = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith(COLUMNS_MARK + "\t")) {
				last = line;
			}
		}
		// readAllLines drops the line break that columnsLine ends with, so it is put back before
		// comparing.
		return (last != null) && last.concat("\n").equals(columnsLine());
	}

	/** Whether the last byte of the file is a line break. */
	private static boolean endsWithLineBreak(File file) throws IOException {
		try (RandomAccessFile file2 = new RandomAccessFile(file, "r")) {
			// The caller must check that the file is not empty; for a zero length the seek would
			// go to -1.
			file2.seek(file2.length() - 1);
			return file2.read() == '\n';
		}
	}

	/**
	 * Escapes a field: tab, line breaks and backslash are written with a
	 * backslash, so that each game stays on one line.
	 */
	public static String escape(String value) {
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '\t':
				builder.append("\\t");
				break;
			case '\n':
				builder.append("\\n");
				break;
			case '\r':
				builder.append("\\r");
				break;
			case '\\':
				builder.append("\\\\");
				break;
			default:
				builder.append(ch);
				break;
			}
		}
		return builder.toString();
	}

	/** Formats a game as one line of the log, in the order of {@link #COLUMNS}. */
	public static String format(Match match) {
		// The order of these cells must match COLUMNS exactly; a new column is added there, here
		// and in parseLine.
		String[] cells = new String[] {
			Long.toString(match.time),
			match.source,
			match.result,
			Integer.toString(match.race),
			match.map,
			match.mapName,
			number(match.campaign),
			match.customCampaign,
			number(match.seconds),
			match.difficulty,
			number(match.totalScore),
			number(match.heroScore),
			number(match.unitScore),
			number(match.resourceScore),
			match.flags,
			match.kind,
			match.mapKey,
			match.mapHash,
			match.opponents,
			number(match.actions),
			match.replay,
			number(match.chosenRace),
			number(match.heroesKilled),
			number(match.unitsKilled),
			number(match.unitsTrained),
			number(match.structuresBuilt),
			number(match.structuresRazed),
			number(match.team),
			number(match.color) };
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < cells.length; i++) {
			if (i > 0) {
				builder.append('\t');
			}
			builder.append(escape(cells[i]));
		}
		// Every line ends with a break, because parseText drops a last piece that has none.
		return builder.append('\n').toString();
	}

	/** The first lines of a new log file. */
	private static String header() {
		return VERSION_LINE + "\n" + columnsLine();
	}

	private static Map<String, Integer> indexOf(String[] columns) {
		Map<String, Integer> index = new HashMap<>();
		for (int i = 0; i < columns.length; i++) {
			// If a name appears twice, the later position wins.
			index.put(columns[i], i);
		}
		return index;
	}

	private static int number(String[] cells, Map<String, Integer> index, String column, int absent) {
		String value = value(cells, index, column);
		// A field that is not a number throws NumberFormatException, which parseLine turns into a
		// skipped line.
		return value.isEmpty() ? absent : Integer.parseInt(value);
	}

	/** Reads the games in a log file; an unreadable file gives an empty list. */
	public static List<Match> parse(File file) {
		if (!file.isFile()) {
			return new ArrayList<>();
		}
		String content;
		try (InputStream in = Files.newInputStream(file.toPath())) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
			}
			content = new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		catch (IOException | RuntimeException e) {
			LauncherLog.w("Unable to read the match log", e);
			return new ArrayList<>();
		}
		return parseText(content);
	}

	private static Match parseLine(String[] cells, Map<String, Integer> columns) {
		// a line with more fields than the columns is skipped
		if (cells.length > (Collections.max(columns.values()) + 1)) {
			return null;
		}
		try {
			Match match = new Match();
			// The time is required: an empty or non-numeric time throws and the line is skipped.
			match.time = Long.parseLong(value(cells, columns, "time"));
			match.source = value(cells, columns, "source");
			match.result = value(cells, columns, "result");
			// A line without a result is not a game.
			if (match.result.isEmpty()) {
				return null;
			}
			// A missing race reads as 0, not NONE, unlike the other numbers.
			match.race = number(cells, columns, "race", 0);
			match.map = value(cells, columns, "map");
			match.mapName = value(cells, columns, "mapName");
			match.campaign = number(cells, columns, "campaign");
			match.customCampaign = value(cells, columns, "customCampaign");
			match.seconds = number(cells, columns, "seconds");
			match.difficulty = value(cells, columns, "difficulty");
			match.totalScore = number(cells, columns, "totalScore");
			match.heroScore = number(cells, columns, "heroScore");
			match.unitScore = number(cells, columns, "unitScore");
			match.resourceScore = number(cells, columns, "resourceScore");
			match.flags = value(cells, columns, "flags");
			match.kind = value(cells, columns, "kind");
			match.mapKey = value(cells, columns, "mapKey");
			match.mapHash = value(cells, columns, "mapHash");
			match.opponents = value(cells, columns, "opponents");
			match.actions = number(cells, columns, "actions");
			match.replay = value(cells, columns, "replay");
			match.chosenRace = number(cells, columns, "chosenRace");
			match.heroesKilled = number(cells, columns, "heroesKilled");
			match.unitsKilled = number(cells, columns, "unitsKilled");
			match.unitsTrained = number(cells, columns, "unitsTrained");
			match.structuresBuilt = number(cells, columns, "structuresBuilt");
			match.structuresRazed = number(cells, columns, "structuresRazed");
			match.team = number(cells, columns, "team");
			match.color = number(cells, columns, "color");
			return match;
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	/** Parses the text of a log file. */
	public static List<Match> parseText(String content) {
		List<Match> matches = new ArrayList<>();
		Map<String, Integer> columns = indexOf(COLUMNS);
		// The -1 limit keeps the trailing piece: "a\nb\n" splits into "a", "b" and "", and "a\nb"
		// into "a" and "b", whose "b" is then skipped.
		String[] lines = content.split("\n", -1);
		// the piece after the last line break is skipped, as a line without a break is incomplete
		for (int i = 0; i < (lines.length - 1); i++) {
			String line = lines[i];
			if (line.isEmpty()) {
				continue;
			}
			if (line.charAt(0) == '#') {
				if (line.startsWith(COLUMNS_MARK + "\t")) {
					// a columns line applies to the lines that follow it
					columns = indexOf(line.substring(COLUMNS_MARK.length() + 1).split("\t", -1));
				}
				continue;
			}
			Match match = parseLine(line.split("\t", -1), columns);
			if (match != null) {
				matches.add(match);
			}
		}
		return matches;
	}

	/** Reverses the escape of a field. */
	public static String unescape(String value) {
		if (value.indexOf('\\') < 0) {
			return value;
		}
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			// A backslash at the very end has nothing to escape and is kept as it is.
			if ((ch == '\\') && ((i + 1) < value.length())) {
				char next = value.charAt(i + 1);
				switch (next) {
				case 't':
					builder.append('\t');
					i++;
					break;
				case 'n':
					builder.append('\n');
					i++;
					break;
				case 'r':
					builder.append('\r');
					i++;
					break;
				default:
					// any other escaped character stands for itself
					builder.append(next);
					i++;
					break;
				}
			}
			else {
				builder.append(ch);
			}
		}
		return builder.toString();
	}

	private static String value(String[] cells, Map<String, Integer> columns, String column) {
		Integer index = columns.get(column);
		// A column that the current columns line does not name reads as empty, hence as missing.
		return ((index == null) || (index >= cells.length)) ? "" : unescape(cells[index]);
	}

	private static int number(String[] cells, Map<String, Integer> columns, String column) {
		return number(cells, columns, column, NONE);
	}

	/** Formats a number, empty when it is missing. */
	private static String number(int value) {
		return (value == NONE) ? "" : Integer.toString(value);
	}

	/**
	 * Appends games to the log file.
	 *
	 * @return whether they were written
	 */
	private boolean write(List<Match> matches) {
		StringBuilder missing = new StringBuilder();
		try {
			boolean terminated;
			// The header goes only into a missing or empty file; it already holds the current
			// columns line.
			if (file.isFile() && (file.length() > 0)) {
				terminated = endsWithLineBreak(file);
			}
			else {
				missing.append(header());
				terminated = true;
			}
			if (!terminated) {
				// an unterminated last line must not run into the new one
				missing.append('\n');
			}
			// Adding a column makes the last columns line in an existing file stale, so a new one
			// is written before the new games.
			if (file.isFile() && (file.length() > 0) && !currentColumns(file)) {
				// the file's columns are of an older format; the current ones apply from here
				missing.append(columnsLine());
			}
			for (Match match : matches) {
				missing.append(format(match));
			}
			file.getParentFile().mkdirs();
			// All the text, with any header, break and columns line, is appended in a single
			// write.
			byte[] bytes = missing.toString().getBytes(StandardCharsets.UTF_8);
			try (OutputStream out = Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND)) {
				out.write(bytes);
			}
			return true;
		}
		catch (IOException | RuntimeException e) {
			LauncherLog.w("Unable to record the game in the match log", e);
			return false;
		}
	}

	/** Adds a game that has just ended at the end of the log. */
	public synchronized boolean append(Match match) {
		// Migration must run first: once this append creates the file, migrate sees it and never
		// takes over the statistics.
		migrate();
		return write(Arrays.asList(match));
	}

	public File file() {
		return file;
	}

	/** Creates the log from the old statistics file, if there is no log yet. */
	public synchronized void migrate() {
		// This runs only while there is no log; if reading the statistics fails, nothing is
		// created and the next call tries again.
		if (file.exists() || !stats.isFile()) {
			return;
		}
		List<Match> imported = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(stats.toPath(), StandardCharsets.UTF_8)) {
				String[] cells = line.split("\t", -1);
				// Lines with fewer than three fields are not games and are skipped; a line whose
				// time or race is not a number is skipped too.
				if (cells.length < 3) {
					continue;
				}
				try {
					Match match = new Match();
					match.time = Long.parseLong(cells[0]);
					// the old statistics hold only the time, the result and the race
					match.source = "custom";
					match.result = cells[1];
					// Spaces around the race are removed before parsing.
					match.race = Integer.parseInt(cells[2].trim());
					match.flags = FLAG_LEGACY;
					imported.add(match);
				}
				catch (NumberFormatException e) {
					continue;
				}
			}
		}
		catch (IOException | RuntimeException e) {
			LauncherLog.w("Unable to read the statistics to take them over", e);
			return;
		}
		// The header is written even when nothing was imported, so an empty statistics file still
		// creates the log and ends migration.
		StringBuilder content = new StringBuilder(header());
		for (Match match : imported) {
			content.append(format(match));
		}
		ProfileStorage.writeAtomically(file, content.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Reads the games in the log, after taking over the old statistics if needed. */
	public synchronized List<Match> read() {
		migrate();
		return parse(file);
	}
}
