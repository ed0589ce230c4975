/*
 * Stores a slot's lobby and script settings as plain fields with getters and setters, most of them
 * for the CPlayerJass interface. Alliances are one EnumSet per other player index, and tax rates
 * one gold and lumber pair per index. Both are sized by MAX_PLAYERS, so every player index passed
 * in must lie below it. The copy constructor builds a game player from a config slot: it starts
 * from the defaults for the same id, then copies every setting except the script handle.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config;

import java.util.EnumSet;

import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ai.AIDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRacePreference;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRacePreferences;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

/**
 * The settings of one player slot of a map, as the lobby, the map script and a replay set them
 * before the game starts. A new slot is empty, uncontrolled, on team 0, with its own index as
 * colour and start location and a full handicap, allied with nobody and taxed by nobody.
 */
public class CBasePlayer implements CPlayerJass {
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
	private float handicapXP = 1.0f;
	private float handicapDamage = 1.0f;
	private float handicapReviveTime = 1.0f;
	private boolean startLocationAssigned;
	private boolean raceSelectable = true;
	private boolean mapComputer;
	private boolean onScoreScreen = true;
	/** The player's handle for scripts; 0 until a script first asks for the player. */
	private int handleId;
	/**
	 * Indexed by the other player's index; each set holds the alliance types this player has
	 * toward that player, as hasAlliance reads it.
	 */
	private final EnumSet<CAllianceType>[] alliances;
	/**
	 * One row per other player index, column 0 for gold and 1 for lumber as taxedResource maps
	 * them; all rates start at 0.
	 */
	private final int[][] taxRates;

	/**
	 * Needed because Java cannot create an array of the generic EnumSet<CAllianceType> type
	 * without an unchecked conversion.
	 */
	@SuppressWarnings("unchecked")
	public CBasePlayer(final int id) {
		this.id = id;
		this.color = id;
		// Example: slot 3 starts with colour 3 and start location 3, but startLocationAssigned
		// stays false until a setter runs.
		this.startLocationIndex = id;
		this.alliances = new EnumSet[ZalsalixConstants.MAX_PLAYERS];
		for (int i = 0; i < this.alliances.length; i++) {
			this.alliances[i] = EnumSet.noneOf(CAllianceType.class);
		}
		// A player is the ally of itself in every way: its own units are no enemies of its others.
		if (id < this.alliances.length) {
			// An id at or above MAX_PLAYERS gets no self-alliance, and the guard keeps the
			// constructor from failing on such an id.
			this.alliances[id].addAll(EnumSet.allOf(CAllianceType.class));
		}
		this.taxRates = new int[ZalsalixConstants.MAX_PLAYERS][2];
	}

	/**
	 * A player of the game made from a slot of the config: the slot's settings, alliances and tax
	 * rates are copied.
	 */
	protected CBasePlayer(final CBasePlayer configPlayer) {
		// Runs the plain constructor first so the copy has its own fresh sets and arrays. Every
		// field is then overwritten, the alliance sets are filled by addAll and the tax rates
		// element by element, so later changes to either player never reach the other.
		this(configPlayer.id);
		this.name = configPlayer.name;
		this.controller = configPlayer.controller;
		this.slotState = configPlayer.slotState;
		this.aiDifficulty = configPlayer.aiDifficulty;
		// Copies the flag bits into this player's own CRacePreferences instead of sharing the
		// config's object.
		this.racePreferences.setBitFlags(configPlayer.racePreferences.getBitFlags());
		this.raceSkin = configPlayer.raceSkin;
		this.team = configPlayer.team;
		this.color = configPlayer.color;
		this.startLocationIndex = configPlayer.startLocationIndex;
		this.startLocationAssigned = configPlayer.startLocationAssigned;
		this.raceSelectable = configPlayer.raceSelectable;
		this.mapComputer = configPlayer.mapComputer;
		this.onScoreScreen = configPlayer.onScoreScreen;
		this.handicap = configPlayer.handicap;
		this.handicapXP = configPlayer.handicapXP;
		this.handicapDamage = configPlayer.handicapDamage;
		this.handicapReviveTime = configPlayer.handicapReviveTime;
		// addAll only adds, so the full self-alliance from the plain constructor stays whatever
		// the config slot holds for its own index.
		for (int i = 0; i < this.alliances.length; i++) {
			this.alliances[i].addAll(configPlayer.alliances[i]);
			this.taxRates[i][0] = configPlayer.taxRates[i][0];
			this.taxRates[i][1] = configPlayer.taxRates[i][1];
		}
	}

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public CMapControl getController() {
		return this.controller;
	}

	@Override
	public void setController(final CMapControl controller) {
		this.controller = controller;
	}

	@Override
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

	/**
	 * Asks for the race of the preference, or for the several races its flag bits name; null asks
	 * for none.
	 */
	@Override
	public void setRacePref(final CRacePreference racePreference) {
		// Replaces every flag rather than adding one: setting a second preference drops the first.
		this.racePreferences.setBitFlags(racePreference == null ? 0 : racePreference.getBitMaskValue());
	}

