/*
 * Holds the progress derived from a profile's games: XP and level, campaign mission mastery and
 * ratings, opponent-weighted wins, and the achievement ledger, all stored as JSON. load reads the
 * saved file and falls back to rebuild when the file is stale. rebuild replays the library in time
 * order through legacy scoring, campaignGame or matchGame, and feeds each game to an achievement
 * engine when definitions are given. It then runs rateCampaigns and settleAchievements, which
 * carry highest tiers and unlocks over from the previous record. toJson and fromJson mirror each
 * other field by field.
 */
package com.normerel.zalsalix.launcher;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter.OutputType;
import com.normerel.zalsalix.launcher.CampaignMastery.Mission;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The record derived from the games of a profile: the experience, the campaign mastery and
 * ratings, the weighted wins and the achievement ledger.
 */
public final class ProfileProgress {
	/**
	 * A saved file whose "format" differs, or is missing and so reads as 0, is rejected by
	 * fromJson in both of its modes.
	 */
	public static final int FORMAT = 1;
	public static final String FILE = "progress.json";
	/**
	 * The version of every formula that produces these numbers. Files recorded under another one
	 * are rebuilt rather than read back.
	 */
	public static final int FORMULA = 5;

	/**
	 * The size of the per-race arrays; a game whose race falls outside 0 to RACES - 1 adds only to
	 * weightedWinsTotal.
	 */
	public static final int RACES = 5;

	/** What a rebuild needs besides the games themselves. */
	public static final class Inputs {
		public CampaignCatalog catalog;
		/** Reference scores, keyed by mission. */
		public Map<String, Integer> references = Collections.emptyMap();
		/**
		 * Expected mission count per campaign key; rateCampaigns uses the larger of this and the
		 * missions actually seen, so a campaign with 3 of 8 missions played is rated against 8.
		 */
		public Map<String, Integer> missionCounts = Collections.emptyMap();
		/**
		 * Pairs of mission key and difficulty name, each credited as a win with performance 1 and
		 * weight 1 before any game is replayed.
		 */
		public List<String[]> earlierWins = Collections.emptyList();
		/** The time zone that game days are counted in. */
		public ZoneId zone = ZoneOffset.UTC;
		/**
		 * The achievement definitions, or null when unlockings must not be recounted.
		 */
		public AchievementDefs achievements;
	}

	/** The rating and tier of a campaign. */
	public static final class Campaign {
		public double rating;
		public int tier;
		/**
		 * Never lower than the value in the previous record, so it survives a rebuild that finds
		 * fewer missions.
		 */
		public int highestTier;
		public int missions;
	}

	/**
	 * Kept in step with xp by rebuild and fromJson; the default is the level for 0 XP.
	 */
	public AccountXp.Level level = AccountXp.levelOf(0);
	public long xp;

	/**
	 * Keyed by mission key; the TreeMap keeps the saved JSON in sorted order.
	 */
	public final Map<String, Mission> missions = new TreeMap<>();
	public final Map<String, Campaign> campaigns = new TreeMap<>();
	/** Opponent-weighted wins of the games outside campaigns, per race. */
	public final double[] weightedWins = new double[RACES];
	/** The same, per game series. */
	public final double[] seriesWins = new double[RACES];
	/** Every unlocked achievement, with the time it happened. */
	public final Map<String, Long> achievements = new TreeMap<>();
	/** The library entry that unlocked each achievement. */
	public final Map<String, Integer> achievementGames = new TreeMap<>();
	/** How far the measure of each achievement has come, and its goal. */
	public final Map<Integer, double[]> achievementCounters = new TreeMap<>();
	/**
	 * Achievement ids unlocked fresh and not yet passed to markSeen; carried over from the
	 * previous record on every rebuild.
	 */
	public final Set<Integer> unseen = new TreeSet<>();
	/**
	 * Carried over from the previous record and saved as is; nothing in this class adds entries.
	 */
	public final List<String> pending = new ArrayList<>();
	/** Set by {@link #settleAchievements} when a rebuild unlocked something new. */
	public final List<Integer> newAchievements = new ArrayList<>();
	/**
	 * Sum of every weighted win, including games whose race has no slot in weightedWins.
	 */
	public double weightedWinsTotal;
	/** The number of games this record was rebuilt from. */
	public int rebuiltFrom;
	/** Whether achievement definitions were applied when this record was rebuilt. */
	public boolean achievementsCounted;

