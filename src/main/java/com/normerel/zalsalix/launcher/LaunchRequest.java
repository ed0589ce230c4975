package com.normerel.zalsalix.launcher;

import com.badlogic.gdx.Gdx;
import com.normerel.zalsalix.ZalsalixGdxMenuScreen;
import com.normerel.zalsalix.launcher.lan.LanLaunch;
import com.normerel.zalsalix.parsers.w3x.War3Campaign;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CMapDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MenuUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMission;

import java.io.File;

/**
 * What the launcher asks the game to start: a campaign mission, a custom
 * campaign mission, a skirmish, a saved game, a replay or a LAN game.
 */
public final class LaunchRequest {
	/**
	 * The same text selects reforged mission maps and, through SKIN_REFORGED, the reforged loading
	 * screens.
	 */
	public static final String CAMPAIGN_MAPS_CLASSIC = "classic";
	public static final String CAMPAIGN_MAPS_REFORGED = "reforged";
	public static final String SKIN_REFORGED = "reforged";

	public static final String SOURCE_LAN = "lan";
	public static final String SOURCE_CAMPAIGN = "campaign";
	public static final String SOURCE_CUSTOM = "custom";
	public static final String SOURCE_REPLAY = "replay";
	public static final String SOURCE_LOAD = "load";

	public int campaign = -1;
	public String customCampaign;
	public int mission = -1;
	public String campaignMaps;
	public String mapFile;
	public String difficulty;
	public boolean mapChecked;

	public String customMap;
	public String slots;
	public String options;

	public String saveFile;
	public String replayFile;
	public boolean replayForced;

	public String profile;
	public String skin;
	public String edition;
	public int portrait;

	public Object lanSession;
	public boolean lan;

	/**
	 * Launches a mission of a custom campaign.
	 */
	public static LaunchRequest customMission(final CampaignCatalog.Entry campaign, final int mission,
			final String difficulty) {
		final LaunchRequest request = new LaunchRequest();
		request.campaign = campaign.getNumber();
		request.customCampaign = campaign.getCustomFile().getAbsolutePath();
		request.mission = mission;
		request.campaignMaps = CAMPAIGN_MAPS_CLASSIC;
		// The mission number is used as an index into the classic mission list of the custom
		// campaign.
		request.mapFile = campaign.getMissions(false).get(mission).getMapFilename();
		request.difficulty = difficulty;
		request.mapChecked = true;
		return request;
	}

	/**
	 * Matching ignores case; anything other than "easy" or "hard", including null, gives NORMAL.
	 */
	private static CMapDifficulty difficulty(final String name) {
		if ("easy".equalsIgnoreCase(name)) {
			return CMapDifficulty.EASY;
		}
		if ("hard".equalsIgnoreCase(name)) {
			return CMapDifficulty.HARD;
		}
		return CMapDifficulty.NORMAL;
	}

	/**
	 * Launches a LAN game on the given map and slots.
	 */
	public static LaunchRequest lan(final Object session, final String mapFile, final String slots) {
		final LaunchRequest request = new LaunchRequest();
		request.lan = true;
		request.lanSession = session;
		request.mapFile = mapFile;
		request.slots = slots;
		return request;
	}

	/**
	 * Resolves a save for relaunching: campaign saves carry the mission,
	 * difficulty and reforged choice, other saves only the map.
	 */
	public static LaunchRequest load(final GameCatalog.SaveEntry save, final CampaignCatalog catalog) {
		final LaunchRequest request = new LaunchRequest();
		request.saveFile = save.name;
		request.mapFile = save.mapFile;
		if (save.customCampaign != null) {
			// Any value of 0 or more makes source() report a campaign. start() still resumes the
			// save, because it checks saveFile before the campaign fields.
			request.campaign = 1000;
			request.customCampaign = save.customCampaign;
			request.campaignMaps = CAMPAIGN_MAPS_CLASSIC;
			request.difficulty = save.difficulty;
			request.mapChecked = true;
		} else if (catalog != null) {
			CampaignCatalog.Entry api = catalog.getEntry(save.campaign);
			// Without a kept campaign, the campaign is looked up by the save's map.
			if (api == null && !save.campaignKept) {
				api = CampaignResult.campaignOfMap(catalog, save.mapFile);
			}
			if (api != null) {
				request.campaign = api.getNumber();
				request.mission = CampaignResult.playedMission(catalog, api, save.mapFile);
				request.campaignMaps = save.reforgedCampaignMaps ? CAMPAIGN_MAPS_REFORGED : CAMPAIGN_MAPS_CLASSIC;
				request.difficulty = save.difficulty;
			}
		}
		return request;
	}

	/**
	 * Prepares a campaign mission. The reforged choice applies only when the
	 * catalog has reforged maps; otherwise the classic map is played.
	 */
	public static LaunchRequest mission(final CampaignCatalog catalog, final CampaignCatalog.Entry campaign,
			final int mission, final String missionMaps, final String difficulty) {
		final LaunchRequest request = new LaunchRequest();
		// Reforged maps are used only when the catalog has them and "reforged" was chosen. Any
		// other choice, null included, gives classic, the same rule as playedMaps.
		final String reforged = catalog.hasReforgedMaps() && CAMPAIGN_MAPS_REFORGED.equals(missionMaps)
				? CAMPAIGN_MAPS_REFORGED
				: CAMPAIGN_MAPS_CLASSIC;
		request.campaign = campaign.getNumber();
		request.mission = mission;
		request.campaignMaps = reforged;
		request.mapFile = catalog.missionMapFilename(campaign, mission, reforged.equals(CAMPAIGN_MAPS_REFORGED));
		request.difficulty = difficulty;
		return request;
	}

