/*
 * Base of the fog modifiers. Subclasses supply update, which stamps their area onto one player's
 * fog, and this class carries the enabled and shared-vision flags that callers read around those
 * calls.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision;

import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;

/**
 * Something beside the units' sight that shows a player part of the map; a player holds its
 * modifiers, and each fog update lets them mark the player's fog after the units' sight.
 */
public abstract class CFogModifier {
	/** Whether the modifier marks the fog; a stopped one does not. */
	private boolean enabled = true;
	/** Whether the players that its holder shares vision with see what it shows too. */
	private boolean sharedVision;

	/** Marks what the modifier shows in the fog of a player that holds it. */
	public abstract void update(CSimulation game, PathingGrid pathingGrid, CPlayerFogOfWar fogOfWar);

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Only sets the flag. The update methods of the subclasses here do not read it, so callers
	 * such as CFogModifierJassSingle.applyNow test isEnabled first.
	 */
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isSharedVision() {
		return this.sharedVision;
	}

	public void setSharedVision(final boolean sharedVision) {
		this.sharedVision = sharedVision;
	}
}