	/**
	 * Pairs the XP a match earned with its weighted-win points, so matchGame can return both at
	 * once.
	 */
	private static final class MatchOutcome {
		final long xp;
		final double weight;

		MatchOutcome(final long xp, final double weight) {
			this.xp = xp;
			this.weight = weight;
		}
	}

	/** The library entry that unlocked an achievement, -1 when there is none. */
	public int unlockGame(final int achievement) {
		// The ledger maps use decimal strings of the id as keys, matching the object names in the
		// JSON.
		final Integer game = achievementGames.get(Integer.toString(achievement));
		return game == null ? -1 : game.intValue();
	}

	/** The time it was unlocked, -1 while it is still locked. */
	public long unlockTime(final int achievement) {
		final Long time = achievements.get(Integer.toString(achievement));
		return time == null ? -1L : time.longValue();
	}

	/** How far a measure has come and its goal; zeros when none is recorded. */
	public double[] achievementCounter(final int id) {
		final double[] progress = achievementCounters.get(id);
		// A copy is returned so callers cannot change the stored counter.
		return progress == null ? new double[] { 0, 0 } : progress.clone();
	}

	public boolean isUnlocked(final int id) {
		return achievements.containsKey(Integer.toString(id));
	}

	private int achievementGame(final int id) {
		final Integer game = achievementGames.get(Integer.toString(id));
		return game == null ? -1 : game.intValue();
	}

	/**
	 * Returns 0 rather than -1 for a locked id; it is only called on ids that were just found
	 * unlocked.
	 */
	private long achievementTime(final int id) {
		final Long time = achievements.get(Integer.toString(id));
		return time == null ? 0L : time.longValue();
	}

	/**
	 * Gets or creates the entry, so calling it records the mission even when the win earns
	 * nothing.
	 */
	private Mission mission(final String key) {
		Mission mission = missions.get(key);
		if (mission == null) {
			mission = new Mission();
			missions.put(key, mission);
		}
		return mission;
	}

	/**
	 * Later changes to this record are not reflected in what the returned task writes.
	 */
	public Runnable writerTo(final File file) {
		// The record is rendered now; the returned task only writes it.
		final byte[] bytes = toJson().getBytes(StandardCharsets.UTF_8);
		return () -> ProfileStorage.writeAtomically(file, bytes);
	}

	/**
	 * Reads the saved record, and rebuilds and rewrites it when it is missing or unreadable, was
	 * recorded under another formula, was rebuilt from another number of games, or did not count
	 * achievements while definitions are given.
	 */
	public static ProfileProgress load(final File file, final List<ProfileGame> library, final Inputs inputs) {
		// Kept even when rejected, so that rebuild can carry its unlocks, unseen ids and highest
		// tiers over.
		ProfileProgress saved = null;
		if (file.isFile()) {
			try {
				final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				// The first parse ignores the formula. An old-formula file therefore still yields
				// a previous record, and the second parse below enforces the formula. For example,
				// a file under formula 4 gives a non-null saved record but a null second parse, so
				// rebuild runs and keeps the old unlocks.
				saved = fromJson(text, true);
				if (saved != null && saved.rebuiltFrom == library.size()
						&& (saved.achievementsCounted || inputs.achievements == null)
						&& fromJson(text, false) != null) {
					return saved;
				}
			}
			catch (final IOException | RuntimeException e) {
				LauncherLog.w("Unable to read the progress file", e);
			}
		}
		final ProfileProgress rebuilt = rebuild(library, inputs, saved);
		// Written right away so that the next load can return the saved record without replaying.
		rebuilt.write(file);
		return rebuilt;
	}

