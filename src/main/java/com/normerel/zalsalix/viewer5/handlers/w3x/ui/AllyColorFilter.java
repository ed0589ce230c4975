package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters player colors by each owner's relation to the viewing player: you, ally, creep or enemy.
 * <p>
 * State 0 leaves colors unfiltered, state 1 filters the minimap, and state 2 also filters the world.
 * The colors are read from the TeamColorFilter and FogOfWar sections of the table, when present.
 */
public final class AllyColorFilter {
	/**
	 * Valid states are 0 to MODE_COUNT - 1. setState does not clamp, so a state above 2 acts like
	 * 2 and a negative one like 0.
	 */
	public static final int MODE_COUNT = 3;

	/**
	 * These constants index both color tables, so each table must keep exactly four entries in
	 * this order.
	 */
	private static final int YOU = 0;
	private static final int ALLY = 1;
	private static final int CREEP = 2;
	private static final int ENEMY = 3;

	private int state;
	/* Default world color indices, by relation: you, ally, creep, enemy. */
	private final int[] worldColors = { 1, 2, 12, 0 };
	/* Default minimap RGB, by relation: you, ally, creep, enemy. */
	private final float[][] minimapColors = { { 1, 1, 1 }, { 0, 1, 0.8235294f }, { 1, 0, 0 }, { 1, 0, 0 } };
	private final List<Runnable> listeners = new ArrayList<>();

	public AllyColorFilter(final DataTable allianceTypes) {
		final Element team = allianceTypes == null ? null : allianceTypes.get("TeamColorFilter");
		if (team != null) {
			readColorIndex(team, "ColorIndexPlayer", YOU);
			readColorIndex(team, "ColorIndexAlly", ALLY);
			readColorIndex(team, "ColorIndexCreep", CREEP);
			readColorIndex(team, "ColorIndexEnemy", ENEMY);
		}
		final Element fog = allianceTypes == null ? null : allianceTypes.get("FogOfWar");
		if (fog != null) {
			readArgb(fog, "FogColorPlayer", YOU);
			readArgb(fog, "FogColorAlly", ALLY);
			/* Creeps take the enemy fog color. */
			readArgb(fog, "FogColorEnemy", CREEP);
			readArgb(fog, "FogColorEnemy", ENEMY);
		}
	}

	public void addListener(final Runnable listener) {
		this.listeners.add(listener);
	}

	public int getState() {
		return this.state;
	}

	public boolean isMinimapFiltered() {
		return this.state >= 1;
	}

	public boolean isWorldFiltered() {
		return this.state >= 2;
	}

	/**
	 * The minimap dot's RGB for the owner's relation to the viewing player, or {@code null} when the
	 * minimap is not filtered.
	 */
	public float[] minimapColor(final CSimulation game, final int viewing, final int owner) {
		if (!isMinimapFiltered()) {
			return null;
		}
		// The shared table row is returned, so a caller that writes into it changes the color for
		// every later call.
		return this.minimapColors[relation(game, viewing, owner)];
	}

	/**
	 * Listeners run on every call, even when the state is unchanged.
	 */
	public void setState(final int state) {
		this.state = state;
		for (final Runnable listener : this.listeners) {
			listener.run();
		}
	}

	/** The world color index for the owner, or the unfiltered one when the world is not filtered. */
	public int worldColor(final CSimulation game, final int viewing, final int owner,
			final int unfiltered) {
		if (!isWorldFiltered()) {
			return unfiltered;
		}
		return this.worldColors[relation(game, viewing, owner)];
	}

	private static int relation(final CSimulation game, final int viewing, final int owner) {
		if (owner == viewing) {
			return YOU;
		}
		// Checked before alliances, so a neutral aggressive owner counts as a creep even when the
		// viewing player is allied with it.
		if (game.isNeutralAggressive(owner)) {
			return CREEP;
		}
		// Only the viewing player's PASSIVE alliance toward the owner is checked, not the reverse.
		return game.getPlayer(viewing).hasAlliance(owner, CAllianceType.PASSIVE) ? ALLY : ENEMY;
	}

	/* Reads the RGB channels, which follow the alpha at field index 0. */
	private void readArgb(final Element fog, final String key, final int relation) {
		if (fog.hasField(key)) {
			for (int channel = 0; channel < 3; channel++) {
				// Values 0 to 255 map to 0 to 1, so a field of 210 gives 210 / 255 ≈ 0.8235.
				this.minimapColors[relation][channel] = fog.getFieldValue(key, channel + 1) / 255f;
			}
		}
	}

	private void readColorIndex(final Element team, final String key, final int relation) {
		if (team.hasField(key)) {
			// A missing key keeps the default index for that relation.
			this.worldColors[relation] = team.getFieldValue(key);
		}
	}
}