	/**
	 * Opens the chosen custom campaign, or stops playing one when none is
	 * chosen.
	 */
	private void playCustomCampaign() {
		// With no custom campaign chosen, any custom campaign opened earlier is stopped, so it
		// cannot carry over into this launch.
		if (customCampaign == null) {
			War3Campaign.stopPlaying();
			return;
		}
		try {
			War3Campaign.play(new File(customCampaign));
		} catch (RuntimeException e) {
			// An unreadable campaign is logged and stopped rather than thrown, so prepare() still
			// completes.
			LauncherLog.e("Unable to read the custom campaign " + customCampaign, e);
			War3Campaign.stopPlaying();
		}
	}

	public static String playedMaps(final CampaignCatalog catalog, final String chosenMaps) {
		return catalog.hasReforgedMaps() && CAMPAIGN_MAPS_REFORGED.equals(chosenMaps) ? CAMPAIGN_MAPS_REFORGED
				: CAMPAIGN_MAPS_CLASSIC;
	}

	public static LaunchRequest replay(final GameCatalog.ReplayEntry replay) {
		return replay(replay, false);
	}

	public static LaunchRequest replay(final GameCatalog.ReplayEntry replay, final boolean forced) {
		final LaunchRequest request = new LaunchRequest();
		request.replayFile = replay.file.getAbsolutePath();
		request.replayForced = forced;
		request.mapFile = replay.mapFile;
		return request;
	}

	/**
	 * Configures the menu screen for this launch.
	 */
	public void prepare(final ZalsalixGdxMenuScreen menu) {
		menu.setLauncherMode(true);
		// LAN games start without waiting for a tap.
		menu.setWaitForTap(!lan);
		menu.setReforgedLoadingScreens(SKIN_REFORGED.equals(skin));
		menu.setEndsAtCampaignVictory(true);
		menu.setReforgedPortrait(portrait);
		playCustomCampaign();
		// Model entries do not name a map to start.
		menu.setStartupMap(CampaignMission.isModelEntry(mapFile) ? null : mapFile);
		menu.setStartupSlots(slots);
		menu.setStartupProfile(profile);
		menu.setCampaignEdition(edition);
	}

	/**
	 * The kind of the game, taking the result's campaign into account when there
	 * is one.
	 */
	public String source(final GameResult result) {
		// LAN games, replays, a missing result and a result campaign of -2 all report the
		// request's own kind.
		if (lan || result == null || result.campaign == -2 || replayFile != null) {
			return source();
		}
		if (result.campaign >= 0) {
			return SOURCE_CAMPAIGN;
		}
		// A result with no campaign reports a load whenever the request names a campaign or a
		// save.
		return this.campaign < 0 && saveFile == null ? source() : SOURCE_LOAD;
	}

	/**
	 * Starts whatever the request says. Returns false when the game could not be
	 * started.
	 */
	public boolean start(final MenuUI menuUI) {
		// The order of the checks matters. load() can fill in campaign fields next to saveFile, so
		// the save is checked first. customMission() sets both customCampaign and campaign, so the
		// custom campaign is checked before the plain campaign.
		try {
			menuUI.useProfile(profile);
			if (lan) {
				return LanLaunch.start(menuUI, this);
			}
			if (saveFile != null) {
				return menuUI.startSavedGame(saveFile);
			}
			if (customCampaign != null) {
				return menuUI.startCustomCampaignMission(new File(customCampaign), mission, difficulty(difficulty));
			}
			if (campaign >= 0) {
				return menuUI.startCampaignMission(campaign, mission, difficulty(difficulty),
						SKIN_REFORGED.equals(campaignMaps));
			}
			if (customMap != null) {
				return menuUI.startSkirmish(customMap, slots, options);
			}
			if (replayFile != null) {
				return menuUI.startReplay(Gdx.files.absolute(replayFile), 0, replayForced);
			}
		} catch (RuntimeException e) {
			LauncherLog.e("Unable to start the game", e);
		}
		return false;
	}

	@Override
	public String toString() {
		return "campaign=" + campaign
				+ (customCampaign != null ? " (" + new File(customCampaign).getName() + ")" : "") + " mission="
				+ mission + " custom=" + customMap + " save=" + saveFile + " lan=" + lan + " replay=" + replayFile
				+ (replayForced ? " (forced)" : "") + " map=" + mapFile;
	}

	/**
	 * LAN is checked first and a campaign before a custom map or replay. A request that names none
	 * of these counts as a load.
	 */
	public String source() {
		if (lan) {
			return SOURCE_LAN;
		}
		if (campaign >= 0) {
			return SOURCE_CAMPAIGN;
		}
		if (customMap != null) {
			return SOURCE_CUSTOM;
		}
		if (replayFile != null) {
			return SOURCE_REPLAY;
		}
		return SOURCE_LOAD;
	}
}