	private long campaignGame(final ProfileGame game, final Inputs inputs,
			final Map<String, int[]> custom) {
		// Only victories count; a loss leaves the mission unchanged and earns 0.
		if (!game.victory()) {
			return 0;
		}
		// The difficulty is an index from 0 to 2, matching the three-slot arrays in Mission and
		// the custom counts.
		final int difficulty = CampaignMastery.difficultyOf(game.difficulty);
		if (game.cheat) {
			// A cheated win still completes the mission, but earns nothing.
			if (!game.customCampaign) {
				// Custom campaigns are never entered into missions, so they never affect mastery
				// or ratings.
				CampaignMastery.complete(mission(game.mapKey), difficulty);
			}
			return 0;
		}

		final String key = game.mapKey;
		if (game.customCampaign) {
			// Nothing to take a performance against but itself.
			int[] missionGames = custom.get(key);
			if (missionGames == null) {
				missionGames = new int[3];
				custom.put(game.mapKey, missionGames);
			}
			return AccountXp.campaignXp(CampaignMastery.factor(difficulty), 1, missionGames[difficulty]++);
		}

		final Mission mission = mission(key);
		// A catalogued reference score takes precedence; otherwise the mission's first recorded
		// score is used, which stays negative until one is seen.
		final Integer reference = inputs.references.get(game.mapKey);
		final double performance = CampaignMastery.performance(game.totalScore,
				reference != null ? reference.intValue() : mission.firstScore);
		// Read before win updates the mission, so the XP uses the number of wins from before this
		// game.
		final int level = mission.wins[difficulty];
		// A game that loaded a save counts with weight 0.75 instead of 1.
		CampaignMastery.win(mission, difficulty, performance, game.saveLoaded ? 0.75 : 1);
		// Set only after performance is computed, so later wins are measured against this first
		// score.
		if (mission.firstScore < 0 && game.totalScore >= 0) {
			mission.firstScore = game.totalScore;
		}
		return AccountXp.campaignXp(CampaignMastery.factor(difficulty), performance, level);
	}

	private void rateCampaigns(final Inputs inputs, final ProfileProgress previous) {
		// Group the missions by their campaign.
		final Map<String, Map<String, Mission>> byCampaign = new TreeMap<>();
		for (final Map.Entry<String, Mission> mission : missions.entrySet()) {
			final String key = ProfileGame.campaignOf(mission.getKey());
			Map<String, Mission> peers = byCampaign.get(key);
			if (peers == null) {
				peers = new TreeMap<>();
				byCampaign.put(key, peers);
			}
			peers.put(mission.getKey(), mission.getValue());
		}
		for (final Map.Entry<String, Map<String, Mission>> campaign : byCampaign.entrySet()) {
			// For example, a campaign with a reference count of 8 and 3 missions seen is rated
			// with count 8; one with no reference is rated with 3.
			final Integer reference = inputs.missionCounts.get(campaign.getKey());
			final int count = reference != null ? Math.max(reference.intValue(), campaign.getValue().size())
					: campaign.getValue().size();
			final Campaign rated = new Campaign();
			rated.missions = count;
			rated.rating = CampaignMastery.rating(campaign.getValue().values(), count);
			rated.tier = CampaignMastery.tier(campaign.getValue(), count);
			final Campaign earlier = previous == null ? null : previous.campaigns.get(campaign.getKey());
			rated.highestTier = Math.max(rated.tier, earlier == null ? 0 : earlier.highestTier);
			campaigns.put(campaign.getKey(), rated);
		}
		// Campaigns that no longer have any missions keep their highest tier.
		if (previous != null) {
			// Only campaigns with a tier above 0 are kept; their rating and tier stay at 0, so
			// editionTier ignores them.
			for (final Map.Entry<String, Campaign> kept : previous.campaigns.entrySet()) {
				if (!campaigns.containsKey(kept.getKey()) && kept.getValue().highestTier > 0) {
					final Campaign rated = new Campaign();
					rated.highestTier = kept.getValue().highestTier;
					rated.missions = kept.getValue().missions;
					campaigns.put(kept.getKey(), rated);
				}
			}
		}
	}

