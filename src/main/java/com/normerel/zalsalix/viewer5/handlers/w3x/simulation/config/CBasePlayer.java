package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ai.AIDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRacePreference;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRacePreferences;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

/**
 * The settings of one player slot of a map, as the lobby, the map script and a replay set them
 * before the game starts. A new slot is empty, uncontrolled, on team 0, with its own index as
 * colour and start location and a full handicap.
 */
public class CBasePlayer {
	private final int id;
	private String name = "";
	private CMapControl controller = CMapControl.NONE;
	private CPlayerSlotState slotState = CPlayerSlotState.EMPTY;
	private AIDifficulty aiDifficulty;
	private final CRacePreferences racePreferences = new CRacePreferences();
	private CRacePreference raceSkin;
	private int team;
	private int color;
	private int startLocationIndex;
	private float handicap = 1.0f;

	public CBasePlayer(final int id) {
		this.id = id;
		this.color = id;
		this.startLocationIndex = id;
	}

	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public CMapControl getController() {
		return this.controller;
	}

	public void setController(final CMapControl controller) {
		this.controller = controller;
	}

	public CPlayerSlotState getSlotState() {
		return this.slotState;
	}

	public void setSlotState(final CPlayerSlotState slotState) {
		this.slotState = slotState;
	}

	/** The computer's skill, or null for a slot that no computer plays. */
	public AIDifficulty getAIDifficulty() {
		return this.aiDifficulty;
	}

	public void setAIDifficulty(final AIDifficulty aiDifficulty) {
		this.aiDifficulty = aiDifficulty;
	}

	public CRacePreferences getRacePreferences() {
		return this.racePreferences;
	}

	/** The race whose look the player's units take, or null for their own. */
	public CRacePreference getRaceSkin() {
		return this.raceSkin;
	}

	public void setRaceSkin(final CRacePreference raceSkin) {
		this.raceSkin = raceSkin;
	}

	public int getTeam() {
		return this.team;
	}

	public void setTeam(final int team) {
		this.team = team;
	}

	public int getColor() {
		return this.color;
	}

	public void setColor(final int color) {
		this.color = color;
	}

	public int getStartLocationIndex() {
		return this.startLocationIndex;
	}

	public void setStartLocationIndex(final int startLocationIndex) {
		this.startLocationIndex = startLocationIndex;
	}

	/** The share of their full life that the player's units get, 1 for all of it. */
	public float getHandicap() {
		return this.handicap;
	}

	public void setHandicap(final float handicap) {
		this.handicap = handicap;
	}
}
