/*
 * Builds the map setup screen's advanced-options pane from named UI frames, holds the checkbox and
 * popup-menu choices, and writes them into a map config as flags and a start placement. The
 * constructor places the pane in its container and looks up five checkboxes. It checks lock-teams
 * and teams-together, and wires two popup menus whose listeners store the picked index in
 * observers and visibility. setMapInformation may force lock-teams on and disable it, which
 * setOptions then respects. applyTo reads whatever state is current when it is called.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup;

import com.badlogic.gdx.graphics.Color;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.frames.CheckBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.PopupMenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapFlag;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapPlacement;

public class AdvancedOptionsPane {
	/**
	 * Each constant is an index into OBSERVER_ITEMS, so the array order must match these values.
	 */
	private static final int FULL_OBSERVERS = 0;
	private static final int OBSERVERS_ON_DEFEAT = 1;
	private static final int REFEREES = 2;
	private static final int NO_OBSERVERS = 3;
	private static final String[] OBSERVER_ITEMS = {
			"FULL_OBSERVERS",
			"OBSERVERS_ON_DEFEAT",
			"REFEREES",
			"NO_OBSERVERS"
	};

	/**
	 * Index 0 (DEFAULT) has no constant, so when it is selected applyTo sets all three fog flags
	 * to false.
	 */
	private static final int HIDE_TERRAIN = 1;
	private static final int MAP_EXPLORED = 2;
	private static final int ALWAYS_VISIBLE = 3;
	private static final String[] VISIBILITY_ITEMS = {
			"DEFAULT",
			"HIDE_TERRAIN",
			"MAP_EXPLORED",
			"ALWAYS_VISIBLE"
	};

	/**
	 * With the default NO_OBSERVERS, applyTo sets neither observer flag.
	 */
	private int observers = NO_OBSERVERS;
	private int visibility = 0;

	private final UIFrame paneFrame;
	private final CheckBoxFrame lockTeams;
	private final CheckBoxFrame teamsTogether;
	private final CheckBoxFrame sharedControl;
	private final CheckBoxFrame randomRaces;
	private final CheckBoxFrame randomHero;

	public AdvancedOptionsPane(final GameUI rootFrame, final SimpleFrame container) {
		this.paneFrame = rootFrame.createFrame("AdvancedOptionsPane", container, 0, 0);
		this.paneFrame.setSetAllPoints(true);
		container.add(this.paneFrame);

		this.lockTeams = (CheckBoxFrame) rootFrame.getFrameByName("LockTeamsCheckBox", 0);
		this.teamsTogether = (CheckBoxFrame) rootFrame.getFrameByName("TeamsTogetherCheckBox", 0);
		this.sharedControl = (CheckBoxFrame) rootFrame.getFrameByName("AdvSharedControlCheckBox", 0);
		this.randomRaces = (CheckBoxFrame) rootFrame.getFrameByName("RandomRacesCheckBox", 0);
		this.randomHero = (CheckBoxFrame) rootFrame.getFrameByName("RandomHeroCheckBox", 0);

		// Both boxes start checked, so applyTo yields lock-alliance and TEAMS_TOGETHER unless
		// setMapInformation or setOptions changes them.
		this.lockTeams.setChecked(true);
		this.teamsTogether.setChecked(true);

		// After wiring, this menu is disabled and its label greyed, so its default selection
		// stands.
		setUpMenu(rootFrame, "ObserversMenu", OBSERVER_ITEMS, this.observers, i -> this.observers = i);
		((PopupMenuFrame) rootFrame.getFrameByName("ObserversMenu", 0)).setEnabled(false);
		((StringFrame) rootFrame.getFrameByName("ObserversLabel", 0)).setColor(Color.GRAY);

		setUpMenu(rootFrame, "MapVisibilityMenu", VISIBILITY_ITEMS, this.visibility, i -> this.visibility = i);
	}

	private static void setUpMenu(final GameUI rootFrame, final String name, final String[] items, final int selected, final IndexListener listener) {
		PopupMenuFrame menu = (PopupMenuFrame) rootFrame.getFrameByName(name, 0);
		StringFrame title = (StringFrame) ((GlueTextButtonFrame) menu.getPopupTitleFrame()).getButtonText();
		// The selected index must be within items, or the array lookup throws; the title shows the
		// decorated string for that key.
		rootFrame.setText(title, rootFrame.getTemplates().getDecoratedString(items[selected]));

		menu.setMenuClickListener((button, menuItemIndex) -> {
			// Indexes outside the item list are ignored, so neither the title nor the stored
			// choice changes.
			if (menuItemIndex >= 0 && menuItemIndex < items.length) {
				rootFrame.setText(title, rootFrame.getTemplates().getDecoratedString(items[menuItemIndex]));
				listener.selected(menuItemIndex);
			}
		});
	}

	public void setMapInformation(final War3MapW3i mapInfo) {
		// 64: map uses custom forces
		final boolean customForces = mapInfo.hasFlag(64);
		// With flag 64 set, lock-teams is forced on and disabled; without it the box is enabled
		// and keeps its current check.
		if (customForces) {
			this.lockTeams.setChecked(true);
		}
		this.lockTeams.setEnabled(!customForces);
	}

	public void setOptions(final boolean lockTeams, final boolean teamsTogether, final boolean sharedControl,
		final boolean randomRaces, final boolean randomHero) {
		// A disabled lock-teams box keeps its forced check, so the passed value is dropped for
		// custom-forces maps.
		if (this.lockTeams.isEnabled()) {
			this.lockTeams.setChecked(lockTeams);
		}
		this.teamsTogether.setChecked(teamsTogether);
		this.sharedControl.setChecked(sharedControl);
		this.randomRaces.setChecked(randomRaces);
		this.randomHero.setChecked(randomHero);
	}

	public void applyTo(final War3MapConfig config) {
		config.setMapFlag(CMapFlag.MAP_LOCK_ALLIANCE_CHANGES, this.lockTeams.isChecked());
		config.setMapFlag(CMapFlag.MAP_SHARED_ADVANCED_CONTROL, this.sharedControl.isChecked());
		config.setMapFlag(CMapFlag.MAP_RANDOM_RACES, this.randomRaces.isChecked());
		config.setMapFlag(CMapFlag.MAP_RANDOM_HERO, this.randomHero.isChecked());

		// FULL_OBSERVERS and REFEREES both map to MAP_OBSERVERS; for example observers = 1 sets
		// only MAP_OBSERVERS_ON_DEATH, and 3 sets neither.
		config.setMapFlag(CMapFlag.MAP_OBSERVERS, this.observers == FULL_OBSERVERS || this.observers == REFEREES);
		config.setMapFlag(CMapFlag.MAP_OBSERVERS_ON_DEATH, this.observers == OBSERVERS_ON_DEFEAT);

		config.setMapFlag(CMapFlag.MAP_FOG_HIDE_TERRAIN, this.visibility == HIDE_TERRAIN);
		config.setMapFlag(CMapFlag.MAP_FOG_MAP_EXPLORED, this.visibility == MAP_EXPLORED);
		config.setMapFlag(CMapFlag.MAP_FOG_ALWAYS_VISIBLE, this.visibility == ALWAYS_VISIBLE);

		// An unchecked teams-together box gives RANDOM placement.
		config.setPlacement(this.teamsTogether.isChecked() ? CMapPlacement.TEAMS_TOGETHER : CMapPlacement.RANDOM);
	}

	/**
	 * Callback that receives the index picked in a popup menu.
	 */
	private interface IndexListener {
		void selected(int index);
	}
}
