/*
 * Holds the outcome of one finished game and converts it to and from pretty-printed JSON through a
 * libGDX JsonValue tree. toJson always writes a core set of keys and writes optional ones only
 * when they differ from their defaults (null, empty, false, negative or CAMPAIGN_UNKNOWN), while
 * fromJson supplies defaults for any key that is absent. Opponents are stored as an array of
 * nested objects in JSON and also have a compact colon-separated token form. Small predicates
 * classify the result string, and describeFailure reduces an exception chain to one short message.
 */
package com.normerel.zalsalix.launcher;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonValue.PrettyPrintSettings;
import com.badlogic.gdx.utils.JsonValue.ValueType;
import com.badlogic.gdx.utils.JsonWriter.OutputType;
import com.badlogic.gdx.utils.SerializationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One finished game, written as JSON by {@link #toJson} and read back by {@link #fromJson}.
 */
public final class GameResult {
	/** The campaign is not part of this game. */
	public static final int CAMPAIGN_UNKNOWN = -2;

	/** Written as "version" by {@link #toJson}. */
	public static final int FORMAT = 4;
	
	/** Longest text {@link #describeFailure} returns. */
	private static final int MAX_REASON = 160;

	/**
	 * Values for the kind field; toJson omits the key when kind is empty.
	 */
	public static final String KIND_CAMPAIGN = "campaign";
	public static final String KIND_MELEE = "melee";
	public static final String KIND_CUSTOM = "custom";
	public static final String KIND_LAN = "lan";

	/**
	 * Compared against "crash", "error", "defeat" and "quit" by the predicates below; fromJson
	 * uses "quit" when the key is absent.
	 */
	public String result;
	public String source;
	/** {@link #CAMPAIGN_UNKNOWN}, or the campaign's number. */
	public int campaign = CAMPAIGN_UNKNOWN;
	public String customCampaign;
	public String nextLevel;
	public boolean straightOn;
	public String map;
	public String profile;
	/**
	 * Any non-null value makes failed() true.
	 */
	public String loadFailure;
	/** Short failure detail shown by {@link #failureText}. */
	public String reason;
	/**
	 * NONE is never written, and fromJson reads a missing or unrecognised name back as NONE.
	 */
	public MapIssue issue = MapIssue.NONE;

	/**
	 * Written only when positive, so zero or a negative race is read back as 0; chosenRace is
	 * written only when zero or more and otherwise read back as -1.
	 */
	public int race;
	public int chosenRace = -1;
	/**
	 * Always written, and fromJson reads it with no default, so the reader throws when the key is
	 * missing.
	 */
	public long finished;

	/** Null when no score was recorded. */
	public Score score;
	public String mapName = "";

	/** Played time, in seconds. */
	public int seconds;
	public String difficulty = "";
	/** One of the KIND_* constants, or empty. */
	public String kind = "";
	public String mapKey = "";
	public String mapHash = "";
	public List<Opponent> opponents = new ArrayList<>();
	/**
	 * Both use -1 for unknown and are written only when zero or more.
	 */
	public int team = -1;
	public int color = -1;
	/** Filename of the replay; empty when none was written. */
	public String replay = "";

	public boolean observer;

	public boolean saveLoaded;

	/**
	 * Written only when positive; fromJson reads a missing key as 0.
	 */
	public int actions;

	public boolean cheat;

	/**
	 * Eleven counters, all written as integers; on reading, any counter that is missing becomes 0.
	 */
	public static final class Score {
		public int heroScore;
		public int heroesKilled;
		public int unitScore;
		public int unitsTrained;
		public int unitsKilled;
		public int structuresBuilt;
		public int structuresRazed;

		public int resourceScore;
		public int totalScore;
		public int goldMined;
		public int lumberHarvested;
	}

	public static final class Opponent {
		public static final String AI = "ai";
		public static final String HUMAN = "human";
		public String controller;
		/** Difficulty word; "" when none. */
		public String difficulty = "";
		public int race;
		public int team;
		/** Player colour; -1 when unknown. */
		public int color = -1;

		public Opponent(final String controller, final String difficulty, final int race, final int team) {
			this.controller = controller;
			// A null difficulty is stored as "", so token() and toJson produce an empty field
			// rather than the text "null".
			this.difficulty = difficulty == null ? "" : difficulty;
			this.race = race;
			this.team = team;
		}

		public Opponent(final String controller, final String difficulty, final int race, final int team,
				final int color) {
			this(controller, difficulty, race, team);
			this.color = color;
		}

		/** Lower-cased difficulty word, with "newbie" read as "easy". */
		public static String difficultyName(final String word) {
			// Locale.ROOT makes lower-casing independent of the default locale, for example
			// "Newbie" becomes "newbie" and then "easy", "Hard" becomes "hard", and null becomes
			// "".
			final String lower = word == null ? "" : word.toLowerCase(Locale.ROOT);
			return "newbie".equals(lower) ? "easy" : lower;
		}

		/**
		 * Gives an AI opponent with difficulty "", race 0, team 0 and colour -1.
		 */
		public Opponent() {
			this.controller = AI;
		}

		/** Parses what {@link #token()} writes; null when the token is not one. */
		public static Opponent ofToken(final String token) {
			// The limit of -1 keeps trailing empty fields, so "ai:hard:2:1:3" yields five fields
			// (colour 3) and "human::1:0" yields four, with an empty difficulty.
			final String[] fields = token.split(":", -1);
			// Only four or five fields are accepted, and the controller must be exactly "ai" or
			// "human".
			if (((fields.length != 4) && (fields.length != 5)) || (!AI.equals(fields[0]) && !HUMAN.equals(fields[0]))) {
				return null;
			}
			// A four-field token gets colour -1; a non-numeric race, team or colour returns null
			// instead of throwing.
			try {
				return new Opponent(fields[0], fields[1], Integer.parseInt(fields[2]),
						Integer.parseInt(fields[3]),
						fields.length == 5 ? Integer.parseInt(fields[4]) : -1);
			}
			catch (final NumberFormatException ignored) {
				return null;
			}
		}

		/** controller:difficulty:race:team, followed by :color when the colour is known. */
		public String token() {
			// The colour is left out when negative, so Opponent("ai", "easy", 1, 2) gives
			// "ai:easy:1:2", which ofToken reads back with colour -1.
			return controller + ':' + difficulty + ':' + race + ':' + team
					+ (color >= 0 ? ":" + color : "");
		}
	}
	

	public boolean crashed() {
		return "crash".equals(result);
	}

	public boolean failed() {
		// True for an "error" result, for any load failure, or for the NO_SINGLE_PLAYER issue,
		// whatever crashed() returns.
		return "error".equals(result) || loadFailure != null || issue == MapIssue.NO_SINGLE_PLAYER;
	}

	/** The map, followed by the reason on its own line when there is one. */
	public String failureText() {
		final String base = map == null ? "" : map;
		if (reason != null && !reason.isEmpty()) {
			return base + "\n" + reason;
		}
		return base;
	}

	public boolean lost() {
		// Because fromJson defaults a missing result to "quit", a file without a result key counts
		// as lost.
		return "defeat".equals(result) || "quit".equals(result);
	}

	/** Played time as h:mm:ss. */
	public String playTime() {
		// A negative time is clamped to 0; for example 3725 seconds gives 1, 62 % 60 = 2 and 5, so
		// "1:02:05".
		final int gameSeconds = Math.max(0, seconds);
		return String.format(Locale.ROOT, "%d:%02d:%02d", gameSeconds / 3600, (gameSeconds / 60) % 60,
				gameSeconds % 60);
	}

	public String toJson() {
		final JsonValue root = new JsonValue(ValueType.object);

		// The casts to long pick JsonValue's integer constructor, so every number is written
		// without a fraction.
		root.addChild("version", new JsonValue((long) FORMAT));
		// text() writes null as "", so a null source, map or profile is read back as "", and a
		// null result is read back as "", which no predicate matches.
		root.addChild("result", text(result));

		root.addChild("source", text(source));
		if (campaign != CAMPAIGN_UNKNOWN) {
			root.addChild("campaign", new JsonValue((long) campaign));
		}
		if (customCampaign != null) {
			root.addChild("customCampaign", new JsonValue(customCampaign));
		}
		if (nextLevel != null) {
			root.addChild("nextLevel", new JsonValue(nextLevel));
		}
		if (straightOn) {
			root.addChild("straightOn", new JsonValue(true));
		}
		root.addChild("map", text(map));
		root.addChild("profile", text(profile));
		if (loadFailure != null) {
			root.addChild("loadFailure", new JsonValue(loadFailure));
		}
		// An empty reason is not written and is read back as null.
		if (reason != null && !reason.isEmpty()) {
			root.addChild("reason", new JsonValue(reason));
		}
		if (issue != MapIssue.NONE) {
			root.addChild("issue", new JsonValue(issue.name()));
		}
		if (race > 0) {
			root.addChild("race", new JsonValue((long) race));
		}
		if (chosenRace >= 0) {
			root.addChild("chosenRace", new JsonValue((long) chosenRace));
		}
		root.addChild("finished", new JsonValue(finished));
		
		root.addChild("mapName", text(mapName));
		root.addChild("seconds", new JsonValue((long) seconds));

		root.addChild("difficulty", text(difficulty));

		if (!kind.isEmpty()) {
			root.addChild("kind", new JsonValue(kind));
		}
		if (!mapKey.isEmpty()) {
			root.addChild("mapKey", new JsonValue(mapKey));
		}
		if (!mapHash.isEmpty()) {
			root.addChild("mapHash", new JsonValue(mapHash));
		}
		// Each opponent becomes an object with the same fields as its token, with the colour
		// included only when it is known.
		if (!opponents.isEmpty()) {
			final JsonValue rivals = new JsonValue(ValueType.array);
			for (final Opponent rival : opponents) {
				final JsonValue one = new JsonValue(ValueType.object);
				one.addChild("controller", new JsonValue(rival.controller));
				one.addChild("difficulty", new JsonValue(rival.difficulty));
				one.addChild("race", new JsonValue((long) rival.race));
				one.addChild("team", new JsonValue((long) rival.team));
				if (rival.color >= 0) {
					one.addChild("color", new JsonValue((long) rival.color));
				}
				rivals.addChild(one);
			}
			root.addChild("opponents", rivals);
		}
		if (actions > 0) {
			root.addChild("actions", new JsonValue((long) actions));
		}
		if (team >= 0) {
			root.addChild("team", new JsonValue((long) team));
		}
		if (color >= 0) {
			root.addChild("color", new JsonValue((long) color));
		}
		if (cheat) {
			root.addChild("cheat", new JsonValue(true));
		}
		if (saveLoaded) {
			root.addChild("saveLoaded", new JsonValue(true));
		}
		if (observer) {
			root.addChild("observer", new JsonValue(true));
		}
		if (!replay.isEmpty()) {
			root.addChild("replay", new JsonValue(replay));
		}
		if (score != null) {
			final JsonValue s = new JsonValue(ValueType.object);
			s.addChild("heroScore", new JsonValue((long) score.heroScore));
			s.addChild("heroesKilled", new JsonValue((long) score.heroesKilled));
			s.addChild("unitScore", new JsonValue((long) score.unitScore));
			s.addChild("unitsTrained", new JsonValue((long) score.unitsTrained));
			s.addChild("unitsKilled", new JsonValue((long) score.unitsKilled));
			s.addChild("structuresBuilt", new JsonValue((long) score.structuresBuilt));
			s.addChild("structuresRazed", new JsonValue((long) score.structuresRazed));
			s.addChild("resourceScore", new JsonValue((long) score.resourceScore));
			s.addChild("totalScore", new JsonValue((long) score.totalScore));
			s.addChild("goldMined", new JsonValue((long) score.goldMined));
			s.addChild("lumberHarvested", new JsonValue((long) score.lumberHarvested));
			root.addChild("score", s);
		}
		final PrettyPrintSettings settings = new PrettyPrintSettings();
		// The json output type writes strict JSON with quoted names, rather than libGDX's relaxed
		// forms.
		settings.outputType = OutputType.json;
		final StringBuilder out = new StringBuilder(512);
		out.append(root.prettyPrint(settings));
		return out.toString();
	}

	public static GameResult fromJson(final String text) {
		final JsonValue root;
		try {
			// Parse errors are rethrown as IllegalArgumentException, so callers deal with a single
			// exception type for bad input.
			root = new JsonReader().parse(text);
		}
		catch (final SerializationException e) {
			throw new IllegalArgumentException("Not a game result", e);
		}
		// Well-formed JSON that is not an object, such as an array or a bare number, is also
		// rejected.
		if (root == null || !root.isObject()) {
			throw new IllegalArgumentException("Not a game result");
		}
		final GameResult result = new GameResult();
		result.result = root.getString("result", "quit");
		result.source = root.getString("source", "");
		result.campaign = root.getInt("campaign", CAMPAIGN_UNKNOWN);
		// The has() checks keep these fields null when absent, unlike map or profile, which
		// default to "".
		result.customCampaign = root.has("customCampaign")
				? root.getString("customCampaign", null) : null;
		result.nextLevel = root.has("nextLevel") ? root.getString("nextLevel", null) : null;
		result.straightOn = root.getBoolean("straightOn", false);
		result.map = root.getString("map", "");
		result.profile = root.getString("profile", "");
		result.loadFailure = root.has("loadFailure") ? root.getString("loadFailure", null) : null;
		result.reason = root.has("reason") ? root.getString("reason", null) : null;
		result.issue = issueNamed(root.getString("issue", null));
		result.race = root.getInt("race", 0);
		result.chosenRace = root.getInt("chosenRace", -1);
		result.finished = root.getLong("finished");
		result.mapName = root.getString("mapName", "");
		result.seconds = root.getInt("seconds", 0);
		result.difficulty = root.getString("difficulty", "");
		result.kind = root.getString("kind", "");
		result.mapKey = root.getString("mapKey", "");
		result.mapHash = root.getString("mapHash", "");
		final JsonValue rivals = root.get("opponents");
		if (rivals != null && rivals.isArray()) {
			// Walks the array's linked children; fields that are absent default to controller AI,
			// difficulty "", race 0, team 0 and colour -1.
			for (JsonValue one = rivals.child; one != null; one = one.next) {
				result.opponents.add(new Opponent(one.getString("controller", Opponent.AI),
						one.getString("difficulty", ""), one.getInt("race", 0),
						one.getInt("team", 0), one.getInt("color", -1)));
			}
		}
		result.actions = root.getInt("actions", 0);
		result.team = root.getInt("team", -1);
		result.color = root.getInt("color", -1);
		// toJson leaves these flags out when false
		result.cheat = root.getBoolean("cheat", false);
		result.saveLoaded = root.getBoolean("saveLoaded", false);
		result.observer = root.getBoolean("observer", false);
		result.replay = root.getString("replay", "");
		final JsonValue s = root.get("score");
		// The score stays null unless "score" is present as an object.
		if (s != null && s.isObject()) {
			final Score score = new Score();
			score.heroScore = s.getInt("heroScore", 0);
			score.heroesKilled = s.getInt("heroesKilled", 0);
			score.unitScore = s.getInt("unitScore", 0);
			score.unitsTrained = s.getInt("unitsTrained", 0);
			score.unitsKilled = s.getInt("unitsKilled", 0);
			score.structuresBuilt = s.getInt("structuresBuilt", 0);
			score.structuresRazed = s.getInt("structuresRazed", 0);
			score.resourceScore = s.getInt("resourceScore", 0);
			score.totalScore = s.getInt("totalScore", 0);
			score.goldMined = s.getInt("goldMined", 0);
			score.lumberHarvested = s.getInt("lumberHarvested", 0);
			result.score = score;
		}
		return result;
	}

	/**
	 * A null name or one that is not a MapIssue constant maps to NONE, so valueOf's exception
	 * never escapes.
	 */
	private static MapIssue issueNamed(final String name) {
		try {
			return name == null ? MapIssue.NONE : MapIssue.valueOf(name);
		} catch (final IllegalArgumentException e) {
			return MapIssue.NONE;
		}
	}

	/** A string value, with null written as "". */
	private static JsonValue text(final String value) {
		return new JsonValue(value == null ? "" : value);
	}
	
	/**
	 * Describes the innermost cause, shortened to {@link #MAX_REASON} characters.
	 */
	public static String describeFailure(final Throwable failure) {
		// Follows getCause to the innermost throwable; the self-reference check stops a throwable
		// whose cause is itself.
		Throwable at = failure;
		while (at.getCause() != null && at.getCause() != at) {
			at = at.getCause();
		}
		String message = at.getMessage();
		// typed failures present their own message to the user
		if (!(at instanceof MapIssueException) || message == null) {
			message = at.getClass().getSimpleName() + ((message == null || message.isEmpty()) ? "" : ": " + message);
		}
		// Text longer than 160 characters is cut to 157 and given "...", so the result is at most
		// 160 characters.
		return message.length() > MAX_REASON ? message.substring(0, MAX_REASON - 3) + "..." : message;
	}
}
