/*
 * Holds achievement definitions in an id-sorted map, plus per-chapter mission counts, map lists
 * and text labels and per-campaign chapter lists, all keyed by the chapter or campaign string.
 * Instances come only from classic(), which builds a fixed set in code, or from parse(), which
 * load() feeds with the data file's bytes decoded as UTF-8; withoutExpansion() derives a filtered
 * copy. Accessors return unmodifiable lists or neutral defaults for unknown keys. Twin hiding, the
 * default reward portrait and expansion filtering are decided by AchievementRules.
 */
package com.normerel.zalsalix.launcher;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.normerel.zalsalix.datasources.DataSource;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Achievement definitions keyed by id, together with the chapters and campaigns they refer to.
 * <p>
 * {@code requiredWins} carries the threshold for the "victory count reaches N" kind, and {@code 0}
 * elsewhere. {@code difficulties} lists the level names a mission must have been scored at (empty =
 * any level). {@code portrait} overrides the default reward mapping.
 */
public final class AchievementDefs {
	public static final String PATH = "achievement\\achievements.json";

	/**
	 * Any stored portrait not above zero, this value included, makes rewardPortrait fall back to
	 * AchievementRules.portraitOf.
	 */
	public static final int NO_PORTRAIT = -1;

	public static final String TYPE_CHAPTER = "chapter";

	public static final String TYPE_CAMPAIGN = "campaign";

	public static final String TYPE_MELEE = "melee";
	public static final String TYPE_IGR = "igr";
	public static final String TYPE_TOURNAMENT = "tournament";

	/**
	 * A TreeMap, so all() and visibleCount() walk definitions in ascending id order.
	 */
	private final Map<Integer, Def> defs = new TreeMap<>();
	/**
	 * The three chapter maps share keys. withoutExpansion iterates this one, so a chapter is
	 * copied with its maps and text only if it has an entry here.
	 */
	private final Map<String, Integer> chapterMissions = new LinkedHashMap<>();
	private final Map<String, List<String>> chapterMaps = new LinkedHashMap<>();
	private final Map<String, String> chapterTexts = new LinkedHashMap<>();
	private final Map<String, List<String>> campaignChapters = new LinkedHashMap<>();

	private AchievementDefs() {
	}

	/** Adds an "any" and a "hard" definition at two consecutive ids, returning the next free id. */
	private int addPair(final int base, final String type, final String subtype) {
		// For example, base 1 yields ids 1 ("any") and 2 ("hard") and returns 3.
		defs.put(base, new Def(base, type, subtype,
				new ArrayList<>(Collections.singletonList("any")), 0, NO_PORTRAIT));
		defs.put(base + 1, new Def(base + 1, type, subtype,
				new ArrayList<>(Collections.singletonList("hard")), 0, NO_PORTRAIT));
		return base + 2;
	}

	/**
	 * Ids run subtype-major: each subtype takes one id per threshold, so 5 races and 6 thresholds
	 * use 30 consecutive ids. Difficulties stay empty, meaning any level.
	 */
	private int addWins(final int base, final String type, final String[] subtypes, final int[] wins) {
		int id = base;
		for (final String subtype : subtypes) {
			for (final int required : wins) {
				defs.put(id, new Def(id, type, subtype, new ArrayList<>(), required, NO_PORTRAIT));
				id++;
			}
		}
		return id;
	}

	/**
	 * Returns the first element of the named array, or null when the key is absent or the array is
	 * empty, so callers can walk siblings through next.
	 */
	private static JsonValue childOf(final JsonValue object, final String name) {
		final JsonValue value = object.get(name);
		return value == null ? null : value.child;
	}

