/*
 * Runs the skirmish screen: create() must run first, because it builds the frames and wires the
 * buttons that the other methods use. open lists the maps and sets the menu state, and
 * updateMenuState then shows the screen. Choosing a map reads its information file and builds one
 * Slot per row. The row popups write race, team and type into those Slot objects, and start turns
 * them into a LauncherSlot string for the menu. applySlots and applyOptions go the other way: they
 * read that same slot string format and the option names into a War3MapConfig.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.launcher.LauncherSlot;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.MenuItem;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.ListBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.MenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.PopupMenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.parsers.w3x.objectdata.Warcraft3MapObjectData;
import com.normerel.zalsalix.parsers.w3x.w3i.Player;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.units.custom.WTS;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ai.AIDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRace;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup.AdvancedOptionsPane;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup.MapListContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.zalsalix.uberserver.LobbyPlayerType;

/**
 * The skirmish (custom game) screen: the maps of the data's Maps folder, the chosen map's player
 * slots with their race and team, the advanced options, and the start. A start goes the way of
 * the launcher's: the slots as a {@link LauncherSlot} string, the options by name.
 */
final class MenuSkirmish {
	/** The races that a slot can take, by their keys; the index is the race's number. */
	private static final String[] RACE_KEYS = { "RANDOM", "HUMAN", "ORC", "UNDEAD", "NIGHT_ELF" };
	/** The advanced options by the names that a launcher start gives them. */
	private static final String[] OPTION_NAMES = { "lockTeams", "teamsTogether", "sharedControl", "randomRaces",
			"randomHero" };

	/** The types of the map's players in its information file. */
	private static final int PERSON = 1;
	/**
	 * Players of any other type get no row.
	 */
	private static final int COMPUTER = 2;

	private final MenuUI menu;
	private UIFrame skirmishMenu;
	private ListBoxFrame mapList;
	private StringFrame mapNameText;
	private StringFrame mapPlayersText;
	private AbstractUIFrame teamSetupContainer;
	private AdvancedOptionsPane advancedOptions;
	/**
	 * The map names from the last open, in listed order.
	 */
	private List<String> maps;
	/**
	 * Null while no map is chosen or the chosen map could not be read; start then does nothing.
	 */
	private String selectedMap;
	/** The shown slots of the chosen map, in slot order. */
	private final List<Slot> slots = new ArrayList<>();

	/** One shown slot: who takes it (null while open), and the race and team chosen for it. */
	private static final class Slot {
		/**
		 * The map's player id, also used as the context number of the row's frames.
		 */
		private final int player;
		/**
		 * Null for an open slot; USER only for the local player's row.
		 */
		private LobbyPlayerType type;
		private final UIFrame frame;
		/** -1 keeps the map's race. */
		private int race = -1;
		/**
		 * A 0-based index into the team menu's items.
		 */
		private int team;

		private Slot(final int player, final LobbyPlayerType type, final UIFrame frame, final int team) {
			this.player = player;
			this.type = type;
			this.frame = frame;
			this.team = team;
		}
	}

	MenuSkirmish(final MenuUI menu) {
		this.menu = menu;
	}

	public void create() {
		final GameUI rootFrame = this.menu.rootFrame;
		// Created hidden; updateMenuState shows it.
		this.skirmishMenu = rootFrame.createFrame("SkirmishMenu", rootFrame, 0, 0);
		this.skirmishMenu.setVisible(false);
		this.mapNameText = (StringFrame) rootFrame.getFrameByName("MapNameValue", 0);
		this.mapPlayersText = (StringFrame) rootFrame.getFrameByName("MapPlayersValue", 0);
		this.teamSetupContainer = (AbstractUIFrame) rootFrame.getFrameByName("TeamSetupContainer", 0);
		final SimpleFrame mapListContainer = (SimpleFrame) rootFrame.getFrameByName("MapListContainer", 0);
		// The list box fills its container through setSetAllPoints.
		this.mapList = (ListBoxFrame) rootFrame.createFrameByType("LISTBOX", "ListBoxWar3", mapListContainer,
				"WITHCHILDREN", 0);
		this.mapList.setSetAllPoints(true);
		mapListContainer.add(this.mapList);
		// The listener receives the map name as it was listed.
		this.mapList.setSelectionListener((index, map) -> selectMap(map));
		this.advancedOptions = new AdvancedOptionsPane(rootFrame,
				(SimpleFrame) rootFrame.getFrameByName("AdvancedOptionsContainer", 0));
		((GlueTextButtonFrame) rootFrame.getFrameByName("PlayGameButton", 0)).setOnClick(this::start);
		((GlueTextButtonFrame) rootFrame.getFrameByName("SkirmishCancelButton", 0)).setOnClick(() -> {
			hide();
			// Hides this screen and sets the state back; the menu then moves to the single player
			// screen.
			this.menu.menuState = MenuUI.MenuState.GOING_TO_SINGLE_PLAYER;
		});
	}