	@Override
	public boolean isRacePrefSet(final CRacePreference racePreference) {
		// True when any bit is shared, so a preference spanning several races matches if just one
		// of them is set; null matches nothing.
		return (racePreference != null)
				&& ((this.racePreferences.getBitFlags() & racePreference.getBitMaskValue()) != 0);
	}

	/** The race whose look the player's units take, or null for their own. */
	public CRacePreference getRaceSkin() {
		return this.raceSkin;
	}

	@Override
	public void setRaceSkin(final CRacePreference raceSkin) {
		this.raceSkin = raceSkin;
	}

	@Override
	public int getTeam() {
		return this.team;
	}

	@Override
	public void setTeam(final int team) {
		this.team = team;
	}

	@Override
	public int getColor() {
		return this.color;
	}

	public void setColor(final int color) {
		this.color = color;
	}

	@Override
	public int getStartLocationIndex() {
		return this.startLocationIndex;
	}

	@Override
	public void setStartLocationIndex(final int startLocationIndex) {
		// Any call marks the location as assigned, so the default index equal to the id reads as
		// unassigned until then.
		this.startLocationIndex = startLocationIndex;
		this.startLocationAssigned = true;
	}

	@Override
	public boolean isStartLocationAssigned() {
		return this.startLocationAssigned;
	}

	@Override
	public void forceStartLocation(final int startLocationIndex) {
		// Does exactly what setStartLocationIndex does, assigned flag included.
		setStartLocationIndex(startLocationIndex);
	}

	@Override
	public boolean isRaceSelectable() {
		return this.raceSelectable;
	}

	@Override
	public void setRaceSelectable(final boolean raceSelectable) {
		this.raceSelectable = raceSelectable;
	}

	public boolean isMapComputer() {
		return this.mapComputer;
	}

	@Override
	public void setMapComputer(final boolean mapComputer) {
		this.mapComputer = mapComputer;
	}

	public boolean isOnScoreScreen() {
		return this.onScoreScreen;
	}

	@Override
	public void setOnScoreScreen(final boolean onScoreScreen) {
		this.onScoreScreen = onScoreScreen;
	}

	public int getHandleId() {
		return this.handleId;
	}

	public void setHandleId(final int handleId) {
		this.handleId = handleId;
	}

	/** The share of their full life that the player's units get, 1 for all of it. */
	public float getHandicap() {
		return this.handicap;
	}

	public void setHandicap(final float handicap) {
		this.handicap = handicap;
	}

	/** The share of the experience their heroes earn that the player's heroes get. */
	public float getHandicapXP() {
		return this.handicapXP;
	}

	public void setHandicapXP(final float handicapXP) {
		this.handicapXP = handicapXP;
	}

	/** What the damage the player's units deal is multiplied by. */
	@Override
	public float getHandicapDamage() {
		return this.handicapDamage;
	}

	@Override
	public void setHandicapDamage(final float handicapDamage) {
		this.handicapDamage = handicapDamage;
	}

	/** What the time to revive the player's heroes is multiplied by. */
	@Override
	public float getHandicapReviveTime() {
		return this.handicapReviveTime;
	}

	@Override
	public void setHandicapReviveTime(final float handicapReviveTime) {
		this.handicapReviveTime = handicapReviveTime;
	}

	@Override
	public boolean hasAlliance(final int otherPlayerIndex, final CAllianceType allianceType) {
		// otherPlayerIndex must lie from 0 to MAX_PLAYERS − 1, or the array access throws.
		return this.alliances[otherPlayerIndex].contains(allianceType);
	}

	@Override
	public void setAlliance(final int otherPlayerIndex, final CAllianceType allianceType, final boolean value) {
		// Adding a type already present, or removing one that is absent, changes nothing, as
		// EnumSet treats them.
		if (value) {
			this.alliances[otherPlayerIndex].add(allianceType);
		}
		else {
			this.alliances[otherPlayerIndex].remove(allianceType);
		}
	}

	/**
	 * Only gold and lumber are taxed; the other states read as 0.
	 */
	@Override
	public int getTaxRate(final int otherPlayerIndex, final CPlayerState whichResource) {
		final int resource = taxedResource(whichResource);
		// Example: RESOURCE_LUMBER maps to 1, so this reads taxRates[otherPlayerIndex][1]; the -1
		// of other states returns before the array is touched.
		return resource < 0 ? 0 : this.taxRates[otherPlayerIndex][resource];
	}

	@Override
	public void setTaxRate(final int otherPlayerIndex, final CPlayerState whichResource, final int rate) {
		final int resource = taxedResource(whichResource);
		// Rates for states other than gold and lumber are dropped silently, and the rate itself is
		// stored unchecked.
		if (resource >= 0) {
			this.taxRates[otherPlayerIndex][resource] = rate;
		}
	}

	private static int taxedResource(final CPlayerState state) {
		// A null state throws here, as a switch on a null enum does.
		switch (state) {
		case RESOURCE_GOLD:
			return 0;
		case RESOURCE_LUMBER:
			return 1;
		default:
			return -1;
		}
	}
}