	/**
	 * Builds the classic achievement set in code, for game data that does not ship an
	 * {@code achievements.json}.
	 */
	public static AchievementDefs classic() {
		// Chapters get a mission count of 0 and no maps here, so their real size must come from
		// elsewhere when progress is counted.
		final AchievementDefs defs = new AchievementDefs();

		// Chapter id and its text label.
		final String[][] chapters = {
				{ "Tutorial", "CAMP_TUTORIAL_HEADER" },
				{ "Human", "CAMP_HUMAN_HEADER" },
				{ "Undead", "CAMP_UNDEAD_HEADER" },
				{ "Orc", "CAMP_ORC_HEADER" },
				{ "NightElf", "CAMP_NIGHTELF_HEADER" },
				{ "NightElfEx", "CAMP_NIGHTELFEX_HEADER" },
				{ "HumanEx", "CAMP_HUMANEX_HEADER" },
				{ "UndeadEx", "CAMP_UNDEADEX_HEADER" },
				{ "OrcEx", "CAMP_ORCEX_HEADER" }, };
		for (final String[] chapter : chapters) {
			defs.chapterMissions.put(chapter[0], 0);
			defs.chapterMaps.put(chapter[0], new ArrayList<String>());
			defs.chapterTexts.put(chapter[0], chapter[1]);
		}

		// Campaign id, then the chapters it requires.
		final String[][] campaigns = {
				{ "ROC", "Tutorial", "Human", "Undead", "Orc", "NightElf" },
				{ "TFT", "NightElfEx", "HumanEx", "UndeadEx" }, { "FOD", "OrcEx" },
				{ "TFTFull", "NightElfEx", "HumanEx", "UndeadEx", "OrcEx" }, };
		for (final String[] campaign : campaigns) {
			final List<String> required = new ArrayList<>();
			for (int i = 1; i < campaign.length; i++) {
				required.add(campaign[i]);
			}
			defs.campaignChapters.put(campaign[0], required);
		}

		// Ids are handed out in order, starting at 1.
		int id = 1;
		// The first block takes ids 1 to 6 (ROC, TFT and FOD pairs), and the eight chapter pairs
		// take 7 to 22.
		for (final String campaign : new String[] { "ROC", "TFT", "FOD" }) {
			id = defs.addPair(id, TYPE_CAMPAIGN, campaign);
		}
		for (final String chapter : new String[] { "Tutorial", "Human", "Undead", "Orc", "NightElf", "NightElfEx",
				"HumanEx", "UndeadEx" }) {
			id = defs.addPair(id, TYPE_CHAPTER, chapter);
		}
		final String[] races = { "Human", "Orc", "Undead", "NightElf", "Random" };
		final int[] meleeWins = { 5, 20, 75, 200, 500, 1000 };
		final int[] igrWins = { 5, 10, 20, 40, 80, 100 };
		final int[] tournamentWins = { 10, 75, 150, 250, 500 };
		// Melee thresholds for five races take ids 23 to 52.
		id = defs.addWins(id, TYPE_MELEE, races, meleeWins);

		// The repeated chapter and campaign pairs continue at 53. TFTFull ends at 74, after which
		// melee takes 75 to 104 and IGR takes 105 to 110.
		for (final String chapter : new String[] { "Tutorial", "Human", "Undead", "Orc", "NightElf" }) {
			id = defs.addPair(id, TYPE_CHAPTER, chapter);
		}
		id = defs.addPair(id, TYPE_CAMPAIGN, "ROC");
		id = defs.addPair(id, TYPE_CHAPTER, "NightElfEx");
		id = defs.addPair(id, TYPE_CHAPTER, "HumanEx");
		id = defs.addPair(id, TYPE_CHAPTER, "UndeadEx");
		id = defs.addPair(id, TYPE_CAMPAIGN, "FOD");
		id = defs.addPair(id, TYPE_CAMPAIGN, "TFTFull");
		id = defs.addWins(id, TYPE_MELEE, races, meleeWins);
		id = defs.addWins(id, TYPE_IGR, new String[] { "Igr" }, igrWins);
		// The two later melee blocks take 111 to 130 (5 × 4) and 131 to 155 (5 × 5).
		id = defs.addWins(id, TYPE_MELEE, new String[] { "Human", "Orc", "NightElf", "Undead", "Random" },
				new int[] { 25, 250, 500, 1500 });
		id = defs.addWins(id, TYPE_MELEE, new String[] { "Human", "Orc", "NightElf", "Undead", "Random" },
				new int[] { 25, 150, 350, 750, 1500 });
		id = defs.addWins(id, TYPE_TOURNAMENT, new String[] { "Tournament" }, tournamentWins);
		// The tournament thresholds appear twice, taking 156 to 160 and then 161 to 165.
		id = defs.addWins(id, TYPE_TOURNAMENT, new String[] { "Tournament" }, tournamentWins);
		return defs;
	}

