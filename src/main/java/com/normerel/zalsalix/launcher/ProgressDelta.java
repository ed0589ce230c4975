package com.normerel.zalsalix.launcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * What one completed session added to the profile: the account's XP, its level, the mission's tier
 * on its campaign's ladder, and the achievements that just unlocked.
 */
public final class ProgressDelta {

	/** Achievements shown one by one. */
	public static final int SHOWN_SINGLY = 3;

	public final long xpGain;
	public final int levelBefore;
	public final int levelAfter;
	/** XP into the level the bar shows, and the size that level spans. */
	public final long intoBefore;
	public final long intoAfter;
	public final long neededBefore;
	public final long neededAfter;
	/** The best mission gain this session; "" when no mission gained points. */
	public final String missionKey;
	public final String campaignKey;
	public final int masteryGain;
	public final int tierBefore;
	public final int tierAfter;
	/** Newly unlocked, not hidden achievement ids, ordered by unlock time. */
	public final List<Integer> achievements;

	private ProgressDelta(ProfileProgress before, ProfileProgress after, String missionKey,
		double masteryGain, List<Integer> achievements) {
		// Negative when after holds less XP than before; the difference is not clamped.
		this.xpGain = after.xp - before.xp;
		this.levelBefore = before.level.level;
		this.levelAfter = after.level.level;
		this.intoBefore = before.level.into;
		this.intoAfter = after.level.into;
		this.neededBefore = before.level.needed;
		this.neededAfter = after.level.needed;
		this.missionKey = missionKey;
		// No mission gained points, so the campaign is empty, both tiers read 0 and rankedUp()
		// stays false.
		this.campaignKey = missionKey.isEmpty() ? "" : ProfileGame.campaignOf(missionKey);
		// Whole points, rounded
		this.masteryGain = (int) Math.round(masteryGain);
		this.tierBefore = tierOf(before, campaignKey);
		this.tierAfter = tierOf(after, campaignKey);
		this.achievements = achievements;
	}

	/**
	 * @param defs catalog used only to suppress achievements that are hidden. May be null.
	 */
	public static ProgressDelta between(ProfileProgress before, ProfileProgress after,
		AchievementDefs defs) {
		// Tie on mission gain: the earlier entry wins.
		String bestKey = "";
		// Starting at 0 with a strict > means only positive gains count, and on a tie the entry
		// met first in the map's iteration order is kept.
		double bestGain = 0;
		for (Map.Entry<String, CampaignMastery.Mission> e : after.missions.entrySet()) {
			CampaignMastery.Mission was = before.missions.get(e.getKey());
			double gain = e.getValue().points - (was == null ? 0 : was.points);
			if (gain > bestGain) {
				bestKey = e.getKey();
				bestGain = gain;
			}
		}
		List<Integer> pending = new ArrayList<>();
		for (String id : after.achievements.keySet()) {
			if (before.achievements.containsKey(id)) {
				continue;
			}
			// Non-numeric ids get -1 from parse, so negative numeric ids like "-5" are skipped
			// too.
			if (parse(id) < 0) {
				continue; // not a numeric id
			}
			// With no catalog, nothing counts as hidden.
			if (defs == null ? false : defs.isHidden(parse(id))) {
				continue; // hidden: still a surprise
			}
			pending.add(parse(id));
		}
		// Order by unlock time, then by the game that unlocked it, then by id
		pending.sort((Comparator<Integer>) (x, y) -> {
			int t = Long.compare(after.unlockTime(x), after.unlockTime(y));
			if (t != 0) {
				return t;
			}
			t = Integer.compare(after.unlockGame(x), after.unlockGame(y));
			return t != 0 ? t : Integer.compare(x, y);
		});
		return new ProgressDelta(before, after, bestKey, bestGain, pending);
	}

	private static int parse(String id) {
		try {
			return Integer.parseInt(id);
		} catch (NumberFormatException ignored) {
			return -1; // not a numeric id
		}
	}

	private static int tierOf(ProfileProgress from, String campaignKey) {
		ProfileProgress.Campaign c = campaignKey.isEmpty() ? null : from.campaigns.get(campaignKey);
		return c == null ? 0 : c.tier;
	}

	/** Where the bar starts animating from; 0 when the level changed. */
	public float barBase() {
		if (leveledUp()) {
			return 0f;
		}
		// The level is unchanged here, so intoBefore is measured against the same span; e.g. 30 of
		// 100 gives 0.3. A zero or negative span shows a full bar.
		return neededAfter <= 0 ? 1f : (float) intoBefore / neededAfter;
	}

	/** How much the bar fills beyond {@link #barBase()}. */
	public float barGain() {
		if (neededAfter <= 0) {
			return 0f;
		}
		// Clamped to [0, 1]. E.g. intoAfter 80 of 100 with base 0.3 gives 0.5. After a level up
		// the base is 0, so the gain is just the new level's fill.
		return Math.max(0f, Math.min(1f,
			(float) intoAfter / neededAfter) - barBase());
	}

	public boolean leveledUp() {
		return levelAfter > levelBefore;
	}

	public boolean rankedUp() {
		return tierAfter > tierBefore;
	}

	/** Toasts in the order they should stack: rank, then level, then achievements. */
	public List<Toast> toasts() {
		// Rank first, then level, then achievements in unlock order.
		List<Toast> out = new ArrayList<>();
		if (rankedUp()) {
			out.add(new Toast(Toast.RANK, campaignKey, tierAfter));
		}
		if (leveledUp()) {
			out.add(new Toast(Toast.LEVEL, "", levelAfter));
		}
		for (int id : this.achievements) {
			out.add(new Toast(Toast.ACHIEVEMENT, "", id));
		}
		return out;
	}

	/** One queued banner, encoded to and decoded from a string by {@link #encode()} and {@link #parse(String)}. */
	public static final class Toast {
		public static final int RANK = 0;
		public static final int LEVEL = 1;
		public static final int ACHIEVEMENT = 2;

		public final int kind;
		public final String campaign;
		public final int value;

		public Toast(int kind, String campaign, int value) {
			this.kind = kind;
			// A null campaign becomes "", so encode never writes the text "null".
			this.campaign = campaign == null ? "" : campaign;
			this.value = value;
		}

		/** The queue string: {@code rank:5:roc}, {@code level:7}, {@code ach:41}. */
		public String encode() {
			switch (kind) {
				case RANK:
					// The campaign goes last so it may itself contain ':'; parse splits at the
					// first ':' after the value.
					return "rank:" + value + ":" + campaign;
				case LEVEL:
					return "level:" + value;
				// Any kind other than RANK or LEVEL encodes as an achievement.
				default:
					return "ach:" + value;
			}
		}

		/** Null for anything malformed. */
		public static Toast parse(String s) {
			if (s == null) {
				return null;
			}
			try {
				if (s.startsWith("rank:")) {
					// Finds the colon that ends the value: "rank:5:roc" gives cut 6, value 5 and
					// campaign "roc". "rank:5:" gives an empty campaign.
					int cut = s.indexOf(':', 5);
					return cut < 0 ? null
						: new Toast(RANK, s.substring(cut + 1), Integer.parseInt(s.substring(5, cut)));
				}
				if (s.startsWith("level:")) {
					return new Toast(LEVEL, "", Integer.parseInt(s.substring(6)));
				}
				if (s.startsWith("ach:")) {
					return new Toast(ACHIEVEMENT, "", Integer.parseInt(s.substring(4)));
				}
			} catch (NumberFormatException ignored) {
				// fall through
			}
			return null;
		}
	}
}
