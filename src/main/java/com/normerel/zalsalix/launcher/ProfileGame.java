package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One game of a profile's log, read from a {@link MatchLog} match: either a campaign mission or
 * another game.
 */
public final class ProfileGame {
    public static final String SOURCE_LAN = "lan";
    public static final String SOURCE_CAMPAIGN = "campaign";
    /** Marks an unknown value. */
    public static final int NONE = -1;

    /**
     * Flag names are matched against the match's flags in of().
     */
    public static final String FLAG_CHEAT = "cheat";
    public static final String FLAG_OBSERVER = "observer";
    public static final String FLAG_REPLAY = "replay";
    public static final String FLAG_SAVE_LOADED = "saveLoaded";

    public long time;
    public String source = "";
    public String kind = KIND_MELEE;
    public String result = "";
    /** The race the player played. */
    public int race;
    /** The race the player chose; -1 unknown. */
    public int chosenRace = NONE;
    /** The map key; campaign games use "<edition>:<section>:<map>". */
    public String mapKey = "";
    /** Game duration in seconds (-1 unknown). */
    public int seconds = NONE;
    /** The difficulty of a campaign game ("" otherwise). */
    public String difficulty = "";
    /** The game's total score; -1 absent. */
    public int totalScore = NONE;
    /** Actions performed in the match; -1 unknown. */
    public int actions = NONE;
    /** The game carried the cheat flag. */
    public boolean cheat;
    /** A save game was loaded into this game. */
    public boolean saveLoaded;
    /** The match was spectated. */
    public boolean observer;
    /** Taken from the match's legacy marker. */
    public boolean legacy;
    /** The map's name. */
    public String mapName = "";
    /** End-screen statistics; -1 unknown. */
    public int heroScore = NONE, unitScore = NONE, resourceScore = NONE;
    public int heroesKilled = NONE, unitsKilled = NONE, unitsTrained = NONE;
    public int structuresBuilt = NONE, structuresRazed = NONE;
    /** The player's team, colour slot and experience; -1 unknown. */
    public int team = NONE, color = NONE;
    public long xp = NONE;
    /** The match's other slots, each "human" or "ai:<difficulty>". */
    public List<String> opponents = Collections.emptyList();
    /** The other slots as opponent records. */
    public List<GameResult.Opponent> others = Collections.emptyList();
    /** The replay's file name; "" none. */
    public String replayFile = "";
    /** The game belongs to a custom campaign. */
    public boolean customCampaign;
    /** A watched replay. */
    public boolean replay;

    public static final String DEFAULT_EDITION = "classic";
    public static final String KIND_MELEE = "melee";
    public static final String KIND_CUSTOM = "custom";
    /** The edition of custom campaign map keys. */
    public static final String EDITION_CUSTOM = "custom";
    public static final String SOURCE_CUSTOM = "custom";

    /** The edition part of a map key, or the default edition when it has none. */
    public static String editionOf(String mapKey) {
        int colon = mapKey.indexOf(':');
        // "a:b:c" gives "a". A key with no colon, or one starting with a colon, gives the default
        // edition.
        return colon > 0 ? mapKey.substring(0, colon) : DEFAULT_EDITION;
    }

    /** The section part of a map key "<edition>:<section>:<map>"; the whole key without a colon. */
    public static String sectionOf(String mapKey) {
        int first = mapKey.indexOf(':');
        if (first < 0) {
            return mapKey;
        }
        int second = mapKey.indexOf(':', first + 1);
        // "a:b:c" and "a:b" both give "b", and ":b:c" gives "b" as well.
        return second > 0 ? mapKey.substring(first + 1, second) : mapKey.substring(first + 1);
    }

    /** "<edition>:<section>" -- the campaign a game belongs to. */
    public static String campaignOf(String mapKey) {
        int first = mapKey.indexOf(':');
        int second = first < 0 ? -1 : mapKey.indexOf(':', first + 1);
        // A second colon always lies past the first, so > 0 only tells whether one was found.
        if (second > 0) {
            return mapKey.substring(0, second);
        }
        // "a:b:c" gives "a:b", "a:b" gives "a", and "m" stays "m".
        return first > 0 ? mapKey.substring(0, first) : mapKey;
    }