	/** Loads the definitions shipped with the game data, or {@code null} when there are none. */
	public static AchievementDefs load(final DataSource source) {
		if (source == null) {
			return null;
		}
		try {
			// Missing data, a null buffer and any runtime failure all give null; only the failure
			// is logged.
			if (!source.has(PATH)) {
				return null;
			}
			final ByteBuffer buffer = source.read(PATH);
			if (buffer == null) {
				return null;
			}
			// Copies the bytes from the buffer's current position to its limit.
			final byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			return parse(new String(bytes, StandardCharsets.UTF_8));
		}
		catch (final RuntimeException exception) {
			LauncherLog.w("Unable to read the achievements of the game data", exception);
			return null;
		}
	}

	/** Parses an {@code achievements.json} document, {@code null} when it is malformed/has no achievements. */
	public static AchievementDefs parse(final String text) {
		try {
			final JsonValue root = new JsonReader().parse(text);
			// The achievementList key must exist. Even then, a list with no usable entry returns
			// null further on.
			if (root == null || !root.has("achievementList")) {
				return null;
			}
			final AchievementDefs defs = new AchievementDefs();
			for (JsonValue chapter = childOf(root, "chapterList"); chapter != null; chapter = chapter.next) {
				final JsonValue missions = chapter.get("missionList");
				// The count is the number of elements in missionList. A chapter without an id is
				// stored under "", and a repeated id replaces the earlier values.
				defs.chapterMissions.put(chapter.getString("id", ""), missions == null ? 0 : missions.size);
				final List<String> maps = new ArrayList<>();
				for (JsonValue mission = missions == null ? null : missions.child; mission != null; mission = mission.next) {
					maps.add(mission.getString("map", ""));
				}
				defs.chapterMaps.put(chapter.getString("id", ""), maps);
				defs.chapterTexts.put(chapter.getString("id", ""), chapter.getString("text", ""));
			}
			for (JsonValue campaign = childOf(root, "campaignList"); campaign != null; campaign = campaign.next) {
				final List<String> required = new ArrayList<>();
				for (JsonValue id = childOf(campaign, "chapterList"); id != null; id = id.next) {
					required.add(id.asString());
				}
				defs.campaignChapters.put(campaign.getString("id", ""), required);
			}
			for (JsonValue achievement = childOf(root, "achievementList"); achievement != null; achievement = achievement.next) {
				final int id = achievement.getInt("id", 0);
				// Entries with a missing, zero or negative id are skipped, and on duplicate ids
				// the first entry wins.
				if (id <= 0 || defs.defs.containsKey(id)) {
					continue;
				}
				final List<String> difficulties = new ArrayList<>();
				for (JsonValue difficulty = childOf(achievement, "difficulty"); difficulty != null; difficulty = difficulty.next) {
					// Lowercased with the root locale, so later matches against "any", "easy",
					// "normal" or "hard" do not depend on the default locale.
					difficulties.add(difficulty.asString().toLowerCase(Locale.ROOT));
				}
				// Absent fields default to "" for type and subtype, 0 for requiredWins and
				// NO_PORTRAIT for portrait.
				defs.defs.put(id, new Def(id, achievement.getString("type", ""), achievement.getString("subtype", ""),
						difficulties, achievement.getInt("requiredWins", 0), achievement.getInt("portrait", NO_PORTRAIT)));
			}
			return defs.defs.isEmpty() ? null : defs;
		}
		catch (final RuntimeException exception) {
			return null;
		}
	}