	/**
	 * Rebuilds everything from the library. The games are replayed in the order they were played.
	 */
	public static ProfileProgress rebuild(final List<ProfileGame> library, final Inputs inputs,
			final ProfileProgress previous) {
		// Counts the whole library, replays included, which is the figure load compares against
		// library.size().
		final ProfileProgress record = new ProfileProgress();
		record.rebuiltFrom = library.size();
		record.achievementsCounted = inputs.achievements != null;
		final List<ProfileGame> games = new ArrayList<>(library);
		// Sorts a copy so the caller's list order is untouched; the sort is stable, so games with
		// equal times keep their library order.
		Collections.sort(games, (first, second) -> Long.compare(first.time, second.time));
		for (final String[] win : inputs.earlierWins) {
			CampaignMastery.win(record.mission(win[0]), CampaignMastery.difficultyOf(win[1]), 1, 1);
		}
		final AchievementDefs definitions = inputs.achievements;
		final AchievementEngine engine = definitions == null ? null
				: new AchievementEngine(definitions, inputs, record);
		if (engine != null) {
			// Called once before the first game, after the earlier wins are credited, with time 0
			// and game index -1.
			engine.missionsWon(0L, -1);
		}
		final Map<String, int[]> custom = new HashMap<>();
		final Map<Long, Integer> matchesOnDay = new HashMap<>();
		long xp = 0;
		for (int index = 0; index < games.size(); index++) {
			final ProfileGame game = games.get(index);
			// Replays are skipped entirely and keep their stored xp, but index still advances, so
			// the engine sees positions in the sorted list.
			if (!game.replay) {
				final long total;
				final double weight;
				if (game.legacy) {
					// Legacy games earn a flat 50 for a victory, 20 for a defeat and 0 otherwise,
					// and still count toward weighted wins.
					total = (game.victory() ? 50L : "defeat".equals(game.result) ? 20L : 0L) + xp;
					weight = record.addWeightedWin(game);
				}
				else if (game.campaign()) {
					total = record.campaignGame(game, inputs, custom) + xp;
					weight = 0;
				}
				else {
					final MatchOutcome outcome = record.matchGame(game, inputs, matchesOnDay);
					total = outcome.xp + xp;
					weight = outcome.weight;
				}
				// Written onto the shared game object as this game's own share of the running
				// total.
				game.xp = total - xp;
				if (weight > 0) {
					// Series wins only accumulate for games that earned weight and that
					// seriesPlayed maps to a race slot.
					final int series = AchievementEngine.seriesPlayed(game);
					if (series != -1) {
						record.seriesWins[series] += weight;
					}
				}
				if (engine != null) {
					engine.game(game, weight, game.time, index);
				}
				xp = total;
			}
		}
		record.level = AccountXp.levelOf(record.xp = xp);
		record.rateCampaigns(inputs, previous);
		// This runs last because it needs the finished engine and the previous record.
		record.settleAchievements(inputs, engine, previous);
		return record;
	}

	private void settleAchievements(final Inputs inputs, final AchievementEngine engine,
			final ProfileProgress previous) {
		if (engine != null) {
			for (final Map.Entry<Integer, long[]> unlocked : engine.unlocked().entrySet()) {
				// Each engine value holds the unlock time in slot 0 and the game index in slot 1.
				achievements.put(String.valueOf(unlocked.getKey()), unlocked.getValue()[0]);
				achievementGames.put(String.valueOf(unlocked.getKey()), (int) unlocked.getValue()[1]);
			}
		}
		if (previous != null) {
			// Previous entries overwrite the engine's for the same id, so the first recorded time
			// and game survive. Earlier unlocks also stay even when this replay no longer reaches
			// them.
			achievements.putAll(previous.achievements);
			achievementGames.putAll(previous.achievementGames);
			unseen.addAll(previous.unseen);
			pending.addAll(previous.pending);
		}
		if (engine != null) {
			final AchievementDefs definitions = inputs.achievements;
			final List<Integer> fresh = new ArrayList<>();
			for (final AchievementDefs.Def def : definitions.all()) {
				// Hidden definitions get neither a fresh listing nor a stored counter.
				if (!definitions.isHidden(def.id)) {
					final boolean unlocked = isUnlocked(def.id);
					// Fresh means unlocked now but not in the previous record; with no previous
					// record, every unlock is fresh.
					if (unlocked && (previous == null || !previous.isUnlocked(def.id))) {
						fresh.add(Integer.valueOf(def.id));
					}
					final double[] counter = engine.counter(def);
					// Measures with a goal of 0 are not stored, so achievementCounter returns
					// zeros for them.
					if (counter[1] > 0) {
						// An unlocked measure is shown as reached.
						final double[] shown = unlocked ? new double[] { counter[1], counter[1] }
								: new double[] { Math.min(counter[0], counter[1]), counter[1] };
						achievementCounters.put(def.id, shown);
					}
				}
			}
			// Newest unlockings last: by time, then by game, then by id.
			Collections.sort(fresh, (first, second) -> {
				final int byTime = Long.compare(achievementTime(first), achievementTime(second));
				if (byTime != 0) {
					return byTime;
				}
				final int byGame = Integer.compare(achievementGame(first), achievementGame(second));
				if (byGame != 0) {
					return byGame;
				}
				return Integer.compare(first, second);
			});
			newAchievements.addAll(fresh);
			// newAchievements covers only this rebuild, while unseen persists until markSeen.
			unseen.addAll(fresh);
		}
	}

