/*
 * Runs the single-player campaign screens. loadCatalog reads the campaign catalog and its strings,
 * create builds the campaign list and one mission menu for each campaign that has data, and
 * refreshCampaignAvailability shows only unlocked campaigns and listed missions. Button callbacks
 * and onBackClicked set MenuUI.menuState, and updateMenuState then advances the fade transitions
 * one step per call, for example GOING_TO_CAMPAIGN, then GOING_TO_CAMPAIGN_PART2, then CAMPAIGN.
 * Menu clicks and the public start methods share campaignDifficulty, currentCampaign and
 * startedEntry, and recordVictory later uses startedEntry to credit a won map. loadCatalog must
 * run before create, which reads campaignStrings and campaignCatalog.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.launcher.CampaignResult;
import com.normerel.zalsalix.launcher.LaunchRequest;
import com.normerel.zalsalix.launcher.LauncherKeys;
import com.normerel.zalsalix.launcher.Profiles;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.MenuItem;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.MenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.PopupMenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.parsers.w3x.War3Campaign;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.units.HashedGameObject;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CCampaignProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CampaignUnlock;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRace;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CMapDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup.CurrentNetGameMapLookupPath;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignButtonUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMenuData;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMenuUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMission;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class MenuCampaigns {
	/**
	 * Parallel to CAMPAIGN_DIFFICULTY_KEYS: menu item i selects CAMPAIGN_DIFFICULTIES[i] and shows
	 * the label for key i, so both arrays must keep the same length and order.
	 */
	private static final CMapDifficulty[] CAMPAIGN_DIFFICULTIES = {CMapDifficulty.NORMAL, CMapDifficulty.HARD};
	private static final String[] CAMPAIGN_DIFFICULTY_KEYS = {"NORMAL", "HARD"};
	/**
	 * Used as the map choice when the profile has none stored, and as the value playedMaps must
	 * return for the reforged mission list to be used.
	 */
	private static final String REFORGED_MAPS = "reforged";
	// Campaign number used for a custom campaign file.
	private static final int CUSTOM_CAMPAIGN_NUMBER = 1000;

	private final MenuUI menu;
	/**
	 * Name of the preferences store that profileReforgedMaps reads; replaceable through
	 * setLauncherPreferences.
	 */
	private String launcherPreferences = "launcher";
	private CampaignCatalog campaignCatalog;

	private UIFrame campaignMenu;
	private SpriteFrame campaignFade;
	private GlueTextButtonFrame campaignBackButton;
	private UIFrame missionSelectFrame;
	private UIFrame campaignSelectFrame;
	private PopupMenuFrame difficultySelect;
	private SpriteFrame campaignWarcraftIIILogo;
	private DataTable campaignStrings;
	private CampaignMenuUI campaignRootMenuUI;
	/**
	 * One entry per campaign section that had data, in listed order; filled by create and walked
	 * by refresh and mission starts.
	 */
	private final List<CampaignEntry> campaignEntries = new ArrayList<>();
	/**
	 * Difficulty applied to the next mission start; set by the popup menu, by create from the
	 * saved default, and by the public start methods.
	 */
	private CMapDifficulty campaignDifficulty = CMapDifficulty.NORMAL;
	/**
	 * Campaign whose background, cursor and names are shown; stays null until create finds the
	 * first section with data.
	 */
	private CampaignMenuData currentCampaign;
	private CampaignMenuUI currentMissionSelectMenuUI;
	private CampaignCatalog.Entry customEntry;
	/**
	 * Campaign whose missions recordVictory and isStartedCampaignMission match against; null means
	 * no win is credited.
	 */
	private CampaignCatalog.Entry startedEntry;
	private String edition;

	public MenuCampaigns(MenuUI menu) {
		this.menu = menu;
	}

	/**
	 * Links one campaign's menu data to its unlock section key, its catalog number and its
	 * buttons; missionButtons index i belongs to mission i.
	 */
	private static final class CampaignEntry {
		private final CampaignMenuData data;
		private final String section;
		private final int number;
		private final CampaignButtonUI button;
		private final CampaignMenuUI missionMenu;
		private final List<CampaignButtonUI> missionButtons;

		private CampaignEntry(
			CampaignMenuData data,
			String section,
			int number,
			CampaignButtonUI button,
			CampaignMenuUI missionMenu,
			List<CampaignButtonUI> missionButtons
		) {
			this.data = data;
			this.section = section;
			this.number = number;
			this.button = button;
			this.missionMenu = missionMenu;
			this.missionButtons = missionButtons;
		}
	}

	private CampaignMenuUI createCampaignMenuUI() {
		return new CampaignMenuUI(null, campaignMenu, menu.rootFrame, menu.uiViewport);
	}

	/**
	 * Null or empty keeps the current difficulty; otherwise the name is matched ignoring case, so
	 * "hard" gives HARD.ordinal(), and an unknown name gives -1.
	 */
	private int difficultyOrdinal(final String name) {
		if ((name == null) || name.isEmpty()) {
			return campaignDifficulty.ordinal();
		}
		for (final CMapDifficulty difficulty : CMapDifficulty.VALUES) {
			if (difficulty.name().equalsIgnoreCase(name)) {
				return difficulty.ordinal();
			}
		}
		return -1;
	}

	private String getCurrentBackgroundModel() {
		return menu.rootFrame.trySkinField(currentCampaign.getBackground(), listGameVersion());
	}

	/**
	 * Cursor ids count from 0 while race ids count from 1, so cursor 0 looks up race 1; an unknown
	 * race also falls back to race 1.
	 */
	private static CRace getRaceByCursorID(final int cursorID) {
		CRace race = ZalsalixConstants.RACE_MANAGER.getRace(cursorID + 1);
		if (race == null) {
			race = ZalsalixConstants.RACE_MANAGER.getRace(1);
		}
		return race;
	}

	private static String getRaceNameByCursorID(final int cursorID) {
		final CRace race = getRaceByCursorID(cursorID);
		return ZalsalixConstants.RACE_MANAGER.get(race).getKey();
	}

	/**
	 * The popup listener passes its arguments in (index, value) order into (value, id), so the
	 * second argument picks the difficulty; ids outside the key array are ignored.
	 */
	void onDifficultyClicked(final GameUI gameUI, final StringFrame buttonText, final int value, final int id) {
		if ((id >= 0) && (id < CAMPAIGN_DIFFICULTY_KEYS.length)) {
			campaignDifficulty = CAMPAIGN_DIFFICULTIES[id];
			gameUI.setDecoratedText(buttonText, CAMPAIGN_DIFFICULTY_KEYS[id]);
		}
	}

	/**
	 * From the mission list this goes straight back to the campaign list. From the campaign list
	 * it hides everything, closes the doors with "Birth" and leaves LEAVING_CAMPAIGN for
	 * updateMenuState to finish.
	 */
	private void onBackClicked() {
		if (menu.menuState == MenuUI.MenuState.MISSION_SELECT) {
			setMissionSelectMenuVisible(false);
			missionSelectFrame.setVisible(false);
			menu.menuState = MenuUI.MenuState.CAMPAIGN;
		}
		else {
			hideScreens();
			difficultySelect.getPopupMenuFrame().setVisible(false);
			campaignFade.setSequence("Birth");
			menu.menuState = MenuUI.MenuState.LEAVING_CAMPAIGN;
		}
	}

	void onMissionClicked(final int number, final int index) {
		startListedMission(number, index);
	}

	/**
	 * Version used for skin lookups, derived from the edition given to setEdition and the built-in
	 * game version.
	 */
	private int listGameVersion() {
		return LauncherKeys.editionGameVersion(edition, ZalsalixConstants.GAME_VERSION);
	}

	/**
	 * Anchors the menu 0.12 UI units below the top-right corner of campaignMenu, 0.30 wide by 0.42
	 * high. The root menu and every mission menu take the same spot, so callers show only one at a
	 * time.
	 */
	private void placeCampaignMenuUI(final CampaignMenuUI mainMenuUI) {
		final Viewport uiViewport = menu.uiViewport;
		mainMenuUI.addSetPoint(
			new SetPoint(
				FramePoint.TOPRIGHT, campaignMenu, FramePoint.TOPRIGHT, GameUI.convertX(uiViewport, -0.000f),
				GameUI.convertY(uiViewport, -0.120f)));
		mainMenuUI.setWidth(GameUI.convertX(uiViewport, 0.300f));
		mainMenuUI.setHeight(GameUI.convertY(uiViewport, 0.420f));
		menu.rootFrame.add(mainMenuUI);
	}

	/**
	 * Reads the profile's stored map choice from launcher preferences, defaulting to "reforged"
	 * when there is no app or no key. Returns true only if playedMaps resolves that choice to
	 * "reforged".
	 */
	private boolean profileReforgedMaps() {
		final Application app = Gdx.app;
		String versions = null;
		if (app != null) {
			final Preferences preferences = app.getPreferences(launcherPreferences);
			final String mapsKey = Profiles.campaignMapsKey(menu.profileManager.getCurrentProfile());
			if (preferences.contains(mapsKey)) {
				versions = preferences.getString(mapsKey);
			}
		}
		if (versions == null) {
			versions = REFORGED_MAPS;
		}
		return REFORGED_MAPS.equals(LaunchRequest.playedMaps(campaignCatalog, versions));
	}

	/**
	 * Shows each campaign button and mission button according to unlocks and progress, then picks
	 * which campaign is current.
	 */
	private void refreshCampaignAvailability() {
		final int selected = campaignCatalog.menuCampaignNumber(CCampaignProgress.currentSnapshot());
		final Set<String> sections = CampaignUnlock.current();
		final boolean reforged = profileReforgedMaps();
		// One snapshot shared by every mission check of this pass.
		final CCampaignProgress.Snapshot progress = CCampaignProgress.currentSnapshot();
		CampaignEntry selectedEntry = null;
		CampaignEntry firstVisible = null;
		boolean currentVisible = false;
		for (final CampaignEntry entry : campaignEntries) {
			final boolean sectionUnlocked = sections.contains(entry.section);
			// A campaign shows if its section is unlocked, it is open by default, or progress
			// marks its number available.
			final boolean unlocked = (sectionUnlocked
				|| entry.data.isDefaultOpen()
				|| CCampaignProgress.isCampaignAvailable(entry.number));
			entry.button.setVisible(unlocked);
			for (int mission = 0; mission < entry.missionButtons.size(); mission++) {
				final CampaignCatalog.Entry catalogEntry = campaignCatalog.getEntry(entry.number);
				final boolean listed;
				if (catalogEntry != null) {
					listed = CampaignCatalog.isMissionListed(
						catalogEntry, mission, reforged, sectionUnlocked, progress);
				} else {
					listed = unlocked
						&& ((mission == 0) || sectionUnlocked
							|| CCampaignProgress.isMissionAvailable(entry.number, mission));
				}
				entry.missionButtons.get(mission).setVisible(listed);
			}
			entry.missionMenu.positionBounds(menu.rootFrame, menu.uiViewport);
			if (unlocked) {
				if (firstVisible == null) {
					firstVisible = entry;
				}
				// Selection order: the entry whose number menuCampaignNumber gave; else the
				// current campaign, kept if still visible; else the first visible entry. If no
				// campaign is unlocked, currentCampaign and its menu stay unchanged.
				if (entry.number == selected) {
					selectedEntry = entry;
				}
				currentVisible |= entry.data == currentCampaign;
			}
		}
		campaignRootMenuUI.positionBounds(menu.rootFrame, menu.uiViewport);
		if (selectedEntry == null && !currentVisible) {
			selectedEntry = firstVisible;
		}
		if (selectedEntry != null) {
			currentCampaign = selectedEntry.data;
			currentMissionSelectMenuUI = selectedEntry.missionMenu;
		}
	}

	/**
	 * Sets the menu background model with its fog, the ambient sound loop, and the cursor model
	 * from the "Cursor" field of the race skin chosen by the campaign's cursor id.
	 */
	private void showCampaignBackground() {
		final GameUI gameUI = menu.rootFrame;
		final String backgroundModel = getCurrentBackgroundModel();
		final String bgAmbientSound = gameUI.trySkinField(currentCampaign.getAmbientSound());
		menu.menuScreen.setModel(backgroundModel, currentCampaign.getBackgroundFogSettings());
		menu.switchGlueScreenLoop(bgAmbientSound);
		final DataTable skin = gameUI.getSkinData();
		final String raceName = getRaceNameByCursorID(currentCampaign.getCursor());
		final Element raceSkin = skin.get(raceName);
		gameUI.setSpriteFrameModel(menu.cursorFrame, raceSkin.getField("Cursor"));
	}

	/**
	 * Handles mission-button clicks: only the first entry with the given number is used, and
	 * startedEntry is set only when the index maps to a mission.
	 */
	private void startListedMission(final int number, final int index) {
		final boolean augment = profileReforgedMaps();
		for (final CampaignEntry entry : campaignEntries) {
			if (entry.number != number) {
				continue;
			}
			final CampaignMission mission = versionMission(entry, index, augment);
			if (mission != null) {
				startedEntry = campaignCatalog.getEntry(number);
				startMission(number, mission, augment);
			}
			break;
		}
	}

	/**
	 * Model missions go to startModelMission. For map missions, a failed prepareMapConfigs returns
	 * false before any screen changes. Otherwise the screens are hidden, the difficulty is
	 * applied, and the begin-game information is built for the map.
	 */
	private boolean startMission(int campaignNumber, CampaignMission mission, final boolean augment) {
		if (mission.isModel()) {
			return startModelMission(campaignNumber, mission, augment);
		}
		String mapFilename = mission.getMapFilename();
		if (!(menu.mapStart.prepareMapConfigs(mapFilename))) {
			return false;
		}
		hideScreens();
		setMissionSelectMenuVisible(false);
		campaignFade.setSequence("Birth");
		difficultySelect.getPopupMenuFrame().setVisible(false);
		menu.currentMapConfig.setGameDifficulty(campaignDifficulty);

		// Every USER slot is set to playing and named after the current profile, and the first one
		// becomes the local player; for USER slots 1 and 3 the index is 1, and -1 stays if no slot
		// is USER.
		int localPlayerIndex = -1;
		for (int i = 0; i < ZalsalixConstants.MAX_PLAYERS; i++) {
			CBasePlayer p1 = menu.currentMapConfig.getPlayer(i);
			if (p1.getController() == CMapControl.USER) {
				p1.setSlotState(CPlayerSlotState.PLAYING);
				p1.setName(menu.profileManager.getCurrentProfile());
				if (localPlayerIndex == -1) {
					localPlayerIndex = i;
				}
			}
		}

		BeginGameInformation info = new BeginGameInformation();
		menu.beginGameInformation = info;
		info.gameMapLookup = new CurrentNetGameMapLookupPath(mapFilename);
		info.localPlayerIndex = localPlayerIndex;
		menu.mapStart.setCampaign(campaignNumber, augment);

		return true;
	}

	/**
	 * setCampaign runs before playback is tried, so it stays set even when playModelMission fails;
	 * the difficulty is passed as a lowercase name, such as "hard".
	 */
	private boolean startModelMission(int campaignNumber, CampaignMission mission, final boolean augment) {
		menu.mapStart.setCampaign(campaignNumber, augment);
		final GameUI gameUI = menu.rootFrame;
		String headerText = gameUI.getTemplates().getDecoratedString(mission.getMissionName());
		if (!menu.menuScreen.playModelMission(mission.getMapFilename(), campaignNumber, headerText, campaignDifficulty.name().toLowerCase(Locale.ROOT))) {
			return false;
		}
		hideScreens();
		setMissionSelectMenuVisible(false);
		difficultySelect.getPopupMenuFrame().setVisible(false);
		return true;
	}

	/**
	 * The mission listed at the given index, with the catalog's versioned map
	 * file applied when it differs, or null when the index is out of range.
	 */
	private CampaignMission versionMission(
		final CampaignEntry entry, final int displayed, final boolean reforged) {
		final CampaignCatalog.Entry versioned = campaignCatalog.getEntry(entry.number);
		final List<CampaignMission> missions =
			(versioned != null) ? versioned.getMissions(reforged) : entry.data.getMissions();
		if (displayed < 0 || displayed >= missions.size()) {
			return null;
		}
		final CampaignMission listed = missions.get(displayed);
		if (versioned != null) {
			final String overlay =
				campaignCatalog.missionMapFilename(versioned, displayed, reforged);
			// Header and mission name are kept and only the map is replaced; with no overlay, or
			// the same file, the listed mission is returned as it is.
			if (overlay != null && !overlay.equals(listed.getMapFilename())) {
				return new CampaignMission(
					listed.getHeader(), listed.getMissionName(), overlay);
			}
		}
		return listed;
	}

	/**
	 * The catalog campaign number a map belongs to, or -1 for a map outside
	 * every listed campaign ({@link CampaignResult#campaignOfMap}).
	 */
	public int campaignOfMap(final String mapPath) {
		final CampaignCatalog.Entry entry = CampaignResult.campaignOfMap(campaignCatalog, mapPath);
		return ((entry == null) ? -1 : entry.getNumber());
	}

	/**
	 * Builds the fixed campaign frames, the difficulty popup, and the campaign and mission
	 * buttons. It returns false when the strings have no "Index" section, after the fixed frames
	 * exist but before any campaign button is added.
	 */
	public boolean create() {
		final GameUI gameUI = menu.rootFrame;
		final Viewport uiViewport = menu.uiViewport;
		campaignMenu = gameUI.createFrame("CampaignMenu", gameUI, 0, 0);
		campaignMenu.setVisible(false);
		campaignFade = (SpriteFrame) gameUI.getFrameByName("SlidingDoors", 0);
		menu.fillScreenWidth(campaignFade);
		campaignFade.setVisible(false);
		campaignBackButton = (GlueTextButtonFrame) gameUI.getFrameByName("BackButton", 0);
		campaignBackButton.setVisible(false);
		missionSelectFrame = gameUI.getFrameByName("MissionSelectFrame", 0);
		missionSelectFrame.setVisible(false);
		final StringFrame missionName = (StringFrame) gameUI.getFrameByName("MissionName", 0);
		final StringFrame missionNameHeader = (StringFrame) gameUI.getFrameByName("MissionNameHeader", 0);
		campaignSelectFrame = gameUI.getFrameByName("CampaignSelectFrame", 0);
		campaignSelectFrame.setVisible(false);
		difficultySelect = (PopupMenuFrame) gameUI.getFrameByName("DifficultySelect", 0);
		List<MenuItem> menuItems = new ArrayList<>();
		for (final String difficultyKey : CAMPAIGN_DIFFICULTY_KEYS) {
			String decoratedString = gameUI.getTemplates().getDecoratedString(difficultyKey);
			menuItems.add(new MenuItem(decoratedString, -2));
		}
		((MenuFrame) difficultySelect.getPopupMenuFrame()).setItems(uiViewport, menuItems);
		StringFrame difficultyText = (StringFrame) ((GlueTextButtonFrame) difficultySelect.getPopupTitleFrame())
			.getButtonText();
		// The saved default is matched by ordinal; with no match the label stays at index 0 and
		// campaignDifficulty keeps its value.
		final int defaultDifficulty = CCampaignProgress.getDefaultDifficulty();
		int defaultDifficultyIndex = 0;
		for (int i = 0; i < CAMPAIGN_DIFFICULTIES.length; i++) {
			if (CAMPAIGN_DIFFICULTIES[i].ordinal() == defaultDifficulty) {
				campaignDifficulty = CAMPAIGN_DIFFICULTIES[i];
				defaultDifficultyIndex = i;
			}
		}
		gameUI.setDecoratedText(difficultyText, CAMPAIGN_DIFFICULTY_KEYS[defaultDifficultyIndex]);
		difficultySelect.setMenuClickListener((index, value) -> onDifficultyClicked(gameUI, difficultyText, index, value));
		campaignWarcraftIIILogo = (SpriteFrame) gameUI.getFrameByName("WarCraftIIILogo", 0);
		gameUI.setSpriteFrameModel(campaignWarcraftIIILogo, gameUI.trySkinField("MainMenuLogo", listGameVersion()));
		campaignWarcraftIIILogo.setVisible(false);
		campaignWarcraftIIILogo.addSetPoint(
			new SetPoint(
				FramePoint.TOPRIGHT, campaignMenu, FramePoint.TOPRIGHT, GameUI.convertX(uiViewport, -0.13f),
				GameUI.convertY(uiViewport, -0.08f)));
		campaignRootMenuUI = createCampaignMenuUI();
		campaignRootMenuUI.setVisible(false);
		placeCampaignMenuUI(campaignRootMenuUI);

		campaignBackButton.setOnClick(this::onBackClicked);

		final HashedGameObject campaignMenuIndexTemplate = campaignStrings.get("Index");
		if (campaignMenuIndexTemplate == null) {
			return false;
		}
		final List<String> campaignList = campaignMenuIndexTemplate.getFieldAsList("CampaignList");
		final String[] campaignSections = campaignList.toArray(new String[0]);
		final CampaignMenuData[] campaigns = new CampaignMenuData[campaignSections.length];

		// First pass: a listed section with no data stays null, and the first section with data
		// becomes currentCampaign unless one is already set.
		for (int campaignIndex = 0; campaignIndex < campaignSections.length; campaignIndex++) {
			final String sectionName = campaignSections[campaignIndex];
			final Element campaignDataElement = campaignStrings.get(sectionName);
			if (campaignDataElement != null) {
				campaigns[campaignIndex] = new CampaignMenuData(campaignDataElement);
				if (currentCampaign == null) {
					currentCampaign = campaigns[campaignIndex];
				}
			}
		}

		// Campaign numbers count only the listed campaigns; gaps take no number.
		int campaignNumber = 0;
		// For sections [A, missing, B], A gets number 0, the missing one adds a gap, and B gets
		// number 1.
		for (int campaignIndex = 0; campaignIndex < campaigns.length; campaignIndex++) {
			final CampaignMenuData campaign = campaigns[campaignIndex];
			final String sectionName = campaignSections[campaignIndex];
			if (campaign == null) {
				campaignRootMenuUI.addGap();
			}
			else {
				final int number = campaignNumber;
				final List<CampaignButtonUI> missionButtons = new ArrayList<>();
				final CampaignMenuUI missionSelectMenuUI = createCampaignMenuUI();
				missionSelectMenuUI.setVisible(false);
				placeCampaignMenuUI(missionSelectMenuUI);

				final CampaignCatalog.Entry versionedEntry = campaignCatalog.getEntry(number);
				// Buttons follow the catalog's reforged list when one exists. A click later passes
				// its index to versionMission, which reads the list for the profile's map set, and
				// refresh hides the buttons that are not listed.
				final List<CampaignMission> versionedMissions =
					(versionedEntry != null) ? versionedEntry.getMissions(true) : campaign.getMissions();
				for (int missionIndex = 0; missionIndex < versionedMissions.size(); missionIndex++) {
					final CampaignMission mission = versionedMissions.get(missionIndex);
					final int missionNumber = missionIndex;
					missionButtons.add(missionSelectMenuUI.addButton(
						mission.getHeader(),
						mission.getMissionName(),
						() -> onMissionClicked(number, missionNumber)
					));
				}

				// Shadows the field so the click handler can compare this campaign with
				// this.currentCampaign at click time.
				final CampaignMenuData currentCampaign = campaign;
				final CampaignButtonUI campaignButton = campaignRootMenuUI.addButton(campaign.getHeader(), campaign.getName(), () -> {
					difficultySelect.getPopupMenuFrame().setVisible(false);
					// Choosing a different campaign closes the doors and lets
					// GOING_TO_MISSION_SELECT swap the background; choosing the shown campaign
					// opens its mission list at once.
					if (currentCampaign != this.currentCampaign) {
						hideScreens();
						campaignFade.setSequence("Birth");
						this.currentCampaign = currentCampaign;
						this.currentMissionSelectMenuUI = missionSelectMenuUI;
						menu.menuState = MenuUI.MenuState.GOING_TO_MISSION_SELECT;
					}
					else {
						campaignSelectFrame.setVisible(false);
						campaignRootMenuUI.setVisible(false);
						setMissionSelectMenuVisible(true);
						missionSelectFrame.setVisible(true);
						menu.menuState = MenuUI.MenuState.MISSION_SELECT;
					}
					gameUI.setDecoratedText(missionName, currentCampaign.getName());
					gameUI.setDecoratedText(missionNameHeader, currentCampaign.getHeader());
				});

				campaignEntries.add(
					new CampaignEntry(campaign, sectionName, number, campaignButton,
						missionSelectMenuUI, missionButtons)
				);
				// Gives setMissionSelectMenuVisible a target for the campaign picked in the first
				// pass.
				if (campaign == this.currentCampaign) {
					this.currentMissionSelectMenuUI = missionSelectMenuUI;
				}
				campaignNumber++;
			}
		}
		return true;
	}

	public SpriteFrame getFade() {
		return campaignFade;
	}

	public void hideScreens() {
		campaignMenu.setVisible(false);
		campaignBackButton.setVisible(false);
		missionSelectFrame.setVisible(false);
		campaignSelectFrame.setVisible(false);
		campaignWarcraftIIILogo.setVisible(false);
		campaignRootMenuUI.setVisible(false);
	}

	/**
	 * True only when a campaign was started and the map is one of its missions according to
	 * playedMission.
	 */
	public boolean isStartedCampaignMission(String mapPath) {
		return ((startedEntry != null) && (CampaignResult.playedMission(campaignCatalog, startedEntry, mapPath) >= 0));
	}

	/**
	 * Chooses the campaign file through the "CampaignFile" skin field for the list version, loads
	 * the catalog, keeps its strings for create, and registers its campaign list with progress. An
	 * IOException is rethrown unchecked.
	 */
	public void loadCatalog() {
		try {
			final GameUI gameUI = menu.rootFrame;
			final int listGameVersion = listGameVersion();
			final CampaignCatalog catalog = CampaignCatalog.load(
				menu.dataSource,
				CampaignCatalog.campaignFile(
					menu.dataSource, version -> gameUI.trySkinField("CampaignFile", version), listGameVersion));
			this.campaignCatalog = catalog;
			campaignStrings = catalog.getStrings();
			CCampaignProgress.setCampaignList(catalog.getList());
		}
		catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Refreshes availability so that new unlocks show, and returns a single-player session to the
	 * campaign list. It restores the titles and background of the campaign now current.
	 */
	public void onReturnFromGame(boolean singlePlayer) {
		setMissionSelectMenuVisible(false);
		refreshCampaignAvailability();
		if (singlePlayer) {
			missionSelectFrame.setVisible(false);
			menu.menuState = MenuUI.MenuState.CAMPAIGN;
		}
		final GameUI gameUI = menu.rootFrame;
		gameUI.setDecoratedText((StringFrame)gameUI.getFrameByName("MissionName", 0), currentCampaign.getName());
		gameUI.setDecoratedText((StringFrame)gameUI.getFrameByName("MissionNameHeader", 0), currentCampaign.getHeader());
		showCampaignBackground();
	}

	/**
	 * Availability is refreshed before GOING_TO_CAMPAIGN lets updateMenuState show the frames.
	 */
	public void open() {
		menu.setGlueLayersSequence("SinglePlayer Death");
		menu.singlePlayerMenu.setVisible(false);
		menu.profiles.hidePanel();
		refreshCampaignAvailability();
		menu.menuState = MenuUI.MenuState.GOING_TO_CAMPAIGN;
	}

	/**
	 * Loads the campaign file, registers its key with progress and builds its catalog entry; on
	 * any failure it logs, clears the custom campaign state and returns null.
	 */
	public CampaignCatalog.Entry playCustomCampaign(final File file) {
		try {
			final War3Campaign campaign = War3Campaign.play(file);
			CCampaignProgress.setCustomCampaign(campaign.getKey());
			customEntry = campaignCatalog.customEntry(campaign, CCampaignProgress.currentSnapshot());
			return customEntry;
		}
		catch (final Exception ex) {
			Log.error("Unable to read the custom campaign " + file + ": " + ex);
			stopCustomCampaign();
			return null;
		}
	}

	/**
	 * A win counts only for a map found in startedEntry's missions, stored under that campaign's
	 * number, the mission index and the parsed difficulty ordinal.
	 */
	public void recordVictory(final String mapPath, final String difficulty) {
		if (startedEntry != null) {
			final int mission = CampaignResult.playedMission(campaignCatalog, startedEntry, mapPath);
			if (mission >= 0) {
				CCampaignProgress.setMissionWon(
					startedEntry.getNumber(), mission, difficultyOrdinal(difficulty));
			}
		}
	}

	public void setEdition(final String edition) {
		this.edition = edition;
	}

	public void setLauncherPreferences(final String launcherPreferences) {
		this.launcherPreferences = launcherPreferences;
	}

	public void setMissionSelectMenuVisible(boolean visible) {
		if (currentMissionSelectMenuUI != null) {
			currentMissionSelectMenuUI.setVisible(visible);
		}
	}

	/**
	 * The custom number selects customEntry, which may be null. Any other number first ends a
	 * custom campaign, then looks up the catalog; a negative number, or no catalog, leaves no
	 * started campaign.
	 */
	public void setStartedCampaign(final int campaignNumber) {
		final CampaignCatalog.Entry overridden = customEntry;
		if (campaignNumber == CUSTOM_CAMPAIGN_NUMBER) {
			startedEntry = overridden;
			return;
		}
		if (overridden != null) {
			stopCustomCampaign();
		}
		startedEntry = ((campaignNumber < 0) || (campaignCatalog == null))
			? null : campaignCatalog.getEntry(campaignNumber);
	}

	/**
	 * Starts a mission without menu clicks. It returns false if no entry has that number or the
	 * index is out of range. The main menu is hidden first and shown again if startMission fails.
	 * A null difficulty keeps the current one.
	 */
	public boolean startCampaignMission(
		final int campaignNumber,
		final int index,
		final CMapDifficulty difficulty,
		final boolean augment) {
		for (final CampaignEntry entry : campaignEntries) {
			if (entry.number != campaignNumber) {
				continue;
			}
			final CampaignMission mission = versionMission(entry, index, augment);
			if (mission == null) {
				return false;
			}
			menu.mainMenuFrame.setVisible(false);
			currentCampaign = entry.data;
			currentMissionSelectMenuUI = entry.missionMenu;
			if (difficulty != null) {
				campaignDifficulty = difficulty;
			}
			startedEntry = campaignCatalog.getEntry(campaignNumber);
			if (!startMission(campaignNumber, mission, augment)) {
				menu.mainMenuFrame.setVisible(true);
				return false;
			}
			return true;
		}
		return false;
	}

	public boolean startCustomCampaignMission(
		final File file,
		final int index,
		final CMapDifficulty difficulty) {
		final CampaignCatalog.Entry versioned = playCustomCampaign(file);
		if (versioned == null) {
			return false;
		}
		// Uses the non-reforged mission list, and the index must fall inside it.
		final List<CampaignMission> missions = versioned.getMissions(false);
		if ((index < 0) || (index >= missions.size())) {
			return false;
		}
		menu.mainMenuFrame.setVisible(false);
		final War3Campaign campaign = War3Campaign.playing();
		// A campaign without variable difficulty always plays on NORMAL; otherwise the requested
		// difficulty is used, or the current one when none is requested.
		final CMapDifficulty effective = ((campaign == null)
			|| campaign.getInfo().isVariableDifficulty())
			? ((difficulty == null) ? campaignDifficulty : difficulty)
			: CMapDifficulty.NORMAL;
		campaignDifficulty = effective;
		if (!startMission(
			CUSTOM_CAMPAIGN_NUMBER, missions.get(index), false)) {
			menu.mainMenuFrame.setVisible(true);
			return false;
		}
		return true;
	}

	/**
	 * Clears every piece of custom-campaign state, so later progress calls no longer refer to the
	 * custom campaign.
	 */
	public void stopCustomCampaign() {
		War3Campaign.stopPlaying();
		CCampaignProgress.setCustomCampaign(null);
		customEntry = null;
	}

	/**
	 * Transitional states each do one step and move to the next state, while CAMPAIGN and
	 * MISSION_SELECT re-apply their visibility on each call. Returns false for states this class
	 * does not handle, leaving them to the caller.
	 */
	public boolean updateMenuState(MenuUI.MenuState menuState) {
		switch (menuState) {
			case LEAVING_CAMPAIGN:
				menu.setGlueLayersSequence("Birth");
				// "Death" is played on the doors only if they are visible.
				if (campaignFade.isVisible()) {
					campaignFade.setSequence("Death");
				}
				menu.switchToMainMenuGlueScreenLoop();
				menu.restoreMainMenuBackground();
				menu.menuState = MenuUI.MenuState.GOING_TO_SINGLE_PLAYER;
				return true;
			case GOING_TO_CAMPAIGN:
				menu.setGlueLayersSequence("Death");
				campaignMenu.setVisible(true);
				campaignFade.setVisible(true);
				campaignFade.setSequence("Birth");
				menu.menuState = MenuUI.MenuState.GOING_TO_CAMPAIGN_PART2;
				return true;
			case GOING_TO_CAMPAIGN_PART2:
				showCampaignBackground();
				campaignFade.setSequence("Death");
				menu.menuState = MenuUI.MenuState.CAMPAIGN;
				return true;
			case CAMPAIGN:
				campaignMenu.setVisible(true);
				campaignBackButton.setVisible(true);
				campaignWarcraftIIILogo.setVisible(true);
				campaignSelectFrame.setVisible(true);
				campaignRootMenuUI.setVisible(true);
				return true;
			case GOING_TO_MISSION_SELECT:
				showCampaignBackground();
				campaignFade.setSequence("Death");
				menu.menuState = MenuUI.MenuState.MISSION_SELECT;
				return true;
			case MISSION_SELECT:
				campaignMenu.setVisible(true);
				campaignBackButton.setVisible(true);
				campaignWarcraftIIILogo.setVisible(true);
				setMissionSelectMenuVisible(true);
				missionSelectFrame.setVisible(true);
				return true;
			default:
				return false;
		}
	}
}