	/** Leaves the single player screen for this one, listing the maps of the data afresh. */
	public void open() {
		this.menu.singlePlayerMenu.setVisible(false);
		this.menu.profiles.hidePanel();
		this.menu.setGlueLayersSequence("SinglePlayer Death");
		// Re-read on every open, so maps added since show up.
		this.maps = MapListContainer.listedMaps(this.menu.dataSource);
		// Emptied first, so the maps from a previous open are not listed twice.
		this.mapList.setItems(new ArrayList<>(), this.menu.rootFrame, this.menu.uiViewport);
		for (final String map : this.maps) {
			this.mapList.addItem(map, this.menu.rootFrame, this.menu.uiViewport);
		}
		this.menu.menuState = MenuUI.MenuState.SKIRMISH;
	}

	public void hide() {
		this.skirmishMenu.setVisible(false);
	}

	/** Shows the screen once the menu has come to it; false for the other states. */
	public boolean updateMenuState(final MenuUI.MenuState menuState) {
		// For other states the screen is left as it is, and false tells the caller this screen did
		// not handle the state.
		if (menuState != MenuUI.MenuState.SKIRMISH) {
			return false;
		}
		this.skirmishMenu.setVisible(true);
		return true;
	}

	/**
	 * Shows the map's name, its number of players and a row for each of its players' slots, in the
	 * team of its force: the local player takes the first person's slot, the map's computers stay
	 * computers, and the other persons' slots stay open. A map that cannot be read shows no slots.
	 */
	private void selectMap(final String mapFile) {
		// The previous map's rows are hidden and forgotten before any new rows are built.
		for (final Slot slot : this.slots) {
			slot.frame.setVisible(false);
		}
		this.slots.clear();
		// Cleared before reading, so a failed read leaves nothing to start.
		this.selectedMap = null;
		final War3MapW3i w3i;
		final WTS wts;
		try {
			final War3Map map = War3MapViewer.beginLoadingMap(this.menu.dataSource, mapFile);
			try {
				w3i = map.readMapInformation();
				wts = Warcraft3MapObjectData.loadWTS(map);
			}
			finally {
				// The map is closed even when reading throws.
				map.close();
			}
		}
		catch (final IOException | RuntimeException e) {
			// On failure the screen keeps no slots and selectedMap stays null.
			Log.error("Unable to read the map " + mapFile + ": " + e);
			return;
		}
		this.selectedMap = mapFile;
		this.advancedOptions.setMapInformation(w3i);
		final GameUI rootFrame = this.menu.rootFrame;
		// The map's name may refer to the string table, so it is resolved through WTS.
		rootFrame.setText(this.mapNameText, WTS.resolve(wts, w3i.getName()));
		final List<MenuItem> teams = new ArrayList<>();
		// There is always at least one team; with two forces the items are TEAM 1 and TEAM 2, with
		// values 0 and 1.
		for (int team = 0; team < Math.max(1, w3i.getForces().size()); team++) {
			teams.add(new MenuItem(rootFrame.getTemplates().getDecoratedString("TEAM") + " " + (team + 1), team));
		}
		UIFrame above = null;
		for (final Player player : w3i.getPlayers()) {
			// For players person, person, computer this gives USER, null (open) and
			// COMPUTER_NORMAL; only the first person becomes the local player.
			final LobbyPlayerType type = player.getType() == COMPUTER ? LobbyPlayerType.COMPUTER_NORMAL
					: (player.getType() == PERSON) && !hasLocalPlayer() ? LobbyPlayerType.USER : null;
			// Persons always get a row even when open, and computers get one through their type.
			if ((player.getType() == PERSON) || (type != null)) {
				// Each row is anchored below the one before.
				above = addSlot(player.getId(), type, forceOf(w3i, player.getId()), teams, above);
			}
		}
		// Shows the number of rows built, not the map's total player count.
		rootFrame.setText(this.mapPlayersText, Integer.toString(this.slots.size()));
		// The layout is redone because rows were added.
		this.skirmishMenu.positionBounds(rootFrame, this.menu.uiViewport);
	}