	private MatchOutcome matchGame(final ProfileGame game, final Inputs inputs,
			final Map<Long, Integer> matchesOnDay) {
		final double weight = addWeightedWin(game);
		return new MatchOutcome(matchXp(game, inputs, matchesOnDay), weight);
	}

	private long matchXp(final ProfileGame game, final Inputs inputs, final Map<Long, Integer> matchesOnDay) {
		// Cheated or observed games, and games of unknown length, earn no XP but may still have
		// added weight in matchGame.
		if (game.cheat || game.observer || game.seconds == -1) {
			return 0;
		}
		final double minutes = game.seconds / 60.0;
		// Games with fewer than five actions a minute earn nothing.
		if (game.actions != -1 && minutes > 0 && game.actions / minutes < 5) {
			return 0;
		}
		// Days are counted in inputs.zone; every game with a time of 0 or less shares day 0.
		final long day = game.time > 0
				? Instant.ofEpochMilli(game.time).atZone(inputs.zone).toLocalDate().toEpochDay()
				: 0;
		final Integer counted = matchesOnDay.get(day);
		int onDay = counted == null ? 0 : counted.intValue();
		final long xp = AccountXp.matchXp(game.result, minutes, game.opponents,
				"custom".equals(game.kind), onDay);
		// The XP above uses the count from before this game. Only results with a positive base and
		// at least 3 minutes raise the day's count, so short games do not use up the day.
		if (AccountXp.resultBase(game.result) > 0 && minutes >= 3) {
			matchesOnDay.put(day, Integer.valueOf(onDay + 1));
		}
		return xp;
	}

	private double addWeightedWin(final ProfileGame game) {
		// Losses, campaign games, cheated, observed and custom games add no weight.
		if (!game.victory() || game.campaign() || game.cheat || game.observer || "custom".equals(game.kind)) {
			return 0;
		}
		final double points = AccountXp.mean(game.opponents, true);
		weightedWinsTotal += points;
		if (game.race >= 0 && game.race < RACES) {
			weightedWins[game.race] += points;
		}
		return points;
	}

	/** The icon tier that the given points reach. */
	public static int iconTier(final double points, final boolean skipsFirstTier) {
		// The skipping table is offset by one. For example, 200 points passes 25 and 150 for tier
		// 2, returned as 3, and 10 points returns 0. Without skipping, 0 points is tier 1 and 300
		// points is tier 3.
		final double[] thresholds = skipsFirstTier ? new double[] { 25, 150, 350, 750, 1500 }
				: new double[] { 0, 25, 250, 500, 1500 };
		int tier = 0;
		for (int index = 0; index < thresholds.length; index++) {
			if (points >= thresholds[index]) {
				tier = index + 1;
			}
		}
		if (skipsFirstTier) {
			if (tier == 0) {
				return 0;
			}
			tier++;
		}
		return tier;
	}

