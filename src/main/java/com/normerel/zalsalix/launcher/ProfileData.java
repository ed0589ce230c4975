package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A profile's loaded data: its game log plus the progress derived from it, and the statistics
 * counted over the games.
 */
public final class ProfileData {
    /** Number of races tracked in the statistics. */
    public static final int RACES = 5;

    /** Summary of one campaign's progress: its rating and tier. */
    public static final class ProgressView {
        public final double rating;
        public final int tier;

        public ProgressView(double rating, int tier) {
            this.rating = rating;
            this.tier = tier;
        }
    }

    public final String name;
    public final long created;
    /** The profile's game history. */
    public final List<ProfileGame> games;
    /** Mission progress and achievements. */
    public final ProfileProgress progress;
    /** Computed statistics. */
    public int wins, losses;
    public long seconds;
    /** Per race: games counted [0] and games won [1]. */
    public final int[][] races = new int[RACES][2];
    /** The won campaign games of each mission, by map key. */
    private final Map<String, List<ProfileGame>> gamesByMission = new java.util.HashMap<>();
    /** The avatar key; see {@link PlayerIcons}. */
    public String icon = "";
    /** The campaign mastery tier. */
    public int tier;
    /** The campaign mastery rating. */
    public double rating;
    /** The rating denominator. */
    public int missionTotal;
    /** The inputs the progress was derived under, kept for {@link #lastGameDelta}. */
    private ProfileProgress.Inputs inputs;
    /** The achievement definitions this was derived under. */
    public AchievementDefs achievements;

    public ProfileData(String name, long created, List<ProfileGame> games, ProfileProgress progress) {
        this.name = name;
        this.created = created;
        this.games = games;
        this.progress = progress;
    }

    private static ProfileProgress.Inputs inputs(GameCatalog.Campaigns campaigns, AchievementDefs achievements) {
        ProfileProgress.Inputs inputs = new ProfileProgress.Inputs();
        inputs.missionCounts = AchievementRules.missionCounts(campaigns == null ? null : campaigns.catalog);
        inputs.catalog = campaigns != null ? campaigns.catalog : null;
        inputs.zone = java.time.ZoneId.systemDefault();
        inputs.achievements = achievements;
        return inputs;
    }

    /**
     * Load a profile: its games, its progress derived from them, and the statistics.
     *
     * @param campaigns the campaign catalog bundle, or null if unavailable
     * @param achievements the achievement definitions, may be null
     */
    public static ProfileData load(Profiles profiles, String name, GameCatalog.Campaigns campaigns,
            AchievementDefs achievements) {
        List<ProfileGame> games = profiles.games(name, campaigns == null ? null : campaigns.catalog);
        ProfileProgress.Inputs inputs = inputs(campaigns, achievements);
        // The progress is loaded with the full inputs, including the achievement definitions, so
        // achievements are derived together with mission progress.
        File progressFile = new File(profiles.folder(name), "progress.json");
        ProfileProgress progress = ProfileProgress.load(progressFile, games, inputs);
        ProfileProgress.rebuild(games, inputs(campaigns, null), null);
        ProfileData data = new ProfileData(name, profiles.created(name), games, progress);
        data.achievements = achievements;
        data.inputs = inputs;
        data.icon = profiles.icon(name);
        // count() fills the statistics and the mission index that mission() reads, so it runs
        // before any row or counter is asked for.
        data.count();
        // Cache the counters for the profile list.
        profiles.setUnseen(name, progress.unseen.size());
        profiles.setIconTier(name, data.iconTier());
        int total = 0;
        for (int count : inputs.missionCounts.values()) {
            total += count;
        }
        // The rating's denominator is the catalog's mission count, or the known missions when
        // the catalog has none.
        data.missionTotal = total > 0 ? total : progress.missions.size();
        data.rating = CampaignMastery.rating(progress.missions.values(), data.missionTotal);
        data.tier = CampaignMastery.tier(progress.missions, data.missionTotal);
        return data;
    }

    /** The edition-scoped key one campaign's progress is filed under. */
    public static String campaignKey(boolean remastered, CampaignCatalog.Entry entry) {
        return AchievementRules.editionName(remastered) + ":" + entry.getSection();
    }

    /** The missions of one edition a player can actually play -- model-only maps are left out. */
    public static List<CampaignMission> playable(CampaignCatalog.Entry entry, boolean remastered) {
        List<CampaignMission> playable = new ArrayList<>();
        for (CampaignMission mission : entry.getMissions(remastered)) {
            if (!mission.isModel()) {
                playable.add(mission);
            }
        }
        return playable;
    }

    /** Saved progress for one campaign, or null if the profile has none. */
    public ProgressView campaign(CampaignCatalog.Entry entry) {
        // Both editions are consulted; the better rating wins.
        ProfileProgress.Campaign mastery = null;
        // Classic is tried first, and only a strictly higher rating replaces it, so a tie keeps
        // the classic entry.
        for (boolean remastered : new boolean[] { false, true }) {
            ProfileProgress.Campaign candidate = progress.campaigns.get(campaignKey(remastered, entry));
            if (candidate != null && (mastery == null || candidate.rating > mastery.rating)) {
                mastery = candidate;
            }
        }
        // The tier shown is the better of the current tier and the highest ever reached, so it
        // never drops below a past peak.
        return mastery == null ? null
                : new ProgressView(mastery.rating, Math.max(mastery.tier, mastery.highestTier));
    }

    /** The avatar this profile will display next to its name. */
    public PlayerIcons.Icon chosenIcon() {
        return PlayerIcons.byKey(icon);
    }

