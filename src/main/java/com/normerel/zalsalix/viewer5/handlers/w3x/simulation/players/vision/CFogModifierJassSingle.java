/*
 * Binds one CFogModifier to a player index and looks the player up from the simulation on each
 * call. applyNow stamps the modifier onto that player's fog, setEnabled toggles it, and destroy
 * asks the player to drop it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;

/**
 * The script's handle of one fog modifier that one player holds.
 */
public class CFogModifierJassSingle extends CFogModifierJass {
	private final int playerIndex;
	private final CFogModifier fogModifier;

	public CFogModifierJassSingle(final int playerIndex, final CFogModifier fogModifier) {
		this.playerIndex = playerIndex;
		this.fogModifier = fogModifier;
	}

	@Override
	public void applyNow(final CSimulation simulation) {
		final CPlayer player = simulation.getPlayer(this.playerIndex);
		// Skips a disabled modifier, and also skips while the simulation has no pathing grid,
		// since update needs the grid to map positions to cells.
		if (this.fogModifier.isEnabled() && (simulation.getPathingGrid() != null)) {
			this.fogModifier.update(simulation, simulation.getPathingGrid(), player.getFogOfWar());
		}
	}

	@Override
	public void setEnabled(final boolean enabled) {
		this.fogModifier.setEnabled(enabled);
	}

	@Override
	public void destroy(final CSimulation simulation) {
		// The player removes the modifier from its own holdings, so it no longer marks that
		// player's fog in later updates.
		simulation.getPlayer(this.playerIndex).removeFogModifer(simulation, this.fogModifier);
	}
}