	/**
	 * Reads a record, or null when it is unreadable, of another format, or, unless
	 * {@code trustAchievements} is set, recorded under another formula.
	 */
	public static ProfileProgress fromJson(final String text, final boolean trustAchievements) {
		try {
			final JsonValue json = new JsonReader().parse(text);
			// A missing "format" or "formula" reads as 0, so the record is rejected.
			if (json == null || json.getInt("format", 0) != FORMAT
					|| (!trustAchievements && json.getInt("formula", 0) != FORMULA)) {
				return null;
			}
			final ProfileProgress record = new ProfileProgress();
			// getLong and getBoolean without defaults throw when the field is absent, and the
			// catch below turns that into null.
			record.level = AccountXp.levelOf(record.xp = json.getLong("xp"));
			// A missing value reads as -1, which never equals a library size, so load rebuilds.
			record.rebuiltFrom = json.getInt("rebuiltFrom", -1);
			record.achievementsCounted = json.getBoolean("achievementsCounted");
			for (JsonValue entry = childOf(json, "mastery"); entry != null; entry = entry.next) {
				final Mission mission = new Mission();
				mission.points = entry.getDouble("points");
				mission.firstScore = entry.getInt("firstScore", -1);
				// Difficulties absent from the entry keep the Mission defaults.
				for (int difficulty = 0; difficulty <= 2; difficulty++) {
					final JsonValue state = entry.get(CampaignMastery.nameOf(difficulty));
					if (state != null) {
						mission.best[difficulty] = state.getDouble("best");
						mission.wins[difficulty] = state.getInt("wins", 0);
						mission.stale[difficulty] = state.getInt("stale", 0);
						mission.cheated[difficulty] = state.getInt("cheated", 0);
					}
				}
				record.missions.put(entry.name, mission);
			}
			for (JsonValue entry = childOf(json, "campaigns"); entry != null; entry = entry.next) {
				final Campaign campaign = new Campaign();
				campaign.rating = entry.getDouble("rating");
				campaign.tier = entry.getInt("tier", 0);
				campaign.highestTier = entry.getInt("highestTier", 0);
				campaign.missions = entry.getInt("missions", 0);
				record.campaigns.put(entry.name, campaign);
			}
			final JsonValue races = json.get("weightedWins");
			// A shorter array leaves the remaining races at 0; extra elements are ignored.
			for (int race = 0; races != null && race < RACES && race < races.size; race++) {
				record.weightedWins[race] = races.get(race).asDouble();
			}
			record.weightedWinsTotal = json.getDouble("weightedWinsTotal");
			final JsonValue series = json.get("seriesWins");
			for (int race = 0; series != null && race < RACES && race < series.size; race++) {
				record.seriesWins[race] = series.get(race).asDouble();
			}
			for (JsonValue entry = childOf(json, "achievements"); entry != null; entry = entry.next) {
				record.achievements.put(entry.name, Long.valueOf(entry.asLong()));
			}
			for (JsonValue entry = childOf(json, "achievementGames"); entry != null; entry = entry.next) {
				record.achievementGames.put(entry.name, Integer.valueOf(entry.asInt()));
			}
			for (JsonValue entry = childOf(json, "achievementProgress"); entry != null; entry = entry.next) {
				// Entries with fewer than two values are dropped; a name that is not a number
				// throws, and the whole record becomes null.
				if (entry.size >= 2) {
					record.achievementCounters.put(Integer.valueOf(entry.name),
							new double[] { entry.get(0).asDouble(), entry.get(1).asDouble() });
				}
			}
			for (JsonValue entry = childOf(json, "unseen"); entry != null; entry = entry.next) {
				record.unseen.add(Integer.valueOf(entry.asInt()));
			}
			for (JsonValue entry = childOf(json, "pending"); entry != null; entry = entry.next) {
				record.pending.add(entry.asString());
			}
			return record;
		}
		catch (final RuntimeException e) {
			return null;
		}
	}

	/**
	 * Returns the first child or null, and callers walk the siblings through next.
	 */
	private static JsonValue childOf(final JsonValue json, final String name) {
		final JsonValue value = json.get(name);
		return value == null ? null : value.child;
	}

