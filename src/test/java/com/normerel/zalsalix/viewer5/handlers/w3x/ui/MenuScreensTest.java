/*
 * Drives the menu screen end to end over a temporary data folder. Setup writes glue files, a
 * skirmish map and a campaign map, shows the screen and keeps the MenuUI it reports once loaded.
 * Each test then taps frames found by name, types keys and renders fixed frames, and asserts on
 * both the visible frames and the MenuUI's state: profiles, options, map config and loading
 * screen. Every helper renders after its input, so each step runs as input, then render, then
 * inspect. The game, screen and host are disposed after each test.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mpq.MpqWriter;

import com.badlogic.gdx.Gdx;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.zalsalix.GlueTestData;
import com.normerel.zalsalix.TestMaps;
import com.normerel.zalsalix.ZalsalixGdxMapScreen;
import com.normerel.zalsalix.ZalsalixGdxMenuScreen;
import com.normerel.zalsalix.ZalsalixGdxMultiScreenGame;
import com.normerel.zalsalix.launcher.MapIssue;
import com.normerel.zalsalix.launcher.Profiles;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.ListBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.CheckBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedGame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CMapDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup.CurrentNetGameMapLookupPath;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup.MapListContainer;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignButtonUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMenuUI;

/** The glue screens, driven by taps and keys through the menu screen as the game shows it. */
public class MenuScreensTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Serves the glue taps and local storage for one test; it is closed last in closeTheGame.
	 */
	private GlueTestData.Host host;
	private ZalsalixGdxMenuScreen screen;
	private ZalsalixGdxMultiScreenGame game;
	/**
	 * Tests write extra maps here after setup; the skirmish list shows them, as the tests that tap
	 * them by their listed index prove.
	 */
	private File data;
	/**
	 * Set from the whenLoaded callback during setup; every frame lookup goes through its
	 * rootFrame.
	 */
	private MenuUI menu;

	@Before
	public void showTheMainMenu() throws Exception {
		// The local shadows the field, but both point at the same folder.
		final File data = this.folder.newFolder("data");
		this.data = data;
		GlueTestData.writeGlue(data);
		// The skirmish test expects this map at row 0 with the name "Two Rivers", and the saved
		// game points at this path.
		GlueTestData.writeMap(data, "Maps/Two.w3x", "Two Rivers");
		// The campaign's missions: a melee map of two players, its config script setting them up.
		TestMaps.map(data.toPath(), TestMaps.doo(0), TestMaps.doo(0).i(0, 0),
				"function config takes nothing returns nothing", "    call SetPlayers(2)", "    call SetTeams(2)",
				"    call DefineStartLocation(0, -512, -512)", "    call DefineStartLocation(1, 512, 512)",
				"    call SetPlayerStartLocation(Player(0), 0)", "    call SetPlayerStartLocation(Player(3), 1)",
				"    call SetPlayerRacePreference(Player(0), RACE_PREF_HUMAN)",
				"    call SetPlayerController(Player(0), MAP_CONTROL_USER)", "endfunction",
				"function main takes nothing returns nothing", "endfunction");
		// "Landfall" is the name the campaign test later reads on the loading screen.
		TestMaps.write(data.toPath(), "Maps\\Test\\war3map.w3i", TestMaps.information(31, "Landfall", 4).bytes());
		// The host gets its own folder, apart from the game data.
		this.host = new GlueTestData.Host(this.folder.newFolder("local"));
		this.game = new ZalsalixGdxMultiScreenGame();
		this.screen = new ZalsalixGdxMenuScreen(GlueTestData.ini(data), this.game);
		final List<MenuUI> loaded = new ArrayList<>();
		// get(0) below relies on show() firing this callback before it returns; otherwise it
		// throws IndexOutOfBoundsException.
		this.screen.whenLoaded(loaded::add);
		this.screen.show();
		this.menu = loaded.get(0);
		// One rendered frame is enough for the main menu to report as visible.
		frames(1);
		assertTrue(frame("MainMenuFrame").isVisible());
	}

	@After
	public void closeTheGame() {
		this.game.dispose();
		this.screen.dispose();
		this.host.close();
	}

	private UIFrame frame(final String name) {
		// Index 0 picks the first frame of that name; slot-indexed frames such as per-player slots
		// are looked up with their own index.
		return this.menu.rootFrame.getFrameByName(name, 0);
	}

	private void frames(final int count) {
		for (int i = 0; i < count; i++) {
			// A fixed 1/60 second step keeps the frame count, not wall time, as the unit tests
			// wait in.
			this.screen.render(1 / 60f);
		}
	}

	private void tap(final String name) {
		GlueTestData.tap(this.screen, frame(name));
		// Three frames after the tap let the resulting menu change settle before the caller
		// asserts.
		frames(3);
	}

	/** Taps the row of the list or menu, 0.02 of the design screen (20 units) high. */
	private void tapRow(final UIFrame list, final int row) {
		final com.badlogic.gdx.math.Rectangle bounds = ((AbstractUIFrame) list).getRenderBounds();
		// The top edge is y + height, so row 1 is tapped at top - 20 - 10, the middle of the
		// second 20-unit row, and 10 units in from the left edge.
		GlueTestData.tap(this.screen, bounds.x + 10, (bounds.y + bounds.height) - (20 * row) - 10);
		frames(1);
	}

	/** Opens the popup menu of the slot and chooses the item. */
	private void choose(final String popup, final int slot, final int item) {
		GlueTestData.tap(this.screen, this.menu.rootFrame.getFrameByName(popup, slot));
		// The popup's list is the frame named popup + "Menu" at the same slot index; only tapRow's
		// single frame runs after the choice.
		tapRow(this.menu.rootFrame.getFrameByName(popup + "Menu", slot), item);
	}

	private void type(final String text) {
		for (final char character : text.toCharArray()) {
			// Only typed characters are sent, with no key down or up events.
			this.screen.keyTyped(character);
		}
	}

	@Test
	public void aProfileIsMadeChosenAndDeletedAndAnEmptyNameIsRefused() {
		tap("SinglePlayerButton");
		assertEquals(MenuUI.MenuState.SINGLE_PLAYER, this.menu.getMenuState());
		tap("ProfileButton");
		assertTrue(frame("ProfilePanel").isVisible());
		// The list box is the container's first child; its row 1 is the second profile.
		final ListBoxFrame profiles = (ListBoxFrame) ((AbstractUIFrame) frame("ProfileListContainer"))
				.getChildFrames().get(0);
		tap("AddProfileButton");
		// The edit box is still empty here, so the add is refused and the count stays 1.
		assertEquals(1, this.menu.profileManager.getProfiles().size());

		tap("NewProfileEditBox");
		type("Arthas");
		tap("AddProfileButton");
		// The new profile follows the existing one, so it is at row 1.
		tapRow(profiles, 1);
		tap("SelectProfileButton");
		assertEquals("Arthas", this.menu.getProfile());
		assertFalse(frame("ProfilePanel").isVisible());
		// The choice is stored in the engine preferences, not just held by the menu.
		assertEquals("Arthas", Gdx.app.getPreferences(Profiles.ENGINE_PREFERENCES).getString("CurrentProfile"));

		tap("ProfileButton");
		tapRow(profiles, 1);
		tap("DeleteProfileButton");
		assertEquals(Profiles.ENGINE_DEFAULT, this.menu.getProfile());
		// A fresh manager reads the preferences back, so the deletion was saved and only one
		// profile is left.
		assertEquals(1, new PlayerProfileManager(Gdx.app.getPreferences(Profiles.ENGINE_PREFERENCES)).getProfiles()
				.size());
	}

	@Test
	public void loadGameLoadsTheChosenSaveAndOptionsStay() {
		// A minimal viewer with empty data tables is enough to write a save pointing at
		// Maps\Two.w3x.
		final War3MapConfig config = new War3MapConfig(ZalsalixConstants.MAX_PLAYERS);
		final War3MapViewer game = new War3MapViewer(config);
		game.simulation = new CSimulation(config, new DataTable(null), new DataTable(null), new DataTable(null),
				new Element("Misc", new DataTable(null)));
		game.simulation.setGlobalScope(new JassProgram().getGlobalScope());
		game.setMapFileName("Maps\\Two.w3x");
		assertTrue(SavedGame.save(game, CSaveStorage.savedGame("Before the attack")));
		// Waits for the background write, so the load list below can find the file.
		CSaveStorage.finishBackgroundWrites();

		tap("OptionsButton");
		tap("SoundButton");
		final CheckBoxFrame music = (CheckBoxFrame) frame("MusicCheckBox");
		assertTrue(music.isChecked());
		tap("MusicCheckBox");
		tap("OptionsOKButton");
		tap("OptionsPreviousButton");
		// Reloading from storage shows that OK saved the unticked music box.
		GameOptions.reload();
		assertFalse(GameOptions.get().isMusic());

		tap("SinglePlayerButton");
		tap("LoadSavedButton");
		// Row 0 is the only save in the list.
		tapRow((ListBoxFrame) ((AbstractUIFrame) frame("FileListFrame")).getChildFrames().get(0), 0);
		tap("LoadGameLoadButton");
		assertTrue(this.screen.isLoadingScreenShown());
		// Loading the save sets the map lookup to the map file stored in it.
		assertEquals("Maps\\Two.w3x",
				((CurrentNetGameMapLookupPath) this.menu.beginGameInformation.gameMapLookup).getPath());
	}

	@Test
	public void skirmishListsTheMapsShowsItsSlotsAndStartsWithTheChosenRaceAndTeam() {
		tap("SinglePlayerButton");
		tap("SkirmishButton");
		tapRow(((AbstractUIFrame) frame("MapListContainer")).getChildFrames().get(0), 0);
		assertEquals("Two Rivers", ((StringFrame) frame("MapNameValue")).getText());
		assertEquals("2", ((StringFrame) frame("MapPlayersValue")).getText());
		assertEquals(Profiles.ENGINE_DEFAULT,
				((StringFrame) this.menu.rootFrame.getFrameByName("PlayerSlotName", 0)).getText());
		// Slot 3 gets race item 2 and team item 0; the assertions below map item 2 to race 2
		// through the race manager.
		choose("RaceMenu", 3, 2);
		choose("TeamMenu", 3, 0);
		tap("PlayGameButton");

		assertTrue(this.screen.isLoadingScreenShown());
		final CBasePlayer computer = this.menu.currentMapConfig.getPlayer(3);
		assertEquals(CMapControl.COMPUTER, computer.getController());
		assertEquals(0, computer.getTeam());
		assertTrue(computer.isRacePrefSet(ZalsalixConstants.RACE_MANAGER
				.getRacePreferenceForRace(ZalsalixConstants.RACE_MANAGER.getRace(2))));
		// Slot 0 takes the current profile's name, here the engine default.
		assertEquals(Profiles.ENGINE_DEFAULT, this.menu.currentMapConfig.getPlayer(0).getName());
	}

	@Test
	public void aPersonsSlotGivenToANormalComputerStartsAsAComputer() throws Exception {
		// Both players are persons' slots: the second's type, 12 bytes before its name, as the first's.
		final byte[] w3i = TestMaps.information(31, "Persons", 4 | 64).bytes();
		// ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the name in
		// the array.
		w3i[new String(w3i, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("Teal") - 12] = 1;
		// The map is the w3i, stored uncompressed, plus an empty main script.
		new MpqWriter().add("war3map.w3i", w3i, MpqWriter.STORED, false, false)
				.add("war3map.j", "function main takes nothing returns nothing\nendfunction\n")
				.write(new File(this.data, "Maps/Persons.w3x").toPath());
		tap("SinglePlayerButton");
		tap("SkirmishButton");
		tapRow(((AbstractUIFrame) frame("MapListContainer")).getChildFrames().get(0),
				MapListContainer.listedMaps(this.menu.dataSource).indexOf("Maps/Persons.w3x"));
		final StringFrame name = (StringFrame) this.menu.rootFrame.getFrameByName("PlayerSlotName", 3);
		// Before any change, slot 3 shows as an open slot.
		assertEquals("Open", name.getText());
		choose("PlayerSlotType", 3, 2);
		// Item 2 of the slot type popup makes the name read the decorated COMPUTER_NORMAL string.
		assertEquals(this.menu.rootFrame.getTemplates().getDecoratedString("COMPUTER_NORMAL"), name.getText());
		tap("PlayGameButton");

		assertTrue(this.screen.isLoadingScreenShown());
		assertEquals(CMapControl.COMPUTER, this.menu.currentMapConfig.getPlayer(3).getController());
	}

	/** The campaign entries shown on screen, in the order of their menus. */
	private List<CampaignButtonUI> shownEntries() {
		// Looks at the root's direct CampaignMenuUI children only, and keeps the buttons that are
		// visible on screen, so the counts match what a user sees.
		final List<CampaignButtonUI> shown = new ArrayList<>();
		for (final UIFrame menuFrame : this.menu.rootFrame.getChildFrames()) {
			if (menuFrame instanceof CampaignMenuUI) {
				for (final UIFrame entry : ((CampaignMenuUI) menuFrame).getChildFrames()) {
					if ((entry instanceof CampaignButtonUI) && ((CampaignButtonUI) entry).isVisibleOnScreen()) {
						shown.add((CampaignButtonUI) entry);
					}
				}
			}
		}
		return shown;
	}

	@Test
	public void anOpenCampaignMissionStartsOnTheChosenDifficultyWithItsPlayersShown() {
		tap("SinglePlayerButton");
		tap("CampaignButton");
		final List<CampaignButtonUI> campaigns = shownEntries();
		assertEquals(MenuUI.MenuState.CAMPAIGN, this.menu.getMenuState());
		assertEquals(1, campaigns.size());
		// Campaign entries are tapped as frames, since they are not looked up by name.
		GlueTestData.tap(this.screen, campaigns.get(0));
		frames(3);
		assertEquals(MenuUI.MenuState.MISSION_SELECT, this.menu.getMenuState());
		assertEquals("Exodus", ((StringFrame) frame("MissionName")).getText());
		// The second mission is not open yet: only the first is listed.
		final List<CampaignButtonUI> missions = shownEntries();
		assertEquals(1, missions.size());
		// Item 1 of the difficulty popup, slot 0, is the one asserted as HARD below.
		choose("DifficultySelect", 0, 1);
		GlueTestData.tap(this.screen, missions.get(0));
		frames(5);

		assertTrue(this.screen.isLoadingScreenShown());
		assertEquals(CMapDifficulty.HARD, this.menu.currentMapConfig.getGameDifficulty());
		assertEquals("Landfall", ((StringFrame) frame("LoadingMeleeMapName")).getText());
		assertEquals(Profiles.ENGINE_DEFAULT,
				((StringFrame) this.menu.rootFrame.getFrameByName("LoadingPlayerSlotName", 0)).getText());
		assertTrue(frame("Loading").isVisible());
		// Once loaded, the map waits for a tap, then its screen takes over.
		for (int i = 0; (i < 300) && !this.menu.loadingScreen.isWaitingForTap(); i++) {
			frames(1);
		}
		// Any point on screen will do for the tap that ends the wait.
		GlueTestData.tap(this.screen, 400, 300);
		// Twenty frames give the game time to hand over to the map screen.
		frames(20);
		assertTrue(this.game.getScreen() instanceof ZalsalixGdxMapScreen);
		// Back from the game, the main menu shows again.
		this.game.setScreen(this.screen);
		frames(3);
		assertTrue(frame("MainMenuFrame").isVisible());
		assertFalse(frame("Loading").isVisible());
	}

	/** A map without a script is refused at its start: the message box tells why, and the menu goes back. */
	@Test
	public void aMapThatCannotStartShowsWhyAndTheMenuGoesBack() throws Exception {
		// The archive holds only the w3i, with no war3map.j, so starting it fails with NO_SCRIPT.
		new MpqWriter().add("war3map.w3i", TestMaps.information(31, "Broken", 4 | 64).bytes(), MpqWriter.STORED,
				false, false).write(new File(this.data, "Maps/Broken.w3x").toPath());
		tap("SinglePlayerButton");
		tap("SkirmishButton");
		tapRow(((AbstractUIFrame) frame("MapListContainer")).getChildFrames().get(0),
				MapListContainer.listedMaps(this.menu.dataSource).indexOf("Maps/Broken.w3x"));
		assertEquals("Broken", ((StringFrame) frame("MapNameValue")).getText());
		tap("PlayGameButton");
		// The start is refused before any loading screen appears.
		assertFalse(this.screen.isLoadingScreenShown());
		assertTrue(frame("ErrorDialog").isVisible());
		assertEquals(MapIssue.NO_SCRIPT, this.menu.mapLoadFailureIssue());
		// Closing the dialog returns to the main menu rather than the skirmish screen.
		tap("ErrorDialogOkButton");
		assertFalse(frame("ErrorDialog").isVisible());
		assertTrue(frame("MainMenuFrame").isVisible());
	}
}
