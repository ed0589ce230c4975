/*
 * Script handle over fog modifiers. CFogModifierJassSingle wraps one player's modifier, and
 * CFogModifierJassMulti forwards each call to a list of handles, so scripts treat one or many
 * modifiers alike.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision;

import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;

/**
 * A fog modifier handle of the map's script: it reveals or hides an area for players while it is
 * enabled, and is applied to the fog at once when the script is handed it.
 */
public abstract class CFogModifierJass extends AllocatedHandle {
	/** Applies the modifier to the fog of its players now, before the next vision update. */
	public abstract void applyNow(CSimulation simulation);

	/**
	 * Starts or stops the modifier for later updates; both subclasses pass the flag down to what
	 * they wrap.
	 */
	public abstract void setEnabled(boolean enabled);

	/** Takes the modifier out of the fog of its players for good. */
	public abstract void destroy(CSimulation simulation);
}