	public String toJson() {
		final JsonValue json = new JsonValue(JsonValue.ValueType.object);
		json.addChild("format", new JsonValue(FORMAT));
		json.addChild("formula", new JsonValue(FORMULA));
		json.addChild("xp", new JsonValue(xp));
		// Written for readers of the file only; fromJson recomputes level from xp.
		json.addChild("level", new JsonValue(level.level));
		final JsonValue mastery = new JsonValue(JsonValue.ValueType.object);
		for (final Map.Entry<String, Mission> entry : missions.entrySet()) {
			final Mission mission = entry.getValue();
			final JsonValue point = new JsonValue(JsonValue.ValueType.object);
			point.addChild("points", new JsonValue(mission.points));
			point.addChild("firstScore", new JsonValue(mission.firstScore));
			for (int difficulty = 0; difficulty <= 2; difficulty++) {
				// A difficulty is written only once it has been won or cheated, matching fromJson,
				// which skips absent ones.
				if (mission.wins[difficulty] > 0 || mission.cheated[difficulty] > 0) {
					final JsonValue state = new JsonValue(JsonValue.ValueType.object);
					state.addChild("best", new JsonValue(mission.best[difficulty]));
					state.addChild("wins", new JsonValue(mission.wins[difficulty]));
					state.addChild("stale", new JsonValue(mission.stale[difficulty]));
					state.addChild("cheated", new JsonValue(mission.cheated[difficulty]));
					point.addChild(CampaignMastery.nameOf(difficulty), state);
				}
			}
			mastery.addChild(entry.getKey(), point);
		}
		json.addChild("mastery", mastery);
		final JsonValue ratedCampaigns = new JsonValue(JsonValue.ValueType.object);
		for (final Map.Entry<String, Campaign> entry : campaigns.entrySet()) {
			final JsonValue campaign = new JsonValue(JsonValue.ValueType.object);
			campaign.addChild("rating", new JsonValue(entry.getValue().rating));
			campaign.addChild("tier", new JsonValue(entry.getValue().tier));
			campaign.addChild("highestTier", new JsonValue(entry.getValue().highestTier));
			campaign.addChild("missions", new JsonValue(entry.getValue().missions));
			ratedCampaigns.addChild(entry.getKey(), campaign);
		}
		json.addChild("campaigns", ratedCampaigns);
		final JsonValue races = new JsonValue(JsonValue.ValueType.array);
		for (final double wins : weightedWins) {
			races.addChild(new JsonValue(wins));
		}
		json.addChild("weightedWins", races);
		json.addChild("weightedWinsTotal", new JsonValue(weightedWinsTotal));
		final JsonValue series = new JsonValue(JsonValue.ValueType.array);
		for (final double wins : seriesWins) {
			series.addChild(new JsonValue(wins));
		}
		json.addChild("seriesWins", series);
		final JsonValue ledger = new JsonValue(JsonValue.ValueType.object);
		for (final Map.Entry<String, Long> entry : achievements.entrySet()) {
			ledger.addChild(entry.getKey(), new JsonValue(entry.getValue().longValue()));
		}
		json.addChild("achievements", ledger);
		final JsonValue games = new JsonValue(JsonValue.ValueType.object);
		for (final Map.Entry<String, Integer> entry : achievementGames.entrySet()) {
			games.addChild(entry.getKey(), new JsonValue(entry.getValue().intValue()));
		}
		json.addChild("achievementGames", games);
		final JsonValue counters = new JsonValue(JsonValue.ValueType.object);
		for (final Map.Entry<Integer, double[]> entry : achievementCounters.entrySet()) {
			final JsonValue measure = new JsonValue(JsonValue.ValueType.array);
			measure.addChild(new JsonValue(entry.getValue()[0]));
			measure.addChild(new JsonValue(entry.getValue()[1]));
			counters.addChild(Integer.toString(entry.getKey().intValue()), measure);
		}
		json.addChild("achievementProgress", counters);
		final JsonValue unseenIds = new JsonValue(JsonValue.ValueType.array);
		for (final Integer id : unseen) {
			unseenIds.addChild(new JsonValue(id.intValue()));
		}
		json.addChild("unseen", unseenIds);
		final JsonValue pendingIds = new JsonValue(JsonValue.ValueType.array);
		for (final String id : pending) {
			pendingIds.addChild(new JsonValue(id));
		}
		json.addChild("pending", pendingIds);
		// These two fields are what load checks against the library and the inputs.
		json.addChild("rebuiltFrom", new JsonValue(rebuiltFrom));
		json.addChild("achievementsCounted", new JsonValue(achievementsCounted));
		return json.toJson(OutputType.json);
	}

	public void write(final File file) {
		// Renders and writes synchronously, unlike writerTo.
		ProfileStorage.writeAtomically(file, toJson().getBytes(StandardCharsets.UTF_8));
	}

	public void markSeen(final Collection<Integer> ids) {
		// Only unseen changes; newAchievements keeps the ids from the last rebuild.
		unseen.removeAll(ids);
	}

	/** The edition's campaign tier is the highest tier among its campaigns. */
	public int editionTier(final String edition) {
		// Uses the current tier, not highestTier, so campaigns kept only for their highest tier
		// add nothing.
		int best = 0;
		for (final Map.Entry<String, Campaign> campaign : this.campaigns.entrySet()) {
			if (edition.equals(ProfileGame.editionOf(campaign.getKey()))) {
				best = Math.max(best, campaign.getValue().tier);
			}
		}
		return best;
	}
}
