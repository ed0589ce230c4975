package com.normerel.zalsalix.launcher;

/**
 * The preference keys and stored-value vocabularies shared across the launcher dialogs.
 */
public final class LauncherKeys {
	private LauncherKeys() {
	}

	/**
	 * These strings are the stored names. Renaming one detaches whatever was saved under the old
	 * name.
	 */
	public static final String KEY_EDITION = "edition";
	public static final String KEY_RENDER_SCALE = "renderScale";
	public static final String KEY_TEXTURE_SIZE = "textureSize";
	public static final String KEY_GRAPHICS = "graphics";
	public static final String KEY_MAP = "customMap";
	public static final String KEY_CUSTOM_CAMPAIGN = "customCampaign";
	public static final String KEY_SLOTS = "customSlots";
	public static final String KEY_OPTIONS = "customOptions";

	public static final String KEY_MUSIC = "music";
	public static final String KEY_CAMPAIGN = "campaign";
	public static final String KEY_MISSION = "mission";
	public static final String KEY_SAVE = "save";
	public static final String KEY_DIFFICULTY = "difficulty";
	public static final String KEY_REPLAY = "replay";
	public static final String KEY_SKIN = "skin";
	public static final String KEY_SKIN_SHOWN = "skinShown";
	public static final String KEY_ANIMATED = "animatedBackground";

	/** Whether the campaign-unlock prompt has been shown. */
	public static final String KEY_UNLOCK_ASKED = "campaignUnlockAsked";
	/** One-shot: whether the profiles have been shared. */
	public static final String KEY_PROFILES_SHARED = "profilesShared";
	/** One-shot: the session-log notice. */
	public static final String KEY_SESSION_LOG_NOTICE = "sessionLogNotice";
	/** The update check's policy. */
	public static final String KEY_UPDATE_CHECK = "updateCheck";
	/** The update version the user skipped. */
	public static final String KEY_UPDATE_SKIPPED = "updateSkipped";
	/** The page to return to. */
	public static final String KEY_RETURN_PAGE = "returnPage";
	/** The race to launch with. */
	public static final String KEY_LAUNCH_RACE = "launchRace";
	/** The launched marker. */
	public static final String KEY_LAUNCHED = "launched";

	/**
	 * The name of the preference store the keys above are read from and written to.
	 */
	public static final String PREFERENCES = "launcher";

	/** Difficulty choices as {stored value, message-bundle key} pairs. */
	public static final String[][] DIFFICULTIES = { { "normal", "NORMAL" }, { "hard", "HARD" } };

	/** The two campaign maps and their message-bundle keys. */
	public static final String[][] CAMPAIGN_MAPS = { { "reforged", "CAMPAIGN_VERSION_REFORGED" },
			{ "classic", "CAMPAIGN_VERSION_CLASSIC" } };

	// Edition values of the {@code edition} preference.
	public static final String EDITION_TFT = "tft";
	/**
	 * Stored edition strings. Matching against them is exact and case-sensitive.
	 */
	public static final String EDITION_ROC = "roc";

	/**
	 * Maps a stored edition to a game version (0 for RoC, 1 for TFT), falling back to the given default.
	 */
	public static int editionGameVersion(final String stored, final int fallback) {
		// A null, unknown or differently cased value such as "TFT" returns the fallback.
		if (EDITION_ROC.equals(stored)) {
			return 0;
		}
		if (EDITION_TFT.equals(stored)) {
			return 1;
		}
		return fallback;
	}
}