    /** Derive the statistics from the games. */
    public void count() {
        for (ProfileGame game : games) {
            if (game.replay) {
                // A watched replay is not a game result.
                continue;
            }
            if (game.observer) {
                // A spectated game was never this profile's to win or lose.
                continue;
            }
            if (game.customCampaign) {
                continue;
            }
            if (!game.countsInStatistics()) {
                continue;
            }
            // A result other than victory, defeat or quit is dropped before its time and race are
            // added.
            boolean victory = game.victory();
            if (victory) {
                wins++;
            }
            else if ("defeat".equals(game.result) || "quit".equals(game.result)) {
                losses++;
            }
            else {
                // Neither a win nor a loss: not counted at all.
                continue;
            }
            // An unknown duration (-1) is left out of the total time.
            if (game.seconds > 0) {
                seconds += game.seconds;
            }
            // An out-of-range race still counts toward wins and losses, but not toward any race
            // row.
            if (game.race >= 0 && game.race < RACES) {
                int[] race = races[game.race];
                race[0]++;
                if (victory) {
                    race[1]++;
                }
            }
        }
        // Index the won campaign games of every mission.
        for (ProfileGame game : games) {
            // Cheat wins stay in this index; mission() clears the shown gain when it replays one.
            if (!game.campaign() || game.customCampaign || game.replay) {
                continue;
            }
            if (!game.victory()) {
                continue;
            }
            List<ProfileGame> list = gamesByMission.get(game.mapKey);
            if (list == null) {
                list = new ArrayList<>();
                gamesByMission.put(game.mapKey, list);
            }
            list.add(game);
        }
    }

    public int highestTier() {
        int tier = this.tier;
        for (ProfileProgress.Campaign mastery : progress.campaigns.values()) {
            tier = Math.max(tier, mastery.highestTier);
        }
        return tier;
    }

    /** The profile's icon tier, at least 1. */
    public int iconTier() {
        return Math.max(1, ProfileProgress.iconTier(progress.weightedWinsTotal, false));
    }

    /**
     * What the profile's most recent game changed -- recomputed by rebuilding the progress from
     * the log minus that game. Null when the log is empty or no inputs are known.
     */
    public ProgressDelta lastGameDelta() {
        if (games.isEmpty() || inputs == null) {
            return null;
        }
        // Using >= makes the later list entry win when times are equal.
        int last = 0;
        for (int i = 1; i < games.size(); i++) {
            if (games.get(i).time >= games.get(last).time) {
                last = i;
            }
        }
        // The removal works on a copy, so the profile's own log is left intact.
        List<ProfileGame> before = new ArrayList<>(games);
        before.remove(last);
        // The rebuild reuses the stored inputs, so both sides of the delta are derived under the
        // same catalog, zone and achievements.
        ProfileProgress previous = ProfileProgress.rebuild(before, inputs, null);
        return ProgressDelta.between(previous, progress, achievements);
    }

    /** One campaign-info row: a mission's state, whether its last win raised it, and that win's gain. */
    public static final class MissionRow {
        public final CampaignMastery.Mission state;
        public final boolean raised;
        public final int gain;

        public MissionRow(CampaignMastery.Mission state, boolean raised, int gain) {
            this.state = state;
            this.raised = raised;
            this.gain = gain;
        }
    }

    /**
     * The info panel's row for one mission, with the gain and raise replayed from its won games
     * (oldest first). Null when the mission has no progress in either edition.
     */
    public MissionRow mission(CampaignCatalog.Entry entry, int number, boolean remastered) {
        // The key is reassigned on fallback, so the won-game lookup below uses the edition that
        // actually had progress.
        String key = AchievementRules.missionKey(AchievementRules.editionName(remastered),
                entry.getSection(), number);
        CampaignMastery.Mission state = progress.missions.get(key);
        if (state == null) {
            // Fall back to the other edition's key.
            key = AchievementRules.missionKey(AchievementRules.editionName(!remastered),
                    entry.getSection(), number);
            state = progress.missions.get(key);
        }
        if (state == null) {
            return null;
        }
        // The replay starts from an empty mission, separate from the saved state, and only
        // supplies the last win's gain and raise.
        CampaignMastery.Mission replay = new CampaignMastery.Mission();
        boolean raised = false;
        double ceded = 0;
        // This local list hides the games field; it holds only this mission's won games.
        List<ProfileGame> games = gamesByMission.get(key);
        if (games != null) {
            List<ProfileGame> ordered = new ArrayList<>(games);
            // The sort is stable, so wins with equal times keep their log order.
            ordered.sort((a, b) -> Long.compare(a.time, b.time));
            for (ProfileGame game : ordered) {
                if (game.cheat) {
                    // A cheat game clears what the earlier wins showed.
                    ceded = 0;
                    raised = false;
                    continue;
                }
                int difficulty = CampaignMastery.difficultyOf(game.difficulty);
                // The first score already recorded is the baseline; before any, -1.0 is passed as
                // no baseline.
                double perf = CampaignMastery.performance(game.totalScore,
                        replay.firstScore >= 0 ? replay.firstScore : -1.0);
                // A win from a loaded save is weighted at 0.75.
                double save = game.saveLoaded ? 0.75 : 1.0;
                ceded = CampaignMastery.win(replay, difficulty, perf, save);
                // The baseline is set after the win, so the first scored game is measured without
                // one.
                if (replay.firstScore < 0 && game.totalScore >= 0) {
                    replay.firstScore = game.totalScore;
                }
                // Raised means the win left this difficulty's stale count at zero. Only the last
                // game decides it, and a trailing cheat game leaves false with a gain of 0.
                raised = replay.stale[difficulty] == 0;
            }
        }
        // The gain is rounded to a whole number, e.g. 12.5 becomes 13.
        return new MissionRow(state, raised, (int) Math.round(ceded));
    }
}