	/** The force whose mask holds the player, or the first. */
	private static int forceOf(final War3MapW3i w3i, final int player) {
		for (int force = 0; force < w3i.getForces().size(); force++) {
			// Each force's mask has one bit per player id; player 3 belongs to the first force
			// whose mask has bit 8 set.
			if ((w3i.getForces().get(force).getPlayerMasks() & (1L << player)) != 0) {
				return force;
			}
		}
		// A player that no force holds goes to the first force.
		return 0;
	}

	private boolean hasLocalPlayer() {
		for (final Slot slot : this.slots) {
			if (slot.type == LobbyPlayerType.USER) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A row under the one above, made from the PlayerSlot template in the slot's own context; a slot
	 * not the local player's chooses who takes it, open or a computer of a skill.
	 */
	private UIFrame addSlot(final int player, final LobbyPlayerType type, final int team, final List<MenuItem> teams,
			final UIFrame above) {
		final GameUI rootFrame = this.menu.rootFrame;
		// The context number is the player id, so the row's named children are found by that id
		// below.
		final UIFrame frame = rootFrame.createFrame("PlayerSlot", this.teamSetupContainer, 0, player);
		this.teamSetupContainer.add(frame);
		frame.addSetPoint(above == null
				? new SetPoint(FramePoint.TOPLEFT, this.teamSetupContainer, FramePoint.TOPLEFT, 0, 0)
				: new SetPoint(FramePoint.TOPLEFT, above, FramePoint.BOTTOMLEFT, 0, 0));
		// The team is clamped to the last item; with no forces every slot gets team 0.
		final Slot slot = new Slot(player, type, frame, Math.min(team, teams.size() - 1));
		this.slots.add(slot);
		// The local player's row shows the current profile; other rows show OPEN or the type's
		// name.
		rootFrame.setText((StringFrame) rootFrame.getFrameByName("PlayerSlotName", player),
				type == LobbyPlayerType.USER ? this.menu.profileManager.getCurrentProfile()
						: rootFrame.getTemplates().getDecoratedString(type == null ? "OPEN" : type.name()));
		final List<MenuItem> races = new ArrayList<>();
		for (int race = 0; race < RACE_KEYS.length; race++) {
			races.add(new MenuItem(rootFrame.getTemplates().getDecoratedString(RACE_KEYS[race]), race));
		}
		// A chosen race stores its RACE_KEYS index, with 0 for random; until a choice is made the
		// slot keeps -1 and the map's race.
		choice((PopupMenuFrame) rootFrame.getFrameByName("RaceMenu", player), races, slot.race,
				index -> slot.race = index);
		choice((PopupMenuFrame) rootFrame.getFrameByName("TeamMenu", player), teams, slot.team,
				index -> slot.team = index);
		// The local player's row gets no type menu, so it cannot be made open or a computer.
		if (type != LobbyPlayerType.USER) {
			// The person's type stands first among the types: its place is the open slot's.
			final List<MenuItem> types = new ArrayList<>();
			// Each item's value is the type's ordinal, so a menu index equals an ordinal.
			for (final LobbyPlayerType each : LobbyPlayerType.values()) {
				types.add(new MenuItem(rootFrame.getTemplates()
						.getDecoratedString(each == LobbyPlayerType.USER ? "OPEN" : each.name()), each.ordinal()));
			}
			final PopupMenuFrame typeMenu = (PopupMenuFrame) rootFrame.createFrame("PlayerSlotType", frame, 0, player);
			((AbstractUIFrame) frame).add(typeMenu);
			// An open slot starts at index 0, and any other slot at its type's ordinal.
			choice(typeMenu, types, type == null ? 0 : type.ordinal(), index -> {
				// Index 0 gives null rather than USER, so a second local player can never be
				// chosen here.
				slot.type = index == 0 ? null : LobbyPlayerType.values()[index];
				// The row's name follows the chosen type.
				rootFrame.setText((StringFrame) rootFrame.getFrameByName("PlayerSlotName", player),
						types.get(index).getText());
			});
		}
		return frame;
	}

	private interface Choice {
		void chosen(int index);
	}

	private void choice(final PopupMenuFrame popup, final List<MenuItem> items, final int selected,
			final Choice choice) {
		((MenuFrame) popup.getPopupMenuFrame()).setItems(this.menu.uiViewport, items);
		popup.setSelectedIndex(this.menu.rootFrame, selected);
		// A click shows the new selection before it is reported to the slot.
		popup.setMenuClickListener((button, index) -> {
			popup.setSelectedIndex(this.menu.rootFrame, index);
			choice.chosen(index);
		});
	}

	/** Starts the chosen map with the shown slots and the advanced options as they stand. */
	private void start() {
		if (this.selectedMap == null) {
			return;
		}
		final StringBuilder slotString = new StringBuilder();
		for (final Slot slot : this.slots) {
			// A race of -1 keeps the map's race; the colour is always -1, which keeps the map's
			// colour.
			new LauncherSlot(slot.player, slot.type == null ? "OPEN" : slot.type.name(), slot.race, slot.team, -1)
					.appendTo(slotString);
		}
		// A refused start shows the map load error.
		if (!this.menu.startSkirmish(this.selectedMap, slotString.toString(), null)) {
			this.menu.showMapLoadError();
		}
	}

	/**
	 * Sets the advanced options by the names that the list holds, comma separated, and gives them to
	 * the map's configuration; with no list the options stay as the screen shows them.
	 */
	void applyOptions(final War3MapConfig config, final String options) {
		if (options != null) {
			// Names must match exactly: "lockTeams,randomHero" sets the first and last options and
			// clears the rest.
			final List<String> named = List.of(options.split(","));
			final boolean[] set = new boolean[OPTION_NAMES.length];
			for (int i = 0; i < OPTION_NAMES.length; i++) {
				set[i] = named.contains(OPTION_NAMES[i]);
			}
			// The arguments follow OPTION_NAMES' order.
			this.advancedOptions.setOptions(set[0], set[1], set[2], set[3], set[4]);
		}
		// The options are applied whether or not a list was given.
		this.advancedOptions.applyTo(config);
	}

	/**
	 * Gives the map's slots the launcher's setup: who takes each (a person, a computer of a skill,
	 * or nobody for OPEN and CLOSED), its race (0 for random), team and colour; a value of -1 keeps
	 * the map's. Returns the first slot that a person takes, or -1.
	 */
	static int applySlots(final War3MapConfig config, final String slotString, final CRaceManager raceManager,
			final String profileName) {
		int localPlayer = -1;
		for (final LauncherSlot slot : LauncherSlot.parse(slotString)) {
			// Slots past the map's player count are skipped.
			if (slot.player >= config.getMaxPlayers()) {
				continue;
			}
			final CBasePlayer player = config.getPlayer(slot.player);
			if (slot.isUser()) {
				player.setController(CMapControl.USER);
				player.setSlotState(CPlayerSlotState.PLAYING);
				player.setName(profileName);
				// Later user slots still become users, but only the first one is returned.
				localPlayer = localPlayer == -1 ? slot.player : localPlayer;
			}
			else if (slot.type.startsWith("COMPUTER_")) {
				player.setController(CMapControl.COMPUTER);
				player.setSlotState(CPlayerSlotState.PLAYING);
				// The type's suffix names the difficulty, so COMPUTER_NORMAL gives NORMAL; an
				// unknown suffix makes valueOf throw.
				player.setAIDifficulty(AIDifficulty.valueOf(slot.type.substring("COMPUTER_".length())));
			}
			else {
				// Any other type, OPEN or CLOSED, empties the slot and skips race, team and
				// colour.
				player.setController(CMapControl.NONE);
				player.setSlotState(CPlayerSlotState.EMPTY);
				continue;
			}
			if (slot.race >= 0) {
				// Race 0, or a number the manager has no race for, gives the random preference.
				final CRace race = slot.race == 0 ? null : raceManager.getRace(slot.race);
				player.setRacePref(race == null ? raceManager.getRandomRacePreference()
						: raceManager.getRacePreferenceForRace(race));
			}
			if (slot.team >= 0) {
				player.setTeam(slot.team);
			}
			if (slot.color >= 0) {
				player.setColor(slot.color);
			}
		}
		return localPlayer;
	}
}