    /** The zero-based mission index of a canonical campaign key, or -1. */
    public static int missionIndexOf(String mapKey) {
        if (!CampaignKeys.isCanonical(mapKey)) {
            return -1;
        }
        // The last segment is a 1-based mission number, so "a:b:3" gives 2. The canonical check
        // comes first, so the parse only sees such keys.
        return Integer.parseInt(mapKey.substring(mapKey.lastIndexOf(':') + 1)) - 1;
    }

    public boolean campaign() {
        return SOURCE_CAMPAIGN.equals(source);
    }

    /** Whether this game counts in the statistics: clean games, and won campaign games. */
    public boolean countsInStatistics() {
        // && binds tighter than ||: a cheat game counts only when it is a won campaign game.
        return !cheat || campaign() && victory();
    }

    public boolean victory() {
        return "victory".equals(result);
    }

    public static ProfileGame of(MatchLog.Match match, CampaignCatalog catalog) {
        ProfileGame game = new ProfileGame();
        game.time = match.time;
        game.source = match.source;
        game.result = match.result;
        game.race = match.race;
        game.chosenRace = match.chosenRace;
        game.seconds = match.seconds;
        game.difficulty = match.difficulty;
        game.totalScore = match.totalScore;
        game.actions = match.actions;
        game.cheat = match.hasFlag(FLAG_CHEAT);
        game.saveLoaded = match.hasFlag(FLAG_SAVE_LOADED);
        game.observer = match.hasFlag(FLAG_OBSERVER);
        game.legacy = match.legacy();
        game.mapName = match.mapName;
        game.heroScore = match.heroScore;
        game.unitScore = match.unitScore;
        game.resourceScore = match.resourceScore;
        game.heroesKilled = match.heroesKilled;
        game.unitsKilled = match.unitsKilled;
        game.unitsTrained = match.unitsTrained;
        game.structuresBuilt = match.structuresBuilt;
        game.structuresRazed = match.structuresRazed;
        game.team = match.team;
        game.color = match.color;
        game.replayFile = match.replay;
        game.others = match.opponentList();
        // Any kind other than custom, including an empty one, is filed as melee.
        game.kind = KIND_CUSTOM.equals(match.kind) ? KIND_CUSTOM : KIND_MELEE;
        List<String> opponents = new ArrayList<>();
        for (GameResult.Opponent opponent : match.opponentList()) {
            String type = "human".equals(opponent.controller) ? "human"
                    : "ai:" + (opponent.difficulty.isEmpty() ? "normal" : opponent.difficulty);
            opponents.add(type);
        }
        // Without recorded slots, a LAN game is taken as against a human, any other as against a normal AI.
        game.opponents = opponents.isEmpty()
                ? Collections.singletonList(SOURCE_LAN.equals(game.source) ? "human" : "ai:normal")
                : opponents;
        String mapKey = match.mapKey;
        if (game.campaign()) {
            if (mapKey.isEmpty()) {
                // Build the key from the line's campaign id or custom campaign folder.
                mapKey = (match.customCampaign.isEmpty()
                        ? DEFAULT_EDITION + ":c"
                                + (match.campaign == NONE ? "?" : match.campaign)
                        : "custom:" + match.customCampaign) + ":" + match.map;
            }
            // Recorded keys are canonicalized too, not just built ones, so the same mission always
            // gets the same key.
            mapKey = CampaignKeys.canonical(catalog, mapKey, match.campaign);
            // Either a custom folder on the line or a canonical key in the custom edition marks
            // the game custom, and count() then leaves it out.
            game.customCampaign = !match.customCampaign.isEmpty()
                    || EDITION_CUSTOM.equals(editionOf(mapKey));
        }
        else {
            if (mapKey.isEmpty()) {
                // A non-campaign game without a key uses the raw map value as its key.
                mapKey = match.map;
            }
        }
        game.mapKey = mapKey;
        return game;
    }

    public static List<ProfileGame> of(List<MatchLog.Match> matches, CampaignCatalog catalog) {
        List<ProfileGame> games = new ArrayList<>(matches.size());
        for (MatchLog.Match match : matches) {
            games.add(of(match, catalog));
        }
        return games;
    }

    public static List<ProfileGame> parse(String log, CampaignCatalog catalog) {
        return of(MatchLog.parseText(log), catalog);
    }

    public static List<ProfileGame> read(File log, CampaignCatalog catalog) {
        return of(MatchLog.parse(log), catalog);
    }

    /**
     * A bare instance has -1 for unknown numbers, empty strings, the melee kind and no flags.
     */
    public ProfileGame() {
    }
}