	public List<Def> all() {
		// A snapshot taken at call time, in ascending id order.
		return Collections.unmodifiableList(new ArrayList<>(defs.values()));
	}

	/** The maps a chapter is made of, in mission order. */
	public List<String> chapterMaps(final String chapter) {
		final List<String> maps = chapterMaps.get(chapter);
		// An unknown chapter yields an empty list rather than null.
		return maps == null ? Collections.emptyList() : Collections.unmodifiableList(maps);
	}

	public String chapterText(final String chapter) {
		final String text = chapterTexts.get(chapter);
		return text == null ? "" : text;
	}

	/** The chapters a campaign requires, in order. */
	public List<String> chaptersOf(final String campaign) {
		final List<String> chapters = campaignChapters.get(campaign);
		return chapters == null ? Collections.emptyList() : Collections.unmodifiableList(chapters);
	}

	public Def get(final int id) {
		return defs.get(id);
	}

	/** Whether the achievement is the twin of another one and so is not shown. */
	public boolean isHidden(final int id) {
		// Decided only by AchievementRules.twinOf; the id does not have to be defined here.
		return AchievementRules.twinOf(id) != -1;
	}

	/** How many visible achievements exist (twins excluded). */
	public int visibleCount() {
		int count = 0;
		// Only defined ids are counted, so twins that are absent from the map do not matter.
		for (final int id : defs.keySet()) {
			if (!isHidden(id)) {
				count++;
			}
		}
		return count;
	}

	public int missionCount(final String chapter) {
		final Integer count = chapterMissions.get(chapter);
		return count == null ? 0 : count;
	}

	public int rewardPortrait(final int id) {
		final Def def = defs.get(id);
		if (def == null) {
			return NO_PORTRAIT;
		}
		// A portrait from the data above zero wins. Otherwise the id's default mapping applies, so
		// a stored 0 also falls back.
		return def.portrait > 0 ? def.portrait : AchievementRules.portraitOf(id);
	}

	public int size() {
		return defs.size();
	}

	/** This set without the expansion's definitions, chapters and campaigns. */
	public AchievementDefs withoutExpansion() {
		// The filtered set shares the same Def objects and the same chapter and campaign list
		// instances; nothing is copied.
		final AchievementDefs base = new AchievementDefs();
		for (final Def def : defs.values()) {
			if (!AchievementRules.isExpansion(def)) {
				base.defs.put(def.id, def);
			}
		}
		for (final Map.Entry<String, Integer> chapter : chapterMissions.entrySet()) {
			if (!AchievementRules.isExpansionChapter(chapter.getKey())) {
				base.chapterMissions.put(chapter.getKey(), chapter.getValue());
				base.chapterMaps.put(chapter.getKey(), chapterMaps.get(chapter.getKey()));
				base.chapterTexts.put(chapter.getKey(), chapterTexts.get(chapter.getKey()));
			}
		}
		for (final Map.Entry<String, List<String>> campaign : campaignChapters.entrySet()) {
			if (!AchievementRules.isExpansionCampaign(campaign.getKey())) {
				base.campaignChapters.put(campaign.getKey(), campaign.getValue());
			}
		}
		return base;
	}

	public static final class Def {
		public final int id;
		public final String type;
		public final String subtype;
		/** Lowercased; empty = any difficulty counts. */
		public final List<String> difficulties;
		public final int requiredWins;
		/**
		 * Package-private; outside code reads it through rewardPortrait, which applies the
		 * fallback.
		 */
		final int portrait;

		public Def(final int id, final String type, final String subtype, final List<String> difficulties,
				final int requiredWins, final int portrait) {
			this.id = id;
			this.type = type;
			this.subtype = subtype;
			// Wraps the caller's list without copying it, so each factory passes a fresh list.
			this.difficulties = Collections.unmodifiableList(difficulties);
			this.requiredWins = requiredWins;
			this.portrait = portrait;
		}
	}
}
